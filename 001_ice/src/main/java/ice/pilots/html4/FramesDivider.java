package ice.pilots.html4;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The border between frames; dragging it moves it, unless the frames may not be resized.
 */
class FramesDivider implements MouseListener, MouseMotionListener
{
    final Component component;
    /** 0 when the frameset has no borders */
    int border = 5;
    int dragStart = -1;
    int moved;

    FramesDivider(Component component)
    {
        this.component = component;
    }

    /**
     * "frameborder" (0 or no for none) or "border" (its width in pixels).
     */
    void setProperty(String name, String value)
    {
        if (name.equals("frameborder") && (value.equals("0") || value.equalsIgnoreCase("no")))
            border = 0;
        else if (name.equals("border")) {
            try {
                border = Math.max(0, Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
            }
        }
    }

    public void mousePressed(MouseEvent e)
    {
        dragStart = e.getX() + e.getY();
    }

    public void mouseDragged(MouseEvent e)
    {
        if (dragStart >= 0)
            moved = e.getX() + e.getY() - dragStart;
    }

    public void mouseReleased(MouseEvent e)
    {
        dragStart = -1;
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mouseMoved(MouseEvent e)
    {
    }
}
