package ice.pilots.html4;

import java.util.Vector;

/**
 * The boxes of a layout in the order they were made.
 */
class BoxList extends Vector
{
    /**
     * repl takes the place of old.
     */
    void substitute(CSSBox old, CSSBox repl)
    {
        int i = indexOf(old);
        if (i >= 0)
            setElementAt(repl, i);
        else
            addElement(repl);
    }
}
