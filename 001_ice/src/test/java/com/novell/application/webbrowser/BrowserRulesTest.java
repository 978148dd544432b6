/*
 * Exercises the browser's start rules inside the test JVM through the static geometry fields on
 * Browser. Saving writes settings XML to a file under a temporary user.home, and parsing it with
 * AppSettingsHandler sets the fields back. Storages return null when their file or registry is
 * absent. LoginDialog answers 0 for OK and 1 for closing the window.
 */
package com.novell.application.webbrowser;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.StringReader;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The rules under the browser's start: the settings XML, the storage fallbacks, the login
 * dialog's answers.
 */
public class BrowserRulesTest
{
	@Test
	public void settingsXmlRoundTrip( ) throws Exception
	{
		// Set before the storage is made, so the settings file goes to a fresh directory. The
		// property changes for the whole JVM.
		System.setProperty( "user.home", Files.createTempDirectory( "home" ).toString( ) );
		Browser.settings = new FileStorage( );
		Browser.left = 5;
		Browser.top = 6;
		Browser.width = 700;
		Browser.height = 500;
		String xml = Browser.saveAppSettings( );
		// The returned XML is also stored, so a new FileStorage reads back the same text.
		assertEquals( xml, new FileStorage( ).getAppSettings( ) );

		// Zeroed so the parse below must restore all four values.
		Browser.left = Browser.top = Browser.width = Browser.height = 0;
		XMLReader reader = (XMLReader) Class.forName( "org.apache.xerces.parsers.SAXParser" ).getDeclaredConstructor( ).newInstance( );
		reader.setContentHandler( new AppSettingsHandler( ) );
		reader.parse( new InputSource( new StringReader( xml ) ) );
		assertEquals( "5 6 700 500", Browser.left + " " + Browser.top + " " + Browser.width + " " + Browser.height );

		// a value that is no number leaves the field as it is
		reader.parse( new InputSource( new StringReader( "<VPSETTINGS><Geometry top='x' left='1'/></VPSETTINGS>" ) ) );
		// top='x' is no number, so top keeps 6 while left becomes 1. Width and height are absent
		// and stay.
		assertEquals( "1 6 700 500", Browser.left + " " + Browser.top + " " + Browser.width + " " + Browser.height );
	}

	@Test
	public void storagesWithoutTheirPlace( ) throws Exception
	{
		System.setProperty( "user.home", Files.createTempDirectory( "home" ).toString( ) );
		assertNull( new FileStorage( ).getAppSettings( ) );
		// no registry on this class path
		RegistryStorage r = new RegistryStorage( );
		// Storing does not throw without a registry, and reading gives null.
		r.storeAppSettings( "<x/>" );
		assertNull( r.getAppSettings( ) );
	}

	@Test
	public void loginDialogAnswers( ) throws Exception
	{
		LoginDialog[] d = new LoginDialog[1];
		SwingUtilities.invokeAndWait( ( ) -> {
			d[0] = new LoginDialog( null );
			d[0].username.setText( "u" );
			d[0].password.setText( "p" );
			// Calls the handler directly, with the OK button as the event's source.
			d[0].actionPerformed( new ActionEvent( d[0].ok, ActionEvent.ACTION_PERFORMED, "OK" ) );
		} );
		assertEquals( 0, d[0].getButtonPressed( ) );
		assertEquals( "u", d[0].getUsername( ) );
		assertEquals( "p", d[0].getPassword( ) );

		SwingUtilities.invokeAndWait( ( ) -> {
			d[0] = new LoginDialog( null );
			d[0].dispatchEvent( new WindowEvent( d[0], WindowEvent.WINDOW_CLOSING ) );
		} );
		// Closing the window answers 1 and disposes the dialog.
		assertEquals( 1, d[0].getButtonPressed( ) );
		assertFalse( d[0].isDisplayable( ) );
	}
}
