package ice.net;

import java.util.Date;

/**
 * A store of cached responses by URL. A CacheManager hands responses to its caches and asks them
 * back.
 */
public interface Cache
{
    void setManager(CacheManager manager);

    /**
     * Stores c, replacing an older copy of the same URL.
     */
    void submit(CachedObject c);

    boolean has(String url);

    /**
     * @param notifyManager tell the manager through wasDeleted
     */
    void delete(String url, boolean notifyManager);

    /**
     * The stored copy, or null when there is none or it has expired.
     */
    CachedObject get(String url);

    void clear();

    void clearExpired();

    void setExpires(String url, Date date);

    long getCurrentSize();

    long getMaxSize();

    void setMaxSize(long bytes);

    String getName();
}
