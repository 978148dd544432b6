package com.belretec.iscl;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A toggle button is similar to a push button, in that it can be used to trigger
 * events.
 * The difference between toggle buttons and push buttons is that toggle buttons
 * have two states, whereas push buttons have only one.
 * When you press and release a push button, it pops up and appears to return
 * unchanged. Pressing and releasing a toggle button will cause it to either
 * pop up into a new state or pop down into its original state.
 *
 * @see         java.awt.Button
 */
public class SkinnableToggle extends LightweightBase implements Skinnable
{
	/**
	 * These are the keys under which ToggleSkin stores its three images.
	 */
	protected static final String RELEASED_IMAGE = "released";
	protected static final String PRESSED_IMAGE = "pressed";
	protected static final String DISABLED_IMAGE = "disabled";
	protected Skin m_skin = null;
	public static final String DEFAULT_SKIN = "defaultToggle";
	protected String m_skinName = DEFAULT_SKIN;

	/**
	 * true means pressed. This value picks the image painted and the image used for sizing.
	 */
	protected boolean m_state = false;
	/**
	 * The images are not written when the toggle is serialized. After readObject they are null
	 * until setSkin runs, and paint draws the plain button instead.
	 */
	private transient Image m_releasedImage;
	private transient Image m_pressedImage;
	private transient Image m_disabledImage;
	/**
	 * This padding surrounds the label when sizing without images. For example, text 40 wide with
	 * max ascent 12 and max descent 3 gives 52 x 23.
	 */
	private static final int TEXT_XPAD = 12;
	private static final int TEXT_YPAD = 8;
	protected ActionListener m_actionListeners;
	private Dimension m_prefSize;
	/**
	 * count is shared by all instances. Each no-argument construction takes the next value, giving
	 * the names SkinnableToggle0, SkinnableToggle1 and so on.
	 */
	private static int count = 0;
	private String m_actionCommand = null;
	private String m_label = null;
	private boolean m_showingLabel = false;

	private SkinManager m_skinManager;

	static final long serialVersionUID = 4668336083922299142L;

	/**
	 * Constructs a blank Toggle
	 * generating a new name ("SkinnableToggle" followed by a counter)
	 */
	public SkinnableToggle()
	{
		this("SkinnableToggle" + (count++));
	}

	/**
	 * Constructs a Toggle with the specified name.
	 *
	 * @param name The name of the Component.
	 */
	public SkinnableToggle(String name)
	{
		this(name, DEFAULT_SKIN);
	}

	/**
	 * Creates a new Toggle instance, initiates and draws image with the specified skin.
	 *
	 * @param name The name of the Component.
	 * @param skinName The name of the skin to use.
	 */
	public SkinnableToggle(String name, String skinName)
	{
		// This call must come first: building a ToggleSkin calls m_skinManager.populateSkin, which
		// needs a manager. It also builds a skin once with DEFAULT_SKIN before the requested skin
		// is set below.
		setSkinManager(null);
		setName(name);
		setSkin(skinName);
		super.setFont(new Font("Dialog", Font.PLAIN, 12));

		// Mouse events are enabled so processMouseEvent receives presses even when no mouse
		// listener is registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	/**
	 * Sets the SkinManager.
	 *
	 * @param skinManager The SkinManager to use to retrieve skin-related information.
	 */
	public void setSkinManager(SkinManager skinManager)
	{
		// null selects the default manager, so m_skinManager is never null after this call.
		if (skinManager == null)
		{
			skinManager = SkinManager.getDefaultSkinManager();
		}
		m_skinManager = skinManager;
		// The current skin is rebuilt so its images come from the new manager.
		setSkin(m_skinName);
	}

	/**
	 * Gets the SkinManager.
	 *
	 * @return The SkinManager used to retrieve skin-related information.
	 */
	public SkinManager getSkinManager()
	{
		return m_skinManager;
	}

	/**
	 * Sets and loads a new set of images for this component.
	 *
	 * @param skinName The name of the skin to use.
	 */
	public void setSkin(String skinName)
	{
		// A null or empty skin name falls back to DEFAULT_SKIN.
		if (skinName == null || skinName.equals(""))
		{
			skinName = DEFAULT_SKIN;
		}

		m_skinName = skinName;
		// Every call builds a fresh ToggleSkin, and its constructor populates and preloads the
		// images.
		m_skin = new ToggleSkin(skinName);

		setReleasedImage(m_skin.getImage(RELEASED_IMAGE));
		setPressedImage(m_skin.getImage(PRESSED_IMAGE));
		setDisabledImage(m_skin.getImage(DISABLED_IMAGE));
		sizeToFit();
		invalidate();
		repaint();
	}

	/**
	 * Resizes the component to fit the image.
	 */
	private void sizeToFit()
	{
		// A component without a peer is not displayed yet, so its size is left unchanged.
		if (getPeer() != null)
		{
			Dimension d = figureMySize(getGraphics());
			// Image sizes are -1 while still unknown, and only positive sizes are applied.
			if (d.width > 0 && d.height > 0)
			{
				setSize(d.width, d.height);
				invalidate();
				repaint();
			}
		}
	}

	/**
	 * Derives the figure size based either on the skin images specified, or on the
	 * default label text generated.
	 *
	 * @param g The graphics displaying the label.
	 * @return The dimensions for the button.
	 */
	protected Dimension figureMySize(Graphics g)
	{
		int width, height;
		// The size comes from the label text when the skin has no images or they are not yet
		// preloaded.
		if ((m_skin.isEmpty()) || (!m_skin.isPreloaded()))
		{
			FontMetrics fm = getFontMetrics(getFont());

			width = fm.stringWidth(getLabel()) + TEXT_XPAD;
			height = fm.getMaxAscent() + fm.getMaxDescent() + TEXT_YPAD;
		}
		else
		{
			Image img = null;
			if (getState())
			{
				img = m_pressedImage;
			}
			else
			{
				img = m_releasedImage;
			}

			width = img.getWidth(this);
			height = img.getHeight(this);
		}

		return new Dimension(width, height);
	}

	/**
	 * Gets the name of the skin associated with this component.
	 *
	 * @return The name of the skin being used.
	 */
	public String getSkin()
	{
		return m_skin.getName();
	}

	/**
	 * Gets the action command.
	 *
	 * @return The action command.
	 */
	public String getActionCommand()
	{
		// A null command falls back to the label.
		if (m_actionCommand == null)
			return getLabel();

		return m_actionCommand;
	}

	/**
	 * Sets the action command.
	 *
	 * @param p_command The action command.
	 */
	public void setActionCommand(String p_command)
	{
		m_actionCommand = p_command;
	}

	/**
	 * Sets the label of the component.
	 *
	 * @param p_label The component label.
	 */
	public void setLabel(String p_label)
	{
		m_label = p_label;
	}

	/**
	 * Gets the value of the label.
	 *
	 * @return The value of the label.
	 */
	public String getLabel()
	{
		// The label falls back to the component name, then to "", so callers never get null.
		String ret = m_label;
		if (ret == null)
		{
			ret = getName();
		}

		if (ret == null)
		{
			ret = "";
		}

		return ret;
	}

	/**
	 * Sets the state of the toggle.
	 *
	 * @param p_state The state of the toggle.
	 */
	public void setState(boolean p_state)
	{
		// The repaint happens only on a real change. No ActionEvent is fired here.
		if (p_state != m_state)
		{
			m_state = p_state;
			repaint();
		}
	}

	/**
	 * Gets the current state of the toggle.
	 *
	 * @return The current state of the toggle.
	 */
	public boolean getState()
	{
		return m_state;
	}

	/**
	 * Sets whether or not the label should be displayed with the button.
	 *
	 * @param p_show The label should be displayed.
	 */
	public void setShowingLabel(boolean p_show)
	{
		if (p_show != m_showingLabel)
		{
			m_showingLabel = p_show;
			repaint();
		}
	}

	/**
	 * Checks to see if the label was set to be shown.
	 *
	 * @return Will return true if the label is showing.
	 */
	public boolean isShowingLabel()
	{
		return m_showingLabel;
	}

	/**
	 * Adds an action listener to the component.
	 *
	 * @param p_newListener A new listener object.
	 */
	public synchronized void addActionListener(ActionListener p_newListener)
	{
		m_actionListeners = AWTEventMulticaster.add(m_actionListeners, p_newListener);
	}

	/**
	 * Removes an action listener from the component.
	 *
	 * @param p_oldListener A listener object to remove.
	 */
	public synchronized void removeActionListener(ActionListener p_oldListener)
	{
		m_actionListeners = AWTEventMulticaster.remove(m_actionListeners, p_oldListener);
	}

	/**
	 * Sets the pressed image.
	 *
	 * @param img Image
	 */
	protected void setPressedImage(Image img)
	{
		m_pressedImage = img;
	}

	/**
	 * Sets the released image.
	 *
	 * @param img Image
	 */
	protected void setReleasedImage(Image img)
	{
		m_releasedImage = img;
	}

	/**
	 * Sets the disabled image.
	 *
	 * @param img Image
	 */
	protected void setDisabledImage(Image img)
	{
		m_disabledImage = img;
	}

	/**
	 * Enables or disables the component.
	 * If the button is enabled, a boolean value of true is passed as a parameter.
	 * If the button is disabled, a boolean value of false is passed.
	 *
	 * @param enabled Boolean
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		repaint();
	}

	/**
	 * Processes mouse events, handles mouse clicks that occur on
	 * the component.
	 *
	 * @param e Mouse Event
	 */
	public void processMouseEvent(MouseEvent e)
	{
		super.processMouseEvent(e);
		if (!isEnabled())
			return;

		// The state flips on press, not on release. Each press fires exactly one ACTION_PERFORMED
		// carrying getActionCommand.
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
		{
			if (m_state == false)
			{
				m_state = true;

				repaint();
				if (m_actionListeners != null)
				{
					m_actionListeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
				}
			}
			else
			{
				m_state = false;

				repaint();
				if (m_actionListeners != null)
				{
					m_actionListeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
				}
			}
		}
	}

	/**
	 * Overrides update method in order to repaint component or image only
	 * instead of repainting the entire background.
	 *
	 * Therefore, update method calls paint method directly.
	 *
	 * @param g Graphics
	 */
	public void update(Graphics g)
	{
		// Painting skips the background clear, because the image is stretched over the whole area.
		paint(g);
	}

	/**
	 * Overrides paint method of component, renders all views of the image.
	 *
	 * @param g Graphics
	 */
	public void paint(Graphics g)
	{
		// A released image selects skinned painting. Without one, drawButton draws a bevelled
		// button.
		if (m_releasedImage != null)
		{
			int wd = getSize().width;
			int ht = getSize().height;

			// Missing disabled or pressed images fall back to the released image, and the image is
			// scaled to the component size.
			if (!isEnabled())
				g.drawImage((m_disabledImage == null) ? m_releasedImage : m_disabledImage, 0, 0, wd, ht, this);
			else if (!m_state)
				g.drawImage(m_releasedImage, 0, 0, wd, ht, this);
			else
				g.drawImage((m_pressedImage == null) ? m_releasedImage : m_pressedImage, 0, 0, wd, ht, this);

			if (m_showingLabel)
			{
				drawLabel(g);
			}
		}
		else
		{
			drawButton(g);
		}
	}

	/**
	 * Displays the label of the component.
	 *
	 * @param g The graphics to paint on.
	 */
	public void drawLabel(Graphics g)
	{
		FontMetrics fm = getFontMetrics(getFont());
		int width = getSize().width;
		int height = getSize().height;

		if (isEnabled())
		{
			g.setColor(getForeground());
		}
		else
		{
			Color background = getBackground();
			Color foreground = getForeground();

			// Disabled text is the per-channel average of background and foreground, reduced to
			// gray. White over black gives 127 per channel, so gray is (127+127+127)/3 = 127.
			int red = (background.getRed() + foreground.getRed()) / 2;
			int blue = (background.getBlue() + foreground.getBlue()) / 2;
			int green = (background.getGreen() + foreground.getGreen()) / 2;
			int gray = (red + blue + green) / 3;
			g.setColor(new Color(gray, gray, gray));
		}

		g.setFont(getFont());
		// The label is centered: x = (width - textWidth) / 2, and the baseline is (height + ascent
		// - descent) / 2. For example, height 23, ascent 12 and descent 3 give a baseline of 16.
		g.drawString(getLabel(), (width - fm.stringWidth(getLabel())) / 2, (height + fm.getMaxAscent() - fm.getMaxDescent()) / 2);
	}

	/**
	 * Renders the button.
	 *
	 * @param g The graphics to paint on.
	 */
	public void drawButton(Graphics g)
	{
		int width = getSize().width;
		int height = getSize().height;

		g.setColor(getBackground());
		g.fillRect(0, 0, width, height);

		// A two-pixel bevel is drawn: light on the top-left when released, swapped when pressed so
		// the button looks sunk. A disabled button gets no bevel.
		if (isEnabled())
		{
			g.setColor(m_state ? Color.black : Color.white);
			g.drawLine(0, 0, 0, height - 1);
			g.drawLine(0, 0, width - 1, 0);

			g.setColor(m_state ? Color.black : Color.lightGray);
			g.drawLine(1, 1, 1, height - 2);
			g.drawLine(1, 1, width - 2, 1);

			g.setColor(m_state ? Color.white : Color.black);
			g.drawLine(1, height - 1, width - 1, height - 1);
			g.drawLine(width - 1, 0, width - 1, height - 1);

			g.setColor(m_state ? Color.lightGray : Color.black);
			g.drawLine(2, height - 2, width - 2, height - 2);
			g.drawLine(width - 2, 0, width - 2, height - 2);
		}

		drawLabel(g);
	}

	/**
	 * Writes the <CODE>SkinnableToggle</CODE> state to the stream.
	 *
	 * @param s <CODE>ObjectOutputStream</CODE> in which to write the state of
	 *          the <CODE>SkinnableToggle</CODE> object.
	 * @exception IOException If an I/O error has occurred.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException
	{
		s.defaultWriteObject();
	}

	/**
	 * Reads the <CODE>SkinnableToggle</CODE> state from the stream.
	 *
	 * @param s <CODE>ObjectInputStream</CODE> from which to read the state of
	 *          the <CODE>SkinnableToggle</CODE> object.
	 * @exception ClassNotFoundException If a serializable class could not be found.
	 * @exception IOException If an I/O error has occurred.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
	}

	// Skin holding the released, pressed and disabled images of this toggle.
	protected class ToggleSkin extends Skin
	{
		public ToggleSkin(String skinName)
		{
			super(skinName);
			// The three image names are registered before populateSkin fills them from the
			// manager.
			super.addImagePlaceholder(DISABLED_IMAGE);
			super.addImagePlaceholder(PRESSED_IMAGE);
			super.addImagePlaceholder(RELEASED_IMAGE);

			// This uses the enclosing toggle's m_skinManager, which must already be set.
			m_skinManager.populateSkin(this);
			validateImages();
		}

		/**
		 * Validates the skins images to the appropriate values
		 */
		private void validateImages()
		{
			Image released = super.getImage(RELEASED_IMAGE);
			Image pressed = super.getImage(PRESSED_IMAGE);
			Image disabled = super.getImage(DISABLED_IMAGE);

			// Fallback rules: released falls back to the manager's empty image, pressed falls back
			// to released, and disabled becomes a grayscale copy of released.
			if (released == null)
			{
				released = m_skinManager.getEmptyImage();
			}

			if (pressed == null)
			{
				pressed = released;
			}

			if ((disabled == null) && (released != null))
			{
				Toolkit tk = Toolkit.getDefaultToolkit();

				RGBImageFilter filter = new GrayscaleImageFilter();
				disabled = tk.createImage(new FilteredImageSource(released.getSource(), filter));
			}

			// Automatic preloading is off while the three images are put and switched back on
			// after the explicit preload.
			super.setAutoPreload(false);
			super.putImage(RELEASED_IMAGE, released);
			super.putImage(PRESSED_IMAGE, pressed);
			super.putImage(DISABLED_IMAGE, disabled);
			try
			{
				// An interrupt is only printed, and construction continues with autopreload
				// re-enabled.
				super.preload();
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
			super.setAutoPreload(true);
		}

	}

}
