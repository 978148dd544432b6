/*
 * Describes SkinnableProgressMeter to JavaBeans introspection tools. A static initializer runs
 * once when the class loads and fills two shared static arrays: fifteen property descriptors and
 * one event set descriptor. The getters then hand out those arrays and fixed default indices.
 * getIcon loads icons on demand and caches them, but every icon name is null, so it returns null
 * for each icon kind.
 */
package com.belretec.iscl;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SkinnableProgressMeterBeanInfo
  extends SimpleBeanInfo
{


  /**
   * Each PROPERTY_ constant is a slot in properties; they must stay distinct and run from 0 to 14
   * to match the array length.
   */
  private static final int PROPERTY_width = 0;


  private static final int PROPERTY_height = 1;


  private static final int PROPERTY_percentage = 2;


  private static final int PROPERTY_enabled = 3;


  private static final int PROPERTY_direction = 4;


  private static final int PROPERTY_preferredSize = 5;


  private static final int PROPERTY_name = 6;


  private static final int PROPERTY_minimumSize = 7;


  private static final int PROPERTY_skin = 8;


  private static final int PROPERTY_visible = 9;


  private static final int PROPERTY_foreground = 10;


  private static final int PROPERTY_skinManager = 11;


  private static final int PROPERTY_background = 12;


  private static final int PROPERTY_font = 13;


  private static final int PROPERTY_maximumSize = 14;




  /**
   * Shared by every instance and returned directly by getPropertyDescriptors, so a caller that
   * changes an element changes it for all callers.
   */
  private static PropertyDescriptor[] properties = new PropertyDescriptor[15];




  private static final int EVENT_propertyChangeListener = 0;




  /**
   * Has a single slot, indexed by EVENT_propertyChangeListener.
   */
  private static EventSetDescriptor[] eventSets = new EventSetDescriptor[1];




  private static Image iconColor16 = null;


  private static Image iconColor32 = null;


  private static Image iconMono16 = null;


  private static Image iconMono32 = null;


  /**
   * A null name makes getIcon return null for that kind without calling loadImage; none of the
   * four names is assigned in this class.
   */
  private static String iconNameC16 = null;


  private static String iconNameC32 = null;


  private static String iconNameM16 = null;


  private static String iconNameM32 = null;




  /**
   * -1 is the BeanInfo value for no default property; the event index below uses it the same way.
   */
  private static int defaultPropertyIndex = -1;




  private static int defaultEventIndex = -1;




  public PropertyDescriptor[] getPropertyDescriptors()
  {
    return properties;
  }




  public EventSetDescriptor[] getEventSetDescriptors()
  {
    return eventSets;
  }




  public int getDefaultPropertyIndex()
  {
    return defaultPropertyIndex;
  }




  public int getDefaultEventIndex()
  {
    return defaultEventIndex;
  }




  /**
   * Each kind follows the same steps: return null when there is no name, otherwise load the image
   * once through SimpleBeanInfo.loadImage and reuse the cached result. An unknown iconKind falls
   * through to the final return null.
   */
  public Image getIcon(int iconKind)
  {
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


    // If a descriptor throws IntrospectionException, the rest of this block is skipped and the
    // catch ignores the error, so that slot and every later slot stay null.
    try {
      // A null write method makes the property read-only. That applies to width, height,
      // minimumSize and maximumSize.
      properties[PROPERTY_width] = new PropertyDescriptor("width", SkinnableProgressMeter.class, "getWidth", null);

      properties[PROPERTY_height] = new PropertyDescriptor("height", SkinnableProgressMeter.class, "getHeight", null);

      properties[PROPERTY_percentage] = new PropertyDescriptor("percentage", SkinnableProgressMeter.class, "getPercentage", "setPercentage");

      properties[PROPERTY_enabled] = new PropertyDescriptor("enabled", SkinnableProgressMeter.class, "isEnabled", "setEnabled");

      properties[PROPERTY_direction] = new PropertyDescriptor("direction", SkinnableProgressMeter.class, "getDirection", "setDirection");

      // Design tools use SkinnableMeterDirectionEditor instead of a default editor to edit
      // direction.
      properties[PROPERTY_direction].setPropertyEditorClass(SkinnableMeterDirectionEditor.class);

      properties[PROPERTY_preferredSize] = new PropertyDescriptor("preferredSize", SkinnableProgressMeter.class, "getPreferredSize", "setPreferredSize");

      properties[PROPERTY_name] = new PropertyDescriptor("name", SkinnableProgressMeter.class, "getName", "setName");

      properties[PROPERTY_minimumSize] = new PropertyDescriptor("minimumSize", SkinnableProgressMeter.class, "getMinimumSize", null);

      properties[PROPERTY_skin] = new PropertyDescriptor("skin", SkinnableProgressMeter.class, "getSkin", "setSkin");

      properties[PROPERTY_visible] = new PropertyDescriptor("visible", SkinnableProgressMeter.class, "isVisible", "setVisible");

      properties[PROPERTY_foreground] = new PropertyDescriptor("foreground", SkinnableProgressMeter.class, "getForeground", "setForeground");

      properties[PROPERTY_skinManager] = new PropertyDescriptor("skinManager", SkinnableProgressMeter.class, "getSkinManager", "setSkinManager");

      properties[PROPERTY_background] = new PropertyDescriptor("background", SkinnableProgressMeter.class, "getBackground", "setBackground");

      properties[PROPERTY_font] = new PropertyDescriptor("font", SkinnableProgressMeter.class, "getFont", "setFont");

      properties[PROPERTY_maximumSize] = new PropertyDescriptor("maximumSize", SkinnableProgressMeter.class, "getMaximumSize", null);

    } catch (IntrospectionException e) {}


    // Runs on its own, so a failure in the property block above still lets the event set be
    // registered.
    try {

      // The empty array gives this event set no listener method names, and the last two strings
      // name the add and remove registration methods.
      eventSets[EVENT_propertyChangeListener] = new EventSetDescriptor(SkinnableProgressMeter.class, "propertyChangeListener", java.beans.PropertyChangeListener.class, new String[] {}, "addPropertyChangeListener", "removePropertyChangeListener");
    } catch (IntrospectionException e) {}

  }

}
