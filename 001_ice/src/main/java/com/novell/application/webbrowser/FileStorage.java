/*
 * Keeps the settings as one UTF-8 text in a file fixed when the object is made. A failed read,
 * such as a missing file, answers null, which callers take as no stored settings.
 */
package com.novell.application.webbrowser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the settings in the file .webbrowser.xml in the user's home directory.
 */
public class FileStorage implements SettingsStorage
{
	private final File file = new File( System.getProperty( "user.home" ), ".webbrowser.xml" );

	public String getAppSettings( )
	{
		try
		{
			return new String( Files.readAllBytes( file.toPath( ) ), StandardCharsets.UTF_8 );
		}
		catch( IOException e )
		{
			return null;
		}
	}

	public void storeAppSettings( String settings )
	{
		try
		{
			Files.write( file.toPath( ), settings.getBytes( StandardCharsets.UTF_8 ) );
		}
		catch( IOException e )
		{
			// A failed write is only printed; the caller gets no sign of it.
			System.err.println( "FileStorage: cannot write " + file + ": " + e );
		}
	}
}
