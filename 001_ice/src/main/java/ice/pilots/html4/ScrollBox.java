/*
 * The box lays out its content in an area of its own and hands the part that shows to the
 * ObjectBox, whose painter scrolls it. layout measures the content at the width inside the borders
 * with no height limit, then sizes the box from the style or from the content, and gives the
 * ObjectBox and its painter the area inside the borders. The painter uses layoutScrollable,
 * getScrollableWidth and getScrollableHeight, setScrollPosition and paintScrollable, and getBoxAt
 * adds the scroll position it set. setObjectBox and setContent must both be called before layout,
 * getBoxAt or dispose, which use both boxes with no null check.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The box of an element with overflow: scroll. It paints the element's background and border;
 * inside the border the ObjectBox's painter (a Scroller) shows the content, which is laid out in
 * an area of its own, scrolled. Positions in the content are from the content's origin.
 */
public class ScrollBox extends CSSBox
{
    private ObjectBox objectBox;
    private CSSBox content;
    /**
     * Set by the scroller; getBoxAt adds them to turn a point in the visible area into a point in
     * the content.
     */
    private int scrollX, scrollY;

    ScrollBox(DElement e, CSSAttribs css, CSSLayout cssLayout)
    {
        super(e, css, cssLayout);
    }

    void setObjectBox(ObjectBox box)
    {
        objectBox = box;
        // This box becomes the parent of the object box, which sits inside the border.
        box.setParentBox(this);
    }

    void setContent(CSSBox box)
    {
        content = box;
        box.setParentBox(this);
    }

    /**
     * The scroller goes with the box.
     */
    void dispose()
    {
        content.dispose();
        objectBox.dispose();
        objectBox.getObjectPainter().dispose();
        super.dispose();
    }

    int getType()
    {
        return BOX_BLOCK;
    }

    CSSBox getFirstChild()
    {
        return content;
    }

    DNode getDomNode()
    {
        return element;
    }

    public ObjectBox getObjectBox()
    {
        return objectBox;
    }

    public void layoutScrollable(int w, int h)
    {
        // The widths are measured before the layout; the content sits at the origin of its own
        // area, with a float manager as wide as that area.
        content.calcMinMaxWidths();
        content.ox = content.oy = 0;
        content.layout(w, h, new FloatManager(0, w));
    }

    public int getScrollableWidth()
    {
        // At least the content's minimum width, so content wider than the area it was laid out in
        // can still be scrolled to.
        return Math.max(content.width, content.minWidth);
    }

    public int getScrollableHeight()
    {
        return content.height;
    }

    public void setScrollPosition(int x, int y)
    {
        scrollX = x;
        scrollY = y;
    }

    public void paintScrollable(Graphics g)
    {
        content.paint(g);
    }

    void calcMinMaxWidths()
    {
        content.calcMinMaxWidths();
        int borders = css.border_left_width + css.border_right_width;
        // A fixed width that is not a percentage, plus the borders, is both min and max: width 200
        // with borders 2 and 2 gives 204; otherwise the content's max width plus the borders.
        minWidth = maxWidth = (css.width != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0)
            ? css.width + borders : content.maxWidth + borders;
    }

    /**
     * The size that the style gives, or the content's; the scroller inside the border.
     */
    void layout(int parentContentWidth, int parentContentHeight, FloatManager floats)
    {
        int leftMargin = (css.margin_left == CSSAttribs.AUTO) ? 0 : css.margin_left;
        int rightMargin = (css.margin_right == CSSAttribs.AUTO) ? 0 : css.margin_right;
        int borders = css.border_left_width + css.border_right_width;
        // An auto width fills the parent less the margins, borders included; a percentage adds the
        // borders, so 50% of 600 with borders 2 and 2 gives 304.
        if (css.width == CSSAttribs.AUTO)
            width = parentContentWidth - leftMargin - rightMargin;
        else if ((css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0)
            width = css.width * parentContentWidth / 100 + borders;
        else
            width = css.width + borders;
        int inner = width - borders;
        // A height of -1 gives the content no height; the percentage check below also treats a
        // negative height as unknown.
        layoutScrollable(inner, -1);
        // With no height in the style the box is as high as its content; a percentage height
        // counts only when the parent height is known.
        int innerHeight = content.height;
        if (css.height != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) == 0)
            innerHeight = css.height;
        else if (css.height != CSSAttribs.AUTO && parentContentHeight >= 0)
            innerHeight = css.height * parentContentHeight / 100;
        height = innerHeight + css.border_top_width + css.border_bottom_width;
        // The left margin moves the box right; the right margin only narrows an auto width.
        ox += leftMargin;
        // The object box fills the area inside the borders, and its painter is given the same
        // size.
        objectBox.ox = css.border_left_width;
        objectBox.oy = css.border_top_width;
        objectBox.width = inner;
        objectBox.height = innerHeight;
        objectBox.getObjectPainter().setPainterSize(inner, innerHeight);
        floats.advance(height);
    }

    void paint(Graphics g)
    {
        if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0)
            return;
        Rectangle r = g.getClipBounds();
        if (r == null)
            r = new Rectangle(0, 0, width, height);
        // Only the background and the borders; the content reaches the screen through the
        // scroller's call of paintScrollable.
        paintBackground(g, r, 0, 0, width, height, 0);
        paintBorders(g, r, 0, 0, width, height,
            css.border_top_width > 0 && css.border_top_style != 8, css.border_bottom_width > 0 && css.border_bottom_style != 8,
            css.border_left_width > 0 && css.border_left_style != 8, css.border_right_width > 0 && css.border_right_style != 8);
    }

    /**
     * In the scroller, the box at that place of the content.
     */
    CSSBox getBoxAt(int ex, int ey, Point rv)
    {
        // Points in the scroller area go to the content, shifted by the scroll position: with a
        // top border of 2 and scrollY 100, ey 12 asks the content for y 110.
        int x = ex - objectBox.ox, y = ey - objectBox.oy;
        if (x >= 0 && x < objectBox.width && y >= 0 && y < objectBox.height)
            return content.getBoxAt(x + scrollX, y + scrollY, rv);
        // Points on the border are looked up on the box itself.
        return super.getBoxAt(ex, ey, rv);
    }

    /**
     * From the content: the position stays from the content's origin.
     */
    void findAbsolutePosition_int(Point p)
    {
    }

    void findAbsolutePosition(Point p)
    {
        p.x += ox;
        p.y += oy;
        // For position values 125, 126 and 6 the walk stops at this box and adds no offsets of the
        // ancestors.
        if (parentBox != null && css.position != 125 && css.position != 126 && css.position != 6)
            parentBox.findAbsolutePosition_int(p);
    }

    void findBoundingBox(Rectangle r)
    {
        Point p = new Point();
        findAbsolutePosition(p);
        // The rectangle is the full box, borders included, at its absolute position.
        r.setBounds(p.x, p.y, width, height);
    }
}
