/**
 * Double-byte font segment 932C of code page 932, which also holds the code page's single-byte
 * font. The glyph data is a blank placeholder: all zero, the single-byte part as long as the
 * 437 font.
 */
public class RConsoleJFont932C extends RConJFont {
    public RConsoleJFont932C() {
        SetFont(sbcsFont932C, dbcsFont932C);
    }

    private static final long[] sbcsFont932C = new long[383];

    private static final long[] dbcsFont932C = new long[2048];
}
