package ice.util.alg;

/**
 * Character helpers.
 */
public final class CharKit
{
    private CharKit()
    {
    }

    /**
     * Reads a decimal integer from s[start, end): leading white space and a sign are allowed and
     * anything after the digits is ignored ("12px" gives 12). Without digits the result is -1.
     */
    public static long parseInt(String s, int start, int end)
    {
        int i = start;
        while (i < end && Character.isWhitespace(s.charAt(i)))
            i++;
        boolean negative = false;
        if (i < end && (s.charAt(i) == '-' || s.charAt(i) == '+'))
            negative = s.charAt(i++) == '-';
        int digitsStart = i;
        long value = 0;
        while (i < end && s.charAt(i) >= '0' && s.charAt(i) <= '9' && value < Integer.MAX_VALUE)
            value = value * 10 + (s.charAt(i++) - '0');
        if (i == digitsStart)
            return -1;
        return negative ? -value : value;
    }
}
