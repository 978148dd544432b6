/**
 * Double-byte font segment 932B of code page 932. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont932B extends RConJFont {
    public RConsoleJFont932B() {
        SetFont(null, dbcsFont932B);
    }

    private static final long[] dbcsFont932B = new long[2048];
}
