/*
 * Describes the SkinnableLabel bean to JavaBeans introspection and builder tools. A static
 * initializer fills two shared static arrays once per class load: sixteen property descriptors and
 * three listener event-set descriptors. The getters hand those same arrays to every caller. The
 * displayMode and alignment properties get their own property editors, so tools show named choices
 * instead of raw ints. Neither a default property nor a default event is set, and icons are loaded
 * lazily from names that are all null in this class.
 */
package com.belretec.iscl;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Extends SimpleBeanInfo, so any descriptor category not overridden here is left for the
 * Introspector to discover by reflection.
 */
public class SkinnableLabelBeanInfo extends SimpleBeanInfo {

// Property identifiers
    private static final int PROPERTY_visible = 0;
    /**
     * Each constant is a slot in the properties array; the highest index, 15, is why that array
     * has length 16.
     */
    private static final int PROPERTY_height = 1;
    private static final int PROPERTY_preferredSize = 2;
    private static final int PROPERTY_width = 3;
    private static final int PROPERTY_name = 4;
    private static final int PROPERTY_minimumSize = 5;
    private static final int PROPERTY_skinManager = 6;
    private static final int PROPERTY_foreground = 7;
    private static final int PROPERTY_displayMode = 8;
    private static final int PROPERTY_font = 9;
    private static final int PROPERTY_skin = 10;
    private static final int PROPERTY_enabled = 11;
    private static final int PROPERTY_text = 12;
    private static final int PROPERTY_alignment = 13;
    private static final int PROPERTY_background = 14;
    private static final int PROPERTY_maximumSize = 15;

// Property array 
    private static PropertyDescriptor[] properties = new PropertyDescriptor[16];

// Event identifiers
    private static final int EVENT_mouseMotionListener = 0;
    /**
     * Each index selects a slot in the three-element eventSets array.
     */
    private static final int EVENT_mouseListener = 1;
    private static final int EVENT_propertyChangeListener = 2;
// Event set descriptor 
    private static EventSetDescriptor[] eventSets = new EventSetDescriptor[3];

    static {
// Properties.  Array order must match enumeration order.
        try {
            // If any constructor here throws IntrospectionException, the exception is swallowed and
            // every slot after the failing one stays null.
            properties[PROPERTY_visible] = new PropertyDescriptor("visible", SkinnableLabel.class, "isVisible", "setVisible"); // NOI18N
            // A null write method makes height read-only to bean tools; width, minimumSize and
            // maximumSize are built the same way.
            properties[PROPERTY_height] = new PropertyDescriptor("height", SkinnableLabel.class, "getHeight", null); // NOI18N
            properties[PROPERTY_preferredSize] = new PropertyDescriptor("preferredSize", SkinnableLabel.class, "getPreferredSize", "setPreferredSize"); // NOI18N
            properties[PROPERTY_width] = new PropertyDescriptor("width", SkinnableLabel.class, "getWidth", null); // NOI18N
            properties[PROPERTY_name] = new PropertyDescriptor("name", SkinnableLabel.class, "getName", "setName"); // NOI18N
            properties[PROPERTY_minimumSize] = new PropertyDescriptor("minimumSize", SkinnableLabel.class, "getMinimumSize", null); // NOI18N
            properties[PROPERTY_skinManager] = new PropertyDescriptor("skinManager", SkinnableLabel.class, "getSkinManager", "setSkinManager"); // NOI18N
            properties[PROPERTY_foreground] = new PropertyDescriptor("foreground", SkinnableLabel.class, "getForeground", "setForeground"); // NOI18N
            properties[PROPERTY_displayMode] = new PropertyDescriptor("displayMode", SkinnableLabel.class, "getDisplayMode", "setDisplayMode"); // NOI18N
            // This must come after the descriptor on the line above is created, since it
            // dereferences that slot.
            properties[PROPERTY_displayMode].setPropertyEditorClass(SkinnableLabelModeEditor.class);
            properties[PROPERTY_font] = new PropertyDescriptor("font", SkinnableLabel.class, "getFont", "setFont"); // NOI18N
            properties[PROPERTY_skin] = new PropertyDescriptor("skin", SkinnableLabel.class, "getSkin", "setSkin"); // NOI18N
            properties[PROPERTY_enabled] = new PropertyDescriptor("enabled", SkinnableLabel.class, "isEnabled", "setEnabled"); // NOI18N
            properties[PROPERTY_text] = new PropertyDescriptor("text", SkinnableLabel.class, "getText", "setText"); // NOI18N
            properties[PROPERTY_alignment] = new PropertyDescriptor("alignment", SkinnableLabel.class, "getAlignment", "setAlignment"); // NOI18N
            properties[PROPERTY_alignment].setPropertyEditorClass(SkinnableLabelAlignmentEditor.class);
            properties[PROPERTY_background] = new PropertyDescriptor("background", SkinnableLabel.class, "getBackground", "setBackground"); // NOI18N
            properties[PROPERTY_maximumSize] = new PropertyDescriptor("maximumSize", SkinnableLabel.class, "getMaximumSize", null); // NOI18N
        } catch (IntrospectionException e) {
        }

// EventSet Descriptors
        try {
            // An empty listener-method-name array means none of the listener interface's methods
            // are listed for this event set; only the add and remove methods are bound.
            eventSets[EVENT_mouseMotionListener] = new EventSetDescriptor(SkinnableLabel.class, "mouseMotionListener", java.awt.event.MouseMotionListener.class, new String[]{}, "addMouseMotionListener", "removeMouseMotionListener"); // NOI18N
            eventSets[EVENT_mouseListener] = new EventSetDescriptor(SkinnableLabel.class, "mouseListener", java.awt.event.MouseListener.class, new String[]{}, "addMouseListener", "removeMouseListener"); // NOI18N
            eventSets[EVENT_propertyChangeListener] = new EventSetDescriptor(SkinnableLabel.class, "propertyChangeListener", java.beans.PropertyChangeListener.class, new String[]{}, "addPropertyChangeListener", "removePropertyChangeListener"); // NOI18N
        } catch (IntrospectionException e) {
        }
    }

    /**
     * Cache for the lazily loaded icons, shared by all instances; each stays null until getIcon
     * first loads it.
     */
    private static Image iconColor16 = null;
    private static Image iconColor32 = null;
    private static Image iconMono16 = null;
    private static Image iconMono32 = null;
    /**
     * These name fields are private, start null and are never assigned in this class, so getIcon
     * returns null for every icon kind.
     */
    private static String iconNameC16 = null;
    private static String iconNameC32 = null;
    private static String iconNameM16 = null;
    private static String iconNameM32 = null;

    /**
     * Returns the shared static array itself, so a caller that writes into it changes what every
     * later caller sees.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        return properties;
    }

    public EventSetDescriptor[] getEventSetDescriptors() {
        return eventSets;
    }

    /**
     * A value of -1 tells introspection that there is no default property; defaultEventIndex uses
     * the same convention.
     */
    private static int defaultPropertyIndex = -1;        // Constant for the default property
    private static int defaultEventIndex = -1;        // Constant for the default event

    public int getDefaultPropertyIndex() {
        return defaultPropertyIndex;
    }

    public int getDefaultEventIndex() {
        return defaultEventIndex;
    }

    /**
     * Returns the icon of the requested kind, loading it on first use, or
     * null if no icon name is configured for that kind.
     */
    public java.awt.Image getIcon(int iconKind) {
        // Each of the four cases follows the same steps: return null if no name is configured,
        // otherwise load through SimpleBeanInfo.loadImage on first use and reuse the cached Image
        // afterwards.
        switch (iconKind) {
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
            // Any iconKind other than the four BeanInfo icon constants gets null.
            default:
                return null;
        }
    }
}
