/**
 * Double-byte font segment 936C of code page 936. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont936C extends RConJFont {
    public RConsoleJFont936C() {
        SetFont(null, dbcsFont936C);
    }

    private static final long[] dbcsFont936C = new long[2048];
}
