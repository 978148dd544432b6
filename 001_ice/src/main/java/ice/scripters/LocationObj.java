/*
 * Gives scripts a location object for a window. Each property read parses the view's current
 * location into a java.net.URL and returns one part of it. Assigning a property, replace and
 * reload all navigate through WindowObj.setLocation. The public dynamic methods turn a script name
 * into an integer id with toDynamicId, then dispatch on the id's sign to private switch methods.
 * Names that do not map fall through to DynamicObject. When a debug flag is on, the base URL is
 * reported instead of the location.
 */
package ice.scripters;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.util.Defs;

import java.net.MalformedURLException;
import java.net.URL;

public final
class LocationObj extends DynamicObject {

  // Tracing flag relating to LocationObj.
 private static final boolean use_base_as_location =
  Debug.extra &&
   Defs.booleanProperty("ice.debug.use_base_as_location");


 final WindowObj window;	// window as seen from the client
				// side is only the view's wrapper


 LocationObj(WindowObj itsWin) {
	window = itsWin;
 }


// ----------- Get methods


 private URL get_url() {
   // With the debug flag on, the base URL is returned at once and the location string is never
   // read.
   if (use_base_as_location)
	return window.theView.getBaseURL();

  String loc = window.theView.getLocation();
  // A null location, or one that java.net.URL cannot parse, yields null. The getters below treat
  // that as no URL.
  if (loc != null) {
    try {
      return new URL(loc);
    }catch(MalformedURLException ex) {
    }
  }
  return null;
 }



 private String getHash() {
   URL url = get_url();
   if (url == null) return null;
   
   // getRef gives the fragment without its '#'. A URL with no fragment reports the empty string,
   // while no URL at all reports null.
   String s = url.getRef();
   return s==null ? "" : s;
 }


 private int getPort() {
  URL url = get_url();
  // java.net.URL reports -1 when no explicit port is given. So -1 means either no URL or a default
  // port.
  return (url==null ? -1 : url.getPort());
 }


 private String getHostname() {
  URL url = get_url();
  if (url==null) return null;

  String host = url.getHost();
  int port = url.getPort();

  // The port is added only when it is explicit. Host a.b with port 8080 gives a.b:8080, and with
  // no port just a.b.
  if ( port > 0 )
	host = new StringBuffer()
				.append(host)
				.append(":")
				.append(port)
				.toString();
  return host;
 }

 
 private String getHost() {
  URL url = get_url();
  return url == null ? null : url.getHost();
 }


 private String getHref() {
  URL url = get_url();
  // Unlike most getters here, a missing URL gives the empty string rather than null, which is what
  // reload and toString pass on.
  return (url == null ? "" : url.toString());
 }


 private String getPathname() {
   String pathname = null;
   URL url = get_url();
   if (url != null) {
     
     // The query is not part of the pathname.
     pathname = url.getFile();
     // getFile includes the query, so cutting at the first '?' turns /p/q.html?x=1 into /p/q.html.
     // With no '?' the file is kept whole.
     int i = pathname.indexOf('?');
     if (i >= 0) {
       pathname = pathname.substring(0, i);
     }
   }
   return pathname;
 }


 private String getProtocol() {
   String protocol = null;
   URL url = get_url();
   if (url != null) {
     // A colon is appended to the scheme, so an http URL reports http:.
     protocol = new StringBuffer()
                        .append(url.getProtocol())
                        .append(':')
                        .toString();
   }
   return protocol;
 }


 private String getSearch() {
  String searchPart = null;
  URL url = get_url();
  if (url != null) {
    String pathname = url.getFile();
    // The search part keeps its leading '?'. /p?x=1 gives ?x=1, a URL without a query gives the
    // empty string, and no URL gives null.
    int i = pathname.indexOf('?');
    if (i >= 0)
      searchPart = pathname.substring(i);
    else
      searchPart = "";
  }
  return searchPart;
 }


 // ----------- Set methods.

 private void setLocation(String location) {
   window.setLocation(location);
 }


 // ----------- Methods


 public
 void replace(String itsURL) {
   // Uses the same setLocation path as assigning href.
   setLocation(itsURL);
 }


 public
 void reload() {
   // Navigates again to the current href. When no URL can be parsed, this passes the empty string.
   window.setLocation(getHref());
 }


 public String toString() {
   return getHref();
 }


public Object getDynamicValue(String name, DynEnv env)
{
	// A negative id names a method, so reading it yields a callable wrapper. A positive id is a
	// property served by the private switch, and 0 means the name is unknown to this class.
	int id = toDynamicId(name);
	if (id < 0) {
		return env.wrapMethod(this, name);
	}else if (id > 0) {
		return getDynamicValue(id, env);
	} else {
		return super.getDynamicValue(name, env);
	}
}

public int setDynamicValue(String name, Object value, DynEnv env)
{
	int id = toDynamicId(name);
	if (id < 0) {
		// Assigning to a method name is not handled and returns 2, the same code the private
		// setter gives for properties it does not write.
		return 2;
	}else if (id > 0) {
		return setDynamicValue(id, value, env);
	} else {
		return super.setDynamicValue(name, value, env);
	}
}

public Object execDynamicMethod(String name, Object[] args, DynEnv env)
{
	int id = toDynamicId(name);
	// Only method ids are dispatched here. Property names called as methods have positive ids and
	// go to DynamicObject, like unknown names.
	if (id < 0) {
		return execDynamicMethod(id, args, env);
	}else{
		return super.execDynamicMethod(name, args, env);
	}
}

private Object getDynamicValue(int key_id, DynEnv env)
{
	switch (key_id) {
	case Field_hash: return env.wrapStr(getHash());
	case Field_host: return env.wrapStr(getHost());
	case Field_href: return env.wrapStr(getHref());
	case Field_hostname: return env.wrapStr(getHostname());
	case Field_pathname: return env.wrapStr(getPathname());
	// A port is exposed only when it is explicit and positive. The -1 from getPort yields the
	// empty string, returned without env wrapping.
	case Field_port: {
					int port = getPort();
					if (port>0) return env.wrapInt(port);
					else return "";
				}
	case Field_protocol: return env.wrapStr(getProtocol());
	case Field_search: return env.wrapStr(getSearch());
				}
	return null;
}

private int setDynamicValue(int key_id, Object value, DynEnv env)
{
	switch (key_id) {
	// Only href and pathname are writable, and both replace the whole location with the converted
	// value rather than editing one part. Such a write reports 1; every other id reports 2.
	case Field_href:
	case Field_pathname:
		setLocation(env.toStr(value)); return 1;
				}
	return 2;
}

private Object execDynamicMethod(int key_id, Object[] args, DynEnv env)
{
	switch (key_id) {
	case Method_reload: reload(); break;
	// replace reads args[0] without checking the length, so it expects at least one argument.
	case Method_replace: replace(env.toStr(args[0])); break;
				}
	return env.wrapVoid();
}

// Dynamic key ids.
private static final int Field_hash = 1;
private static final int Field_host = 2;
private static final int Field_href = 3;
private static final int Field_hostname = 4;
private static final int Field_pathname = 5;
private static final int Field_port = 6;
private static final int Field_protocol = 7;
private static final int Field_search = 8;
/**
 * Method ids are negative and field ids positive. The public entry points branch on this sign, and
 * 0 is kept for unknown names.
 */
private static final int Method_replace = -1;
private static final int Method_reload = -2;

private static int toDynamicId(String s)
{
	int id = 0;
	String guess = null;

	int c;
	// Candidates are narrowed by length and one distinguishing character, then confirmed by the
	// full comparison below. For example, host has length 4, 'o' at index 1 and 'h' at index 0,
	// giving Field_host. hose reaches the same guess but fails the comparison and yields 0.
	switch (s.length()) {
	case 4:
		c = s.charAt(1);
		if (c == 'a') { guess = "hash"; id = Field_hash; break; }
		if (c == 'o') {
			c = s.charAt(0);
			if (c == 'h') { guess = "host"; id = Field_host; break; }
			if (c == 'p') { guess = "port"; id = Field_port; }
			break;
		}
		if (c == 'r') { guess = "href"; id = Field_href; break; }
		break;
	case 6:
		c = s.charAt(0);
		if (c == 'r') { guess = "reload"; id = Method_reload; break; }
		if (c == 's') { guess = "search"; id = Field_search; break; }
		break;
	// Length 7 has one candidate, so any seven-letter name is guessed as replace and left to the
	// final comparison.
	case 7: guess = "replace"; id = Method_replace; break;
	case 8:
		c = s.charAt(1);
		if (c == 'a') { guess = "pathname"; id = Field_pathname; break; }
		if (c == 'o') { guess = "hostname"; id = Field_hostname; break; }
		if (c == 'r') { guess = "protocol"; id = Field_protocol; }
		break;
	}
	if (guess != null) {
		// Sometimes, guess == s is true because "s" is the result of string
		// interning.  Other times, it is not true but guess.equals(s) is true
		// because the result of string interning is not in effect.


		if (guess != s && !guess.equals(s))
			id = 0;

	}
	return id;
}

}
