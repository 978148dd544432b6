/**
 * Double-byte font segment 950E of code page 950. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont950E extends RConJFont {
    public RConsoleJFont950E() {
        SetFont(null, dbcsFont950E);
    }

    private static final long[] dbcsFont950E = new long[2048];
}
