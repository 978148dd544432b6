/**
 * Double-byte font segment 936 of code page 936, which also holds the code page's single-byte
 * font. The glyph data is a blank placeholder: all zero, the single-byte part as long as the
 * 437 font.
 */
public class RConsoleJFont936 extends RConJFont {
    public RConsoleJFont936() {
        SetFont(sbcsFont936, dbcsFont936);
    }

    private static final long[] sbcsFont936 = new long[383];

    private static final long[] dbcsFont936 = new long[2048];
}
