/*
 * Runs the server console window, a Swing frame whose screen content is handled by the native
 * ntermj library behind a canvas, with a menu panel above it. main loads the string bundle and
 * constructs the frame. The constructor exits if another instance is running, picks a font from
 * the OS language, lays out the window, selects the first screen from ScreenList and starts a
 * local socket server. The server's port is passed to native code, and lines read from it trigger
 * menu focus or a screen-list reload. That reload calls back through update to reselect the
 * screen. Closing the window stops the list, saves the profile log and exits.
 */
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javax.swing.FocusManager;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class NTerm extends JFrame implements Observer {
	/**
	 * Set to this in the constructor, so the inner Server and the profile calls can reach the
	 * frame.
	 */
	NTerm nterm;
	/**
	 * Must be loaded before the constructor runs, because the constructor, Server and the dialogs
	 * all read their strings from it.
	 */
	static ResourceBundle resources;
	int    times = 0;
	static boolean translate=false;

	/**
	 * The console grid in character cells; multiplied by the font cell size it gives the canvas
	 * size.
	 */
	int    screenWidth = 80;
	int    screenHeight = 25;
	Dimension screenDim;
	JFrame frame;
	JPanel mainPanel;
	MyCanvas screenCanvas;
	Canvas winIDCanvas;
	int    uid;
	public static Debug     db;
	public static Profile   profile;

	String fontName;
	int    fontWidth;
	int    fontHeight;
	int    fontSize;
	byte[] doubleByteFontImage;
	byte[] singleByteFontImage;

	ScreenList      screenList;
	/**
	 * Handle of the screen currently shown; it is kept in step with the native side by setScreen.
	 */
	int		screenHandle;
	NTermMenu       ntermMenu;
	StrFormat	strFormat;

	public 	Server		server;
	/**
	 * Holds 0 until the Server constructor stores the port the system picked.
	 */
	int	        serverPort;


	/**
	 * The constructor treats a return of 1 as another instance already running.
	 */
	public native int		IsInstanceRunning( String name );

	public native void		SetNTermServerPort( int serverPort );
	public native int  		SetActiveScreen( int screenHandle );
	public native int  		GetActiveScreen( );
	public native int  		GetNetWareNextScreen( int screenHandle );
	public native String    GetNetWareScreenName(int screenHandle, byte[] nullArray, int length);
	public native void 		SetTargetXWindowInfo( int winID, String dispName);
	public native void 		SetSourceWindowInfo(int wdt, int hgt, String fontName);
	public native void		StopScreenUpdates( int state );
	public native void 		ChangeFont(String fontName);
	public native static int 	GetOSLanguageID( );
	public native static int 	GetOSCodePage( );
	public native static int 	SetSBCSFontImage(byte[] theFontArray, int length);
	public native static int 	SetRevertToFocusWindow( int winID );
	public native static int 	SetFocus();
	public native static boolean 	HasFocus();



	/**
	 * A line-command listener on a system-chosen port. It serves one client at a time, and
	 * serverThread acts as its running flag.
	 */
	public class Server implements Runnable {

	      Thread		serverThread = null;
	      ServerSocket	serverSocket = null;
	      Socket		clientSocket = null;

	      Server() {
		  try{
		  	// Port 0 lets the OS pick a free port, which is read back so it can be passed to
		  	// native code. If the socket cannot be opened, the whole process exits.
		  	serverSocket = new ServerSocket(0);
		  	serverPort = serverSocket.getLocalPort();
		  }catch (IOException e){
		   	System.out.println(resources.getString("socketErrorStr"));
		   	System.exit(1);
		  }
	      }

	      public void stop()
	      {
		// Clearing serverThread ends both loops in run. Closing the socket makes a blocked accept
		// throw; the loop then prints the accept message and finds serverThread null.
		if(serverThread != null){
			serverThread = null;
			try{
				serverSocket.close();
			}catch (IOException e){}
		}
	      }

	      public void start()
	      {
		if(serverThread == null){
			serverThread = new Thread(this, "Conlog Server");
			serverThread.start();
		}
	      }

	      public void run()
	      {
		BufferedReader netIn;
	      	String socketLine;

		// The port is passed to native code from the server thread before the first accept.
		nterm.SetNTermServerPort( serverPort );

	   	while(serverThread != null){

			try{
				// Blocks until a client connects. The next client is accepted only after this one
				// closes its stream or a read fails.
				clientSocket = serverSocket.accept();
			}catch (IOException e){
		   		System.out.println(resources.getString("acceptErrorStr") + " " + serverPort);
		   		continue;
		  	}

		  	try{
		      		netIn = new BufferedReader(new InputStreamReader( clientSocket.getInputStream()) );
		      		while(serverThread != null) {
					try{
						socketLine = netIn.readLine();
						// A null line means the client closed the stream, so control returns to
						// accept. Lines other than the two commands are ignored.
						if (socketLine == null) {
							break;
						} else if (socketLine.equals("Focus")) {
							ntermMenu.setFocus();
						} else if  (socketLine.equals("OpenClose")) {
							screenList.reload();
						}

					}catch (IOException e){
						// A read error stops the whole server, not just the current client.
						serverThread = null;
						break;
					}
		      		}
		      	}catch (IOException e){} //end of inner try

		 } //end of while

	      } //end of run()
	} //end of Server class


	public NTerm() {
		// The title is replaced by selectScreen once the first screen is chosen.
		super("Server Console");

		// The native library must load before the first native call, IsInstanceRunning, just
		// below.
		System.loadLibrary("ntermj");

		strFormat = new StrFormat( );


		if (IsInstanceRunning("NTerm") == 1) {
			JOptionPane.showMessageDialog(
				null, strFormat.formatLine(resources.getString("alreadyRunningStr")),
				resources.getString("titleStr")+" "+resources.getString("errorStr"), JOptionPane.ERROR_MESSAGE);
			System.exit( 0 );
		}

   		// The debug log is created but not enabled, so nothing is written unless enable is called.
   		db = new Debug("sys:\\java\\nwgfx\\tmp\\debug.log");
		profile = new Profile();
		frame = this;
		nterm = this;

		screenDim = Toolkit.getDefaultToolkit().getScreenSize();

		this.addWindowListener( new NTermMainWindowListener(this) );


		// The numeric OS language ID is compared as a string. The listed IDs use the DBCS font
		// with an 8x16 cell; every other ID loads a single-byte font image and uses an 8x12 cell.
		// That image must be set by the time singleByteFontImage is passed on below.
		String locale_Id = String.valueOf( GetOSLanguageID( ) );
		if (
				locale_Id.equals("9")    ||
				locale_Id.equals("16")   ||
				locale_Id.equals("1")    ||
				locale_Id.equals("10")   ||
				locale_Id.equals("9999")
			) {
			fontName = new String("DBCS");
			fontWidth = 8;
			fontHeight = 16;
			fontSize = 0;


		} else {
			RConsoleJFont.getFontImage( this );
			fontName = new String("SBCS");
			fontWidth = 8;
			fontHeight = 12;
			fontSize = 0;
		}

		mainPanel = new JPanel( );
		mainPanel.setLayout( new BorderLayout( ) );

		FocusManager.disableSwingFocusManager();

		ntermMenu = new NTermMenu( this, false );

		screenCanvas = new MyCanvas( this );

		// The canvas holds the 80x25 grid plus 4 pixels: 644x404 with the 8x16 cell and 644x304
		// with the 8x12 cell.
		Dimension d = new Dimension((screenWidth * fontWidth)+4, (screenHeight * fontHeight)+4);

		screenCanvas.setSize( d );

		winIDCanvas = new Canvas( );
		winIDCanvas.setSize( 1,1 );

		mainPanel.add( ntermMenu.getPanel(), BorderLayout.NORTH );
		mainPanel.add( winIDCanvas, BorderLayout.SOUTH );
		mainPanel.add(screenCanvas, BorderLayout.CENTER );

		getContentPane().add( mainPanel, BorderLayout.CENTER );

		NTerm.this.addFocusListener( new FrameFocus( ) );

		// The screen list is built before the menu is loaded, and the first screen is selected,
		// which also calls native SetActiveScreen and sets the title.
		screenList = new ScreenList( this, uid);
		screenHandle = screenList.getFirstScreen( );

		loadChoices( );
		setSelectedChoice( screenHandle );
		selectScreen( screenHandle);

		// The observer is registered only after the first selection, so update handles later
		// changes to the list.
		screenList.addObserver( this );


		this.setResizable( false );

		// The window is packed and shown before the font image and the server start, so the canvas
		// has its laid-out size for its first paint.
		this.pack( );
		this.show( );

		if ( !fontName.equals("DBCS") ) {
			SetSBCSFontImage (singleByteFontImage, singleByteFontImage.length);
		}
		// The port is reset here, and the Server constructor then stores the real one.
		serverPort = 0;
		server = new Server();
		server.start();

		ntermMenu.setFocusComponent( -1 );
		SetFocus( );
	}

	/**
	 * Called when screenList notifies observers. updateChoices first moves away from a vanished
	 * screen or onto a new one, and then the screen menu is rebuilt from the current list.
	 */
	public void update( Observable updatedObject, Object screenUpdate )
	{
		profile.enter("update( ) Observable", nterm);
		updateChoices( );

	    	loadChoices( );
            	setSelectedChoice( screenHandle );

		profile.leave("update( ) Observable", nterm);
	}

	/**
	 * A canvas that draws nothing itself. On its first paint it passes its size and the font name
	 * to native code.
	 */
	public static class MyCanvas extends Canvas {
		boolean notSent;

		private final NTerm term;

		MyCanvas( NTerm term ) {
			this.term = term;
			notSent = true;
		}

		public void paint(Graphics g) {
			// The size is sent only on the first paint, when the canvas already has its laid-out
			// size.
			if ( notSent ) {
				Dimension dim = getSize();
				notSent = false;
				term.SetSourceWindowInfo(dim.width, dim.height, term.fontName);
			}

			NTerm.profile.enter("MyCanvas.paint( )", term);

			NTerm.profile.leave("MyCanvas.paint( )", term);

		}

		/**
		 * Overriding update without calling paint stops the default background clear from drawing
		 * over the native content.
		 */
		public void update(Graphics g)
		{
			NTerm.profile.enter("MyCanvas.update( )", term);
			NTerm.profile.leave("MyCanvas.update( )", term);
		}

	} // end of MyCanvas class


	public void loadChoices( )
	{
		ntermMenu.loadScreenMenu( screenList );
	}	// end of loadChoices( )


	public void setSelectedChoice( int anInt)
	{
	} // end of setSelectedChoice( )


	/**
	 * If the list shrank and the current handle is gone, the screen moves to the handle getOldNext
	 * returns. Otherwise, including when the size is unchanged, any new handle from getNewHandle
	 * is selected. A return of -1 means there is nothing to switch to.
	 */
	public void updateChoices( )
	{
		profile.enter("updateChoices( )", nterm);

		int	tempHandle;

		if ( screenList.isSmaller( )){
			if (screenList.getScreenIndex( screenHandle ) == -1){
				if ((tempHandle = screenList.getOldNext(screenHandle)) != -1){
					screenHandle = tempHandle;
					selectScreen( screenHandle );
				}
			}
		}
		else{
			if ((tempHandle = screenList.getNewHandle()) != -1){
				selectScreen( tempHandle );
			}
		}

		profile.leave("updateChoices( )", nterm);
	}

	public void setScreen( final int aScreenHandle )
	{
		profile.enter("NTerm.setScreen( )", nterm);
		// Native code is switched first, and then the Java copy of the handle is updated.
		SetActiveScreen( aScreenHandle );
		screenHandle = aScreenHandle;
		profile.leave("NTerm.setScreen( )", nterm);
	}

	static class NTermMainWindowListener extends WindowAdapter
	{
		private final NTerm term;

		public NTermMainWindowListener(NTerm term)
		{
			this.term = term;
		}


		/**
		 * The window is hidden first. The screen list is stopped and dropped only once, thanks to
		 * the null check, and the profile is saved and the debug file closed before the process
		 * exits.
		 */
		public void windowClosing (WindowEvent e)
		{
			profile.enter("NTermMainWindowListener.windowClosing( ) ", term);

			term.setVisible( false );

			if ( term.screenList != null )
			{
				term.screenList.stop( );
				term.screenList = null;
			}

			profile.leave("NTermMainWindowListener.windowClosing( ) ", term);
			profile.save("sys:\\java\\nwgfx\\tmp\\profile.log");
			db.debugClose( );
			System.exit( 0 );
		} // end of windowClosing( )
	} // end of NTermMainWindowListener class

	public class FrameFocus implements FocusListener {
		public void focusGained(FocusEvent theFrameFocusEvent) {
		}
		public void focusLost(FocusEvent theFrameFocusEvent) {
		}
	}

	public static void main( String args[] )
	{

            translate=true;

            if ( args.length > 0 )
            {
               if ( args[ 0 ].equals("translate") )
               {
                  translate=true;
               }
            }

            // The bundle is chosen by the default locale and must load before the frame is
            // constructed.
            resources= ResourceBundle.getBundle("ServConJStrings", Locale.getDefault() );

            new NTerm( );
	}

	public void stopScreenUpdates( boolean state )
	{
		profile.enter("stopScreenUpdates( )", nterm);

		// The mapping is inverted: true sends 0 to native code and false sends 1.
		if ( state )
		{
			StopScreenUpdates( 0 );
		}
		else
		{
			StopScreenUpdates( 1 );
		}

		profile.leave("stopScreenUpdates( )", nterm);
	}

	/**
	 * Sizes 10, 16 and 20 choose 6x10, 8x16 and 12x20 cells, and any other value falls back to
	 * 6x10. For example, 16 gives a 640x400 canvas. Unlike the constructor, no 4-pixel margin is
	 * added.
	 */
	public void newFont( int newsize )
	{
		if ( newsize == 10 )
		{
			fontName = new String("pc6x10");
			fontWidth = 6;
			fontHeight = 10;

		}
		else if ( newsize == 16 )
		{
			fontName = new String("vga");



			fontWidth = 8;
			fontHeight = 16;
		}
		else if ( newsize == 20 )
		{
			fontName = new String("pc12x20");
			fontWidth = 12;
			fontHeight = 20;
		}
		else
		{
			fontName = new String("pc6x10");
			fontWidth = 6;
			fontHeight = 10;
		}

		Dimension d = new Dimension((screenWidth * fontWidth), (screenHeight * fontHeight));

		screenCanvas.setSize( d );

		this.pack();

		// Native code gets the new font name only after the window has been re-packed to the new
		// canvas size.
		ChangeFont( fontName );
	}


	public void nextScreen()
	{
		profile.enter("nextScreen( )", nterm);

		// Navigation starts from the screen native code reports as active, not from screenHandle,
		// so it follows changes made outside this class.
		screenHandle = screenList.getNextScreen( GetActiveScreen() );
		selectScreen( screenHandle );
		setSelectedChoice( screenHandle );


		profile.leave("nextScreen( )", nterm);
	}

	public void prevScreen()
	{
		profile.enter("prevScreen( )", nterm);
		screenHandle = screenList.getPrevScreen( GetActiveScreen() );
		selectScreen( screenHandle );
		setSelectedChoice( screenHandle );
		profile.leave("prevScreen( )", nterm);
	}

	/**
	 * Both the native active screen and the window title are updated, the title using the name
	 * screenList reports for the handle.
	 */
	public void selectScreen( int pScreen )
	{
		profile.enter("selectScreen( )", nterm);

		screenHandle = pScreen;
		setScreen( screenHandle );

		//set title
		this.setTitle( resources.getString("titleStr") + ": " + screenList.getScreenName( screenHandle ));
		profile.leave("selectScreen( )", nterm);
	}


	public void setSingleByteFont( byte[] imap )
	{
		singleByteFontImage = imap;
	}

	public void setDoubleByteFont( byte[] imap )
	{
		doubleByteFontImage = imap;
	}

	public boolean isDoubleByte( )
	{
		switch (GetOSCodePage()) {
		case 932: //Japanese
		case 936: //S.Chinese
		case 950: //T.Chinese
			 return true;

		default:
			return false;
		}


	}

}
