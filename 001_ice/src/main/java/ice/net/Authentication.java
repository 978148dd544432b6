package ice.net;

import java.io.Serializable;
import java.util.Base64;

/**
 * Credentials for one realm of a server or proxy, sent with the Basic scheme. A listener of the
 * AuthenticationManager fills in the user name and password, or gives up.
 */
public class Authentication implements Serializable
{
    String host;
    int port;
    String realm;
    boolean proxy;
    private String userName;
    private String password;
    private boolean giveUp;
    private boolean confirmed;

    Authentication(String host, int port, String realm, boolean proxy)
    {
        this.host = host;
        this.port = port;
        this.realm = realm;
        this.proxy = proxy;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * true: the request ends with the server's refusal.
     */
    public void setGiveUp(boolean giveUp)
    {
        this.giveUp = giveUp;
    }

    boolean giveUp()
    {
        return giveUp;
    }

    boolean hasUserName()
    {
        return userName != null;
    }

    /**
     * Confirmed credentials have been accepted by the server.
     */
    void setConfirmed(boolean confirmed)
    {
        this.confirmed = confirmed;
    }

    /**
     * The value of the Authorization header.
     */
    String getAuthString()
    {
        String pass = (password == null) ? "" : password;
        return "Basic " + Base64.getEncoder().encodeToString((userName + ":" + pass).getBytes());
    }

    boolean sameRealm(Authentication a)
    {
        return host.equalsIgnoreCase(a.host) && port == a.port && proxy == a.proxy
            && (realm == null ? a.realm == null : realm.equals(a.realm));
    }
}
