/**
 * Single-byte font of code page 861. The glyph data is a blank placeholder: all zero, as long
 * as the 437 font.
 */
public class RConsoleJFont861 extends RConJFont {
    public RConsoleJFont861() {
        SetFont(font861);
    }

    private static final long[] font861 = new long[383];
}
