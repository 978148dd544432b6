package com.belretec.iscl;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A named set of images, each under a key. A component adds a placeholder for each key it
 * paints, then its SkinManager puts the images in. A key without an image answers null.
 * The images are not serialized: after reading, the skin keeps its name and keys only.
 */
public class Skin implements Serializable {

    /**
     * The component the MediaTracker of preloading reports to.
     */
    private static final Component TRACKER_COMPONENT = new Canvas();

    private String m_name;
    private Vector m_keys = new Vector();
    private transient Hashtable m_images;
    private boolean m_autoPreload = true;

    static final long serialVersionUID = 2931458807436215617L;

    /**
     * Creates an empty skin with the given name.
     */
    public Skin(String name) {
        m_name = name;
    }

    /**
     * Returns the name of this skin.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Registers a key for the skin manager to fill.
     */
    public void addImagePlaceholder(String key) {
        if (!m_keys.contains(key)) {
            m_keys.addElement(key);
        }
    }

    /**
     * Returns the keys of the placeholders.
     */
    public Enumeration keys() {
        return m_keys.elements();
    }

    private Hashtable images() {
        if (m_images == null) {
            m_images = new Hashtable();
        }
        return m_images;
    }

    /**
     * Returns the image under the key, or null.
     */
    public Image getImage(String key) {
        return (Image) images().get(key);
    }

    /**
     * Puts an image under the key (null removes it). With automatic preloading on, this waits
     * until the images are loaded.
     */
    public void putImage(String key, Image img) {
        addImagePlaceholder(key);
        if (img == null) {
            images().remove(key);
        } else {
            images().put(key, img);
            if (m_autoPreload) {
                try {
                    preload();
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Sets whether putImage waits until the images are loaded.
     */
    public void setAutoPreload(boolean autoPreload) {
        m_autoPreload = autoPreload;
    }

    /**
     * Waits until all images of this skin are loaded (or have failed).
     */
    public void preload() throws InterruptedException {
        MediaTracker tracker = new MediaTracker(TRACKER_COMPONENT);
        for (Enumeration e = images().elements(); e.hasMoreElements();) {
            tracker.addImage((Image) e.nextElement(), 0);
        }
        tracker.waitForAll();
    }

    /**
     * Returns true if the skin holds no image.
     */
    public boolean isEmpty() {
        return images().isEmpty();
    }

    /**
     * Returns true if every image of the skin is completely loaded.
     */
    public boolean isPreloaded() {
        Toolkit tk = Toolkit.getDefaultToolkit();
        for (Enumeration e = images().elements(); e.hasMoreElements();) {
            if ((tk.checkImage((Image) e.nextElement(), -1, -1, null) & ImageObserver.ALLBITS) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the width of the widest image (-1 while no width is known).
     */
    public int getWidth() {
        int width = -1;
        for (Enumeration e = images().elements(); e.hasMoreElements();) {
            width = Math.max(width, ((Image) e.nextElement()).getWidth(null));
        }
        return width;
    }

    /**
     * Returns the height of the highest image (-1 while no height is known).
     */
    public int getHeight() {
        int height = -1;
        for (Enumeration e = images().elements(); e.hasMoreElements();) {
            height = Math.max(height, ((Image) e.nextElement()).getHeight(null));
        }
        return height;
    }
}
