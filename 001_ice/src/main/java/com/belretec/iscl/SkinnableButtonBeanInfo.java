/*
 * Describes SkinnableButton to JavaBeans introspection, such as a GUI builder's property sheet. A
 * static initializer builds fixed arrays of fourteen property descriptors and four event-set
 * descriptors once, when the class loads, and the getters hand back those shared arrays. getIcon
 * lazily loads and caches one image per icon kind. No default property or event is declared.
 */
package com.belretec.iscl;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Extends SimpleBeanInfo, so any descriptor kind not overridden here, such as method or bean
 * descriptors, is reported as not supplied and left to automatic introspection.
 */
public class SkinnableButtonBeanInfo extends SimpleBeanInfo {

    // Property identifiers
    private static final int PROPERTY_label = 0;
    /**
     * Each PROPERTY_ constant is the slot in properties that the static initializer fills. The
     * values run 0 through 13 with no gaps, matching the array length of 14, so adding a property
     * needs a new constant, a larger array and a new assignment together.
     */
    private static final int PROPERTY_showingLabel = 1;
    private static final int PROPERTY_skin = 2;
    private static final int PROPERTY_preferredSize = 3;
    private static final int PROPERTY_maximumSize = 4;
    private static final int PROPERTY_minimumSize = 5;
    private static final int PROPERTY_visible = 6;
    private static final int PROPERTY_skinManager = 7;
    private static final int PROPERTY_font = 8;
    private static final int PROPERTY_foreground = 9;
    private static final int PROPERTY_name = 10;
    private static final int PROPERTY_enabled = 11;
    private static final int PROPERTY_background = 12;
    private static final int PROPERTY_actionCommand = 13;

    // Property array 
    private static PropertyDescriptor[] properties = new PropertyDescriptor[14];

    // Event identifiers
    private static final int EVENT_mouseMotionListener = 0;
    /**
     * Same scheme for events: the constants 0 through 3 index the four-slot eventSets array.
     */
    private static final int EVENT_mouseListener = 1;
    private static final int EVENT_focusListener = 2;
    private static final int EVENT_actionListener = 3;

    // Event array 
    private static EventSetDescriptor[] eventSets = new EventSetDescriptor[4];

    // Initialization of default values 
    private static Image iconColor16 = null;
    /**
     * The cached images, one per BeanInfo icon kind, start null and are filled by getIcon on first
     * request.
     */
    private static Image iconColor32 = null;
    private static Image iconMono16 = null;
    private static Image iconMono32 = null;
    /**
     * These resource names are passed to SimpleBeanInfo.loadImage, which resolves them relative to
     * this class's package; a null name makes getIcon return null for that kind.
     */
    private static String iconNameC16 = "icons/button16c.gif";
    private static String iconNameC32 = "icons/button32c.gif";
    private static String iconNameM16 = "icons/button16bw.gif";
    private static String iconNameM32 = "icons/button32bw.gif";
    /**
     * -1 tells introspection that there is no default property; the event index below works the
     * same way.
     */
    private static int defaultPropertyIndex = -1;
    private static int defaultEventIndex = -1;

    static {
        // Getter and setter names are given explicitly, so each one must exist on SkinnableButton
        // with matching types, or the constructor throws IntrospectionException.
        try {
            properties[PROPERTY_label] =
                    new PropertyDescriptor("label", SkinnableButton.class, "getLabel", "setLabel");
            properties[PROPERTY_showingLabel] =
                    new PropertyDescriptor("showingLabel", SkinnableButton.class, "isShowingLabel", "setShowingLabel");
            properties[PROPERTY_skin] =
                    new PropertyDescriptor("skin", SkinnableButton.class, "getSkin", "setSkin");
            properties[PROPERTY_preferredSize] =
                    new PropertyDescriptor("preferredSize", SkinnableButton.class, "getPreferredSize", "setPreferredSize");
            // A null write method makes maximumSize read-only in property sheets; minimumSize
            // below is declared the same way.
            properties[PROPERTY_maximumSize] =
                    new PropertyDescriptor("maximumSize", SkinnableButton.class, "getMaximumSize", null);
            properties[PROPERTY_minimumSize] =
                    new PropertyDescriptor("minimumSize", SkinnableButton.class, "getMinimumSize", null);
            properties[PROPERTY_visible] =
                    new PropertyDescriptor("visible", SkinnableButton.class, "isVisible", "setVisible");
            properties[PROPERTY_skinManager] =
                    new PropertyDescriptor("skinManager", SkinnableButton.class, "getSkinManager", "setSkinManager");
            properties[PROPERTY_font] =
                    new PropertyDescriptor("font", SkinnableButton.class, "getFont", "setFont");
            properties[PROPERTY_foreground] =
                    new PropertyDescriptor("foreground", SkinnableButton.class, "getForeground", "setForeground");
            properties[PROPERTY_name] =
                    new PropertyDescriptor("name", SkinnableButton.class, "getName", "setName");
            properties[PROPERTY_enabled] =
                    new PropertyDescriptor("enabled", SkinnableButton.class, "isEnabled", "setEnabled");
            properties[PROPERTY_background] =
                    new PropertyDescriptor("background", SkinnableButton.class, "getBackground", "setBackground");
            properties[PROPERTY_actionCommand] =
                    new PropertyDescriptor("actionCommand", SkinnableButton.class, "getActionCommand", "setActionCommand");
        } catch (IntrospectionException e) {
        }

        try {
            // An empty array of listener method names is passed, so this descriptor lists none of
            // the listener interface's methods; only the add and remove method names tie it to
            // SkinnableButton.
            eventSets[EVENT_mouseMotionListener] =
                    new EventSetDescriptor(SkinnableButton.class,
                    "mouseMotionListener",
                    java.awt.event.MouseMotionListener.class,
                    new String[0],
                    "addMouseMotionListener",
                    "removeMouseMotionListener");
            eventSets[EVENT_mouseListener] =
                    new EventSetDescriptor(SkinnableButton.class,
                    "mouseListener",
                    java.awt.event.MouseListener.class,
                    new String[0],
                    "addMouseListener",
                    "removeMouseListener");
            eventSets[EVENT_focusListener] =
                    new EventSetDescriptor(SkinnableButton.class,
                    "focusListener",
                    java.awt.event.FocusListener.class,
                    new String[0],
                    "addFocusListener",
                    "removeFocusListener");
            eventSets[EVENT_actionListener] =
                    new EventSetDescriptor(SkinnableButton.class,
                    "actionListener",
                    java.awt.event.ActionListener.class,
                    new String[0],
                    "addActionListener",
                    "removeActionListener");
        } catch (IntrospectionException e) {
        }
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // The shared static array itself is returned, not a copy, so a caller that changes an
        // element changes it for every later caller.
        return properties;
    }

    @Override
    public EventSetDescriptor[] getEventSetDescriptors() {
        return eventSets;
    }

    @Override
    public int getDefaultPropertyIndex() {
        return defaultPropertyIndex;
    }

    @Override
    public int getDefaultEventIndex() {
        return defaultEventIndex;
    }

    @Override
    public Image getIcon(int iconKind) {
        // Each case follows one pattern: it returns null when no resource name is set, and
        // otherwise loads the image once and reuses it. If loadImage returns null for a missing
        // resource, the cache stays null and the next call tries to load again.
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
            // Any iconKind other than the four BeanInfo constants gets no icon.
            default:
                return null;
        }
    }

}
