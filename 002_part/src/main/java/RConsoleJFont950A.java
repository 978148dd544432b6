/**
 * Double-byte font segment 950A of code page 950, which also holds the code page's single-byte
 * font. The glyph data is a blank placeholder: all zero, the single-byte part as long as the
 * 437 font.
 */
public class RConsoleJFont950A extends RConJFont {
    public RConsoleJFont950A() {
        SetFont(sbcsFont950A, dbcsFont950A);
    }

    private static final long[] sbcsFont950A = new long[383];

    private static final long[] dbcsFont950A = new long[2048];
}
