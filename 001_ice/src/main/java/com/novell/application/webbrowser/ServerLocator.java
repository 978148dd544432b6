package com.novell.application.webbrowser;

import javax.naming.NamingException;

/**
 * Finds the local server through the naming service (Browser.initialContext) in the background:
 * its address is the name of the initial context, and its page is http://address/.
 */
public class ServerLocator extends Thread
{
	private String localServer;

	public ServerLocator( )
	{
		super( "Server Locator" );
		setDaemon( true );
	}

	public void run( )
	{
		try
		{
			localServer = "http://" + Browser.initialContext.getNameInNamespace( ) + "/";
		}
		catch( NamingException e )
		{
			System.err.println( "ServerLocator: " + e );
		}
	}

	/**
	 * Waits for the search; without a server the default address is the answer.
	 */
	public String getLocalServer( )
	{
		try
		{
			join( );
		}
		catch( InterruptedException e )
		{
		}
		return ( localServer != null ) ? localServer : Shell.resources.getString( "DefaultAddress" );
	}
}
