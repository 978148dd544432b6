package com.belretec.iscl;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/** 
 * A <CODE>SimpleBeanInfo</CODE> for the <CODE>SkinnablePanel</CODE>
 * class. This bean information class provides methods to determine
 * what properties and events the <CODE>SkinnablePanel</CODE> bean
 * supports, along with icons to be used to represents the bean in GUI
 * development tools.
 * 
 * @see com.belretec.iscl.SkinnablePanel
 */
public class SkinnablePanelBeanInfo extends SimpleBeanInfo {

  /**
   * Each PROPERTY_ constant is the slot of its descriptor in properties. The indices run 0 to 14
   * with no gaps, so the array length of 15 must grow with any added constant.
   */
  private static final int PROPERTY_skinManager = 0;

  private static final int PROPERTY_name = 1;

  private static final int PROPERTY_visible = 2;

  private static final int PROPERTY_layout = 3;

  private static final int PROPERTY_skin = 4;

  private static final int PROPERTY_font = 5;

  private static final int PROPERTY_enabled = 6;

  private static final int PROPERTY_displayMode = 7;

  private static final int PROPERTY_minimumSize = 8;

  private static final int PROPERTY_background = 9;

  private static final int PROPERTY_foreground = 10;

  private static final int PROPERTY_width = 11;

  private static final int PROPERTY_maximumSize = 12;

  private static final int PROPERTY_height = 13;

  private static final int PROPERTY_preferredSize = 14;

  /** 
   * The properties exposed by this <CODE>SimpleBeanInfo</CODE>.
   */
  private static PropertyDescriptor[] properties = new PropertyDescriptor[15];

  /* 
   * Create this bean info's property descriptors.
   */
  static {
    // An IntrospectionException stops the block at that descriptor, leaving it and every later slot
    // null.
    try {
      properties[PROPERTY_skinManager] = new PropertyDescriptor(
          "skinManager",
          SkinnablePanel.class,
          "getSkinManager", "setSkinManager");
      properties[PROPERTY_name] = new PropertyDescriptor(
          "name",
          SkinnablePanel.class,
          "getName", "setName");
      properties[PROPERTY_visible] = new PropertyDescriptor(
          "visible",
          SkinnablePanel.class,
          "isVisible", "setVisible");
      properties[PROPERTY_layout] = new PropertyDescriptor(
          "layout",
          SkinnablePanel.class,
          "getLayout", "setLayout");
      properties[PROPERTY_skin] = new PropertyDescriptor(
          "skin",
          SkinnablePanel.class,
          "getSkin", "setSkin");
      properties[PROPERTY_font] = new PropertyDescriptor(
          "font",
          SkinnablePanel.class,
          "getFont", "setFont");
      properties[PROPERTY_enabled] = new PropertyDescriptor(
          "enabled",
          SkinnablePanel.class,
          "isEnabled", "setEnabled");
      properties[PROPERTY_displayMode] = new PropertyDescriptor(
          "displayMode",
          SkinnablePanel.class,
          "getDisplayMode", "setDisplayMode");
      // Builder tools edit displayMode through this editor, which shows the mode as one of three
      // named constants instead of a raw int.
      properties[PROPERTY_displayMode]
          .setPropertyEditorClass(SkinnablePanelModeEditor.class);
      // A null write method makes the property read-only. minimumSize, width, maximumSize and
      // height are all exposed this way.
      properties[PROPERTY_minimumSize] = new PropertyDescriptor(
          "minimumSize",
          SkinnablePanel.class,
          "getMinimumSize", null);
      properties[PROPERTY_background] = new PropertyDescriptor(
          "background",
          SkinnablePanel.class,
          "getBackground", "setBackground");
      properties[PROPERTY_foreground] = new PropertyDescriptor(
          "foreground",
          SkinnablePanel.class,
          "getForeground", "setForeground");
      properties[PROPERTY_width] = new PropertyDescriptor(
          "width",
          SkinnablePanel.class,
          "getWidth", null);
      properties[PROPERTY_maximumSize] = new PropertyDescriptor(
          "maximumSize",
          SkinnablePanel.class,
          "getMaximumSize", null);
      properties[PROPERTY_height] = new PropertyDescriptor(
          "height",
          SkinnablePanel.class,
          "getHeight", null);
      properties[PROPERTY_preferredSize] = new PropertyDescriptor(
          "preferredSize",
          SkinnablePanel.class,
          "getPreferredSize", "setPreferredSize");
    } catch (IntrospectionException ex) {
    }
  }

  /** 
   * The events exposed by this <CODE>SimpleBeanInfo</CODE>.
   */
  private static EventSetDescriptor[] eventSets = new EventSetDescriptor[0];

  /** 
   * The 16x16 color icon for this <CODE>SimpleBeanInfo</CODE>.
   */
  private static Image iconColor16 = null;

  /** 
   * The 32x32 color icon for this <CODE>SimpleBeanInfo</CODE>.
   */
  private static Image iconColor32 = null;

  /** 
   * The 16x16 monochrome icon for this <CODE>SimpleBeanInfo</CODE>.
   */
  private static Image iconMono16 = null;

  /** 
   * The 32x32 monochrome icon for this <CODE>SimpleBeanInfo</CODE>.
   */
  private static Image iconMono32 = null;

  /** 
   * The location of the 16x16 color icon for this
   * <CODE>SimpleBeanInfo</CODE>.
   */
  private static String iconNameC16 = null;

  /** 
   * The location of the 32x32 color icon for this
   * <CODE>SimpleBeanInfo</CODE>.
   */
  private static String iconNameC32 = null;

  /** 
   * The location of the 16x16 monochrome icon for this
   * <CODE>SimpleBeanInfo</CODE>.
   */
  private static String iconNameM16 = null;

  /** 
   * The location of the 32x32 monochrome icon for this
   * <CODE>SimpleBeanInfo</CODE>.
   */
  private static String iconNameM32 = null;

  /** 
   * The index of the default property for this
   * <CODE>SimpleBeanInfo</CODE>.
   */
  private static int defaultPropertyIndex = -1;

  /** 
   * The index of the default event for this
   * <CODE>SimpleBeanInfo</CODE>.
   */
  private static int defaultEventIndex = -1;

  /** 
   * Creates a new instance of <CODE>SkinnablePanelBeanInfo</CODE>.
   */
  public SkinnablePanelBeanInfo() {
  }

  /** 
   * Fetch the <CODE>SkinnablePanel</CODE> bean's property
   * descriptors.
   * 
   * @return An array of <CODE>PropertyDescriptor</CODE>s describing
   *         the editable properties supported by this bean.
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
    // Return the properties.
    return properties;
  }

  /** 
   * Fetch the <CODE>SkinnablePanel</CODE> bean's event set
   * descriptors.
   * 
   * @return An array of <CODE>EventSetDescriptor</CODE>s describing
   *         the events fired by this bean.
   */
  public EventSetDescriptor[] getEventSetDescriptors() {
    // Return the event sets.
    return eventSets;
  }

  /** 
   * Fetch the <CODE>SkinnablePanel</CODE> bean's default property.
   * 
   * @return The index of the default property.
   */
  public int getDefaultPropertyIndex() {
    // A value of -1 tells builder tools there is no default.
    return defaultPropertyIndex;
  }

  /** 
   * Fetch the <CODE>SkinnablePanel</CODE> bean's default event.
   * 
   * @return The index of the default event.
   */
  public int getDefaultEventIndex() {
    return defaultEventIndex;
  }

  /** 
   * Fetch the <CODE>SkinnablePanel</CODE> bean's icon.
   * 
   * @param p_kind The index of the pre-defined icon to load.
   *               <CODE>BeanInfo.ICON_COLOR_16x16</CODE>,
   *               <CODE>BeanInfo.ICON_MONO_16x16</CODE>,
   *               <CODE>BeanInfo.ICON_COLOR_32x32</CODE>
   *               and <CODE>BeanInfo.ICON_MONO_32x32</CODE>
   *               are the currently defined icon indices.
   * @return The indicated icon, or <CODE>null</CODE> if there is no
   *         defined icon at the requested size.
   */
  public Image getIcon(int p_kind) {
    // Depending on which icon was requested, load that icon the first
    // time it is needed.
    switch (p_kind) {
    // Each icon loads on its first request and is cached in a static field, so all instances share
    // one Image. While an icon's name is null, its case returns null without loading anything.
    case BeanInfo.ICON_COLOR_16x16:
      if (iconNameC16 == null) {
        return null;
      } else {
        if (iconColor16 == null) {
          iconColor16 = loadImage(iconNameC16);
        }
        return iconColor16;
      }
    case BeanInfo.ICON_COLOR_32x32:
      if (iconNameC32 == null) {
        return null;
      } else {
        if (iconColor32 == null) {
          iconColor32 = loadImage(iconNameC32);
        }
        return iconColor32;
      }
    case BeanInfo.ICON_MONO_16x16:
      if (iconNameM16 == null) {
        return null;
      } else {
        if (iconMono16 == null) {
          iconMono16 = loadImage(iconNameM16);
        }
        return iconMono16;
      }
    case BeanInfo.ICON_MONO_32x32:
      if (iconNameM32 == null) {
        return null;
      } else {
        if (iconMono32 == null) {
          iconMono32 = loadImage(iconNameM32);
        }
        return iconMono32;
      }
    }
    // Any kind other than the four BeanInfo icon constants has no icon.
    return null;
  }
}
