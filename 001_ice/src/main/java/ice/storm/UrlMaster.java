package ice.storm;

import ice.util.alg.Session;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves locations and makes loaders; one per session.
 */
public class UrlMaster
{
    public static UrlMaster get(Session session)
    {
        synchronized (session) {
            UrlMaster m = (UrlMaster) session.getResource(UrlMaster.class);
            if (m == null) {
                m = new UrlMaster();
                session.putResource(UrlMaster.class, m);
            }
            return m;
        }
    }

    /**
     * loc against base. Without a base, a location that is no URL is an existing file, else a
     * host name: "www.example.com" gives "http://www.example.com".
     */
    public String resolve(String base, String loc)
    {
        try {
            if (base != null)
                return new URL(new URL(base), loc).toExternalForm();
            return new URL(loc).toExternalForm();
        } catch (MalformedURLException e) {
        }
        if (base == null) {
            File f = new File(loc);
            try {
                if (f.exists())
                    return f.getAbsoluteFile().toURI().toURL().toExternalForm();
            } catch (MalformedURLException e) {
            }
            return "http://" + loc;
        }
        return loc;
    }

    /**
     * null when spec makes no URL.
     */
    public URL newURL(URL context, String spec)
    {
        try {
            return new URL(context, spec);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public ContentLoader createLoader(String loc)
    {
        return new ContentLoader(loc, null);
    }
}
