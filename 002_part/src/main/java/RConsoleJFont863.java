/**
 * Single-byte font of code page 863. The glyph data is a blank placeholder: all zero, as long
 * as the 437 font.
 */
public class RConsoleJFont863 extends RConJFont {
    public RConsoleJFont863() {
        SetFont(font863);
    }

    private static final long[] font863 = new long[383];
}
