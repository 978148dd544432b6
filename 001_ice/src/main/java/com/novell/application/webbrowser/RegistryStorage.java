package com.novell.application.webbrowser;

/**
 * Keeps the settings in the host's registry, under the key KEY as the value VALUE. The registry
 * (com.novell.service.registry.RegistryKey) is reached by name, as Browser finds it: it is there
 * only on the host.
 */
public class RegistryStorage implements SettingsStorage
{
	static final String KEY = "Software\\WebBrowser";
	static final String VALUE = "Settings";

	private Object key( ) throws Exception
	{
		return Class.forName( "com.novell.service.registry.RegistryKey" )
			.getConstructor( String.class ).newInstance( KEY );
	}

	public String getAppSettings( )
	{
		try
		{
			Object key = key( );
			return (String) key.getClass( ).getMethod( "getValue", String.class ).invoke( key, VALUE );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	public void storeAppSettings( String settings )
	{
		try
		{
			Object key = key( );
			key.getClass( ).getMethod( "setValue", String.class, String.class ).invoke( key, VALUE, settings );
		}
		catch( Exception e )
		{
			System.err.println( "RegistryStorage: cannot store the settings: " + e );
		}
	}
}
