package com.belretec.iscl;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;

/**
 * Fills skins with their images. The image of a key in a skin is the class path resource
 * <code>skins/&lt;skin name&gt;/&lt;key&gt;.gif</code>; a key without such a resource keeps no
 * image, and the component paints its own plain look there.
 */
public class SkinManager implements Serializable {

    private static SkinManager s_defaultSkinManager;

    static final long serialVersionUID = -4203371896155390121L;

    /**
     * Returns the skin manager shared by all components that are given none.
     */
    public static synchronized SkinManager getDefaultSkinManager() {
        if (s_defaultSkinManager == null) {
            s_defaultSkinManager = new SkinManager();
        }
        return s_defaultSkinManager;
    }

    /**
     * Puts the image of each placeholder of the skin, or null where the skin has none.
     */
    public void populateSkin(Skin skin) {
        for (Enumeration e = skin.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            URL url = getClass().getClassLoader().getResource("skins/" + skin.getName() + "/" + key + ".gif");
            skin.putImage(key, (url == null) ? null : Toolkit.getDefaultToolkit().getImage(url));
        }
    }

    /**
     * Returns the image that stands for a missing image. There is none: a component without its
     * image paints its plain look.
     */
    public Image getEmptyImage() {
        return null;
    }
}
