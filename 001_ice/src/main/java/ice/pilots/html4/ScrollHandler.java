package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.event.KeyEvent;

/**
 * Scrolls a document's pane for the keys: arrows by a line, Page Up and Page Down by a page, End
 * and Home to the end and the start.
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
        case KeyEvent.VK_PAGE_UP: y -= pane.getPaneHeight(); break;
        case KeyEvent.VK_PAGE_DOWN: y += pane.getPaneHeight(); break;
        case KeyEvent.VK_END: y = pane.getScrollMaxY(); break;
        case KeyEvent.VK_HOME: y = 0; break;
        case KeyEvent.VK_LEFT: x -= LINE; break;
        case KeyEvent.VK_UP: y -= LINE; break;
        case KeyEvent.VK_RIGHT: x += LINE; break;
        case KeyEvent.VK_DOWN: y += LINE; break;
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
