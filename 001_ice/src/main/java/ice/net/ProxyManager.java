package ice.net;

import ice.debug.Debug;
import ice.util.Defs;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Resolves proxies in three layers: per-domain proxies keyed by protocol plus domain, one global
 * proxy per protocol, and no-proxy hosts and wildcard domains that override both.
 */
public class ProxyManager implements ProxyResolver
{
  private HttpSession session = null;
  private boolean useProxies;
  private Hashtable globalProxies = new Hashtable();
  /**
   * Keys join protocol and domain with no separator, e.g. "http" + "example.org" gives
   * "httpexample.org".
   */
  private Hashtable proxyDomains = new Hashtable();
  private Hashtable noProxyList = new Hashtable();
  /**
   * Holds wildcard domains with their leading "*." removed; getNoProxy adds it back.
   */
  private Hashtable noProxyDomainList = new Hashtable();

  //defaults
  private static Proxy defaultGlobalProxy;
  private static Hashtable defaultProxyDomains = new Hashtable();

  /**
   * Reads no system properties, so all tables start empty and proxies stay off until
   * setProxyUse(true).
   */
  public ProxyManager(HttpSession sessionIn) 
  {
    this.session = sessionIn;
  }
  
  public ProxyManager()
  {
    session = HttpSession.getDefaultSession();
    readProperties();
  }

  private void readProperties()
  {
    //get some properties
    String proxyHost = Defs.sysProperty("http.proxyHost");
    // An empty property counts as unset.
    if ("".equals(proxyHost)) proxyHost = null;
    int proxyPort = Defs.sysPropertyInt("http.proxyPort", 80);

    if (proxyHost != null)
    {
      // Global proxies are keyed by protocol, so the https proxy below does not replace this one.
      setGlobalProxy(new Proxy(proxyHost, proxyPort, "http"));
      setProxyUse(true);
      if (session.debugMode)
        Debug.trace("http.proxyHost is "+proxyHost+
          " http.proxyPort is "+proxyPort);
    }

    //get some more
    String sProxyHost = Defs.sysProperty("https.proxyHost");
    if ("".equals(sProxyHost)) sProxyHost = null;
    int sProxyPort = Defs.sysPropertyInt("https.proxyPort", 80);

    if (sProxyHost != null)
    {
      //must be a tunnelling proxy
      setGlobalProxy(new Proxy(sProxyHost, sProxyPort, "https", true));
      setProxyUse(true);
      if (session.debugMode)
        Debug.trace("https.proxyHost is "+sProxyHost+
          " https.proxyPort is "+sProxyPort);
    }

    //now get some no proxy info
    String noProxyString = Defs.sysProperty("http.nonproxyhosts");
    if (noProxyString != null)
    {
      if (session.debugMode)
        Debug.trace("Nonproxyhosts is sat: "+noProxyString);
      // Entries are separated by "|"; each goes through setNoProxy, so "*." wildcards work here
      // too.
      StringTokenizer st = new StringTokenizer(noProxyString, "|");
      while(st.hasMoreTokens())
      {
        String s = st.nextToken();
        if (session.debugMode)
          Debug.trace("Nonproxyhosts token to parse is "+s);
        setNoProxy(s);
      }
    }

    //now some proxy domains, given as protocol:domain:host:port entries
    String proxyDomainString = Defs.sysProperty("ice.net.proxydomains");
    if (proxyDomainString != null)
    {
      // Turns proxies on even if no entry parses.
      setProxyUse(true);
      // ":" and ";" both separate tokens, which are read four at a time, e.g.
      // "http:example.org:proxy.example:8080". An incomplete last entry ends the loop and earlier
      // entries are kept. A non-numeric port throws NumberFormatException out of this method.
      StringTokenizer st = new StringTokenizer(proxyDomainString, ":;");
      try
      {
        while(st.hasMoreTokens())
        {
          String protocol = st.nextToken();
          String domain = st.nextToken();
          String pHost = st.nextToken();
          int port = Integer.parseInt(st.nextToken());
          Proxy p = new Proxy(pHost, port, protocol);
          proxyDomains.put(protocol+domain, p);
        }
      } catch(NoSuchElementException nse){}
    }
  }

  /**
   * Adds to the current tables without clearing them. A global proxy is replaced only for a
   * protocol that is set again, and proxy use is never turned off.
   */
  public void rereadProperties()
  {
    readProperties();
  }

  public boolean getProxyUse()
  {
    return useProxies;
  }

  public void setProxyUse(boolean useproxies)
  {
    this.useProxies = useproxies;
  }

  /**
   * No-proxy lists and the proxy-use flag are left unchanged.
   */
  public void removeAllProxies()
  {
    proxyDomains.clear();
    globalProxies.clear();
  }

  public void setGlobalProxy (Proxy proxy)
  {
    if (proxy != null)
    {
      globalProxies.put(proxy.getProtocol(), proxy);
    }
  }

  /**
   * Returns default http global proxy, or null
   *  if doesn't exist.
   */

  public Proxy getGlobalProxy()
  {
    return getGlobalProxy("http");
  }

  public Proxy getGlobalProxy(String protocol)
  {
    return (Proxy)globalProxies.get(protocol);
  }

  public Proxy[] getAllGlobalProxies()
  {
    Proxy[] p = new Proxy[globalProxies.size()];
    Enumeration e = globalProxies.elements();
    int i = 0;
    while(e.hasMoreElements())
    {
      p[i] = (Proxy)e.nextElement();
      i++;
    }
    return p;
  }

  public void setProxyDomain (String domain, Proxy proxy)
  {
    // Lookups match keys exactly, so domains should be passed in lower case to be found.
    proxyDomains.put(proxy.getProtocol().toLowerCase()+domain.toLowerCase(), proxy);
  }

  public void removeProxy (String domain)
  {
    removeProxy(domain, "http");
  }

  public void removeProxy (String domain, String protocol)
  {
    // The protocol is not lower-cased here, so it must match the lower-case form used as the key.
    proxyDomains.remove(protocol+domain.toLowerCase());
  }

  /** removes the given proxy from the collection of global proxies */

  public void removeGlobalProxy(Proxy proxyRef)
  {
    Enumeration e = globalProxies.keys();
    while (e.hasMoreElements())
    {
        String s = (String)e.nextElement();
        Proxy p = (Proxy)globalProxies.get(s);
        if (p == proxyRef) globalProxies.remove(s);
    }
  }
  /**
   * Find http proxy for a domain string. It returns found proxy,
   * searching domain name upwards. If none is found, null
   * is returned.
   */

  public Proxy getProxy(String domain)
  {
    return getProxyForDomain(domain);
  }

  public String[] getDomainsForProxy(Proxy p)
  {
    Vector v = new Vector();
    Enumeration e = proxyDomains.keys();
    while (e.hasMoreElements())
    {
      String s = (String)e.nextElement();
      // Matches by identity, not equals().
      if (proxyDomains.get(s) == p)
        v.addElement(s);
    }
    if (v.size() == 0) return null;
    String[] domains = new String[v.size()];
    for(int i=0; i<v.size(); i++)
    {
      String s = (String)v.elementAt(i);
      // Strips the protocol prefix of the proxy's keys: 5 characters for "https", otherwise 4, e.g.
      // "httpsexample.org" gives "example.org".
      if ("https".equalsIgnoreCase(p.getProtocol()))
      {
        String t = s.substring(5);
        domains[i] = t;
      }
      else
      {
        String t = s.substring(4);
        domains[i] = t;
      }
    }
    return domains;
  }

  public Proxy getProxyForDomain(String domain, String protocol)
  {
    // Tries the exact name, then each shorter suffix: "a.b.example.org", "b.example.org",
    // "example.org", then "org". The first match wins. An empty domain returns null.
    Proxy result = (Proxy)proxyDomains.get(protocol+domain);
    if (result != null) return result;
    StringTokenizer st = new StringTokenizer(domain, ".");
    Vector v = new Vector();
    while(st.hasMoreTokens())
    {
      v.addElement(st.nextToken());
    }
    while(v.size() > 0)
    {
      StringBuffer b = new StringBuffer(protocol);
      for (int i = 0; i < v.size(); i++)
      {
        b.append((String)v.elementAt(i));
        if (i+1 < v.size())
          b.append(".");
      }
      result = (Proxy)proxyDomains.get(b.toString());
      if (result != null){
        v.removeAllElements();
        return result;
      }
      v.removeElementAt(0);
    }
    return null; //no parent domains so no proxy
  }

  public Proxy getProxyForDomain(String domain)
  {
    return getProxyForDomain(domain, "http");
  }

  /**
   * sets the proxy used for connections to the domain with the
   * proxy's protocol. A previous setting for this domain and
   * protocol is overwritten.
   */
  public void setProxyForDomain (String domain, Proxy proxy)
  {
    // Unlike setProxyDomain, the domain is not lower-cased here.
    proxyDomains.put(proxy.getProtocol()+domain, proxy);
  }

  /**
   * get a list of all domain proxy objects as a new array,
   * or null if there are none.
   */
  public Proxy[] getAllProxies()
  {
    int size = proxyDomains.size();
    if (size == 0) return null;
    Proxy[] tmp = new Proxy[size];
    Enumeration enumeration = proxyDomains.keys();
    for (int i = 0; i < size; i++) tmp[i]
      = (Proxy)(proxyDomains.get(enumeration.nextElement()));
    return tmp;
  }

  public String[] getAllProxyDomainsByProtocol(String protocol)
  {
    int size = proxyDomains.size();
    if (size == 0) return null;
    Vector v = new Vector();
    Enumeration enumeration = proxyDomains.keys();
    for(int i=0; i<size; i++)
    {
      String t = (String)enumeration.nextElement();
      // "http" also begins the keys of https proxies: the proxy's own protocol decides.
      if (t.startsWith(protocol) && protocol.equals(((Proxy)proxyDomains.get(t)).getProtocol()))
      {
        String s = t.substring(protocol.length());
        v.addElement(s);
      }
    }
    String[] tmp = new String[v.size()];
    v.copyInto(tmp);
    return tmp;
  }

  /**
   * get enumerator of proxy domain keys
   */

  public Enumeration elements()
  {
    if (proxyDomains != null)
      return proxyDomains.keys();
    return null;
  }

  /**
   * Adds a domain to which connections go direct, without any
   * global or domain proxy. A domain containing a wildcard
   * (e.g. *.domain) also covers all its subdomains.
   */

  public void setNoProxy(String domain)
  {
    if (domain == null)
      return;

    if (domain.indexOf("*") != -1)
    {
      // Drops the first two characters, which assumes the form "*.domain". Any "*" anywhere takes
      // this branch.
      String newDomain = domain.substring(2);
      // Keys equal values, so checking values has the same effect as checking keys.
      if(!noProxyDomainList.contains(newDomain.toLowerCase()))
        noProxyDomainList.put(newDomain.toLowerCase(), newDomain.toLowerCase());
    }
    else
    {
      if (!noProxyList.contains(domain.toLowerCase()))
        noProxyList.put(domain.toLowerCase(), domain.toLowerCase());
    }
  }

  /**
   * replaces the hosts that are accessed without a proxy;
   * pass an empty array to remove them all
   */

  public synchronized void setNoProxy(String[] domains)
  {
    // Replaces only exact hosts; wildcard domains stay as they are.
    noProxyList.clear();
    for (int i = 0; i < domains.length; i++)
    {
        noProxyList.put(
          domains[i].toLowerCase(), domains[i].toLowerCase());
    }
  }

  /**
   * gets all the non proxy domain configurations
   */

  public String[] getNoProxy()
  {
    //need to reconstruct no proxy domains back to origin
    String[] toReturn =
      new String[noProxyList.size() + noProxyDomainList.size()];
    Enumeration e = noProxyList.elements();
    Enumeration f = noProxyDomainList.elements();
    int i = 0;
    while(e.hasMoreElements())
    {
      toReturn[i] = (String)e.nextElement();
      i++;
    }
    while (f.hasMoreElements())
    {
      String s = (String)f.nextElement();
      toReturn[i] = "*."+s;
      i++;
    }
    return toReturn;
  }

  /**
   * find out if current domain is non proxy domain
   */

  public boolean isNoProxy(String domain)
  {
    // Matches case-sensitively. A wildcard entry also covers the bare domain, so "*.example.org"
    // matches "example.org".
    String result = (String)noProxyList.get(domain);
    if (result != null) return true;

    result = (String)noProxyDomainList.get(domain);
    if (result != null) return true;

    StringTokenizer st = new StringTokenizer(domain, ".");
    Vector v = new Vector();
    while(st.hasMoreTokens())
    {
      v.addElement(st.nextToken());
    }
    while(v.size() > 0)
    {
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < v.size(); i++)
      {
        b.append((String)v.elementAt(i));
        if (i+1 < v.size())
          b.append(".");
      }
      result = (String)noProxyDomainList.get(b.toString());
      if (result != null)
      {
        v.removeAllElements();
        return true;
      }
      v.removeElementAt(0);
    }
    return false; //no parent domains so no proxy
  }

  /**
   * writes to output the list of domains and proxies just for this session
   */

  public synchronized void writeProxies(ObjectOutput out)
  {
    // readProxies reads the tables in this same order. The proxy-use flag is not written. An
    // exception ends the write silently, possibly after only some tables were written.
    try {
      out.writeObject(proxyDomains);
      out.writeObject(noProxyList);
      out.writeObject(noProxyDomainList);
      out.writeObject(globalProxies);
    }catch (Exception e){}
  }

  /**
   * reads up the list of domains and proxies just for this session
   */

  public synchronized void readProxies(ObjectInput in)
  {
    try
    {
      // If a read fails partway, the tables already read stay replaced.
      proxyDomains = (Hashtable)in.readObject();
      noProxyList = (Hashtable)in.readObject();
      noProxyDomainList = (Hashtable)in.readObject();
      globalProxies = (Hashtable)in.readObject();
    }catch(Exception e){}
  }

  /**
   * which http proxy to use for this domain name;
   * null if proxies are not used or the domain is
   * a non proxy domain
   */

  public Proxy whatProxy(String domain)
  {
    if (useProxies && !isNoProxy(domain))
    {
        Proxy toReturn = whatProxy(domain, "http");
        return toReturn;
    }
    else
      return null;
  }

  /**
   * which proxy to use for this domain name and protocol;
   * falls back to the global proxy of the protocol, and
   * is null if proxies are not used or the domain is
   * a non proxy domain
   */

  public Proxy whatProxy(String domain, String protocol)
  {
    if (useProxies && !isNoProxy(domain))
    {
        // A domain proxy takes precedence over the global proxy of the protocol.
        Proxy toReturn = getProxyForDomain(domain, protocol);
        if (toReturn == null)
            toReturn = (Proxy)globalProxies.get(protocol);
        return toReturn;
    }
    else
      return null;
  }

  public Proxy[] findProxy(String url)
  {
    try
    {
      // A malformed URL gives null, the same as "no proxy"; otherwise the array always has exactly
      // one element.
      URL u = new URL(url);
      Proxy p = whatProxy(u.getHost(), u.getProtocol());
      if (p == null) return null;
      Proxy[] tmp = new Proxy[1];
      tmp[0] = p;
      return tmp;
    }
    catch (MalformedURLException mue){}
    return null;
  }
}
