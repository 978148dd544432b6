/*
 * Parses CSS integers and colours and draws dotted or dashed border lines. Colour names resolve
 * through one shared table, which is filled with the basic named colours when the class loads and
 * can be extended with addColorDefinition. parseColor tries that table first and then the hex and
 * rgb() forms.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Hashtable;

/**
 * Numbers, colours and styled lines of CSS.
 */
class CSSUtil
{
    /**
     * Keys are lower-case names, and parseColor lowercases its input, so colour lookups ignore
     * case.
     */
    private static final Hashtable colors = new Hashtable();

    static {
        String[] names = { "black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
            "green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua", "orange" };
        int[] rgb = { 0x000000, 0xc0c0c0, 0x808080, 0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff,
            0x008000, 0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080, 0x00ffff, 0xffa500 };
        for (int i = 0; i < names.length; i++)
            colors.put(names[i], new Color(rgb[i]));
    }

    /**
     * A whole number, with white space around it allowed.
     * @throws NumberFormatException when s is none
     */
    static int parseInt(String s)
    {
        return Integer.parseInt(s.trim());
    }

    static void addColorDefinition(String name, Color color)
    {
        // Lowercased to match parseColor's lookups; a later definition of a name replaces the
        // earlier one, built-in names included.
        colors.put(name.toLowerCase(), color);
    }

    /**
     * A colour by name, #rgb, #rrggbb or rgb(r, g, b); null when s is none.
     */
    static Color parseColor(String s)
    {
        s = s.trim().toLowerCase();
        Color c = (Color) colors.get(s);
        if (c != null)
            return c;
        try {
            if (s.startsWith("#") && s.length() == 4)
                return new Color(Integer.parseInt("" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2)
                    + s.charAt(3) + s.charAt(3), 16));
            if (s.startsWith("#") && s.length() == 7)
                return new Color(Integer.parseInt(s.substring(1), 16));
            // Six hex digits without the hash are taken too, for example "ff0000".
            if (s.length() == 6 && s.matches("[0-9a-f]{6}"))
                return new Color(Integer.parseInt(s, 16));
            if (s.startsWith("rgb(") && s.endsWith(")")) {
                // With fewer than three parts, p[i] throws; that is caught below, so the result is
                // null. Parts after the third are ignored.
                String[] p = s.substring(4, s.length() - 1).split(",");
                int[] v = new int[3];
                for (int i = 0; i < 3; i++) {
                    String x = p[i].trim();
                    // A percentage scales to 0..255, so "50%" gives 50 * 255 / 100 = 127; every
                    // component is then clamped, so "300" becomes 255.
                    v[i] = x.endsWith("%") ? Integer.parseInt(x.substring(0, x.length() - 1).trim()) * 255 / 100
                        : Integer.parseInt(x);
                    v[i] = Math.max(0, Math.min(255, v[i]));
                }
                return new Color(v[0], v[1], v[2]);
            }
        } catch (RuntimeException e) {
        }
        return null;
    }

    /**
     * A dotted (148) or dashed (149) line of a width, from (x1, y1) to (x2, y2), horizontal or
     * vertical.
     */
    static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int style, int width)
    {
        int w = Math.max(1, width);
        // Style 148 makes each dash as long as the width, and any other style makes it three times
        // that; each gap is as long as a dash.
        int dash = (style == 148) ? w : 3 * w;
        boolean horizontal = y1 == y2;
        int length = horizontal ? Math.abs(x2 - x1) : Math.abs(y2 - y1);
        for (int i = 0; i <= length; i += 2 * dash) {
            // Shortens the last dash so it ends at the end point, inclusive. With width 2, style
            // 148 and length 10, this draws 2-pixel pieces at offsets 0, 4 and 8.
            int n = Math.min(dash, length - i + 1);
            if (horizontal)
                g.fillRect(Math.min(x1, x2) + i, y1, n, w);
            else
                g.fillRect(x1, Math.min(y1, y2) + i, w, n);
        }
    }
}
