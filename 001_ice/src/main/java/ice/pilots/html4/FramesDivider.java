package ice.pilots.html4;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The border between frames; dragging it moves it, unless the frames may not be resized (then it
 * gets no listeners). The frameset data places it after a column or a row of its frameset.
 */
class FramesDivider implements MouseListener, MouseMotionListener
{
    final Component component;
    /** 0 when the frameset has no borders */
    int border = 5;
    int dragStart = -1;
    int moved;
    private FramesetData frames;
    private FramesetData.Frameset frameset;
    private boolean horizontal;
    private int index;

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

    /**
     * Puts the divider after column (or, horizontal, row) index of frameset, at the bounds given.
     */
    void place(FramesetData frames, FramesetData.Frameset frameset, boolean horizontal, int index, int x, int y, int w, int h)
    {
        this.frames = frames;
        this.frameset = frameset;
        this.horizontal = horizontal;
        this.index = index;
        component.setBounds(x, y, w, h);
    }

    public void mousePressed(MouseEvent e)
    {
        dragStart = horizontal ? e.getYOnScreen() : e.getXOnScreen();
        moved = 0;
    }

    public void mouseDragged(MouseEvent e)
    {
        if (dragStart >= 0)
            moved = (horizontal ? e.getYOnScreen() : e.getXOnScreen()) - dragStart;
    }

    /**
     * The frames beside the divider take the move.
     */
    public void mouseReleased(MouseEvent e)
    {
        if (dragStart >= 0 && moved != 0 && frames != null)
            frames.resize(frameset, horizontal, index, moved);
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
