/**
 * Double-byte font segment 936B of code page 936. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont936B extends RConJFont {
    public RConsoleJFont936B() {
        SetFont(null, dbcsFont936B);
    }

    private static final long[] dbcsFont936B = new long[2048];
}
