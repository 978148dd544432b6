package ice.storm;

import java.awt.Component;
import java.awt.Graphics;

/**
 * A pilot that paints itself: its component calls paint and keeps the pilot's size.
 */
public abstract class LPilot extends Pilot
{
    public abstract void paint(Graphics g);

    public abstract void setSize(int width, int height);

    public abstract int getWidth();

    public abstract int getHeight();

    /**
     * Paints the pilot's component again.
     */
    protected void refreshViewport()
    {
        Component c = viewport.getPilotComponent();
        if (c != null)
            c.repaint();
    }
}
