/*
 * Keeps cached responses in memory by URL, counting the total length of their bodies in
 * currentBytes and evicting the least recently used entries once that total passes maxBytes. Every
 * path that adds or removes an entry adjusts the same count. get and clearExpired drop entries the
 * manager judges expired; without a manager nothing expires and evictions are not reported.
 */
package ice.net;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A cache in memory: the least recently used entries go first when the bodies together exceed
 * the maximum size.
 */
public class MemoryCache implements Cache
{
    /**
     * Access order: each get or put moves the entry to the end, so iteration starts at the least
     * recently used entry, which cull evicts first.
     */
    private final LinkedHashMap entries = new LinkedHashMap(16, 0.75f, true);
    private CacheManager manager;
    private long maxBytes = 1000000;
    private long currentBytes;

    public MemoryCache()
    {
    }

    public void setManager(CacheManager manager)
    {
        this.manager = manager;
    }

    /**
     * A new response replaces the stored one.
     */
    public synchronized void submit(CachedObject c)
    {
        // Subtracts the old body's length first so a replaced URL is not counted twice; the
        // manager is not told of this removal.
        remove(c.url);
        entries.put(c.url, c);
        currentBytes += c.data.length;
        // With maxBytes 1000000 and 900000 held, a 200000-byte body makes 1100000, and the oldest
        // entries go until the total is at most 1000000.
        cull();
    }

    public synchronized boolean has(String url)
    {
        return entries.containsKey(url);
    }

    public synchronized void delete(String url, boolean notifyManager)
    {
        CachedObject c = remove(url);
        if (c != null && notifyManager && manager != null)
            manager.wasDeleted(c, this);
    }

    public synchronized CachedObject get(String url)
    {
        CachedObject c = (CachedObject) entries.get(url);
        if (c != null && isExpired(c)) {
            remove(url);
            return null;
        }
        return c;
    }

    public synchronized void clear()
    {
        entries.clear();
        currentBytes = 0;
    }

    public synchronized void clearExpired()
    {
        for (Iterator it = entries.values().iterator(); it.hasNext();) {
            CachedObject c = (CachedObject) it.next();
            if (isExpired(c)) {
                it.remove();
                currentBytes -= c.data.length;
            }
        }
    }

    public synchronized void setExpires(String url, Date d)
    {
        CachedObject c = (CachedObject) entries.get(url);
        if (c != null && d != null)
            c.expires = d.getTime();
    }

    public long getCurrentSize()
    {
        return currentBytes;
    }

    public long getMaxSize()
    {
        return maxBytes;
    }

    public synchronized void setMaxSize(long bytes)
    {
        maxBytes = bytes;
        cull();
    }

    public String getName()
    {
        return "memory cache";
    }

    private CachedObject remove(String url)
    {
        CachedObject c = (CachedObject) entries.remove(url);
        if (c != null)
            currentBytes -= c.data.length;
        return c;
    }

    private boolean isExpired(CachedObject c)
    {
        // An entry with an etag header is passed as revalidatable.
        return manager != null && manager.isExpired(c.expires, c.recieved, c.lastModified, c.maxAge, c.findHeader("etag") != null);
    }

    private void cull()
    {
        Iterator it = entries.values().iterator();
        while (currentBytes > maxBytes && it.hasNext()) {
            CachedObject c = (CachedObject) it.next();
            it.remove();
            currentBytes -= c.data.length;
            if (manager != null)
                manager.wasDeleted(c, this);
        }
    }
}
