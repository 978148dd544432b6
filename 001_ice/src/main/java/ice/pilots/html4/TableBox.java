package ice.pilots.html4;

import java.util.BitSet;
import java.util.Vector;

/**
 * The box of a table: its captions, then its row groups of rows of cells. The cells take their
 * places in a grid of columns (colspan, rowspan); each column is as wide as its cells need at
 * the least and would like at the most, and the table shares its width out between them. The
 * cells of a row are as high as its highest cell, border-spacing apart.
 */
class TableBox extends BlockBox
{
    /** the cells, in the order of the rows */
    private final Vector cells = new Vector();
    private int rowCount;
    private int[] colMin, colMax, colPercent;

    TableBox(DElement e, CSSAttribs css, CSSLayout cl, byte generated)
    {
        super(e, css, cl, generated);
        isPureBlock = true;
    }

    CSSBox getFirstRowGroup()
    {
        CSSBox b = getFirstChild();
        while (b != null && !(b instanceof TableRowGroupBox))
            b = b.next;
        return b;
    }

    /**
     * Row groups follow one another, a foot stays below the groups after it, captions go before
     * them; a row outside a group gets an anonymous group.
     */
    CSSBox addChild(CSSBox box)
    {
        if (!(box instanceof TableRowGroupBox) && box.css.display == 51) {
            if (!(last instanceof TableRowGroupBox) || last.element != null)
                addChild(new TableRowGroupBox(null, new CSSAttribs(cssLayout.sdata, css), cssLayout));
            last.addChild(box);
            return this;
        }
        box.setParentBox(this);
        if (box instanceof TableRowGroupBox || first == null || first instanceof TableRowGroupBox) {
            if (box instanceof TableRowGroupBox || first == null) {
                if (first == null)
                    first = box;
                else if (last.css.display == 50 && box.css.display != 50) {
                    // a group written after the foot goes before it
                    box.next = last;
                    CSSBox b = first;
                    while (b != last && b.next != last)
                        b = b.next;
                    if (b == last)
                        first = box;
                    else
                        b.next = box;
                    return this;
                } else
                    last.next = box;
                last = box;
            } else {
                box.next = first;
                first = box;
            }
            return this;
        }
        CSSBox b = first;
        while (b.next != null && !(b.next instanceof TableRowGroupBox))
            b = b.next;
        box.next = b.next;
        b.next = box;
        if (last == b)
            last = box;
        return this;
    }

    /**
     * The spacing, borders and padding around the columns.
     */
    private int extraWidth(int columns)
    {
        return css.border_left_width + css.border_right_width + css.padding_left + css.padding_right
            + css.border_spacing_x * (columns + 1);
    }

    /**
     * Places the cells in the grid and measures the columns.
     */
    void calcMinMaxWidths()
    {
        if (minWidth > 0)
            return;
        cells.removeAllElements();
        Vector taken = new Vector();
        int columns = 0;
        rowCount = 0;
        for (CSSBox g = getFirstRowGroup(); g != null; g = g.next) {
            if (!(g instanceof TableRowGroupBox))
                continue;
            int groupStart = rowCount, groupRows = 0;
            for (CSSBox r = g.getFirstChild(); r != null; r = r.next)
                groupRows++;
            for (CSSBox r = g.getFirstChild(); r != null; r = r.next, rowCount++) {
                int col = 0;
                for (CSSBox b = r.getFirstChild(); b != null; b = b.next) {
                    if (!(b instanceof TableCellBox))
                        continue;
                    TableCellBox c = (TableCellBox) b;
                    while (taken(taken, rowCount).get(col))
                        col++;
                    c.row = rowCount;
                    c.column = col;
                    c.colspan = Math.max(1, c.element.getAttributeAsInt("colspan"));
                    int span = c.element.getAttributeAsInt("rowspan");
                    int rest = groupStart + groupRows - rowCount;
                    c.rowspan = (span == 0 || span > rest) ? rest : Math.max(1, span);
                    for (int i = 0; i < c.rowspan; i++)
                        taken(taken, rowCount + i).set(col, col + c.colspan);
                    col += c.colspan;
                    columns = Math.max(columns, col);
                    cells.addElement(c);
                }
            }
        }
        colMin = new int[columns];
        colMax = new int[columns];
        colPercent = new int[columns];
        // the cells of one column first, then what the spanning ones need more is shared out
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < cells.size(); i++) {
                TableCellBox c = (TableCellBox) cells.elementAt(i);
                if ((c.colspan == 1) != (pass == 0))
                    continue;
                c.calcMinMaxWidths();
                widen(colMin, c.column, c.colspan, c.minWidth);
                widen(colMax, c.column, c.colspan, c.maxWidth);
                if (c.colspan == 1 && c.css.width != CSSAttribs.AUTO && (c.css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0)
                    colPercent[c.column] = Math.max(colPercent[c.column], c.css.width);
            }
        }
        int min = extraWidth(columns), max = min;
        for (int i = 0; i < columns; i++) {
            colMax[i] = Math.max(colMax[i], colMin[i]);
            min += colMin[i];
            max += colMax[i];
        }
        if (css.width != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0)
            min = max = Math.max(min, css.width);
        for (CSSBox b = first; b != null && !(b instanceof TableRowGroupBox); b = b.next) {
            b.calcMinMaxWidths();
            min = Math.max(min, b.minWidth);
        }
        minWidth = Math.max(1, min);
        maxWidth = Math.max(minWidth, max);
    }

    private static BitSet taken(Vector taken, int row)
    {
        while (taken.size() <= row)
            taken.addElement(new BitSet());
        return (BitSet) taken.elementAt(row);
    }

    /**
     * Widens the columns from first on, span of them, so that with the spacing between them they
     * are w wide: the missing width is shared out evenly.
     */
    private void widen(int[] cols, int first, int span, int w)
    {
        int have = css.border_spacing_x * (span - 1);
        for (int i = first; i < first + span; i++)
            have += cols[i];
        for (int i = 0; w > have && i < span; i++) {
            int part = (w - have) / (span - i);
            cols[first + i] += part;
            have += part;
        }
    }

    /**
     * The widths of the columns when the table is w wide: a column with a percentage gets that
     * part of the width (at least its minimum); each other column gets its minimum, and what is
     * left is shared out in proportion to what the columns would like more (or, above their
     * maximum, to their maximum). When the percentages and minimums ask for more than there is,
     * the percent columns share what is left after the minimums in proportion to their
     * percentages; with no other column, they share what they leave over in that proportion.
     */
    int[] columnWidths(int w)
    {
        int n = colMin.length, auto = n, percentSum = 0, percentMin = 0;
        int[] widths = new int[n];
        int whole = w - extraWidth(n), left = whole, minSum = 0, maxSum = 0;
        for (int i = 0; i < n; i++) {
            if (colPercent[i] > 0) {
                widths[i] = Math.max(colMin[i], colPercent[i] * whole / 100);
                left -= widths[i];
                auto--;
                percentSum += colPercent[i];
                percentMin += colMin[i];
                continue;
            }
            minSum += colMin[i];
            maxSum += colMax[i];
        }
        if (left < minSum || (auto == 0 && left > 0)) {
            boolean over = left < minSum;
            int rest = over ? whole - minSum - percentMin : left, shared = 0;
            for (int i = 0; i < n; i++) {
                if (colPercent[i] > 0) {
                    if (over)
                        widths[i] = colMin[i];
                    widths[i] += rest * (shared + colPercent[i]) / percentSum - rest * shared / percentSum;
                    shared += colPercent[i];
                }
            }
            left = minSum;
        }
        for (int i = 0; i < n; i++) {
            if (colPercent[i] > 0)
                continue;
            if (left >= maxSum)
                widths[i] = (maxSum == 0) ? left / auto : colMax[i] * left / maxSum;
            else if (left > minSum)
                widths[i] = colMin[i] + (colMax[i] - colMin[i]) * (left - minSum) / (maxSum - minSum);
            else
                widths[i] = colMin[i];
        }
        return widths;
    }

    public void layout(int parentContentWidth, int parentContentHeight, FloatManager floats)
    {
        calcMinMaxWidths();
        int leftMargin = (css.margin_left == CSSAttribs.AUTO) ? 0 : css.margin_left;
        int rightMargin = (css.margin_right == CSSAttribs.AUTO) ? 0 : css.margin_right;
        int avail = parentContentWidth - leftMargin - rightMargin;
        if (floats.hasActiveFloaters() && (css.do_floats & (CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT)) == 0) {
            // beside floats
            leftMargin += floats.getAvailableX();
            avail = Math.min(avail, floats.getAvailableWidth());
        }
        if (css.width == CSSAttribs.AUTO)
            width = Math.min(avail, maxWidth);
        else if ((css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) != 0)
            width = css.width * avail / 100;
        else
            width = css.width;
        width = Math.max(width, minWidth);
        ox += leftMargin;

        int spacingX = css.border_spacing_x, spacingY = css.border_spacing_y;
        int[] widths = columnWidths(width);
        int[] colX = new int[widths.length + 1];
        colX[0] = spacingX;
        for (int i = 0; i < widths.length; i++)
            colX[i + 1] = colX[i] + widths[i] + spacingX;
        int innerX = css.border_left_width + css.padding_left;
        int innerWidth = width - innerX - css.border_right_width - css.padding_right;
        int y = css.border_top_width + css.padding_top;

        for (CSSBox b = first; b != null && !(b instanceof TableRowGroupBox); b = b.next) {
            b.ox = innerX;
            b.oy = y;
            b.layout(innerWidth, -1, new FloatManager(0, innerWidth));
            y += b.height;
        }
        y += spacingY;

        // the cells at their widths, and the heights of the rows
        int[] rowHeight = new int[rowCount];
        int r = 0;
        for (CSSBox g = getFirstRowGroup(); g != null; g = g.next) {
            for (CSSBox row = g.getFirstChild(); row != null; row = row.next, r++) {
                if (row.css.height != CSSAttribs.AUTO && (row.css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) == 0)
                    rowHeight[r] = row.css.height;
            }
        }
        for (int i = 0; i < cells.size(); i++) {
            TableCellBox c = (TableCellBox) cells.elementAt(i);
            int w = colX[c.column + c.colspan] - colX[c.column] - spacingX;
            c.ox = colX[c.column];
            c.oy = 0;
            c.tbc_height = 0;
            c.layout(w, -1, new FloatManager(0, w));
        }
        // the cells of one row first, then the last row of a rowspan takes what it lacks
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < cells.size(); i++) {
                TableCellBox c = (TableCellBox) cells.elementAt(i);
                if ((c.rowspan == 1) != (pass == 0))
                    continue;
                int have = spacingY * (c.rowspan - 1);
                for (int k = c.row; k < c.row + c.rowspan; k++)
                    have += rowHeight[k];
                if (c.height > have)
                    rowHeight[c.row + c.rowspan - 1] += c.height - have;
            }
        }

        // the rows one below the other, and the cells as high as their rows
        int[] rowY = new int[rowCount + 1];
        rowY[0] = y;
        for (int i = 0; i < rowCount; i++)
            rowY[i + 1] = rowY[i] + rowHeight[i] + spacingY;
        r = 0;
        for (CSSBox g = getFirstRowGroup(); g != null; g = g.next) {
            if (!(g instanceof TableRowGroupBox))
                continue;
            g.ox = innerX;
            g.oy = rowY[r];
            g.width = innerWidth;
            for (CSSBox row = g.getFirstChild(); row != null; row = row.next, r++) {
                row.ox = 0;
                row.oy = rowY[r] - g.oy;
                row.width = innerWidth;
                row.height = rowHeight[r];
            }
            g.height = Math.max(0, rowY[r] - spacingY - g.oy);
        }
        for (int i = 0; i < cells.size(); i++) {
            TableCellBox c = (TableCellBox) cells.elementAt(i);
            int content = (c.tbc_height > 0) ? c.tbc_height : c.height;
            c.height = rowY[c.row + c.rowspan] - spacingY - rowY[c.row];
            int align = (c.css.vertical_align_type != 140) ? c.css.vertical_align_type : c.parentBox.css.vertical_align_type;
            c.shiftContent((align == 16) ? 0 : (align == 17) ? c.height - content : (c.height - content) / 2);
        }
        height = rowY[rowCount] + css.padding_bottom + css.border_bottom_width;
        floats.advance(height);
    }
}
