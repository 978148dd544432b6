/**
 * Double-byte font segment 936A of code page 936. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont936A extends RConJFont {
    public RConsoleJFont936A() {
        SetFont(null, dbcsFont936A);
    }

    private static final long[] dbcsFont936A = new long[2048];
}
