/**
 * Double-byte font segment 950C of code page 950. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont950C extends RConJFont {
    public RConsoleJFont950C() {
        SetFont(null, dbcsFont950C);
    }

    private static final long[] dbcsFont950C = new long[2048];
}
