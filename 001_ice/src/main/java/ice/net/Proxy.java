package ice.net;

import java.io.Serializable;

/**
 * This is main proxy class.
 * Describes a proxy server by host, port and protocol.
 */
 
public class Proxy implements Serializable
{
  /**
   * Status code describing that Proxy hasn't been tested.
   */
  public static final int STATUS_NOT_TESTED = 1;
  
  /**
   * Status code describing that Proxy was sucessfully tested and worked. This
   * means that Proxy can be used.
   */
  public static final int STATUS_KNOWN_GOOD = 2;
  
  /**
   * Status code describing that Proxy was tries but did not work.
   * Proxy should not be used.
   */
  public static final int STATUS_KNOWN_BAD = 3;
  
  /**
   * Retest interval in milliseconds: 1000 * 60 * 20 = 1,200,000 ms, which is 20 minutes.
   */
  private static final int RETEST_INTERVAL = 1000 * 60 * 20;
  
  private int status = STATUS_NOT_TESTED;
  private String host;
  /**
   * The port is kept as the decimal text of an int, so getPort can always parse it back.
   */
  private String port;
  private String protocol;
  private boolean tunneling;
  private Authentication proxyAuth = null;
  private boolean isGood = false;
  private long testTimestamp = 0;
  /**
   * Guards status and testTimestamp, which getStatus and setStatus read and write together. Not
   * saved; a read proxy gets a new one.
   */
  private transient Object testLock = new Object();

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    testLock = new Object();
  }

  /**
   * Constructs new Proxy object. Since no port is specified
   * default port is used!
   * @param host host that is used for this proxy - eg. proxy.example
   */
  public Proxy (String host)
  {
    // Host is lower-cased so that host text compares without regard to case; a null host throws
    // NullPointerException.
    this.host = host.toLowerCase();
    this.port = "80"; 
    this.protocol = "http";
    this.tunneling = false;
  }

  /**
   * Constructs new Proxy object. Proxy is of default http protocol type.
   * @param host host that is used for this proxy - eg. proxy.example
   * @param port port that is used with host and proxy server
   */
  
  public Proxy (String host, int port)
  {
    this.host = host.toLowerCase();
    this.port = port+"";
    this.protocol = "http";
    this.tunneling = false;
  }
  
  /**
   * Constructs new Proxy object of any protocol type that conforms to
   * http protocols (but mostly used with http).
   * @param host host that is used for this proxy - eg. proxy.example
   * @param port port that is used with host and proxy server
   * @param protocol protocol used with this proxy eg. http, https, ftp, etc...
   */
  
  public Proxy (String host, int port, String protocol)
  {
    this.host = host.toLowerCase();
    this.port = port+"";
    // Protocol is lower-cased, so ProxyManager keys built from getProtocol() start with a
    // lower-case protocol.
    this.protocol = protocol.toLowerCase();
    this.tunneling = false;
  }
  
  /**
   * Constructs new Proxy object of any protocol type. Objects of this type,
   * have a possibility of constructing tunneled connections for proxy server,
   * like CONNECT method in http!
   */
  public Proxy (String host, int port, String protocol, boolean tunneling)
  {
    this.host = host.toLowerCase();
    this.port = port+"";
    this.protocol = protocol.toLowerCase();
    this.tunneling  = tunneling;
  }
  
  /**
   * Returns host string identifying this proxy object.
   * This string is usually something like: proxy.example
   */
  public String getHost()
  {
    return host;
  }
  
  /**
   * Sets proxy authentication objects. See class ice.net.Authentication
   * for more informations.
   */
  
  public void setProxyAuthentication(Authentication auth)
  {
    proxyAuth = auth;
  }
  
  /**
   * Returns authentication information for this proxy.
   */
  
  public Authentication getProxyAuthentication()
  {
    return proxyAuth;
  }
  
  /**
   * Returns port that identifies this proxy object
   * which is used with host.
   * @return port as a integer value.
   */
  public int getPort()
  {
    return Integer.parseInt(port);
  }
  
  /**
   * Returns protocol of this proxy object.
   */
  
  public String getProtocol()
  {
    return protocol;
  }
  
  /**
   * Determines whether this is a tunneling proxy. Tunnelled proxies
   * simply relay any transactions to and from a different 
   * socket connection. Proxies instantiated with the constructors
   * that take no tunneling flag are not tunneling.
   *
   * @return true if this proxy tunnels, false otherwise.
   */
  
  public boolean isTunneling()
  {
    return tunneling;
  }
  
  /**
   * Returns human readable form of proxy object. String is of form:
   * ice.net.Proxy[host:port]
   */
  
  public String toString()
  {
    // Protocol and tunneling are not shown, so two proxies that differ only in those print the
    // same.
    return getClass().getName()+"["+host+":"+port+"]";
  }

  /**
   * This method should be called before call to proxy.
   * A proxy known to be bad is reset to not tested once the
   * retest interval has passed.
   * <br> The return value is one of STATUS_* 
   */

  public int getStatus()
  {
    // A bad result expires 20 minutes after it was recorded. For example, marked bad at time t,
    // the proxy reads as not tested from t + 1,200,001 ms on. Good results never expire.
    synchronized (testLock)
    {
      if (status == STATUS_KNOWN_BAD 
          && testTimestamp < System.currentTimeMillis() - RETEST_INTERVAL) 
      {
        status = STATUS_NOT_TESTED;
      }
      return status;
    }
  }
  
  /**
   * Records a test result and the time it was set.
   */
   
  void setStatus(int status)
  {
    synchronized (testLock)
    {
      this.status = status;
      // The timestamp moves with every result, so the interval counts from the latest test.
      testTimestamp = System.currentTimeMillis();
    }
  }
}
