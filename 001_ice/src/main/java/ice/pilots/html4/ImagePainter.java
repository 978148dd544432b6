package ice.pilots.html4;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Paints the image of an img element at its box. Its size is the element's width and height,
 * where one is missing from the other and the image's proportions, else the image's own size at
 * the zoom. While the image is missing or broken, a frame with the alt text stands in its place.
 */
class ImagePainter implements ObjectPainter, ImageObserver
{
    /** the side of the frame of a missing image without alt text or size */
    static final int EMPTY_SIZE = 20;

    private final DElement element;
    private final Image image;
    private ObjectBox box;
    private int width, height;
    private boolean broken;

    ImagePainter(DElement element, Image image)
    {
        this.element = element;
        this.image = image;
        broken = (image == null);
    }

    /**
     * {width, height}: from the style, the image and the alt text.
     */
    int[] size()
    {
        int w = -1, h = -1, iw = -1, ih = -1;
        CSSAttribs css = (box == null) ? null : box.css;
        if (css != null && css.width != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.PERCENTAGE_WIDTH) == 0)
            w = css.width;
        if (css != null && css.height != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.PERCENTAGE_HEIGHT) == 0)
            h = css.height;
        if (!broken) {
            int zoom = (box == null) ? 256 : box.cssLayout.getLayoutZoom();
            iw = image.getWidth(this);
            ih = image.getHeight(this);
            if (iw >= 0 && ih >= 0) {
                iw = iw * zoom / 256;
                ih = ih * zoom / 256;
            }
        }
        if (iw < 0 || ih < 0) {
            // the frame with the alt text
            String alt = element.getAttribute(8);
            if (alt != null && alt.length() > 0 && css != null) {
                FontMetrics fm = css.getFontMetrics();
                iw = fm.stringWidth(alt) + 6;
                ih = fm.getHeight() + 4;
            } else {
                iw = ih = EMPTY_SIZE;
            }
            return new int[] { (w >= 0) ? w : iw, (h >= 0) ? h : ih };
        }
        if (w < 0 && h < 0)
            return new int[] { iw, ih };
        if (w < 0)
            return new int[] { (ih == 0) ? 0 : iw * h / ih, h };
        if (h < 0)
            return new int[] { w, (iw == 0) ? 0 : ih * w / iw };
        return new int[] { w, h };
    }

    public int getPrefWidth()
    {
        return size()[0];
    }

    public int getPrefHeight()
    {
        return size()[1];
    }

    public void setPainterSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void dispose()
    {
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
        if (!broken && image.getWidth(null) >= 0) {
            g.drawImage(image, 0, 0, width, height, this);
            return;
        }
        g.setColor(Color.gray);
        g.drawRect(0, 0, width - 1, height - 1);
        String alt = element.getAttribute(8);
        if (alt != null && box != null) {
            FontMetrics fm = box.css.getFontMetrics();
            Graphics gg = g.create(0, 0, width, height);
            gg.setFont(fm.getFont());
            gg.setColor(box.css.color);
            gg.drawString(alt, 3, 2 + fm.getAscent());
            gg.dispose();
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr)
    {
    }

    /**
     * The size known or the image broken: the page is laid out again; new pixels or frames of an
     * animation: the box is painted again.
     */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
    {
        ObjectBox b = box;
        CSSLayout layout = (b == null) ? null : b.cssLayout;
        if ((flags & (ERROR | ABORT)) != 0)
            broken = true;
        if (layout != null && layout.docPane != null) {
            if ((flags & (WIDTH | HEIGHT | ERROR | ABORT)) != 0)
                layout.docPane.revalidate();
            else
                b.reqRepaint();
        }
        if ((flags & FRAMEBITS) != 0)
            return layout != null && layout.doImageAnimation;
        return (flags & (ALLBITS | ERROR | ABORT)) == 0;
    }
}
