package ice.pilots.html4;

import java.awt.Point;

/**
 * Stands in the line for a floating block, which is placed by the FloatManager. The block that
 * lays the line out places the floater when the line comes to it, and paints it; the floater's
 * position is from that block's origin.
 */
class FloatBox extends CSSBox
{
    private final CSSBox block;

    FloatBox(CSSBox block, CSSAttribs css, CSSLayout cssLayout)
    {
        super(block.element, css, cssLayout);
        this.block = block;
        block.setParentBox(this);
    }

    void dispose()
    {
        block.dispose();
        super.dispose();
    }

    CSSBox getBlock()
    {
        return block;
    }

    CSSBox getFirstChild()
    {
        return block;
    }

    int getType()
    {
        return BOX_FLOAT_PLACEHOLDER;
    }

    /**
     * The block whose lines hold this placeholder.
     */
    BlockBox getLineBlock()
    {
        CSSBox b = parentBox;
        while (b != null && !(b instanceof BlockBox))
            b = b.parentBox;
        return (BlockBox) b;
    }

    /**
     * Reached while a line is measured: the floater is placed beside that line.
     */
    int getChunkDescentAscent(int x, int w)
    {
        BlockBox lineBlock = getLineBlock();
        if (lineBlock != null)
            lineBlock.addFloater(block);
        return 0;
    }

    /**
     * The floater's position is from the line block's origin, not from a place in its lines.
     */
    void findAbsolutePosition(Point p)
    {
        BlockBox lineBlock = getLineBlock();
        if (lineBlock == null)
            return;
        p.x += lineBlock.ox;
        p.y += lineBlock.oy;
        int position = lineBlock.css.position;
        if (position != 125 && position != 126 && position != 6 && lineBlock.parentBox != null)
            lineBlock.parentBox.findAbsolutePosition_int(p);
    }
}
