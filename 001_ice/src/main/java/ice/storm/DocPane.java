package ice.storm;

import java.awt.Image;

/**
 * The scrolling pane a document is shown in, as the document's code sees it.
 */
public abstract class DocPane
{
    public abstract int getScrollX();

    public abstract int getScrollY();

    public abstract int getPaneWidth();

    public abstract int getPaneHeight();

    public abstract void setScrollPosition(int x, int y);

    public abstract void updateScrollbars(boolean rightToLeft);

    /**
     * Clears the pane for a new document.
     */
    public abstract void reqClear();

    public abstract void setCursor(int cursorType);

    public abstract void reqRepaint(int x, int y, int width, int height);

    public abstract Image createImage(int width, int height);

    public abstract void reqRepaint();

    public abstract void revalidate(int x, int y, int width, int height);

    public abstract void setAutoRepaint(boolean autoRepaint);

    public abstract boolean doesAutoRepaint();

    public abstract int getDocWidth();

    public abstract int getDocHeight();

    /**
     * How far the pane can scroll to the right: the part of the document beyond its width.
     */
    public int getScrollMaxX()
    {
        return Math.max(0, getDocWidth() - getPaneWidth());
    }

    public int getScrollMaxY()
    {
        return Math.max(0, getDocHeight() - getPaneHeight());
    }

    /**
     * Whether the pane may scroll to (x, y): within the document.
     */
    public boolean canScroll(int x, int y)
    {
        return x >= 0 && y >= 0 && x <= getScrollMaxX() && y <= getScrollMaxY();
    }
}
