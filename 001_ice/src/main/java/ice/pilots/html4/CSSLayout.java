package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The layout of a document: the tree of boxes made from the document with the styles of its
 * matcher (BlockBox for blocks and list items, with a marker box before each item, InlineBox for
 * inline elements, TextBox for text, BreakBox for br), their size at a width, their painting and
 * the hit testing of events. The pane that shows it (docPane) asks for layout and paint; the
 * document asks for a new layout when it changes (refresh).
 */
class CSSLayout
{
    /** collect garbage whenever a document is cleared (ice.pilots.html4.forceGC) */
    static boolean forceGC = ice.util.Defs.booleanProperty("ice.pilots.html4.forceGC");

    /** the dynamic style slots and their pseudo-classes */
    private static final String[] DYNAMIC = { null, "hover", "active", null, "focus" };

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
    /** the styles of :hover, :active and :focus by node, by slot */
    Hashtable dynamicStyles = new Hashtable();
    /** the positioned boxes, in the order of the document */
    final Vector positioned = new Vector();

    private FocusManager focusManager;
    private int zoom = 256;
    private int width, height;
    private boolean printBack;
    private boolean built;
    private String waitForRef;
    private int presetScrollPos = -1;
    private DNode hovered;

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
        // The boxes are taken away under the lock that layout and paint hold, and disposed on the
        // event thread: disposing takes components away from the pane.
        final CSSBox old;
        final Vector outOfFlow = new Vector();
        synchronized (this) {
            old = topBox;
            topBox = null;
            for (int i = 0; i < positioned.size(); i++) {
                if (((PositionedBox) positioned.elementAt(i)).css.position != 125)
                    outOfFlow.addElement(positioned.elementAt(i));
            }
            positioned.removeAllElements();
            dropBoxes();
            built = false;
            selection = new Selection();
            somethingSelected = false;
            hovered = null;
            width = height = 0;
        }
        doc.pilot.getStorm().runOnEventThreadLater(new Runnable() {
            public void run()
            {
                if (old != null)
                    old.dispose();
                for (int i = 0; i < outOfFlow.size(); i++)
                    ((CSSBox) outOfFlow.elementAt(i)).dispose();
            }
        }, 0);
    }

// building
    /**
     * Makes the boxes of the document, with the styles it has now.
     */
    private void dropBoxes()
    {
        if (topBox != null)
            topBox.dispose();
        topBox = null;
        boxList.removeAllElements();
        for (int i = 0; i < positioned.size(); i++) {
            if (((PositionedBox) positioned.elementAt(i)).css.position != 125)
                ((CSSBox) positioned.elementAt(i)).dispose();
        }
        positioned.removeAllElements();
        substBoxes.clear();
        dynamicStyles.clear();
        matcher.reset();
    }

    private void build()
    {
        dropBoxes();
        built = true;
        DElement html = doc.getDocumentDElement();
        if (html == null || doc.isFrameset)
            return;
        CSSAttribs css = matcher.computeStyle(html, null, zoom, null);
        css.display = 41;
        BlockBox root = new BlockBox(html, css, this, (byte) 0);
        html.hack_box = root;
        boxList.addElement(root);
        topBox = root;
        if (css.background_image instanceof String)
            root.loadBackgroundImage(doc);
        buildChildren(html, root, css);
    }

    private void buildChildren(DNode n, CSSBox parentBox, CSSAttribs parentCss)
    {
        int item = 0;
        for (DNode c = n.first; c != null; c = c.next) {
            if (c instanceof DTextNode) {
                DTextNode t = (DTextNode) c;
                if (t.text.length == 0 || isTablePart(parentBox))
                    continue;
                TextBox tb = new TextBox(t, this);
                tb.css = parentCss;
                boxList.addElement(tb);
                parentBox = parentBox.addChild(tb);
                continue;
            }
            if (!(c instanceof DElement))
                continue;
            DElement e = (DElement) c;
            e.hack_box = null;
            CSSAttribs css = matcher.computeStyle(e, parentCss, zoom, null);
            if (css.display == 8 || css.display == 52 || css.display == 53)
                continue;
            byte dynamic = dynamicStyles(e, css);
            // floats, boxes out of the flow, breaks that clear and table parts outside their table
            // are blocks
            boolean outOfFlow = css.position == 126 || css.position == 6;
            boolean floating = (css.do_floats & (CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT)) != 0 && !outOfFlow;
            if (floating)
                css.position = 124;
            if (floating || outOfFlow || (e.tagId == 14 && (css.do_floats & (CSSAttribs.FLOATS_CLEAR_LEFT | CSSAttribs.FLOATS_CLEAR_RIGHT)) != 0) || !fitsTable(css.display, parentBox))
                css.display = 41;
            CSSBox box = newBox(e, css, dynamic);
            CSSBox scroll = scrollBox(e, css, box);
            e.hack_box = box;
            boxList.addElement(box);
            if (css.background_image instanceof String)
                ((scroll != null) ? scroll : box).loadBackgroundImage(doc);
            if (css.position == 125 && box.getType() != 1 && box instanceof InlineBox) {
                // an inline box is moved where it is painted
                ((InlineBox) box).relX = (css.left != CSSAttribs.AUTO) ? css.left : (css.right != CSSAttribs.AUTO) ? -css.right : 0;
                ((InlineBox) box).relY = (css.top != CSSAttribs.AUTO) ? css.top : (css.bottom != CSSAttribs.AUTO) ? -css.bottom : 0;
            }
            CSSBox flowBox = (scroll != null) ? scroll : box;
            if (floating)
                flowBox = new FloatBox(flowBox, css, this);
            if (outOfFlow || (css.position == 125 && box.getType() == 1)) {
                flowBox = new PositionedBox((scroll != null) ? scroll : box, this);
                positioned.addElement(flowBox);
            }
            if (outOfFlow)
                flowBox.setParentBox(parentBox);
            else
                parentBox = parentBox.addChild(flowBox);
            if (css.display == 42 && box instanceof BlockBox)
                ((BlockBox) box).markerBefore = marker(e, css, ++item);
            ObjectPainter painter = (e.isReplacedElement() || e.tagId == 94) ? doc.pilot.objectPool.getNodePainter(e) : null;
            if (painter != null) {
                CSSAttribs ocss = new CSSAttribs(sdata, css);
                ocss.width = css.width;
                ocss.height = css.height;
                ocss.percentage_flag |= css.percentage_flag & (CSSAttribs.PERCENTAGE_WIDTH | CSSAttribs.PERCENTAGE_HEIGHT);
                ObjectBox object = new ObjectBox(e, ocss, this, painter);
                e.hack_box.addChild(object);
                initObjectBox(object, painter);
            } else if (e.tagId != 14) {
                buildChildren(e, e.hack_box, css);
            }
        }
    }

    /**
     * For a block with overflow: scroll and a size, with a pane that has scrollers: the scroll box
     * that holds box as its content, with a scroller of the pane; else null.
     */
    private ScrollBox scrollBox(DElement e, CSSAttribs css, CSSBox box)
    {
        if ((css.misc & CSSAttribs.MISC_OVERFLOW_SCROLL) == 0 || docPane == null || css.display != 41
            || (css.width == CSSAttribs.AUTO && css.height == CSSAttribs.AUTO))
            return null;
        ObjectPainter scroller = docPane.createScroller();
        if (scroller == null)
            return null;
        ScrollBox scroll = new ScrollBox(e, css, this);
        // the content has the padding; the border and background are the scroll box's
        CSSAttribs content = new CSSAttribs(sdata, css);
        content.display = 41;
        content.padding_top = css.padding_top;
        content.padding_right = css.padding_right;
        content.padding_bottom = css.padding_bottom;
        content.padding_left = css.padding_left;
        box.css = content;
        scroll.setContent(box);
        ObjectBox object = new ObjectBox(e, new CSSAttribs(sdata, css), this, scroller);
        scroll.setObjectBox(object);
        initObjectBox(object, scroller);
        return scroll;
    }

    private CSSBox newBox(DElement e, CSSAttribs css, byte dynamic)
    {
        if (e.tagId == 15 && css.display == 40)
            return new ButtonBox(e, css, this, dynamic);
        switch (css.display) {
        case 46:
        case 47:
            return new TableBox(e, css, this, dynamic);
        case 48:
        case 49:
        case 50:
            return new TableRowGroupBox(e, css, this);
        case 54:
            return new TableCellBox(e, css, this, dynamic);
        case 41:
        case 42:
        case 51:
        case 55:
            return new BlockBox(e, css, this, dynamic);
        default:
            return (e.tagId == 14) ? (CSSBox) new BreakBox(e, css, this) : new InlineBox(e, css, this, dynamic);
        }
    }

    /**
     * A table's box, a row group's or a row's, which hold no text.
     */
    private static boolean isTablePart(CSSBox b)
    {
        return b instanceof TableBox || b instanceof TableRowGroupBox
            || (b.css != null && b.css.display == 51 && !(b instanceof TableCellBox));
    }

    /**
     * Whether a box of this display goes into parent: row groups and captions into a table,
     * rows into a group or table, cells into a row.
     */
    private static boolean fitsTable(int display, CSSBox parent)
    {
        if (display >= 48 && display <= 50 || display == 55)
            return parent instanceof TableBox;
        if (display == 51)
            return parent instanceof TableBox || parent instanceof TableRowGroupBox;
        if (display == 54)
            return isTablePart(parent) && !(parent instanceof TableBox) && !(parent instanceof TableRowGroupBox);
        return true;
    }

    /**
     * The styles of e in the dynamic pseudo-classes that its rules name; the flag of the box.
     */
    private byte dynamicStyles(DElement e, CSSAttribs css)
    {
        CSSAttribs[] styles = null;
        for (int slot = 1; slot < DYNAMIC.length; slot++) {
            if (DYNAMIC[slot] == null || !matcher.hasDynamicRules(e, DYNAMIC[slot]))
                continue;
            if (styles == null) {
                styles = new CSSAttribs[DYNAMIC.length];
                styles[0] = css;
            }
            styles[slot] = matcher.computeStyle(e, parentStyle(e), zoom, DYNAMIC[slot]);
        }
        if (styles == null)
            return 0;
        dynamicStyles.put(e, styles);
        return 1;
    }

    private static CSSAttribs parentStyle(DElement e)
    {
        return (e.parent instanceof DElement && ((DElement) e.parent).hack_box != null)
            ? ((DElement) e.parent).hack_box.css : null;
    }

    /**
     * The marker of a list item: a bullet, or the item's number.
     */
    private BlockBox marker(DElement e, CSSAttribs css, int number)
    {
        if (css.listStyleType == 48)
            return null;
        CSSAttribs mcss = new CSSAttribs(sdata, css);
        mcss.display = 41;
        BlockBox m = new BlockBox(e, mcss, this, (byte) 0);
        if (css.listStyleType == 49) {
            TextBox t = new TextBox(new DTextNode(doc, number + ". ", true), this);
            t.css = mcss;
            m.addChild(t);
        } else {
            m.addChild(new BulletBox(e, mcss, css.listStyleType, this));
        }
        return m;
    }

// layout
    /**
     * Lays the document out at the pane's width w.
     */
    synchronized void layout(int w, int h)
    {
        if (!built)
            build();
        if (topBox == null) {
            width = w;
            height = 0;
            return;
        }
        clearMeasures(topBox);
        topBox.calcMinMaxWidths();
        topBox.ox = topBox.oy = 0;
        topBox.layout(w, h, new FloatManager(0, w));
        width = Math.max(w, topBox.width);
        height = topBox.oy + topBox.height;
        for (int i = 0; i < positioned.size(); i++) {
            PositionedBox p = (PositionedBox) positioned.elementAt(i);
            clearMeasures(p);
            CSSBox b = p.parentBox;
            while (b != null && !(b instanceof PositionedBox))
                b = b.parentBox;
            if (p.css.position == 6 && docPane != null)
                p.place(0, 0, docPane.getPaneWidth(), docPane.getPaneHeight());
            else if (b == null || p.css.position == 6)
                p.place(0, 0, w, h);
            else
                p.place(((PositionedBox) b).box.ox, ((PositionedBox) b).box.oy, ((PositionedBox) b).box.width, ((PositionedBox) b).box.height);
            if (p.css.position == 126)
                height = Math.max(height, p.box.oy + p.box.height);
        }
    }

    /**
     * Boxes keep their measures until the layout changes (a new width keeps them).
     */
    private void clearMeasures(CSSBox b)
    {
        b.minWidth = 0;
        if (b instanceof BlockBox && ((BlockBox) b).markerBefore != null)
            clearMeasures(((BlockBox) b).markerBefore);
        for (CSSBox c = b.getFirstChild(); c != null; c = c.next)
            clearMeasures(c);
    }

    /**
     * After the layout: the pilot hears of it, and a waiting anchor or scroll position is
     * shown.
     */
    void postLayout()
    {
        if (docPane != null) {
            if (waitForRef != null) {
                int y = getRefPos(waitForRef);
                if (y >= 0) {
                    docPane.setScrollPosition(0, y);
                    waitForRef = null;
                }
            } else if (presetScrollPos >= 0) {
                docPane.setScrollPosition(0, presetScrollPos);
                presetScrollPos = -1;
            }
        }
        doc.pilot.onLayoutEnd();
    }

    void validateLayout()
    {
        refresh();
    }

    /**
     * The document changed: its boxes are made again, and the pane lays it out and paints it.
     */
    void refresh()
    {
        built = false;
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

// anchors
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
        DElement e = findAnchor(doc, ref);
        if (e == null || topBox == null)
            return -1;
        for (DNode n = e; n != null; n = n.parent) {
            if (n instanceof DElement && ((DElement) n).hack_box != null) {
                Point p = new Point();
                ((DElement) n).hack_box.findAbsolutePosition(p);
                return Math.max(0, p.y);
            }
        }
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
        if (!(n instanceof DElement))
            return null;
        CSSBox b = ((DElement) n).hack_box;
        CSSBox subst = (b == null) ? null : (CSSBox) substBoxes.get(b);
        return (subst != null) ? subst : b;
    }

    /**
     * The style of box in a dynamic slot (1 :hover, 2 :active, 4 :focus), or null.
     */
    CSSAttribs getDynamicStyle(InlineBox box, int slot)
    {
        CSSAttribs[] styles = (CSSAttribs[]) dynamicStyles.get(box.getDomNode());
        return (styles == null || slot >= styles.length) ? null : styles[slot];
    }

// events
    /**
     * Finds the target of a mouse event at its document position (the element whose box is hit;
     * for key events the focused element, else the body) and dispatches it. Moving the mouse
     * onto another element sends mouseout and mouseover first.
     */
    void handleEvent(DOMUIEvent ev)
    {
        DNode target = ev.target;
        boolean mouse = ev.typeId >= 1 && ev.typeId <= 7;
        Point rv = new Point();
        if (mouse && topBox != null) {
            CSSBox b = getBoxAt(ev.getClientX(), ev.getClientY(), rv);
            DNode n = (b == null) ? null : b.getDomNode();
            if (n instanceof DTextNode)
                n = n.parent;
            if (n instanceof DImageElement && ((DImageElement) n).getArea(rv.x, rv.y) != null)
                n = ((DImageElement) n).getArea(rv.x, rv.y);
            if (n != null)
                target = n;
        }
        if (target == null && focusManager != null && !mouse)
            target = focusManager.getFocusedElement();
        if (target == null)
            target = (doc.getDBody() != null) ? doc.getDBody() : doc;
        ev.target = target;
        ev.posX = rv.x;
        ev.posY = rv.y;
        if (ev.typeId == 6 && target != hovered) {
            DNode old = hovered;
            hovered = target;
            if (old != null)
                dispatch((DOMUIEvent) doc.createDOMEvent(7, old), ev);
            dispatch((DOMUIEvent) doc.createDOMEvent(5, target), ev);
        }
        doc.processEvent(ev);
        applyDynamicStyle(target, ev.typeId);
        CSSBox b = findCSSBox(target);
        if (docPane != null && mouse && b != null && b.css != null)
            docPane.setCursor(b.css.cursor >= 0 ? b.css.cursor : java.awt.Cursor.DEFAULT_CURSOR);
    }

    private void dispatch(DOMUIEvent e, DOMUIEvent from)
    {
        e.setClientCoords(from.getClientX(), from.getClientY(), 0, 0);
        e.setScreenCoords(from.getScreenX(), from.getScreenY());
        e.setRelatedTarget(from.target);
        doc.processEvent(e);
        applyDynamicStyle(e.target, e.typeId);
    }

    void applyDynamicStyle(DNode n, int typeId)
    {
        for (; n != null; n = n.parent) {
            CSSBox b = findCSSBox(n);
            if (b != null && b.dynamic != 0)
                b.applyDynamicStyle(typeId);
        }
    }

// selection
    void clearSelection()
    {
        if (somethingSelected && docPane != null)
            docPane.reqRepaint();
        selection = new Selection();
        somethingSelected = false;
    }

    /**
     * Selects the text between the points (x1, y1) and (x2, y2) of the pane, scrolled by
     * (sx, sy).
     */
    void setSelection(int x1, int y1, int x2, int y2, int sx, int sy)
    {
        if (topBox == null)
            return;
        Point r1 = new Point(), r2 = new Point();
        CSSBox b1 = getBoxAt(x1 + sx, y1 + sy, r1);
        CSSBox b2 = getBoxAt(x2 + sx, y2 + sy, r2);
        if (!(b1 instanceof TextBox) || !(b2 instanceof TextBox))
            return;
        Selection s = new Selection();
        s.startContainer = b1.getDomNode();
        s.endContainer = b2.getDomNode();
        s.startOffset = ((TextBox) b1).getCharacterIndex(r1.x, true);
        s.endOffset = ((TextBox) b2).getCharacterIndex(r2.x, false);
        selection = s;
        somethingSelected = true;
        if (docPane != null)
            docPane.reqRepaint();
    }

    /**
     * The box at the document position (x, y): in the topmost positioned box there, else in the
     * flow.
     */
    CSSBox getBoxAt(int x, int y, Point rv)
    {
        PositionedBox[] layers = layers();
        for (int i = layers.length; i-- > 0;) {
            CSSBox b = layers[i].box;
            int bx = x, by = y;
            if (b.css.position == 6 && docPane != null) {
                bx -= docPane.getScrollX();
                by -= docPane.getScrollY();
            }
            if (bx >= b.ox && bx < b.ox + b.width && by >= b.oy && by < b.oy + b.height)
                return b.getBoxAt(bx - b.ox, by - b.oy, rv);
        }
        CSSBox top = topBox;
        return (top == null) ? null : top.getBoxAt(x, y, rv);
    }

// painting
    boolean containsFixedBoxes()
    {
        for (int i = 0; i < positioned.size(); i++) {
            if (((PositionedBox) positioned.elementAt(i)).css.position == 6)
                return true;
        }
        return false;
    }

    /**
     * The positioned boxes in the order they are painted: by z-index, then in document order.
     */
    private PositionedBox[] layers()
    {
        PositionedBox[] a = new PositionedBox[positioned.size()];
        positioned.copyInto(a);
        for (int i = 1; i < a.length; i++) {
            PositionedBox p = a[i];
            int j = i;
            for (; j > 0 && a[j - 1].css.z_index > p.css.z_index; j--)
                a[j] = a[j - 1];
            a[j] = p;
        }
        return a;
    }

    private void paintLayers(Graphics g, boolean fixed)
    {
        PositionedBox[] layers = layers();
        for (int i = 0; i < layers.length; i++) {
            CSSBox b = layers[i].box;
            if ((b.css.position == 6) == fixed)
                outlinePainter.drawBox(g, b, b.ox, b.oy);
        }
    }

    /**
     * Paints the page background (the root's, or else the body's) and the boxes.
     */
    synchronized void paint(Graphics g)
    {
        if (topBox == null)
            return;
        Rectangle clip = g.getClipBounds();
        if (clip == null)
            clip = new Rectangle(0, 0, width, height);
        int w = Math.max(width, clip.x + clip.width), h = Math.max(height, clip.y + clip.height);
        topBox.paintBackground(g, clip, 0, 0, w, h, 0);
        outlinePainter.rectangles.removeAllElements();
        outlinePainter.drawBox(g, topBox, topBox.ox, topBox.oy);
        paintLayers(g, false);
        // the outlines of the text whose style has one (the focused link's)
        g.setColor(Color.black);
        for (int i = 0; i < outlinePainter.rectangles.size(); i++) {
            Rectangle r = (Rectangle) outlinePainter.rectangles.elementAt(i);
            CSSUtil.drawStyledLine(g, r.x, r.y, r.x + r.width - 1, r.y, 148, 1);
            CSSUtil.drawStyledLine(g, r.x, r.y + r.height - 1, r.x + r.width - 1, r.y + r.height - 1, 148, 1);
            CSSUtil.drawStyledLine(g, r.x, r.y, r.x, r.y + r.height - 1, 148, 1);
            CSSUtil.drawStyledLine(g, r.x + r.width - 1, r.y, r.x + r.width - 1, r.y + r.height - 1, 148, 1);
        }
    }

    synchronized void paintFixed(Graphics g)
    {
        if (topBox != null)
            paintLayers(g, true);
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
