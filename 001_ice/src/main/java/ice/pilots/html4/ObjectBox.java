package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The box of a replaced element (image, form control, embedded view): its ObjectPainter shows it.
 * It stands in its element's line as one word of the painter's size, sitting on the baseline; its
 * style carries the element's width and height.
 */
public class ObjectBox extends CSSBox
{
    final ObjectPainter painter;

    ObjectBox(DElement e, CSSAttribs css, CSSLayout cssLayout, ObjectPainter painter)
    {
        super(e, css, cssLayout);
        this.painter = painter;
    }

    void dispose()
    {
        if (painter.getBox() == this)
            painter.setBox(null);
        super.dispose();
    }

    DNode getDomNode()
    {
        return element;
    }

    public ObjectPainter getObjectPainter()
    {
        return painter;
    }

    public void findAbsolutePosition(Point p)
    {
        super.findAbsolutePosition(p);
    }

    void findBoundingBox(Rectangle r)
    {
        Point p = new Point();
        findAbsolutePosition(p);
        r.setBounds(p.x, p.y, width, height);
    }

    /**
     * false when the box or an ancestor is hidden.
     */
    public boolean checkIfVisible()
    {
        for (CSSBox b = this; b != null; b = b.parentBox) {
            if (b.css != null && (b.css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
                return false;
        }
        return true;
    }

    /**
     * The nearest scroll box around this one (around its own, for a scroller's box), or null.
     */
    public ScrollBox getAncestorScrollBox()
    {
        for (CSSBox b = (getScrollBox() != null) ? parentBox.parentBox : parentBox; b != null; b = b.parentBox) {
            if (b instanceof ScrollBox)
                return (ScrollBox) b;
        }
        return null;
    }

    /**
     * The scroll box whose content this box's painter shows, or null.
     */
    public ScrollBox getScrollBox()
    {
        return (parentBox instanceof ScrollBox && ((ScrollBox) parentBox).getObjectBox() == this)
            ? (ScrollBox) parentBox : null;
    }

    public void invalidate()
    {
        super.invalidate();
    }

    public void reqReflow()
    {
        super.reqReflow();
    }

    public void reqRepaint()
    {
        super.reqRepaint();
    }

    /**
     * Sizes the box: the painter's size, where it has none the width of the block around it and
     * a line of the font.
     */
    int calcBreaks()
    {
        width = painter.getPrefWidth();
        height = painter.getPrefHeight();
        if (width < 0) {
            CSSBox b = parentBox;
            while (b != null && !(b instanceof BlockBox))
                b = b.parentBox;
            width = (b == null) ? 0 : b.width;
        }
        if (height < 0)
            height = css.getFontMetrics().getHeight();
        painter.setPainterSize(width, height);
        minWidth = maxWidth = totalWidth = width;
        numBreaks = 1;
        return numBreaks;
    }

    /**
     * A line may break before the object.
     */
    int getBreaks(int[] breaks, int idx)
    {
        breaks[idx] = 0;
        return 1;
    }

    CSSBox getBoxAt(int x, int y, Point rv)
    {
        rv.x = x;
        rv.y = y - oy;
        return this;
    }

    int getChunkDescentAscent(int x, int w)
    {
        return height;
    }

    /**
     * The object stands on the baseline of its line.
     */
    void paintChunk(Graphics g, int x, int w, int descent, int ascent)
    {
        oy = ascent - height;
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
            return;
        cssLayout.outlinePainter.drawBox(g, this, 0, oy);
    }

    void paint(Graphics g)
    {
        if (cssLayout != null)
            cssLayout.paintCallback(g, painter);
    }
}
