package ice.net;

import java.io.IOException;

/**
 * The server refuses to serve the document (403).
 */
public class ForbiddenException extends IOException
{
    public ForbiddenException(String msg)
    {
        super(msg);
    }
}
