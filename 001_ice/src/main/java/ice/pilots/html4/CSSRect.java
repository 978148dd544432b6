package ice.pilots.html4;

/**
 * The four sides of a box property (margin, padding, border widths).
 */
class CSSRect
{
    int left, top, right, bottom;

    public boolean equals(Object o)
    {
        if (!(o instanceof CSSRect))
            return false;
        CSSRect r = (CSSRect) o;
        return left == r.left && top == r.top && right == r.right && bottom == r.bottom;
    }

    public int hashCode()
    {
        return ((left * 31 + top) * 31 + right) * 31 + bottom;
    }
}
