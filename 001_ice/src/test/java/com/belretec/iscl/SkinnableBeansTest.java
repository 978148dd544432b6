/*
 * Starts the example program by reflection, finds its window by title and takes the five beans
 * from it by child position. Every test shares these beans, so changes to skin, mode or state
 * carry over between tests, and some tests set back what they change. Painting checks draw a
 * component into an off-screen RGB image on the event thread and compare pixels with colours
 * computed from the 16 x 16 checker tile or the skin's known colours. Click checks move the real
 * mouse with a Robot, so the window must be on screen. The other tests cover introspection against
 * the declared BeanInfo classes, the property editors, serialization, skin loading, the greyscale
 * filter and the meter's range.
 */
package com.belretec.iscl;

import static ice.storm.StormTest.waitFor;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The widget library's beans, in the window of its example program (whose skins "examplePanel"
 * and "exampleToggle" are on the test class path).
 */
public class SkinnableBeansTest
{
    /** The two colours of the 16 x 16 checker tile of the skin "examplePanel". */
    static final int C1 = 0xdce8d4, C2 = 0xc4d4bc;
    /** The inner colours of the released and pressed images of the skin "exampleToggle". */
    static final int RELEASED = 0xb8d0e8, PRESSED = 0x7090b0;

    /**
     * Set once in open and disposed in close; every test reads these shared fields.
     */
    static Frame frame;
    /**
     * The frame's first child; the other four beans are its children 0 to 3 in the order the casts
     * in open expect, so a different layout in the example makes open fail with a
     * ClassCastException before any test runs.
     */
    static SkinnablePanel panel;
    static SkinnableLabel label;
    static SkinnableProgressMeter meter;
    static SkinnableToggle toggle;
    static SkinnableButton button;

    @BeforeClass
    public static void open() throws Exception
    {
        // the example is built beside the library, on the test class path only
        Class.forName("example.SkinnableExample").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        // The example's main is not waited on here, so the lookup below runs only once a frame
        // with the example's title is showing.
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> "Skinnable beans".equals(f.getTitle()) && f.isShowing()));
        // The wait above guarantees a match, so get() does not throw for an absent frame.
        frame = Arrays.stream(Frame.getFrames()).filter(f -> "Skinnable beans".equals(f.getTitle())).findFirst().get();
        panel = (SkinnablePanel) frame.getComponent(0);
        label = (SkinnableLabel) panel.getComponent(0);
        meter = (SkinnableProgressMeter) panel.getComponent(1);
        toggle = (SkinnableToggle) panel.getComponent(2);
        button = (SkinnableButton) panel.getComponent(3);
        // Both paint and press depend on laid-out sizes: a BufferedImage of width 0 throws
        // IllegalArgumentException, and press aims at the component's centre.
        waitFor(() -> button.isShowing() && button.getWidth() > 0);
    }

    @AfterClass
    public static void close()
    {
        frame.dispose();
    }

    static BufferedImage paint(Component c) throws Exception
    {
        // The image matches the component's size and has no alpha. Pixels the component leaves
        // unpainted stay 0 (black), the same value textSpan takes for text.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        // invokeAndWait returns only after painting on the event thread is done, so the image is
        // complete when it is returned.
        SwingUtilities.invokeAndWait(() -> c.paint(img.getGraphics()));
        return img;
    }

    static int rgb(BufferedImage img, int x, int y)
    {
        // Drops the top byte so results compare directly with 0xRRGGBB constants such as C1 or
        // 0xff0000.
        return img.getRGB(x, y) & 0xffffff;
    }

    /** The colour of the checker tile at (x, y) of the tile. */
    static int tile(int x, int y)
    {
        // Each axis splits its 16-pixel period into two 8-pixel halves, and the tile is C1 when
        // the two half indices have the same parity. For (100, 2): 100 % 16 = 4 gives half 0, 2
        // gives half 0, sum 0, so C1. For (108, 2): 12 gives half 1, sum 1, so C2.
        return ((x % 16) / 8 + (y % 16) / 8) % 2 == 0 ? C1 : C2;
    }

    /** The smallest and largest x of the (black) text pixels. */
    static int[] textSpan(BufferedImage img)
    {
        // With no black pixel the result is {width, -1}, which fails every span check below.
        int min = img.getWidth(), max = -1;
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                if (rgb(img, x, y) == 0) {
                    min = Math.min(min, x);
                    max = Math.max(max, x);
                }
        return new int[] { min, max };
    }

    @Test
    public void theBeansPaintTheirSkinsAndTheirPlainLook() throws Exception
    {
        // the label: skin background tiled or stretched, text by its alignment
        SwingUtilities.invokeAndWait(() -> {
            label.setSkin("examplePanel");
            label.setForeground(Color.black);
            label.setSize(120, 20);
        });
        BufferedImage img = paint(label);
        // In the default mode the skin repeats, so (100, 2) shows C1 and (108, 2) shows C2, as in
        // the tile itself.
        assertEquals(tile(100, 2), rgb(img, 100, 2));
        assertEquals(tile(108, 2), rgb(img, 108, 2));
        // No alignment has been set yet, so the first text column under x = 5 shows the default
        // puts the text at the left edge.
        assertTrue(textSpan(img)[0] < 5);
        label.setDisplayMode(SkinnableLabel.STRETCH);
        img = paint(label);
        // Stretched, the 16 x 16 tile covers the whole 120 x 20 label, so pixel (100, 2) shows
        // tile pixel (100*16/120, 2*16/20) = (13, 1): 13 % 16 / 8 = 1 and 1 / 8 = 0, sum 1, so C2.
        assertEquals(tile(100 * 16 / 120, 2 * 16 / 20), rgb(img, 100, 2));
        label.setIndent(4);
        label.setAlignment(SkinnableLabel.RIGHT);
        int[] span = textSpan(paint(label));
        // With indent 4, right-aligned text must end at or before x = 116 (120 - 4) and after x =
        // 110. Its first column past 40 rules out text still at the left.
        assertTrue(span[1] <= 116 && span[1] > 110 && span[0] > 40);
        label.setAlignment(SkinnableLabel.CENTER);
        span = textSpan(paint(label));
        // Centred text leaves margins that differ by at most 3 pixels: the left margin span[0] and
        // the right margin 119 - span[1].
        assertTrue(Math.abs(span[0] - (119 - span[1])) <= 3);

        // the panel's background in its three modes, below its children
        panel.setBackground(Color.white);
        // The checks below sample the panel's bottom corners, 5 pixels in, away from its children.
        int w = panel.getWidth(), h = panel.getHeight();
        img = paint(panel);
        assertEquals(tile(5, h - 5), rgb(img, 5, h - 5));
        assertEquals(tile(w - 5, h - 5), rgb(img, w - 5, h - 5));
        panel.setDisplayMode(SkinnablePanel.STRETCH);
        img = paint(panel);
        // Stretched, the whole panel shows one scaled tile, so the lower left quarter maps to tile
        // x < 8, y >= 8 (halves 0 + 1, C2) and the lower right to halves 1 + 1 (C1).
        assertEquals(C2, rgb(img, w / 4, h * 3 / 4));
        assertEquals(C1, rgb(img, w * 3 / 4, h * 3 / 4));
        panel.setDisplayMode(SkinnablePanel.CENTERED);
        img = paint(panel);
        // Centred, the tile is drawn once at ((w - 16) / 2, (h - 16) / 2). The white background
        // shows outside it, and offsets (4, 4) and (12, 4) inside it hit C1 and C2.
        assertEquals(0xffffff, rgb(img, 5, h - 5));
        assertEquals(C1, rgb(img, (w - 16) / 2 + 4, (h - 16) / 2 + 4));
        assertEquals(C2, rgb(img, (w - 16) / 2 + 12, (h - 16) / 2 + 4));
        // Sets the shared panel back to tiling for the later tests.
        panel.setDisplayMode(SkinnablePanel.TILE);

        // the meter at 0, 50 and 100 percent in its four directions: the first half of the way
        // and the second half
        meter.setForeground(Color.red);
        // For each direction 0 to 3 in turn, a point in the half the bar fills first and one in
        // the half it fills second, in the meter's own pixels. Direction 2 is TOP_TO_BOTTOM, as
        // the serialization test shows, and fills y = 4 before y = 15.
        Point[][] halves = {
            { new Point(60, 10), new Point(190, 10) }, { new Point(190, 10), new Point(60, 10) },
            { new Point(125, 4), new Point(125, 15) }, { new Point(125, 15), new Point(125, 4) } };
        int before = meter.getPercentage();
        for (int direction = 0; direction < 4; direction++) {
            meter.setDirection(direction);
            for (int percent = 0; percent <= 100; percent += 50) {
                meter.setPercentage(percent);
                img = paint(meter);
                Point first = halves[direction][0], second = halves[direction][1];
                // At 0 percent neither point is red, at 50 only the first, at 100 both. The
                // message names direction and percent so a failure shows the case.
                assertEquals(direction + " " + percent, percent >= 50, rgb(img, first.x, first.y) == 0xff0000);
                assertEquals(direction + " " + percent, percent == 100, rgb(img, second.x, second.y) == 0xff0000);
            }
        }
        // Restores the shared meter's direction and value for the other tests.
        meter.setDirection(SkinnableProgressMeter.LEFT_TO_RIGHT);
        meter.setPercentage(before);

        // the toggle in its skin images, greyscale when disabled; the button in its bevel look
        assertEquals(RELEASED, rgb(paint(toggle), 5, 5));
        toggle.setState(true);
        assertEquals(PRESSED, rgb(paint(toggle), 5, 5));
        toggle.setState(false);
        toggle.setEnabled(false);
        // Grey is read from the disabled toggle, which is enabled again before the assertion so a
        // failure leaves the shared toggle usable.
        int grey = rgb(paint(toggle), 5, 5);
        toggle.setEnabled(true);
        // Greyscale means equal red, green and blue bytes. The >> 16 needs no mask because rgb
        // already cleared the top byte.
        assertTrue(grey != RELEASED && (grey & 0xff) == (grey >> 8 & 0xff) && (grey & 0xff) == (grey >> 16));
        // The button's bevel is white at its top-left pixel and black at its bottom-right, and
        // pressed its top-left turns black.
        assertEquals(0xffffff, rgb(paint(button), 0, 0));
        assertEquals(0, rgb(paint(button), button.getWidth() - 1, button.getHeight() - 1));
        button.setState(true);
        assertEquals(0, rgb(paint(button), 0, 0));
        button.setState(false);
    }

    static void press(Robot robot, Component c, int dx) throws Exception
    {
        Point p = c.getLocationOnScreen();
        // Presses at the centre and releases dx pixels to the right, so dx equal to the width
        // releases outside the component.
        robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseMove(p.x + c.getWidth() / 2 + dx, p.y + c.getHeight() / 2);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // waitForIdle, then an empty invokeAndWait, make sure the event thread has handled the
        // press and release before the caller reads any state.
        robot.waitForIdle();
        SwingUtilities.invokeAndWait(() -> {});
    }

    @Test
    public void clicksFlipTheToggleAndFireTheButton() throws Exception
    {
        Robot robot = new Robot();
        robot.setAutoDelay(20);
        // Two clicks take the meter from 0 to 20, so each action of the button adds 10.
        meter.setPercentage(0);
        press(robot, button, 0);
        press(robot, button, 0);
        assertEquals(20, meter.getPercentage());
        // a press released outside the button fires nothing
        press(robot, button, button.getWidth());
        assertEquals(20, meter.getPercentage());
        assertFalse(button.getState());

        // the toggle flips and fires on each click: pressed, it disables the button
        boolean state = toggle.getState();
        // A one-element array so the anonymous listener can count into a local.
        int[] heard = new int[1];
        java.awt.event.MouseListener listener = new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) { heard[0]++; }
        };
        toggle.addMouseListener(listener);
        press(robot, toggle, 0);
        toggle.removeMouseListener(listener);
        // and its mouse listeners hear the click
        assertEquals(1, heard[0]);
        assertEquals(!state, toggle.getState());
        // A pressed toggle disables the button, so the button is enabled exactly when the toggle
        // was released before this click, that is, when state was true.
        assertEquals(state, button.isEnabled());
        press(robot, button, 0);
        // The button adds 10 only when enabled (state true, giving 30). Disabled, it leaves the
        // meter at 20.
        assertEquals(state ? 30 : 20, meter.getPercentage());
        press(robot, toggle, 0);
        // The second click sets the toggle back to its starting state and enables the button
        // again.
        assertEquals(state, toggle.getState());
        assertTrue(button.isEnabled());
    }

    @Test
    public void introspectionGivesTheDeclaredPropertiesEventsIconsAndEditors() throws Exception
    {
        // Per bean: [0] a property that must be found, [1] that property's expected editor class
        // name or null for no check, [2] an event set that must be present, or null.
        Map<Class<?>, String[]> beans = new HashMap<>();
        beans.put(SkinnableLabel.class, new String[] { "alignment", "SkinnableLabelAlignmentEditor", "propertyChangeListener" });
        beans.put(SkinnablePanel.class, new String[] { "displayMode", "SkinnablePanelModeEditor", null });
        beans.put(SkinnableProgressMeter.class, new String[] { "direction", "SkinnableMeterDirectionEditor", "propertyChangeListener" });
        beans.put(SkinnableToggle.class, new String[] { "actionCommand", null, "actionListener" });
        beans.put(SkinnableButton.class, new String[] { "actionCommand", null, "actionListener" });
        beans.put(SkinnableTabbedPanel.class, new String[] { "layout", null, "keyListener" });
        for (Map.Entry<Class<?>, String[]> bean : beans.entrySet()) {
            // Each bean's declared BeanInfo is the class of the bean's name plus "BeanInfo", made
            // directly for comparison with what Introspector reports.
            BeanInfo declared = (BeanInfo) Class.forName(bean.getKey().getName() + "BeanInfo").getDeclaredConstructor().newInstance();
            BeanInfo info = Introspector.getBeanInfo(bean.getKey());
            String[] names = Arrays.stream(declared.getPropertyDescriptors()).map(PropertyDescriptor::getName).sorted().toArray(String[]::new);
            // Only readable properties are compared. Both lists are sorted so order does not
            // matter.
            String[] found = Arrays.stream(info.getPropertyDescriptors()).filter(d -> d.getReadMethod() != null)
                .map(PropertyDescriptor::getName).sorted().toArray(String[]::new);
            assertArrayEquals(bean.getKey().getName(), names, found);
            assertTrue(Arrays.asList(found).contains(bean.getValue()[0]));
            String[] events = Arrays.stream(info.getEventSetDescriptors()).map(EventSetDescriptor::getName).sorted().toArray(String[]::new);
            assertArrayEquals(Arrays.stream(declared.getEventSetDescriptors()).map(EventSetDescriptor::getName).sorted().toArray(), events);
            // A null [2] makes this assert that the list has no null entry, which always holds, so
            // it adds no check.
            assertEquals(bean.getValue()[2] != null, Arrays.asList(events).contains(bean.getValue()[2]));
            if (bean.getValue()[1] != null)
                assertEquals(bean.getValue()[1], Arrays.stream(info.getPropertyDescriptors()).filter(d -> d.getName().equals(bean.getValue()[0]))
                    .findFirst().get().getPropertyEditorClass().getSimpleName());
            // Only SkinnableButton has a 16 x 16 colour icon.
            assertEquals(bean.getKey() == SkinnableButton.class, info.getIcon(BeanInfo.ICON_COLOR_16x16) != null);
        }
        BeanInfo buttonInfo = Introspector.getBeanInfo(SkinnableButton.class);
        assertEquals(16, new ImageIcon(buttonInfo.getIcon(BeanInfo.ICON_MONO_16x16)).getIconWidth());
        assertEquals(32, new ImageIcon(buttonInfo.getIcon(BeanInfo.ICON_COLOR_32x32)).getIconWidth());
        assertEquals(32, new ImageIcon(buttonInfo.getIcon(BeanInfo.ICON_MONO_32x32)).getIconWidth());
    }

    @Test
    public void editorsConvertBetweenConstantNamesAndValues()
    {
        // Each case: the editor, a name to set, the constant it must give, and a different
        // starting value so the effect of setAsText is visible. The panel case's lower-case name
        // shows names match ignoring case.
        Object[][] cases = {
            { new SkinnableLabelAlignmentEditor(), "SkinnableLabel.RIGHT", SkinnableLabel.RIGHT, SkinnableLabel.LEFT },
            { new SkinnableLabelModeEditor(), "SkinnableLabel.TILE", SkinnableLabel.TILE, SkinnableLabel.STRETCH },
            { new SkinnablePanelModeEditor(), "skinnablepanel.centered", SkinnablePanel.CENTERED, SkinnablePanel.TILE },
            { new SkinnableMeterDirectionEditor(), "SkinnableProgressMeter.BOTTOM_TO_TOP", SkinnableProgressMeter.BOTTOM_TO_TOP,
                SkinnableProgressMeter.TOP_TO_BOTTOM } };
        for (Object[] c : cases) {
            PropertyEditor editor = (PropertyEditor) c[0];
            editor.setValue(c[3]);
            String name = editor.getAsText();
            assertTrue(Arrays.asList(editor.getTags()).contains(name));
            // The initialization string is the same constant name as getAsText.
            assertEquals(name, editor.getJavaInitializationString());
            editor.setAsText((String) c[1]);
            assertEquals(c[2], editor.getValue());
            // getAsText gives the constant's name back, which differs from the input only in case.
            assertTrue(((String) c[1]).equalsIgnoreCase(editor.getAsText()));
            // a name that is no constant leaves the value as it is
            editor.setAsText("SkinnableLabel.NOWHERE");
            assertEquals(c[2], editor.getValue());
        }
    }

    /**
     * Writes the bean to bytes and reads a new object from them.
     */
    static Object copy(Object bean) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the stream before the bytes are read, so buffered data is flushed
        // into the array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(bean);
        }
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    @Test
    public void skinsWithoutImagesFallBackAndBeansKeepTheirSettingsWhenSerialized() throws Exception
    {
        SkinnableToggle plain = new SkinnableToggle("t", "exampleToggle");
        plain.setSkin("noSuchSkin");
        plain.setSize(plain.getPreferredSize());
        BufferedImage img = paint(plain);
        // With an unknown skin the toggle paints the plain bevel: white top-left pixel, black
        // bottom-right.
        assertEquals(0xffffff, rgb(img, 0, 0));
        assertEquals(0, rgb(img, plain.getWidth() - 1, plain.getHeight() - 1));
        SkinnablePanel noImages = new SkinnablePanel();
        noImages.setSkin("noSuchSkin");
        assertFalse(noImages.isDoubleBuffered());

        SkinnableToggle toggle = new SkinnableToggle("t", "exampleToggle");
        toggle.setLabel("Go");
        toggle.setActionCommand("go");
        toggle.setState(true);
        toggle.setShowingLabel(true);
        SkinnableToggle toggleCopy = (SkinnableToggle) copy(toggle);
        assertEquals("exampleToggle", toggleCopy.getSkin());
        assertEquals("Go go true true", toggleCopy.getLabel() + " " + toggleCopy.getActionCommand() + " "
            + toggleCopy.getState() + " " + toggleCopy.isShowingLabel());
        SkinnableProgressMeter meter = new SkinnableProgressMeter("examplePanel");
        meter.setPercentage(40);
        meter.setDirection(SkinnableProgressMeter.TOP_TO_BOTTOM);
        SkinnableProgressMeter meterCopy = (SkinnableProgressMeter) copy(meter);
        // Direction 2 is TOP_TO_BOTTOM, kept with the value and skin.
        assertEquals("40 2 examplePanel", meterCopy.getPercentage() + " " + meterCopy.getDirection() + " " + meterCopy.getSkin());
        SkinnableLabel label = new SkinnableLabel("hi", "examplePanel", SkinnableLabel.RIGHT);
        SkinnableLabel labelCopy = (SkinnableLabel) copy(label);
        // RIGHT is 1.
        assertEquals("hi 1 examplePanel", labelCopy.getText() + " " + labelCopy.getAlignment() + " " + labelCopy.getSkin());
        // a label made with an image has the default skin and shows the image
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        Graphics g = red.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 4, 4);
        SkinnableLabel imageLabel = new SkinnableLabel("x", red);
        assertEquals(SkinnableLabel.DEFAULT_SKIN, imageLabel.getSkin());
        SwingUtilities.invokeAndWait(() -> {
            // The label is added to the shown panel before painting and removed again in finally,
            // so the shared panel has its own children again for the other tests.
            SkinnableBeansTest.panel.add(imageLabel);
            imageLabel.setSize(imageLabel.getPreferredSize());
        });
        try {
            assertEquals(0xff0000, rgb(paint(imageLabel), 0, 0));
        } finally {
            SwingUtilities.invokeAndWait(() -> SkinnableBeansTest.panel.remove(imageLabel));
        }
        SkinnablePanel panel = new SkinnablePanel();
        panel.setSkin("examplePanel");
        panel.setDisplayMode(SkinnablePanel.CENTERED);
        SkinnablePanel panelCopy = (SkinnablePanel) copy(panel);
        // CENTERED is 1.
        assertEquals("examplePanel 1", panelCopy.getSkin() + " " + panelCopy.getDisplayMode());
    }

    @Test
    public void skinsAreFilledFromTheClassPathAndEmptyWithoutImages() throws Exception
    {
        Skin skin = new Skin("exampleToggle");
        // Only named placeholders are looked up: "released" is found on the class path and
        // "disabled" stays null.
        skin.addImagePlaceholder("released");
        skin.addImagePlaceholder("disabled");
        SkinManager.getDefaultSkinManager().populateSkin(skin);
        assertNotNull(skin.getImage("released"));
        assertNull(skin.getImage("disabled"));
        assertFalse(skin.isEmpty());
        assertTrue(skin.isPreloaded());
        // The skin's size is that of its image, 90 x 26.
        assertEquals(90, skin.getWidth());
        assertEquals(26, skin.getHeight());
        // Setting the only image to null leaves the skin empty.
        skin.putImage("released", null);
        assertTrue(skin.isEmpty());

        Skin none = new Skin("noSuchSkin");
        none.addImagePlaceholder("background");
        SkinManager.getDefaultSkinManager().populateSkin(none);
        assertTrue(none.isEmpty());
        // A skin without images reports width -1.
        assertEquals(-1, none.getWidth());
    }

    @Test
    public void theGreyscaleFilterKeepsAlphaAndLuminance()
    {
        GrayscaleImageFilter filter = new GrayscaleImageFilter();
        // Pure red at alpha 0x80 becomes grey 0x4c (76 of 255) with the alpha unchanged. White and
        // fully transparent black stay as they are.
        assertEquals(0x804c4c4c, filter.filterRGB(0, 0, 0x80ff0000));
        assertEquals(0xffffffff, filter.filterRGB(0, 0, 0xffffffff));
        assertEquals(0x00000000, filter.filterRGB(0, 0, 0x00000000));
    }

    @Test
    public void theMeterClampsItsPercentageAndKeepsAValidDirection()
    {
        SkinnableProgressMeter meter = new SkinnableProgressMeter();
        // Values outside 0 to 100 are clamped to the nearer end.
        meter.setPercentage(150);
        assertEquals(100, meter.getPercentage());
        meter.setPercentage(-5);
        assertEquals(0, meter.getPercentage());
        meter.setDirection(SkinnableProgressMeter.BOTTOM_TO_TOP);
        // 7 is no direction, so the setter keeps BOTTOM_TO_TOP.
        meter.setDirection(7);
        assertEquals(SkinnableProgressMeter.BOTTOM_TO_TOP, meter.getDirection());
    }
}
