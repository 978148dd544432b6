package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

public class TheView implements AbstractView  {

    private DDocument doc;
    CSSLayout cssLayout;

    TheView(DDocument doc, CSSLayout cssLayout) {
        this.doc = doc;
        this.cssLayout = cssLayout;
    }

    public void reqReflow() {
        cssLayout.refresh();
    }

    public DocumentView getDocument() {
        return doc;
    }

    public DocPane getDocPane() {
        return cssLayout.docPane;
    }

    public FocusManager getFocusManager() {
	return cssLayout.getFocusManager();
    }

    public int getWidth() {
        return cssLayout.getWidth();
    }

    public int getHeight() {
        return cssLayout.getHeight();
    }

    public void setZoom(int z) {
	cssLayout.setLayoutZoom(z);
    }
    public int getZoom() {
	return cssLayout.getLayoutZoom();
    }

    int getViewWidth() {
        return getDocPane().getPaneWidth();
    }

    int getViewHeight() {
        return getDocPane().getPaneHeight();
    }

    public void findBoundingBox(DNode e, Rectangle r) {
        // Nodes with name id 6 are measured by DAreaElement itself, not by a CSS box.
        if (e.getNameId() == 6) {
            ((DAreaElement)e).findBoundingBox(r);
            return;
        }
        CSSBox b = cssLayout.findCSSBox(e);
        if (b != null) {
            b.findBoundingBox(r);
        }
    }

    public ObjectPainter getNodePainter(DNode node) {
        CSSBox b = cssLayout.findCSSBox(node);
        if (b != null) {
	    // Handle one level of descent into an inline,
            // returning its first painter.
            if (b instanceof InlineBox) {
		InlineBox ibox = (InlineBox)b;
                // Only direct children of the inline are checked. If none is an ObjectBox, b ends
                // as null and null is returned.
                for (b = ibox.first; b != null; b = b.next) {
                    if (b instanceof ObjectBox) {
                        ObjectBox obox = (ObjectBox)b;
                        return obox.getObjectPainter();
                    }
                }
            }
            // An ObjectBox found directly gives its own painter.
            if (b instanceof ObjectBox) {
                return ((ObjectBox)b).getObjectPainter();
            }
        }
        return null;
    }

    /**
     * Return the GUI component for a given element.
     * Returns null if no GUI object is attached to the passed element.
     */
    public static Object getToolkitComponent(DNode node) {
	ThePilot pilot = node.doc.getPilot();
	if (pilot != null) {
	    ObjectPainter painter = pilot.getView().getNodePainter(node);
	    // Only painters that are AWT components are returned; anything else gives null.
	    if (painter instanceof Component) {
		return painter;
	    }
	}
	return null;
    }

    public ObjectPainter getNodeScroller(DNode node) {
	CSSBox b = cssLayout.findCSSBox(node);
	// Walks up to the nearest enclosing ScrollBox.
	while (b != null) {
	    if (b instanceof ScrollBox) {
		ScrollBox sbox = (ScrollBox)b;
		ObjectBox sobox = sbox.getObjectBox();
		return sobox.getObjectPainter();
	    }
	    b = b.parentBox;
	}
	return null;
    }


    /**
     * Return the containing positioned, body or table cell
     * element of the given node, used to translate its absolute
     * position into an offset from the parent.
     */
    DElement getOffsetParent(DNode n) {
	CSSBox b = cssLayout.findCSSBox(n);
	if (b!=null) {
	    b = b.parentBox;
	    // The search starts at the parent box. It gives up with null at the first box that has no
	    // element.
	    while (b != null) {
		DElement e = b.element;
		if (e==null) {
		    return null;
		}
		if (b instanceof PositionedBox || e.tagId == 13) {
		    return e;
		}
		if (e.tagId == 79 || e.tagId ==  81) {
		    return e;
		}
		b = b.parentBox;
	    }
	}
	return null;
    }

    int getOffsetLeft(DNode n) {
        return getOffsetLeftOrTop(n, true);
    }
    int getOffsetTop(DNode n) {
        return getOffsetLeftOrTop(n, false);
    }

    private int getOffsetLeftOrTop(DNode n, boolean left) {
	int offset=0;
	Rectangle r = new Rectangle();
	findBoundingBox2(n, r);
	if (left) {
	    offset=r.x;
	} else {
	    offset=r.y;
	}
	// make the offset relative to the offset parent, unless it is the body
	DElement op = getOffsetParent(n);
	// The second findBoundingBox2 call overwrites r, so the node's offset must be read first. A
	// node at x 150 inside a parent at x 100 gets 50.
	if (op !=null && op.tagId != 13) {
	    findBoundingBox2(op, r);
	    if (left) {
		offset-=r.x;
	    } else {
		offset-=r.y;
	    }
	}
	return offset;
    }

    /**
     * Like findBoundingBox, but falls back to the view size for
     * the body and to a default size when no box exists.
     */
    void findBoundingBox2(DNode e, Rectangle r) {
	if (e.getNameId() == 6) {
	    ((DAreaElement)e).findBoundingBox(r);
	    return;
	}
	CSSBox b = cssLayout.findCSSBox(e);
	if (b != null) {
	    b.findBoundingBox(r);
	}
	else if (e.tagId == 13) {
	    r.width = getViewWidth();
	    r.height = getViewHeight();
	}
	else {
	    // With no box, only the size is set, and x and y keep what the caller passed.
	    r.width = 108;
	    r.height = 24;
	}
    }

    public void findPosition(DNode e, Point p) {
        CSSBox b = cssLayout.findCSSBox(e);
        if (b != null) {
            b.findAbsolutePosition(p);
        }
    }

    void processFocusCall(DElement e) {
	if (e.isFocusable()) {
	    FocusManager fm = getFocusManager();
	    if (fm != null) {
		fm.setFocusedBox(e);
	    }
	}
    }

    void processBlurCall(DNode node) {
	FocusManager fm = getFocusManager();
	if (fm != null) {
	    fm.setFocusedBox(null);
	}
    }

    void processSelectCall(DNode node) {
	cssLayout.docPane.onNodeSelectCall(node);
    }

    // nodes whose click is being processed, to prevent re-entrant clicks
    private final Vector clickTargets = new Vector(5);

    /**
     * Off the event thread, the click is queued rather than dispatched.
     */
    void processClickCall(DNode node) {
	DOMEvent de = doc.createDOMEvent(1, node);
	if (!doc.pilot.getStorm().isEventThread()) {
	    doc.processEventLater(de, 0L);
	} else {
	    // A node whose click is still running is skipped, so a handler that clicks the same node
	    // does not recurse. Removing the last entry is correct because nested clicks finish in
	    // reverse order.
	    if (!clickTargets.contains(node)) {
		clickTargets.addElement(node);
		try {
		    doc.processEvent(de);
		} finally {
		    clickTargets.removeElementAt(clickTargets.size() - 1);
		}
	    }
	}
    }
}
