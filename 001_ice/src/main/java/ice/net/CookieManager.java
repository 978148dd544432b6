package ice.net;

import ice.debug.Debug;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The <code>CookieManager</code> manages cookies while a web browser
 * session is operating.
 * While downloading pages from the internet, it is necessary to allow
 * cookies to be specified by remote web sites.  Much more information on cookies can be found in the <code>Cookie</code> class.
 * <p>The <code>CookieManager</code> fires a vetoable change of property <strong>Cookie</strong> before a cookie
 * is added or replaced.  The <em>oldValue</em> will be the original <code>Cookie</code> object (or null), and the <em>newValue</em>
 * will be the new <code>Cookie</code> object.  A veto rejects the cookie.
 **/
public class CookieManager extends VetoableChangeSupport
{
  private HttpSession session = null; //we will get our session info once we are passed one.
  private Vector cookies=new Vector();
  boolean enabled = true;
  private int maxCookieSize = 1024;  //1K/cookie
  private int maxNumberOfCookies=1024; //1K cookies, could grow ~1Mb
  private int sizeOfAllCookies = -1;
  private int maxSizeOfAllCookies = 100000;  //let's limit all cookies to 100Kb
  private boolean ieCookieExpiresForgive = true;  //also send cookies which expired less than two hours ago.

  /** Initializes the <code>CookieManager</code>.
   ***/
  public CookieManager()
  {
    super("Dummy");
    session = HttpSession.getDefaultSession();
    ieCookieExpiresForgive = session.ieCookieExpiresForgive;
  }

  /**Initializes the <code>CookieManager</code> using a specific session.
   * @param sessionIn   The session which this <code>CookieManager</code> should use.
   ***/
  public CookieManager(HttpSession sessionIn)
  {
    super("Dummy");
    this.session = sessionIn;
    ieCookieExpiresForgive = session.ieCookieExpiresForgive;
  }

  /**
   * Retreives the maximum totalCookie size.
   ***/
  public int getMaxTotalCookieSize()
  {
    return maxSizeOfAllCookies;
  }

  /**
   * Sets the maximum totalCookie size.
   ***/
  public void setMaxTotalCookieSize(int newSize)
  {
    maxSizeOfAllCookies = newSize;
  }

  /**
   * Sets the maximum cookie size.
   ***/
  public void setMaxCookieSize(int newSize)
  {
    maxCookieSize = newSize;
  }

  /**
   * Retreives the maximum cookie size.
   ***/
  public int getMaxCookieSize()
  {
    return maxCookieSize;
  }

  /**
   * Sets the maximum number of cookies.
   ***/
  public void setMaxNumberOfCookies(int maxCount)
  {
    maxNumberOfCookies = maxCount;
  }

  /**
   * Retreives the maximum number of cookies.
   ***/
  public int getMaxNumberOfCookies()
  {
    return maxNumberOfCookies;
  }

  /**
   * Allows cookies to be enabled/disabled globally.
   ***/
  public void setEnabled(boolean enable)
  {
    enabled = enable;
  }

  /**
   * Returns the enable/disable status of cookies.
   **/
  public boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Returns an enumeration of all the <code>Cookie</code> objects.
   **/
  public Enumeration elements()
  {
    return cookies.elements();
  }

  /**
   * Returns an array of all <code>Cookie</code> objects.
   ***/
  public Cookie[] getAllCookies()
  {
    int n = cookies.size();
    if (n == 0) return null;
    Cookie[] tmpArray = new Cookie[n];
    for(int i=0;i<n;i++)
      tmpArray[i] = (Cookie)cookies.elementAt(i);

    return tmpArray;
  }

  /**
   * Convenience method to process all cookie headers and add to our cookie-repository.
   * @param url  - the URL from which the cookies are coming from.
   * @param uc - The current URLConnection with all the header fields set.
   * @return <code>true</code> if any cookie added to our list of cookies.
   **/
  protected boolean extractAllCookies(URL url, URLConnection uc)
  {
    if (!enabled) return (false);

    boolean added = false; //whether or not we have added anything.
    String key = "";       //the name of the parameter.. eg. set-cookie

    for (int i = 1; key != null; i++)
    {
      key = uc.getHeaderFieldKey(i);
      String val = uc.getHeaderField(i); //the actual value  eg.  iCookieID=37789; path=/; expires=Friday, 01-Dec-2000 00:00:00 GMT
      if (key != null && val != null)
      {
        if ("set-cookie".equalsIgnoreCase(key) )
        {
          if (val.length() > maxCookieSize)
          {
            continue; //an oversized cookie is dropped, the others are still read
          }
          else
          { //open doors, let all cookies in
            String cookieString = val;
            boolean isPrivate = checkPrivate(cookieString, uc);


            if (cookies.size() >= maxNumberOfCookies)
            { //if we have too many then just nuke the first/oldest and move on
              Cookie k = (Cookie)cookies.elementAt(0); //we should sort by last used!
              sizeOfAllCookies -= k.size(); //remove cookies that we take out
              cookies.removeElementAt(0);
            }
            Cookie c = Cookie.parseFromString(url,val); //this is how we find the cookie name/value pair.
            if (c!=null && cookieDomainMatch(url.getHost(), c.domain)){c.setPrivate(isPrivate); addCookie(c); added=true;} //we check at add time whether domain, path and name match previous.
          }
        }
      }
    }

    return added;
  }

  /**
   * Removes all cookies, indpendently of whether they've expired or not.
   ***/
  public synchronized void removeAllCookies()
  {
    cookies.removeAllElements();
    sizeOfAllCookies=0;
  }

  /**
   * Remove all cookies which are marked as <emph>session</emph> cookies because they
   * do not have an expiration date.  This is useful for cleaning up after a browser session.
   ***/
  public synchronized void removeAllSessionCookies()
  {
    int n = cookies.size();
    for (int i=0;i!=n;i++)
    {
      Cookie cookie = (Cookie)cookies.elementAt(i);
      if (cookie.isSessionCookie())
      {
        sizeOfAllCookies -= cookie.size(); //remove cookies that we take out
        cookies.removeElementAt(i); //remove if session cookie
        i--; //back up one notch as we've shrunk 1 and removed 1
        n--;
      }
    }
  }


  /**
   * Remove all cookies whose expirationISN'T after current date.
   **/
  public synchronized void removeAllExpiredCookies()
  {
    int n = cookies.size();
    for (int i=0;i!=n;i++)
    {
      Cookie cookie = (Cookie)cookies.elementAt(i);
      if (cookie.isExpired())
      {
        sizeOfAllCookies -= cookie.size(); //remove cookies that we take out
        cookies.removeElementAt(i); //remove if expired
        i--; //back up one notch as we've shrunk 1 and removed 1
        n--;
      }
    }
  }

  /**
   * @param c - Cookie to add, must not be null.  This method will notify any <code>VetoableChangeListeners</code>.
   **/
  public synchronized void addCookie(Cookie c)
  {
    int n = cookies.size();
    for (int i = 0; i < n; i++)
    {
      Cookie cc = (Cookie)cookies.elementAt(i);
      boolean domainIsEqualEnough = false;  //hopefully we can set these true...
      boolean pathIsEqualEnough = false;
      if ((cc.getDomain().equals(c.getDomain())))
        domainIsEqualEnough = true;

      if (c.path == null)
        pathIsEqualEnough = true;
      else if (c.path.equals(cc.path))
        pathIsEqualEnough = true;

      if (domainIsEqualEnough && pathIsEqualEnough) //check to see if both domain/path match and they haven't been renamed
      {
        if (c.name.equals(cc.name))
        {
          if (checkAccept(cc,c)) //let listeners hear about the change
          {
            if (cc.isPrivate()) //if old cookie is private, then keep new cookie private...
              c.setPrivate(true);

            sizeOfAllCookies -= cc.size(); //remove old cookie size
            sizeOfAllCookies += c.size(); //note that we are using size of the NEW cookie

            cookies.setElementAt(c,i); //if all matches, then replace with new cookie
          }
          return;
        }
        else //it's acceptable to have multiple cookies with same domain/path,just not same name.
          continue; //a check must be made for cookies from other hosts on same domain.
      }
    }//scan through all the names

    if (checkAccept(null,c)) //we are a new cookie, so no parameter for old.
    {
      //check to see if we have too many cookies already or too many cookies in total size...
      boolean replace = false;  //by default, no existing cookie needs to be replaced
      boolean ditch = false;    //by default, the incoming cookie is of ok size.
      if (cookies.size() > maxNumberOfCookies)
      {
        replace = true;
      }
      if (c.size() > maxCookieSize) //if we have a single cookie larger than our max size then nuke.
      {
        ditch = true;
      }
      if ((sizeOfAllCookies + c.size()) > maxSizeOfAllCookies)
      {
        replace = true;
      }

      if (ditch) //our cookie is bad, so just move on, we're outta here...
        return;

      if (replace)
      { //for now, chop off the first one, but we should chop off the least used cookie
        if (sizeOfAllCookies < 0)  //return if cookie already too large.
          return;
        if (cookies.size()!=0) //replace only if there is a previous cookie, otherwise just add.
        {
          Cookie k = (Cookie)cookies.elementAt(0);
          sizeOfAllCookies -= k.size(); //remove size from total size that we take out
          sizeOfAllCookies += c.size(); //note that we are using size of the NEW cookie
          cookies.setElementAt(c,0); //replace the first cookie with our new cookie
          return;
        }
      }
      //if size is -1, then start counting from 0.
      if (sizeOfAllCookies < 0) sizeOfAllCookies = 0;
      sizeOfAllCookies += c.size();
      cookies.addElement(c);
    }
  }

//--------------------------------------------------------------------------------------------------
  private boolean checkAccept(Cookie oldCookie,Cookie newCookie)
  {
    try
    {
      fireVetoableChange("Cookie", oldCookie, newCookie);
      return true;
    }
    catch (PropertyVetoException e)
    {
      return false; //do not accept our cookie.
    }
  }

  /**
   * Convenience method to set all the Cookies that match this url.
   * @param uc - The openConnection (must be http) SO THAT ANY REQUEST PROPERTIES CAN BE ADDED
   **/
  protected void applyAllCookies(URL url, URLConnection uc)
  {
    String str = getCookieStr(url);
    if (str != null && str.length() != 0)
    {
      if (((HttpURLConnection)uc).isConnected())
        ((HttpURLConnection)uc).disconnect();

      uc.setRequestProperty("Cookie", str);
    }
  }

  /**
   * Check for all cookie values that might match this url.
   * @param url - The url to check for
   * @return a string of all the cookies that should be sent
   **/
  String getCookieStr(URL url)
  {
    if (!enabled)
      return(null);

    // reject nulls, non http and https protocols
    String host = url.getHost();
    if (host == null)
      return null;
    String proto = url.getProtocol();
    if (!proto.equals("http") && !proto.equals("https"))
      return null;

    // get the number of cookies on the manager
    int n = cookies.size();
    if (n == 0)
      return null;
    StringBuffer sb = new StringBuffer();

    // append all matching fields to the string buffer
    Date now = new Date();
    boolean afterFirstMatch = false;
    for(int i=0;i!=n;i++)
    {
      //check to see if expired.. if so, we probably don't want to do anything.
      Cookie c = (Cookie)cookies.elementAt(i);
      boolean doCookie = false;
      if ((c.expires==null) || (!c.expires.before(now)))
      { //we are fine unless the cookie's expiration date becomes old
        doCookie = true; //we have a valid date
      }
      if (ieCookieExpiresForgive && !doCookie)
      { //if still no cookie, then offset the date a few hours and hope
        Date twoHoursAgo = new Date(now.getTime() - 7200000); //7.2 million is two hours
        if ((c.expires==null) || (!c.expires.before(twoHoursAgo)))
        { //we are fine unless the cookie's expiration date becomes old
          doCookie = true; //we have a valid date
        }
      }
      if (!doCookie) continue;

      // check whether the fields match
      if (cookieDomainMatch(host, c.domain) && cookiePathMatch(url, c))
      {
        c.use(); //record the access time
        if (afterFirstMatch)
          sb.append("; ");
        else
          afterFirstMatch = true;

        sb.append(c.name);
        sb.append('=');
        sb.append(c.value);
      }
    }
    return sb.toString();
  }

/**
 * NetScape Cookie Spec.
 * <br>A domain starting with a dot matches all hosts within that domain.
 * <br>(most restricting default mode is not setting domain, and they would only be allowed access)
 * <br>A domain without a leading dot matches that host and hosts below it.
 *****/
 private boolean cookieDomainMatch(String host, String domain)
  {
    boolean match=false;
    int dl = domain.length();

    if (dl==0)
      return(match); //no match
    else if ('.'==domain.charAt(0))
    { //if domain starts with a dot, it must match the end of the host name
      if ((dl>=2) && (domain.indexOf('.', 2) != -1))
      {//a domain of more than the dot must have another dot after at least one char, so ".com" matches no host
        match = host.endsWith(domain);
        if ((!match) && (host.length()==dl-1))  //check for domain "without" the dot, for example host.com = .host.com
        { //The leading dot is optional; cookies for example.com, www.example.com, and subdomain.www.example.com are all considered equivalent.
          match = domain.endsWith(host);
        }//host without match
      }
    }
    else
    { //domain must match the end of the host, at a dot boundary.
      if (host.endsWith(domain))
      {
        int hl = host.length();
        if (hl==dl)
        { //lengths are equal, so match is good
          match=true;
        }
        else if (('.'==host.charAt(hl-dl-1)) && (domain.indexOf('.') != -1))  //if first char before domain is . then match, unless domain is a top-level name.
        {
          match=true;
        }
      }
    }
    return(match);
  }

  private boolean cookiePathMatch(URL requestURL, Cookie c)
  {
    String cookiePath = c.getPath(); //this is the directory that this cookie is limited to
    String urlPath = requestURL.getFile(); //this includes the html/other file name, which must be stripped
    //the urlPath is pretty much limited to those pages in the /d/foo/cookie path

    if (cookiePath == null)
      return true;
    if (cookiePath.equals("/"))
      return true; //always send default cookies

    if (cookiePath.charAt(0)!='/')
      cookiePath = "/"+cookiePath; //prepend any path options that aren't absolute with a /

    int i; //define out here so we can use later for filename check
    for (i=0; i<cookiePath.length();i++) //cropped to the smaller of the two
    {
      if (i==urlPath.length()) //if url path isn't as long as cookie path then check for default and bail
      {
        if (cookiePath.charAt(i)=='/') // if last / of cookie path then match
        {
          if (cookiePath.length() == urlPath.length() + 1) //normally, urlPath will end in a '/', unless html file name given
            return true;
        }
        return(false);
      }
      if (cookiePath.charAt(i)!=urlPath.charAt(i))
      {
        return(false); //should === URL  (which is base directory to find html data)
      }
    }

    if (cookiePath.endsWith("/"))
      return(true); //if cookie path ends in / then match
    else if ((cookiePath.length()!=urlPath.length()) && (urlPath.charAt(cookiePath.length())=='/'))
      return(true); //make sure urlpath has a / directly after path and the paths are same size. This ensure /D/foo doesn't match /D/foobar but does match /D/foo/bar
    else if (cookiePath.length()==urlPath.length())
      return(true);
    return(false);
  }

  /* Writes all non-private, unexpired cookies as a serialized Vector. */
  public synchronized void writeCookies(ObjectOutput out)
  {
    if (!enabled)
      return;

    try
    {
      Vector v=new Vector();
      for(int i=0;i<cookies.size();i++)
      {
        Cookie c = (Cookie)cookies.elementAt(i);
        if (!c.isPrivate()) //if would be nice to replace this if statement with a filter of attributes!
        {
          if (c.expires == null)
            v.addElement(c);

          if (c.expires != null && c.expires.after(new Date()))
            v.addElement(c);
        }
      }
      out.writeObject(v);
    }
    catch (Exception ex)
    {
      if (Debug.ex) Debug.ex(ex);
    }
  }

  /* Reads a serialized Vector of cookies and adds each of them. */
  public synchronized void readCookies(ObjectInput in)
  {
    if (!enabled)
      return;

    try
    {
      Vector v=(Vector)in.readObject();

      for(int i=0;i<v.size();i++)
        addCookie((Cookie)v.elementAt(i));
    }
    catch (Exception ex)
    {
      if (Debug.ex) Debug.ex(ex);
      if (Debug.trace) Debug.trace("Error loading cookies: " + ex);
    }
  }

  public void addVetoableChangeListener(VetoableChangeListener vc)
  {
    super.addVetoableChangeListener(vc);
  }


  private boolean checkPrivate(String cookieString, URLConnection uc)
  {
    String key = "";
    String val = "";
    for (int i = 1; key != null; i++)
    {
      key = uc.getHeaderFieldKey(i); //a string such as "set-cookie" which is handled by extractAllCookies
      val = uc.getHeaderField(i);
      if (key != null && "cache-control".equalsIgnoreCase(key) )
      {
        if ("private".equalsIgnoreCase(val) || "no-cache".equalsIgnoreCase(val))
        { //aaah, they said this URL was private
          return(true);
        }
      }
    }//each field

    return(false);
  }
} //class CookieManager
