package ice.pilots.html4;

import java.util.Vector;

/**
 * The floats beside a block's lines: what width and left edge the next line has, from the top of
 * the block down (advance). Floats are placed at the left or right edge and take width from the
 * lines beside them until their bottom.
 */
class FloatManager
{
    private int x, width;
    private int y;
    /** the floats, with their placement: CSSBox, left edge, bottom */
    private final Vector floats = new Vector();
    private boolean newFloaters;

    FloatManager(int x, int width)
    {
        this.x = x;
        this.width = width;
    }

    void translate(int dLeft, int dRight)
    {
        x += dLeft;
        width -= dLeft + dRight;
    }

    void advance(int dy)
    {
        y += dy;
        newFloaters = false;
    }

    private int edge(boolean left)
    {
        int e = left ? x : x + width;
        for (int i = 0; i < floats.size(); i++) {
            CSSBox b = (CSSBox) floats.elementAt(i);
            if (b.oy + b.height <= y)
                continue;
            if (left && b.ox <= x + width / 2)
                e = Math.max(e, b.ox + b.width);
            else if (!left && b.ox > x + width / 2)
                e = Math.min(e, b.ox);
        }
        return e;
    }

    /**
     * How far down to go to be below the left floats.
     */
    int clearLeft()
    {
        return clear(true);
    }

    int clearRight()
    {
        return clear(false);
    }

    private int clear(boolean left)
    {
        int bottom = y;
        for (int i = 0; i < floats.size(); i++) {
            CSSBox b = (CSSBox) floats.elementAt(i);
            if ((b.ox <= x + width / 2) == left)
                bottom = Math.max(bottom, b.oy + b.height);
        }
        return bottom - y;
    }

    boolean hasActiveFloaters()
    {
        for (int i = 0; i < floats.size(); i++) {
            CSSBox b = (CSSBox) floats.elementAt(i);
            if (b.oy + b.height > y)
                return true;
        }
        return false;
    }

    int getAvailableWidth()
    {
        return Math.max(0, edge(false) - edge(true));
    }

    int getAvailableX()
    {
        return edge(true);
    }

    /**
     * Goes down until the lines have width; returns how far.
     */
    int skipTill(int w)
    {
        int start = y;
        while (getAvailableWidth() < w && hasActiveFloaters()) {
            int next = Integer.MAX_VALUE;
            for (int i = 0; i < floats.size(); i++) {
                CSSBox b = (CSSBox) floats.elementAt(i);
                if (b.oy + b.height > y)
                    next = Math.min(next, b.oy + b.height);
            }
            y = next;
        }
        return y - start;
    }

    boolean containsNewFloaters()
    {
        return newFloaters;
    }

    boolean contains(CSSBox b)
    {
        return floats.contains(b);
    }

    /**
     * Places b at the left edge, or at the right one when its style floats right.
     */
    void addFloater(CSSBox b)
    {
        boolean right = b.css != null && (b.css.do_floats & CSSAttribs.FLOATS_RIGHT) != 0;
        b.oy = y;
        b.ox = right ? edge(false) - b.width : edge(true);
        floats.addElement(b);
        newFloaters = true;
    }
}
