package ice.net;

import java.net.URL;
import java.util.Vector;

/**
 * Hands complete responses to its caches and looks requests up in them, in the order the caches
 * were added.
 */
public class CacheManager
{
    private final Vector caches = new Vector();
    private final HttpSession session = HttpSession.getDefaultSession();

    public CacheManager()
    {
    }

    public void addCache(Cache cache)
    {
        caches.addElement(cache);
        cache.setManager(this);
    }

    HttpSession getSession()
    {
        return session;
    }

    /**
     * The cached copy of url, or null. A POST is never answered from the cache.
     */
    public CachedObject getCachedObject(URL url, HttpURLConnection con)
    {
        if (con.wasPosted())
            return null;
        String key = url.toExternalForm();
        for (int i = 0; i < caches.size(); i++) {
            CachedObject o = ((Cache) caches.elementAt(i)).get(key);
            if (o != null) {
                o.session = session;
                o.lastAccessed = System.currentTimeMillis();
                return o;
            }
        }
        return null;
    }

    /**
     * Stores a response that has been read completely.
     */
    void submit(CachedObject o)
    {
        for (int i = 0; i < caches.size(); i++)
            ((Cache) caches.elementAt(i)).submit(o);
    }

    /**
     * A cache tells that it dropped o. The manager keeps no index of what its caches hold, so it
     * has nothing to update.
     */
    void wasDeleted(CachedObject o, Cache cache)
    {
    }

    /**
     * An entry has expired, and is dropped rather than revalidated, when it is past its freshness
     * and has neither a Last-Modified date nor an ETag to revalidate with.
     */
    boolean isExpired(long expires, long recieved, long lastModified, long maxAge, boolean etag)
    {
        long until = CachedObject.freshUntil(expires, recieved, lastModified, maxAge);
        return lastModified <= 0 && !etag && until != 0 && System.currentTimeMillis() >= until;
    }
}
