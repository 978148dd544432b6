/*
 * Displays a document that DocView lays out and paints, through an offscreen image that is copied
 * to the screen. The panel keeps two scroll offsets. The requested one (nsx, nsy) is set by scroll
 * and reflowImpl, and the painted one (sx, sy) catches up in paint, reflowImpl or showChildren.
 * While scrolling, child components are hidden, and showChildren later moves them to their boxes'
 * new positions. Mouse drags either scroll the view or extend a selection, and a delayed
 * ScrollTimer keeps auto-scrolling while the pointer stays above or below the panel.
 */
package ice.pilots.html4.awt;

import ice.debug.Debug;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.FocusManager;
import ice.pilots.html4.ObjectBox;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

class DocPanel extends Panel {
    private DocView docView;
    
    /**
     * Painted offset (sx, sy) and requested offset (nsx, nsy); paint copies screen pixels by their
     * difference before it sets them equal.
     */
    int sx = 0, sy = 0;
    int nsx = 0, nsy = 0;
    
    private Image offscreenBuffer = null;
    boolean reflow_req = false;    
    private boolean clear_req = false;
    private boolean childrenHidden = false;
    
    /**
     * Pixels scrolled per auto-scroll step while selecting outside the panel (default 14), and the
     * minimum milliseconds between such steps (default 100).
     */
    private int scrollHeight;    
    private int scrollTimeout;
    
    
    /**
     * Width passed to reflowImpl by doLayout, and the x of the blue line drawn in paintInto.
     */
    private int mouseX = 1;    
    private int lastDraggedY;
    private boolean mouse_dragged = false;
    
    /**
     * Drag anchors in panel coordinates; -1 means no drag is in progress, so the next drag event
     * only records an anchor.
     */
    private int scrollMouseX = -1, scrollMouseY = -1;
    private int selectMouseX = -1, selectMouseY = -1;    
    private int selectButton = 0;
    private int scrollButton = 1;
    
    private boolean reclaimFocusOnScroll = false;
    
    /**
     * Time of the last scroll or auto-scroll step; showChildren uses it to delay, and
     * scrollAndSelect uses it to rate-limit.
     */
    private long scrollTimestamp = 0;
    
    DocPanel(DocView docView) {
        this.docView = docView;
        this.enableEvents(
            AWTEvent.FOCUS_EVENT_MASK |
            AWTEvent.KEY_EVENT_MASK |
            AWTEvent.MOUSE_EVENT_MASK | 
            AWTEvent.MOUSE_MOTION_EVENT_MASK
        );
        this.setLayout(null);
        
        scrollHeight = Defs.sysPropertyInt("ice.pilots.html4.scrollHeight", 14);
        scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout", 100);
        
        reclaimFocusOnScroll = Defs.sysPropertyBoolean(
            "ice.pilots.html4.awt.reclaimFocus"
        );
        
        String value;
        
        value = Defs.sysProperty("ice.pilots.html4.selectButton");
        selectButton = ComponentFactory.parseButton(value, selectButton);
        
        value = Defs.sysProperty("ice.pilots.html4.scrollButton");
        scrollButton = ComponentFactory.parseButton(value, scrollButton);
    }
    
    public boolean isFocusTraversable() {
        return true;
    }
    
    /**
     * Children start hidden, so they never show at a stale place; showChildren makes them visible
     * when it syncs them with their boxes.
     */
    public Component add(Component c) {
        c.setVisible(false);
        super.add(c);
        return c;
    }
    
    public void removeNotify() {
        if(offscreenBuffer != null) {
            offscreenBuffer.flush();
            offscreenBuffer = null;
        }
        super.removeNotify();
    }
    
    /**
     * The childrenHidden flag makes this run once per scroll burst, until showChildren clears the
     * flag.
     */
    private void hideChildren() {
        synchronized(getTreeLock()) {
            if(childrenHidden)
                return;
            childrenHidden = true;
            int n = this.getComponentCount();
            for(int i = 0; i < n; i++) {
                Component c = this.getComponent(i);
                if(c.isVisible())
                    c.setVisible(false);
            }
        }
    }
    
    void showChildren() {
        long time = System.currentTimeMillis();
        // Within repaintTimeout of a scroll the children stay hidden, and the flag stays set for a
        // later call.
        if(time - scrollTimestamp < docView.repaintTimeout)
            return; // just scrolled - should repaint again
        
        synchronized(getTreeLock()) {
            if(!childrenHidden)
                return;
            childrenHidden = false;
            int n = this.getComponentCount();
            for(int i = 0; i < n; i++) {
                Component c = this.getComponent(i);
                if(c instanceof Movable) {
                    Movable movable = (Movable) c;
                    ObjectBox box = movable.getBox();
                    if(box != null) {
                        Point p = new Point(0, 0);
                        box.findAbsolutePosition(p);
                        // The box's absolute document position minus the painted offset gives
                        // viewport coordinates; a box at y=500 with sy=300 lands at y=200.
                        movable.syncDom(p.x - sx, p.y - sy, box.checkIfVisible());
                    }
                }
            }
        }
        if(reclaimFocusOnScroll) {            
            FocusManager fm = docView.getPilot().getView().getFocusManager();
            if(!fm.requestFocus())
                requestFocus();
        }
        // Tells paint that children were placed during this paint, so it does not call
        // showChildren again.
        childrenValidated = true;
    }
    
    
    public void doLayout() {
        if(docView.isPilotDisposed()) return;
        Dimension sz = getSize();
        int w = sz.width;
        int h = sz.height;
        // A buffer of the old size is dropped here, and paint creates one of the new size on
        // demand.
        if(offscreenBuffer != null) {
            if(offscreenBuffer.getWidth(null) != w ||
                    offscreenBuffer.getHeight(null) != h) {
                offscreenBuffer.flush();
                offscreenBuffer = null;
            }
        }
        
        if(!mouse_dragged)
            mouseX = w;
        reflowImpl(mouseX);
    }
    
    void scroll(int x, int y) {
        if(docView.canScroll(x, y)) {
            nsx = x;
            nsy = y;
            
            // Children are hidden before the repaint, so they do not stay at their old place while
            // the content moves under them.
            hideChildren();
            repaint();
            scrollTimestamp = System.currentTimeMillis();
            docView.postShowChildren(this);
        }
    }
    
    public void setBounds(int x, int y, int w, int h) {
        // Negative sizes are clamped to zero after being traced.
        if(w < 0 || h < 0) {
            if(Debug.trace) Debug.trace("Error: negative dimension: w=" + w + " h=" + h);
            if(w < 0) w = 0;
            if(h < 0) h = 0;
        }
        super.setBounds(x, y, w, h);
    }
    
    void reflowImpl(int reqWidth) {
        // A layout failure is only logged, so the scrollbars and child positions below are still
        // updated.
        try {
            docView.docLayout(reqWidth, getSize().height);
        } catch(Exception ex) {
            if(Debug.ex) {
                Debug.ex(ex);
            }
            if(Debug.trace) {
                Debug.trace("Layout exception: " + ex);
            }
        }
        
        Scrollbar vbar = docView.vbar;
        Scrollbar hbar = docView.hbar;
        
        if(vbar != null && isVisible()) {
            int x, y, maxx, maxy, w, h;
            y = vbar.getValue();
            maxy = docView.getDocHeight();
            h = getSize().height;
            // The visible amount cannot exceed the document. If the value plus the visible amount
            // reaches the end, the value is pulled back, and both offsets follow. Example:
            // document 1000, panel 400, value 700 gives y=600.
            if(h >= maxy) {
                h = maxy;
            }
            if(y + h >= maxy) {
                y = maxy - h;
                nsy = y;
                sy = y;
            }
            vbar.setValues(y, h, 0, maxy);
            vbar.setBlockIncrement(h);
            vbar.setUnitIncrement(20);
            
            x = hbar.getValue();
            maxx = docView.getDocWidth();
            w = getSize().width;
            if(w >= maxx) {
                w = maxx;
            }
            if(x + w >= maxx) {
                x = maxx - w;
                nsx = x;
                sx = x;
            }
            hbar.setValues(x, w, 0, maxx);
            hbar.setBlockIncrement(w);
            hbar.setUnitIncrement(20);
            
            boolean changed = false;
            
            // A scrollbar is shown only when the document exceeds the panel in that direction. The
            // parent is revalidated only on a change, because toggling a bar changes the space
            // left for this panel.
            if(maxy <= h) {
                if(vbar.isVisible()) {
                    vbar.setVisible(false);
                    changed = true;
                }
            } else {
                if(!vbar.isVisible()) {
                    vbar.setVisible(true);
                    changed = true;
                }
            }
            
            if(maxx <= w) {
                if(hbar.isVisible()) {
                    hbar.setVisible(false);
                    changed = true;
                }
            } else {
                if(!hbar.isVisible()) {
                    hbar.setVisible(true);
                    changed = true;
                }
            }
            
            if(changed) {
                getParent().validate();
            }
        }
        
        docView.docPostLayout();
        // After a reflow the painted offset equals the requested one, so the next paint redraws
        // fully without copying.
        sx = nsx;
        sy = nsy;
        // Forcing the flag and clearing the timestamp makes showChildren reposition children now,
        // even if a scroll just happened.
        childrenHidden = true;
        scrollTimestamp = 0;
        showChildren();
    }
    
    /**
     * Overridden so AWT does not clear the background before paint; the buffer covers the whole
     * area.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    boolean preventOptimisedPaintOnce = false;
    
    public void paint(Graphics g) {
        
        if(docView.isPilotDisposed()) return;
        
        {
            
            if(!docView.doesAutoRepaint()) return;
            if(g == null)
                return;
            
            Rectangle r = g.getClipBounds();
            Dimension sz = getSize();
            if(r != null) {
                // A clip entirely outside the panel needs no drawing.
                if(r.x >= sz.width
                        || r.y >= sz.height
                        || r.x + r.width < 0 || r.y + r.height < 0) {
                    return;
                }
            }
            
            Graphics gg = null;
            if(offscreenBuffer == null) {
                try {
                    offscreenBuffer = createImage(sz.width, sz.height);
                } catch(Exception ex) {
                    return;
                }
            }
            gg = offscreenBuffer.getGraphics();
            if(gg == null) {
                if(offscreenBuffer != null) {
                    offscreenBuffer.flush();
                }
                offscreenBuffer = null;
                return;
            }
            
            // Fast path: with no fixed boxes, a change on at most one axis and a full-size clip,
            // the pixels already on screen are moved by the scroll delta. Only the exposed strip
            // is then repainted. Fixed boxes disable it, because they must not move with the
            // content.
            if(!preventOptimisedPaintOnce 
                    && !docView.docContainsFixedBoxes() 
                    && (nsx == sx || nsy == sy)) {
                
                if(r == null || r.width == sz.width && r.height == sz.height) {
                    // Example: sy=100, nsy=70. The content shifts down 30 pixels, rows 0 to h-30
                    // are copied to y=30, and only the top 30 rows are clipped for repainting. A
                    // delta of at least the panel size copies nothing, and the whole panel is
                    // repainted.
                    if(nsy < sy) {
                        // vertical
                        if(sy - nsy < sz.height) {
                            g.copyArea(0, 0, sz.width, sz.height - (sy - nsy), 0, sy - nsy);
                            g.setClip(0, 0, sz.width, sy - nsy);
                        }
                    } else if(nsy > sy) {
                        // vertical reversed
                        if(nsy - sy < sz.height) {
                            g.copyArea(0, nsy - sy, sz.width, sz.height - (nsy - sy), 0, sy - nsy);
                            g.setClip(0, sz.height - (nsy - sy), sz.width, nsy - sy);
                        }
                    } else if(nsx < sx) {
                        // horizontal
                        if(sx - nsx < sz.width) {
                            g.copyArea(0, 0, sz.width - (sx - nsx), sz.height, sx - nsx, 0);
                            g.setClip(0, 0, sx - nsx, sz.height);
                        }
                    } else if(nsx > sx) {
                        // horizontal reversed
                        if(nsx - sx < sz.width) {
                            g.copyArea(nsx - sx, 0, sz.width - (nsx - sx), sz.height, sx - nsx, 0);
                            g.setClip(sz.width - (nsx - sx), 0, nsx - sx, sz.height);
                        }
                    }
                    // The narrowed clip becomes the area painted into the buffer and copied to the
                    // screen.
                    r = g.getClipBounds();
                    sy = nsy;
                    sx = nsx;
                }
            } else {
                sx = nsx;
                sy = nsy;
            }
            if(r == null) {
                g.setClip(0, 0, sz.width, sz.height);
                r = g.getClipBounds();
            }
            
            gg.setClip(r);            
            
            // Reset so paint can tell whether paintInto caused showChildren to run.
            childrenValidated = false;            
            paintInto(gg, r);                                                
            
            if(!childrenValidated) {
                // call showChildren() asap after rendering
                childrenHidden = true;
                showChildren();
            }

            gg.dispose();
            
            if(offscreenBuffer != null) {
                // Only the clipped rectangle of the buffer is copied, so pixels moved by copyArea
                // outside it stay on screen.
                g.drawImage(offscreenBuffer, r.x, r.y,
                    r.x+r.width, r.y+r.height,
                    r.x, r.y, r.x+r.width, r.y+r.height,
                    null
                );
            }
            
            // One-shot flag: setting it skips the fast path for exactly one paint.
            preventOptimisedPaintOnce = false;
        }
    }
    
    private void paintInto(Graphics g, Rectangle r) {
        
        // Document content is drawn in document coordinates. The clip is moved by the same offset
        // so it still covers the viewport rectangle r.
        g.translate(-sx, -sy);
        g.setClip(r.x + sx, r.y + sy, r.width, r.height);
        
        docView.docPaint(g);
        // Translation is undone before fixed boxes, which are painted in viewport coordinates.
        g.translate(sx, sy);
        docView.docPaintFixed(g);
        
        g.setColor(Color.blue);
        g.drawLine(mouseX, 0, mouseX, getSize().height);
    }
    
    /**
     * A button value of 0 matches button 1, or no modifiers at all. A value of 1 matches button 3.
     * Negative values never match, which disables that action.
     */
    private boolean isButtonDown(int whichButton, InputEvent e) {
        if(whichButton < 0)
            return false;
        int m = e.getModifiers();
        if(whichButton == 0 &&
                (m == 0 || (m & InputEvent.BUTTON1_MASK) != 0))
            return true;
        if(whichButton == 1 &&
                (m & InputEvent.BUTTON3_MASK) != 0)
            return true;
        return false;
    }
    
    private void mouseDragged(MouseEvent e) {
        
        lastDraggedY = e.getY();
        
        // Scroll-drag moves only along the axis of larger movement. Example: anchor (100,100) and
        // event (95,130) give dx=5, dy=-30, so dx becomes 0 and the view scrolls to nsy-30.
        if(isButtonDown(scrollButton, e)) {
            if(scrollMouseX >= 0) {
                int dx = scrollMouseX - e.getX();
                int dy = scrollMouseY - e.getY();
                if(Math.abs(dx) > Math.abs(dy))
                    dy = 0;
                else
                    dx = 0;
                
                docView.setScrollPosition(nsx + dx, nsy + dy);
            }
            scrollMouseX = e.getX();
            scrollMouseY = e.getY();
        } else if(isButtonDown(selectButton, e)) {
            
            if(selectMouseX >= 0) {
                int scr = 0;
                // Above or below the panel, each step scrolls by scrollHeight in that direction;
                // inside the panel it only extends the selection.
                if(e.getY() > getSize().height) {
                    scr = scrollHeight;
                } else if(e.getY() < 0) {
                    scr = -scrollHeight;
                }
                scrollAndSelect(scr, e.getX(), e.getY());
            } else {
                selectMouseX = e.getX();
                selectMouseY = e.getY();
            }
        }
    }
    
    /**
     * Remembers the drag position and scroll step of one auto-scroll attempt, so the event thread
     * can repeat it later.
     */
    private static class ScrollTimer implements Runnable {
        final DocPanel owner;
        final int dragY;
        final int selX;
        final int scr;
        
        ScrollTimer(DocPanel owner, int selX, int dragY, int scr) {
            this.owner = owner;
            this.dragY = dragY;
            this.scr = scr;
            this.selX = selX;
        }
        
        public void run() {
            owner.verifyScrollTime(this);
        }
        
    }
    
    private void scrollAndSelect(int scr, int ex, int ey) {
        if(scr != 0) {
            long tmp = System.currentTimeMillis();
            // Scroll steps are rate-limited by scrollTimeout. After scrolling by scr, the viewport
            // anchor moves by -scr, so it stays on the same document content.
            if(tmp - scrollTimestamp > scrollTimeout) {
                docView.setScrollPosition(nsx, nsy + scr);
                scrollTimestamp = tmp;
                selectMouseY -= scr;
            }
            Runnable t = new ScrollTimer(this, ex, ey, scr);
            // Scheduled slightly after scrollTimeout, so the repeat passes the rate-limit check
            // above.
            docView.getPilot().getStorm().runOnEventThreadLater(t, scrollTimeout + 10);
        }
        // The selection end is offset by scr so it reaches the content just scrolled into view.
        docView.docSetSelection(selectMouseX, selectMouseY, ex, ey + scr);
    }
    
    
    void verifyScrollTime(ScrollTimer t) {
        // The timer repeats only while a selection drag is active and no newer drag event came in.
        // A newer drag already scheduled its own timer, and a release sets selectMouseX to -1.
        if(selectMouseX != -1 && t.dragY == lastDraggedY) {
            scrollAndSelect(t.scr, t.selX, t.dragY);
        }
    }
    
    private void mousePressed(MouseEvent e) {
        
        requestFocus();
        
        // Pressing the selection button starts a fresh selection, so the old one is cleared.
        if(isButtonDown(selectButton, e))
            docView.docClearSelection();
    }
    
    private void mouseReleased(MouseEvent e) {
        mouse_dragged = false;
        scrollMouseX = -1;
        selectMouseX = -1;
    }
    
    /**
     * Only the scroll anchor is reset; the selection anchor stays, so selection and auto-scroll
     * continue outside the panel.
     */
    private void mouseExited(MouseEvent e) {
        mouse_dragged = false;
        scrollMouseX = -1;
    }
    
    private boolean childrenValidated;
    
    protected void processEvent(AWTEvent e) {
        // DocView may consume the event first. Then the event goes to no listeners and no drag
        // handling here.
        if(!docView.onComponentEvent(this, e))
            return;
        super.processEvent(e);
        switch(e.getID()) {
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
