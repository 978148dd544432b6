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

    /**
     * Drops every resource of the session.
     */
    public void disposeResources()
    {
        resources.clear();
    }
}
