package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Gives every component of a viewport's container the container's whole inside; a viewport whose
 * pilot has a document pane has the pane placed there (a frameset's pane places its frames).
 */
public class ViewportLayoutManager implements LayoutManager
{
    private final Object owner;

    /**
     * @param owner what the container shows: a Viewport, or an embedded object of a document
     */
    public ViewportLayoutManager(Object owner)
    {
        this.owner = owner;
    }

    public void addLayoutComponent(String name, Component comp)
    {
    }

    public void removeLayoutComponent(Component comp)
    {
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        Dimension d = new Dimension(0, 0);
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Dimension p = parent.getComponent(i).getPreferredSize();
            d.width = Math.max(d.width, p.width);
            d.height = Math.max(d.height, p.height);
        }
        Insets in = parent.getInsets();
        d.width += in.left + in.right;
        d.height += in.top + in.bottom;
        return d;
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        return new Dimension(0, 0);
    }

    public void layoutContainer(Container parent)
    {
        Insets in = parent.getInsets();
        int w = parent.getWidth() - in.left - in.right;
        int h = parent.getHeight() - in.top - in.bottom;
        Pilot pilot = (owner instanceof Viewport) ? ((Viewport) owner).getPilot() : null;
        DocPane pane = (pilot == null) ? null : pilot.getDocPane();
        if (pane != null) {
            pane.revalidate(in.left, in.top, w, h);
            return;
        }
        for (int i = 0; i < parent.getComponentCount(); i++)
            parent.getComponent(i).setBounds(in.left, in.top, w, h);
    }
}
