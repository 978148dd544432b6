package com.novell.service.registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
		try( FileOutputStream out = new FileOutputStream( file( ) ) )
		{
			p.store( out, null );
		}
	}
}
