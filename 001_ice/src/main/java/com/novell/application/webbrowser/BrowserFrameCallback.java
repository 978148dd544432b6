package com.novell.application.webbrowser;

import ice.pilots.html4.ThePilot;
import ice.storm.DefaultFactory;
import ice.storm.Hint;
import ice.storm.PilotFactory;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

/**
 * Gives each top-level viewport a browser window: the document above a status line, at the
 * geometry of Browser.left/top/width/height. The window's geometry is stored whenever it moves,
 * changes its size or closes; closing the last window ends the program. Each window has a tooltip
 * for the HTML documents it shows.
 */
public class BrowserFrameCallback implements ViewportCallback
{
	private StormBase base;
	private final Vector frames = new Vector( );

	/**
	 * A browser window and the viewport it shows.
	 */
	static class BrowserFrame extends Frame
	{
		final Viewport view;
		final Panel content = new Panel( );
		final Label status = new Label( );
		final Tooltip tooltip;

		BrowserFrame( Viewport view, StormBase base )
		{
			this.view = view;
			tooltip = new Tooltip( this, base );
			add( content, BorderLayout.CENTER );
			add( status, BorderLayout.SOUTH );
		}
	}

	public void init( StormBase base )
	{
		this.base = base;
		// content that no pilot shows gets the browser's own notice
		PilotFactory f = base.getPilotFactory( );
		if( f instanceof DefaultFactory )
			( (DefaultFactory) f ).setNotSupportedPilot( NSPilot.class.getName( ) );
	}

	public Container createTopLevelContainer( Viewport view )
	{
		final BrowserFrame frame = new BrowserFrame( view, base );
		frame.setBounds( Browser.left, Browser.top, Browser.width, Browser.height );
		frame.addComponentListener( new ComponentAdapter( )
		{
			public void componentMoved( ComponentEvent e )
			{
				storeGeometry( frame );
			}

			public void componentResized( ComponentEvent e )
			{
				storeGeometry( frame );
			}
		} );
		frame.addWindowListener( new WindowAdapter( )
		{
			public void windowActivated( WindowEvent e )
			{
				Browser.activeWindow = frame;
				base.setActiveViewport( frame.view );
			}

			public void windowClosing( WindowEvent e )
			{
				storeGeometry( frame );
				base.closeViewport( frame.view.getId( ) );
			}
		} );
		frames.addElement( frame );
		Browser.activeWindow = frame;
		frame.setVisible( true );
		return frame.content;
	}

	private static void storeGeometry( Frame frame )
	{
		if( !frame.isShowing( ) )
			return;
		Browser.left = frame.getX( );
		Browser.top = frame.getY( );
		Browser.width = frame.getWidth( );
		Browser.height = frame.getHeight( );
		Browser.saveAppSettings( );
	}

	private BrowserFrame frameOf( Viewport view )
	{
		for( int i = 0; i < frames.size( ); i++ )
		{
			BrowserFrame f = (BrowserFrame) frames.elementAt( i );
			if( f.view == view.getTopParent( ) )
				return f;
		}
		return null;
	}

	public void disposeTopLevelContainer( Viewport view )
	{
		BrowserFrame frame = frameOf( view );
		if( frame == null )
			return;
		frames.removeElement( frame );
		frame.tooltip.dispose( );
		frame.dispose( );
		if( Browser.activeWindow == frame )
			Browser.activeWindow = null;
		if( frames.isEmpty( ) )
			System.exit( 0 );
	}

	/**
	 * The title of a top-level document names the window; the status line shows the status
	 * and hint messages.
	 */
	public void processViewportMessage( Viewport view, String name, Object addArg, Object value )
	{
		BrowserFrame frame = frameOf( view );
		if( frame == null )
			return;
		if( "title".equals( name ) && view == frame.view )
			frame.setTitle( String.valueOf( value ) );
		else if( "statusLine".equals( name ) )
			frame.status.setText( ( value == null ) ? "" : value.toString( ) );
		else if( "hint".equals( name ) )
			frame.status.setText( ( (Hint) value ).getDescription( ) );
		else if( "pilotLoading".equals( name ) && "end".equals( value ) && view.getPilot( ) instanceof ThePilot )
		{
			// the title or alt text of the node under the mouse, in the window's tooltip
			( (ThePilot) view.getPilot( ) ).addPersistentDOMEventListener( "mouseover", frame.tooltip, false );
			( (ThePilot) view.getPilot( ) ).addPersistentDOMEventListener( "mouseout", frame.tooltip, false );
		}
	}
}
