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
}
