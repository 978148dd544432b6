package ice.storm;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps for each viewport the locations it showed, with what its pilot saved of each (form
 * values, scroll position), and loads them again on back, forward and reload. Viewports are
 * named by id or name.
 */
public class PseudoHistoryManager implements HistoryManager
{
    private final StormBase base;
    /** viewport id to History */
    private final Hashtable histories = new Hashtable();

    private static class Entry
    {
        final String location;
        final Object postData;
        Object snapshot;

        Entry(ContentLoader cl)
        {
            location = cl.getLocation();
            postData = cl.getPostData();
        }
    }

    private static class History
    {
        final Vector entries = new Vector();
        int index = -1;
        /** the entry a history load goes to, until it has been loaded; current from goingSomewhere */
        Entry pending;
    }

    public PseudoHistoryManager(StormBase base)
    {
        this.base = base;
    }

    private History history(String viewportId, boolean create)
    {
        Viewport v = base.findViewportByName(viewportId);
        String id = (v != null) ? v.getId() : viewportId;
        synchronized (histories) {
            History h = (History) histories.get(id);
            if (h == null && create) {
                h = new History();
                histories.put(id, h);
            }
            return h;
        }
    }

    public void goingSomewhere(ContentLoader cl, String viewportId)
    {
        History h = history(viewportId, true);
        synchronized (h) {
            if (cl.isFromHistory()) {
                // the leaving page has been saved into its entry: now the target is current
                if (h.pending != null)
                    h.index = h.entries.indexOf(h.pending);
                return;
            }
            h.entries.setSize(h.index + 1);
            h.entries.addElement(new Entry(cl));
            h.index = h.entries.size() - 1;
        }
    }

    /**
     * Before a viewport loads another document, its pilot saves what it shows into the current
     * entry; a document loaded from the history gets that back once it is loaded.
     */
    public void propertyChange(PropertyChangeEvent ev)
    {
        if (!"contentLoading".equals(ev.getPropertyName()))
            return;
        Viewport v = (Viewport) ev.getSource();
        History h = history(v.getId(), false);
        if (h == null)
            return;
        if ("request".equals(ev.getNewValue())) {
            Pilot p = v.getPilot();
            synchronized (h) {
                if (p != null && h.index >= 0)
                    ((Entry) h.entries.elementAt(h.index)).snapshot = p.getSnapshot();
            }
            return;
        }
        ContentLoader cl = (ContentLoader) ev.getOldValue();
        if (!"end".equals(ev.getNewValue()) || cl == null || !cl.isFromHistory())
            return;
        Entry e;
        synchronized (h) {
            e = h.pending;
            h.pending = null;
        }
        if (e != null && e.snapshot != null && v.getPilot() != null)
            v.getPilot().applySnapshot(e.snapshot);
    }

    private void load(String viewportId, int delta)
    {
        History h = history(viewportId, false);
        if (h == null)
            return;
        Entry e;
        synchronized (h) {
            int i = h.index + delta;
            if (i < 0 || i >= h.entries.size())
                return;
            e = (Entry) h.entries.elementAt(i);
            h.pending = e;
        }
        ContentLoader cl = new ContentLoader(e.location, null);
        cl.setPostData(e.postData);
        cl.setFromHistory(true);
        base.renderContent(cl, viewportId);
    }

    public void reload(String viewportId)
    {
        load(viewportId, 0);
    }

    public void goBack(String viewportId)
    {
        load(viewportId, -1);
    }

    public void goForward(String viewportId)
    {
        load(viewportId, 1);
    }

    public boolean canGoBack(String viewportId)
    {
        History h = history(viewportId, false);
        return h != null && h.index > 0;
    }

    public boolean canGoForward(String viewportId)
    {
        History h = history(viewportId, false);
        return h != null && h.index + 1 < h.entries.size();
    }
}
