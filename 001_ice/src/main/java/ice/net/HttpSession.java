/*
 * Holds the settings and shared helpers for HTTP connections: protocol version, socket timeout and
 * Nagle choice, debug flags, default request headers, connection limits, and references to the
 * authentication, cache, connection, cookie, proxy and memory managers. The constructor reads most
 * values from system properties and keeps the field defaults when a property is absent.
 * getDefaultSession hands out one shared instance, which FileCache picks up on construction.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;
import ice.util.alg.IgnoreAsciiCaseComparator;
import ice.util.memory.MemoryManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

class HttpSession
{
  final int VERSION_1_0=10;
  final int VERSION_1_1=11;
  /**
   * Defaults to 1.1; only an ice.net.httpVersion of exactly "1.0" or "1.1" changes it.
   */
  int HTTPVersion=VERSION_1_1;
  java.text.DateFormat RFC1123Date;

  public static final String VERSION = "v1_4_10";
  static final String PRODUCT_NAME = "ICEhttp/" + VERSION;

  boolean retryBrokenConnections=true;
  /**
   * Passed to Socket.setSoTimeout by NonBlockingConnectionManager, where 0 means reads wait
   * indefinitely.
   */
  int so_Timeout=0;
  /**
   * NonBlockingConnectionManager sets TCP_NODELAY to the opposite of this.
   */
  boolean enableNagle = true;
  boolean verboseRequests=false;
  boolean verboseOutgoingRequests=false;
  boolean reportAll=false;
  boolean verboseHeaders=false;
  boolean debugMode=false;
  HashArray defaultRequestProperties=new HashArray();
  boolean followRedirects=true;
  boolean isPersistent = false;
  boolean alwaysRevalidate = false;


  /*
   * what to do on retries, 0=unknown, 1=true 2=false
   */
  final int RETRY_UNDEFINED=0;
  final int RETRY_TRUE=1;
  final int RETRY_FALSE=2;
  final boolean CLOBBER_PERSISTENT=true;

  // everybody else 
  AuthenticationManager authManager=null; // check credentials, prompt for new ones.
  CacheManager cacheMgr=null; // keeps cache values.
  ConnectionManager connectionMgr=new ConnectionManager(this); // keeps persist connections
                                       // and ports and Socket.connect's
  CookieManager cookieMgr=null; // maintains cookie values
  ProxyResolver proxyResolver=null;
  MemoryManager memoryManager=null;

  // session stuff
  int instancesInUse=0;
  /**
   * Enforced only when useLimits is set, which the constructor does for any ice.net.limit of zero
   * or more.
   */
  int maxInstances=4;
  int CLEAN_INTERVAL=10000; //*** 10 secs
  boolean useLimits=false;
  
  /*
   * Synchronization stuff
   */
  Object instancesLock=new Object();   // lock on instance values eg instancesInUse
  Object cleanLock=new Object(); // lock on clean method
  Hashtable theConnections=new Hashtable(); // has a list of current active connections
  long lastCleanedAt=0;         // time, in msecs, clean() was last called

  int TIMEOUTVALUE=15;
  /**
   * A non-persistent connection ends the body at Content-Length instead of waiting for the
   * server to close the socket.
   */
  boolean CONTENT_LENGTH=true;
  int READBUFFERSIZE=4096;

  boolean ieCookieExpiresForgive = false;

  private static HttpSession singletonSession=null;


  /**
   * Prints the product banner
   */
  static
  {
    
    // With tracing on, the banner goes through Debug; otherwise it is printed to standard output
    // unless ice.browser.verbose is set false.
    if (Debug.trace) {
      Debug.traceAsIs("ICEhttp v1_4_10");
    }
    else if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
      System.out.println("ICEhttp v1_4_10");
      System.out.println("(c) Acme Widgets Corp.");
    }
  }

  /**
   * Creates the shared session on the first call and returns that same object after that.
   */
  public static HttpSession getDefaultSession()
  {
    if(singletonSession==null)
      singletonSession=new HttpSession();
    return singletonSession;
  }

  
  
  /**
   *  Creates a new HttpSession.
   */
  public HttpSession()
  {
    // An English-US locale and the GMT zone keep day names, month names and zone text in the fixed
    // form HTTP dates use, whatever the default locale is.
    RFC1123Date=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",new Locale("en","US"));
    RFC1123Date.setTimeZone(TimeZone.getTimeZone("GMT")); 	
    String tmp=Defs.sysProperty("ice.net.httpVersion");
    if(tmp!=null){
      if(tmp.equals("1.0")) HTTPVersion=VERSION_1_0;
      else if(tmp.equals("1.1")) HTTPVersion=VERSION_1_1;
    }
    so_Timeout=Defs.sysPropertyInt("ice.net.so_timeout",
				   so_Timeout);
    isPersistent=Defs.sysPropertyBoolean("ice.net.persistent", true);
    enableNagle = Defs.sysPropertyBoolean("ice.net.enablenagle", true);
  verboseRequests =Defs.sysPropertyBoolean("ice.net.debug.request",
						       false);
    verboseOutgoingRequests =Defs.sysPropertyBoolean("ice.net.debug.requestheaders",
						       false);
    reportAll=Defs.sysPropertyBoolean("ice.net.debug.all",
						       false);
    verboseHeaders=Defs.sysPropertyBoolean("ice.net.debug.recieveheaders",
							   false);
    // debugMode is also turned on by ice.net.debug.all.
    debugMode=Defs.sysPropertyBoolean("ice.net.debug.proxy")|reportAll;
    retryBrokenConnections=Defs.sysPropertyBoolean("ice.net.retry",true);
    // The comparator is set before the first put, so default header names match without regard to
    // ASCII case.
    defaultRequestProperties.setComparator(IgnoreAsciiCaseComparator.instance);
    alwaysRevalidate=Defs.sysPropertyBoolean("ice.net.alwaysrevalidate");
    defaultRequestProperties.put("Accept","*/*");
    isPersistent=Defs.sysPropertyBoolean("ice.net.persistent", true);

    // -1 means unset; for example ice.net.limit=2 turns limits on with maxInstances 2.
    int limit=Defs.sysPropertyInt("ice.net.limit",
				  -1);
    if(limit>=0){
      useLimits=true;
      maxInstances=limit;
    }
		
    retryBrokenConnections=Defs.sysPropertyBoolean("ice.net.retry",true);
    TIMEOUTVALUE=Defs.sysPropertyInt("ice.net.timeout",15);
    ieCookieExpiresForgive = Defs.sysPropertyBoolean("ice.net.forgiveoldcookies", false);
    
  }


}
