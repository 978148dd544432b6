package ice.pilots.html4;

import ice.net.HttpURLConnection;
import ice.storm.StormBase;
import ice.util.Defs;
import ice.util.net.CookieSet;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * What the HTML pilots of one StormBase share: the fonts, the document model and the cookies of
 * documents that did not come over HTTP.
 */
class StormData
{
    private static final Map instances = new WeakHashMap();

    final FontCache fontCache = new FontCache();
    DOM dom;
    DStyleSheet userStyle;

    private StormData()
    {
    }

    static StormData get(StormBase storm)
    {
        synchronized (instances) {
            StormData d = (StormData) instances.get(storm);
            if (d == null) {
                d = new StormData();
                instances.put(storm, d);
            }
            return d;
        }
    }

    /**
     * true when a frameset is shown as a page: its frames are not loaded
     * (ice.pilots.html4.loadSingleOnly).
     */
    boolean getLoadSingleOnly()
    {
        return Defs.sysPropertyBoolean("ice.pilots.html4.loadSingleOnly");
    }

    /**
     * The cookies of the engine's cookie manager, for documents whose connection keeps none.
     */
    CookieSet getCookieSet()
    {
        return new CookieSet() {
            public void addCookie(String url, String setCookieValue)
            {
                URL u = url(url);
                if (u != null)
                    new HttpURLConnection(u).addCookie(url, setCookieValue);
            }

            public String getCookieStr(String url)
            {
                URL u = url(url);
                return (u == null) ? null : new HttpURLConnection(u).getCookieStr(url);
            }
        };
    }

    private static URL url(String s)
    {
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
