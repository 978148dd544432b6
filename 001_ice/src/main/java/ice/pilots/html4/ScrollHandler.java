package ice.pilots.html4;

import ice.storm.DocPane;

/**
 * Scrolls a document's pane for the keys: arrows (VK 37 to 40) by a line, Page Up and Page Down
 * (33, 34) by a page, End and Home (35, 36) to the end and the start.
 */
public class ScrollHandler
{
    static final int LINE = 16;

    final ThePilot pilot;

    ScrollHandler(ThePilot pilot)
    {
        this.pilot = pilot;
    }

    /**
     * @return false when the pane cannot move that way
     */
    boolean scrollRequest(int vkCode)
    {
        DocPane pane = pilot.getDocPane();
        if (pane == null)
            return false;
        int x = pane.getScrollX(), y = pane.getScrollY();
        switch (vkCode) {
        case 33: y -= pane.getPaneHeight(); break;
        case 34: y += pane.getPaneHeight(); break;
        case 35: y = pane.getScrollMaxY(); break;
        case 36: y = 0; break;
        case 37: x -= LINE; break;
        case 38: y -= LINE; break;
        case 39: x += LINE; break;
        case 40: y += LINE; break;
        default: return false;
        }
        return scrollRequest(x, y);
    }

    boolean scrollRequest(int x, int y)
    {
        DocPane pane = pilot.getDocPane();
        if (pane == null)
            return false;
        x = Math.max(0, Math.min(x, pane.getScrollMaxX()));
        y = Math.max(0, Math.min(y, pane.getScrollMaxY()));
        if (x == pane.getScrollX() && y == pane.getScrollY())
            return false;
        pane.setScrollPosition(x, y);
        return true;
    }
}
