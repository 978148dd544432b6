package ice.storm;

import java.awt.Graphics;

/**
 * Prints a pilot's document page by page: call layoutNextPage until it returns false, and
 * printPage after each true.
 */
public interface StormPrinter
{
    void setPageSize(int width, int height);

    void setZoom(int zoom);

    int getZoom();

    boolean layoutNextPage();

    void printPage(Graphics g);

    void dispose();
}
