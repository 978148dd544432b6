/**
 * Double-byte font segment 950 of code page 950. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont950 extends RConJFont {
    public RConsoleJFont950() {
        SetFont(null, dbcsFont950);
    }

    private static final long[] dbcsFont950 = new long[2048];
}
