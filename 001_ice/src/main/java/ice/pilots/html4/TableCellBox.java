package ice.pilots.html4;

/**
 * A table cell: a block whose height the row gives (tbc_height keeps the height of its content
 * when a height of its own was larger). Its content is always in blocks, so that the table can
 * move it down for the vertical alignment. column, row and the spans are its place in the grid.
 */
class TableCellBox extends BlockBox
{
    int tbc_height;
    int column, row, colspan = 1, rowspan = 1;

    TableCellBox(DElement e, CSSAttribs css, CSSLayout cl, byte generated)
    {
        super(e, css, cl, generated);
        isPureBlock = true;
    }

    /**
     * Moves the content down by d.
     */
    void shiftContent(int d)
    {
        for (CSSBox b = first; b != null; b = b.next)
            b.oy += d;
        for (int i = 0; i < floaters.size(); i++)
            ((CSSBox) floaters.elementAt(i)).oy += d;
    }
}
