/*
 * Gives scripts a navigator object that reports browser identity, platform, language and feature
 * flags. The name and version come from the ice.browser.appName and ice.browser.appVersion system
 * properties when set; otherwise fixed strings are chosen by the ice.browser.emulation property.
 * System properties are read through SecurityKit.doPrivileged. Script access uses a name-to-id
 * scheme: toDynamicId maps a name to a positive field id or a negative method id, the public
 * dynamic methods dispatch on that sign, and unknown names go to DynamicObject. The plugins and
 * mimeTypes properties share one lazily created, empty PluginList.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.util.Defs;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.util.Locale;

final
class NavigatorObj extends DynamicObject
{

  // ----- Guesstimates for popular browsers

  private static final String IE_APP_NAME    = "Microsoft Internet Explorer";
  private static final String IE_APP_VERSION = "4.0 (compatible; MSIE 5.0; Windows 98)";

  private static final String NS4_APP_NAME    = "Netscape";
  private static final String NS4_APP_VERSION = "4.7 [en] (Win98; I)";

  private static final String NS6_APP_NAME    = "Netscape";
  private static final String NS6_APP_VERSION = "5.0 (Windows; en-US)";

  /**
   * When neither a property nor a recognised emulation mode applies, the name and version fall
   * back to this pair.
   */
  private static final String DEFAULT_APP_NAME    = IE_APP_NAME;
  private static final String DEFAULT_APP_VERSION = "5.0 (compatible; MSIE 4.0; MSIE 5.0; ICEBrowser; compatible; Netscape; Win98; I)";


  // ----------

  private PluginList pluginList = null;



  private String sysProperty( final String name,
			      final String defaultValue ) {
    // The lookup runs as a BoxedCode inside SecurityKit.doPrivileged, and the result is cast back
    // to String.
    return (String)
	SecurityKit.doPrivileged(new BoxedCode() {
	  public Object run() {
	    return Defs.sysProperty(name, defaultValue);
	  }
	});
  }


  private String emulationMode() {
    // Defaults to the empty string, so the equals checks in callers never see null.
    return sysProperty("ice.browser.emulation", "");
  }


  private String getAppCodeName() {
    return "Mozilla";
  }

  private String getAppName() {
    // An explicit ice.browser.appName property wins. Only when it is unset does the emulation mode
    // choose among the fixed names, and an unrecognised mode gets the default.
    String appName = sysProperty("ice.browser.appName", null);

    if ( appName == null ) {

      String emulationMode = emulationMode();

      if ( emulationMode.equals("ie") ) {

	appName = IE_APP_NAME;

      } else if ( emulationMode.equals("ns") ) {

	appName = NS4_APP_NAME;

      } else if ( emulationMode.equals("ns6") ) {

	appName = NS6_APP_NAME;

      } else {

	appName = DEFAULT_APP_NAME;
      }
    }
    return appName;
  }

  private String getAppVersion() {
    // Resolved like the name: ice.browser.appVersion first, then the emulation mode. The two
    // properties are read independently, so the name and version can come from different sources.
    String appVersion = sysProperty("ice.browser.appVersion", null);

    if ( appVersion == null ) {

      String emulationMode = emulationMode();

      if ( emulationMode.equals("ie") ) {

	appVersion = IE_APP_VERSION;

      } else if ( emulationMode.equals("ns") ) {

	appVersion = NS4_APP_VERSION;

      } else if ( emulationMode.equals("ns6") ) {

	appVersion = NS6_APP_VERSION;

      } else {

	appVersion = DEFAULT_APP_VERSION;
      }
    }
    return appVersion;
  }

  private String getAppMinorVersion() {
    return "0";
  }

  private String getBrowserLanguage() {
    // The browser language is the same as language: the default JVM locale's toString, for example
    // en_US.
    return getLanguage();
  }

  private boolean getCookieEnabled() {
    return true;
  }

  private String getLanguage() {
    return Locale.getDefault().toString();
  }

  private Object getMimeTypes() {
    // Returns the same PluginList as plugins, so both properties share one empty list.
    return getPlugins();
  }

  private String getPlatform() {
    String emulationMode = emulationMode();

    // The ie mode reports Win32 whatever the host is. Every other mode, the default included,
    // joins the JVM's os.name, os.version and os.arch with single spaces, leaving an empty slot
    // for any property that is missing.
    if ( emulationMode.equals("ie") ) {

      return "Win32";

    } else {

      StringBuffer sb = new StringBuffer();
      sb.append( sysProperty("os.name", "") );
      sb.append( ' ' );
      sb.append( sysProperty("os.version", "") );
      sb.append( ' ' );
      sb.append( sysProperty("os.arch", "") );
      return sb.toString();
    }
  }

  private Object getPlugins() {
    // Created on first use and reused by this object from then on.
    if ( pluginList == null ) {
      pluginList = new PluginList();
    }
    return pluginList;
  }

  private String getUserAgent() {
    // Built from the code name, a slash and the resolved appVersion, so it follows the same
    // property and emulation overrides as appVersion.
    return new StringBuffer().append( getAppCodeName() )
			     .append( '/' )
			     .append( getAppVersion() )
			     .toString();
  }

  private Object getTestObject() {
    return null;
  }

  private String getIceVersion() {
      return "v5_4_1";
  }

// ----------

public Object getDynamicValue(String name, DynEnv env)
{
	// Negative ids are methods and come back as callable wrappers. Positive ids are read through
	// the private switch, and 0 defers to DynamicObject.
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
		// Assigning to any recognised name, method or property, returns 1 and changes nothing,
		// since the private setter ignores its input as well.
		return 1;
	}else if (id > 0) {
		return setDynamicValue(id, value, env);
	} else {
		return super.setDynamicValue(name, value, env);
	}
}

public Object execDynamicMethod(String name, Object[] args, DynEnv env)
{
	int id = toDynamicId(name);
	if (id < 0) {
		return execDynamicMethod(id, args, env);
	}else{
		return super.execDynamicMethod(name, args, env);
	}
}

private Object getDynamicValue(int key_id, DynEnv env)
{
	switch (key_id) {
	// Strings and the plugin list are returned unwrapped; only cookieEnabled goes through the
	// environment, as a boolean.
	case Field_appCodeName: return getAppCodeName();
	case Field_appName: return getAppName();
	case Field_appVersion: return getAppVersion();
	case Field_appMinorVersion: return getAppMinorVersion();
	case Field_browserLanguage: return getBrowserLanguage();
	case Field_cookieEnabled: return env.wrapBoolean(getCookieEnabled());
	case Field_language: return getLanguage();
	case Field_mimeTypes: return getMimeTypes();
	case Field_platform: return getPlatform();
	case Field_plugins: return getPlugins();
	case Field_userAgent: return getUserAgent();
	// __ice_test always reads as null.
	case Field___ice_test: return getTestObject();
	case Field___ice_version: return getIceVersion();
	}
	return null;
}

private int setDynamicValue(int key_id, Object value, DynEnv env)
{
	return 1;
}

private Object execDynamicMethod(int key_id, Object[] args, DynEnv env)
{
	switch (key_id) {
	case Method_javaEnabled: return env.wrapBoolean(true);
	// preference is recognised but handed to env.onNotImplemented, whose result is returned as it
	// is.
	case Method_preference: return env.onNotImplemented();
	case Method_taintEnabled: return env.wrapBoolean(false);
	// __ice_debug passes its arguments to WindowObj.script_debug and then falls through to the
	// void result.
	case Method___ice_debug: WindowObj.script_debug(args, env); break;
	}
	return env.wrapVoid();
}

// Dynamic key ids.
private static final int Field_appCodeName = 1;
private static final int Field_appName = 2;
private static final int Field_appVersion = 3;
private static final int Field_appMinorVersion = 4;
private static final int Field_browserLanguage = 5;
private static final int Field_cookieEnabled = 6;
private static final int Field_language = 7;
private static final int Field_mimeTypes = 8;
private static final int Field_platform = 9;
private static final int Field_plugins = 10;
private static final int Field_userAgent = 11;
private static final int Field___ice_test = 12;
private static final int Field___ice_version = 13;
/**
 * Negative ids mark methods and positive ids fields; the sign alone decides how each name is
 * routed.
 */
private static final int Method_javaEnabled = -1;
private static final int Method_preference = -2;
private static final int Method_taintEnabled = -3;
private static final int Method___ice_debug = -4;

private static int toDynamicId(String s)
{
	int id = 0;
	String guess = null;

	int c;
	// Names are narrowed by length and first character, then confirmed by the full comparison
	// below. For example, plugins has length 7 and starts with 'p', giving Field_plugins, while
	// pluginz gets the same guess and ends as 0.
	switch (s.length()) {
	case 7:
		c = s.charAt(0);
		if (c == 'a') { guess = "appName"; id = Field_appName; break; }
		if (c == 'p') { guess = "plugins"; id = Field_plugins; }
		break;
	case 8:
		c = s.charAt(0);
		if (c == 'l') { guess = "language"; id = Field_language; break; }
		if (c == 'p') { guess = "platform"; id = Field_platform; }
		break;
	case 9:
		c = s.charAt(0);
		if (c == 'm') { guess = "mimeTypes"; id = Field_mimeTypes; break; }
		if (c == 'u') { guess = "userAgent"; id = Field_userAgent; }
		break;
	case 10:
		c = s.charAt(0);
		if (c == '_') { guess = "__ice_test"; id = Field___ice_test; break; }
		if (c == 'a') { guess = "appVersion"; id = Field_appVersion; break; }
		if (c == 'p') { guess = "preference"; id = Method_preference; }
		break;
	case 11:
		c = s.charAt(0);
		if (c == '_') { guess = "__ice_debug"; id = Method___ice_debug; break; }
		if (c == 'a') { guess = "appCodeName"; id = Field_appCodeName; break; }
		if (c == 'j') { guess = "javaEnabled"; id = Method_javaEnabled; }
		break;
	// Length 12 has one candidate, taintEnabled, so the guess is made without looking at any
	// character.
	case 12: guess = "taintEnabled"; id = Method_taintEnabled; break;
	case 13:
		c = s.charAt(0);
		if (c == '_') { guess = "__ice_version"; id = Field___ice_version; break; }
		if (c == 'c') { guess = "cookieEnabled"; id = Field_cookieEnabled; }
		break;
	case 15:
		c = s.charAt(0);
		if (c == 'a') { guess = "appMinorVersion"; id = Field_appMinorVersion; break; }
		if (c == 'b') { guess = "browserLanguage"; id = Field_browserLanguage; }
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
