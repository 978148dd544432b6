package ice.net;

import java.net.URL;
import java.util.Vector;

/**
 * Keeps the credentials that servers accepted and asks the listeners for new ones when a server
 * answers 401 (or a proxy 407). Only the Basic scheme is known.
 */
public class AuthenticationManager
{
    private final Vector listeners = new Vector();
    private final Vector accepted = new Vector();

    public AuthenticationManager()
    {
    }

    public void addAuthenticationListener(AuthenticationListener l)
    {
        listeners.addElement(l);
    }

    /**
     * Accepted credentials for the server of url, or null.
     */
    synchronized Authentication applyAuthentication(URL url, HttpURLConnection con)
    {
        int port = (url.getPort() < 0) ? url.getDefaultPort() : url.getPort();
        for (int i = 0; i < accepted.size(); i++) {
            Authentication a = (Authentication) accepted.elementAt(i);
            if (!a.proxy && a.host.equalsIgnoreCase(url.getHost()) && a.port == port)
                return a;
        }
        return null;
    }

    /**
     * Reads the challenge of con's response and asks the listeners, at once and in this thread.
     * Never null: when nobody gives credentials, or the scheme is not Basic, the result gives up.
     */
    Authentication extractAuthentication(URL url, HttpURLConnection con)
    {
        boolean proxy = false;
        String challenge = con.getHeaderField("www-authenticate");
        if (challenge == null) {
            challenge = con.getHeaderField("proxy-authenticate");
            proxy = challenge != null;
        }
        String host = proxy ? con.host : url.getHost();
        int port = proxy ? con.port : ((url.getPort() < 0) ? url.getDefaultPort() : url.getPort());
        Authentication auth = new Authentication(host, port, realm(challenge), proxy);
        if (challenge == null || !challenge.trim().toLowerCase().startsWith("basic")) {
            auth.setGiveUp(true);
            return auth;
        }
        AuthenticationEvent ev = new AuthenticationEvent(this, auth);
        for (int i = 0; i < listeners.size() && !auth.giveUp(); i++)
            ((AuthenticationListener) listeners.elementAt(i)).onAuthenticationEvent(ev);
        if (!auth.hasUserName())
            auth.setGiveUp(true);
        return auth;
    }

    private static String realm(String challenge)
    {
        if (challenge == null)
            return null;
        int i = challenge.toLowerCase().indexOf("realm=");
        if (i == -1)
            return null;
        String s = challenge.substring(i + 6).trim();
        if (s.startsWith("\"")) {
            int end = s.indexOf('"', 1);
            return (end == -1) ? s.substring(1) : s.substring(1, end);
        }
        int end = s.indexOf(',');
        return (end == -1) ? s : s.substring(0, end).trim();
    }

    /**
     * The server accepted auth: it is kept for later requests, in place of older credentials of
     * the same realm.
     */
    synchronized void acknowledgeAuthentication(Authentication auth)
    {
        auth.setConfirmed(true);
        for (int i = accepted.size() - 1; i >= 0; i--) {
            if (((Authentication) accepted.elementAt(i)).sameRealm(auth))
                accepted.removeElementAt(i);
        }
        accepted.addElement(auth);
    }

    /**
     * The server refused auth (which may be null).
     */
    synchronized void removeBadAuthentication(Authentication auth)
    {
        if (auth != null)
            accepted.removeElement(auth);
    }

    synchronized void removeAuthentication(Authentication auth)
    {
        accepted.removeElement(auth);
    }
}
