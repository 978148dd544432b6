package ice.pilots.html4;

import ice.storm.StormPrinter;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

class ThePrinter extends CSSLayout implements StormPrinter {

    private int pageWidth, pageHeight;
    /**
     * startPageY stays -1 until the first page is laid out. endPageY starts at 0, so the first
     * page begins at the document top.
     */
    private int startPageY = -1, endPageY = 0;
    private boolean done = false;
    private int startx = 12, starty = 12;

    ThePrinter(StormData sdata, DDocument doc, CSSMatcher matcher) {
	super(sdata, doc, matcher);
	inPrintMode = true;
	this.doc = doc;
	setPrintBack(Defs.sysPropertyBoolean("ice.pilots.html4.printBackgrounds"));
    }

    public void setPageSize(int w, int h) {
	startPageY = -1;
	endPageY = 0;
	done = false;

	// Reserves 20 pixels of margin in each direction, so a 600x800 page lays out in 580x780.
	// setZoom adds the 20 back so a re-layout gets the same outer size.
	pageWidth = w - 20;
	pageHeight = h - 20;

	// drop breaks recorded for a previous layout
	naturalPageBreaks.removeAllElements();
	forcedPageBreaks.removeAllElements();

	layout(pageWidth, pageHeight);
	record_r(topBox);
	// a parent's break after it is recorded before its children's: the forced breaks go in order
	java.util.Collections.sort(forcedPageBreaks);

	// bubble sort the natural page breaks.
	for (int i = naturalPageBreaks.size() - 1; i >= 0; i--) {
	    boolean flipped = false;
	    for (int j = 0; j < i; j++) {
		int elemi = ((Integer)naturalPageBreaks.elementAt(j)).intValue();
		int elemi_next = ((Integer)naturalPageBreaks.elementAt(j + 1)).intValue();
		if (elemi > elemi_next) {
		    naturalPageBreaks.removeElementAt(j);
		    naturalPageBreaks.insertElementAt(new Integer(elemi_next), j);
		    naturalPageBreaks.removeElementAt(j+1);
		    naturalPageBreaks.insertElementAt(new Integer(elemi), j+1);
		    flipped = true;
		}
	    }
	    if (!flipped) {
	        // Returning here is safe only because the sort is the last step of setPageSize.
	        return;
	    }
	}
    }

    public int getZoom() {
	return getLayoutZoom();
    }
    public void setZoom(int z) {
	if (z != getZoom()) {
	    setLayoutZoom(z);
	    if (pageWidth > 0) {
		setPageSize(pageWidth + 20, pageHeight + 20);
	    }
	}
    }


    private Vector naturalPageBreaks = new Vector();
    private Vector forcedPageBreaks = new Vector();
    /*
     * Recurse into the box tree and
     * record the basic page break info.
     */
    private void record_r(CSSBox b) {
	if (b instanceof TableBox) {
	    TableBox tb = (TableBox)b;
	    // Only the leading row groups are visited; the first sibling that is not a row group ends
	    // the scan.
	    for (CSSBox trg = tb.getFirstRowGroup(); trg != null; trg = trg.next) {
		if (!(trg instanceof TableRowGroupBox)) {
		    break;
		}
		for (CSSBox row = ((TableRowGroupBox)trg).firstRow;
		     row != null;
		     row = row.next) {
		    Point p = new Point();
		    row.findAbsolutePosition(p);
		    naturalPageBreaks.addElement(new Integer(p.y));
		    naturalPageBreaks.addElement(new Integer(p.y + row.height));
		    // Inside cells, only nested tables are recursed into. Other cell content adds no
		    // breaks.
		    for (CSSBox b1 = row.getFirstChild(); b1 != null; b1 = b1.next) {
			for (CSSBox b2 = ((BlockBox)b1).first; b2 != null; b2 = b2.next) {
			    if (b2 != null) {
				if (b2 instanceof TableBox) {
				    record_r(b2);
				}
			    }
			}
		    }
		}
	    }
	} else if (b instanceof BlockBox) {
	    BlockBox bb = (BlockBox)b;

	    // if there is a forced break before/after include it first.
	    int before = bb.css.getPageBreak(0);
	    int after = bb.css.getPageBreak(1);
	    if (before != 0 || after != 0) {
		Point p = new Point();
		bb.findAbsolutePosition(p);
		// Positions are measured from the outer edge of the top border.
		p.y -= bb.css.border_top_width;
		if (before == 1) {
		    forcedPageBreaks.addElement(new Integer(p.y));
		}
		if (after == 1) {
		    forcedPageBreaks.addElement(new Integer(p.y + bb.height));
		}
	    }

	    // record natural page breaks.
	    Point p = new Point();
	    bb.findAbsolutePosition(p);
	    p.y -= bb.css.border_top_width;
	    naturalPageBreaks.addElement(new Integer(p.y));
	    naturalPageBreaks.addElement(new Integer(p.y + bb.height));
	    // Only pure blocks are descended into. A block holding lines records just its own top and
	    // bottom.
	    if (bb.isPureBlock) {
		for (CSSBox t = bb.first; t != null; t = t.next) {
		    record_r(t);
		}
	    }
	}
    }

    private void doList_r(BlockBox bb) {
        for (CSSBox t = bb.first; t != null; t = t.next) {
            record_r(t);
            if (t instanceof BlockBox) {
                BlockBox tt = (BlockBox)t;
                CSSBox ttt = tt.first;
                if (ttt instanceof BlockBox) {
                    doList_r((BlockBox)ttt);
                }
	    }
        }
    }

    public boolean layoutNextPage() {
	if (done) {
	    return false;
	}
	startPageY = endPageY;
	// a page that would hold only the margin above a forced break starts at the break
	for (int i = 0; i < forcedPageBreaks.size(); i++) {
	    int t = ((Integer)forcedPageBreaks.elementAt(i)).intValue();
	    if (t > startPageY && blank(topBox, startPageY, t)) {
		startPageY = t;
	    }
	}
	endPageY = findPageBreak(startPageY, pageHeight);
	// if the break does not advance, fall back to a full page.
	int endPageY_next1 = findPageBreak(endPageY, pageHeight);
	int endPageY_next2 = findPageBreak(endPageY_next1, pageHeight);

	// If the next two searches both land on the same y, the break is not moving. A full page
	// height is used instead so paging always advances.
	if (endPageY_next1 == endPageY && endPageY_next2 == endPageY)
	    endPageY = startPageY + pageHeight;

	// The last page is cut at the document height (or the page's end), and the next call returns
	// false. Below the content there is no page of its own for the margins.
	if (endPageY >= getHeight() || blank(topBox, endPageY, getHeight())) {
	    endPageY = Math.min(getHeight(), startPageY + pageHeight);
	    done = true;
	}
	return true;
    }

    /**
     * Whether nothing but margins lies between y0 and y1 in b, in b's coordinates: lines, tables
     * and other boxes, and the padding and borders of blocks of blocks, are content.
     */
    private boolean blank(CSSBox b, int y0, int y1) {
	if (!(b instanceof BlockBox) || !((BlockBox)b).isPureBlock || b instanceof TableBox) {
	    return y0 >= b.height || y1 <= 0;
	}
	int top = b.css.border_top_width + b.css.padding_top;
	int bottom = b.css.border_bottom_width + b.css.padding_bottom;
	if ((top > 0 && y0 < top && y1 > 0) || (bottom > 0 && y0 < b.height && y1 > b.height - bottom)) {
	    return false;
	}
	for (CSSBox c = ((BlockBox)b).first; c != null; c = c.next) {
	    if (!blank(c, y0 - c.oy, y1 - c.oy)) {
		return false;
	    }
	}
	return true;
    }

    public void printPage(Graphics g) {
	Graphics gg = g.create(startx, starty, pageWidth, pageHeight);
	// The clip stops at the chosen break so content below it is not also drawn on this page. The
	// translate puts startPageY at the top of the page.
	gg.setClip(0, 0, pageWidth, endPageY - startPageY);
	gg.translate(0, -startPageY);
	paint(gg);
	gg.dispose();
    }

    public void dispose() {
	clear();
    }

    /**
     * AWT components are printed onto the page graphics. Embedded objects without a component fall
     * back to normal painting.
     */
    public void paintCallback(Graphics g, ObjectPainter painter) {
	if (painter instanceof Component) {
	    ((Component)painter).printAll(g);
	} else if (painter instanceof EmbeddedObject) {
	    Component c = ((EmbeddedObject)painter).getPilotComponent();
	    if (c != null) {
		c.printAll(g);
	    } else {
		super.paintCallback(g, painter);
	    }
	} else {
	    super.paintCallback(g, painter);
	}
    }

    protected void initObjectBox(ObjectBox box, ObjectPainter p) {
    }

    private int findPageBreak(int startY, int h) {

	// Forced breaks win. The first one that lies in (startY, startY+h] is used.
	// Otherwise a line-based break is tried, and a full page is the last fallback.
	if (forcedPageBreaks.size() > 0) {
	    for (int i = 0; i < forcedPageBreaks.size(); i++) {
		int t = ((Integer)forcedPageBreaks.elementAt(i)).intValue();
		if (t > startY && t <= startY + h) {
		    return t;
		}
	    }
	    int t = find_break_r(topBox, startY, h);
	    if (t > startY) {
		return t;
	    }
	    return startY + h;
	}

	int t_last = ((Integer)naturalPageBreaks.elementAt(naturalPageBreaks.size() - 1)).intValue();
	for (int i = 0; i < naturalPageBreaks.size() - 1; i++) {
	    int t = ((Integer)naturalPageBreaks.elementAt(i)).intValue();
	    int t_next = ((Integer)naturalPageBreaks.elementAt(i + 1)).intValue();
	    // Picks a break on this page whose successor falls on the next page. With startY 0, h 780
	    // and breaks 700 and 900, it returns 700.
	    if (t >= startY &&
		t < startY + h &&
		t_next > startY + h &&
		t_next < startY + h + h)
	    {
		return t;
	    }
	}
	return startY + h;
    }

    int find_break_r(CSSBox b, int startY, int h) {
	int sy = startY;
        if (b instanceof BlockBox) {

            BlockBox bb = (BlockBox)b;

	    // If we are a containing block we recurse,
	    // otherwise we use the line array.

            if (bb.isPureBlock) {
		for (CSSBox c = bb.first; c != null; c = c.next) {
		    // Children ending at or above sy are skipped. A child that fits is stepped over, which
		    // shrinks the remaining height. The first child reaching the bottom is searched in its
		    // own coordinates, and the result is shifted back.
		    if (c.oy + c.height > sy) {
			// a table row is not split: the page ends above it
			if (c.oy + c.height >= sy + h && c.parentBox instanceof TableRowGroupBox && sy > startY) {
			    return sy;
			}
			if (c.oy + c.height >= sy + h) {
			    int ty = sy - c.oy;
			    int th = h;
			    if (ty < 0) {
				// child starts below sy; trim the height.
				th += ty;
				ty = 0;
			    }

			    int t = find_break_r(c, ty, th);
			    if (t > ty) {
				sy = c.oy + t;
			    }
			    return sy;
			} else {
			    // step over the child
			    int t = c.oy + c.height;
			    h -= (t - sy);
			    sy = t;
			}
		    }
		}
		return sy;
	    }

            int[] lines = bb.lines;
            int numLines = bb.sizeLines;

	    // Each line takes three ints. The third packs two values, the low 16 bits and the rest,
	    // and their sum is the line height: 0x000C0004 gives 4 + 12 = 16.
	    for (int i = 0; i < numLines; i += 3) {
		int t = (lines[i + 2] & 0xFFFF) + (lines[i + 2] >> 16);
		// Stops before the line that would reach the page bottom.
		if (sy + t >= startY + h) {  // close enough to the bottom
		    return sy;
		} else {
		    sy += t;
		}
	    }
	    return sy;
        }
	return sy;
    }
}
