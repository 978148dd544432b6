package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The rows of a thead, tbody or tfoot: a block of rows, which are blocks of cells; the table
 * places the rows in the group and the cells in the rows.
 */
class TableRowGroupBox extends BlockBox
{
    CSSBox firstRow;

    TableRowGroupBox(DElement e, CSSAttribs css, CSSLayout cl)
    {
        super(e, css, cl, (byte) 0);
        isPureBlock = true;
    }

    CSSBox addChild(CSSBox row)
    {
        if (firstRow == null)
            firstRow = row;
        return super.addChild(row);
    }

    public void paint(Graphics g)
    {
        if (css != null && (css.misc & CSSAttribs.MISC_VISIBILITY) != 0 && css.background_color != null) {
            g.setColor(css.background_color);
            g.fillRect(0, 0, width, height);
        }
        // the backgrounds of all rows first, under the cells that span rows
        Rectangle clip = g.getClipBounds();
        for (CSSBox r = firstRow; r != null; r = r.next) {
            if ((r.css.misc & CSSAttribs.MISC_VISIBILITY) != 0)
                r.paintBackground(g, clip, r.ox, r.oy, r.width, r.height, 0);
        }
        for (CSSBox r = firstRow; r != null; r = r.next) {
            for (CSSBox c = r.getFirstChild(); c != null; c = c.next)
                cssLayout.outlinePainter.drawBox(g, c, r.ox + c.ox, r.oy + c.oy);
        }
    }

    /**
     * The cell at (ex, ey), asked for the box there; null between the cells.
     */
    CSSBox getBoxAt(int ex, int ey, Point rv)
    {
        for (CSSBox r = firstRow; r != null; r = r.next) {
            for (CSSBox c = r.getFirstChild(); c != null; c = c.next) {
                int x = ex - r.ox - c.ox, y = ey - r.oy - c.oy;
                if (x >= 0 && x < c.width && y >= 0 && y < c.height)
                    return c.getBoxAt(x, y, rv);
            }
        }
        return null;
    }
}
