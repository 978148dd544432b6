/*
 * Hosts one applet inside a pilot's viewport, acting as its stub, its applet context and a silent
 * fallback audio clip. loadApplet works out the document base and code base from the content
 * loader's parameters, then gets a class loader (reused from another viewer with the same URL
 * list, or newly created) and instantiates the applet class. After that it starts a handler
 * thread. Lifecycle and navigation requests (doStart, doStop, showDocument) go into a FIFO linked
 * list guarded by eventQueueLock, and run_handler executes them one at a time, moving the status
 * flags from loaded to inited, running, destroyed and disposed. An onload blocker on the pilot
 * viewport is held from initHandler until the applet's init finishes or the viewer is disposed.
 */
package ice.pilots.applet;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.alg.IThread;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/** ice.pilots.applet.AppletViewer class provides AppletStub implementation,
    which is not dependent on JDK 1.0/1.1 or 1.2
*/
public abstract class AppletViewer implements AppletStub, AppletContext, AudioClip {

    /**
     * Chooses the concrete subclass by reflection. It tries the jdk12 variant only when
     * java.util.Iterator can be found, and falls back to the jdk11 variant when that probe fails
     * or yields null. The result stays null only if both attempts yield null.
     */
    static AppletViewer create() {
        AppletViewer result = null;

        if (Defs.getClass("java.util.Iterator")!=null) {
            result = 
                (AppletViewer)Defs.newClassInstance("ice.pilots.applet.jdk12.AppletViewer_jdk12");
        }

        if (result==null) {
            result = 
                (AppletViewer)Defs.newClassInstance("ice.pilots.applet.jdk11.AppletViewer_jdk11");
        }

        return result;
    }

    /**
     * Must run before loadApplet, because loading, the handler thread and showStatus all go
     * through pilot, and the INIT and START events add the applet to appletPanel and show it
     * there.
     */
    void init(ThePilot pilot, Container appletPanel) {
	this.pilot = pilot;
        this.appletPanel = appletPanel;
    }

    Applet getAppletComponent() { return applet; }

    void loadApplet(ContentLoader cl) {
	Hashtable params = cl.getParams();
	// The default empty table is kept when the loader has no parameters, so addParam and
	// getParameter always have a table to use.
	if (params!=null) paramList = params;

        apname = cl.getLocation();
	int idx = apname.lastIndexOf('/');
	// Keeps only the last path segment; a slash at index 0 leaves the name unchanged.
	if (idx>0) apname = apname.substring(idx+1);

	if (params!=null) {
	    String tmp;
	    // A malformed docbase value is dropped silently, and the loader's own URL is used instead.
	    if ((tmp = (String)params.get("docbase")) != null) {
		try {
		    docBase = new URL(tmp);
		}catch (Exception e) {
		}
	    }
	}
	if (docBase == null) docBase = cl.getURL();

	// Only an all-lowercase or all-uppercase ".class" suffix is removed here.
	if (apname.endsWith(".class") || apname.endsWith(".CLASS")) {
	    apname = apname.substring(0, apname.lastIndexOf('.'));
	}

	if (params!=null) {
	    String cbase;
	    if ((cbase = (String)params.get("codebase")) != null) {
		// The trailing slash keeps the last segment when archive names are later resolved against
		// this base. For example, "a.jar" resolves to ".../classes/a.jar" instead of ".../a.jar".
		if (!cbase.endsWith("/")) {
		    cbase = cbase + "/";
		}
		try {
		    appletCodeBase = new URL(docBase, cbase);
		}catch (MalformedURLException e) {
		    appletCodeBase = null;
		}
	    }
	}
	if (appletCodeBase == null) {
	    appletCodeBase = docBase;
	    String path = appletCodeBase.getFile();
	    if (!path.endsWith("/")) {
		int slash = path.lastIndexOf('/');
		if (slash >= 0) {
		    path = path.substring(0, slash+1);
		    try {
			appletCodeBase = new URL(appletCodeBase, path);
		    }catch (MalformedURLException ee) {
			if (Debug.ex) Debug.ex(ee);
		    }
		}
	    }
	}
        // runLoader queues its LOADING_COMPLETED event before the handler exists; the event waits
        // in the queue until run_handler starts.
        runLoader();
        initHandler();
    }

    /**
     * Only INIT is queued, because the INIT case falls through to START, so one event both
     * initializes and starts the applet.
     */
    void doStart() {
        queueEvent(APPLET_INIT);
    }

    /**
     * The handler processes these in FIFO order, so stop runs before destroy and destroy before
     * dispose. A successful DISPOSE ends the handler thread.
     */
    void doStop() {
        queueEvent(APPLET_STOP);
        queueEvent(APPLET_DESTROY);
        queueEvent(APPLET_DISPOSE);
    }

    /**
     * If loading already set status_disposed, no onload blocker is taken and the tag passed to
     * run_handler is null.
     */
    private void initHandler() {
        if (status_inited) return;
        // The tag is released by run_handler after the applet's init, or on disposal, so the
        // page's load does not finish before the applet is initialized.
        final Object loadSessionTag = status_disposed?null:pilot.getPilotViewport().addOnloadBlocker(this);
        handlerThread = new IThread(new Runnable() {
            public void run() { run_handler(loadSessionTag); }
        }, apname+"-handler");
        handlerThread.start();
    }

    private void queueEvent(int id) { queueEvent(new AppletEvent(id)); }

    /**
     * Appends at the tail of the singly linked list. notify wakes the handler if it is waiting in
     * getNextEvent.
     */
    private void queueEvent(AppletEvent event) {
        synchronized (eventQueueLock) {
            if (eventQueueLast==null)
                eventQueueFirst = event;
            else eventQueueLast.next = event;
            eventQueueLast = event;
            eventQueueLock.notify();
        }
    }

    private AppletEvent getNextEvent() throws InterruptedException {
        synchronized (eventQueueLock) {
            // Waiting in 100 ms slices lets the handler notice status_disposed even when no notify
            // comes with it.
            while (eventQueueLast==null && status_disposed==false) {
                eventQueueLock.wait(100); // wait 1/10 second
            }
            // Once disposed, this returns null even if events are still queued, which ends
            // run_handler.
            if (status_disposed) return null;
            AppletEvent event = eventQueueFirst;
            eventQueueFirst = event.next;
            // Clearing the tail when the head runs out marks the queue empty for both queueEvent
            // and the wait loop above.
            if (eventQueueFirst==null) eventQueueLast = null;
            return event;
        }
    }

    /**
     * Runs on the handler thread and executes one event per pass. Any Throwable from an applet
     * callback is only logged, so the loop continues. It ends on QUIT, on a completed DISPOSE, or
     * when getNextEvent returns null or is interrupted.
     */
    void run_handler(Object loadSessionTag) {
        while (true) {
            AppletEvent evt;
            try {
                if ((evt=getNextEvent())==null || status_disposed) return;
            } catch (InterruptedException ie) {
                return;
            }
            try {
                switch (evt.id) {
                  case APPLET_RESIZE:
                    break;
                  case APPLET_QUIT:
                    return;
                  case APPLET_DISPOSE:
                    // Disposal completes after DESTROY, or at once for an applet whose init
                    // never completed, which DESTROY refuses.
                    if (status_destroyed || !status_inited) {
                        status_loaded = status_running = false;
                        status_disposed = true;
                        pilot.getPilotViewport().removeOnloadBlocker(loadSessionTag, this);
                        showStatus("Applet disposed.");
                        return;
                    } else showStatus("Dispose: applet not destroyed.");
                    break;
                  case APPLET_LOAD:
                    break;
                  case APPLET_INIT:
                    // INIT runs at most once; a repeated INIT does nothing, and it does not start
                    // the applet again either.
                    if (status_inited) break;
                    if (status_loaded) {
                        // The panel stays hidden while the applet is added and initialized; START
                        // makes it visible.
                        appletPanel.setVisible(false);
                        appletPanel.add(applet, "Center");
                        appletPanel.validate();
                        applet.init();
                        pilot.getPilotViewport().removeOnloadBlocker(loadSessionTag, this);
                        status_inited = true;
                    } else {
                        showStatus("init: applet not loaded.");
                        break;
                    }
                    // a freshly initialized applet is started right away
                  case APPLET_START:
                    if (!status_inited) {
                        showStatus("Start: applet <"+apname+"> not initialized.");
                        break;
                    }
                    // START on an applet that is already running is a no-op, so applet.start is
                    // never called twice without a stop in between.
                    if (!status_running) {
                        applet.start();
                        appletPanel.validate();
                        appletPanel.setVisible(true);
                        status_running = true;
                        showStatus("Applet <"+apname+"> started.");
                    }
                    break;
                  case APPLET_STOP:
                    stopApplet();
                    break;
                  case APPLET_DESTROY:
                    // Destroy needs only a completed init. It also clears status_running, so a
                    // later STOP reports "not running".
                    if (status_inited) {
                        applet.setVisible(false);
                        applet.destroy();
                        status_running = false; status_destroyed = true;
                        showStatus("Applet destroyed.");
                    } else { showStatus("Destroy: applet not stopped."); }
                    break;
                  case APPLET_SHOW_DOCUMENT:
                    {
                        // The target is mapped to a viewport id before rendering, so the document
                        // loads in the frame the applet asked for, relative to its own document.
                        String mappedTarget = mapViewportName(evt.targetFrame);
                        pilot.renderContent(evt.url.toString(), null, mappedTarget);
                    }
                    break;
                  case APPLET_LOADING_COMPLETED:
                    showStatus("Applet Loading Completed");
                    break;
                }
            } catch (Exception ex) {
                if (Debug.ex) Debug.ex(ex);
            } catch (Throwable t) {
                if (Debug.ex) Debug.ex(t);
            }
        }
    }
    /**
     * Resolves names relative to the parent of the applet's viewport, which holds the applet's
     * document. "_self" maps to that viewport's id. "_parent" maps to its parent's id, or to its
     * own id when it has no parent. A null name counts as "_self". Without a viewport or parent,
     * the name is returned unchanged.
     */
    private final String mapViewportName(String targetName)
    {
        if(targetName==null) targetName="_self";
        Viewport viewport = pilot.getPilotViewport();
        if(viewport==null) return targetName;
        viewport = viewport.getParent();
        if(viewport==null) return targetName;

        if(targetName.equals("_self"))
        {
            return viewport.getId();
        }
        if(targetName.equals("_parent"))
        {
            if(viewport.getParent()!=null) viewport = viewport.getParent();
            return viewport.getId();
        }

        // we don't support _top and _blank
        return targetName;
    }

    /**
     * Hides the applet before calling stop and clears status_running, so a later START calls
     * applet.start again.
     */
    private void stopApplet() {
        if (status_running) {
            applet.setVisible(false);
            applet.stop(); 
            status_running = false; 
            showStatus("Applet stopped.");
        } else { showStatus("Stop: applet not running."); }
    }

    /**
     * Makes at most two loading passes. A ClassNotFoundException on the first pass retries with
     * the document's directory as the code base; any other failure disposes the viewer. The
     * finally clause queues LOADING_COMPLETED on every exit from the inner try, including the
     * break and the continue.
     */
    private void runLoader() {
            if (status_loaded) return;
            int                appletRepairAttempt = 0;
            // Clears flags left over from earlier runs, so getNextEvent does not treat the new
            // load as already disposed.
            status_disposed = status_destroyed = false;
        repairAttempt:
            while (appletRepairAttempt < 2) {
                try { initAppletClassLoader(getCodeBase(),
                        paramList!=null?(String)paramList.get("archive"):null); }
                catch (java.io.IOException e) {
                    status_disposed = true;
                    showStatus("Error: IO Error creating ClassLoader");
                    queueEvent(APPLET_LOADING_COMPLETED);
                    return;
                }

                // Turns a path into a class name. For example, "pkg/Foo.class" becomes "pkg.Foo"
                // and "a/B.java" becomes "a.B".
                if (apname == null)
                    status_disposed = true;
                else if (apname.endsWith(".class"))
                    apname = apname.substring(0, apname.length()-6).replace('/', '.');
                else if (apname.endsWith(".java"))
                    apname = apname.substring(0, apname.length()-5).replace('/', '.');
                else
                    apname = apname.substring(0, apname.length()).replace('/', '.');
                try {
                    Class appletClass = loader.loadClass(apname);
                    applet = (Applet)appletClass.newInstance();
                    notifyAboutAppletCreation();
                    // Thread.interrupted also clears the interrupt flag. An interrupt during
                    // construction counts as a kill: the instance is dropped, and the pass ends at
                    // the final return below.
                    if (Thread.interrupted()) {
                        status_disposed = true;
                        applet = null;
                        showStatus("killed");
                    } else {
                        break repairAttempt;
                    }
                } catch (java.lang.ClassNotFoundException cnfe) {
                    // The counter is incremented before the switch, so only the first
                    // ClassNotFoundException retries and the second gives up.
                    switch (++appletRepairAttempt) {
                    case 1:
                        // retry once with the document's directory as code base
                        appletCodeBase = docBase;
                        String path=appletCodeBase.getFile();
                        if (!path.endsWith("/")) {
                            int slash=path.lastIndexOf('/');
                            if (slash>=0) {
                                path=path.substring(0,slash+1);
                                try {appletCodeBase = new URL(appletCodeBase,path);}
                                catch (Exception ee) {if (Debug.ex) Debug.ex(ee);}
                            }
                        }
                        // Cleared so that the next pass builds or finds a loader for the new code
                        // base.
                        loader = null;
                        continue repairAttempt;
                    default:
                        status_disposed = true;
                        showStatus("load: class "+apname+" not found");
                        return;
                    }
                } catch (Exception e) {
                    if (Debug.ex) Debug.ex(e);
                    status_disposed = true;
                    showStatus("load: error loading "+apname);
                    return;
                } catch (ThreadDeath de) {
                    if (Debug.ex) Debug.ex(de);
                    status_disposed = true;
                    showStatus("load: killed");
                    return;
                } catch (Throwable t) {
                    if (Debug.ex) Debug.ex(t);
                    status_disposed = true;
                    showStatus("load: error: "+t.getMessage());
                    return;
                } finally {
                    queueEvent(APPLET_LOADING_COMPLETED);
                }
                // Reached only after an interrupted construction; a successful load leaves the
                // loop through the labelled break instead.
                return;
            }
            // The stub is set only on a created instance. status_loaded lets INIT proceed and
            // makes any later runLoader call return at once.
            applet.setStub(this);
            status_loaded = true;
    }

    private void notifyAboutAppletCreation()
    {
        // Looks up the document element holding this viewport and, when it is an applet element,
        // gives it the new applet instance.
        Viewport appletViewport = pilot.getPilotViewport();
        ice.pilots.html4.DElement holder = ice.pilots.html4.DElement.getEmbeddedViewHolder(appletViewport);

        if(holder instanceof ice.pilots.html4.DAppletElement)
        {
            ice.pilots.html4.DAppletElement applet_elem = (ice.pilots.html4.DAppletElement)holder;
	
            if(applet_elem!=null) applet_elem.setApplet(applet);

        }
    }

    private void initAppletClassLoader(URL codebase, String archives) throws java.io.IOException {
        synchronized (loaderAccessLock) {
            URL[] urls = null;
            if (archives != null) {
                Vector urlList = new Vector();
                StringTokenizer st = new StringTokenizer(archives, " \t\n\r,");
                while (st.hasMoreTokens()) {
                    String loc = st.nextToken();
                    URL archiveUrl = pilot.getUrlMaster().newURL(codebase, loc);
                    if (archiveUrl != null) {
                        urlList.addElement(archiveUrl);
                    }
                }
                urls = new URL[urlList.size() + 1];
                urlList.copyInto(urls);
            }
            if (urls == null) {
                urls = new URL[1];
            }
            urls[urls.length-1] = codebase;
            AppletViewer another;
            // Reusing a loader means applets with identical URL lists share loaded classes and
            // their static state.
            if ((another=searchForCodeBase(urls))!=null) {
                loader      = another.loader;
                loader_urls = another.loader_urls;
                streams     = another.streams;     // shared with other applets from same codebase!
                if (Debug.trace) {
                    Viewport oAppletViewport = another.pilot.getPilotViewport();
                    Debug.trace("Reusing "+loader+" from "+oAppletViewport);
                }
            } else {
                loader      = pilot.getStorm().getURLClassLoaderFactory().createURLClassLoader(urls);
                loader_urls = urls;
                if (Debug.trace) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("New loader: "); sb.append(loader);
                    for (int i=0; i!=urls.length; i++) {
                        sb.append('\n'); sb.append("\turls[");
                        sb.append(i); sb.append("]="); sb.append(urls[i]);
                    }
                    Debug.trace(sb.toString());
                }                
            }
        }
    }

    /**
     * Scans every pilot instance from last to first, skipping this pilot and viewers without a
     * loader, and returns the first with an identical URL list.
     */
    private AppletViewer searchForCodeBase(URL[] urls) {
        Vector appletPilots = new Vector();
        pilot.getAllPilotInstances(appletPilots);
        for (int i=appletPilots.size()-1; i>=0; i--) {
            ThePilot p = (ThePilot)appletPilots.elementAt(i);
            if (p!=pilot && p.viewer!=null && p.viewer.loader_urls!=null &&
                sameUrlArrays(urls, p.viewer.loader_urls)) return p.viewer;
        }
        return null;
    }

    /**
     * Order matters: the same URLs in a different order do not match. URL.equals may resolve host
     * names to compare them.
     */
    private static boolean sameUrlArrays(URL[] us1, URL[] us2) {
        if (us1.length!=us2.length) return false;
        for (int i=us1.length-1; i>=0; i--) {
            if (!us1[i].equals(us2[i])) return false;
        }
        return true;
    }

    private synchronized void stopLoading() {
        showStatus("Interrupting applet loader thread");
    }

    /**
     * Ignored once the applet is initialized. Names are trimmed and lowercased, so " Width " is
     * stored as "width" and matches getParameter's lowercased lookup.
     */
    void addParam(String name, String value) {
        if (status_inited) return;
        paramList.put(name.trim().toLowerCase(), value);
    }

    private boolean need_validate = true;
    private boolean in_resize = false;

    private void doResize() {
    }

    void setTargetFrame(String target) { baseTargetFrame = target; }

    public boolean isActive()                           { return status_running; }
    public URL getDocumentBase()                        { return docBase; }
    public URL getCodeBase()                            { return appletCodeBase; }
    /**
     * The lookup is case-insensitive only through lowercasing; non-String values come back as
     * null.
     */
    public String getParameter(String param)            { Object obj = paramList.get(param.toLowerCase());
                                                          return (obj instanceof String)?(String)obj:null; }

    public void appletResize(int width, int height) {
        if (in_resize) return;
    }

    public AppletContext   getAppletContext()           { return this; }
    /**
     * Prefers the pilot's audio callback. Without it, the code reflectively constructs
     * sun.applet.AppletAudioClip for the URL, and if that fails it returns this viewer, whose
     * play, loop and stop do nothing.
     */
    public AudioClip   getAudioClip(URL url)         { AudioClipCallback c;
                                                           if ((c=ThePilot.getAudioClipCallback())!=null) {
                                                               return c.getAudioClip(url);
                                                           } else {
        try {
            Class appletAudioClip = Class.forName("sun.applet.AppletAudioClip");
            Class[] paramTypes = new Class[1];
            paramTypes[0] = Class.forName("java.net.URL");
            java.lang.reflect.Constructor constructor = appletAudioClip.getConstructor(paramTypes);
            Object[] arg = new Object[1];
            arg[0] = url;
            AudioClip result = (AudioClip)constructor.newInstance(arg);
            return result;
        } catch (Exception ex) { 
            if (Debug.ex) Debug.ex(ex);
        }
       }
       return this;                  }

    public Image       getImage(URL url)                { Image img = null;
        // Returns null until runLoader has set up a class loader.
        if (loader != null) img = Toolkit.getDefaultToolkit().getImage(url);
        return img;         }

    /**
       Returns the applet with the specified name
     */
    public Applet getApplet(String name)                { 
      // A null name returns this viewer's own applet. Otherwise sibling viewports under the
      // document viewport are searched for a "name" viewport property equal to the name.
      if(name==null) return getAppletComponent();
      Viewport viewport = pilot.getPilotViewport();
      viewport=viewport.getParent();
      for(Enumeration children = viewport.getChildren();children.hasMoreElements();)
      {
        viewport=(Viewport)children.nextElement();
        Pilot childPilot = viewport.getPilot();
        if(childPilot==null || !(childPilot instanceof ThePilot)) continue;
        ThePilot thePilot = (ThePilot)childPilot;
        String nameProp = (String)thePilot.getViewportProperty("name");
        if(nameProp==null) continue;
        if(nameProp.equals(name))
        {
          return thePilot.getApplet();
        }
      }
      return null; 
    }

    /**
       Returns all applets of current document context
       
    */
    public Enumeration getApplets()                {
        // Collects the non-null applets of every applet pilot under the document viewport, this
        // one included.
        Vector         components = new Vector();
        Viewport viewport = pilot.getPilotViewport();
        viewport=viewport.getParent();
        for(Enumeration children = viewport.getChildren();children.hasMoreElements();)
        {
          viewport=(Viewport)children.nextElement();
          Pilot childPilot = viewport.getPilot();
          if(childPilot==null || !(childPilot instanceof ThePilot)) continue;
          ThePilot thePilot = (ThePilot)childPilot;
          Component component = thePilot.getApplet();
          if(component!=null) components.addElement(component);
        }
        return(components.elements());      }

    /**
     *
     * Requests the browser to display the document at the URL specified
     *    in the default frame.
     */
    public void showDocument(URL url)                   { showDocument(url,baseTargetFrame);      }

    /**
     *
     * Requests the browser to display the document at the URL specified
     *    in the specified frame.
     *
     * Special targets:
     *    "_self"   show in the current frame
     *    "_parent" show in the parent frame
     *    "_top"    show in the top frame
     *    "_blank"  show in a new unnamed top-level window
     *
     * This method returns immediately.  There is no guarantee when, if ever,
     * the browser will show the document.
     * "_top" and "_blank" are not supported.
     */
    public void showDocument(URL url, String target)    {
        // Queued rather than done at once, so navigation runs on the handler thread in order with
        // lifecycle events.
        queueEvent(new AppletEvent(APPLET_SHOW_DOCUMENT,url,target));
    }

    /**
     *
     * Requests the browser to display the string msg in the status bar
     */
    public void showStatus(String status)               {
        // Reports status as a "statusLine" property change with a null old value.
        pilot.firePropertyChange("statusLine",null,status);
    }

    /**
     *
     * Return the stream for the specified key or null if the stream has
     * not been defined.
     */
    public InputStream getStream(String key)            { return (InputStream)streams.get(key); }

    /**
     *
     * make key associate with stream
     */
    public void setStream(String key, InputStream input) throws IOException {
        // The buffer is one byte larger than the limit, so a completely filled buffer means the
        // stream exceeded 4096 bytes. For example, 4096 bytes are stored, but 4097 bytes fill the
        // buffer and throw IOException.
        byte[]       array = new byte[4096+1];
        int          size = 0;

        while (true) {
            int i = input.read(array, size, array.length - size);
            if (i == -1) break;
            size += i;
            if (size == array.length) {
                throw new IOException();
            }
        }

        // Trims the data to its real length. Every getStream caller gets the same
        // ByteArrayInputStream, so reads from one caller advance it for all.
        byte[] old = array;
        array = new byte[size];
        System.arraycopy(old, 0, array, 0, size);

        InputStream mis = new ByteArrayInputStream(array);
        streams.put(key, mis);
    }

    /**
     *
     * Returns the table of streams by key.
     */ 
    protected final Hashtable getStreams()
    {
      // Returns the live table, which may be shared with other viewers using the same class
      // loader.
      return streams;
    }

    public void play() {}

    // AudioClip methods; this viewer itself plays nothing.

    public void loop() {}
    public void stop() {}

    /**
     * Set by initAppletClassLoader and possibly the same instance another viewer uses.
     */
    private  ClassLoader loader = null;
    /**
     * The exact URL list the loader was built from; searchForCodeBase compares it to find a
     * reusable loader.
     */
    private  URL[]       loader_urls;

    /**
     * Static, so all viewers serialize loader lookup and creation on one lock.
     */
    private static final Object loaderAccessLock = new Object();
    private Hashtable   paramList = new Hashtable();
    private URL                docBase;
    private URL                appletCodeBase;
    /**
     * Replaced by another viewer's table when that viewer's loader is reused.
     */
    private Hashtable          streams = new Hashtable();

    /**
     * Used by showDocument(URL) when the applet gives no target.
     */
    private String             baseTargetFrame = "_self";
    private String             apname;

    private Applet             applet;
    private Container  appletPanel;
        
    /**
     * status_loaded is set by runLoader, status_inited by INIT, status_running by START and
     * cleared by STOP or DESTROY, status_destroyed by DESTROY, and status_disposed by a failed
     * load or by DISPOSE.
     */
    private boolean            status_loaded;
    private boolean            status_inited;
    private boolean            status_running;
    private boolean            status_destroyed;
    private boolean            status_disposed;

    private Thread handlerThread;
    /**
     * Guards eventQueueFirst and eventQueueLast and is the monitor the handler waits on.
     */
    private final Object       eventQueueLock = new Object();
    private AppletEvent        eventQueueFirst;
    private AppletEvent        eventQueueLast;

    ThePilot pilot;

    /**
     * Event ids used by run_handler's switch; they only need to be distinct.
     */
    private static final int APPLET_DISPOSE =			 0;
    private static final int APPLET_LOAD    =			 1;
    private static final int APPLET_INIT    =			 2;
    private static final int APPLET_START   =			 3;
    private static final int APPLET_STOP    =			 4;
    private static final int APPLET_DESTROY =			 5;
    private static final int APPLET_QUIT =			 6;
    private static final int APPLET_ERROR =                              7;
    private static final int APPLET_RESIZE =                             8;
    private static final int APPLET_LOADING_COMPLETED =                  9;
    private static final int APPLET_SHOW_DOCUMENT     =                 10;

    private Object             loadSessionTag;
}
