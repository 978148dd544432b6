package ice.pilots.html4.awt;

import ice.pilots.html4.ObjectBox;

/**
 * A component placed over the document at its box.
 */
interface Movable
{
    ObjectBox getBox();

    /**
     * Moves the component to (x, y) in its panel and shows or hides it.
     */
    void syncDom(int x, int y, boolean visible);
}
