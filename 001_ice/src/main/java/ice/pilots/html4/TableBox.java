package ice.pilots.html4;

/**
 * The box of a table: row groups of rows of cells.
 */
class TableBox extends BlockBox
{
    TableBox(DElement e, CSSAttribs css, CSSLayout cl, byte generated)
    {
        super(e, css, cl, generated);
    }

    CSSBox getfirstRowGroup()
    {
        return getFirstChild();
    }
}
