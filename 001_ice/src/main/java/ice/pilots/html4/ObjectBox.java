package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * The box of a replaced element (image, form control, embedded view): its ObjectPainter shows it.
 */
public class ObjectBox extends CSSBox
{
    final ObjectPainter painter;

    ObjectBox(DElement e, CSSAttribs css, CSSLayout cssLayout, ObjectPainter painter)
    {
        super(e, css, cssLayout);
        this.painter = painter;
    }

    public ObjectPainter getObjectPainter()
    {
        return painter;
    }

    public void findAbsolutePosition(Point p)
    {
        super.findAbsolutePosition(p);
    }

    /**
     * false when the box or an ancestor is hidden.
     */
    public boolean checkIfVisible()
    {
        for (CSSBox b = this; b != null; b = b.parentBox) {
            if (b.css != null && (b.css.misc & 1) == 0)
                return false;
        }
        return true;
    }

    /**
     * The nearest scroll box around this one, or null.
     */
    public ScrollBox getAncestorScrollBox()
    {
        for (CSSBox b = parentBox; b != null; b = b.parentBox) {
            if (b instanceof ScrollBox)
                return (ScrollBox) b;
        }
        return null;
    }

    /**
     * The scroll box whose content this box's painter shows, or null.
     */
    public ScrollBox getScrollBox()
    {
        return (parentBox instanceof ScrollBox && ((ScrollBox) parentBox).getObjectBox() == this)
            ? (ScrollBox) parentBox : null;
    }

    public void invalidate()
    {
        super.invalidate();
    }

    public void reqReflow()
    {
        super.reqReflow();
    }

    public void reqRepaint()
    {
        super.reqRepaint();
    }

    void paint(Graphics g)
    {
        if (cssLayout != null)
            cssLayout.paintCallback(g, painter);
    }
}
