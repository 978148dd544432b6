package ice.pilots.html4;

/**
 * Stands in the line for a floating block, which is placed by the FloatManager.
 */
class FloatBox extends CSSBox
{
    private final CSSBox block;

    FloatBox(CSSBox block, CSSAttribs css, CSSLayout cssLayout)
    {
        super(block.element, css, cssLayout);
        this.block = block;
    }

    CSSBox getBlock()
    {
        return block;
    }

    int getType()
    {
        return BOX_FLOAT_PLACEHOLDER;
    }
}
