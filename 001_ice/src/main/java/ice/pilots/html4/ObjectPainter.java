package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * What shows a replaced element (a form control, an embedded view, a marquee) in its ObjectBox.
 */
public interface ObjectPainter
{
    int getPrefWidth();

    int getPrefHeight();

    void setPainterSize(int width, int height);

    void dispose();

    void setBox(ObjectBox box);

    ObjectBox getBox();

    void setForeground(Color c);

    void setBackground(Color c);

    void draw(Graphics g);

    void onElementAttrChange(DElement element, DAttr attr);
}
