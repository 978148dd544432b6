package ice.dombase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The HTML tokenizer. Its characters come from a Reader (set with setReader) into char_buf, or
 * are appended there as generated content (document.write). Tokens between mark and bufEnd are
 * handed to the callback: start tags with their attributes, end tags and text, with character
 * references decoded; comments, doctypes and processing instructions are skipped. The content of
 * script and style is raw text, that of textarea and title text without tags.
 * <p>
 * The tokenizer is also the byte stream under its Reader: read() and the like pass the bytes of
 * sourceInputStream on, so that a subclass can look at them first.
 * <p>
 * A parse may run inside another (lexerNestingLevel &gt; 1): a script that the callback runs at
 * the end of a script element may write text, which is parsed at once, before the rest of the
 * input; for that the script's end tag is handed on with an empty buffer in place, and
 * restoreBuffer puts what is left of the written text before the saved input.
 */
public abstract class LexBase extends InputStream
{
    private static final int TEXT = 0, RAW = 1;
    private static final int READ_CHUNK = 256;

    protected char[] char_buf;
    protected int bufEnd;
    protected int mark;
    protected InputStream sourceInputStream;
    protected int lexerState;
    protected boolean done;
    protected int inputReadProgress;
    protected int memoryCheckCounter;
    protected int lineNumber;
    protected int lexerNestingLevel;
    protected LexBaseCallback callback;

    private Reader reader;
    /** the element whose raw content is being read, in RAW state */
    private String rawTag;
    private boolean rawDecoded;

    private static final Hashtable entities = new Hashtable();

    static {
        String[] table = {
        "nbsp", "160", "iexcl", "161", "cent", "162", "pound", "163", "curren", "164",
        "yen", "165", "brvbar", "166", "sect", "167", "uml", "168", "copy", "169", "ordf", "170",
        "laquo", "171", "not", "172", "shy", "173", "reg", "174", "macr", "175", "deg", "176",
        "plusmn", "177", "sup2", "178", "sup3", "179", "acute", "180", "micro", "181",
        "para", "182", "middot", "183", "cedil", "184", "sup1", "185", "ordm", "186",
        "raquo", "187", "frac14", "188", "frac12", "189", "frac34", "190", "iquest", "191",
        "Agrave", "192", "Aacute", "193", "Acirc", "194", "Atilde", "195", "Auml", "196",
        "Aring", "197", "AElig", "198", "Ccedil", "199", "Egrave", "200", "Eacute", "201",
        "Ecirc", "202", "Euml", "203", "Igrave", "204", "Iacute", "205", "Icirc", "206",
        "Iuml", "207", "ETH", "208", "Ntilde", "209", "Ograve", "210", "Oacute", "211",
        "Ocirc", "212", "Otilde", "213", "Ouml", "214", "times", "215", "Oslash", "216",
        "Ugrave", "217", "Uacute", "218", "Ucirc", "219", "Uuml", "220", "Yacute", "221",
        "THORN", "222", "szlig", "223", "agrave", "224", "aacute", "225", "acirc", "226",
        "atilde", "227", "auml", "228", "aring", "229", "aelig", "230", "ccedil", "231",
        "egrave", "232", "eacute", "233", "ecirc", "234", "euml", "235", "igrave", "236",
        "iacute", "237", "icirc", "238", "iuml", "239", "eth", "240", "ntilde", "241",
        "ograve", "242", "oacute", "243", "ocirc", "244", "otilde", "245", "ouml", "246",
        "divide", "247", "oslash", "248", "ugrave", "249", "uacute", "250", "ucirc", "251",
        "uuml", "252", "yacute", "253", "thorn", "254", "yuml", "255", "quot", "34", "amp", "38",
        "lt", "60", "gt", "62", "apos", "39", "OElig", "338", "oelig", "339", "Scaron", "352",
        "scaron", "353", "Yuml", "376", "circ", "710", "tilde", "732", "ensp", "8194",
        "emsp", "8195", "thinsp", "8201", "zwnj", "8204", "zwj", "8205", "lrm", "8206",
        "rlm", "8207", "ndash", "8211", "mdash", "8212", "lsquo", "8216", "rsquo", "8217",
        "sbquo", "8218", "ldquo", "8220", "rdquo", "8221", "bdquo", "8222", "dagger", "8224",
        "Dagger", "8225", "permil", "8240", "lsaquo", "8249", "rsaquo", "8250", "euro", "8364",
        "Alpha", "913", "Beta", "914", "Gamma", "915", "Delta", "916", "Epsilon", "917",
        "Zeta", "918", "Eta", "919", "Theta", "920", "Iota", "921", "Kappa", "922",
        "Lambda", "923", "Mu", "924", "Nu", "925", "Xi", "926", "Omicron", "927", "Pi", "928",
        "Rho", "929", "Sigma", "931", "Tau", "932", "Upsilon", "933", "Phi", "934", "Chi", "935",
        "Psi", "936", "Omega", "937", "alpha", "945", "beta", "946", "gamma", "947",
        "delta", "948", "epsilon", "949", "zeta", "950", "eta", "951", "theta", "952",
        "iota", "953", "kappa", "954", "lambda", "955", "mu", "956", "nu", "957", "xi", "958",
        "omicron", "959", "pi", "960", "rho", "961", "sigmaf", "962", "sigma", "963", "tau", "964",
        "upsilon", "965", "phi", "966", "chi", "967", "psi", "968", "omega", "969",
        "thetasym", "977", "upsih", "978", "piv", "982", "bull", "8226", "hellip", "8230",
        "prime", "8242", "Prime", "8243", "oline", "8254", "frasl", "8260", "weierp", "8472",
        "image", "8465", "real", "8476", "trade", "8482", "alefsym", "8501", "larr", "8592",
        "uarr", "8593", "rarr", "8594", "darr", "8595", "harr", "8596", "crarr", "8629",
        "lArr", "8656", "uArr", "8657", "rArr", "8658", "dArr", "8659", "hArr", "8660",
        "forall", "8704", "part", "8706", "exist", "8707", "empty", "8709", "nabla", "8711",
        "isin", "8712", "notin", "8713", "ni", "8715", "prod", "8719", "sum", "8721",
        "minus", "8722", "lowast", "8727", "radic", "8730", "prop", "8733", "infin", "8734",
        "ang", "8736", "and", "8743", "or", "8744", "cap", "8745", "cup", "8746", "int", "8747",
        "there4", "8756", "sim", "8764", "cong", "8773", "asymp", "8776", "ne", "8800",
        "equiv", "8801", "le", "8804", "ge", "8805", "sub", "8834", "sup", "8835", "nsub", "8836",
        "sube", "8838", "supe", "8839", "oplus", "8853", "otimes", "8855", "perp", "8869",
        "sdot", "8901", "lceil", "8968", "rceil", "8969", "lfloor", "8970", "rfloor", "8971",
        "lang", "9001", "rang", "9002", "loz", "9674", "spades", "9824", "clubs", "9827",
        "hearts", "9829", "diams", "9830", "fnof", "402",
        };
        for (int i = 0; i < table.length; i += 2)
            entities.put(table[i], Integer.valueOf(table[i + 1]));
    }

    protected LexBase(LexBaseCallback cb)
    {
        callback = cb;
        char_buf = new char[READ_CHUNK];
        cb.attach(this);
    }

// the byte stream under the Reader
    public int read() throws IOException
    {
        return (sourceInputStream == null) ? -1 : sourceInputStream.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        return (sourceInputStream == null) ? -1 : sourceInputStream.read(b, off, len);
    }

    public int available() throws IOException
    {
        return (sourceInputStream == null) ? 0 : sourceInputStream.available();
    }

    public long skip(long n) throws IOException
    {
        return (sourceInputStream == null) ? 0 : sourceInputStream.skip(n);
    }

    public void close() throws IOException
    {
        if (sourceInputStream != null)
            sourceInputStream.close();
    }

    /**
     * The line of the input the tokenizer is at, from 0.
     */
    public int getLineNumber()
    {
        return lineNumber;
    }

// input
    protected void setReader(Reader r)
    {
        reader = r;
    }

    /**
     * Reads from the Reader until at least minSize characters lie after mark, or the input
     * ends (done).
     */
    protected void readAtLeast(int minSize) throws IOException
    {
        while (!done && bufEnd - mark < minSize) {
            if (reader == null) {
                done = true;
                break;
            }
            makeRoom(READ_CHUNK);
            int n = reader.read(char_buf, bufEnd, READ_CHUNK);
            if (n < 0) {
                done = true;
            } else {
                bufEnd += n;
                inputReadProgress += n;
            }
        }
    }

    private void makeRoom(int n)
    {
        if (bufEnd + n <= char_buf.length)
            return;
        int length = bufEnd - mark;
        char[] b = (length + n <= char_buf.length) ? char_buf : new char[Math.max(char_buf.length * 2, length + n)];
        System.arraycopy(char_buf, mark, b, 0, length);
        char_buf = b;
        mark = 0;
        bufEnd = length;
    }

    /**
     * Puts back the buffer that was saved for a nested parse; what the nested parse left of its
     * own buffer comes first.
     */
    protected void restoreBuffer(char[] saved_buf, int saved_mark, int saved_bufEnd)
    {
        if (saved_buf == char_buf)
            return;
        int left = bufEnd - mark;
        int rest = saved_bufEnd - saved_mark;
        char[] b = new char[Math.max(saved_buf.length, left + rest)];
        System.arraycopy(char_buf, mark, b, 0, left);
        System.arraycopy(saved_buf, saved_mark, b, left, rest);
        char_buf = b;
        mark = 0;
        bufEnd = left + rest;
    }

    /**
     * Called before each token; a subclass may stop a parse that runs out of memory.
     */
    protected void checkMemory() throws IOException
    {
    }

    /**
     * Tries to have at least n characters after mark; false when the input has fewer for now.
     */
    private boolean have(int n) throws IOException
    {
        if (bufEnd - mark >= n)
            return true;
        if (lexerNestingLevel == 1)
            readAtLeast(n);
        return bufEnd - mark >= n;
    }

// parsing
    public void parse() throws IOException
    {
        parse(true, true);
    }

    /**
     * Tokenizes what there is to read. Without finish, an incomplete token at the end waits for
     * more input (written later); with it, the input ends there.
     */
    public void parse(boolean start, boolean finish) throws IOException
    {
        lexerNestingLevel++;
        try {
            if (start) {
                lexerState = TEXT;
                done = false;
            }
            while (true) {
                checkMemory();
                if (!have(1))
                    break;
                if (!(lexerState == RAW ? rawToken(finish) : token(finish)))
                    break;
            }
            if (finish && lexerNestingLevel == 1) {
                if (mark < bufEnd)
                    emitText(mark, bufEnd, lexerState != RAW || rawDecoded);
                mark = bufEnd;
                lexerState = TEXT;
                callback.endDocument();
            }
        } finally {
            lexerNestingLevel--;
        }
    }

    /**
     * One token in TEXT state; false when it needs more input than there is.
     */
    private boolean token(boolean finish) throws IOException
    {
        int i = mark;
        if (char_buf[i] != '<') {
            int end = indexOf('<', i);
            while (end < 0 && !done && lexerNestingLevel == 1) {
                readAtLeast(bufEnd - mark + 1);
                i = mark;
                end = indexOf('<', i);
            }
            if (end < 0) {
                // keep a reference that may be cut off until more text is written
                end = bufEnd;
                int amp = lastIndexOf('&', end);
                if (amp >= 0 && !finish && end - amp < 12 && indexOf(';', amp) < 0)
                    end = amp;
                if (end == mark)
                    return false;
            }
            emitText(mark, end, true);
            mark = end;
            return true;
        }
        if (!have(2))
            return finish && literal();
        char c = char_buf[mark + 1];
        if (c == '!' || c == '?') {
            boolean comment = c == '!' && have(4) && char_buf[mark + 2] == '-' && char_buf[mark + 3] == '-';
            int end = comment ? find("-->", mark + 4) : find(">", mark + 2);
            if (end < 0)
                return finish && skipRest();
            count(mark, end);
            mark = end;
            return true;
        }
        boolean endTag = c == '/';
        if (!Character.isLetter(endTag ? (have(3) ? char_buf[mark + 2] : ' ') : c)) {
            if (endTag && !have(3))
                return finish && literal();
            return literal();
        }
        int end = tagEnd(mark + 1);
        if (end < 0)
            return finish && literal();
        if (endTag)
            endTag(mark + 2, end - 1);
        else
            startTag(mark + 1, end - 1);
        return true;
    }

    private boolean literal()
    {
        emitText(mark, mark + 1, false);
        mark++;
        return true;
    }

    private boolean skipRest()
    {
        mark = bufEnd;
        return true;
    }

    /**
     * In RAW state: text up to the end tag of the raw element.
     */
    private boolean rawToken(boolean finish) throws IOException
    {
        String close = "</" + rawTag;
        int end;
        while ((end = findIgnoreCase(close, mark)) < 0 && !done && lexerNestingLevel == 1)
            readAtLeast(bufEnd - mark + 1);
        if (end < 0)
            return false;
        int gt = tagEnd(end + 1);
        if (gt < 0)
            return false;
        if (end > mark)
            emitText(mark, end, rawDecoded);
        mark = end;
        lexerState = TEXT;
        endTag(end + 2, gt - 1);
        return true;
    }

    private void startTag(int from, int gt)
    {
        int i = from;
        while (i < gt && !isSpace(char_buf[i]) && char_buf[i] != '/')
            i++;
        String name = new String(char_buf, from, i - from);
        String[] names = new String[4];
        String[] values = new String[4];
        int n = 0;
        while (i < gt) {
            while (i < gt && (isSpace(char_buf[i]) || char_buf[i] == '/'))
                i++;
            int ns = i;
            while (i < gt && !isSpace(char_buf[i]) && char_buf[i] != '=' && char_buf[i] != '/')
                i++;
            if (i == ns)
                break;
            String attr = new String(char_buf, ns, i - ns);
            while (i < gt && isSpace(char_buf[i]))
                i++;
            String value = "";
            if (i < gt && char_buf[i] == '=') {
                i++;
                while (i < gt && isSpace(char_buf[i]))
                    i++;
                int vs = i, ve;
                if (i < gt && (char_buf[i] == '"' || char_buf[i] == '\'')) {
                    char q = char_buf[i];
                    vs = ++i;
                    while (i < gt && char_buf[i] != q)
                        i++;
                    ve = i;
                    if (i < gt)
                        i++;
                } else {
                    while (i < gt && !isSpace(char_buf[i]))
                        i++;
                    ve = i;
                }
                value = decode(char_buf, vs, ve);
            }
            if (n == names.length) {
                names = grow(names);
                values = grow(values);
            }
            names[n] = attr;
            values[n++] = value;
        }
        count(mark, gt + 1);
        mark = gt + 1;
        String lower = name.toLowerCase();
        if (lower.equals("script") || lower.equals("style") || lower.equals("textarea")
            || lower.equals("title")) {
            lexerState = RAW;
            rawTag = lower;
            rawDecoded = lower.equals("textarea") || lower.equals("title");
        }
        callback.startTag(name, names, values, n);
        if (lexerNestingLevel == 1)
            restoreBuffer(char_buf, mark, bufEnd);
    }

    private void endTag(int from, int gt)
    {
        int i = from;
        while (i < gt && !isSpace(char_buf[i]))
            i++;
        String name = new String(char_buf, from, i - from);
        count(mark, gt + 1);
        mark = gt + 1;
        if (!name.equalsIgnoreCase("script")) {
            callback.endTag(name);
            return;
        }
        // what the script writes is parsed before the rest of the input
        char[] saved_buf = char_buf;
        int saved_mark = mark, saved_bufEnd = bufEnd;
        char_buf = new char[READ_CHUNK];
        mark = 0;
        bufEnd = 0;
        callback.endTag(name);
        restoreBuffer(saved_buf, saved_mark, saved_bufEnd);
    }

    private static String[] grow(String[] a)
    {
        String[] b = new String[a.length * 2];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    private void emitText(int from, int to, boolean decode)
    {
        count(from, to);
        if (!decode) {
            callback.text(char_buf, from, to - from);
            return;
        }
        String s = decode(char_buf, from, to);
        callback.text(s.toCharArray(), 0, s.length());
    }

    private void count(int from, int to)
    {
        for (int i = from; i < to; i++) {
            if (char_buf[i] == '\n')
                lineNumber++;
        }
    }

    /**
     * The index after the '>' that ends the tag started at from, or -1; quoted values may hold
     * '>'.
     */
    private int tagEnd(int from) throws IOException
    {
        while (true) {
            char quote = 0;
            for (int i = from; i < bufEnd; i++) {
                char c = char_buf[i];
                if (quote != 0) {
                    if (c == quote)
                        quote = 0;
                } else if (c == '"' || c == '\'') {
                    if (i > from && char_buf[i - 1] == '=' || (i > from + 1 && char_buf[i - 1] == ' ' && char_buf[i - 2] == '='))
                        quote = c;
                } else if (c == '>') {
                    return i + 1;
                }
            }
            if (done || lexerNestingLevel != 1)
                return -1;
            int offset = from - mark;
            readAtLeast(bufEnd - mark + 1);
            from = mark + offset;
        }
    }

    /**
     * The index after s, found from from on, reading more input as needed; -1 when the input
     * has none.
     */
    private int find(String s, int from) throws IOException
    {
        int i;
        while ((i = indexOf(s, from, false)) < 0 && !done && lexerNestingLevel == 1) {
            int offset = from - mark;
            readAtLeast(bufEnd - mark + 1);
            from = mark + offset;
        }
        return (i < 0) ? -1 : i + s.length();
    }

    private int findIgnoreCase(String s, int from)
    {
        return indexOf(s, from, true);
    }

    private int indexOf(String s, int from, boolean ignoreCase)
    {
        int n = s.length();
        for (int i = from; i + n <= bufEnd; i++) {
            int j = 0;
            while (j < n && (ignoreCase ? Character.toLowerCase(char_buf[i + j]) == s.charAt(j)
                : char_buf[i + j] == s.charAt(j)))
                j++;
            if (j == n)
                return i;
        }
        return -1;
    }

    private int indexOf(char c, int from)
    {
        for (int i = from; i < bufEnd; i++) {
            if (char_buf[i] == c)
                return i;
        }
        return -1;
    }

    private int lastIndexOf(char c, int end)
    {
        for (int i = end - 1; i >= mark; i--) {
            if (char_buf[i] == c)
                return i;
        }
        return -1;
    }

    private static boolean isSpace(char c)
    {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * b[from, to) with its character references replaced: &amp;name; (the ';' may be left out
     * after a known name), &amp;#123; and &amp;#x7b;. Unknown references stay as they are.
     */
    public static String decode(char[] b, int from, int to)
    {
        StringBuffer sb = new StringBuffer(to - from);
        int i = from;
        while (i < to) {
            char c = b[i];
            if (c != '&') {
                sb.append(c);
                i++;
                continue;
            }
            int j = i + 1;
            int code = -1;
            if (j < to && b[j] == '#') {
                j++;
                boolean hex = j < to && (b[j] == 'x' || b[j] == 'X');
                if (hex)
                    j++;
                int start = j;
                long v = 0;
                while (j < to && Character.digit(b[j], hex ? 16 : 10) >= 0 && v <= 0x10FFFF)
                    v = v * (hex ? 16 : 10) + Character.digit(b[j++], hex ? 16 : 10);
                if (j > start && v <= 0x10FFFF)
                    code = (int) v;
            } else {
                int start = j;
                while (j < to && Character.isLetterOrDigit(b[j]) && j - start < 10)
                    j++;
                Integer v = (Integer) entities.get(new String(b, start, j - start));
                if (v != null)
                    code = v.intValue();
            }
            if (code < 0) {
                sb.append(c);
                i++;
                continue;
            }
            sb.appendCodePoint(code);
            i = (j < to && b[j] == ';') ? j + 1 : j;
        }
        return sb.toString();
    }
}
