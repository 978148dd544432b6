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
   * Each constant is the slot of its descriptor in properties and must match the index used in the
   * static block.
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
   * Length 15 is PROPERTY_maximumSize + 1; adding a property means growing this array as well.
   */
  private static PropertyDescriptor[] properties = new PropertyDescriptor[15];




  /**
   * Slot of the property change event set in eventSets.
   */
  private static final int EVENT_propertyChangeListener = 0;




  private static EventSetDescriptor[] eventSets = new EventSetDescriptor[1];




  private static Image iconColor16 = null;


  private static Image iconColor32 = null;


  private static Image iconMono16 = null;


  private static Image iconMono32 = null;


  private static String iconNameC16 = null;


  private static String iconNameC32 = null;


  private static String iconNameM16 = null;


  private static String iconNameM32 = null;




  /**
   * Minus one means there is no default property.
   */
  private static int defaultPropertyIndex = -1;




  private static int defaultEventIndex = -1;




  /**
   * Returns the shared static array itself, so a caller that changes an element changes it for
   * every caller.
   */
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
   * Returns null when no resource name is set for the requested kind, and for any kind not listed.
   */
  public Image getIcon(int iconKind)
  {
    switch (iconKind) {
    case BeanInfo.ICON_COLOR_16x16:
      if (iconNameC16 == null)
        return null;
      else {
        // The image is loaded on first request and then cached; a load that returns null is tried
        // again on the next call.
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




  static Class skinnableProgressMeterClass;




  static Class skinnableMeterDirectionEditorClass;




  static Class propertyChangeListenerClass;




  static {


    // An IntrospectionException here leaves that slot and every later slot in properties null.
    try {
      // The ternary loads the component class on first use and caches it in a static field, so
      // every later descriptor reuses the same Class object.
      properties[0] = new PropertyDescriptor("width", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getWidth", null);

      properties[1] = new PropertyDescriptor("height", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getHeight", null);

      properties[2] = new PropertyDescriptor("percentage", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getPercentage", "setPercentage");

      properties[3] = new PropertyDescriptor("enabled", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "isEnabled", "setEnabled");

      properties[4] = new PropertyDescriptor("direction", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getDirection", "setDirection");

      // Direction is edited through its own editor class instead of one found by type lookup.
      properties[4].setPropertyEditorClass(skinnableMeterDirectionEditorClass == null ? (skinnableMeterDirectionEditorClass = loadClass("com.belretec.iscl.SkinnableMeterDirectionEditor")) : skinnableMeterDirectionEditorClass);

      properties[5] = new PropertyDescriptor("preferredSize", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getPreferredSize", "setPreferredSize");

      properties[6] = new PropertyDescriptor("name", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getName", "setName");

      properties[7] = new PropertyDescriptor("minimumSize", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getMinimumSize", null);

      properties[8] = new PropertyDescriptor("skin", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getSkin", "setSkin");

      properties[9] = new PropertyDescriptor("visible", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "isVisible", "setVisible");

      properties[10] = new PropertyDescriptor("foreground", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getForeground", "setForeground");

      properties[11] = new PropertyDescriptor("skinManager", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getSkinManager", "setSkinManager");

      properties[12] = new PropertyDescriptor("background", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getBackground", "setBackground");

      properties[13] = new PropertyDescriptor("font", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getFont", "setFont");

      properties[14] = new PropertyDescriptor("maximumSize", skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "getMaximumSize", null);

    } catch (IntrospectionException e) {}


    try {

      // The empty name array gives this set no listener methods; only the add and remove methods
      // are bound.
      eventSets[0] = new EventSetDescriptor(skinnableProgressMeterClass == null ? (skinnableProgressMeterClass = loadClass("com.belretec.iscl.SkinnableProgressMeter")) : skinnableProgressMeterClass, "propertyChangeListener", propertyChangeListenerClass == null ? (propertyChangeListenerClass = loadClass("java.beans.PropertyChangeListener")) : propertyChangeListenerClass, new String[] {}, "addPropertyChangeListener", "removePropertyChangeListener");
    } catch (IntrospectionException e) {}

  }




  // Resolves a class by name, turning a missing class into an error.
  static Class loadClass(String className) {
    try {
      return Class.forName(className);

    }
    catch (ClassNotFoundException e)
    {
      // NoClassDefFoundError is an Error, so it escapes the IntrospectionException catches in the
      // static block and fails initialization of this BeanInfo class.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
