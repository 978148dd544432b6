/*
 * Moves the focus with the arrow keys by comparing the top-left corners of the focusable elements'
 * bounding boxes with that of the focused one. The local and global moves run the same search over
 * the whole document.
 */
package ice.pilots.html4;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
 * A FocusManager whose arrow keys move the focus to the nearest focusable element in their
 * direction.
 */
class DirectionFocusManager extends FocusManager
{
    DirectionFocusManager(DDocument doc, CSSLayout cssLayout, ThePilot pilot)
    {
        super(doc, cssLayout, pilot);
    }

    boolean localDFM(int vkDir)
    {
        return globalDFM(vkDir);
    }

    boolean globalDFM(int vkDir)
    {
        DNode from = getFocusedElement();
        if (from == null || cssLayout.theView == null)
            return false;
        Rectangle r0 = new Rectangle();
        cssLayout.theView.findBoundingBox2(from, r0);
        Vector v = getFocusables();
        DNode best = null;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < v.size(); i++) {
            DElement e = (DElement) v.elementAt(i);
            if (e == from)
                continue;
            Rectangle r = new Rectangle();
            cssLayout.theView.findBoundingBox2(e, r);
            // Only the key's axis decides "ahead": for VK_RIGHT any larger x counts, however far
            // up or down, and an equal coordinate is never ahead.
            int dx = r.x - r0.x, dy = r.y - r0.y;
            boolean ahead = (vkDir == KeyEvent.VK_LEFT && dx < 0) || (vkDir == KeyEvent.VK_RIGHT && dx > 0)
                || (vkDir == KeyEvent.VK_UP && dy < 0) || (vkDir == KeyEvent.VK_DOWN && dy > 0);
            // The squared distance is taken as a long so that large offsets cannot overflow an
            // int; dx 3 and dy 4 give 25. The strict < keeps the first in document order on ties.
            long d = (long) dx * dx + (long) dy * dy;
            if (ahead && d < bestDistance) {
                best = e;
                bestDistance = d;
            }
        }
        if (best == null)
            return false;
        setFocusedBox(best);
        return true;
    }
}
