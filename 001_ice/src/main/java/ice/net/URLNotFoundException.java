package ice.net;

import java.io.FileNotFoundException;

/**
 * The server has no document at the URL (404).
 */
public class URLNotFoundException extends FileNotFoundException
{
    public URLNotFoundException(String msg)
    {
        super(msg);
    }
}
