package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Paints boxes at their place and collects the rectangles of outlined text.
 */
class OutlinePainter
{
    /** the rectangles to outline, in document coordinates */
    final Vector rectangles = new Vector();
    private int tx, ty;

    void translate(Graphics g, int dx, int dy)
    {
        g.translate(dx, dy);
        tx += dx;
        ty += dy;
    }

    void drawBox(Graphics g, CSSBox box, int x, int y)
    {
        translate(g, x, y);
        try {
            box.paint(g);
        } finally {
            translate(g, -x, -y);
        }
    }

    void addRectangle(CSSBox box, int x, int y, int w, int h)
    {
        rectangles.addElement(new Rectangle(tx + x, ty + y, w, h));
    }
}
