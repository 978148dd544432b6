package com.novell.application.webbrowser;

import java.awt.Window;

/**
 * Test helper run in its own process by BrowserProcessTest: starts the browser as main does,
 * prints the address it loads and its window's bounds, and runs on until it is ended.
 */
public class BrowserRunner
{
	public static void main( String[] args ) throws Exception
	{
		Browser.main( args );
		while( Browser.activeWindow == null || !Browser.activeWindow.isShowing( ) )
			Thread.sleep( 50 );
		Window w = Browser.activeWindow;
		System.out.println( "url " + Browser.getInitialURL( ) );
		System.out.println( "bounds " + w.getX( ) + " " + w.getY( ) + " " + w.getWidth( ) + " " + w.getHeight( ) );
		System.out.flush( );
	}
}
