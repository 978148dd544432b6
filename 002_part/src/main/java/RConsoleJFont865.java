/**
 * Single-byte font of code page 865. The glyph data is a blank placeholder: all zero, as long
 * as the 437 font.
 */
public class RConsoleJFont865 extends RConJFont {
    public RConsoleJFont865() {
        SetFont(font865);
    }

    private static final long[] font865 = new long[383];
}
