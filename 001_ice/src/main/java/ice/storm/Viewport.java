package ice.storm;

import ice.debug.Debug;
import ice.util.alg.IThread;
import ice.util.alg.Listeners;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A window, frame or embedded view: a node of the viewport tree with its pilot, container,
 * properties and listeners. Loads queued for it run one after another on its loader thread.
 */
public class Viewport
{
    private static int lastId;

    private final StormBase base;
    private final String id;
    private final String name;
    private Viewport parent;
    private final Vector children = new Vector();
    private Pilot pilot;
    private Component pilotComponent;
    private Container container;
    private Object listeners;
    private final Hashtable properties = new Hashtable();
    private String location;
    private String baseUrl;
    private int documentId;
    private DynamicObject windowObj;

    private boolean frameArrayMember;
    /** what the document waits for before its load is done */
    private final Vector onloadBlockers = new Vector();
    private boolean parsed;

    /** idle, loading, loaded, stopped or error */
    String stateString = "idle";

    /** loads waiting for the loader thread */
    private final Vector queue = new Vector();
    private Thread loader;
    private Load running;
    private boolean disposed;

    private static class Load
    {
        final ContentLoader cl;
        boolean stopped;

        Load(ContentLoader cl)
        {
            this.cl = cl;
        }
    }

    /**
     * @param name may be null; the viewport's name is then ""
     */
    public Viewport(StormBase base, String name)
    {
        this.base = base;
        this.name = (name == null) ? "" : name;
        synchronized (Viewport.class) {
            id = "_v" + (++lastId);
        }
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String toString()
    {
        return "Viewport[" + id + "," + name + "]";
    }

// tree
    public Viewport getParent()
    {
        return parent;
    }

    public Viewport getTopParent()
    {
        Viewport v = this;
        while (v.parent != null)
            v = v.parent;
        return v;
    }

    public void addChild(Viewport child)
    {
        child.parent = this;
        children.addElement(child);
    }

    public Enumeration getChildren()
    {
        return children.elements();
    }

    public Viewport getFirstChild()
    {
        synchronized (children) {
            return children.isEmpty() ? null : (Viewport) children.elementAt(0);
        }
    }

    public Viewport getNextSibling()
    {
        if (parent == null)
            return null;
        Vector v = parent.children;
        synchronized (v) {
            int i = v.indexOf(this);
            return (i < 0 || i + 1 >= v.size()) ? null : (Viewport) v.elementAt(i + 1);
        }
    }

    public void getViewAndAllChildren(Vector result)
    {
        result.addElement(this);
        for (Viewport v = getFirstChild(); v != null; v = v.getNextSibling())
            v.getViewAndAllChildren(result);
    }

    /**
     * This viewport or one below it whose id or name is nameOrId; null for null.
     */
    public Viewport findViewportByName(String nameOrId)
    {
        if (nameOrId == null)
            return null;
        if (nameOrId.equals(id) || nameOrId.equals(name))
            return this;
        for (Viewport v = getFirstChild(); v != null; v = v.getNextSibling()) {
            Viewport found = v.findViewportByName(nameOrId);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The history knows viewports by their id.
     */
    Viewport findViewportByHistoryId(String historyId)
    {
        if (id.equals(historyId))
            return this;
        for (Viewport v = getFirstChild(); v != null; v = v.getNextSibling()) {
            Viewport found = v.findViewportByHistoryId(historyId);
            if (found != null)
                return found;
        }
        return null;
    }

// pilot and container
    public Pilot getPilot()
    {
        return pilot;
    }

    /**
     * The pilot's component goes into the container.
     */
    void setPilot(Pilot p)
    {
        pilot = p;
        pilotComponent = p.createComponent();
        if (container != null && pilotComponent != null) {
            container.add(pilotComponent);
            container.validate();
        }
    }

    public Component getPilotComponent()
    {
        return pilotComponent;
    }

    public void removePilotComponent()
    {
        if (container != null && pilotComponent != null)
            container.remove(pilotComponent);
        pilotComponent = null;
    }

    void removePilot()
    {
        removePilotComponent();
        Pilot p = pilot;
        pilot = null;
        if (p != null)
            p.dispose();
    }

    public Container getContainer()
    {
        return container;
    }

    public void setContainer(Container c)
    {
        container = c;
    }

// listeners and properties
    public synchronized void addPropertyChangeListener(PropertyChangeListener l)
    {
        listeners = Listeners.add(listeners, l);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l)
    {
        listeners = Listeners.remove(listeners, l);
    }

    /**
     * A Listeners list, null when there are none.
     */
    Object getPropertyListeners()
    {
        return listeners;
    }

    public void setProperty(Object key, Object value)
    {
        properties.put(key, value);
    }

    public Object getProperty(Object key)
    {
        return properties.get(key);
    }

    /**
     * The child whose property key has exactly this value, or null.
     */
    public Viewport getImmediateChildWithProperty(Object key, Object value)
    {
        for (Viewport v = getFirstChild(); v != null; v = v.getNextSibling()) {
            if (v.getProperty(key) == value)
                return v;
        }
        return null;
    }

    /**
     * A frame of a frameset: scripts see it in window.frames.
     */
    public void setFrameArrayMember()
    {
        frameArrayMember = true;
    }

    public boolean isFrameArrayMember()
    {
        return frameArrayMember;
    }

// document
    /**
     * The base of relative locations: the one the document set, else its location.
     */
    /**
     * The base location as a URL, or null.
     */
    public java.net.URL getBaseURL()
    {
        try {
            return (baseUrl == null) ? null : new java.net.URL(baseUrl);
        } catch (java.net.MalformedURLException e) {
            return null;
        }
    }

    public String getBaseUrl()
    {
        return (baseUrl != null) ? baseUrl : location;
    }

    public void setBaseUrl(String url)
    {
        baseUrl = url;
    }

    public String getLocation()
    {
        return location;
    }

    void setLocationUrl(String loc)
    {
        location = loc;
    }

    /**
     * Changes with each new document.
     */
    public int getDocumentId()
    {
        return documentId;
    }

    /**
     * Makes way for a new document: the child viewports go, and the base location.
     */
    void clearContent()
    {
        documentId++;
        baseUrl = null;
        synchronized (onloadBlockers) {
            onloadBlockers.removeAllElements();
            parsed = false;
        }
        Viewport[] old;
        synchronized (children) {
            old = new Viewport[children.size()];
            children.copyInto(old);
            children.removeAllElements();
        }
        for (int i = 0; i < old.length; i++)
            old[i].dispose();
    }

    /**
     * The window object of the document's scripts; a new document starts with a new one.
     */
    void removeWindowVariables()
    {
        windowObj = null;
    }

    /**
     * The window object of scripts (ice.scripters.WindowObj), made when first asked for; null
     * without scripting.
     */
    public DynamicObject getWindowObj()
    {
        if (windowObj == null) {
            try {
                windowObj = (DynamicObject) Class.forName("ice.scripters.WindowObj")
                    .getConstructor(new Class[] { Viewport.class }).newInstance(new Object[] { this });
            } catch (Exception e) {
                return null;
            }
        }
        return windowObj;
    }

    public DynamicObject getDocumentObject()
    {
        Pilot p = pilot;
        return (p == null) ? null : p.getDocumentObject();
    }

    /**
     * The document waits for blocker before its load is done.
     * @return the tag of the current load, for removeOnloadBlocker
     */
    public Object addOnloadBlocker(Object blocker)
    {
        synchronized (onloadBlockers) {
            onloadBlockers.addElement(blocker);
            return Integer.valueOf(documentId);
        }
    }

    /**
     * When the last blocker of a parsed document goes, its load is done.
     */
    public void removeOnloadBlocker(Object tag, Object blocker)
    {
        synchronized (onloadBlockers) {
            if (!Integer.valueOf(documentId).equals(tag) || !onloadBlockers.removeElement(blocker))
                return;
        }
        checkLoadingDone();
    }

    private void checkLoadingDone()
    {
        Pilot p;
        synchronized (onloadBlockers) {
            if (!parsed || !onloadBlockers.isEmpty())
                return;
            parsed = false;
            p = pilot;
        }
        if (p != null)
            p.onLoadingDone();
    }

    void clearWindowObj()
    {
        windowObj = null;
    }

// loading
    void queueRenderContent(ContentLoader cl)
    {
        synchronized (queue) {
            if (disposed)
                return;
            queue.addElement(new Load(cl));
            if (loader == null) {
                loader = new IThread(new Runnable() {
                    public void run()
                    {
                        runLoads();
                    }
                }, "Loader " + id);
                loader.setDaemon(true);
                loader.start();
            }
            queue.notifyAll();
        }
    }

    private void runLoads()
    {
        while (true) {
            Load load;
            synchronized (queue) {
                while (queue.isEmpty() && !disposed) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (disposed)
                    return;
                load = (Load) queue.elementAt(0);
                queue.removeElementAt(0);
                running = load;
                stateString = "loading";
            }
            try {
                base.do_render_content(load.cl, this);
            } catch (RuntimeException ex) {
                if (Debug.ex)
                    Debug.ex(ex);
            }
            boolean loaded;
            synchronized (queue) {
                running = null;
                if (load.stopped)
                    stateString = "stopped";
                else
                    stateString = (load.cl.getException() != null) ? "error" : "loaded";
                loaded = stateString.equals("loaded");
            }
            if (loaded) {
                synchronized (onloadBlockers) {
                    parsed = true;
                }
                checkLoadingDone();
            }
        }
    }

    /**
     * Asked by the load that runs: true once stopLoading was called during it. A load that is
     * not on the loader thread is never stopped.
     */
    boolean isStopRequested()
    {
        synchronized (queue) {
            return running != null && running.stopped && Thread.currentThread() == loader;
        }
    }

    /**
     * Stops the load that runs and drops those waiting.
     */
    void stopLoading()
    {
        synchronized (queue) {
            if (running != null)
                running.stopped = true;
            queue.removeAllElements();
        }
        Pilot p = pilot;
        if (p != null)
            p.stopLoading();
    }

    void dispose()
    {
        stopLoading();
        clearContent();
        removePilot();
        synchronized (queue) {
            disposed = true;
            queue.notifyAll();
        }
        listeners = null;
    }
}
