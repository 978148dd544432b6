package ice.pilots.html4;

import java.awt.Point;

/**
 * The layer of an absolutely, fixed or relatively positioned box. A relative one stands in the
 * flow where its box would be and keeps that room; the others are out of the flow. After the
 * layout the layout places each box (place): its ox and oy are then in the document's
 * coordinates, in the pane's for a fixed one, and the layout paints it over the flow in the
 * order of z-index.
 */
class PositionedBox extends CSSBox
{
    final CSSBox box;

    PositionedBox(CSSBox box, CSSLayout cl)
    {
        super(box.element, box.css, cl);
        this.box = box;
        box.setParentBox(this);
    }

    void dispose()
    {
        box.dispose();
        super.dispose();
    }

    int getType()
    {
        return box.getType();
    }

    CSSBox getFirstChild()
    {
        return box;
    }

    DNode getDomNode()
    {
        return element;
    }

    void calcMinMaxWidths()
    {
        box.calcMinMaxWidths();
        minWidth = box.minWidth;
        maxWidth = box.maxWidth;
    }

    /**
     * In the flow: the room of the box.
     */
    void layout(int parentContentWidth, int parentContentHeight, FloatManager floats)
    {
        box.ox = box.oy = 0;
        box.layout(parentContentWidth, parentContentHeight, floats);
        width = box.ox + box.width;
        height = box.height;
    }

    /**
     * An offset of the style: a length, or a percentage of size; AUTO when not given.
     */
    private int offset(int value, int percentFlag, int size)
    {
        if (value == CSSAttribs.AUTO || (css.percentage_flag & percentFlag) == 0)
            return value;
        return value * size / 100;
    }

    /**
     * Places the box, inside the containing block (x, y, w, h): a relative box moved from its place
     * in the flow by its offsets, the others laid out at the width they are given or need and put
     * where left or right, and top or bottom say (or where they would be in the flow).
     */
    void place(int x, int y, int w, int h)
    {
        int left = offset(css.left, CSSAttribs.PERCENTAGE_LEFT, w);
        int right = offset(css.right, CSSAttribs.PERCENTAGE_RIGHT, w);
        int top = offset(css.top, CSSAttribs.PERCENTAGE_TOP, h);
        int bottom = offset(css.bottom, CSSAttribs.PERCENTAGE_BOTTOM, h);
        Point p = new Point();
        if (css.position == 125) {
            findAbsolutePosition(p);
            box.ox += p.x + ((left != CSSAttribs.AUTO) ? left : (right != CSSAttribs.AUTO) ? -right : 0);
            box.oy += p.y + ((top != CSSAttribs.AUTO) ? top : (bottom != CSSAttribs.AUTO) ? -bottom : 0);
            return;
        }
        // the width given to the layout: a fixed box takes it whole, the others less their margins
        box.calcMinMaxWidths();
        int given;
        if (css.width != CSSAttribs.AUTO && css.position != 6)
            given = w;
        else if (css.width != CSSAttribs.AUTO)
            given = (((css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0) ? css.width * w / 100 : css.width)
                + css.border_left_width + css.padding_left + css.border_right_width + css.padding_right;
        else if (left != CSSAttribs.AUTO && right != CSSAttribs.AUTO)
            given = w - left - right;
        else
            given = Math.min(box.maxWidth + ((css.position == 6) ? 0 : Math.max(0, css.margin_left) + Math.max(0, css.margin_right)), w);
        box.ox = box.oy = 0;
        box.layout(given, h, new FloatManager(0, given));
        if (parentBox != null && (left == CSSAttribs.AUTO && right == CSSAttribs.AUTO
            || top == CSSAttribs.AUTO && bottom == CSSAttribs.AUTO))
            parentBox.findAbsolutePosition(p);
        box.ox += (left != CSSAttribs.AUTO) ? x + left : (right != CSSAttribs.AUTO) ? x + w - right - box.width : p.x;
        box.oy += (top != CSSAttribs.AUTO) ? y + top : (bottom != CSSAttribs.AUTO) ? y + h - bottom - box.height : p.y;
    }
}
