package ice.net;

import ice.util.ParseDate;

import java.io.Serializable;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * The <code>Cookie</code> object holds a single cookie in Netscape's cookie format.  The majority of this class
 * represents the necessary fields for Netscape's cookie standard.
 * <p>This class is primarily used internally by the <code>CookieManager</code> and <code>HttpSession</code> class,
 * but may be used externally to effect cookie handling.
 * @see CookieManager
 ***/
public class Cookie implements Serializable
{
  String name;
  String value;
  String comment;
  String domain;
  int maxAge;
  String path;
  boolean secure;
  Date expires;
  String version;
  private int size = 0;
  private long lastAccess;
  private boolean isPrivate = false;  //flag to designate this as a private cookie
  boolean httpOnly;  //HttpOnly: not for scripts

  public Cookie()
  {
    //do nothing
  }

  /**
   * Creates a new cookie object with default field values, taking host and directory from the given URL.
   **/
  Cookie(URL url)
  {
    version = null;
    comment = null;
    value = null;
    name = null;
    maxAge = 0;
    secure = false;
    expires = null;
    domain = url.getHost();

    path = url.getPath();
    if (!path.endsWith("/")) //strip off file name, we are interested in directory name.
    {
      int idx = path.lastIndexOf('/');
      if (idx >= 0)
        path = path.substring(0, idx+1); // +1 to include delimiter
    }
  }

  /**
   * Creates a cookie with all the cookie fields given.
   **/
  public Cookie(String nameIn, String valueIn,String commentIn,String domainIn,int maxAgeIn,String pathIn,boolean secureIn,Date expiresIn,String versionIn)
  {
    name=nameIn;
    value=valueIn;
    comment=commentIn;
    domain=domainIn;
    maxAge=maxAgeIn;
    path=pathIn;
    secure=secureIn;
    expires=expiresIn;
    version=versionIn;
  }

  /** Returns a readable description of the cookie's fields.
   ***/
  public String toString()
  {
    String str="Cookie: "+name+"="+value+"; Comment="+comment+"; Domain="+domain
              +"Max-Age="+maxAge+"; Path="+path+"; Version="+version+"; Secure="+secure;
    return str;
  }

  /**
   * Parses given cookie string as cookie object relative to given base URL.
   * The given url is used for extracting default host name and path value.
   * @param url       The URL which was retrieved.
   * @param str       A string with the complete cookie as transmitted from a remote site.
   *
   * Here are the cookie fields:
   * WHO         ATTRIBUTE   SPECIFIED BY                   EXAMPLE
   * user-agent  cookie      cookie header in HTTP request  Cookie: name=value
   * web site    cookie      set-cookie header in response  Set-Cookie: name="value"
   * web site    comment     set-cookie header in response  Set-Cookie: comment="some comment"
   * web site    domain      set-cookie header in response  Set-Cookie: domain=".example.com"
   * web site    max-age     set-cookie header in response  Set-Cookie: max-age=31536000
   * web site    path        set-cookie header in response  Set-Cookie: path="/"
   * web site    secure      set-cookie header in response  Set-Cookie: secure
   * web site    version     set-cookie header in response  Set-Cookie: version="1"
   * user-agent  use date    calculated and recorded locally.
   **/
  public static Cookie parseFromString(URL url,String str)
  {
    Cookie c = new Cookie(url);
    StringTokenizer st = new StringTokenizer(str,";",false);
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      int idx = token.indexOf('=');
      String name;
      String value;
      if (idx > 0)
      {
        name = token.substring(0,idx);
        value = token.substring(idx+1);
      }
      else
      {
        name = token;
        value = "";
      }
      name = name.trim();
      value = value.trim();
      if (name.equalsIgnoreCase("comment"))
        c.comment = value;
      else if (name.equalsIgnoreCase("domain"))
        c.domain = value;
      else if (name.equalsIgnoreCase("path"))
        c.path = value;
      else if (name.equalsIgnoreCase("version"))
        c.version = value;
      else if (name.equalsIgnoreCase("expires")) //note: date in format of "Sun, 13-Jan-2002 16:46:29 GMT" is used in examples.
        c.expires = ParseDate.parseDate(value);
      else if (name.equalsIgnoreCase("secure"))
        c.secure = true;
      else if (name.equalsIgnoreCase("max-age")) //max-age is specified in # of seconds.
      {
        try {
          c.maxAge = Integer.parseInt(value); //should be in seconds
        } catch (NumberFormatException e) {
          continue; //a bad max-age is ignored
        }
        Calendar.getInstance();
        long now = System.currentTimeMillis();
        long then = now + (c.maxAge * 1000L);
        c.expires = new Date(then);
      }
      else if (name.equalsIgnoreCase("httponly"))
        c.httpOnly = true;
      else if (c.name == null) //the first pair that is not a keyword is the cookie's name and value.
      {
        c.name = name;
        c.value = value;
      }
    }//while

    if (c.name == null || c.value == null)
      c = null;

    if (c!=null) c.setSize(str.length());

    return c; //hopefully a semantically correct cookie was found.
  }

  private void setSize(int size)
  {
    this.size = size;
  }

  public boolean isExpired()
  {
    return (expires != null && expires.before(new Date()));
  }

  public boolean isSessionCookie()
  {
    return (expires == null);
  }

  public String use()
  {
    lastAccess = System.currentTimeMillis();
    return name + "=" + value;
  }

  public long lastUsed()
  {
    return (lastAccess);
  }

  public int size()
  {
    return(size);
  }

  public Date expirationDate()
  {
    return(new Date(expires.getTime()));
  }

  public void setExpirationDate(Date tmpDate)
  {
    expires = tmpDate;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String newName)
  {
    name = newName;
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String newValue)
  {
    value = newValue;
  }

  public String getPath()
  {
    return path;
  }

  public void setPath(String newPath)
  {
    path = newPath;
  }

  public String getDomain()
  {
    return domain;
  }

  public void setDomain(String newDomain)
  {
    domain = newDomain;
  }

  public boolean getSecure()
  {
    return (secure);
  }

  public void setSecure(boolean newValue)
  {
    secure = newValue;
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String newValue)
  {
    comment = newValue;
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String newValue)
  {
    version = newValue;
  }

  /**
   * Retrieves field Max-Age.
   **/
  public int getMaxAge()
  {
    return maxAge;
  }

  public void setMaxAge(int newValue)
  {
    maxAge = newValue;
  }

  /**
   * Defines this cookie as a private cookie; private cookies are not written out by the <code>CookieManager</code>.
   **/
  public void setPrivate(boolean isPrivate)
  {
    this.isPrivate = isPrivate;
  }

  /**
   * Returns true if this cookie is a private cookie.
   **/
  public boolean isPrivate()
  {
    return isPrivate;
  }
}
