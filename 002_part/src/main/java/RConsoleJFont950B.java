/**
 * Double-byte font segment 950B of code page 950. The glyph data is a blank placeholder: all zero.
 */
public class RConsoleJFont950B extends RConJFont {
    public RConsoleJFont950B() {
        SetFont(null, dbcsFont950B);
    }

    private static final long[] dbcsFont950B = new long[2048];
}
