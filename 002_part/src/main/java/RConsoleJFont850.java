/**
 * Single-byte font of code page 850. The glyph data is a blank placeholder: all zero, as long
 * as the 437 font.
 */
public class RConsoleJFont850 extends RConJFont {
    public RConsoleJFont850() {
        SetFont(font850);
    }

    private static final long[] font850 = new long[383];
}
