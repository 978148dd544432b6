/*
 * AWT button whose maximum size equals its preferred size, so layouts never stretch it.
 */
package com.novell.application.webbrowser;

import java.awt.Button;
import java.awt.Dimension;

class MyButton extends Button
{
	MyButton(String s)
	{
		super(s);
	}
  public Dimension getMaximumSize( )
  {
    return( getPreferredSize( ) );
  }
}
