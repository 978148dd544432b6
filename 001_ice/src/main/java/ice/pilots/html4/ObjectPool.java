package ice.pilots.html4;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The painters of a document's replaced elements and the images it loads, with the count of
 * images still loading.
 */
class ObjectPool
{
    private final ThePilot pilot;
    private final Hashtable painters = new Hashtable();
    private final Hashtable images = new Hashtable();
    private int outstanding;

    ObjectPool(ThePilot pilot)
    {
        this.pilot = pilot;
    }

    /**
     * The painter of e: its form control, made by the pane when first asked for; null for
     * elements that are not form controls, or without a pane.
     */
    synchronized ObjectPainter getNodePainter(DElement e)
    {
        ObjectPainter p = (ObjectPainter) painters.get(e);
        if (p == null && e.isFormControl() && pilot.getCSSLayout() != null) {
            DocPaneXml pane = pilot.getCSSLayout().docPane;
            if (pane != null) {
                p = pane.createFormControl(e);
                if (p != null)
                    painters.put(e, p);
            }
        }
        return p;
    }

    /**
     * The image at url, loading; null when images may not be loaded or url is none.
     */
    synchronized Image loadImage(String url)
    {
        Image img = (Image) images.get(url);
        if (img != null || !pilot.canLoadImages())
            return img;
        try {
            img = Toolkit.getDefaultToolkit().createImage(new URL(url));
        } catch (MalformedURLException e) {
            return null;
        }
        images.put(url, img);
        outstanding++;
        ThePilot.prepareImage(img, new ImageObserver() {
            public boolean imageUpdate(Image i, int flags, int x, int y, int w, int h)
            {
                if ((flags & (ALLBITS | ERROR | ABORT)) == 0)
                    return true;
                synchronized (ObjectPool.this) {
                    outstanding--;
                }
                return false;
            }
        });
        return img;
    }

    synchronized void stopImageLoading()
    {
        for (Enumeration e = images.elements(); e.hasMoreElements();)
            ((Image) e.nextElement()).flush();
    }

    void fireOutstandingImagesEvent()
    {
        int n;
        synchronized (this) {
            n = Math.max(0, outstanding);
        }
        pilot.firePropertyChange("outstandingImages", null, String.valueOf(n));
    }

    synchronized void dispose()
    {
        for (Enumeration e = painters.elements(); e.hasMoreElements();)
            ((ObjectPainter) e.nextElement()).dispose();
        painters.clear();
        images.clear();
        outstanding = 0;
    }
}
