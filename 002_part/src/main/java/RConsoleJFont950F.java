/**
 * Double-byte font segment 950F of code page 950. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont950F extends RConJFont {
    public RConsoleJFont950F() {
        SetFont(null, dbcsFont950F);
    }

    private static final long[] dbcsFont950F = new long[2048];
}
