package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.Viewport;
import ice.storm.ViewportLayoutManager;

import java.awt.Container;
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
     * The painter of e, made when first asked for: an img's image, a marquee's text, the
     * viewport of an iframe, object or embed, a form control (the last two only with a pane);
     * null for other elements. A painter is made outside the pool's lock, since a control is made
     * under the lock of the component tree, which the layout holds when it asks for painters.
     */
    ObjectPainter getNodePainter(DElement e)
    {
        ObjectPainter p;
        synchronized (this) {
            p = (ObjectPainter) painters.get(e);
        }
        if (p != null)
            return p;
        DocPaneXml pane = (pilot.getCSSLayout() == null) ? null : pilot.getCSSLayout().docPane;
        if (e.tagId == 46 || (e instanceof DInputElement && "image".equals(((DInputElement) e).getType()))) {
            String src = e.getAttribute(102);
            p = new ImagePainter(e, (src == null) ? null : loadImage(e.doc.resolveUrl(src)));
        } else if (e.tagId == 94) {
            p = new MarqueeObjectPainter(e.doc);
        } else if ((e.tagId == 5 || e.tagId == 45 || e.tagId == 60 || e.tagId == 93) && pane != null) {
            p = embed(e, pane);
        } else if (e.isFormControl() && pane != null) {
            p = pane.createFormControl(e);
        }
        ObjectPainter made;
        synchronized (this) {
            made = (ObjectPainter) painters.get(e);
            if (made == null && p != null)
                painters.put(e, p);
        }
        if (made == null)
            return p;
        if (p != null)
            p.dispose();
        return made;
    }

    /**
     * A child viewport for the document that e shows (an iframe's or embed's src, an object's
     * data, an applet's class), in a container that the pane places at e's box; null without a
     * document.
     */
    private ObjectPainter embed(DElement e, DocPaneXml pane)
    {
        ContentLoader cl = (e.tagId == 5 || "application/x-java-applet".equalsIgnoreCase(e.getAttribute(111)))
            ? applet(e) : null;
        String src = e.getAttribute(e.tagId == 60 ? 33 : 102);
        Viewport parent = pilot.getPilotViewport();
        if ((src == null && cl == null) || parent == null)
            return null;
        if (cl == null)
            cl = pilot.getUrlMaster().createLoader(e.doc.resolveUrl(src));
        Viewport v = new Viewport(pilot.getStorm(), e.getAttribute(63));
        if (e.getAttribute(63) != null)
            v.setProperty("name", e.getAttribute(63));
        if (e.tagId == 45)
            v.setFrameArrayMember();
        parent.addChild(v);
        e.setAsEmbeddedViewHolder(v);
        Container viewContainer = new Container();
        viewContainer.setLayout(new ViewportLayoutManager(v));
        v.setContainer(viewContainer);
        EmbeddedObject obj = new EmbeddedObject(v, e.getAttributeAsInt("width"), e.getAttributeAsInt("height"));
        obj.holder = pane.createEmbeddedContainer(obj, viewContainer);
        pilot.getStorm().renderViewportContent(cl, v);
        return obj;
    }

    /**
     * The loader of an applet: the class at its code in its codebase, with the element's
     * attributes and params (names in lower case) and the document's address as docbase; null
     * without a code.
     */
    private ContentLoader applet(DElement e)
    {
        Hashtable params = new Hashtable();
        for (DAttr a = e.getDAttrListHead(); a != null; a = a.next)
            params.put(a.getName().toLowerCase(), a.getValue());
        for (DNode n = e.first; n != null; n = n.next) {
            if (n instanceof DElement && ((DElement) n).tagId == 65 && ((DElement) n).getAttribute(63) != null) {
                String value = ((DElement) n).getAttribute(114);
                params.put(((DElement) n).getAttribute(63).toLowerCase(), (value == null) ? "" : value);
            }
        }
        String code = (String) params.get("code");
        if (code == null && params.get("classid") != null)
            code = ((String) params.get("classid")).replaceFirst("^java:", "");
        String base = e.doc.getBaseUrl();
        if (code == null || base == null)
            return null;
        params.put("docbase", base);
        String codebase = (String) params.get("codebase");
        String loc = e.doc.resolveUrl(((codebase == null) ? "" : codebase.endsWith("/") ? codebase : codebase + "/") + code);
        if (loc == null)
            return null;
        ContentLoader cl = new ContentLoader(loc, "application/x-java-applet");
        cl.getParams().putAll(params);
        return cl;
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
                    if (--outstanding > 0 || !images.containsValue(i))
                        return false;
                }
                fireOutstandingImagesEvent();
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

    /**
     * The painters are disposed on the event thread, as they take components away from the pane.
     */
    void dispose()
    {
        final Hashtable old;
        synchronized (this) {
            old = (Hashtable) painters.clone();
            painters.clear();
            images.clear();
            outstanding = 0;
        }
        pilot.getStorm().runOnEventThreadLater(new Runnable() {
            public void run()
            {
                for (Enumeration e = old.elements(); e.hasMoreElements();)
                    ((ObjectPainter) e.nextElement()).dispose();
            }
        }, 0);
    }
}
