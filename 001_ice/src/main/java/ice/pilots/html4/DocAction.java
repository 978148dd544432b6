/*
 * Defers document work to the event thread and discards it if, by the time it runs, the viewport
 * has moved to another document. The document id is captured at construction and compared in run,
 * which calls doit only on a match. Posting does nothing when the pilot has no viewport.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.Viewport;

public abstract class DocAction implements Runnable {

    private DDocument _doc;
    private Viewport _viewport;
    private int _documentId;

    public DocAction(DDocument doc) {
        _doc = doc;
        _viewport = doc.getPilot().getPilotViewport();
        if (_viewport != null) {
            _documentId = _viewport.getDocumentId();
        }
    }

    public final void run() {
        if (_documentId == _viewport.getDocumentId()) {
            doit(_doc);
        }
        else {
            if (Debug.trace) {
                Debug.trace("Old id");
            }
        }
    }

    public final void postToEventThread(long delay) {
        if (_viewport != null) {
            _doc.getPilot().getStorm().runOnEventThreadLater(this, delay);
        }
    }

    protected abstract void doit(DDocument doc);

}
