package com.belretec.iscl;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A simple skinnable label with transparency-effects
 */
public class SkinnableLabel extends Canvas implements Skinnable {

    /**
     * Label is centered
     */
    public static final int CENTER = 0;
    /**
     * Label is right-aligned
     */
    public static final int RIGHT = 1;
    /**
     * Label is left-aligned
     */
    public static final int LEFT = 2;

    /**
     * Image is stretched
     */
    public static final int STRETCH = 3;

    /**
     * Image is tiled (default)
     */
    public static final int TILE = 4;

    /**
     * Attribute-key for the background-image
     */
    public static final String BACKGROUND_IMAGE = "background";

    protected Skin m_skin = null;
    public static final String DEFAULT_SKIN = "defaultLabel";
    protected String m_skinName = DEFAULT_SKIN;
    /**
     * Background image
     */
    private transient Image m_backgroundImage;
    /**
     * Explicit preferred size (null means computed from skin or text)
     */
    private Dimension m_prefSize = null;
    private String m_text;
    private int m_alignment;
    private boolean m_transparent = true;
    private int m_indent;
    private int m_displayMode = TILE;
    private SkinManager m_skinManager;

    /**
     * Creates a new SkinnableLabel-object (empty text, no background image)
     */
    public SkinnableLabel() {
        this("", DEFAULT_SKIN, LEFT);
    }

    /**
     * Creates a new SkinnableLabel-object with the given label-text (aligned left,
     * no background image)
     */
    public SkinnableLabel(String text) {
        this(text, DEFAULT_SKIN, LEFT);
    }

    /**
     * Creates a new SkinnableLabel-object with the given label-text and skin
     * (aligned left, no background image)
     */
    public SkinnableLabel(String text, String skin) {
        this(text, skin, LEFT);
    }

    /**
     * Creates a new SkinnableLabel-object with the given label-text, alignment,
     * skin (no background image)
     */
    public SkinnableLabel(String text, String skin, int alignment) {
        // The skin manager must be set before setSkin. LabelSkin reads m_skinManager in its
        // constructor and would fail on null. setSkinManager also builds the default skin, which
        // the next line replaces.
        setSkinManager(null);
        setSkin(skin);

        setText(text);
        super.setFont(new Font("Dialog", Font.PLAIN, 12));
        setAlignment(alignment);
        m_indent = 0;
    }

    /**
     * Sets a new skin-manager (if null, use default skin-manager)
     * @param skinManager
     */
    public void setSkinManager(SkinManager skinManager) {
        // check for the default
        if (skinManager == null) {
            // A null argument selects the shared default manager, so m_skinManager is never null
            // after this call.
            skinManager = SkinManager.getDefaultSkinManager();
        }
        // set new skin-manager
        m_skinManager = skinManager;
        // reload the skin from the new skin-manager
        setSkin(m_skinName);
    }

    /**
     * Returns the skin-manager used
     */
    public SkinManager getSkinManager() {
        return m_skinManager;
    }

    /**
     * Creates a new SkinnableLabel-object with the given background-image (aligned left,
     * no text)
     */
    public SkinnableLabel(Image p_background) {
        this("", p_background, LEFT);
    }

    /**
     * Creates a new SkinnableLabel-object with the given label-text and background-image
     * (aligned left)
     */
    public SkinnableLabel(String p_text, Image p_background) {
        this(p_text, p_background, LEFT);
    }

    /**
     * Creates a new SkinnableLabel-object with the given label-text, alignment and
     * background-image
     */
    public SkinnableLabel(String p_text, Image p_background, int p_alignment) {
        this(p_text, DEFAULT_SKIN, p_alignment);
        setBackgroundImage(p_background);
    }

    /**
     * Sets a new skin to the object (default: defaultLabel)
     */
    @Override
    public void setSkin(String skinName) {
        // Null or empty names fall back to DEFAULT_SKIN.
        if (skinName == null || skinName.equals("")) {
            skinName = DEFAULT_SKIN;
        }
        m_skinName = skinName;
        m_skin = new LabelSkin(this, m_skinName);
        // Replaces any background image with the skin's, which may be null.
        setBackgroundImage(m_skin.getImage(BACKGROUND_IMAGE));
        // The preferred size can come from the skin's dimensions, so the parent must lay out
        // again.
        invalidateParent();
        repaint();
    }

    private void invalidateParent() {
        Container c = getParent();
        if (c != null) {
            c.invalidate();
        }
    }

    public String getSkin() {
        return m_skin.getName();
    }

    /**
     * Sets the background-image
     */
    private void setBackgroundImage(Image img) {
        m_backgroundImage = img;
    }

    /**
     * Sets the alignment of the label
     */
    public void setAlignment(int p_alignment) {
        if (p_alignment != m_alignment) {
            m_alignment = p_alignment;
            repaint();
        }
    }

    /**
     * Returns the alignment of the label
     */
    public int getAlignment() {
        return m_alignment;
    }

    /**
     * Sets the text of the label
     */
    public void setText(String text) {
        if (text == null) {
            // A null text is replaced by the class name, so m_text is never null after this call.
            text = getClass().getName();
        }
        m_text = text;
        repaint();
    }

    /**
     * Returns the text of the label
     */
    public String getText() {
        return m_text;
    }

    /**
     * Sets the display mode for images
     */
    public void setDisplayMode(int p_newMode) {
        if (p_newMode != m_displayMode) {
            m_displayMode = p_newMode;
            repaint();
        }
    }

    /**
     * Returns the display mode for images
     */
    public int getDisplayMode() {
        return m_displayMode;
    }

    /**
     * Sets or unsets the transparency of the object
     */
    public void setTransparent(boolean p_transparent) {
        if (m_transparent != p_transparent) {
            m_transparent = p_transparent;
            repaint();
        }
    }

    /**
     * Returns true if the object has a transparent background
     */
    public boolean isTransparent() {
        return m_transparent;
    }

    /**
     * Returns the preferred size of the label
     *
     */
    @Override
   public Dimension getPreferredSize() {
        int width, height;
        // An explicit size wins. Otherwise a non-empty, preloaded skin gives the size. Otherwise
        // the text does, e.g. text 50 px wide with indent 4 gives width 54, and ascent 12 with
        // descent 4 gives height 16.
        Dimension retVal = m_prefSize;
        if (retVal == null) {
            if (!m_skin.isEmpty() && m_skin.isPreloaded()) {
                width = m_skin.getWidth();
                height = m_skin.getHeight();
            } else {
                FontMetrics fm = getFontMetrics(getFont());
                width = fm.stringWidth(getText()) + m_indent;
                height = fm.getMaxAscent() + fm.getMaxDescent();
            }
            retVal = new Dimension(width, height);
        }
        return retVal;
    }

    /**
     * Sets the preferred size of this label
     */
    public void setPreferredSize(Dimension prefSize) {
        // Compared by reference: an equal but distinct Dimension still invalidates, while changing
        // the stored instance in place does not.
        if (m_prefSize != prefSize) {
            m_prefSize = prefSize;
            invalidateParent();
            repaint();
        }
    }

    /**
     * Returns the indent from left and right margin
     */
    public int getIndent() {
        return m_indent;
    }

    /**
     * Sets the indent from left and right margin
     */
    public void setIndent(int p_indent) {
        // Negative indents are clamped to 0. Only the layout is invalidated here, with no repaint.
        if (p_indent <= 0) {
            m_indent = 0;
        } else {
            m_indent = p_indent;
        }
        Component c = getParent();
        if (c != null) {
            c.invalidate();
        }
    }

    /**
     * Refreshes the component
     */
    @Override
    public void update(Graphics g) {
        // Calls paint directly, skipping AWT's default clear to the background colour that causes
        // flicker.
        paint(g);
    }

    /**
     * Paints the component
     */
    @Override
    public void paint(Graphics g) {
        int width = getSize().width;
        int height = getSize().height;
        // create and initialize offscreen image
        Graphics realG = g;
        // The background is built in an offscreen image of the current size, then copied in one
        // call. The text is drawn afterwards straight onto the real Graphics.
        Image offScr = createImage(width, height);
        g = offScr.getGraphics();

        // draw the background
        if (m_backgroundImage != null) {
            switch (m_displayMode) {
                case STRETCH:
                    g.drawImage(m_backgroundImage, 0, 0, width, height, this);
                    break;
                case TILE:
                default:
                    // getWidth/getHeight return -1 while the image size is unknown. The 40-pixel
                    // fallback keeps the divisions below away from zero.
                    int imageWidth = m_backgroundImage.getWidth(null);
                    int imageHeight = m_backgroundImage.getHeight(null);
                    // Image size of zero is possible, so do some default for that
                    if (imageWidth <= 0) {
                        imageWidth = 40;
                    }
                    if (imageHeight <= 0) {
                        imageHeight = 40;
                    }
                    // Tile the image over drawing space
                    int cols = width / imageWidth + ((width % imageWidth > 0) ? 1 : 0);
                    int rows = height / imageHeight + ((height % imageHeight > 0) ? 1 : 0);
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            g.drawImage(m_backgroundImage, col * imageWidth, row * imageHeight, imageWidth, imageHeight, this);
                        }
                    }
                    break;
            }
        }
        // draw the image to screen
        realG.drawImage(offScr, 0, 0, null);
        g = realG;
        // draw the text
        FontMetrics fm = getFontMetrics(getFont());
        g.setColor(getForeground());
        g.setFont(getFont());
        switch (m_alignment) {
            case CENTER:
                // The baseline (height + ascent - descent) / 2 centres the glyph box vertically.
                // Height 20, ascent 12, descent 4 gives baseline 14, box 2..18.
                g.drawString(getText(), (width - fm.stringWidth(getText())) / 2,
                        (height + fm.getMaxAscent() - fm.getMaxDescent()) / 2);
                break;
            case RIGHT:
                // Right alignment keeps m_indent pixels clear of the right edge.
                g.drawString(getText(), width - fm.stringWidth(getText()) - m_indent,
                        (height + fm.getMaxAscent() - fm.getMaxDescent()) / 2);
                break;
            case LEFT:
                g.drawString(getText(), m_indent,
                        (height + fm.getMaxAscent() - fm.getMaxDescent()) / 2);
                break;
            default:
                // An unknown alignment is stored as LEFT from here on, without a repaint.
                m_alignment = LEFT;
                g.drawString(getText(), m_indent,
                        (height + fm.getMaxAscent() - fm.getMaxDescent()) / 2);
                break;
        }
    }

    /**
     * Function called to write the object to an ObjectStream
     *
     * @param s ObjectOutputStream in which the Object will be serialized
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Serialize compatible fields...
        s.defaultWriteObject();
    }

    /**
     * Function called to read the object to an ObjectStream
     *
     * @param s ObjectInputStream in which the Object will be deserialized
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Deserializing compatible fields...
        s.defaultReadObject();
    }
    /**
     * Static serialVersionUID to indicate version-compatibility
     */
    static final long serialVersionUID = -3301935023653523198L;

    /**
     * Defines the skin for a SkinnableLabel.
     */
    protected static class LabelSkin extends Skin {

        private final SkinnableLabel skinnableLabel;

        public LabelSkin(SkinnableLabel skinnableLabel, String skinName) {
            super(skinName);
            this.skinnableLabel = skinnableLabel;

            // Add all of the needed image placeholders
            addImagePlaceholder(BACKGROUND_IMAGE);
            // Use the skin manager to populate this skin
            skinnableLabel.m_skinManager.populateSkin(this);
        }
    }    
}
