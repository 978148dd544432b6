package ice.pilots.html4;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Hashtable;

/**
 * The fonts of the styles: families by index, HTML sizes 1 to 7, and their metrics.
 */
class FontCache
{
    private static final String[] FAMILIES = { "Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput" };
    /** the sizes of HTML sizes 1 to 7 at a base font size of 12 */
    private static final int[] SIZES = { 8, 10, 12, 14, 18, 24, 36 };

    int defaultFontFamily;
    private int minFontSize = 4;
    private int baseFontSize = 12;
    private final Hashtable metrics = new Hashtable();

    /**
     * The point size of an HTML size (1 to 7, 3 = medium) at a zoom (256 = 100 %).
     */
    int getFontSizeAbs(int htmlSize, int zoom)
    {
        int i = Math.max(1, Math.min(7, htmlSize)) - 1;
        int size = (SIZES[i] * baseFontSize / 12 * zoom) >> 8;
        return Math.max(minFontSize, size);
    }

    String[] getAvailableFontFamilies()
    {
        return FAMILIES;
    }

    /**
     * The index of a family name (as in CSS: serif, sans-serif, monospace...), or -1.
     */
    int getFamilyIndex(String name)
    {
        String n = name.trim().toLowerCase();
        if (n.equals("sans-serif") || n.equals("arial") || n.equals("helvetica") || n.equals("verdana"))
            return 1;
        if (n.equals("monospace") || n.equals("courier") || n.equals("courier new"))
            return 2;
        if (n.equals("serif") || n.equals("times") || n.equals("times new roman"))
            return 0;
        for (int i = 0; i < FAMILIES.length; i++) {
            if (FAMILIES[i].equalsIgnoreCase(n))
                return i;
        }
        return -1;
    }

    FontMetrics getFontMetrics(CSSAttribs css)
    {
        String key = css.font_family + "/" + css.font_size + "/" + css.font_style;
        FontMetrics fm = (FontMetrics) metrics.get(key);
        if (fm == null) {
            int family = (css.font_family >= 0 && css.font_family < FAMILIES.length) ? css.font_family : 0;
            fm = Toolkit.getDefaultToolkit().getFontMetrics(
                new Font(FAMILIES[family], css.font_style, Math.max(minFontSize, css.font_size)));
            metrics.put(key, fm);
        }
        return fm;
    }

    void setMinFontSize(int size)
    {
        minFontSize = size;
        metrics.clear();
    }

    void setBaseFontSize(int size)
    {
        baseFontSize = size;
    }

    void setBaseFontFamily(String name)
    {
        int i = getFamilyIndex(name);
        if (i >= 0)
            defaultFontFamily = i;
    }
}
