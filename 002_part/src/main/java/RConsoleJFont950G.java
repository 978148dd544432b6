/**
 * Double-byte font segment 950G of code page 950. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont950G extends RConJFont {
    public RConsoleJFont950G() {
        SetFont(null, dbcsFont950G);
    }

    private static final long[] dbcsFont950G = new long[2048];
}
