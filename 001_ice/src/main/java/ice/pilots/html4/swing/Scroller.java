/*
 * Scrolls a block's content with its own scroll bars: a horizontal bar at the bottom, a vertical
 * bar at the right and an inner View in the centre. On layout the scroll box is laid out for the
 * view's size and both bars are sized to the scrollable extent. When either bar moves, the
 * position is passed to the scroll box, the child controls are moved and the view is repainted.
 * The View paints the content and places its Movable children using the same offset, so painted
 * content and embedded controls stay aligned. Events in the View go to the document view first.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

class Scroller extends JPanel implements AdjustmentListener, ObjectPainter, Movable {
    private DocView docView;
    private ObjectBox box;
    private JScrollBar hbar, vbar;
    private View view;

    Scroller(DocView docView) {
	super();
	this.docView = docView;
	setLayout(new BorderLayout());
	hbar = new JScrollBar(JScrollBar.HORIZONTAL);
	vbar = new JScrollBar(JScrollBar.VERTICAL);
	view = new View(this, docView);

	add(hbar, BorderLayout.SOUTH);
	add(vbar, BorderLayout.EAST);
	add(view, BorderLayout.CENTER);

	hbar.addAdjustmentListener(this);
	vbar.addAdjustmentListener(this);
	setOpaque(false);
    }

    /**
     * The View has no layout manager, so its children get positions only from syncChildren.
     */
    Container getView() {
	return view;
    }

    public void dispose() {
	Container c = getParent();
	if (c != null)
	    c.remove(this);
    }

    public boolean getFocusTraversalKeysEnabled() {
	return false;
    }

    public boolean isFocusable() {
	return true;
    }

    public boolean isFocusTraversable() {
	return false;
    }

    public void doLayout() {
	// super runs first so that the view has its final size. For a 200x100 view over 500x300
	// content, hbar gets extent 200 and maximum 500, so its value ranges from 0 to 300. Both
	// values are reset to 0, so each layout returns to the top-left corner.
	super.doLayout();
	ScrollBox b = getScrollBox();
	if (b != null) {
	    Dimension viewDim = view.getSize();
	    b.layoutScrollable(viewDim.width, viewDim.height);
	    int maxx = b.getScrollableWidth();
	    int maxy = b.getScrollableHeight();

	    hbar.setValues(0, viewDim.width, 0, maxx);
	    vbar.setValues(0, viewDim.height, 0, maxy);
	}
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
	// Both bars share this handler and both are read each time. The children are moved even when
	// there is no scroll box.
	ScrollBox sbox = getScrollBox();
	if (sbox != null)
	    sbox.setScrollPosition(getScrollX(), getScrollY());
	view.syncChildren();
	view.repaint();
    }

    ScrollBox getScrollBox() {
	ObjectBox obox = this.getBox();
	if (obox != null) {
	    return obox.getScrollBox();
	}
	return null;
    }

    int getScrollX() {
	return hbar.getValue();
    }

    int getScrollY() {
	return vbar.getValue();
    }

    /**
     * Attaching a box does not trigger a new layout.
     */
    public void setBox(ObjectBox box) {
	this.box = box;
	docView.checkAwtTree(box, this);
    }

    public ObjectBox getBox() {
	return box;
    }

    public int getPrefWidth() {
	return getPreferredSize().width;
    }

    public int getPrefHeight() {
	return getPreferredSize().height;
    }

    public void setPainterSize(int w, int h) {
	setSize(w, h);
    }

    public void draw(Graphics g) {
    }

    public void syncDom(int x, int y, boolean visible) {
	setLocation(x, y);
	setVisible(visible);
    }

    public void onElementAttrChange(DElement elem, DAttr attr) {
    }

    /**
     * Holds the scrolled content. Painting, child placement and events all use the scroller's
     * current offset.
     */
    private static class View extends JPanel {
	private Scroller scroller;
	private DocView docView;

	View(Scroller s, DocView docView) {
	    scroller = s;
	    this.docView = docView;
	    setLayout(null);
	    // Enabling these masks makes focus, key and mouse events reach processEvent even when no
	    // listener is registered.
	    enableEvents(AWTEvent.FOCUS_EVENT_MASK |
		    AWTEvent.KEY_EVENT_MASK |
		    AWTEvent.MOUSE_EVENT_MASK |
		    AWTEvent.MOUSE_MOTION_EVENT_MASK);
	    setOpaque(false);
	}

	public void doLayout() {
	    super.doLayout();
	    syncChildren();
	}

	// moves the child components to their boxes' positions, shifted by the scroll offset
	void syncChildren() {
	    // Holding the AWT tree lock keeps the child list from changing during the loop.
	    synchronized (getTreeLock()) {
		int n = getComponentCount();
		for (int i = 0; i < n; i++) {
		    Component c = getComponent(i);
		    if (c instanceof Movable) {
			Movable movable = (Movable) c;
			ObjectBox box = movable.getBox();
			if (box != null) {
			    Point p = new Point(0, 0);
			    box.findAbsolutePosition(p);
			    // A box at absolute position (120, 400) with a scroll offset of (0, 300) is placed
			    // at (120, 100).
			    int x = p.x - scroller.getScrollX();
			    int y = p.y - scroller.getScrollY();
			    movable.syncDom(x, y, box.checkIfVisible());
			}
		    }
		}
	    }
	}
	public void paintComponent(Graphics g) {
	    ScrollBox b = scroller.getScrollBox();
	    if (b != null) {
		int sx = scroller.getScrollX();
		int sy = scroller.getScrollY();
		// Content at scroll y 300 is drawn 300 pixels higher. Translating back restores the origin
		// for any painting that follows.
		g.translate(-sx, -sy);
		b.paintScrollable(g);
		g.translate(sx, sy);
	    }
	}

	protected void processEvent(AWTEvent e) {
	    // When this returns false, the View's own handling of the event is skipped.
	    boolean def = docView.onComponentEvent(this, e);
	    if (def) {
		super.processEvent(e);
	    }
	}
    }
}
