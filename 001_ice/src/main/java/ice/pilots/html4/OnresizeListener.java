package ice.pilots.html4;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Sends the resize event of a frameset when its container changes size.
 */
class OnresizeListener extends ComponentAdapter
{
    private final DElement frameset;
    private final DDocument doc;

    OnresizeListener(DElement frameset, DDocument doc)
    {
        this.frameset = frameset;
        this.doc = doc;
    }

    public void componentResized(ComponentEvent e)
    {
        doc.processEvent(24, frameset);
    }
}
