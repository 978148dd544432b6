package com.novell.service.nw;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

/**
 * Stand-in for the host's naming service. Its initial context is the local server: its name is
 * the server's address, which the system property netware.server gives (for example
 * 127.0.0.1:8080). Without that setting there is no server and no context. Other operations are
 * not supported.
 */
public class NetWareInitialContextFactory implements InitialContextFactory
{
	public Context getInitialContext( Hashtable environment ) throws NamingException
	{
		final String server = System.getProperty( "netware.server" );
		if( server == null )
			throw new NamingException( "no local server (netware.server is not set)" );
		return (Context) Proxy.newProxyInstance( Context.class.getClassLoader( ),
			new Class[] { Context.class }, new InvocationHandler( )
		{
			public Object invoke( Object proxy, Method m, Object[] args ) throws NamingException
			{
				if( m.getDeclaringClass( ) == Object.class )
					return m.getName( ).equals( "equals" ) ? (Object) ( proxy == args[0] )
						: m.getName( ).equals( "hashCode" ) ? (Object) System.identityHashCode( proxy ) : "local server " + server;
				if( m.getName( ).equals( "getNameInNamespace" ) )
					return server;
				if( m.getName( ).equals( "close" ) )
					return null;
				throw new OperationNotSupportedException( m.getName( ) );
			}
		} );
	}
}
