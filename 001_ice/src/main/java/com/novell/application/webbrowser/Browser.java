/*
 * Starts the browser: chooses a settings store, reads saved window geometry as XML, tries to open
 * a naming context and start a server locator, sets the user agent, configures the rendering
 * engine, installs URL, HTTP, cookie, cache, authentication and optional SSL handlers, then
 * renders the first address. That address is the first command-line argument, else the locator's
 * local server when naming works, else a localized default. Shared state lives in static fields
 * such as settings, activeWindow and the geometry values. initXML must run before getAppSettings,
 * and setupProtocols only once per process, since the JVM accepts one URL stream handler factory.
 */
package com.novell.application.webbrowser;

import ice.net.Authentication;
import ice.net.AuthenticationEvent;
import ice.net.AuthenticationListener;
import ice.net.AuthenticationManager;
import ice.net.CacheManager;
import ice.net.CookieManager;
import ice.net.HttpURLConnection;
import ice.net.MemoryCache;
import ice.pilots.html4.DOM;
import ice.pilots.html4.TransformerFactory;
import ice.storm.StormBase;
import ice.util.Defs;
import ice.util.io.DataStorage;
import ice.util.net.URLStreamHandlerFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

// + + + + + + + + + + + + + + + + + + + +
public class Browser implements AuthenticationListener 
{
	/**
	 * Starts true and is cleared in main when the naming context or the server locator cannot be
	 * created; it then decides whether serverLocator may be used.
	 */
	public static boolean hasJndi = true;
  private static boolean hasCmdLineURL = false;
  private static String initialURL;
  private static StormBase stormbase;

  /**
   * One cookie manager, cache manager and memory cache are shared by every HTTP connection;
   * setup_http registers the memory cache with the cache manager and installs both globally.
   */
  private static CookieManager cookieManager  = new CookieManager();
  private static CacheManager  cacheManager   = new CacheManager();
  private static MemoryCache   memoryCache    = new MemoryCache();
	private static DataStorage storage;
	/**
	 * Holds the SSL setup object created by reflection so it stays reachable after setup_ssl
	 * returns.
	 */
	private static Object keepInMemory = null;

	public static SettingsStorage settings = null;
	public static XMLReader xmlReader = null;
	public static Context initialContext = null;
	
  /**
   * Used as the owner of the login dialog and cast to Frame there, so it must hold a Frame when
   * authentication is requested.
   */
  public static Window activeWindow;
  
  public static ServerLocator serverLocator;

	/**
	 * Default geometry is 600 by 400 at the origin; saveAppSettings(true) replaces it with a
	 * centred window, and these fields are what it writes out.
	 */
	public static int width = 600;
	public static int height = 400;
	public static int left = 0;
	public static int top = 0;

  public static void main( String[] argv)
  {
  	try 
  	{
			// Loading the registry class selects registry-backed settings; any exception,
			// including a missing class, falls back to file storage.
			Class.forName("com.novell.service.registry.RegistryKey");	
			settings = new RegistryStorage( );
  	}
  	catch(Exception e)
  	{
  		settings = new FileStorage();
  	}
  	
 
    // Must come before getAppSettings, which does nothing while xmlReader is null.
    initXML();
  	//
  	//	get remembered width, height, etc.  Place browser in
  	//		last known position.
  	//
  	getAppSettings();
  	
  	
  	
		Properties env = new Properties();
		env.put(Context.INITIAL_CONTEXT_FACTORY,"com.novell.service.nw.NetWareInitialContextFactory");

		try
		{
	    // A failure here or while starting the locator lands in the catch below, so serverLocator
	    // is used only when hasJndi stays true.
	    initialContext = new InitialContext( env );

	    serverLocator = new ServerLocator();
	    serverLocator.start();

		}
		catch( Exception e )
		{
			//
			//	no NetWare naming available
			//
			hasJndi = false;
		}

		setupBrowserID();
    stormbase = new StormBase( );
    stormbase.setComponentToolkitName("swing");
    stormbase.setScripterCallback(new ScriptCallback());
    stormbase.setViewportCallback(new BrowserFrameCallback());
    
    // Only the first argument is used; further arguments are ignored.
    if( argv.length > 0 )
    {
      hasCmdLineURL = true;
      initialURL = argv[ 0 ];
    }
    
    setupProtocols( new Browser() );

    //
    //	if we don't have an initialURL then we're going to 
    //		open up the local server IF we have NetWare naming, otherwise
    //		the default address ...
    //
    if (!hasCmdLineURL)
    {
    	if (hasJndi)
      	initialURL = serverLocator.getLocalServer();
      else
      	initialURL = Shell.resources.getString("DefaultAddress");
    }

    // Installed before the first render so that page can already be transformed when the XSLT
    // factory class is present.
    setup_xslt( stormbase );
    stormbase.renderContent( initialURL, null, "b0" );
  }
  
	
  
  
  // -----------------------------------------------------------
  private static void setupBrowserID( )
  {
    //
    //	fill in the user-agent information --
    //		...mozilla compatible...
    //
    String appName = Shell.nonL10NResources.getString( "viewportAppName" );
    // The user-agent string below reads viewportVersion again; for os.name Linux, os.version 5.4
    // and locale en_US it begins Mozilla/5.0 (Linux; U; Linux 5.4; en-US) and ends with the
    // ICEbrowser and viewer version tokens.
    String appVersion = Shell.nonL10NResources.getString( "viewportVersion" );
    
    System.setProperty( "ice.browser.http.agent", "Mozilla/5.0 " + 
      "(" + System.getProperty( "os.name" ) + "; " + 
      "U;" + " " + System.getProperty( "os.name" ) + " " + System.getProperty( "os.version" ) + "; " +
      Locale.getDefault( ).getLanguage() + "-" + Locale.getDefault( ).getCountry( ) + ") " +
      "ICEbrowser/" + Shell.nonL10NResources.getString( "iceBrowserVersion" ) + 
      " " + "NovellViewPort/" + Shell.nonL10NResources.getString( "viewportVersion" ) );

    System.setProperty( "ice.browser.appName", appName );
    System.setProperty( "ice.browser.appVersion", appVersion );    
  }

	// -----------------------------------------------------------
  private static void setupProtocols( AuthenticationListener ap )
  {
    // The JVM accepts this factory only once per process; a second call throws an Error, so this
    // method must not run twice.
    URL.setURLStreamHandlerFactory( new URLStreamHandlerFactory( ) );
    setup_http( ap );
    setup_ssl( );
  }

	// -----------------------------------------------------------
  private static void setup_http( AuthenticationListener ap )
  {
    cacheManager.addCache( memoryCache );
    HttpURLConnection.setGlobalCookieManager( cookieManager );
    HttpURLConnection.setGlobalCacheManager( cacheManager );

    AuthenticationManager am = new AuthenticationManager( );
    am.addAuthenticationListener( ap );
    HttpURLConnection.setGlobalAuthenticationManager( am );
  }

	// -----------------------------------------------------------
	//
	//	if ssl is installed on this system ...
	//
  private static void setup_ssl( )
  {
  	// Storage rooted at the home directory is created even without SSL, and is the argument passed
  	// to the SSL setup's init method.
  	storage = DirectoryStorage.inHomeDir( "/" );
    // SSL is set up only when the SSL socket class can be loaded; SetupHTTPS is then created and
    // its init(DataStorage) invoked through reflection, and any exception is printed and leaves
    // the browser without that setup.
    if( Defs.getClass( "ice.ssl.SSLSocket" ) != null )
    {
      try
      {
      	//
      	//	loaded through reflection so SSL support stays optional
      	//
        Class paramClass[] = { Defs.getClass( "ice.util.io.DataStorage" ) };
        Class c = Defs.getClass( "com.novell.application.webbrowser.SetupHTTPS" );

        keepInMemory = c.newInstance( );
        Method m = c.getMethod( "init", paramClass );

        m.invoke( keepInMemory, new Object[] { storage } );
      }
      catch (Exception e )
      {
      	e.printStackTrace();
      }
    }
  }

	// -----------------------------------------------------------
  public void onAuthenticationEvent( AuthenticationEvent ae )
  {
    // Shows the login dialog for each authentication request; a getButtonPressed value of 0
    // supplies the entered user name and password, any other value makes the connection give up.
    Authentication au = ae.getAuthentication( );

    LoginDialog f = new LoginDialog( (Frame) activeWindow );
    f.show( );

    if( f.getButtonPressed( ) == 0 )
    {
      au.setUserName( f.getUsername( ) );
      au.setPassword( f.getPassword( ) );
    }
    else
    	au.setGiveUp( true );
  }
  
  // ---------------------------------------------------------------------------  
  private static void setup_xslt( StormBase stormbase )
  {
    Class c = Defs.getClass( "ice.xslt.XalanTransformerFactory" );
    if( c != null )
		{
		  try
		  {
		    TransformerFactory tf = (TransformerFactory) c.newInstance( );
		      DOM.setTransformFactory( stormbase, tf );
		      System.err.println( "XSLT is ready" );
		  }
		  catch( IllegalAccessException e )
		  {
		    e.printStackTrace( );
		  }
		  catch( InstantiationException e )
	  	{
	  		e.printStackTrace( );
	    }
	  }
	}
	
	//
  //	parse startup settings
  //
  private static final String DEFAULT_PARSER_NAME = "org.apache.xerces.parsers.SAXParser";

  /**
   * If this fails, xmlReader stays null and getAppSettings keeps the default geometry.
   */
  private static void initXML( )
  {
    try
    {
    	xmlReader = (XMLReader) Class.forName( DEFAULT_PARSER_NAME ).newInstance( );
      xmlReader.setErrorHandler( new BasicErrorHandler( System.err ) );
      // do not resolve external entities
      xmlReader.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      xmlReader.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    }
    catch( Exception e )
    {
      System.err.println( "Browser xml parser instantiation exception" );
      e.printStackTrace( System.err );
    }
  }
  
  
  //
	//	get known settings for the application
	//
	private static void getAppSettings( )
	{
		// With no parser the geometry fields keep their defaults.
		if( xmlReader == null )
			return;
		xmlReader.setContentHandler( new AppSettingsHandler( ) );
  	
		// A null result means nothing is stored yet, so a centred default is computed, stored and
		// parsed instead.
		String s = settings.getAppSettings();
		
		
		//
		//	the settings don't appear to have been loaded ...
		//
		if( s == null )
		{
			s = saveAppSettings( true );
		}
		
		//
		//	parse the settings and acquire any defaults that exist.
		//
		try 
		{
		  // Parse errors, including those thrown by BasicErrorHandler, are printed and otherwise
		  // ignored.
		  xmlReader.parse(new InputSource(new StringReader(s)));
    } 
		catch (SAXException e) 
		{
			System.err.println( "Browser.getAppSettings SAXException " + e.getMessage() );
    } 
    catch (IOException e) 
    {
			System.err.println( "Browser.getAppSettings IOException " + e );
    }
    catch ( Exception e ) 
    {
			System.err.println( "Browser.getAppSettings Exception " + e );
    }
  }
  
  
  // -----------------------------------------------------------
  public static String saveAppSettings( )
  {
    return saveAppSettings( false );
  }
  
  
  // -----------------------------------------------------------
  public static String saveAppSettings( boolean defaultPosition )
  {
  	// Centres a window of at most 600 by 400 on the screen: on a 1024 by 768 screen left is 212
  	// and top 184, and on an 800 by 300 screen the height is clamped to 300, left is 100 and top
  	// 0.
  	if( defaultPosition )
  	{
    	Toolkit toolkit = Toolkit.getDefaultToolkit();    	
    	Dimension dim = toolkit.getScreenSize( );
    	
    	Dimension windowSize = new Dimension( 600, 400 );
  
    	if( windowSize.height > dim.height )
    		windowSize.height = dim.height;
    	if( windowSize.width > dim.width )
    		windowSize.width = dim.width;
    		
    	width = windowSize.width;
    	height = windowSize.height;
    	
    	left = ( dim.width - windowSize.width ) / 2;
    	top = ( dim.height - windowSize.height ) / 2;
  	}
  	
    //
    //	format all of the settables.  for now these are only going to be
    //	window positional information = upper-left and width-height
    //
    String s = "<?xml version=\"1.0\"?>" +
    	"<VPSETTINGS><StartPage>http://www.start.example</StartPage><Geometry top='" + top + "' left='" + left + "' width='" + width + "' height='" + height + "'/></VPSETTINGS>";

		settings.storeAppSettings( s );

    return s;
  }
  
  
  //
	//	some accessors
	//
  public static boolean hasCommandLineURL( )
  {
    return hasCmdLineURL;
  }

	// -----------------------------------------------------------
  public static String getInitialURL( )
  {
    return initialURL;
  }

	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
  //	parse exceptions handler for parsing initial settings
  private static class BasicErrorHandler implements ErrorHandler 
  {
    private PrintStream out;
    
    BasicErrorHandler( PrintStream out ) 
    {
      this.out = out;
    }

    private String getParseExceptionInfo(SAXParseException spe) 
    {
      String systemId = spe.getSystemId();
      
      // Settings are parsed from a StringReader with no system id, so messages read like URI=null
      // Line=1: followed by the parser message.
      if( systemId == null )
        systemId = "null";
      
      String info = "URI=" + systemId + " Line=" + spe.getLineNumber() + ": " + spe.getMessage();
      return info;
    }

    public void warning( SAXParseException spe ) throws SAXException 
    {
      out.println( "Warning: " + getParseExceptionInfo( spe ) );
    }

    /**
     * Throwing here stops the parse at the first recoverable error, and getAppSettings reports it;
     * warnings only print and parsing continues.
     */
    public void error( SAXParseException spe ) throws SAXException 
    {
      String message = "Error: " + getParseExceptionInfo( spe );
      throw new SAXException( message );
    }

    public void fatalError( SAXParseException spe ) throws SAXException 
    {
      String message = "Fatal Error: " + getParseExceptionInfo( spe );
      throw new SAXException( message );
    }
  }
	// ---------------------------------------------------------------------------
	// ---------------------------------------------------------------------------
}
// + + + + + + + + + + + + + + + + + + + +
