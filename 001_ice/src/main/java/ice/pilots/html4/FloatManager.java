package ice.pilots.html4;

import java.util.Vector;

/**
 * The floats beside a block's lines: what width and left edge the next line has, from the top of
 * the block down (advance). A block that lays out inside another translates the manager to its
 * own content edges; positions it gives (getAvailableX) are from the current content's left
 * edge. Floats are placed at the left or right edge and take width from the lines beside them
 * until their bottom.
 */
class FloatManager
{
    private int x, width;
    private int y;
    /** the floats: the boxes, and their place as {left, right, bottom, isLeft} */
    private final Vector boxes = new Vector();
    private final Vector places = new Vector();
    private boolean newFloaters;

    FloatManager(int x, int width)
    {
        this.x = x;
        this.width = width;
    }

    /**
     * Moves the left edge by dLeft and the right edge by dRight (leftwards when negative).
     */
    void translate(int dLeft, int dRight)
    {
        x += dLeft;
        width += dRight - dLeft;
    }

    void advance(int dy)
    {
        y += dy;
        newFloaters = false;
    }

    private int edge(boolean left)
    {
        int e = left ? x : x + width;
        for (int i = 0; i < places.size(); i++) {
            int[] p = (int[]) places.elementAt(i);
            if (p[2] <= y || (p[3] == 1) != left)
                continue;
            e = left ? Math.max(e, p[1]) : Math.min(e, p[0]);
        }
        return e;
    }

    /**
     * Goes down below the left floats; returns how far.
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
        int start = y;
        for (int i = 0; i < places.size(); i++) {
            int[] p = (int[]) places.elementAt(i);
            if ((p[3] == 1) == left)
                y = Math.max(y, p[2]);
        }
        return y - start;
    }

    boolean hasActiveFloaters()
    {
        for (int i = 0; i < places.size(); i++) {
            if (((int[]) places.elementAt(i))[2] > y)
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
        return edge(true) - x;
    }

    /**
     * Goes down until the lines have width w, or no float is beside them; returns how far.
     */
    int skipTill(int w)
    {
        int start = y;
        while (getAvailableWidth() < w && hasActiveFloaters()) {
            int next = Integer.MAX_VALUE;
            for (int i = 0; i < places.size(); i++) {
                int[] p = (int[]) places.elementAt(i);
                if (p[2] > y)
                    next = Math.min(next, p[2]);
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
        return boxes.contains(b);
    }

    /**
     * Places b at the left edge, or at the right one when its style floats right; its position
     * is from the current content's left edge.
     */
    void addFloater(CSSBox b)
    {
        boolean right = b.css != null && (b.css.do_floats & CSSAttribs.FLOATS_RIGHT) != 0;
        int left = right ? edge(false) - b.width : edge(true);
        boxes.addElement(b);
        places.addElement(new int[] { left, left + b.width, y + b.oy + b.height, right ? 0 : 1 });
        b.ox = left - x;
        newFloaters = true;
    }
}
