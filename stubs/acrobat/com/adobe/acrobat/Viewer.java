/*
 * Stand-in for the PDF viewer component com.adobe.acrobat.Viewer, which cannot be had. It has only
 * the members that ice.pilots.pdf.ThePilot calls: it reads the document with Apache PDFBox from a
 * stream or from a URL (opened through java.net.URL, so through the engine's URL handlers) and
 * paints its pages one below the other at the zoom, in a scroll pane.
 */
package com.adobe.acrobat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Viewer extends ScrollPane
{
    /** the space between two pages */
    static final int GAP = 10;

    private PDDocument document;
    private PDFRenderer renderer;
    private double zoom = 1;
    private final Pages pages = new Pages();

    /**
     * The pages at the zoom, one below the other.
     */
    class Pages extends Component
    {
        public Dimension getPreferredSize()
        {
            Dimension d = new Dimension(0, 0);
            PDDocument doc = document;
            for (int i = 0; doc != null && i < doc.getNumberOfPages(); i++) {
                PDRectangle box = doc.getPage(i).getMediaBox();
                d.width = Math.max(d.width, (int) (box.getWidth() * zoom));
                d.height += (int) (box.getHeight() * zoom) + GAP;
            }
            return d;
        }

        public void paint(Graphics g)
        {
            PDFRenderer r = renderer;
            PDDocument doc = document;
            if (doc == null || r == null)
                return;
            Rectangle clip = g.getClipBounds();
            int y = 0;
            for (int i = 0; i < doc.getNumberOfPages(); i++) {
                PDRectangle box = doc.getPage(i).getMediaBox();
                int h = (int) (box.getHeight() * zoom);
                if (clip == null || (y < clip.y + clip.height && y + h > clip.y)) {
                    try {
                        BufferedImage image = r.renderImage(i, (float) zoom);
                        g.drawImage(image, 0, y, null);
                    } catch (IOException e) {
                        g.setColor(Color.gray);
                        g.drawRect(0, y, (int) (box.getWidth() * zoom) - 1, h - 1);
                    }
                }
                y += h + GAP;
            }
        }
    }

    public Viewer(boolean ignored) throws Exception
    {
        super(ScrollPane.SCROLLBARS_AS_NEEDED);
        add(pages);
    }

    public void activate() throws Exception
    {
    }

    /**
     * The document is closed.
     */
    public void deactivate()
    {
        PDDocument doc = document;
        document = null;
        try {
            if (doc != null)
                doc.close();
        } catch (IOException e) {
        }
    }

    /**
     * The earlier document goes first: one that can't be read leaves the viewer empty.
     */
    public void setDocumentInputStream(InputStream in) throws Exception
    {
        show(null);
        try {
            show(Loader.loadPDF(in.readAllBytes()));
        } finally {
            in.close();
        }
    }

    public void setDocumentURL(String url) throws Exception
    {
        show(null);
        setDocumentInputStream(new URL(url).openStream());
    }

    /**
     * @param scale 1 shows the pages at 72 dots an inch
     */
    public void zoomTo(double scale) throws Exception
    {
        zoom = scale;
        pages.setSize(pages.getPreferredSize());
        validate();
        pages.repaint();
    }

    private void show(PDDocument doc) throws Exception
    {
        deactivate();
        renderer = (doc == null) ? null : new PDFRenderer(doc);
        document = doc;
        pages.setSize(pages.getPreferredSize());
        validate();
        pages.repaint();
    }
}
