/**
 * Double-byte font segment 932A of code page 932. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont932A extends RConJFont {
    public RConsoleJFont932A() {
        SetFont(null, dbcsFont932A);
    }

    private static final long[] dbcsFont932A = new long[2048];
}
