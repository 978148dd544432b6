/*
 * Scrolls and paints the document for DocView, keeping the scroll offset (sx, sy) that every
 * drawing and child placement is shifted by. Swing calls doLayout, which lays the document out at
 * the panel width, fits the scroll bars to the new document size, and then moves child controls to
 * their scrolled positions. Mouse events pass through DocView.onComponentEvent first and are
 * handled locally only if it returns true. Dragging with the scroll button pans the view, and
 * dragging with the select button extends the selection, auto-scrolling by timed DelayedScroll
 * runnables while the pointer is above or below the pane.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.ObjectBox;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Panel that is actually scrolled.
 */
class DocPanel extends JPanel {

    /**
     * Owning view; it supplies document layout, painting, scroll bars, selection and the event
     * thread scheduler.
     */
    DocView docView;

    /**
     * Scroll offset in document pixels; it is subtracted from document positions when placing
     * children and negated when painting.
     */
    int sx = 0;
    int sy = 0;
    /**
     * scroll sets these and copies them straight into sx/sy, and reflowImpl clamps both pairs
     * together, so they hold the same values.
     */
    int nsx = 0; // new sx,sy (try scroll)
    int nsy = 0;

    // which button is used for selection
    private int selectButton = 0; // 0 is left
    // which button is used for scrolling
    private int scrollButton = 1; // 1 is right

    // mouse positions valid only if a button is down
    private int scrollMouseX = -1;
    /**
     * -1 means there is no previous drag point yet, so the first drag event only records a
     * position.
     */
    private int scrollMouseY = -1;
    /**
     * -1 means no selection anchor; verifyScrollTime relies on this to stop auto-scrolling after
     * the button is released.
     */
    private int selectMouseX = -1;
    private int selectMouseY = -1;

    // how many pixels we scroll each `scrollTimeout` milliseconds
    // defaults: 14, 100
    private int scrollHeight = 14;
    /**
     * Also the base delay for each rescheduled DelayedScroll check (scrollTimeout + 10 ms).
     */
    private int scrollTimeout = 100;
    /**
     * Time of the last auto-scroll step, used to limit steps to one per scrollTimeout.
     */
    private long scrollTimestamp;
    /**
     * Y of the latest drag event; a pending DelayedScroll continues only if no newer drag has
     * changed it.
     */
    private int lastDraggedY;

    DocPanel(DocView docView) {
        this.docView = docView;
        // Enabling these events lets processEvent receive them without registered listeners.
        enableEvents( //
                AWTEvent.MOUSE_EVENT_MASK | //
                        AWTEvent.MOUSE_MOTION_EVENT_MASK | //
                        AWTEvent.KEY_EVENT_MASK | //
                        AWTEvent.FOCUS_EVENT_MASK //
        );
        // No layout manager: Movable children are positioned by scrollLightweightChildren instead.
        setLayout(null);

        scrollHeight = //
                Defs.sysPropertyInt("ice.pilots.html4." + "scrollHeight", scrollHeight);
        scrollTimeout = //
                Defs.sysPropertyInt("ice.pilots.html4." + "scrollTimeout", scrollTimeout);

        String value =
                Defs.sysProperty("ice.pilots.html4." + "selectButton");
        // The current default is passed as the fallback value for parseButton.
        selectButton = ComponentFactory.parseButton(value, selectButton);

        value = Defs.sysProperty("ice.pilots.html4." + "scrollButton");
        scrollButton = ComponentFactory.parseButton(value, scrollButton);
    }

    /**
     * Returning false delivers Tab and Shift+Tab to this panel as key events instead of moving
     * focus.
     */
    public boolean getFocusTraversalKeysEnabled() {
        return false;
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean isFocusTraversable() {
        return true;
    }

    public boolean isManagingFocus() {
        return true;
    }

    /**
     * Make the document reflow. (Document changed and possible height too).
     */
    void do_reqReflow() {
        // Deferred to the event thread with no extra delay, so a new layout pass runs after the
        // current one returns.
        docView.getPilot().getStorm().runOnEventThreadLater(new Runnable() {
            public void run() {
                DocPanel.this.revalidate();
                DocPanel.this.repaint();
            }
        }, 0);
    }

    // Moves movable children to their scrolled document positions and shows hidden ones.
    void scrollLightweightChildren() {
        // A copy: the loader adds and removes form controls while the pane paints.
        final Component[] children = getComponents();

        for (int i = 0; i < children.length; i++) {
            Component c = children[i];
            if (c != null && c instanceof JComponent) {
                if (c instanceof Movable) {
                    Movable m = (Movable) c;
                    ObjectBox box2 = m.getBox();
                    if (box2 != null) {
                        Point p = new Point(0, 0);
                        box2.findAbsolutePosition(p);
                        // The position is relative to the pane: a box at document y 500 with sy
                        // 300 is placed at y 200.
                        m.syncDom(p.x - sx, p.y - sy, box2.checkIfVisible());
                    }
                } else {
                    if (!c.isVisible()) // will not fire two events
                        c.setVisible(true);
                }
            }
        }
    }

    /**
     * In java.awt.Container.
     */
    public void doLayout() {
        // always called by swing
        if (docView.isPilotDisposed()) return;

        // The panel width is both the layout width and the x of the blue line that paintInto
        // draws.
        final int w = this.getSize().width;
        docView.mouseX = w;
        reflowImpl(docView.mouseX);
    }

    void scroll(int x, int y) {
        // DocView may veto the move, in which case offsets, children and painting stay unchanged.
        if (!docView.canScroll(x, y))
            return;
        this.nsx = x;
        this.nsy = y;

        sx = nsx;
        sy = nsy;
        scrollLightweightChildren();
        repaint();
    }

    /**
     * Called from doLayout.
     */
    void reflowImpl(int reqWidth) {
        // Layout runs first so that getDocHeight and getDocWidth below reflect the new content.
        docView.docLayout(reqWidth, this.getSize().height);

        final JScrollBar vbar = docView.vbar;
        final JScrollBar hbar = docView.hbar;

        boolean validate_req = false;
        // DocView.init creates hbar together with vbar, so checking vbar alone covers both.
        if (vbar != null && isVisible()) {
            int y = vbar.getValue();
            int maxy = docView.getDocHeight();
            int h = this.getSize().height;
            // The extent is capped at the document size and the position is pulled back so the
            // view never passes the end: with maxy 1000, h 400 and y 800, y becomes 600.
            if (h >= maxy) h = maxy;
            if (y + h >= maxy) {
                y = maxy - h;
                this.nsy = y;
                this.sy = y;
            }
            // Arguments are value, extent, minimum and maximum.
            vbar.setValues(y, h, 0, maxy);
            vbar.setBlockIncrement(h);
            vbar.setUnitIncrement(20);

            int x = hbar.getValue();
            int maxx = docView.getDocWidth();
            int w = this.getSize().width;
            if (w >= maxx) w = maxx;
            if (x + w >= maxx) {
                x = maxx - w;
                this.nsx = x;
                this.sx = x;
            }
            hbar.setValues(x, w, 0, maxx);
            hbar.setBlockIncrement(w);
            hbar.setUnitIncrement(20);

            // Showing or hiding a bar changes the panel size, so another layout is queued.
            if (maxy <= h) {
                if (vbar.isVisible()) {
                    vbar.setVisible(false);
                    validate_req = true;
                }
            } else {
                if (!vbar.isVisible()) {
                    vbar.setVisible(true);
                    validate_req = true;
                }
            }

            if (maxx <= w) {
                if (hbar.isVisible()) {
                    hbar.setVisible(false);
                    validate_req = true;
                }
            } else {
                if (!hbar.isVisible()) {
                    hbar.setVisible(true);
                    validate_req = true;
                }
            }

            if (validate_req)
                do_reqReflow();
        }
        // Post-layout work and child placement run only on a pass that did not change bar
        // visibility; otherwise the queued pass does them.
        if (!validate_req) {
            docView.docPostLayout();
            scrollLightweightChildren();
        }
    }

    /**
     * In javax.swing.JComponent.
     */
    public void paintComponent(Graphics g) {
        if (docView.isPilotDisposed()) return;

        long tt = System.currentTimeMillis();

        Rectangle r = g.getClipBounds();
        // A null clip means the whole panel is painted.
        if (r == null) {
            g.setClip(0, 0, this.getSize().width, this.getSize().height);
            r = g.getClipBounds();
        }
        paintInto(g, r);
        scrollLightweightChildren();

        tt = System.currentTimeMillis() - tt;
    }

    private void paintInto(Graphics g, Rectangle r) {
        g.setColor(Color.white);
        g.fillRect(r.x, r.y, r.width, r.height);
        // The translation and the shifted clip cover the same screen area in document coordinates;
        // with r.y 0 and sy 300, the clip starts at document y 300.
        g.translate(-sx, -sy);
        g.setClip(r.x + sx, r.y + sy, r.width, r.height);

        docView.docPaint(g);

        // Translating back paints the fixed content in panel coordinates, so it is unaffected by
        // scrolling.
        g.translate(sx, sy);
        docView.docPaintFixed(g);

        // draw mouseX line
        {
            // draw a line that separates html and wed editor for
            // visual control.
            g.setColor(Color.blue);
            final int mouseX = docView.mouseX;
            g.drawLine(mouseX, 0, mouseX, this.getSize().height);
        }
    }

    private void mouseDragged(MouseEvent e) {
        lastDraggedY = e.getY();
        // Panning moves opposite to the mouse and along the larger axis only: from (100,100) to
        // (95,80), dx is 5 and dy is 20, so dx becomes 0 and the view scrolls down 20.
        if (isButtonDown(scrollButton, e)) {
            if (scrollMouseX >= 0) {
                int dx = scrollMouseX - e.getX();
                int dy = scrollMouseY - e.getY();
                if (Math.abs(dx) > Math.abs(dy)) {
                    dy = 0;
                } else {
                    dx = 0;
                }
                docView.setScrollPosition(sx + dx, sy + dy);
            }
            scrollMouseX = e.getX();
            scrollMouseY = e.getY();
        }
        else if (isButtonDown(selectButton, e)) {
            // Once the anchor exists, a pointer below or above the pane gives scr of plus or minus
            // scrollHeight, which starts auto-scroll.
            if (selectMouseX >= 0) {

                int scr = 0;
                if (e.getY() > this.getSize().height)
                    scr = scrollHeight;
                else if (e.getY() < 0) scr = -scrollHeight;

                scrollAndSelect(scr, e.getX(), e.getY());
            } else {
                selectMouseX = e.getX();
                selectMouseY = e.getY();
            }
        }
    }

    /**
     * Holds the drag state for one delayed auto-scroll check on the event thread.
     */
    private static class DelayedScroll implements Runnable {
        private final DocPanel owner;
        private final int dragY;
        private final int selX;
        private final int scr;

        DelayedScroll(DocPanel owner, int selX, int dragY, int scr) {
            this.owner = owner;
            this.dragY = dragY;
            this.scr = scr;
            this.selX = selX;
        }

        public void run() {
            owner.verifyScrollTime(this);
        }
    }

    /**
     * The view moves at most once per scrollTimeout; the anchor's panel y is shifted by -scr
     * because the content moved under it, and the selection end is taken scr pixels beyond the
     * pointer.
     */
    private void scrollAndSelect(int scr, int ex, int ey) {
        if (scr != 0) {
            final long tmp = System.currentTimeMillis();
            if (tmp - scrollTimestamp > scrollTimeout) {
                docView.setScrollPosition(sx, sy + scr);
                scrollTimestamp = tmp;
                selectMouseY -= scr;
            }
            // One follow-up is scheduled on each call, slightly later than the timeout, so the
            // timestamp test passes when it runs and auto-scroll repeats while the pointer stays
            // outside.
            Runnable t = new DelayedScroll(this, ex, ey, scr);
            docView.getPilot().getStorm().runOnEventThreadLater(t, scrollTimeout + 10);
        }
        docView.docSetSelection(selectMouseX, selectMouseY, ex, ey + scr);
    }

    private void verifyScrollTime(DelayedScroll t) {
        // The check stops once the button is released or a newer drag event has taken over.
        if (selectMouseX != -1 && t.dragY == lastDraggedY) {
            scrollAndSelect(t.scr, t.selX, t.dragY);
        }
    }

    private void mousePressed(MouseEvent e) {
        this.requestFocus();
        if (isButtonDown(selectButton, e)) {
            docView.docClearSelection();
        }
    }

    private void mouseReleased(MouseEvent e) {
        // Releasing any button ends both panning and selection dragging.
        scrollMouseX = -1;
        selectMouseX = -1;
    }

    private void mouseExited(MouseEvent e) {
        // Only panning is reset, so a selection drag can leave the panel and keep auto-scrolling.
        scrollMouseX = -1;
    }

    private boolean isButtonDown(int whichButton, InputEvent e) {
        // A negative button number disables that action.
        if (whichButton < 0) return false;
        final int m = e.getModifiers();
        // Button 0 also counts as down when the event has no modifiers at all.
        if (whichButton == 0 && (m == 0 || (m & InputEvent.BUTTON1_MASK) != 0))
            return true;
        if (whichButton == 1 && (m & InputEvent.BUTTON3_MASK) != 0)
            return true;
        return false;
    }

    /**
     * In java.awt.Component.
     */
    protected void processEvent(AWTEvent e) {
        // DocView dispatches the DOM event first; false suppresses both Swing processing and the
        // local mouse handling.
        if (docView.onComponentEvent(this, e)) {
            super.processEvent(e);

            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    mousePressed((MouseEvent) e);
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    mouseReleased((MouseEvent) e);
                    break;
                case MouseEvent.MOUSE_EXITED:
                    mouseExited((MouseEvent) e);
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    mouseDragged((MouseEvent) e);
                    break;
                default:
                    break;
            }
        }
    }
}
