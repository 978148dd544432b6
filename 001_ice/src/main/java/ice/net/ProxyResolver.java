package ice.net;

/**
 * Chooses the proxies for a URL.
 */
public interface ProxyResolver
{
    /**
     * The proxies to try in order, or null to go direct.
     */
    Proxy[] findProxy(String url);
}
