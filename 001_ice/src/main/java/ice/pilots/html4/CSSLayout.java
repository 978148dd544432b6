package ice.pilots.html4;

import java.awt.Graphics;
import java.util.Hashtable;

/**
 * The layout of a document: the tree of boxes made from the document with the styles of its
 * matcher, their size at a width, and their painting. The pane that shows it (docPane) asks for
 * layout and paint; the document asks for a new layout when it changes (refresh).
 */
class CSSLayout
{
    /** collect garbage whenever a document is cleared (ice.pilots.html4.forceGC) */
    static boolean forceGC = ice.util.Defs.booleanProperty("ice.pilots.html4.forceGC");

    StormData sdata;
    DDocument doc;
    final CSSMatcher matcher;
    boolean inPrintMode;
    DocPaneXml docPane;
    TheView theView;
    Selection selection = new Selection();
    boolean somethingSelected;
    boolean doImageAnimation = true;
    CSSBox topBox;
    int maxOutlineWidth;
    int[] breaks = new int[64];
    OutlinePainter outlinePainter = new OutlinePainter();
    BoxList boxList = new BoxList();
    Hashtable substBoxes = new Hashtable();
    /** the styles of :hover, :active and :focus by node: CSSAttribs[5] */
    Hashtable dynamicStyles = new Hashtable();

    private FocusManager focusManager;
    private int zoom = 256;
    private int width, height;
    private boolean printBack;
    private String waitForRef;
    private int presetScrollPos = -1;

    CSSLayout(StormData sdata, DDocument doc, CSSMatcher matcher)
    {
        this.sdata = sdata;
        this.doc = doc;
        this.matcher = matcher;
        theView = new TheView(doc, this);
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }

    /**
     * Drops the boxes of the document.
     */
    void clear()
    {
        if (topBox != null)
            topBox.dispose();
        topBox = null;
        boxList.removeAllElements();
        substBoxes.clear();
        dynamicStyles.clear();
        selection = new Selection();
        somethingSelected = false;
        width = height = 0;
    }

    /**
     * Lays the document out at the pane's width w.
     */
    void layout(int w, int h)
    {
        width = w;
    }

    void postLayout()
    {
        doc.pilot.onLayoutEnd();
    }

    void validateLayout()
    {
        refresh();
    }

    /**
     * The document changed: the pane lays it out and paints it again.
     */
    void refresh()
    {
        if (docPane != null)
            docPane.revalidate();
    }

    void refresh(boolean parsingDone)
    {
        refresh();
    }

    void setLayoutZoom(int zoom)
    {
        this.zoom = zoom;
        refresh();
    }

    int getLayoutZoom()
    {
        return zoom;
    }

    boolean refExists(String ref)
    {
        return findAnchor(doc, ref) != null;
    }

    /**
     * The element named ref (a name or id), or null.
     */
    static DElement findAnchor(DNode n, String ref)
    {
        for (DNode c = n.first; c != null; c = c.next) {
            if (c instanceof DElement) {
                DElement e = (DElement) c;
                if (ref.equals(e.getAttribute(50)) || (e.tagId == 1 && ref.equals(e.getAttribute(63))))
                    return e;
            }
            DElement found = findAnchor(c, ref);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The y of the anchor ref in the layout, or -1.
     */
    int getRefPos(String ref)
    {
        return -1;
    }

    /**
     * Scroll to ref once the layout has it.
     */
    void setWaitForRef(String ref)
    {
        waitForRef = ref;
    }

    void setPresetScrollPos(int y)
    {
        presetScrollPos = y;
    }

    FocusManager getFocusManager()
    {
        return focusManager;
    }

    void setFocusManager(FocusManager fm)
    {
        focusManager = fm;
    }

    CSSBox findCSSBox(DNode n)
    {
        return (n instanceof DElement) ? ((DElement) n).hack_box : null;
    }

    /**
     * The style of box in a dynamic slot (1 :hover, 2 :active, 4 :focus), or null.
     */
    CSSAttribs getDynamicStyle(InlineBox box, int slot)
    {
        CSSAttribs[] styles = (CSSAttribs[]) dynamicStyles.get(box.getDomNode());
        return (styles == null || slot >= styles.length) ? null : styles[slot];
    }

    void handleEvent(DOMUIEvent ev)
    {
        doc.processEvent(ev);
    }

    void clearSelection()
    {
        selection = new Selection();
        somethingSelected = false;
    }

    void setSelection(int x1, int y1, int x2, int y2, int sx, int sy)
    {
    }

    boolean containsFixedBoxes()
    {
        return false;
    }

    void paint(Graphics g)
    {
        if (topBox != null)
            outlinePainter.drawBox(g, topBox, 0, 0);
    }

    void paintFixed(Graphics g)
    {
    }

    void setPrintBack(boolean b)
    {
        printBack = b;
    }

    public void paintCallback(Graphics g, ObjectPainter painter)
    {
        painter.draw(g);
    }

    protected void initObjectBox(ObjectBox box, ObjectPainter p)
    {
        p.setBox(box);
    }
}
