package ice.net;

/**
 * What the cache asks of the connection whose response it stores.
 */
public interface CacheCallback
{
    /**
     * true when the request was a POST; its response is not stored.
     */
    boolean wasPosted();
}
