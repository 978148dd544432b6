package com.belretec.iscl;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

/**
 * A push button with the skin images of a toggle: it shows its pressed image while the mouse
 * is held down on it, and fires an ActionEvent with its action command when the mouse is
 * released inside it. A press released outside fires nothing.
 *
 * @see SkinnableToggle
 */
public class SkinnableButton extends SkinnableToggle
{
	public static final String DEFAULT_SKIN = "defaultButton";

	/**
	 * Each no-argument construction takes the next value, giving the names SkinnableButton0,
	 * SkinnableButton1 and so on.
	 */
	private static int count = 0;

	static final long serialVersionUID = -6214305627830927711L;

	/**
	 * Constructs a button named "SkinnableButton" followed by a counter.
	 */
	public SkinnableButton()
	{
		this("SkinnableButton" + (count++));
	}

	/**
	 * Constructs a button with the specified name.
	 *
	 * @param name The name of the Component.
	 */
	public SkinnableButton(String name)
	{
		super(name, DEFAULT_SKIN);
	}

	/**
	 * Sets and loads a new set of images for this button; null or "" selects DEFAULT_SKIN.
	 *
	 * @param skinName The name of the skin to use.
	 */
	public void setSkin(String skinName)
	{
		super.setSkin((skinName == null || skinName.equals("")) ? DEFAULT_SKIN : skinName);
	}

	/**
	 * Presses the button on a mouse press, and releases it on the release, firing the action
	 * when the mouse is still inside.
	 *
	 * @param e Mouse Event
	 */
	public void processMouseEvent(MouseEvent e)
	{
		if (!isEnabled())
			return;

		if (e.getID() == MouseEvent.MOUSE_PRESSED)
		{
			setState(true);
		}
		else if (e.getID() == MouseEvent.MOUSE_RELEASED && getState())
		{
			setState(false);
			if (contains(e.getX(), e.getY()) && m_actionListeners != null)
			{
				m_actionListeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
			}
		}
	}
}
