package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.Vector;

/**
 * Shows one kind of content in a viewport. StormBase creates a pilot for a content type, sets
 * its base and viewport, calls init, adds its component to the viewport, and then calls clear,
 * parse and parsingDone for each document.
 */
public abstract class Pilot
{
    StormBase base;
    Viewport viewport;

    public void init(String componentToolkitName)
    {
    }

    /**
     * The component that shows the content; added to the viewport's container.
     */
    public abstract Component createComponent();

    /**
     * Empties the pilot for a new document of contentType.
     */
    public abstract void clear(String contentType);

    public abstract void parse(ContentLoader cl) throws IOException;

    public void parsingDone()
    {
    }

    public void dispose()
    {
    }

    public void suspend()
    {
    }

    public void resume()
    {
    }

    public void onLowMemory()
    {
    }

    public void stopLoading()
    {
    }

    /**
     * true when the document has the anchor ref, so gotoRef can show it without a reload.
     */
    public boolean refExists(String ref)
    {
        return false;
    }

    public void gotoRef(String ref)
    {
    }

    /**
     * null when the pilot cannot print.
     */
    public StormPrinter createPrinter()
    {
        return null;
    }

    /**
     * What the history keeps of the document to restore it later, or null.
     */
    public Object getSnapshot()
    {
        return null;
    }

    public void applySnapshot(Object snapshot)
    {
    }

    /**
     * @param zoom 256 is 100 %
     */
    protected void setZoom(int zoom)
    {
    }

    public StormBase getStorm()
    {
        return base;
    }

    /**
     * The pane that shows the document, placed by the viewport's layout; null when the pilot's
     * component is placed as a whole.
     */
    public DocPane getDocPane()
    {
        return null;
    }

    public Viewport getPilotViewport()
    {
        return viewport;
    }

    protected String getViewportId()
    {
        return viewport.getId();
    }

    protected Container getViewportContainer()
    {
        return viewport.getContainer();
    }

    public Object getViewportProperty(String key)
    {
        return viewport.getProperty(key);
    }

    public UrlMaster getUrlMaster()
    {
        return base.getUrlMaster();
    }

    /**
     * Sends a viewport message (location, title, statusLine, hint...) to the host and listeners.
     */
    public void firePropertyChange(String name, Object oldValue, Object newValue)
    {
        base.sendViewportMessage(viewport, name, oldValue, newValue);
    }

    /**
     * Loads loc into target: "_self", "" or null is this viewport, "_parent" its parent, "_top"
     * its top viewport; "_blank" and other names go to StormBase as they are.
     */
    public void renderContent(String loc, String contentType, String target)
    {
        Viewport v = null;
        if (target == null || target.length() == 0 || target.equals("_self"))
            v = viewport;
        else if (target.equals("_parent"))
            v = (viewport.getParent() != null) ? viewport.getParent() : viewport;
        else if (target.equals("_top"))
            v = viewport.getTopParent();
        base.renderContent(loc, contentType, (v != null) ? v.getId() : target);
    }

    /**
     * All pilots of this pilot's class in the StormBase.
     */
    public void getAllPilotInstances(Vector result)
    {
        base.getAllPilotInstances(getClass(), result);
    }

    /**
     * What a script reads as name on the window of this pilot's viewport, when the window itself
     * does not know it; NOT_FOUND by default.
     */
    public Object getDynamicValueOnWindow(DynamicObject window, String name, DynEnv env)
    {
        return DynamicObject.NOT_FOUND;
    }

    /**
     * @return as DynamicObject.setDynamicValue
     */
    public int setDynamicValueOnWindow(DynamicObject window, String name, Object value, DynEnv env)
    {
        return 0;
    }

    public Object execDynamicMethodOnWindow(DynamicObject window, String name, Object[] args, DynEnv env)
    {
        return DynamicObject.NOT_FOUND;
    }

    /**
     * The document as scripts see it, or null.
     */
    public DynamicObject getDocumentObject()
    {
        return null;
    }

    /**
     * The document has been parsed and everything it waited for (applets, frames) has loaded.
     */
    public void onLoadingDone()
    {
    }

    public void viewportBecameActive()
    {
        base.setActiveViewport(viewport);
    }
}
