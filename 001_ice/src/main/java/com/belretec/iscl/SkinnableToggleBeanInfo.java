/*
 * Describes SkinnableToggle to JavaBeans introspection tools. A static initializer fills
 * fixed-index arrays of property and event-set descriptors once, when the class loads, and the
 * getters hand back those shared arrays. Icons are loaded on first request per kind and cached in
 * static fields, but only when a resource name for that kind is set. Because every name is null
 * here, getIcon returns null for every kind. Default property and event indices of -1 mean none is
 * chosen.
 */
package com.belretec.iscl;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class SkinnableToggleBeanInfo extends java.beans.SimpleBeanInfo {

	
//-----------------------------------------------------------------------------
//  Property identifiers
//-----------------------------------------------------------------------------

private static final int PROPERTY_minimumSize = 0;
private static final int PROPERTY_maximumSize = 1;
private static final int PROPERTY_actionCommand = 2;
private static final int PROPERTY_font = 3;
private static final int PROPERTY_skin = 4;
private static final int PROPERTY_height = 5;
private static final int PROPERTY_width = 6;
private static final int PROPERTY_background = 7;
private static final int PROPERTY_foreground = 8;
private static final int PROPERTY_preferredSize = 9;
private static final int PROPERTY_skinManager = 10;
private static final int PROPERTY_label = 11;
private static final int PROPERTY_visible = 12;
private static final int PROPERTY_name = 13;
/**
 * Indices run from 0 to 14 to match the array length of 15. A new property needs both a new index
 * and a larger array, or its assignment in the static block throws ArrayIndexOutOfBoundsException.
 */
private static final int PROPERTY_enabled = 14;

//-----------------------------------------------------------------------------
//  Property array 
//-----------------------------------------------------------------------------

private static PropertyDescriptor[] properties = new PropertyDescriptor[15];

//-----------------------------------------------------------------------------
//  Event identifiers
//-----------------------------------------------------------------------------

private static final int EVENT_actionListener = 0;
/**
 * These two indices fit the two-slot array created in the static block.
 */
private static final int EVENT_propertyChangeListener = 1;

//-----------------------------------------------------------------------------
//  Event set array
//-----------------------------------------------------------------------------

private static EventSetDescriptor[] eventSets;
/**
 * Returns the shared static array itself, so a caller that writes into it changes what every later
 * introspection sees. A slot stays null if building its descriptor failed.
 */
public java.beans.PropertyDescriptor[] getPropertyDescriptors() {
	return properties;
}

public java.beans.EventSetDescriptor[] getEventSetDescriptors() {
	return eventSets;
}			

/**
 * Image caches, filled by getIcon the first time a kind with a non-null resource name is
 * requested.
 */
private static java.awt.Image iconColor16 = null;
private static java.awt.Image iconColor32 = null;
private static java.awt.Image iconMono16 = null;
private static java.awt.Image iconMono32 = null;
/**
 * Resource names passed to loadImage; null means no icon of that kind exists.
 */
private static String iconNameC16 = null;
private static String iconNameC32 = null;
private static String iconNameM16 = null;
private static String iconNameM32 = null;

/**
 * -1 tells introspection that no property is the default.
 */
private static int defaultPropertyIndex = -1;

/**
 * -1 likewise means no default event set.
 */
private static int defaultEventIndex = -1;



public int getDefaultPropertyIndex() {
	return defaultPropertyIndex;
}

public int getDefaultEventIndex() {
	return defaultEventIndex;
}



/**
 * This method returns an image object that can be used to
 * represent the bean in toolboxes, toolbars, etc.   
 */
public java.awt.Image getIcon(int iconKind) {
	// Each case follows the same rule: a null name yields null, otherwise the image is loaded once
	// and reused. An unrecognised iconKind matches no case and reaches the final null.
	switch (iconKind) {
	case BeanInfo.ICON_COLOR_16x16:
		if (iconNameC16 == null)
			return null;
		else {
			if (iconColor16 == null)
				iconColor16 = loadImage(iconNameC16);
			return iconColor16;
		}
	case BeanInfo.ICON_COLOR_32x32:
		if (iconNameC32 == null)
			return null;
		else {
			if (iconColor32 == null)
				iconColor32 = loadImage(iconNameC32);
			return iconColor32;
		}
	case BeanInfo.ICON_MONO_16x16:
		if (iconNameM16 == null)
			return null;
		else {
			if (iconMono16 == null)
				iconMono16 = loadImage(iconNameM16);
			return iconMono16;
		}
	case BeanInfo.ICON_MONO_32x32:
		if (iconNameM32 == null)
			return null;
		else {
			if (iconMono32 == null)
				iconMono32 = loadImage(iconNameM32);
			return iconMono32;
		}
	}
	return null;
}


static {
	// If any constructor throws IntrospectionException, for instance because a named getter or
	// setter is absent, the exception is swallowed. That slot and every later slot then stay null.
	try {
		// A null write-method name makes the property read-only, as also for maximumSize, height
		// and width.
		properties[PROPERTY_minimumSize] = new PropertyDescriptor("minimumSize", SkinnableToggle.class, "getMinimumSize", null);
		properties[PROPERTY_maximumSize] = new PropertyDescriptor("maximumSize", SkinnableToggle.class, "getMaximumSize", null);
		properties[PROPERTY_actionCommand] = new PropertyDescriptor("actionCommand", SkinnableToggle.class, "getActionCommand", "setActionCommand");
		properties[PROPERTY_font] = new PropertyDescriptor("font", SkinnableToggle.class, "getFont", "setFont");
		properties[PROPERTY_skin] = new PropertyDescriptor("skin", SkinnableToggle.class, "getSkin", "setSkin");
		properties[PROPERTY_height] = new PropertyDescriptor("height", SkinnableToggle.class, "getHeight", null);
		properties[PROPERTY_width] = new PropertyDescriptor("width", SkinnableToggle.class, "getWidth", null);
		properties[PROPERTY_background] = new PropertyDescriptor("background", SkinnableToggle.class, "getBackground", "setBackground");
		properties[PROPERTY_foreground] = new PropertyDescriptor("foreground", SkinnableToggle.class, "getForeground", "setForeground");
		properties[PROPERTY_preferredSize] = new PropertyDescriptor("preferredSize", SkinnableToggle.class, "getPreferredSize", "setPreferredSize");
		properties[PROPERTY_skinManager] = new PropertyDescriptor("skinManager", SkinnableToggle.class, "getSkinManager", "setSkinManager");
		properties[PROPERTY_label] = new PropertyDescriptor("label", SkinnableToggle.class, "getLabel", "setLabel");
		properties[PROPERTY_visible] = new PropertyDescriptor("visible", SkinnableToggle.class, "isVisible", "setVisible");
		properties[PROPERTY_name] = new PropertyDescriptor("name", SkinnableToggle.class, "getName", "setName");
		properties[PROPERTY_enabled] = new PropertyDescriptor("enabled", SkinnableToggle.class, "isEnabled", "setEnabled");

	} catch (IntrospectionException ex) {}

	// The array is allocated outside the try, so getEventSetDescriptors returns two slots even
	// when a descriptor fails to build.
	eventSets = new EventSetDescriptor[2];
	try {
		// The empty String array supplies no listener method names, so neither descriptor lists
		// any methods of its listener interface.
		eventSets[EVENT_actionListener] = new EventSetDescriptor(SkinnableToggle.class, "actionListener", java.awt.event.ActionListener.class, new String[0], "addActionListener", "removeActionListener");
		eventSets[EVENT_propertyChangeListener] = new EventSetDescriptor(SkinnableToggle.class, "propertyChangeListener", java.beans.PropertyChangeListener.class, new String[0], "addPropertyChangeListener", "removePropertyChangeListener");
	} catch (IntrospectionException ex) {}

}
}
