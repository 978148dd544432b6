package ice.pilots.html4;

import ice.storm.Viewport;

import java.util.Vector;

/**
 * The framesets of a document and the viewports of their frames, as processFrameset finds them.
 */
class FramesetData
{
    private final ThePilot pilot;
    /** the frameset elements, outermost first */
    private final Vector framesets = new Vector();
    private final Vector frames = new Vector();
    private final Vector dividers = new Vector();
    private int depth;

    FramesetData(ThePilot pilot)
    {
        this.pilot = pilot;
    }

    void beginFrameset(DElement frameset, int[] colValues, int[] colTypes, int[] rowValues,
        int[] rowTypes, FramesDivider divider)
    {
        framesets.addElement(frameset);
        if (divider != null)
            dividers.addElement(divider);
        depth++;
    }

    boolean addFramesetChild(Viewport v, FramesDivider divider)
    {
        frames.addElement(v);
        dividers.addElement(divider);
        return true;
    }

    void endFrameset()
    {
        depth--;
    }

    void updateFramesetInfo(DElement frameset, int[] cols, int[] rows)
    {
    }

    void layout(int x, int y, int w, int h)
    {
    }

    /**
     * The frames have loaded: the outermost frameset gets its load event.
     */
    void sendFramesetOnload()
    {
        if (!framesets.isEmpty()) {
            DElement fs = (DElement) framesets.elementAt(0);
            fs.doc.processEvent(13, fs);
        }
    }

    void dispose()
    {
        framesets.removeAllElements();
        frames.removeAllElements();
        dividers.removeAllElements();
    }
}
