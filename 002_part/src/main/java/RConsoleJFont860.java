/**
 * Single-byte font of code page 860. The glyph data is a blank placeholder: all zero, as long
 * as the 437 font.
 */
public class RConsoleJFont860 extends RConJFont {
    public RConsoleJFont860() {
        SetFont(font860);
    }

    private static final long[] font860 = new long[383];
}
