/*
 * Drives one browser, started once in start through Browser.main with a URL, against a loopback
 * HttpServer whose contexts serve each test's pages, with user.home pointed at a fresh temporary
 * folder so the settings file lands there. The tests run in name order and share that browser, its
 * active window and whatever page the last test left loaded, so each test loads its own page and
 * waits for it instead of assuming a starting state. Helpers poll with waitFor, load addresses
 * into the frame's view, find shown windows by type and dispatch mouse events at the middle of a
 * laid-out element. Clicks that open modal dialogs run off the test thread so the test can answer
 * them.
 */
package com.novell.application.webbrowser;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import ice.pilots.html4.DNode;
import ice.pilots.html4.Html4LayoutTest;
import ice.pilots.html4.ThePilot;
import ice.storm.StormTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The browser started as main starts it with a URL, against a loopback server, with its settings
 * in a home folder of its own. One browser serves the whole class.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class BrowserTest
{
	static HttpServer server;
	static String site;
	static File home;
	/**
	 * Filled on the server's handler threads, hence a synchronized Vector; job4 reads its first
	 * entry.
	 */
	static final Vector<String> agents = new Vector<>( );

	/**
	 * Content-Length is the string's char count, which equals the bytes written only while bodies
	 * are single-byte text, as every body here is; closing the exchange ends the response.
	 */
	static void reply( com.sun.net.httpserver.HttpExchange x, int code, String type, String body ) throws java.io.IOException
	{
		x.getResponseHeaders( ).set( "Content-Type", type );
		x.sendResponseHeaders( code, body.length( ) );
		x.getResponseBody( ).write( body.getBytes( ) );
		x.close( );
	}

	@BeforeClass
	public static void start( ) throws Exception
	{
		// Port 0 lets the system pick a free port, read back below to build site; backlog 0 takes
		// the system default.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// The only Authorization value /secret accepts; in job5 the login dialog must produce it
		// from user and pw.
		String good = "Basic " + Base64.getEncoder( ).encodeToString( "user:pw".getBytes( ) );
		server.createContext( "/page.txt", x -> {
			agents.add( x.getRequestHeaders( ).getFirst( "User-Agent" ) );
			reply( x, 200, "text/plain", "the page" );
		} );
		server.createContext( "/secret", x -> {
			// Anything but exactly these credentials gets a 401 with a Basic challenge and the
			// body refused.
			if( good.equals( x.getRequestHeaders( ).getFirst( "Authorization" ) ) )
				reply( x, 200, "text/plain", "welcome" );
			else
			{
				x.getResponseHeaders( ).set( "WWW-Authenticate", "Basic realm=\"r\"" );
				reply( x, 401, "text/plain", "refused" );
			}
		} );
		// Always refuses, so cancelling the login leaves the 401's body on screen.
		server.createContext( "/other", x -> {
			x.getResponseHeaders( ).set( "WWW-Authenticate", "Basic realm=\"other\"" );
			reply( x, 401, "text/plain", "refused" );
		} );
		// A same-window link, a link with target _blank and a titled span, all used by job7.
		server.createContext( "/links.html", x -> reply( x, 200, "text/html", "<body><a id=same href=page.txt>same</a> "
			+ "<a id=blank href=page.txt target=_blank>blank</a> <span id=tip title='the tip'>tipped</span>" ) );
		// The button runs alert, confirm and prompt in that order and writes the confirm result, a
		// space and the prompt result into #r; job8 answers OK, then Cancel, then types, giving
		// false typed.
		server.createContext( "/dialogs.html", x -> reply( x, 200, "text/html", "<body><p id=r>r</p>"
			+ "<button id=b onclick=\"alert('hello'); document.getElementById('r').innerHTML = confirm('sure?') + ' '"
			+ " + prompt('name?', 'default')\">b</button>" ) );
		server.createContext( "/data.bin", x -> {
			// The attachment header is sent only when there is no query, so job6 reaches the save
			// path both with and without it.
			if( x.getRequestURI( ).getQuery( ) == null )
				x.getResponseHeaders( ).set( "Content-Disposition", "attachment; filename=data.bin" );
			reply( x, 200, "application/octet-stream", "binary data" );
		} );
		server.start( );
		site = "http://127.0.0.1:" + server.getAddress( ).getPort( );
		home = Files.createTempDirectory( "home" ).toFile( );
		// Must come before Browser.main, which writes .webbrowser.xml under this home at start, as
		// job3 checks.
		System.setProperty( "user.home", home.getPath( ) );
		Browser.main( new String[] { site + "/page.txt" } );
	}

	@AfterClass
	public static void stop( )
	{
		// Only the server is stopped; the browser's windows stay open.
		server.stop( 0 );
	}

	static void waitFor( Callable<Boolean> c ) throws Exception
	{
		// Polls up to 200 times at 50 ms, about ten seconds; the final call turns a timeout into a
		// failed assertion instead of letting the test go on.
		for( int i = 0; i < 200 && !c.call( ); i++ )
			Thread.sleep( 50 );
		assertTrue( c.call( ) );
	}

	static BrowserFrameCallback.BrowserFrame frame( )
	{
		// Null until the browser has opened a window; after a _blank link it is the newest frame.
		return (BrowserFrameCallback.BrowserFrame) Browser.activeWindow;
	}

	/** The text shown, or null while the pilot's component is not in the window yet. */
	static String shownText( )
	{
		if( frame( ).content.getComponentCount( ) == 0 )
			return null;
		Component c = frame( ).content.getComponent( 0 );
		// Holds only for the plain-text pilot, whose component is a scroll pane around a text
		// area; any other component throws ClassCastException.
		return ( (javax.swing.JTextArea) ( (javax.swing.JScrollPane) c ).getViewport( ).getView( ) ).getText( );
	}

	static void load( String path )
	{
		// Asks the view's pilot's storm to render the address into that view's id, so the frame's
		// own view loads it.
		frame( ).view.getPilot( ).getStorm( ).renderContent( site + path, null, frame( ).view.getId( ) );
	}

	static <T extends Window> T showing( Class<T> type ) throws Exception
	{
		Vector<T> found = new Vector<>( );
		// Collects on each poll and returns the first match in Window.getWindows order, so when
		// several windows of the type are shown the test gets whichever comes first.
		waitFor( ( ) -> {
			for( Window w : Window.getWindows( ) )
				if( type.isInstance( w ) && w.isShowing( ) )
					found.add( type.cast( w ) );
			return !found.isEmpty( );
		} );
		return found.get( 0 );
	}

	@Test
	public void job1StartWithAUrlShowsTheDocument( ) throws Exception
	{
		// For plain text the frame's title is the full address.
		waitFor( ( ) -> frame( ) != null && ( site + "/page.txt" ).equals( frame( ).getTitle( ) ) );
		// The shown text ends with a newline after the body.
		waitFor( ( ) -> "the page\n".equals( shownText( ) ) );
	}

	@Test
	public void job3SettingsAreStoredAtStartAndWhenTheWindowMoves( ) throws Exception
	{
		File settings = new File( home, ".webbrowser.xml" );
		String first = new String( Files.readAllBytes( settings.toPath( ) ) );
		java.awt.Dimension screen = java.awt.Toolkit.getDefaultToolkit( ).getScreenSize( );
		// A centred 600 by 400 window: on a 1920 by 1080 screen, top is (1080-400)/2=340 and left
		// is (1920-600)/2=660.
		assertTrue( first, first.contains( "<Geometry top='" + ( screen.height - 400 ) / 2 + "' left='"
			+ ( screen.width - 600 ) / 2 + "' width='600' height='400'/>" ) );

		// Moved on the event thread; the file is rewritten later, hence the wait below.
		SwingUtilities.invokeAndWait( ( ) -> frame( ).setBounds( 10, 20, 500, 300 ) );
		waitFor( ( ) -> new String( Files.readAllBytes( settings.toPath( ) ) )
			.contains( "<Geometry top='20' left='10' width='500' height='300'/>" ) );
	}

	@Test
	public void job4TheServerGetsTheBrowsersUserAgent( ) throws Exception
	{
		waitFor( ( ) -> !agents.isEmpty( ) );
		String agent = System.getProperty( "ice.browser.http.agent" );
		// The browser publishes its agent in this property, and the first request the server
		// recorded must carry exactly that value.
		assertTrue( agent, agent.startsWith( "Mozilla/5.0 (" ) && agent.endsWith( " ICEbrowser/5.4.1 NovellViewPort/1.0" ) );
		assertEquals( agent, agents.get( 0 ) );
	}

	@Test
	public void job5LoginDialogOkRetriesAndCancelGivesUp( ) throws Exception
	{
		load( "/secret" );
		LoginDialog d = showing( LoginDialog.class );
		// Waits until the loader is blocked in the dialog's modal loop, so the OK below answers it
		// instead of arriving before it waits.
		waitFor( StormTest::inModalLoop );
		d.username.setText( "user" );
		d.password.setText( "pw" );
		// OK retries the request with these credentials, which /secret accepts.
		SwingUtilities.invokeAndWait( ( ) -> d.actionPerformed( new ActionEvent( d.ok, ActionEvent.ACTION_PERFORMED, "OK" ) ) );
		waitFor( ( ) -> "welcome\n".equals( shownText( ) ) );

		load( "/other" );
		LoginDialog d2 = showing( LoginDialog.class );
		waitFor( StormTest::inModalLoop );
		// Cancel gives up, and the 401's own body is shown.
		SwingUtilities.invokeAndWait( ( ) -> d2.actionPerformed( new ActionEvent( d2.cancel, ActionEvent.ACTION_PERFORMED, "Cancel" ) ) );
		waitFor( ( ) -> "refused\n".equals( shownText( ) ) );
	}

	/** Loads path, and clicks the save button of its component on a thread of its own. */
	static Thread save( String path ) throws Exception
	{
		load( path );
		// The location check keeps the previous NSPilot page from being mistaken for this one.
		waitFor( ( ) -> frame( ).view.getPilot( ) instanceof NSPilot && frame( ).content.getComponentCount( ) > 0
			&& frame( ).view.getLocation( ).endsWith( path ) );
		MyComponent c = (MyComponent) frame( ).content.getComponent( 0 );
		// Painted once off screen before the click, which lands 5 pixels inside the point buttonx,
		// buttony.
		c.paint( new BufferedImage( 300, 200, BufferedImage.TYPE_INT_RGB ).getGraphics( ) );
		// Clicked on its own thread because the save opens a modal FileDialog that blocks until
		// the test answers it.
		Thread click = new Thread( ( ) -> c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_CLICKED, 0, 0,
			c.buttonx + 5, c.buttony + 5, 1, false ) ) );
		click.start( );
		return click;
	}

	@Test
	public void job6UnsupportedContentIsSavedThroughNSPilot( ) throws Exception
	{
		File dir = Files.createTempDirectory( "saved" ).toFile( );
		// named by the address's path without its query; a save that fails is told
		Thread click = save( "/data.bin?v=a/b" );
		java.awt.FileDialog fd = showing( java.awt.FileDialog.class );
		waitFor( StormTest::inModalLoop );
		// The suggested name is the address's last path segment without its query.
		assertEquals( "data.bin", fd.getFile( ) );
		// Picks the temporary folder itself as the target file, so writing fails and an error
		// dialog follows, answered by OK below; hiding the FileDialog ends its modal wait.
		fd.setDirectory( dir.getParent( ) + File.separator );
		fd.setFile( dir.getName( ) );
		fd.setVisible( false );
		answer( "OK" );
		click.join( 5000 );

		click = save( "/data.bin" );
		fd = showing( java.awt.FileDialog.class );
		waitFor( StormTest::inModalLoop );
		assertEquals( "data.bin", fd.getFile( ) );
		// This time a real file inside the folder, which must end up holding the response body.
		fd.setDirectory( dir.getPath( ) + File.separator );
		fd.setFile( "saved.bin" );
		fd.setVisible( false );
		click.join( 5000 );
		assertEquals( "binary data", new String( Files.readAllBytes( new File( dir, "saved.bin" ).toPath( ) ) ) );
	}

	static Rectangle place( ThePilot p, String id ) throws Exception
	{
		Rectangle r = new Rectangle( );
		// Runs on the event thread, filling r with the element's box in the document pane's
		// coordinates.
		SwingUtilities.invokeAndWait( ( ) -> p.getView( ).findBoundingBox( (DNode) p.getDDocument( ).getElementById( id ), r ) );
		return r;
	}

	/** A mouse event at the middle of the element with this id, as the document's pane gets it. */
	static void mouse( ThePilot p, String id, int... ids ) throws Exception
	{
		Rectangle r = place( p, id );
		Component c = Html4LayoutTest.docPanel( frame( ).content );
		// Each event is handled on the event thread before the next; moves carry no button,
		// presses and releases carry button 1.
		for( int type : ids )
			SwingUtilities.invokeAndWait( ( ) -> c.dispatchEvent( new MouseEvent( c, type, System.currentTimeMillis( ),
				( type == MouseEvent.MOUSE_MOVED ) ? 0 : java.awt.event.InputEvent.BUTTON1_DOWN_MASK,
				r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1 ) ) );
	}

	/** Loads path, and waits until its document shows the element with this id. */
	static ThePilot shown( String path, String id ) throws Exception
	{
		load( path );
		// Waits until the element has been laid out with a width and the location is this path, so
		// the page the last test left is not taken for this one.
		waitFor( ( ) -> frame( ).view.getPilot( ) instanceof ThePilot
			&& ( (ThePilot) frame( ).view.getPilot( ) ).getDDocument( ).getElementById( id ) != null
			&& place( (ThePilot) frame( ).view.getPilot( ), id ).width > 0
			&& frame( ).view.getLocation( ).endsWith( path ) );
		return (ThePilot) frame( ).view.getPilot( );
	}

	@Test
	public void job7LinksStatusLineTooltipsAndNewWindows( ) throws Exception
	{
		ThePilot p = shown( "/links.html", "tip" );
		mouse( p, "same", MouseEvent.MOUSE_MOVED );
		// Hovering a link shows its absolute address in the status line.
		waitFor( ( ) -> ( site + "/page.txt" ).equals( frame( ).status.getText( ) ) );
		mouse( p, "tip", MouseEvent.MOUSE_MOVED );
		Tooltip tip = showing( Tooltip.class );
		// The tooltip's text is read from its MultiLabel's private lines field.
		java.lang.reflect.Field lines = MultiLabel.class.getDeclaredField( "lines" );
		lines.setAccessible( true );
		assertArrayEquals( new String[] { "the tip" }, (String[]) lines.get( tip.getComponent( 0 ) ) );
		// beside the pointer
		Rectangle r = place( p, "tip" );
		java.awt.Point on = Html4LayoutTest.docPanel( frame( ).content ).getLocationOnScreen( );
		// Five pixels right of and below the pointer on screen: a pane at (100,200) and a box
		// (10,20,40,10) put the pointer at (130,225) and the tooltip at (135,230).
		assertEquals( new java.awt.Point( on.x + r.x + r.width / 2 + 5, on.y + r.y + r.height / 2 + 5 ), tip.getLocation( ) );

		mouse( p, "same", MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED );
		// page.txt is plain text, so the same frame switches away from the HTML pilot to show it.
		waitFor( ( ) -> !( frame( ).view.getPilot( ) instanceof ThePilot ) && "the page\n".equals( shownText( ) ) );

		BrowserFrameCallback.BrowserFrame first = frame( );
		mouse( shown( "/links.html", "tip" ), "blank", MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED );
		// A _blank link opens a new frame, which becomes the active window while the first stays
		// open.
		waitFor( ( ) -> frame( ) != first && frame( ).isShowing( ) && frame( ).view.getPilot( ) != null
			&& !( frame( ).view.getPilot( ) instanceof ThePilot ) && frame( ).content.getComponentCount( ) > 0
			&& "the page\n".equals( shownText( ) ) );
		assertTrue( first.isShowing( ) );
	}

	/** The dialog of a script once it shows, answered by its button with this text. */
	static void answer( String button ) throws Exception
	{
		javax.swing.JDialog d = showing( javax.swing.JDialog.class );
		javax.swing.AbstractButton b = find( d, button );
		// invokeLater keeps the test thread from waiting on the event thread while the click
		// closes the modal dialog.
		SwingUtilities.invokeLater( ( ) -> b.doClick( ) );
		waitFor( ( ) -> !d.isShowing( ) );
	}

	static javax.swing.AbstractButton find( Container c, String text )
	{
		// Depth-first through nested containers; null when no button has this text.
		for( Component k : c.getComponents( ) )
		{
			if( k instanceof javax.swing.AbstractButton && text.equals( ( (javax.swing.AbstractButton) k ).getText( ) ) )
				return (javax.swing.AbstractButton) k;
			javax.swing.AbstractButton found = ( k instanceof Container ) ? find( (Container) k, text ) : null;
			if( found != null )
				return found;
		}
		return null;
	}

	@Test
	public void job8ScriptDialogsAnswer( ) throws Exception
	{
		ThePilot p = shown( "/dialogs.html", "b" );
		// Clicked off the test thread because mouse waits on the event thread, which the script's
		// alert holds in a modal dialog until answered.
		new Thread( ( ) -> {
			try
			{
				mouse( p, "b", MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED );
			}
			catch( Exception e )
			{
				throw new RuntimeException( e );
			}
		} ).start( );
		// OK closes the alert; Cancel makes confirm return false.
		answer( "OK" );
		answer( "Cancel" );
		javax.swing.JDialog d = showing( javax.swing.JDialog.class );
		javax.swing.JTextField field = (javax.swing.JTextField) findField( d );
		// The prompt's field starts with the script's default.
		assertEquals( "default", field.getText( ) );
		SwingUtilities.invokeAndWait( ( ) -> field.setText( "typed" ) );
		answer( "OK" );
		// The confirm result false and the typed answer, joined by the space.
		waitFor( ( ) -> "false typed".equals( p.getDDocument( ).getElementById( "r" ).getTextContent( ) ) );
	}

	static Component findField( Container c )
	{
		// The first text field found depth-first, or null.
		for( Component k : c.getComponents( ) )
		{
			if( k instanceof javax.swing.JTextField )
				return k;
			Component found = ( k instanceof Container ) ? findField( (Container) k ) : null;
			if( found != null )
				return found;
		}
		return null;
	}
}
