package com.belretec.iscl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** 
 * A progress meter that can be styled.
 */
public class SkinnableProgressMeter extends LightweightBase implements Skinnable {

  /** Display <CODE>LEFT_TO_RIGHT</CODE>. */
  public static final int LEFT_TO_RIGHT = 0;

  /** Display <CODE>RIGHT_TO_LEFT</CODE>. */
  public static final int RIGHT_TO_LEFT = 1;

  /** Display <CODE>TOP_TO_BOTTOM</CODE>. */
  public static final int TOP_TO_BOTTOM = 2;

  /** Display <CODE>BOTTOM_TO_TOP</CODE>. */
  public static final int BOTTOM_TO_TOP = 3;

  /** The <CODE>Skin</CODE> being used. */
  protected Skin m_skin = null;

  /** The name of the default <CODE>Skin</CODE> definition. */
  public static final String DEFAULT_SKIN = "defaultProgressMeter";

  /** The name of the <CODE>Skin</CODE> being used. */
  protected String m_skinName = DEFAULT_SKIN;

  /** The percent of the progress meter that is complete. */
  private int m_percentage = 0;

  /** The direction of the progress meter. */
  private int m_direction = LEFT_TO_RIGHT;

  /** The name of the <CODE>background</CODE> skin image. */
  public static final String BACKGROUND_IMAGE = "background";

  /** The name of the <CODE>progress</CODE> skin image. */
  public static final String PROGRESS_IMAGE = "progress";

  /** The background image used by the <CODE>background</CODE> skin. */
  private transient Image m_backgroundImage = null;

  /** The progress image used by the <CODE>progress</CODE> skin. */
  private transient Image m_progressImage = null;

  /** The skin manager that holds skins that we use. */
  protected SkinManager m_skinManager;

  /** Creates a new <CODE>SkinnableProgressMeter</CODE>. */
  public SkinnableProgressMeter() {
    this(DEFAULT_SKIN);
  }

  /** Creates a new <CODE>SkinnableProgressMeter</CODE>. */
  public SkinnableProgressMeter(final String p_SkinName) {

    // The manager must be set before any skin is built, because ProgressMeterSkin reads
    // m_skinManager in its constructor. Null selects the default manager. This call first builds
    // the skin named by m_skinName, and the next line rebuilds it with the requested name.
    this.setSkinManager(null);
    this.setSkin(p_SkinName);
  }

  /** 
   * Sets the <CODE>SkinManager</CODE> that this progress meter should use.
   * 
   * @param p_skinManager The <CODE>SkinManager</CODE>.
   */
  public void setSkinManager(final SkinManager p_skinManager) {

    SkinManager l_skinManager = p_skinManager;

    if (l_skinManager == null) {
      l_skinManager = SkinManager.getDefaultSkinManager();
    }

    m_skinManager = l_skinManager;

    // Rebuilding the skin makes it take its images from the new manager.
    this.setSkin(m_skinName);
  }

  /** 
   * Returns the <CODE>SkinManager</CODE> which this progress meter should use
   * to access <CODE>Skin</CODE>s.
   * 
   * @return The <CODE>SkinManager</CODE>.
   */
  public SkinManager getSkinManager() {
    return m_skinManager;
  }

  /** 
   * Implementation of <CODE>Skinnable</CODE> interface method.
   * 
   * @param p_SkinName The new <CODE>Skin</CODE> name.
   */
  public synchronized void setSkin(String p_SkinName) {
    // Null and empty names both fall back to DEFAULT_SKIN.
    if ((p_SkinName == null) || (p_SkinName.equals(""))) {

      p_SkinName = DEFAULT_SKIN;
    }

    m_skinName = p_SkinName;
    m_skin = new ProgressMeterSkin(this, p_SkinName);
    // The images are read only after the new skin has been populated in its constructor.
    this.setBackgroundImage(m_skin.getImage(BACKGROUND_IMAGE));
    this.setProgressImage(m_skin.getImage(PROGRESS_IMAGE));
    this.repaint();
  }

  /** Resize the <CODE>SkinnableProgressMeter</CODE> to fit its elements. */
  public void sizeToFit() {
    Dimension d = this.figureMySize(this.getGraphics());
    this.setSize(d);
  }

  /** 
   * Calculate the minimum size necessary for this
   * <CODE>SkinnableProgressMeter</CODE>.
   * 
   * @param p_g The <CODE>Graphics</CODE> context to use.
   * @return The minimum dimensions needed by this
   *         <CODE>SkinnableProgressMeter</CODE>.
   */
  protected Dimension figureMySize(final Graphics p_g) {
    // Without a background image the meter is 250 by 20. With one, AWT returns -1 for a dimension
    // that is not yet known, so an image still loading can give a negative size.
    int width = 250;
    int height = 20;

    Dimension d = null;

    if (m_backgroundImage != null) {
      width = m_backgroundImage.getWidth(this);
      height = m_backgroundImage.getHeight(this);
    }

    d = new Dimension(width, height);

    return d;

  }

  /** 
   * Implementation of <CODE>Skinnable</CODE> interface method.
   * 
   * @return The current <CODE>Skin</CODE> name.
   */
  public synchronized String getSkin() {
    return m_skin.getName();
  }

  /** 
   * Set the background image for the <CODE>Skin</CODE>.
   * 
   * @param p_img The new background image.
   */
  private void setBackgroundImage(final Image p_img) {
    m_backgroundImage = p_img;
  }

  /** 
   * Sets the progress image for the <CODE>Skin</CODE>.
   * 
   * @param p_img The new progress image.
   */
  private void setProgressImage(final Image p_img) {
    m_progressImage = p_img;
  }

  /** 
   * Get the percentage value for this
   * <CODE>SkinnableProgressMeter</CODE>.
   * 
   * @return The percentage complete.
   */
  public int getPercentage() {
    return m_percentage;
  }

  /** 
   * Sets the percentage completion value for this
   * <CODE>SkinnableProgressMeter</CODE>.
   * 
   * @param p The new percentage complete.
   */
  public void setPercentage(int p) {

    // Out-of-range input is clamped, not rejected: -5 becomes 0 and 150 becomes 100.
    if (p < 0) {
      p = 0;
    } else if (p > 100) {
      p = 100;
    }

    m_percentage = p;
    this.repaint();
  }

  /** 
   * Get the display direction of this
   * <CODE>SkinnableProgressMeter</CODE>.
   * 
   * @return The progress direction.
   */
  public int getDirection() {
    return m_direction;
  }

  /** 
   * Sets the display direction of this
   * <CODE>SkinnableProgressMeter</CODE>.
   * 
   * @param p_direction The new direction.
   */
  public void setDirection(final int p_direction) {
    // Values outside 0 to 3 are ignored, and the direction keeps its old value.
    if ((p_direction >= LEFT_TO_RIGHT) && (p_direction <= BOTTOM_TO_TOP)) {

      m_direction = p_direction;
      this.invalidate();
      this.repaint();
    }
  }

  /** 
   * Overrides default method to skip clearing the background and calls
   * paint method.
   * 
   * @param p_g The graphics object used to paint.
   */
  public void update(final Graphics p_g) {
    // Skipping the default clear avoids flicker, since paint covers the whole area from an
    // off-screen image.
    this.paint(p_g);
  }

  /** 
   * Implementation of the <CODE>paint</CODE> method. We need to paint
   * the background and then the portions of the progress meter that
   * are complete.
   * 
   * @param p_g The graphics object used to paint.
   */
  public void paint(final java.awt.Graphics p_g) {
    // Drawing uses the preferred size, not the current bounds.
    final int width = this.getPreferredSize().width;
    final int height = this.getPreferredSize().height;

    int x = 0;
    int y = 0;

    // Everything is drawn into an off-screen image and then copied to the screen in one step at
    // the end.
    Image offScreen = this.createImage(width, height);
    Graphics g = offScreen.getGraphics();

    // Paint the background depending on the skin image being used.
    if (m_backgroundImage == null) {
      // No image, so draw a simple beveled border.
      g.setColor(Color.black);
      // Two black lines on the top and left, then white and light gray on the bottom and right,
      // give a sunken two-pixel bevel.
      g.drawLine(0, 0, 0, height - 1);
      g.drawLine(0, 0, width - 1, 0);

      g.drawLine(1, 1, 1, height - 2);
      g.drawLine(1, 1, width - 2, 1);

      g.setColor(Color.white);
      g.drawLine(1, height - 1, width - 1, height - 1);
      g.drawLine(width - 1, 0, width - 1, height - 1);

      g.setColor(Color.lightGray);
      g.drawLine(2, height - 2, width - 2, height - 2);
      g.drawLine(width - 2, 0, width - 2, height - 2);
    }

    // An image was defined for this skin, so use it to draw the entire
    // background.
    if (m_progressImage != null && m_backgroundImage != null) {
      // Center the background image within the component.
      x = (width - m_backgroundImage.getWidth(this)) / 2;
      // Centering example: a width of 250 with a 200-pixel image gives x = 25.
      y = (height - m_backgroundImage.getHeight(this)) / 2;

      g.setClip(p_g.getClip());
      g.setColor(getBackground());
      g.fillRect(0, 0, width, height);
      g.drawImage(m_backgroundImage, x, y, this);
    }

    // The clip limits the following fill or image draw to the completed fraction. Multiplying
    // before dividing keeps precision: width 250 at 40 percent gives 250 * 40 / 100 = 100, where
    // computing 40 / 100 first would give 0. For RIGHT_TO_LEFT the same numbers start the clip at
    // x = 150.
    switch (m_direction) {
    case RIGHT_TO_LEFT:
      g.setClip(width - width * m_percentage / 100, 0, width, height);
      break;
    case TOP_TO_BOTTOM:
      g.setClip(0, 0, width, height * m_percentage / 100);
      break;
    case BOTTOM_TO_TOP:
      g.setClip(0, height - height * m_percentage / 100, width, height);
      break;
    case LEFT_TO_RIGHT:
    default:
      g.setClip(0, 0, width * m_percentage / 100, height);
      break;
    }

    // Without a background image, the completed part is a solid fill in the foreground color.
    if (m_backgroundImage == null) {
      // No image, just fill the image with its foreground color.
      g.setColor(this.getForeground());
      g.fillRect(0, 0, width, height);
    } else if (m_progressImage != null) {
      // Draw the progress image.
      g.drawImage(m_progressImage, x, y, this);
    } else {
      // Draw the background image.
      g.drawImage(m_backgroundImage, x, y, this);
    }

    p_g.drawImage(offScreen, 0, 0, this);
    g.dispose();
  }

  /** 
   * Handling custom serialization.
   * 
   * @param p_out The output stream used during serialization.
   * @throws IOException If an error occurs while writing the object.
   */
  private void writeObject(final ObjectOutputStream p_out)
      throws IOException {

    // Only default field serialization happens, so readObject must read nothing extra.
    p_out.defaultWriteObject();

  }

  /** 
   * Handling custom de-serialization.
   * 
   * @param p_in The input stream used during de-serialization.
   * @throws IOException If an error occurs while reading the object.
   * @throws ClassNotFoundException If an error occurs while loading
   *         the objects class.
   */
  private void readObject(final ObjectInputStream p_in)
      throws IOException, ClassNotFoundException {

    p_in.defaultReadObject();
  }

  /** 
   * An optional serialVersionUID.
   */
  static final long serialVersionUID = 6319590038972036403L;

  /**
   * Skin type meant for use with
   * <CODE>SkinnableProgressMeter</CODE>'s.
   */
  protected static class ProgressMeterSkin extends Skin {

    /** The <CODE>SkinnableProgressMeter</CODE> this is set on. */
    private final SkinnableProgressMeter progressMeter;

    /** 
     * Create a new instance.
     * 
     * @param p_progressMeter The progress meter this is set on.
     * @param p_skinName The name of this skin type.
     */
    public ProgressMeterSkin(
        final SkinnableProgressMeter p_progressMeter,
        final String p_skinName) {
      super(p_skinName);

      this.progressMeter = p_progressMeter;
      // Both placeholders are added before populateSkin runs, so the skin already holds the
      // background and progress names when the manager fills it. The manager is read from the
      // meter's field, which must already be non-null here.
      super.addImagePlaceholder(BACKGROUND_IMAGE);
      super.addImagePlaceholder(PROGRESS_IMAGE);

      // Now use this instance's skinManager to populate the skin.
      p_progressMeter.m_skinManager.populateSkin(this);
    }
  }
}
