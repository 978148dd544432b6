/**
 * Single-byte font of code page 866. The glyph data is a blank placeholder: all zero, as long
 * as the 437 font.
 */
public class RConsoleJFont866 extends RConJFont {
    public RConsoleJFont866() {
        SetFont(font866);
    }

    private static final long[] font866 = new long[383];
}
