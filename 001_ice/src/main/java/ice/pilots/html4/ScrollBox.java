package ice.pilots.html4;

import java.awt.Graphics;

/**
 * The box of an element with overflow: scroll. Its content is laid out in its own area, which
 * the ObjectBox's painter (a Scroller) shows scrolled.
 */
public class ScrollBox extends CSSBox
{
    private ObjectBox objectBox;
    private CSSBox content;
    private int scrollX, scrollY;

    ScrollBox(DElement e, CSSAttribs css, CSSLayout cssLayout)
    {
        super(e, css, cssLayout);
    }

    void setObjectBox(ObjectBox box)
    {
        objectBox = box;
    }

    void setContent(CSSBox box)
    {
        content = box;
    }

    public ObjectBox getObjectBox()
    {
        return objectBox;
    }

    public void layoutScrollable(int w, int h)
    {
        if (content != null)
            content.layout(w, h, new FloatManager(0, w));
    }

    public int getScrollableWidth()
    {
        return (content == null) ? 0 : content.width;
    }

    public int getScrollableHeight()
    {
        return (content == null) ? 0 : content.height;
    }

    public void setScrollPosition(int x, int y)
    {
        scrollX = x;
        scrollY = y;
    }

    public void paintScrollable(Graphics g)
    {
        if (content != null)
            content.paint(g);
    }
}
