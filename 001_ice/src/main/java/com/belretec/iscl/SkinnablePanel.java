package com.belretec.iscl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A panel whose background image is supplied by a skin.
 */
public class SkinnablePanel extends Panel
implements Skinnable {

    /**
     * Display mode used to specify "stretch" mode rendering.
     */
    public static final int STRETCH = 0;

    /**
     * Display mode used to specify "centered" mode rendering.
     */
    public static final int CENTERED = 1;

    /**
     * Display mode used to specify "tile" mode rendering.
     */
    public static final int TILE = 2;

    /**
     * Name used within the skin to represent the background image.
     */
    protected static final String BACKGROUND_IMAGE = "background";

    // all graphic elements are contained within the skin 
    // including the background image
    protected Skin m_skin = null;

    /**
     * The name of the default skin used if none is specified.
     */
    public static final String DEFAULT_SKIN = "defaultPanel";

    /**
     * The name of the current skin.
     */
    protected String m_skinName = DEFAULT_SKIN;

    // double buffering:
    private transient java.awt.Image m_offImg = null;
    /**
     * Both images are transient. After deserialization they are null until setSkin runs again.
     */
    private transient java.awt.Image m_backgroundImage;

    // holder for the preferred size set explicitely
    private Dimension m_prefSize;

    // holds the repainting mode: stretch, centered, tile
    private int m_displayMode = STRETCH;

    // the transparent bit:
    private boolean m_transparent = true;

    // flag indicating added notification:
    private boolean m_isNotified = false;

    // flag indicating if double buffering is enabled:
    private boolean m_isDoubleBuffered = false;

    // contains resources required for skinning:
    private SkinManager m_skinManager;

    /**
     * Mandatory for serialization - Stream Unique IDentifier.
     */
    static final long serialVersionUID = -38827909901896548L;

    //
    // CONSTRUCTORS
    // 
    /**
     * The public no-argument constructor required by JavaBeans spec.
     */
    public SkinnablePanel() {
        // With a null layout, children keep whatever bounds they are given.
        super.setLayout(null);
        // initialize the skinmanager first, then set the skin.. don't change 
        // the order
        setSkinManager(SkinManager.getDefaultSkinManager());
        // PanelSkin's constructor calls populateSkin on this panel's m_skinManager, so a skin
        // built before the manager is set would dereference null.
        setSkin(DEFAULT_SKIN);
    }

    /**
     * An easier method to build the skinmanager and skinnable pane all at once.
     *
     * @param skinManager
     * @param skinName
     * @param layout
     */
    public SkinnablePanel(final SkinManager skinManager,
            final String skinName,
            final LayoutManager layout) {
        // As in the no-argument constructor, the manager is set before setSkin because building
        // the skin reads it.
        super.setLayout(layout);
        setSkinManager(skinManager);
        setSkin(skinName);
    }

    /**
     * Sets the skin manager. This method will correctly interpret skin managers
     * set to "null" as the default skin manager and replace those with the
     * default skin manager.
     *
     * @param skinManager The skin manager to set.
     * @see SkinManager#getDefaultSkinManager()
     */
    public void setSkinManager(SkinManager skinManager) {
        // Replacing null here guarantees that PanelSkin always has a manager to call populateSkin
        // on.
        if (skinManager == null) {
            skinManager = SkinManager.getDefaultSkinManager();
        }
        m_skinManager = skinManager;
    }

    /**
     * Returns the skin manager used by this skinnable panel.
     *
     * @return the current skin manager.
     */
    public SkinManager getSkinManager() {
        return m_skinManager;
    }

    /**
     * A null manager falls back to the default manager, and a null or empty name falls back to
     * DEFAULT_SKIN, because both pass through the setters.
     */
    public void buildSkin(final SkinManager skinManager, final String skinName) {
        m_skinManager = skinManager;
        setSkinManager(skinManager);
        m_skinName = skinName;
        setSkin(skinName);
    }

    /**
     * Sets the current skin used by this panel. If the skin name is null or
     * empty, the default skin "defaultPanel" will be used.
     *
     * @param skinName the name of the skin.
     */
    public void setSkin(String skinName) {
        // An empty name is treated like null.
        if (skinName == null || skinName.equals("")) {
            skinName = DEFAULT_SKIN;
        }
        // The name is stored before the skin is built, so getSkin reports it even if building the
        // skin throws.
        m_skinName = skinName;
        // calls into SkinManager methods using callback to retreive skin 
        // information
        // allocates a new skin for this panel no matter what so this is a 
        // fairly expensive
        // process.
        m_skin = new PanelSkin(this, skinName);

        // make sure the background image known by the panel as well
        this.setBackgroundImage(m_skin.getImage(BACKGROUND_IMAGE));

        // repaint since the skin has possibly changed
        repaint();
    }

    /**
     * Gets the short name identifying this skin.
     *
     * @return the skin name.
     */
    public String getSkin() {
        return m_skinName;
    }

    /**
     * Called when it's notified that panel has been added to parent.
     */
    public void addNotify() {
        super.addNotify();
        m_isNotified = true;
    }

    /**
     * Sets the background image for this panel.
     *
     * @param img the background image used for this panel.
     */
    private void setBackgroundImage(final java.awt.Image img) {
        // Keep the background image
        m_backgroundImage = img;

        // enable double buffering if the background image isn't null
        setDoubleBuffered(m_backgroundImage != null ? true : false);
    }

    /**
     * Sets the display mode for this panel. Acceptable values are:
     * <ul>
     * <li>SkinnablePanel.STRETCH</li>
     * <li>SkinnablePanel.CENTERED</li>
     * <li>SkinnablePanel.TILE</li>
     * </ul>
     *
     * @param p_newMode the new repainting mode for panel background image.
     */
    public void setDisplayMode(final int p_newMode) {
        // Setting the current mode again does not repaint. Any int is accepted, and values other
        // than CENTERED and TILE paint the same way as STRETCH.
        if (p_newMode != m_displayMode) {
            m_displayMode = p_newMode;
            // repaint with the current mode
            repaint();
        }
    }

    /**
     * Returns the current display mode for this panel.
     *
     * Possible values are:
     * <ul>
     * <li>SkinnablePanel.STRETCH</li>
     * <li>SkinnablePanel.CENTERED</li>
     * <li>SkinnablePanel.TILE</li>
     * </ul>
     *
     * @return the current display mode for this panel.
     */
    public int getDisplayMode() {
        return m_displayMode;
    }

    /**
     * Called to determine the preferred size of the panel.
     *
     * @return the preferred size of the panel.
     */
    public Dimension getPreferredSize() {
        // An explicit size always wins. Without one, the size is recomputed on every call.
        Dimension retVal = m_prefSize;
        // if there is no preferred size, perform the calculation
        if (retVal == null) {
            // get preferred size
            retVal = super.getPreferredSize();
        }
        // return preferred size
        return retVal;
    }

    /**
     * <p>
     * Sets the preferred size for this panel. If the preferred size is
     * <code>null</code>, then the result of <code>super.getPreferredSize</code>
     * will be used.</p>
     *
     * @param prefSize the 'preferred' size for this panel
     * @see Component#getPreferredSize()
     */
    public void setPreferredSize(final Dimension prefSize) {
        // This is a reference comparison, so an equal but distinct Dimension still invalidates and
        // repaints. The caller's object is stored as is, so mutating it later changes the
        // preferred size without invalidating the parent.
        if (m_prefSize != prefSize) {
            m_prefSize = prefSize;
            invalidateParent();
            repaint();
        }
    }

    /**
     * Invalidates the parent if it exists.
     */
    protected void invalidateParent() {
        // Invalidating the parent makes its next layout ask for the new preferred size.
        Component parent = getParent();
        if (parent != null) {
            parent.invalidate();
        }
    }

    /**
     * Invalidates the SkinnablePane.
     */
    public void invalidate() {
        super.invalidate();
        // Dropping the buffer forces paint to allocate a new one at the current size.
        m_offImg = null;
    }

    /**
     * Returns whether this panel is double buffered. You should call
     * setDoubleBuffered method to modify this property.
     *
     * @return true if this panel is double buffered, false otherwise.
     */
    public boolean isDoubleBuffered() {
        return m_isDoubleBuffered;
    }

    /**
     * Enables or disables double buffering for this panel.
     *
     * @param doubleBuffer enables/disables double buffering.
     */
    public void setDoubleBuffered(final boolean doubleBuffer) {
        // Skin changes set this from whether a background image exists. When it is false, paint
        // uses Panel's own painting and no background image is drawn.
        m_isDoubleBuffered = doubleBuffer;
    }

    /**
     * Overridden to interface double buffering with panel graphics.
     *
     * @param g the graphics used to repaint the panel
     */
    public void update(final Graphics g) {
        // get the graphics...
        // just paint it no matter what.. it is up to you to determine why you 
        // don't
        // want to paint your components:
        this.paint(g);
    }

    /**
     * Paints the underlying panel using the panel's graphics object provided by
     * the system.
     *
     * @param g graphics used to paint the panel, received from the system.
     */
    public void paint(final Graphics g) {
        // use double buffering if it's enabled
        if (isDoubleBuffered()) {
            // get the width and the height of the panel
            int width = getSize().width;
            // A panel with zero width or height paints nothing. The off-screen buffer is reused
            // while it is at least width by height; otherwise it is recreated at exactly that
            // size.
            int height = getSize().height;

            // the following check is performed so that no image needs to be
            // drawn unless its size is greater than 0:
            if (width > 0 && height > 0) {
                // obtain the clip size of the graphics passed, for more repaint 
                // efficiency:
                Rectangle clipRect = g.getClipBounds();
                // if clip bounds is null, just create the clip bounds using 
                // this
                // component's size:
                if (clipRect == null) {
                    clipRect = new Rectangle(0, 0, width, height);
                }

                // if the "my image" hasn't been allocated, allocate it:
                if (m_offImg == null
                        || m_offImg.getHeight(this) < height
                        || m_offImg.getWidth(this) < width) {
                    // verify this sometimes fails so check width/height first
                    if (width > 0 && height > 0) {
                        // allocate the image to be drawn upon
                        m_offImg = createImage(width, height);
                    }
                }

                // get the graphics of the image for buffered rendering
                java.awt.Graphics imageGraphics = m_offImg.getGraphics();

                // if there is a background image, it needs to be drawn first
                if (m_backgroundImage != null) {
                    // getWidth and getHeight return -1 while the size is still unknown. Falling
                    // back to the panel size keeps the tile counts below from dividing by zero.
                    int imageWidth = m_backgroundImage.getWidth(null);
                    int imageHeight = m_backgroundImage.getHeight(null);

                    if (imageWidth <= 0) {
                        imageWidth = width;
                    }
                    if (imageHeight <= 0) {
                        imageHeight = height;
                    }

                    switch (m_displayMode) {
                        case CENTERED:
                            // Graphics must fill empty spaces
                            // fill in empty spaces with background color
                            imageGraphics.setColor(getBackground());

                            // The ten points trace the outer panel rectangle and then, through a
                            // bridge edge, the image rectangle. Under the even-odd fill rule the
                            // image area is a hole, so only the surrounding frame is filled. For
                            // example, a 200x100 panel with a 100x50 image fills everything except
                            // (50,25) to (150,75).
                            imageGraphics.fillPolygon(
                                    new int[]{
                                        0, width, width, 0, 0,
                                        (width - imageWidth) / 2,
                                        (width - imageWidth) / 2,
                                        (width + imageWidth) / 2,
                                        (width + imageWidth) / 2, 0
                                    },
                                    new int[]{
                                        0, 0, height, height,
                                        (height - imageHeight) / 2,
                                        (height - imageHeight) / 2,
                                        (height + imageHeight) / 2,
                                        (height + imageHeight) / 2,
                                        (height - imageHeight) / 2,
                                        (height - imageHeight) / 2
                                    },
                                    10);

                            // now draw the image centered within the panel.
                            imageGraphics.setColor(getForeground());

                            if (m_backgroundImage != null) {
                                imageGraphics.drawImage(m_backgroundImage,
                                        (width - imageWidth) / 2,
                                        (height - imageHeight) / 2,
                                        imageWidth,
                                        imageHeight,
                                        this);
                            }
                            break;
                        case TILE:
                            // This is ceiling division, so a partial tile is still drawn and
                            // clipped at the buffer edge. For example, width 250 with 100-pixel
                            // tiles gives 2 + 1 = 3 columns.
                            int columns = (width / imageWidth) + ((width % imageWidth > 0) ? 1 : 0);
                            int rows = (height / imageHeight) + ((height % imageHeight > 0) ? 1 : 0);

                            for (int row = 0; row < rows; row++) {
                                for (int column = 0; column < columns; column++) {
                                    if (m_backgroundImage != null) {
                                        imageGraphics.drawImage(m_backgroundImage,
                                                column * imageWidth,
                                                row * imageHeight,
                                                imageWidth,
                                                imageHeight,
                                                this);
                                    }
                                }
                            }
                            break;
                        case STRETCH:
                        default:
                            if (m_backgroundImage != null) {
                                // The image is stretched over the whole panel.
                                imageGraphics.drawImage(m_backgroundImage,
                                        0, 0, width, height, this);
                            }
                            break;
                    }
                } else {
                    // fill in empty spaces with background color
                    imageGraphics.setColor(getBackground());
                    // Without an image, the whole buffer is cleared to the background color so
                    // earlier contents do not show through.
                    imageGraphics.fillRect(0, 0, width, height);
                }

                // paints children if notified by the system
                if (m_isNotified) {
                    // Children are painted into the buffer only after addNotify. Anything they
                    // throw is printed and swallowed so the buffer is still copied to the screen.
                    try {
                        super.paint(imageGraphics);
                    } catch (Throwable t) {
                        // catch any throwable causing the canvas to blank.
                        t.printStackTrace();
                    }
                }

                // now the image is completed, copy it to the screen
                if (m_offImg != null) {
                    // Background and children reach the screen in a single copy instead of being
                    // drawn in separate passes.
                    g.drawImage(m_offImg, 0, 0, this);
                }

                // dispose the image graphics resource
                imageGraphics.dispose();
            }
        } else {
            super.paint(g);
        }
    }

    /**
     * Writes this panel using default serialization.
     *
     * @param s the stream to which the object will be written.
     */
    private void writeObject(final ObjectOutputStream s)
            throws IOException {
        s.defaultWriteObject();
    }

    /**
     * Reads this panel using default serialization.
     *
     * @param s the stream from which the object will be read.
     */
    private void readObject(final ObjectInputStream s)
            throws IOException, ClassNotFoundException {
        // The transient images come back null while m_isDoubleBuffered is restored. paint then
        // fills with the background color until setSkin reloads the image.
        s.defaultReadObject();
    }

    /**
     * A simple usage of the Skin class to hold skinnable entities. EVERY
     * skinnable component MUST contain a skin as an instance data member in
     * order to make skinning work correctly.
     */
    protected static class PanelSkin extends Skin {

        /**
         * The panel this skin belongs to.
         */
        private final SkinnablePanel skinnablePanel;

        /**
         * Creates a new Skin with the specified name for the given panel.
         *
         * @param skinnablePanel the panel owning this skin
         * @param skinName the name of the skin
         */
        public PanelSkin(final SkinnablePanel skinnablePanel,
                final String skinName) {
            // The owner is assigned and the "background" placeholder is added before populateSkin
            // runs, so the manager sees both. The call reads the panel's m_skinManager, which must
            // already be set.
            super(skinName);
            // package local logic to assign the logical containment of this 
            // skin:
            this.skinnablePanel = skinnablePanel;

            // Only have one skinnable image for this entire panel:
            // additional elements can be added to the skin from the outside all 
            // the time so
            // there is no hidden contract between the behavior of the panel and 
            // the definition
            // of the skin. 
            super.addImagePlaceholder("background");

            // perform the skin assignment OUT of this inner class (or subclass)
            skinnablePanel.m_skinManager.populateSkin(this);
        }
    }
}
