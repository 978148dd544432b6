/*
 * Coordinates a tree of viewports for one session, each showing content through a pilot made by a
 * pilot factory, and routes every viewport event to a callback and to property-change listeners. A
 * content request resolves or creates a target viewport and stops loading there. It then either
 * queues a ContentLoader on the viewport or renders at once through do_render_content, which
 * connects, reuses or replaces the pilot, records history and parses. Top-level viewports live in
 * the viewports vector and are guarded by viewportTreeLock along with the global listeners and the
 * active viewport; child viewports are reached through first-child and sibling links. Scripters
 * are created on demand and cached per ScripterInfo, and an optional daemon thread polls memory
 * and tells every pilot when memory runs low.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.IThread;
import ice.util.alg.Listeners;
import ice.util.alg.Session;
import ice.util.awt.TimedAWTExecutor;
import ice.util.memory.MemoryManager;
import ice.util.security.SecurityKit;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public
class StormBase
{
// constants
    public static final String VERSION = "v5_4_1";
    public static final String EXPIRES_STRING = "EXPIRY_DATE_TEXT";
    public static final String EXPIRES_LONG = "988668001910L";

// static
    static
    {
        // Runs once when the class loads. It prints a banner unless tracing is on or
        // ice.browser.verbose is false, then sets the standard http.agent system property that the
        // JDK's HTTP client sends as User-Agent.
        if (Debug.trace)
            Debug.traceAsIs("ICEbrowser " + VERSION);
        else if (Defs.booleanProperty("ice.browser.verbose", true))
        {
            System.out.println("ICEbrowser " + VERSION);
            System.out.println("(c) Example Vendor");
        }

        // An explicit ice.browser.http.agent wins; otherwise the agent is built from Java and OS
        // properties as ICE Browser/VERSION (Java <java.version>; <os.name> <os.version>
        // <os.arch>).
        String agentName = Defs.property("ice.browser.http.agent");
        if (agentName == null)
            agentName = "ICE Browser/" + VERSION
                + " (Java "+ Defs.property("java.version")
                + "; " + Defs.property("os.name")
                + " "  + Defs.property("os.version")
                + " "  + Defs.property("os.arch") + ")";
        Defs.setSystemProperty("http.agent", agentName);
    }

    /**
     * Read once at class load. When true, do_clear_content always discards the current pilot
     * instead of reusing one that supports the new content type.
     */
    private static final boolean disable_pilot_reuse =
            Defs.booleanProperty("ice.storm.disable_pilot_reuse");


// instance management
    private final Object viewportTreeLock = new Object();
    private HistoryManager historyManager;
    private PilotFactory pilotFactory;
    private URLClassLoaderFactory classLoaderFactory;
    private String componentToolkitName = "awt";
    private Container container; // only used when no viewportCallback is set
    private ViewportCallback viewportCallback;
    private ScripterCallback scripterCallback;
    /**
     * Maps each ScripterInfo to the one Scripter getScripter created for it; dispose and
     * unloadAllScripters empty it.
     */
    private Hashtable scripters = new Hashtable();
    /**
     * Holds top-level viewports only; child viewports hang off these through getFirstChild and
     * getNextSibling.
     */
    private Vector viewports = new Vector();
    /**
     * Name of the first viewport requested by name while none existed; dispose resets it.
     */
    String initialViewportName;
    private Viewport activeViewport;
    /**
     * Listener holder built only through Listeners.add and Listeners.remove. sendViewportMessage
     * notifies it after the listeners of the viewport and its ancestors.
     */
    private Object globalListeners;
    /**
     * Disabled MIME types, stored as both key and value; only the presence of the key matters.
     */
    private Hashtable disabledMimeTypes = new Hashtable();
    private TimedAWTExecutor timedAWTExecutor;
    private UrlMaster urlMaster;
    /**
     * A one-element array, so the time of the last recursion detection can be updated in place
     * while the array itself serves as the lock in isRecursiveLoading.
     */
    private final long [] recursiveTimestamp = new long[1];
    /**
     * Static ConnectionManager.clearAll, looked up by reflection in the constructor and invoked
     * after each stop when found.
     */
    private Method clearAllMethod = null;
    private MemoryCheck memoryCheck;
    /**
     * Computed once per instance. Per-message trace output needs both the debug trace flag and the
     * ice.storm.trace_viewport_messages property.
     */
    private final boolean trace_viewport_messages = Debug.trace && Defs.booleanProperty("ice.storm.trace_viewport_messages");

    private Session session;

    /**
     * constructor; the PilotFactory is set to DefaultFactory instance
     * Same effect as StormBase(new Session())
     * @see #StormBase(Session)
     */
    public StormBase()
    {
        this(new Session());
    }

    /**
     * creates the StormBase instance and associates it with the specified session
     * @see #getSession()
     */
    public StormBase(Session session)
    {
        this.session = session;

        setupMemoryCheck();

        // One DefaultFactory serves as the pilot and scripter factory and as the class loader
        // factory, until either setter replaces it.
        DefaultFactory f = new DefaultFactory();
        f.loadDefaultResources();
        pilotFactory = f;
        classLoaderFactory = f;

        // The history manager is registered as a global listener (null viewport id), so it
        // receives messages from every viewport, including viewports created later.
        setHistoryManager(new PseudoHistoryManager(this));
        addPropertyChangeListener(getHistoryManager(), null);

        clearAllMethod = Defs.getMethod("ice.net.ConnectionManager", "clearAll", null);
    }

    /**
     * returns the session with which this StormBase instance is associated
     */
    public final Session getSession()
    {
        return session;
    }


    private void setupMemoryCheck()
    {
        // The period comes from ice.browser.memoryCheck.period in milliseconds, as Thread.sleep
        // takes it. An unset, unparsable, zero or negative value leaves memoryCheck null and
        // starts no thread; a parse failure is only logged.
        String s = Defs.sysProperty("ice.browser.memoryCheck.period");
        if (s != null)
        {
            long memory_check_period = 0;
            try
            {
                memory_check_period = Long.parseLong(s);
            }
            catch (RuntimeException ex)
            {
                if (Debug.ex)
                    Debug.ex(ex);
            }

            if (memory_check_period > 0)
                memoryCheck = new MemoryCheck(memory_check_period);
        }
    }

    /**
     * Polls MemoryManager on its own thread, which the constructor starts, and calls the enclosing
     * onLowMemory whenever low memory is reported.
     */
    class MemoryCheck implements Runnable
    {
        MemoryCheck(long check_interval)
        {
            this.check_interval = check_interval;
            // The thread is a daemon, so it does not keep the JVM alive. Its priority drops one
            // below the creating thread's unless that is already the minimum, and a refused
            // priority change is only logged.
            Thread t = new IThread(this, "Memory Check");
            t.setDaemon(true);
            int priority = t.getPriority();
            if (priority > Thread.MIN_PRIORITY)
            {
                try
                {
                    t.setPriority(priority - 1);
                }
                catch (RuntimeException ex)
                {
                    if (Debug.ex)
                        Debug.ex(ex);
                }
            }
            t.start();
        }

        public void run()
        {
            // Sleeps first, so the first check comes one full interval after start. An interrupt
            // only cuts the sleep short; the check still runs and the loop goes on.
            while (!shouldStop)
            {
                try
                {
                    Thread.sleep(check_interval);
                }
                catch (InterruptedException ex)
                {
                    if (Debug.ex)
                        Debug.ex(ex);
                }
                checkMemory();
            }

        }

        private void checkMemory()
        {
            if (memory_manager.isLowMemory())
            {
                onLowMemory();
            }
        }

        boolean shouldStop;

        long check_interval;

        /**
         * The shared memory manager instance, queried once per poll.
         */
        MemoryManager memory_manager = MemoryManager.getInstance();
    }

    /**
     * Visits top-level viewports from last to first. Within each tree, children go before their
     * parent, so a pilot's onLowMemory runs after those of all its descendant viewports.
     */
    void onLowMemory()
    {
        Vector vect = viewports;
        for (int i = vect.size(); i --> 0;)
        {
            Viewport v = (Viewport) vect.elementAt(i);
            onLowMemory_r(v);
        }
    }

    private void onLowMemory_r(Viewport v)
    {
        for (Viewport vv = v.getFirstChild(); vv != null; vv = vv.getNextSibling())
        {
            onLowMemory_r(vv);
        }
        Pilot p = v.getPilot();
        if (p != null)
            p.onLowMemory();
    }


// lifecycle
    public final void setHistoryManager(HistoryManager hm)
            { historyManager = hm; }

    public final HistoryManager getHistoryManager()
            { return historyManager; }


    /**
     * Scripters come from the same object as pilots: the current PilotFactory is returned as the
     * ScripterFactory.
     */
    public final ScripterFactory getScripterFactory()
            { return getPilotFactory(); }

    public final void setPilotFactory(PilotFactory f)
            { pilotFactory = f; }

    public final PilotFactory getPilotFactory()
            { return pilotFactory; }


    public final void setURLClassLoaderFactory(URLClassLoaderFactory f)
            { classLoaderFactory = f; }

    public final URLClassLoaderFactory getURLClassLoaderFactory()
            { return classLoaderFactory; }


    public final void setComponentToolkitName(String name)
    {
            componentToolkitName = name;
    }

    public final String getComponentToolkitName()
    {
            return componentToolkitName;
    }

    /**
     * Ignored once a viewport callback or a container has been set.
     * @see #setViewportCallback
     */
    public final void setContainer(Container c, String viewportName)
    {
        // Only the first call takes effect, and only while no viewport callback is set. The named
        // viewport is created and configured into the container right away.
        if (viewportCallback != null || container != null)
            return;

        // Assigned before configureViewport so that its container branch is the one taken.
        container = c;
        configureViewport(new Viewport(this, viewportName));
    }

    /**
     * @see #setViewportCallback
     */
    public final Container getContainer(Container c)
    {
            return container;
    }


    /**
     * @see #setViewportCallback
     */
    public final void setCallback(StormCallback c)
    {
            // Wraps an old-style StormCallback in an adapter that registers itself with this
            // instance.
            CallbackAdapter wrap = new CallbackAdapter.OldCallbackWrap(c);
            wrap.registerWith(this);
    }

    public final StormCallback getCallback()
    {
        // The wrapped old callback is returned only while the installed viewport callback is such
        // a wrapper; otherwise the result is null.
        if (viewportCallback instanceof CallbackAdapter.OldCallbackWrap)
        {
            return ((CallbackAdapter.OldCallbackWrap)viewportCallback).oldCallback;
        }
        return null;
    }


    public final ViewportCallback getViewportCallback()
            { return viewportCallback; }

    public final void setViewportCallback(ViewportCallback c)
    {
        // When a container is already set, the callback is ignored and its init is not called.
        if (container != null)
            return;

        viewportCallback = c;
        viewportCallback.init(this);
    }


    public final ScripterCallback getScripterCallback()
            { return scripterCallback; }

    public final void setScripterCallback(ScripterCallback c)
            { scripterCallback = c; }


    public void setActiveViewport(Viewport view)
    {
        activeViewport = view;
    }

    public Viewport getActiveViewport()
    {
        return activeViewport;
    }


    /**
     * If viewportId is null, l is attached to all viewports (including
     * children that may be created while l remains attached).
     */
    public void addPropertyChangeListener(PropertyChangeListener l, String viewportId)
    {
        // A null id registers the listener globally under the tree lock; a named viewport that
        // cannot be found silently drops the request.
        if (viewportId == null)
        {
            synchronized (viewportTreeLock)
            {
                globalListeners = Listeners.add(globalListeners, l);
            }
        }
        else
        {
            Viewport view = findViewportByName(viewportId);
            if (view != null)
                view.addPropertyChangeListener(l);
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener l, String viewportId)
    {
        // Mirrors addPropertyChangeListener. Global and per-viewport lists are separate, so
        // removal must use the same viewport id that was used to add.
        if (viewportId == null)
        {
            synchronized (viewportTreeLock)
            {
                globalListeners = Listeners.remove(globalListeners, l);
            }
        }
        else
        {
            Viewport view = findViewportByName(viewportId);
            if (view != null)
                view.removePropertyChangeListener(l);
        }
    }


    // returns false if the ViewportCallback or a PropertyChangeListener
    // throws an OutOfMemoryError or a RuntimeException.
    boolean sendViewportMessage(Viewport view, String propName, Object addArg, Object newValue)
    {
        if (view == null)
            Debug.bug();

        if (trace_viewport_messages)
        {
            if (Debug.trace)
                Debug.trace(view + ", " + propName + ", " + addArg + ", " + newValue);
        }

        // The callback is told first. If it throws a RuntimeException or runs out of memory, the
        // method returns false and no listener is notified.
        if (viewportCallback != null)
        {
            try
            {
                viewportCallback.processViewportMessage(view, propName, addArg, newValue);
            }
            catch (OutOfMemoryError ex)
            {
                if (Debug.ex)
                    Debug.ex(ex);
                return false;
            }
            catch (RuntimeException ex)
            {
                if (Debug.ex)
                    Debug.ex(ex);
                return false;
            }
        }

        // ok stays true only if every listener call below completes without throwing.
        boolean ok = true;

        // notify the listeners of the view and its ancestors, then the global ones
        PropertyChangeEvent ev = null;
        // The loop visits the view, its parent and so on up to the top, then one more pass with
        // current null for the global listeners. For a frame inside a window that is three
        // listener sets: frame, window, global.
        Viewport current = view;
        do {
            Object listeners;
            if (current == null)
                listeners = globalListeners;
            else
                listeners = current.getPropertyListeners();


            if (listeners != null)
            {
                // One event is created lazily, with the original view as source, and shared by all
                // listener sets; none is built when nobody listens.
                if (ev == null)
                    ev = new PropertyChangeEvent(view, propName, addArg, newValue);
                ok &= firePropertyChangeEvent(listeners, ev);
            }

            if (current == null)
                break;

            current = current.getParent();
        } while (true);

        return ok;
    }

    /**
     * Iterates by index until Listeners.get yields null. A RuntimeException from a listener is
     * logged, makes the result false and lets the remaining listeners run; an OutOfMemoryError
     * ends the loop and returns false at once.
     */
    private static boolean firePropertyChangeEvent(Object listeners, PropertyChangeEvent ev)
    {
        if (listeners == null)
            Defs.badArg();

        boolean ok = true;

        for (int i = 0;; ++i)
        {
            PropertyChangeListener l = (PropertyChangeListener) Listeners.get(listeners, i);
            if (l == null)
                break;
            try
            {
                l.propertyChange(ev);
            }
            catch (OutOfMemoryError ex)
            {
                if (Debug.ex)
                    Debug.ex(ex);
                return false;
            }
            catch (RuntimeException ex)
            {
                if (Debug.ex)
                    Debug.ex(ex);
                ok = false;
            }
        }

        return ok;
    }


    /**
     * A type counts as enabled only when it is not in disabledMimeTypes and at least one PilotInfo
     * from the factory supports it. With no factory or no infos the answer is false, and a null
     * type makes Hashtable throw NullPointerException.
     */
    public boolean isMimeTypeEnabled(String mimeType)
    {
        boolean result = false;
        if (!disabledMimeTypes.containsKey(mimeType)) {
            PilotFactory pf = getPilotFactory();
            if (pf != null) {
                Enumeration e = pf.getAllPilotInfos();
                if (e != null) {
                    while (e.hasMoreElements()) {
                        PilotInfo pi = (PilotInfo)e.nextElement();
                        if (pi.isSupportedContentType(mimeType)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    public void setMimeTypeEnabled(String mimeType, boolean enabled)
    {
        // Changes state only on a real transition: enabling an enabled type or disabling a
        // disabled one does nothing. loadNewPilot later serves disabled types with the
        // application/disabled pilot.
        Object o = disabledMimeTypes.get(mimeType);
        if ((o != null) && (enabled == true)) 
            disabledMimeTypes.remove(mimeType);
        else if ((o == null) && (enabled == false)) 
            disabledMimeTypes.put(mimeType, mimeType);        
    }

// services
    public UrlMaster getUrlMaster()
    {
        // Fetched from the session on first use and cached in urlMaster for later calls.
        UrlMaster x = urlMaster;
        if (x == null)
        {
            x = UrlMaster.get(session);
            urlMaster = x;
        }
        return x;

    }

    /**
     * Resolves loc against the target viewport's base URL. The result then goes to a scripter,
     * becomes a jump to an anchor in the current document, or becomes a new ContentLoader queued
     * after the viewport's current load is stopped. Only the queuing path sends the ready message.
     */
    public void renderContent(String loc, String contentType, String viewportName)
    {
        Viewport view = prepare_viewport(viewportName);
        if (view == null)
        {
            Debug.bug();
        }
        loc = getUrlMaster().resolve(view.getBaseUrl(), loc);
        if (Debug.trace)
            Debug.trace(loc + " in " + view);

        // A location whose scheme names a known scripter, for example javascript:go() giving
        // javascript, is evaluated in the viewport instead of loaded.
        Scripter scripter = getScripterForCodeLocation(loc);
        if (scripter != null)
        {
            scripter.evalCodeLocation(view, loc);
            return;
        }

        ContentLoader cl;

        synchronized (viewportTreeLock)
        {
            cl = null;
            cl = new ContentLoader(loc, contentType);
            // The referer is the viewport's base URL, the same URL loc was resolved against.
            cl.setReferer(view.getBaseUrl());

            // A same-document anchor jump ends the request here, unless the loader carries post
            // data, which still forces a full load.
            if (checkForAnchors(cl, view))
            {
                if (cl.getPostData() == null)
                    return;
            }

            // Stops the viewport found by this name, and its children, before the new loader is
            // queued.
            stopLoading(viewportName);
            view.queueRenderContent(cl);
        }
        sendViewportMessage(view, "viewport", null, "ready");

    }

    /**
     * Returns true only when the new URL has a fragment, both URLs match once everything from the
     * last '#' is removed, and the current pilot knows the fragment. Example: current page#a and
     * new page#b both reduce to page, so history records the step and the pilot jumps to b. A
     * RuntimeException from history or gotoRef is logged and yields false, so the caller does a
     * full load.
     */
    private boolean checkForAnchors(ContentLoader cl, Viewport view)
    {
        boolean rtrn = false;

        URL url = cl.getURL();
        if (url != null)
        {
            String ref = url.getRef();
            if (ref != null)
            {
                String prev_uri = view.getLocation();
                if (prev_uri != null)
                {
                    int sharp = prev_uri.lastIndexOf('#');
                    if (0 <= sharp)
                        prev_uri = prev_uri.substring(0, sharp);
                    String new_uri = url.toExternalForm();
                    sharp = new_uri.lastIndexOf('#');
                    if (0 <= sharp)
                        new_uri = new_uri.substring(0, sharp);
                    if (prev_uri.equals(new_uri))
                    {
                        Pilot pilot = view.getPilot();
                        if (pilot != null)
                        {
                            if (pilot.refExists(ref))
                            {
                                try
                                {
                                    getHistoryManager().goingSomewhere(cl, view.getId());
                                    pilot.gotoRef(ref);
                                    rtrn = true;
                                }
                                catch (RuntimeException ex)
                                {
                                    if (Debug.ex)
                                        Debug.ex(ex);
                                }
                            }
                        }
                    }
                }
            }
        }
        return rtrn;
    }


    /**
     * Like the string form, but with a ready-made loader: no URL resolution or scripter lookup,
     * and a missing viewport is only traced.
     */
    public void renderContent(ContentLoader cl, String viewportName)
    {
        Viewport view = prepare_viewport(viewportName);
        if (view == null)
        {
            if (Debug.trace)
                Debug.trace("Failed: no view for " + viewportName);
            return;
        }
        renderViewportContent(cl, view);
    }

    /**
     * @see #renderVieportContentFully
     * @see #renderContentFully
     */
    public void renderViewportContent(ContentLoader cl, Viewport view)
    {
        if (Debug.trace)
            Debug.trace("loader=" + cl + " view=" + view);

        // Asynchronous path: the loader is only queued. The anchor check, the stop and the queuing
        // all run under the tree lock, so no other locked render can come between them.
        synchronized (viewportTreeLock)
        {
            if (checkForAnchors(cl, view))
            {
                if (cl.getPostData() == null)
                    return;
            }

            stopViewportLoading(view);
            view.queueRenderContent(cl);
        }
        sendViewportMessage(view, "viewport", null, "ready");
    }

    public void renderContentFully(ContentLoader cl, String viewportName)
    {
        Viewport view = prepare_viewport(viewportName);
        if (view == null)
        {
            if (Debug.trace)
                Debug.trace("Failed: no view for " + viewportName + " to render " + cl);
            return;
        }
        renderVieportContentFully(cl, view);
    }

    /**
     * loads the content synchronously
     */
    public void renderVieportContentFully(ContentLoader cl, Viewport view)
    {
        if (Debug.trace)
            Debug.trace("loader=" + cl + " view=" + view);

        // Synchronous path: do_render_content runs while the tree lock is held, so the connection,
        // pilot swap and parse block every other caller that needs the lock until loading ends.
        synchronized (viewportTreeLock)
        {
            if (checkForAnchors(cl, view))
            {
                if (cl.getPostData() == null)
                    return;
            }

            stopViewportLoading(view);
            do_render_content(cl, view);
        }
        sendViewportMessage(view, "viewport", null, "ready");
    }

    /**
     * Stops any load in the viewport and its children, then clears it to an empty document of
     * contentType, reusing or replacing the pilot as do_clear_content decides.
     */
    public void clearContent(String contentType, String viewportName)
    {
        Viewport view = prepare_viewport(viewportName);
        if (view == null)
            return;
        if (Debug.trace)
            Debug.trace("contentType=" + contentType + " viewport=" + view);
        // do_clear_content requires this stop first. It is passed a null loader, so contentType
        // alone picks the pilot.
        stopViewportLoading(view);
        do_clear_content(null, contentType, view);
        sendViewportMessage(view, "viewport", null, "ready");
    }



    public void clearVieportContent(String contentType, Viewport view)
    {
        if (Debug.trace)
            Debug.trace("contentType=" + contentType + " viewport=" + view);

        stopViewportLoading(view);
        do_clear_content(null, contentType, view);
        sendViewportMessage(view, "viewport", null, "ready");
    }

    /**
     * Returns null when configureViewport refuses the viewport, for example when the callback
     * yields no container or the single supplied container is already in use.
     */
    public Viewport newTopLevelViewport(String viewportName)
    {
        Viewport view = new Viewport(this, viewportName);
        if (!configureViewport(view))
            view = null;
        return view;
    }

    /**
     * Maps a target name to a viewport and creates a top-level one when needed. _blank and null
     * both mean no name: in container mode with exactly one viewport that one is reused, otherwise
     * a new unnamed one is made. A name given while no viewport exists becomes initialViewportName
     * and gets a fresh viewport; later names are searched in all trees and created when not found.
     */
    private Viewport prepare_viewport(String viewportName)
    {
        if ("_blank".equals(viewportName))
            viewportName = null;

        Viewport view = null;
        synchronized (viewportTreeLock)
        {
            if (viewportName != null)
            {
                if (viewports.size() == 0)
                {
                    viewportName = new String(viewportName);
                    initialViewportName = viewportName;
                }
                else
                {
                    view = findViewportByName(viewportName);
                }
            }
            else
            {
                if (container != null && viewports.size() == 1)
                    view = (Viewport) viewports.elementAt(0);
            }
        }

        if (view == null)
        {
            // Created outside the tree lock, since configureViewport takes the lock itself around
            // its own steps and calls out to the viewport callback. The result may be null.
            view = newTopLevelViewport(viewportName);
        }

        return view;
    }



// content management
    /**
     * You must call stopViewportLoading(view) before this.
     */
     void do_clear_content(ContentLoader loader, String contentType, Viewport view)
    {
        // A pending stop abandons the clear before anything changes.
        if (view.isStopRequested())
            return;


        // With reuse disabled, the old content and pilot are always dropped and a new pilot is
        // loaded for the type.
        if (disable_pilot_reuse)
        {
            synchronized (viewportTreeLock)
            {
                view.clearContent();
            }

            Pilot pilot = view.getPilot();
            if (pilot != null)
                view.removePilot();

            synchronized (viewportTreeLock)
            {
                view.removeWindowVariables();
            }

            loadNewPilot(loader, contentType, view);
        }
        else
        {
            synchronized (viewportTreeLock)
            {
                view.clearContent();
            }

            // reuse the current pilot if it can show the new content
            Pilot pilot = view.getPilot();
            if (pilot != null)
            {
                // The factory decides from the loader, when there is one, or from contentType
                // whether the existing pilot can show the new content.
                boolean can_show = getPilotFactory().isContentTypeSupported(pilot, loader, contentType);
                if (!can_show)
                {
                    if (view.isStopRequested())
                        return;
                    view.removePilot();
                    pilot = null;
                }
                else
                {
                    // The loader's actual content type overrides the one passed in before the
                    // reused pilot is cleared.
                    if (loader != null)
                        contentType = loader.getContentType();
                    view.setLocationUrl(null);
                    pilot.clear(contentType);
                }
            }

            // In both paths, window variables are removed after the pilot decision, so a fresh or
            // reused pilot starts without the previous page's variables.
            synchronized (viewportTreeLock)
            {
                view.removeWindowVariables();
            }

            if (pilot == null)
            {
                loadNewPilot(loader, contentType, view);
            }
        }
    }

    /**
     * Wraps pilot creation in the pilotLoading message begin, then error if the factory yields no
     * pilot, or end. A disabled type gets the application/disabled pilot; otherwise the loader,
     * when present, picks the pilot and its content type replaces contentType. If a stop is
     * requested after creation, the method returns before the pilot is attached and sends no end
     * message.
     */
    private void loadNewPilot(ContentLoader loader, String contentType, Viewport view)
    {
        sendViewportMessage(view, "pilotLoading", null, "begin");

        Pilot pilot;
        if (disabledMimeTypes.containsKey(contentType))
        {
            pilot = getPilotFactory().createPilot("application/disabled");
        }
        else
        {
            if (loader != null)
            {
                pilot = getPilotFactory().createPilot(loader);
                contentType = loader.getContentType();
            }
            else
            {
                pilot = getPilotFactory().createPilot(contentType);
            }
        }

        if (pilot == null)
        {
            sendViewportMessage(view, "pilotLoading", null, "error");
            return;
        }

        if (view.isStopRequested())
            return;

        // The pilot gets base and viewport before init and is attached to the view only after init
        // succeeds.
        pilot.base = this;
        pilot.viewport = view;
        pilot.init(componentToolkitName);
        view.setPilot(pilot);

        view.setLocationUrl(null);
        pilot.clear(contentType);


        sendViewportMessage(view, "pilotLoading", null, "end");
    }


    /**
     * Runs one load as a sequence of contentLoading messages: request, connect, begin, then end or
     * error, with stop checks between steps that return silently. A false result from request,
     * meaning the callback or a listener failed, aborts before any connection. The loader connects
     * only when it has neither a reply nor a content type, and any IOException it recorded turns
     * the load into an error message.
     */
    void do_render_content(ContentLoader loader, Viewport view)
    {
        if (!sendViewportMessage(view, "contentLoading", loader, "request"))
            return;

        sendViewportMessage(view, "contentLoading", loader, "connect");

        IOException loadException = null;
        if (!loader.hasReply() && loader.getContentType() == null)
            loader.make();

        loadException = loader.getException();

        if (loadException == null)
        {
            // External content gets no begin, end or error message here, and the viewport keeps
            // its current pilot and document.
            if (loader.getContentType().equals("application/external"))
            {
                return;
            }

            if (view.isStopRequested())
                return;

            // Clearing for the loader's type may replace the pilot, so the pilot is read only
            // after this call.
            do_clear_content(loader, loader.getContentType(), view);
            view.setLocationUrl(loader.getLocation());

            if (view.isStopRequested())
                return;

            Pilot pilot = view.getPilot();

            // History records the navigation, keyed by viewport id, before parsing starts.
            getHistoryManager().goingSomewhere(loader, view.getId());

            if (view.isStopRequested())
                return;


            sendViewportMessage(view, "contentLoading", loader, "begin");

            // A recursive load skips parse but leaves loadException null, so "end" is still sent
            // and parsingDone still runs on the empty pilot. Content that no pilot shows is an
            // error.
            if (pilot == null)
            {
                loadException = new IOException("No pilot for " + loader.getContentType());
                loader.setException(loadException);
            }
            else if (!isRecursiveLoading(view, loader))
            {
                try
                {
                    pilot.parse(loader);
                }
                catch (IOException ex)
                {
                    if (Debug.ex)
                        Debug.ex(ex);
                    loadException = ex;
                    loader.setException(loadException);
                }
            }

            if (loadException == null)
            {
                sendViewportMessage(view, "contentLoading", loader, "end");
                pilot.parsingDone();
            }
        }

        if (loadException != null)
        {
            if (Debug.trace)
            {
                Debug.trace("Failed to load: " + loader);
            }
            sendViewportMessage(view, "contentLoading", loader, "error");
        }
    }

    /**
     * Counts ancestors whose location equals the loader's. Only a second match counts as
     * recursion, and even then a time check decides. The first detection, or one more than 2000 ms
     * after the last, records the time and allows the load; a detection within 2000 ms of the
     * previous one blocks it. Example: a frame loading A under two A ancestors is allowed at 0 ms,
     * blocked at 1500 ms (mark reset to 1500) and allowed again at 4000 ms. The mark is shared by
     * all viewports of this instance.
     */
    private final boolean isRecursiveLoading(Viewport v, ContentLoader c)
    {
        int instanceCounter = 0;

        String loc1 = c.getLocation();
        if (loc1 == null)
            return false;

        for (v = v.getParent(); v != null; v = v.getParent())
        {
            String loc2 = v.getLocation();

            if (loc2 == null)
                continue;

            if (loc1.equals(loc2))
            {
                if (++instanceCounter > 1)
                {
                    // we're too recursive!
                    synchronized (recursiveTimestamp)
                    {
                        if (recursiveTimestamp[0] == 0)
                        {
                            recursiveTimestamp[0] = System.currentTimeMillis();
                            return false;
                        }
                        else if (       (System.currentTimeMillis() - recursiveTimestamp[0]) >
                                        (1000 * 2)) // 2 seconds max
                        {
                            recursiveTimestamp[0] = System.currentTimeMillis();
                            return false;
                        }
                        else
                        {
                            recursiveTimestamp[0] = System.currentTimeMillis();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


//
// history browsing
//
    public void reload(String viewportId)
            { getHistoryManager().reload(viewportId); }

    /**
     * History navigation is delegated entirely to the current history manager, by default the
     * PseudoHistoryManager set in the constructor.
     */
    public void goBack(String viewportId)
            { getHistoryManager().goBack(viewportId); }

    public boolean canGoBack(String viewportId)
            { return getHistoryManager().canGoBack(viewportId); }

    public void goForward(String viewportId)
            { getHistoryManager().goForward(viewportId); }

    public boolean canGoForward(String viewportId)
            { return getHistoryManager().canGoForward(viewportId); }


//
// window/tab/frame/pane ...
//
    /**
     * Calls configureViewport(view).  The oldViewId param is ignored.
     * @see #configureViewport(Viewport)
     */
    public boolean configureViewport(Viewport view, String oldViewId)
    {
        return configureViewport(view);
    }

    /**
     * Registers view as a top-level viewport and gives it an AWT container. The active viewport is
     * always cleared first, even when the view is refused.
     */
    public boolean configureViewport(Viewport view)
    {
        synchronized (viewportTreeLock)
        {
            activeViewport = null;
        }

        // In callback mode the view is added to viewports before the callback creates its
        // container. It is removed again and refused if no container comes back, unless the
        // toolkit name is none, where a null container is accepted.
        if (viewportCallback != null)
        {
            synchronized (viewportTreeLock)
            {
                viewports.addElement(view);
            }

            // The container is created through SecurityKit.doPrivileged, with the callback call
            // boxed as the privileged action.
            Container c = (Container) SecurityKit.doPrivileged(CallbackAdapter.box_createTopLevelContainer(viewportCallback, view));

            if (c == null && ! "none".equalsIgnoreCase(componentToolkitName))
            {
                if (Debug.trace)
                    Debug.trace("Failed to create AWT container for " + view);
                synchronized (viewportTreeLock)
                {
                    viewports.removeElement(view);
                }
                return false;
            }

            // A check run only when tracing is on: it reports when another top-level viewport
            // already uses the returned container.
            if (Debug.trace)
            {
                Viewport sameContainerView = null;
                synchronized (viewportTreeLock)
                {
                    Vector vect = viewports;
                    for (int i = vect.size(); i-- > 0;)
                    {
                        Viewport v = (Viewport) vect.elementAt(i);
                        if (view != v && v.getContainer() == c)
                        {
                            sameContainerView = v;
                            break;
                        }
                    }
                }

                if (sameContainerView != null)
                    Debug.trace("ERROR: got same AWT container for " + sameContainerView + " and " + view);
            }

            view.setContainer(c);

            // Each container is laid out by a ViewportLayoutManager bound to its viewport.
            if (c != null)
                c.setLayout(new ViewportLayoutManager(view));
        }
        else if (container != null)
        {
            // Container mode holds at most one top-level viewport; any further one is refused.
            if (viewports.size() > 0)
                return false;

            view.setContainer(container);
            if (container != null)
                container.setLayout(new ViewportLayoutManager(view));

            synchronized (viewportTreeLock)
            {
                viewports.addElement(view);
            }
        }

        // With neither a callback nor a container, the view is accepted but is not added to
        // viewports.
        return true;
    }


    /**
     * Searches the top-level trees in insertion order and returns the first match from each tree's
     * own name search, or null.
     */
    public Viewport findViewportByName(String viewportName)
    {
        synchronized (viewportTreeLock)
        {
            Viewport v = null;
            for (int i = 0; i < viewports.size() && v == null; ++i)
            {
                v = (Viewport) viewports.elementAt(i);
                v = v.findViewportByName(viewportName);
            }
            return v;
        }
    }

    /**
     * Collects, in pre-order within each tree, every pilot that is an instance of pilotClass;
     * viewports with no pilot are skipped because isInstance(null) is false.
     */
    void getAllPilotInstances(Class pilotClass, Vector result)
    {
        synchronized (viewportTreeLock)
        {
            for (int i = 0; i != viewports.size(); ++i)
            {
                Viewport v = (Viewport) viewports.elementAt(i);
                getAllPilotInstances_r(v, pilotClass, result);
            }
        }
    }

    private void getAllPilotInstances_r(Viewport v, Class pilotClass, Vector result)
    {
        Pilot p = v.getPilot();
        if (pilotClass.isInstance(p))
            result.addElement(p);

        for (Viewport vv = v.getFirstChild(); vv != null; vv = vv.getNextSibling())
        {
            getAllPilotInstances_r(vv, pilotClass, result);
        }
    }

    /**
     * Identity comparison: only the exact object registered in viewports matches.
     */
    private boolean isTopLevelViewport(Viewport view)
    {
        synchronized (viewportTreeLock)
        {
            int N = viewports.size();
            for (int i = 0; i != N; ++i)
                if (view == (Viewport)viewports.elementAt(i))
			return true;
            return false;
        }
    }

    /**
     * A viewport counts as known when the root of its tree is a registered top-level viewport, so
     * closed or disposed trees report false.
     */
    boolean isKnownViewport(Viewport view)
    {
        view = view.getTopParent();
        return isTopLevelViewport(view);
    }


    Viewport findViewportByHistoryId(String historyId)
    {
        synchronized (viewportTreeLock)
        {
            Viewport v = null;
            for (int i = 0; i < viewports.size() && v == null; ++i)
            {
                v = (Viewport) viewports.elementAt(i);
                v = v.findViewportByHistoryId(historyId);
            }
            return v;
        }
    }

    /**
     * Fills buffer through each top-level viewport's getViewAndAllChildren, in top-level order,
     * under the tree lock.
     */
    public void getAllViewports(Vector buffer)
    {
        synchronized (viewportTreeLock)
        {
            int N = viewports.size();
            for (int i = 0; i != N; ++i)
            {
                Viewport v = (Viewport) viewports.elementAt(i);
                v.getViewAndAllChildren(buffer);
            }
        }
    }



    /**
     * Only top-level viewports match, by id or by name; an unknown name is only traced. The view
     * is removed under the lock but disposed outside it, and the callback then releases its
     * container.
     */
    public void closeViewport(String viewportName)
    {
        Viewport view = null;
        synchronized (viewportTreeLock)
        {
            activeViewport = null;
            int i = 0;
            for (; i < viewports.size(); ++i)
            {
                Viewport v = (Viewport) viewports.elementAt(i);
                if (v.getId().equals(viewportName)
                        || v.getName().equals(viewportName))
                {
                    view = v;
                    break;
                }
            }
            if (view == null)
            {
                if (Debug.trace)
                    Debug.trace("No top view: " + viewportName);
                return;
            }
            viewports.removeElementAt(i);
        }
        if (Debug.trace)
            Debug.trace("view=" + view);
        view.dispose();
        if (viewportCallback != null)
            viewportCallback.disposeTopLevelContainer(view);
    }

    /**
     * Returns the viewport's stateString field unchanged, or null when no viewport has that name.
     */
    public String getViewportState(String viewportName)
    {
        Viewport view = findViewportByName(viewportName);
        if (view == null)
            return null;
        return view.stateString;
    }

//
// dispose
//
    public void stopLoading(String viewportName)
    {
        // An unknown name is ignored.
        Viewport v = findViewportByName(viewportName);
        if (v != null)
            stopViewportLoading(v);
    }


    /**
     * Sends the stop message, marks the whole subtree stopped under the tree lock, then calls the
     * static clearAll when the reflective lookup found it. Anything that call throws is only
     * logged.
     */
    public void stopViewportLoading(Viewport view)
    {
        sendViewportMessage(view, "contentLoading", null, "stop");
        synchronized (viewportTreeLock)
        {
            process_stop_loading(view);
        }

        if (clearAllMethod != null)
        {
            try
            {
                clearAllMethod.invoke(null, null);
            }
            catch (Throwable ex)
            {
                if (Debug.ex)
                    Debug.ex(ex);
            }
        }
    }


    /**
     * Stops the viewport first, then each child recursively; callers hold viewportTreeLock.
     */
    void process_stop_loading(Viewport v)
    {
        v.stopLoading();
        for (Viewport vv = v.getFirstChild(); vv != null; vv = vv.getNextSibling())
        {
            process_stop_loading(vv);
        }
    }

    /**
     * Tears down in order: scripters first, then all viewports and the initial name under the
     * lock, then the timed executor if one was created, and last the session's resources.
     */
    public void dispose()
    {
        Enumeration e = scripters.elements();
        while (e.hasMoreElements())
        {
            Scripter s = (Scripter) e.nextElement();
            s.dispose();
        }

        scripters.clear();

        synchronized (viewportTreeLock)
        {
            activeViewport = null;
            e = viewports.elements();
            while (e.hasMoreElements())
            {
                Viewport v = (Viewport) e.nextElement();
                v.dispose();
            }
            viewports.removeAllElements();
            initialViewportName = null;
        }

        if (timedAWTExecutor != null)
            timedAWTExecutor.shutdown();

        session.disposeResources();
    }

    public static void unload()
    {
    }


    /**
     * Suspends every cached scripter and the pilot of each top-level viewport; neither collection
     * is locked while it is walked.
     */
    public void suspend()
    {
        Enumeration e = scripters.elements();
        while (e.hasMoreElements())
        {
            Scripter s = (Scripter) e.nextElement();
            s.suspend();
        }

        e = viewports.elements();
        while (e.hasMoreElements())
        {
            Viewport v = (Viewport) e.nextElement();
            Pilot p = v.getPilot();

            if (p != null)
                p.suspend();
        }
    }

    /**
     * Resumes the same scripters and top-level pilots that suspend reaches, in the same order.
     */
    public void resume()
    {
        Enumeration e = scripters.elements();
        while (e.hasMoreElements())
        {
            Scripter s = (Scripter) e.nextElement();
            s.resume();
        }
        e = viewports.elements();
        while (e.hasMoreElements())
        {
            Viewport v = (Viewport) e.nextElement();
            Pilot p = v.getPilot();
            if (p != null)
                p.resume();
        }
    }



//
// scripting
//
    public Scripter getScripterForCodeLocation(String location)
    {
        // The text before the first colon is the scripter name, for example javascript:go() yields
        // javascript. A location with no colon, or one that starts with a colon, gets null.
        int colon_pos = location.indexOf(':');
        if (colon_pos > 0)
        {
            String protocol = location.substring(0, colon_pos);
            return getScripter(protocol);
        }
        return null;
    }

    /**
     * Returns the one cached scripter for the factory's ScripterInfo of scriptName and creates it
     * on first use. Null comes back, with nothing cached, when the factory knows no such scripter
     * or fails to create one. The new scripter is stored before init, all under the tree lock, so
     * concurrent callers share one instance.
     */
    public Scripter getScripter(String scriptName)
    {
        synchronized (viewportTreeLock)
        {
            ScripterInfo si = getPilotFactory().getScripterInfo(scriptName);
            if (si == null)
                return null;

            Scripter s = (Scripter) scripters.get(si);
            if (s != null)
                return s;

            s = getPilotFactory().createScripter(scriptName);
            if (s == null)
                return null;
            scripters.put(si, s);
            s.init(this);
            return s;
        }

    }

    /**
     * Disables every ScripterInfo, disposes and forgets the cached scripters, then clears the
     * window object of every viewport in every tree, all under the tree lock.
     */
    public void unloadAllScripters()
    {
        synchronized (viewportTreeLock)
        {
            Enumeration e = getPilotFactory().getAllScripterInfos();
            while (e.hasMoreElements())
            {
                ScripterInfo si = (ScripterInfo) e.nextElement();
                si.setEnabled(false);
            }

            e = scripters.elements();
            while (e.hasMoreElements())
            {
                Scripter s = (Scripter) e.nextElement();
                s.dispose();
            }

            scripters.clear();

            Vector vect = viewports;
            for (int i = vect.size(); i-- > 0;)
            {
                Viewport v = (Viewport) vect.elementAt(i);
                clear_viewport_dynwrapper_r(v);
            }
        }
    }

    private void clear_viewport_dynwrapper_r(Viewport v)
    {
        v.clearWindowObj();
        for (v = v.getFirstChild(); v != null; v = v.getNextSibling())
        {
            clear_viewport_dynwrapper_r(v);
        }
    }

    /**
     * Created lazily with double-checked locking on this instance. The field is read once into x,
     * so the value returned is the one seen or just created.
     */
    private TimedAWTExecutor getTimedAWTExecutor()
    {
        TimedAWTExecutor x = timedAWTExecutor;
        if (x == null)
        {
            synchronized (this)
            {
                x = timedAWTExecutor;
                if (x == null)
                {
                    x = new TimedAWTExecutor();
                    timedAWTExecutor = x;
                }
            }
        }
        return x;
    }


    public void runOnEventThreadLater(Runnable code, long delay)
    {
        getTimedAWTExecutor().invokeLater(code, delay);
    }


    /**
     * Creates the executor on first call if needed, so dispose will then shut it down.
     */
    public boolean isEventThread()
    {
        return getTimedAWTExecutor().isEventThread();
    }

}
