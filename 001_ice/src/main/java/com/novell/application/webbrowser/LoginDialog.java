/*
 * Builds a modal dialog of two labelled fields over an OK and a Cancel button. The caller shows
 * it, and once it is disposed reads getButtonPressed, getUsername and getPassword.
 */
package com.novell.application.webbrowser;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Asks for a user name and password. Modal: show() returns when OK (button 0) or Cancel
 * (button 1) is pressed or the window is closed (also 1).
 */
public class LoginDialog extends Dialog implements ActionListener
{
	final TextField username = new TextField( 20 );
	final TextField password = new TextField( 20 );
	final MyButton ok = new MyButton( "OK" );
	final MyButton cancel = new MyButton( "Cancel" );
	/**
	 * Starts at 1 because closing the window disposes the dialog without calling actionPerformed,
	 * so a closed dialog reads as Cancel.
	 */
	private int buttonPressed = 1;

	public LoginDialog( Frame owner )
	{
		super( owner, "Login", true );
		// Only the display is masked; getPassword still returns the typed text.
		password.setEchoChar( '*' );

		Panel fields = new Panel( new GridLayout( 2, 2, 5, 5 ) );
		fields.add( new Label( "User name:" ) );
		fields.add( username );
		fields.add( new Label( "Password:" ) );
		fields.add( password );
		Panel buttons = new Panel( );
		buttons.add( ok );
		buttons.add( cancel );
		add( fields, BorderLayout.CENTER );
		add( buttons, BorderLayout.SOUTH );

		ok.addActionListener( this );
		cancel.addActionListener( this );
		addWindowListener( new WindowAdapter( )
		{
			public void windowClosing( WindowEvent e )
			{
				dispose( );
			}
		} );
		// Packing comes first so that placing the dialog relative to its owner uses its final
		// size.
		pack( );
		setLocationRelativeTo( owner );
	}

	public void actionPerformed( ActionEvent e )
	{
		// Any source other than ok counts as Cancel.
		buttonPressed = ( e.getSource( ) == ok ) ? 0 : 1;
		// Disposing ends the modal wait of show().
		dispose( );
	}

	public int getButtonPressed( )
	{
		return buttonPressed;
	}

	public String getUsername( )
	{
		return username.getText( );
	}

	public String getPassword( )
	{
		return password.getText( );
	}
}
