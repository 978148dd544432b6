package ice.util.alg;

import java.util.Hashtable;

/**
 * What the engine objects of one session share, kept by key until the session is disposed.
 */
public class Session
{
    private final Hashtable resources = new Hashtable();

    public Session()
    {
    }

    public Object getResource(Object key)
    {
        return resources.get(key);
    }

    public void putResource(Object key, Object value)
    {
        resources.put(key, value);
    }

    /**
     * Drops every resource of the session.
     */
    public void disposeResources()
    {
        resources.clear();
    }
}
