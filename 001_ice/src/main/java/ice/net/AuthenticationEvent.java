package ice.net;

import java.util.EventObject;

/**
 * A server asks for credentials: the listener fills in the Authentication or gives up.
 */
public class AuthenticationEvent extends EventObject
{
    private final Authentication authentication;

    AuthenticationEvent(AuthenticationManager source, Authentication authentication)
    {
        super(source);
        this.authentication = authentication;
    }

    public Authentication getAuthentication()
    {
        return authentication;
    }
}
