package com.novell.service.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Stand-in for the host's registry. A key's values are kept in a properties file: the one the
 * system property registry.file names, else .registry.properties in the user's home.
 */
public class RegistryKey
{
	private final String path;

	public RegistryKey( String path )
	{
		this.path = path;
	}

	private static File file( )
	{
		String name = System.getProperty( "registry.file" );
		return ( name != null ) ? new File( name ) : new File( System.getProperty( "user.home" ), ".registry.properties" );
	}

	private static Properties load( ) throws IOException
	{
		Properties p = new Properties( );
		if( file( ).exists( ) )
		{
			try( FileInputStream in = new FileInputStream( file( ) ) )
			{
				p.load( in );
			}
		}
		return p;
	}

	/**
	 * @return the value, or null when the key has none of that name
	 */
	public String getValue( String name ) throws IOException
	{
		return load( ).getProperty( path + "\\" + name );
	}

	public void setValue( String name, String value ) throws IOException
	{
		Properties p = load( );
		p.setProperty( path + "\\" + name, value );
		// written beside it and then put in its place: a process that ends while writing leaves the file whole
		File written = new File( file( ).getPath( ) + ".new" );
		try( FileOutputStream out = new FileOutputStream( written ) )
		{
			p.store( out, null );
		}
		Files.move( written.toPath( ), file( ).toPath( ), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
	}
}
