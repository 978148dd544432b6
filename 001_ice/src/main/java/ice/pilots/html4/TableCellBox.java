package ice.pilots.html4;

/**
 * A table cell: a block whose height the row gives (tbc_height).
 */
class TableCellBox extends BlockBox
{
    int tbc_height;

    TableCellBox(DElement e, CSSAttribs css, CSSLayout cl, byte generated)
    {
        super(e, css, cl, generated);
    }
}
