package ice.util;

import java.io.IOException;

/**
 * An engine error named by three codes: the module (1 parser, 2 net), the kind (1 out of memory,
 * 2 resource, 3 low memory) and the message number.
 */
public class ICEException extends IOException
{
    public ICEException(int module, int kind, int messageId)
    {
        super("ice error " + module + "." + kind + "." + messageId);
    }
}
