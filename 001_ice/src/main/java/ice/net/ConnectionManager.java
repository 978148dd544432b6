package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles connection creation and block usage of connections.
 */

public class ConnectionManager
{
    HttpSession session=null;

    // fallback HttpSession
    static HttpSession fallbackSession = 
        HttpSession.getDefaultSession();
    
	private Object createLock = new Object();

	private PersistentConnection[] connectionCache 
		= new PersistentConnection[20];


	public CachedInputStream createInputStream(
		java.net.HttpURLConnection u,
		CacheManager mgr, Connection connIn,
		byte[] buf, int offset, int l)
	{
		return new CachedInputStream(u, mgr, connIn, buf, offset, l);
	}


	/** 
	 * Allocates a thread you are about to run a connection in.
	 */
	static void allocateInstance()
	{
		if (fallbackSession.useLimits)
		{
			synchronized (fallbackSession.instancesLock)
			{
				// the lock is let go while waiting, so that instances can be freed
				while (fallbackSession.instancesInUse
					>= fallbackSession.maxInstances)
				{
					Thread.currentThread();
					try
					{
						fallbackSession.instancesLock.wait(100);
					}
					catch (InterruptedException e) {}
				}
				fallbackSession.instancesInUse += 1;
			}
		}
	}


	/** 
	 * Frees a thread you are about to run a connection in.
	 */
	static void freeInstance()
	{
		if (fallbackSession.useLimits)
		{
			synchronized (fallbackSession.instancesLock)
			{
				fallbackSession.instancesInUse -= 1;
			}
		}
	}


	/**
	 * Sets whether or not this executer should have any instance limits
	 *@param limits true if we should limit the number of instances.
	 */
	public static void setLimits(boolean limits)
	{
		fallbackSession.useLimits = limits;
	}


	/**
	 * Sets the number of threads that can run the net traffic.
	 *@param limit the maximum number of threads.
	 */
	public static void setConnectionLimit(int limit)
	{
		fallbackSession.maxInstances = limit;
	}


	public ConnectionManager()
	{
	    session=HttpSession.getDefaultSession();
	}

	public ConnectionManager(HttpSession sessionIn)
	{
	    session=sessionIn;
	}

	public void setPersistent(boolean pIn)
    {
        session.isPersistent=pIn;
    }
    
    public boolean getPersistent()
    {
        return session.isPersistent;
    }


	/**
	 * Check for and remove any timed out sockets in one of the collections
	 */
	private int checkTimeout(Vector v)
	{
		int connectionsKilled = 0;
		PersistentConnection pc = null;
		for (int i = 0; i < v.size(); i++)
		{
			pc = (PersistentConnection) v.elementAt(i);
			if (pc.hasTimedOut())
			{
				v.removeElementAt(i);
				connectionsKilled += 1;
				i -= 1;
			}
		}
		return connectionsKilled;
	} // checkTimeout


	/**
	 * Waits for a connection to be available and returns one that is reusable.
	 */
	private PersistentConnection waitfor(
		Vector connections,
		boolean blocking)
	{
		PersistentConnection pc = null;
		int counter = 0; // Number of times we have tried with no result
		int size = connections.size();
		if (size == 0)
			return null;

		// the loop that is used for finding a candidate
		boolean finished = false;
		while (!finished)
		{
			// The callers hold createLock, which is let go while waiting below, so the list is
			// copied again on each pass.
			size = connections.size();
			// if the cache is too small, create a bigger one.
			if (connectionCache.length < size)
			{
				connectionCache = new PersistentConnection[size];
			}
			// Copy the Connection objects to the local array
			for (int i = 0; i < size; i++)
			{
				connectionCache[i] = (PersistentConnection) connections.elementAt(i);
			}
			for (int i = 0; i < size; i++)
			{
				if ((!connectionCache[i].isActive()))
				{
					// if we found a candidate in the current 
					// collections we don't care if it has timed out, 
					// that is decided by the caller.
					return connectionCache[i];
				}
			}
			// there was no candidate in the collection, return if we were
			// non-blocking.
			if (!blocking)
			{
				return null;
			}
			try
			{
				createLock.wait(200);
			}
			catch (InterruptedException e) {}
			if (++counter == 10)
			{
				// in every 10th iteration, look for timed-out sockets
				// in the collection.
				synchronized (createLock)
				{
					size = connections.size();
					for (int i = 0; i < size; i++)
					{
						pc = (PersistentConnection)
							connections.elementAt(i);
						if (pc.hasTimedOut())
						{
							/* we are done here too, we return a timed out
							  pc, but this will have to be figured out by our
							  caller 
							 */
							return pc;
						}
					}
					// there were no timed-out sockets, so we just do it all
					// again.
					counter = 0;
				}
			}
		} // end, while(!finished)
		return null;
	} // waitfor


	/**
	 * Creates or uses an existing connection as appropriate.
	 */
	public Connection getConnection(
		HttpURLConnection aConnection,
		URL anURL,
		InetAddress ip,
		int port)
		throws IOException
	{
	    
		if (session.isPersistent
			&& !"https".equals(anURL.getProtocol()))
		{
			// every now and then the collection is cleared 
			// from timed-out sockets			
			if (System.currentTimeMillis() - session.lastCleanedAt > session.CLEAN_INTERVAL)
			{
				synchronized (session.cleanLock)
				{
					session.lastCleanedAt = System.currentTimeMillis();
					Enumeration e = session.theConnections.keys();
					while (e.hasMoreElements())
					{
						// the keys are host address and port strings
						String s = (String) e.nextElement();
						Vector v =
							(Vector) session.theConnections.get(s);
						for (int i = 0; i < v.size(); i++)
						{
							checkTimeout(v);
						}
						if (v.size() == 0)
							session.theConnections.remove(s);
					}
				}
			}
			PersistentConnection pc = null;
			// handle creating and end usage
			synchronized (createLock)
			{
				// the string used for identifying the collection
				// for the requested resource.
				String key = new String(ip.getHostAddress() + port);
				if (session.theConnections.containsKey(key))
				{ // this part here handles all the stuff before the
					// socket is created.

					Vector pcs =
						(Vector) session.theConnections.get(key);
					checkTimeout(pcs);
					if (pcs.size() < session.maxInstances)
					{
						// if there aren't yet maxInstances conn's in the 
						// collection, we first check if one happens to 
						// be free.
						PersistentConnection tmp = waitfor(pcs, false);
						if (tmp != null)
						{ // tmp was free
							if (!tmp.hasTimedOut())
							{ // tmp is valid
								tmp.reInit();
								return tmp;
							}
							// tmp was timed-out, lets remove and create a
							// new one.
							pcs.removeElement(tmp);
							pc = new PersistentConnection(
								HttpURLConnection.getCacheManager(),
								null,
                                session);
							pcs.addElement(pc);
						}
						else
						{
							// we did not find any available pc, so we just
							// make a new one.
							pc = new PersistentConnection(
								HttpURLConnection.getCacheManager(),
								null,
                                session);
							pcs.addElement(pc);
						}
					} // if

					if (pc == null)
					{
						// the collection has maxInstances pc's, wait for one
						// to become available.
						pc = waitfor(pcs, true);
						if (!pc.hasTimedOut())
						{
							pc.reInit();
							return pc;
						}
						pcs.removeElement(pc);
						pc = new PersistentConnection(
							HttpURLConnection.getCacheManager(),
							null,
                            session);
						pcs.addElement(pc);
					}
				}
				else
				{
					// this is when there is no collection for this request.
					Vector v = new Vector();
					pc = new PersistentConnection(
						HttpURLConnection.getCacheManager(),
						null,
                        session);
					v.addElement(pc);
					session.theConnections.put(key, v);
				}
			}
			/* Here is where the handling for the socket creation and
			   communication is done. 
			   We have more or less released the synchronization lock now.
			*/
			if (pc.awaitingSocketCreation()) // If a socket has not yet been
			{
				// created, this is true.
				Socket s = createSocket(ip, port);
				pc.setSocket(s);

				return pc; // The caller needs
				// to figure out what to do.				
			}
			else
			{
				// The socket has already been created.
				return null;
			}
		}
		else
		// The use of persistent connections is turned off.
		{
			Socket socket;

			if (aConnection instanceof HttpURLConnection)
			{

				// We should make sure that the connection is right
				String proto = anURL.getProtocol();
				String conClassName = aConnection.getClass().getName();

				if (proto.equals("https")
					&& !conClassName.equals("ice.https.HttpsURLConnection"))
				{
					// Should be https but isn't
					// Try to get a new HttpsURLConnection
					aConnection = (HttpURLConnection) anURL.openConnection();

					// Find the new port to use
					ProxyManager p = aConnection.getInstanceProxyManager();
					if (p != null)
					{
						URL url = aConnection.getURL();
						Proxy currentProxy =
							p.whatProxy(
								url.getHost(), url.getProtocol());
						if (currentProxy != null)
						{
							port = currentProxy.getPort();
						}
						else
						{
							// No proxy, so we should translate port only if
							// user used the default port
							if (port == 80)
								port = 443;
						}
					}
					else
					{
						// No proxy, so we should translate port only if
						// user used the default port
						if (port == 80)
							port = 443;
					}

				}
				else if (proto.equals("http") && !conClassName.equals("ice.net.HttpURLConnection"))
				{
					// Should be http but isn't
					// Try to get a new HttpURLConnection
					aConnection = (HttpURLConnection) anURL.openConnection();

					// Find the new port to use
					ProxyManager p = aConnection.getInstanceProxyManager();
					if (p != null)
					{
						URL url = aConnection.getURL();
						Proxy currentProxy =
							p.whatProxy(
								url.getHost(), url.getProtocol());
						if (currentProxy != null)
						{
							port = currentProxy.getPort();
						}
						else
						{
							// No proxy, so we should translate port only if
							// user used the default port
							if (port == 443)
								port = 80;
						}
					}
					else
					{
						// No proxy, so we should translate port only if
						// user used the default port
						if (port == 443)
							port = 80;
					}
				}

				socket = aConnection.createSocket(ip, port);
			}
			else
			{
				socket = aConnection.createSocket(ip, port);
			}

			BasicConnection theConnection = new BasicConnection(
				HttpURLConnection.getCacheManager(),
				socket,
                session);

			return theConnection;
		}
	}


	/**
	 * Closes the idle kept connections of the default session; used when loading is stopped.
	 * Connections in use stay open: other viewports may be loading through them.
	 */
	public static void clearAll()
	{
		Hashtable connections = HttpSession.getDefaultSession().theConnections;
		synchronized (connections)
		{
			Enumeration e = connections.elements();
			while (e.hasMoreElements())
			{
				Vector v = (Vector) e.nextElement();
				for (int i = v.size(); i-- > 0;)
				{
					PersistentConnection pc = (PersistentConnection) v.elementAt(i);
					if (!pc.isActive())
					{
						pc.closeSocket();
						v.removeElementAt(i);
					}
				}
			}
		}
	}


	/**
	 * Returns the InetAddress for the given host name.
	 *
	 *@param  host  internet name we need an address for
	 *@return       InetAddress of this host
	 */
	protected InetAddress getByName(String host) throws UnknownHostException
	{
		return InetAddress.getByName(host);
	}


	protected Socket createSocket(InetAddress ip, int port)
		throws IOException
	{
		Socket s = new Socket(ip, port);
		s.setSoTimeout(session.so_Timeout);
		s.setTcpNoDelay(!session.enableNagle);
		return s;
	}


} // Class ConnectionManager
