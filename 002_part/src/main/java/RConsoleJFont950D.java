/**
 * Double-byte font segment 950D of code page 950. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont950D extends RConJFont {
    public RConsoleJFont950D() {
        SetFont(null, dbcsFont950D);
    }

    private static final long[] dbcsFont950D = new long[2048];
}
