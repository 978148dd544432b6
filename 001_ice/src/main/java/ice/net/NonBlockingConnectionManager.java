/*
 * Makes sockets with a connect timeout by running the Socket constructor on a separate thread and
 * waiting a fixed time for it. createSocket starts a CreateSocketThread that fills a SocketStore
 * and sleeps for timeout milliseconds. It then throws if the store is not done, rethrows a connect
 * error, or applies the session's read timeout and Nagle setting to the new socket.
 */
package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class NonBlockingConnectionManager extends ConnectionManager
{
  /**
   * Static, so every instance shares the timeout last passed to a constructor.
   */
  private static int timeout = -1;

  public NonBlockingConnectionManager(int timeoutIn, HttpSession sessionIn)
  {
    super(sessionIn);
    timeout = timeoutIn;
  }

  protected Socket createSocket(InetAddress ip, int port) throws IOException
  {
    SocketStore store = new SocketStore();
    CreateSocketThread cst = new CreateSocketThread(this);
    cst.setValues(store, ip, port);
    cst.start();
    try
    {
      // The full timeout is always waited, even when the connection opens sooner; an interrupt
      // ends the wait early.
      Thread.currentThread().sleep(timeout);
    } catch(InterruptedException ie){}
    if(!store.done)
    {
      throw new IOException("Socket creation timed out!" + ip + port);
    }
    if(store.exception != null)
    {
      throw store.exception;
    }
    store.theSocket.setSoTimeout(session.so_Timeout);
    store.theSocket.setTcpNoDelay(!session.enableNagle);
    return store.theSocket;
  }

  private static class CreateSocketThread extends Thread
  {
    private SocketStore socketToCreate;
    private InetAddress ip;
    private int port;
    private final NonBlockingConnectionManager manager;

    private CreateSocketThread(NonBlockingConnectionManager manager)
    {
      this.manager = manager;
      socketToCreate = null;
      ip = null;
      port = -1;
    }

    /**
     * Must be called before start, since run uses these values.
     */
    public void setValues(SocketStore socketToCreateIn,
      InetAddress ipIn, int portIn)
    {
      socketToCreate = socketToCreateIn;
      ip = ipIn;
      port = portIn;
    }


    public void run()
    {
      try
      {
        socketToCreate.theSocket = new Socket(ip, port);
      } catch(IOException ie)
      {
        socketToCreate.exception = ie;
      }
      // done is set last and is volatile, so a thread that sees it true also sees theSocket or
      // exception.
      socketToCreate.done = true;
    }
  }

  private class SocketStore
  {
    public Socket theSocket;
    public volatile boolean done;
    public IOException exception;

    public SocketStore()
    {
      done = false;
      exception = null;
    }
  }
}
