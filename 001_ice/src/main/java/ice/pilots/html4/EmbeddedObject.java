package ice.pilots.html4;

import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;

/**
 * The painter of an element that shows another document in a viewport of its own (iframe,
 * object, applet): the viewport's pilot component is its content.
 */
public class EmbeddedObject implements ObjectPainter
{
    private final Viewport view;
    private ObjectBox box;
    /** the pane's component that holds the viewport's container at the box */
    Container holder;
    private int prefWidth = 300, prefHeight = 150;

    EmbeddedObject(Viewport view, int prefWidth, int prefHeight)
    {
        this.view = view;
        if (prefWidth > 0)
            this.prefWidth = prefWidth;
        if (prefHeight > 0)
            this.prefHeight = prefHeight;
    }

    /**
     * The component of the embedded viewport's pilot, or null.
     */
    public Component getPilotComponent()
    {
        java.awt.Container c = view.getContainer();
        return (c == null || c.getComponentCount() == 0) ? null : c.getComponent(0);
    }

    public int getPrefWidth()
    {
        return prefWidth;
    }

    public int getPrefHeight()
    {
        return prefHeight;
    }

    public void setPainterSize(int width, int height)
    {
        if (holder != null) {
            holder.setSize(width, height);
            holder.validate();
        }
    }

    public void dispose()
    {
        if (holder != null && holder.getParent() != null)
            holder.getParent().remove(holder);
    }

    public void setBox(ObjectBox box)
    {
        this.box = box;
    }

    public ObjectBox getBox()
    {
        return box;
    }

    public void setForeground(Color c)
    {
    }

    public void setBackground(Color c)
    {
    }

    public void draw(Graphics g)
    {
    }

    public void onElementAttrChange(DElement element, DAttr attr)
    {
    }
}
