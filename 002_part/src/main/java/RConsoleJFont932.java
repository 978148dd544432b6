/**
 * Double-byte font segment 932 of code page 932. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont932 extends RConJFont {
    public RConsoleJFont932() {
        SetFont(null, dbcsFont932);
    }

    private static final long[] dbcsFont932 = new long[2048];
}
