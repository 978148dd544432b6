package ice.pilots.html4;

/**
 * The rows of a thead, tbody or tfoot.
 */
class TableRowGroupBox extends CSSBox
{
    CSSBox firstRow;

    TableRowGroupBox(DElement e, CSSAttribs css, CSSLayout cl)
    {
        super(e, css, cl);
    }

    CSSBox getFirstChild()
    {
        return firstRow;
    }
}
