/*
 * Lets a HashArray match String keys without regard to ASCII case: equals and hashCode both fold
 * only A to Z to lower case, so keys that match hash alike.
 */
package ice.util.alg;

/**
 * Matches String keys without regard to the case of ASCII letters.
 */
public final class IgnoreAsciiCaseComparator extends HashArray.KeyComparator
{
    public static final IgnoreAsciiCaseComparator instance = new IgnoreAsciiCaseComparator();

    private IgnoreAsciiCaseComparator()
    {
    }

    public boolean equals(Object a, Object b)
    {
        String s = (String) a, t = (String) b;
        if (s.length() != t.length())
            return false;
        for (int i = 0; i < s.length(); i++) {
            if (lower(s.charAt(i)) != lower(t.charAt(i)))
                return false;
        }
        return true;
    }

    public int hashCode(Object key)
    {
        String s = (String) key;
        int h = 0;
        // This is String.hashCode's formula over the folded chars, so "Ab" and "aB" both give
        // 31*97+98 = 3105.
        for (int i = 0; i < s.length(); i++)
            h = 31 * h + lower(s.charAt(i));
        return h;
    }

    private static char lower(char c)
    {
        // Letters outside A to Z, such as accented ones, keep their case.
        return (c >= 'A' && c <= 'Z') ? (char) (c + ('a' - 'A')) : c;
    }
}
