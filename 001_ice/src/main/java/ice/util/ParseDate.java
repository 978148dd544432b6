package ice.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the date formats found in HTTP headers and cookies: RFC 1123
 * ("Sun, 06 Nov 1994 08:49:37 GMT"), RFC 850 and cookie dates ("Sunday, 06-Nov-94 08:49:37 GMT",
 * "Sun, 06-Nov-1994 08:49:37 GMT") and asctime ("Sun Nov  6 08:49:37 1994").
 */
public final class ParseDate
{
    private static final String[] FORMATS = {
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "EEE, dd-MMM-yyyy HH:mm:ss zzz",
        "EEEE, dd-MMM-yy HH:mm:ss zzz",
        "EEE MMM d HH:mm:ss yyyy",
    };

    private ParseDate()
    {
    }

    /**
     * Returns null for null or text that none of the formats reads. A two-digit year is taken in
     * the century around now.
     */
    public static Date parseDate(String s)
    {
        if (s == null)
            return null;
        s = s.trim().replaceAll("\\s+", " ");
        for (int i = 0; i < FORMATS.length; i++) {
            SimpleDateFormat f = new SimpleDateFormat(FORMATS[i], Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length())
                return d;
        }
        return null;
    }
}
