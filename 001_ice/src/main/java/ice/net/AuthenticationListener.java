package ice.net;

import java.util.EventListener;

/**
 * Asked for credentials when a server or proxy answers 401 or 407.
 */
public interface AuthenticationListener extends EventListener
{
    void onAuthenticationEvent(AuthenticationEvent ae);
}
