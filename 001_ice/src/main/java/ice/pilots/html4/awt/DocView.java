/*
 * Builds the AWT side of the document pane: init puts the doc panel in a border-layout root panel,
 * with a vertical and a horizontal scroll bar unless bars are turned off. Scrolling comes from the
 * bars or from setScrollPosition and goes to docPanel.scroll, and getScrollX and getScrollY read
 * the doc panel's nsx and nsy back. Repaint requests set preventOptimisedPaintOnce before
 * repainting the doc panel. The panel's mouse, key and focus events reach onComponentEvent, which
 * turns them into DOM UI events. init must run before the other methods, which use docPanel and
 * rootPanel with no check.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.storm.ViewportLayoutManager;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * AWT view of the document: a root panel with the scrolled doc panel and the scroll bars. It
 * turns the panel's events into DOM events. Form controls and scrolling boxes have no AWT
 * components: the document shows them as their boxes only.
 */
final class DocView extends DocPaneXml implements AdjustmentListener {

    TheFactory factory;

    // the root panel, with the doc panel and the scroll bars
    private Panel rootPanel;

    /**
     * Both null when the bars are off; the code checks only vbar and counts on hbar existing with
     * it.
     */
    Scrollbar vbar;
    Scrollbar hbar;

    DocPanel docPanel;

    /** how long after scrolling the children of the doc panel are shown again, in ms */
    long repaintTimeout = 200;

    private boolean autoRepaint = true;
    /**
     * Whether the vertical bar is on the east side; updateScrollbars moves it for right-to-left
     * text.
     */
    private boolean scrollbarEast = true;

    DocView(TheFactory factory) {
        this.factory = factory;
    }

    protected void init(int scrollbars) {
        docPanel = new DocPanel(this);
        // Keyboard focus traversal skips the root panel itself.
        rootPanel = new Panel(new BorderLayout()) {
            public boolean isFocusTraversable() {
                return false;
            }
        };
        rootPanel.add(docPanel, BorderLayout.CENTER);
        // scroll mode 2 and the property false give no bars, else both
        if (scrollbars != 2 && Defs.sysPropertyBoolean("ice.pilots.html4.scrollbars", true)) {
            vbar = new Scrollbar(Scrollbar.VERTICAL);
            hbar = new Scrollbar(Scrollbar.HORIZONTAL);
            rootPanel.add(vbar, BorderLayout.EAST);
            rootPanel.add(hbar, BorderLayout.SOUTH);
            vbar.addAdjustmentListener(this);
            hbar.addAdjustmentListener(this);
        }
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Both bars are read whichever one moved, so the other axis keeps its position.
        docPanel.scroll(hbar.getValue(), vbar.getValue());
    }

    /**
     * Shows the doc panel's children once scrolling has paused for repaintTimeout.
     */
    void postShowChildren(final DocPanel p) {
        getPilot().getStorm().runOnEventThreadLater(new Runnable() {
            public void run() {
                p.showChildren();
            }
        }, repaintTimeout);
    }

    public void updateScrollbars(boolean isRTL) {
        // Nothing to do with no bars, or when the bar is already on the wanted side: west for
        // right-to-left, east otherwise.
        if (vbar == null || isRTL != scrollbarEast)
            return;
        rootPanel.remove(vbar);
        rootPanel.add(vbar, isRTL ? BorderLayout.WEST : BorderLayout.EAST);
        scrollbarEast = !isRTL;
        // The root panel is laid out again with the bar on its new side.
        rootPanel.validate();
    }

    public int getScrollX() {
        // reqClear sets nsx and nsy to 0, together with sx and sy.
        return docPanel.nsx;
    }

    public int getScrollY() {
        return docPanel.nsy;
    }

    public int getPaneWidth() {
        // The pane size is the doc panel's, without the scroll bars.
        return docPanel.getSize().width;
    }

    public int getPaneHeight() {
        return docPanel.getSize().height;
    }

    /**
     * Clamped to the document; the bars follow.
     */
    public void setScrollPosition(int x, int y) {
        // With a maximum of 500, a request for 800 scrolls to 500, and one for -10 to 0.
        x = Math.max(0, Math.min(x, getScrollMaxX()));
        y = Math.max(0, Math.min(y, getScrollMaxY()));
        if (vbar != null) {
            hbar.setValue(x);
            vbar.setValue(y);
        }
        docPanel.scroll(x, y);
    }

    protected void setPaneBounds(int x, int y, int w, int h) {
        // The root panel, bars included, takes the bounds.
        rootPanel.setBounds(x, y, w, h);
    }

    protected void revalidate() {
        // The doc panel is invalidated so that validating the root panel lays it out again before
        // the repaint.
        docPanel.invalidate();
        rootPanel.validate();
        docPanel.preventOptimisedPaintOnce = true;
        docPanel.repaint();
    }

    public void reqRepaint() {
        docPanel.preventOptimisedPaintOnce = true;
        docPanel.repaint();
    }

    /**
     * Repaints the given document area, in panel coordinates.
     */
    public void reqRepaint(int x, int y, int w, int h) {
        docPanel.preventOptimisedPaintOnce = true;
        // The area is turned from document to panel coordinates by taking off the scroll position:
        // y 300 with scrollY 200 repaints from panel y 100.
        docPanel.repaint(x - getScrollX(), y - getScrollY(), w, h);
    }

    public void reqClear() {
        // Every child component of the doc panel goes, and both scroll positions and the bars
        // return to 0.
        docPanel.removeAll();
        docPanel.sx = docPanel.sy = docPanel.nsx = docPanel.nsy = 0;
        if (vbar != null) {
            vbar.setValue(0);
            hbar.setValue(0);
        }
    }

    public void setAutoRepaint(boolean flag) {
        autoRepaint = flag;
    }

    public boolean doesAutoRepaint() {
        return autoRepaint;
    }

    public void setCursor(int type) {
        Cursor c = Cursor.getPredefinedCursor(type);
        if (c != docPanel.getCursor())
            docPanel.setCursor(c);
    }

    public Image createImage(int w, int h) {
        return rootPanel.createImage(w, h);
    }

    protected Component getPaneComponent() {
        return rootPanel;
    }

    protected ObjectPainter createFormControl(DElement e) {
        return null;
    }

    protected ObjectPainter createScroller() {
        return null;
    }

    protected Container createEmbeddedContainer(EmbeddedObject obj, Component child) {
        // The container lays out its one child with a ViewportLayoutManager of the object, starts
        // at the object's preferred size and becomes a child of the doc panel.
        Container c = new EmbeddedObjectContainer(obj);
        c.setLayout(new ViewportLayoutManager(obj));
        c.setSize(obj.getPrefWidth(), obj.getPrefHeight());
        c.add(child);
        docPanel.add(c);
        return c;
    }

    protected Component createFramesDividerComponent() {
        Panel p = new Panel();
        // Frame dividers are plain light grey panels.
        p.setBackground(new Color(200, 200, 200));
        return p;
    }

    protected void checkAwtTree(ObjectBox obox, Component c) {
        // A component is added to the doc panel again only when it has a box and a different
        // parent.
        if (obox != null && c.getParent() != docPanel)
            docPanel.add(c);
    }

    /**
     * The events of the doc panel go to the document; false stops their own handling.
     */
    boolean onComponentEvent(Component source, AWTEvent event) {
        // When checkDocumentId fails, nothing reaches the document and false is returned.
        if (!checkDocumentId())
            return false;
        int id = event.getID();
        if (MouseEvent.MOUSE_FIRST <= id && id <= MouseEvent.MOUSE_LAST) {
            MouseEvent e = (MouseEvent) event;
            // DOM types: 3 pressed, 4 released, 5 entered, 6 moved or dragged, 7 exited; clicks
            // and wheel events get -1 and keep their own handling with no DOM event.
            int type = (id == MouseEvent.MOUSE_PRESSED) ? 3 : (id == MouseEvent.MOUSE_RELEASED) ? 4
                : (id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED) ? 6
                : (id == MouseEvent.MOUSE_ENTERED) ? 5 : (id == MouseEvent.MOUSE_EXITED) ? 7 : -1;
            if (type < 0)
                return true;
            DOMUIEvent uie = createDomUIEvent(type);
            // Client coordinates go with the doc panel's offsets sx and sy.
            uie.setClientCoords(e.getX(), e.getY(), docPanel.sx, docPanel.sy);
            // getLocationOnScreen needs a component that is showing, so screen coordinates are set
            // only then.
            if (source.isShowing()) {
                Point p = source.getLocationOnScreen();
                uie.setScreenCoords(p.x + e.getX(), p.y + e.getY());
            }
            return uiEvent(uie, e, null);
        }
        // Key events go on to processAwtKeyEvent, which decides the result.
        if (KeyEvent.KEY_FIRST <= id && id <= KeyEvent.KEY_LAST)
            return processAwtKeyEvent(source, (KeyEvent) event, null);
        if (id == FocusEvent.FOCUS_GAINED)
            notifyFocusGain();
        else if (id == FocusEvent.FOCUS_LOST)
            notifyFocusLost();
        // Focus and any other events keep their own handling.
        return true;
    }

    protected void onNodeSelectCall(DNode node) {
    }

    protected void onNodeBlurEvent(DOMUIEvent event, DNode node) {
    }

    protected void onNodeFocusEvent(DOMUIEvent event, DNode node) {
        // When a node gets focus, AWT focus moves to its painter if the painter is a component.
        ObjectPainter painter = getNodePainter(node);
        if (painter instanceof Component)
            ((Component) painter).requestFocus();
    }

    /**
     * Holds the component of an embedded viewport over the document, at its box.
     */
    static class EmbeddedObjectContainer extends Panel implements Movable {
        private final EmbeddedObject obj;

        EmbeddedObjectContainer(EmbeddedObject obj) {
            this.obj = obj;
        }

        public ObjectBox getBox() {
            return obj.getBox();
        }

        /**
         * Moves the container to (x, y) in the doc panel and shows or hides it.
         */
        public void syncDom(int x, int y, boolean visible) {
            setLocation(x, y);
            setVisible(visible);
        }
    }
}
