/*
 * Runs BrowserRunner in a separate JVM with a temporary home directory and chosen system
 * properties, and keeps the "url" and "bounds" lines it prints. The stubs flag adds
 * target/stubs-classes to the class path, and those runs take registry.file and netware.server
 * properties. Reading stops at the bounds line, then the process is destroyed once the done
 * condition holds or after 5 s.
 */
package com.novell.application.webbrowser;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * The browser started in a process of its own, as the README's two start commands start it:
 * plain, and with the stand-ins for the host's registry and naming service.
 */
public class BrowserProcessTest
{
	/**
	 * Its bounds line reads left, top, width, height: "bounds 11 22 333 244".
	 */
	static final String SETTINGS = "<?xml version=\"1.0\"?><VPSETTINGS><Geometry top='22' left='11' width='333' height='244'/></VPSETTINGS>";

	static String start( File home, boolean stubs, String... props ) throws Exception
	{
		// A done that is always true destroys the process as soon as reading ends.
		return start( home, stubs, ( ) -> true, props );
	}

	/**
	 * Runs BrowserRunner and returns its "url" and "bounds" lines; the process ends once done
	 * holds (or after 5 s).
	 */
	static String start( File home, boolean stubs, java.util.concurrent.Callable<Boolean> done, String... props ) throws Exception
	{
		return start( home, System.getProperty( "java.class.path" ) + ( stubs ? File.pathSeparator + new File( "target/stubs-classes" ).getAbsolutePath( ) : "" ), done, props );
	}

	static String start( File home, String classPath, java.util.concurrent.Callable<Boolean> done, String... props ) throws Exception
	{
		java.util.List<String> cmd = new java.util.ArrayList<>( );
		// The same Java installation that runs the tests.
		cmd.add( new File( System.getProperty( "java.home" ), "bin/java" ).getPath( ) );
		// A temporary home directory, so settings files are read and written there and not in the
		// real one.
		cmd.add( "-Duser.home=" + home );
		for( String p : props )
			cmd.add( "-D" + p );
		cmd.add( "-cp" );
		cmd.add( classPath );
		cmd.add( BrowserRunner.class.getName( ) );
		// Merging stderr into stdout lets one reader drain the child's output through a single
		// pipe.
		Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start( );
		try
		{
			BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream( ) ) );
			StringBuffer out = new StringBuffer( );
			for( String line; ( line = in.readLine( ) ) != null; )
			{
				if( line.startsWith( "url " ) || line.startsWith( "bounds " ) )
					out.append( line ).append( '\n' );
				// Reading stops here, so a url line is kept only if it comes before bounds.
				if( line.startsWith( "bounds " ) )
					break;
			}
			return out.toString( );
		}
		finally
		{
			// At most 100 polls of 50 ms, 5 s in all. An exception from done propagates after the
			// finally block.
			for( int i = 0; i < 100 && !done.call( ); i++ )
				Thread.sleep( 50 );
			p.destroy( );
			// Waits until the destroyed process has ended.
			p.waitFor( );
		}
	}

	@Test
	public void startWithoutAUrlLoadsTheDefaultOrTheLocalServer( ) throws Exception
	{
		File home = Files.createTempDirectory( "home" ).toFile( );
		assertTrue( start( home, false ).startsWith( "url http://localhost/\n" ) );

		// Port 0 takes a free port. The handler counts requests and answers 200 with no body (-1).
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		AtomicInteger hits = new AtomicInteger( );
		server.createContext( "/", x -> {
			hits.incrementAndGet( );
			x.sendResponseHeaders( 200, -1 );
			x.close( );
		} );
		server.start( );
		try
		{
			String address = "127.0.0.1:" + server.getAddress( ).getPort( );
			String out = start( home, true, ( ) -> hits.get( ) > 0, "netware.server=" + address,
				"registry.file=" + new File( home, "registry" ) );
			assertTrue( out, out.startsWith( "url http://" + address + "/\n" ) );
			assertTrue( hits.get( ) > 0 );
		}
		finally
		{
			server.stop( 0 );
		}
	}

	@Test
	public void theNextStartRestoresTheGeometryFromFileOrRegistry( ) throws Exception
	{
		File home = Files.createTempDirectory( "home" ).toFile( );
		Files.write( new File( home, ".webbrowser.xml" ).toPath( ), SETTINGS.getBytes( ) );
		assertTrue( start( home, false ).endsWith( "bounds 11 22 333 244\n" ) );

		File registry = new File( home, "registry" );
		// With the registry class path, settings go to the registry file, a properties file. done
		// waits until geometry is written there. The bounds differ from the file's because that
		// path does not read .webbrowser.xml.
		String out = start( home, true, ( ) -> registry.exists( ) && new String( Files.readAllBytes( registry.toPath( ) ) ).contains( "Geometry" ),
			"registry.file=" + registry );
		Properties p = new Properties( );
		p.load( new java.io.FileInputStream( registry ) );
		String stored = p.getProperty( RegistryStorage.KEY + "\\" + RegistryStorage.VALUE );
		assertTrue( stored, stored.contains( "<Geometry top='" ) );
		assertFalse( out.endsWith( "bounds 11 22 333 244\n" ) );

		// Placing SETTINGS under the registry key makes the next run restore its geometry.
		p.setProperty( RegistryStorage.KEY + "\\" + RegistryStorage.VALUE, SETTINGS );
		p.store( new java.io.FileOutputStream( registry ), null );
		assertTrue( start( home, true, "registry.file=" + registry ).endsWith( "bounds 11 22 333 244\n" ) );

		// without the XML parser the settings are not read: the window has the default geometry
		String noParser = String.join( File.pathSeparator, java.util.Arrays.stream( System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
			.filter( e -> !e.contains( "xerces" ) ).toArray( String[]::new ) );
		assertTrue( start( home, noParser, ( ) -> true ).endsWith( "bounds 0 0 600 400\n" ) );
	}
}
