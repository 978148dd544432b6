/*
 * Describes SkinnableTabbedPanel to JavaBeans introspection so that builder tools can list its
 * properties and listener types. A static initializer fills two fixed-size static arrays once,
 * when the class loads: one holds property descriptors and one holds event-set descriptors, and
 * each slot is chosen by an index constant. The getters hand back those shared arrays and the
 * default indices. Icons are loaded lazily and cached in static fields, keyed by the icon kind
 * passed in.
 */
package com.belretec.iscl;

import java.awt.Image;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SkinnableTabbedPanelBeanInfo extends SimpleBeanInfo
{
	/**
	 * Slot indices into properties. The fifteen constants run densely from 0 to 14 and must match
	 * the array length of 15, or a descriptor lands out of range or a slot stays empty.
	 */
	private static final int PROPERTY_displayMode = 0;
	private static final int PROPERTY_width = 1;
	private static final int PROPERTY_skinManager = 2;
	private static final int PROPERTY_preferredSize = 3;
	private static final int PROPERTY_height = 4;
	private static final int PROPERTY_font = 5;
	private static final int PROPERTY_enabled = 6;
	private static final int PROPERTY_visible = 7;
	private static final int PROPERTY_maximumSize = 8;
	private static final int PROPERTY_minimumSize = 9;
	private static final int PROPERTY_background = 10;
	private static final int PROPERTY_skin = 11;
	private static final int PROPERTY_layout = 12;
	private static final int PROPERTY_foreground = 13;
	private static final int PROPERTY_name = 14;

	/**
	 * Static and shared by every BeanInfo instance, because getPropertyDescriptors returns this
	 * array itself.
	 */
	private static PropertyDescriptor[] properties = new PropertyDescriptor[15];

	/**
	 * Slot indices into eventSets, running from 0 to 5 to match its length of 6.
	 */
	private static final int EVENT_mouseMotionListener = 0;
	private static final int EVENT_focusListener = 1;
	private static final int EVENT_mouseListener = 2;
	private static final int EVENT_propertyChangeListener = 3;
	private static final int EVENT_keyListener = 4;
	private static final int EVENT_containerListener = 5;

	// Set up the event data.
	private static EventSetDescriptor[] eventSets = new EventSetDescriptor[6];

	// Icon images and their resource names (none are set).
	private static java.awt.Image iconColor16 = null;
	private static java.awt.Image iconColor32 = null;
	private static java.awt.Image iconMono16 = null;
	private static java.awt.Image iconMono32 = null;
	private static String iconNameC16 = null;
	private static String iconNameC32 = null;
	private static String iconNameM16 = null;
	private static String iconNameM32 = null;

	/**
	 * By the BeanInfo convention, -1 means there is no default property and no default event.
	 */
	private static int defaultPropertyIndex = -1;
	private static int defaultEventIndex = -1;
	static
	{
		try
		{
			// Each descriptor pairs a property name with the panel's accessor method names, which
			// are resolved by reflection here.
			properties[PROPERTY_displayMode] = new PropertyDescriptor("displayMode", SkinnableTabbedPanel.class, "getDisplayMode", "setDisplayMode");
			// Tools edit displayMode through SkinnablePanelModeEditor instead of an editor found
			// by type lookup.
			properties[PROPERTY_displayMode].setPropertyEditorClass(SkinnablePanelModeEditor.class);
			// A null write method makes width read-only in the descriptor. Height, maximumSize and
			// minimumSize are declared the same way.
			properties[PROPERTY_width] = new PropertyDescriptor("width", SkinnableTabbedPanel.class, "getWidth", null);
			properties[PROPERTY_skinManager] = new PropertyDescriptor("skinManager", SkinnableTabbedPanel.class, "getSkinManager", "setSkinManager");
			properties[PROPERTY_preferredSize] = new PropertyDescriptor("preferredSize", SkinnableTabbedPanel.class, "getPreferredSize", "setPreferredSize");
			properties[PROPERTY_height] = new PropertyDescriptor("height", SkinnableTabbedPanel.class, "getHeight", null);
			properties[PROPERTY_font] = new PropertyDescriptor("font", SkinnableTabbedPanel.class, "getFont", "setFont");
			properties[PROPERTY_enabled] = new PropertyDescriptor("enabled", SkinnableTabbedPanel.class, "isEnabled", "setEnabled");
			properties[PROPERTY_visible] = new PropertyDescriptor("visible", SkinnableTabbedPanel.class, "isVisible", "setVisible");
			properties[PROPERTY_maximumSize] = new PropertyDescriptor("maximumSize", SkinnableTabbedPanel.class, "getMaximumSize", null);
			properties[PROPERTY_minimumSize] = new PropertyDescriptor("minimumSize", SkinnableTabbedPanel.class, "getMinimumSize", null);
			properties[PROPERTY_background] = new PropertyDescriptor("background", SkinnableTabbedPanel.class, "getBackground", "setBackground");
			properties[PROPERTY_skin] = new PropertyDescriptor("skin", SkinnableTabbedPanel.class, "getSkin", "setSkin");
			properties[PROPERTY_layout] = new PropertyDescriptor("layout", SkinnableTabbedPanel.class, "getLayout", "setLayout");
			properties[PROPERTY_foreground] = new PropertyDescriptor("foreground", SkinnableTabbedPanel.class, "getForeground", "setForeground");
			properties[PROPERTY_name] = new PropertyDescriptor("name", SkinnableTabbedPanel.class, "getName", "setName");
		}
		catch (IntrospectionException e)
		{
		}

		try
		{
			// Each event set names the panel's add and remove methods that register a listener of
			// the given interface type.
			eventSets[EVENT_mouseMotionListener] = new EventSetDescriptor(SkinnableTabbedPanel.class, "mouseMotionListener", java.awt.event.MouseMotionListener.class, new String[] {}, "addMouseMotionListener", "removeMouseMotionListener");
			eventSets[EVENT_focusListener] = new EventSetDescriptor(SkinnableTabbedPanel.class, "focusListener", java.awt.event.FocusListener.class, new String[] {}, "addFocusListener", "removeFocusListener");
			eventSets[EVENT_mouseListener] = new EventSetDescriptor(SkinnableTabbedPanel.class, "mouseListener", java.awt.event.MouseListener.class, new String[] {}, "addMouseListener", "removeMouseListener");
			eventSets[EVENT_propertyChangeListener] = new EventSetDescriptor(SkinnableTabbedPanel.class, "propertyChangeListener", java.beans.PropertyChangeListener.class, new String[] {}, "addPropertyChangeListener", "removePropertyChangeListener");
			eventSets[EVENT_keyListener] = new EventSetDescriptor(SkinnableTabbedPanel.class, "keyListener", java.awt.event.KeyListener.class, new String[] {}, "addKeyListener", "removeKeyListener");
			eventSets[EVENT_containerListener] = new EventSetDescriptor(SkinnableTabbedPanel.class, "containerListener", java.awt.event.ContainerListener.class, new String[] {}, "addContainerListener", "removeContainerListener");
		}
		catch (IntrospectionException e)
		{
		}

	}

	/**
	 * Get the property descriptors.
	 *
	 * @return The property descriptors.
	 */
	public PropertyDescriptor[] getPropertyDescriptors()
	{
		// Returns the shared static array, so a caller that changes an element changes it for
		// every caller.
		return properties;
	}

	/**
	 * Get the event descriptors.
	 *
	 * @return The event descriptors.
	 */
	public EventSetDescriptor[] getEventSetDescriptors()
	{
		return eventSets;
	}

	/**
	 * Get the default property descriptor.
	 *
	 * @return The default property descriptor.
	 */
	public int getDefaultPropertyIndex()
	{
		// Always -1 here, so tools pick no default property.
		return defaultPropertyIndex;
	}

	/**
	 * Get the default event descriptor.
	 *
	 * @return The default event descriptor.
	 */
	public int getDefaultEventIndex()
	{
		// Always -1 here, so tools pick no default event.
		return defaultEventIndex;
	}

	/**
	 * Get the icon of the component.
	 *
	 * @param iconKind The kind of icon to use.
	 * @return The icon of the component or null.
	 */
	public java.awt.Image getIcon(int iconKind)
	{
		// Each icon case follows the same pattern. A null resource name yields null; otherwise the
		// image is loaded once with loadImage and kept in its static field for later calls. With
		// all four names left null above, every kind currently returns null.
		switch (iconKind)
		{
		case ICON_COLOR_16x16:
			{
				if (iconNameC16 == null)
				{
					return null;
				}
				else
				{
					// This check caches the loaded image. Without it, each call would reload the
					// image from its resource.
					if (iconColor16 == null)
					{
						iconColor16 = loadImage(iconNameC16);
					}
					return iconColor16;
				}
			}
		case ICON_COLOR_32x32:
			{
				if (iconNameC32 == null)
				{
					return null;
				}
				else
				{
					if (iconColor32 == null)
					{
						iconColor32 = loadImage(iconNameC32);
					}
					return iconColor32;
				}
			}
		case ICON_MONO_16x16:
			{
				if (iconNameM16 == null)
				{
					return null;
				}
				else
				{
					if (iconMono16 == null)
					{
						iconMono16 = loadImage(iconNameM16);
					}
					return iconMono16;
				}
			}
		case ICON_MONO_32x32:
			{
				if (iconNameM32 == null)
				{
					return null;
				}
				else
				{
					if (iconMono32 == null)
					{
						iconMono32 = loadImage(iconNameM32);
					}
					return iconMono32;
				}
			}
		// Any iconKind outside the four standard BeanInfo constants yields null.
		default:
			{
				return null;
			}
		}
	}
}
