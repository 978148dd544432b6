package ice.util.encoding;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Character encodings of documents.
 */
public final class CharIO
{
    private CharIO()
    {
    }

    /**
     * The encoding of a document that declares none: the platform's.
     */
    public static String getDefaultEncoding()
    {
        return Charset.defaultCharset().name();
    }

    /**
     * @return a reader of in in the encoding enc, or null when enc is not supported
     */
    public static InputStreamReader createInputStreamReader(InputStream in, String enc)
    {
        try {
            return new InputStreamReader(in, enc);
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
