/*
 * Puts a slice of text into the order it is shown: java.text.Bidi finds its direction runs, the
 * runs are sorted into display order by their levels, and each run is copied into a new array.
 */
package ice.util.alg;

/**
 * Text of mixed direction in the order it is shown.
 */
public final class Bidi
{
    private final char[] chars;

    private Bidi(char[] chars)
    {
        this.chars = chars;
    }

    /**
     * text[start, end) in visual order.
     * @param charsetId the document's character set (not 0 when it may hold right-to-left text)
     */
    public static Bidi createBidi(int charsetId, char[] text, int start, int end)
    {
        // The base direction comes from the first strong character and is left to right without
        // one; offsets from b count from start.
        java.text.Bidi b = new java.text.Bidi(text, start, null, 0, end - start,
            java.text.Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
        int runs = b.getRunCount();
        byte[] levels = new byte[runs];
        Object[] objects = new Object[runs];
        for (int i = 0; i < runs; i++) {
            levels[i] = (byte) b.getRunLevel(i);
            // Each run carries its own index, so reorderVisually gives the run indices in display
            // order.
            objects[i] = Integer.valueOf(i);
        }
        java.text.Bidi.reorderVisually(levels, 0, objects, 0, runs);
        char[] out = new char[end - start];
        int k = 0;
        for (int i = 0; i < runs; i++) {
            int run = ((Integer) objects[i]).intValue();
            int from = start + b.getRunStart(run), to = start + b.getRunLimit(run);
            // An odd level runs right to left, so its chars are copied backwards: a run "abc" at
            // level 1 gives "cba".
            if ((b.getRunLevel(run) & 1) != 0) {
                for (int j = to - 1; j >= from; j--)
                    out[k++] = text[j];
            } else {
                for (int j = from; j < to; j++)
                    out[k++] = text[j];
            }
        }
        return new Bidi(out);
    }

    public char[] getChars()
    {
        return chars;
    }
}
