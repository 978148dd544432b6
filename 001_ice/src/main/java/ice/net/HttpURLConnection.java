package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ParseDate;
import ice.util.alg.HashArray;
import ice.util.net.CookieSet;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/*
*
* <p> HTTP connection with proxy, cache, cookie and authentication support

<p> System Properties
<ul>
@ice.browser.http.agent agent The user agent field in the HTTP request.
</ul>
*/
public class HttpURLConnection extends java.net.HttpURLConnection
   implements CacheCallback, CookieSet
{
   //========fields========
   private HttpSession session;
   private static HttpSession fallbackSession=HttpSession.getDefaultSession();
   protected String host;
   protected int port;
   protected boolean wasPosted=false;
   private ByteArrayOutputStream cachedOutput;
   /**
    * Parallel lists: key i belongs to value i, and keys are stored lowercase.
    */
   private java.util.Vector headerValues=new java.util.Vector(),headerKeys=new java.util.Vector();
   private HashArray requestProperties=new HashArray();
   /**
    * currentProxyIndex points into currentProxy, or is -1 when going direct.
    */
   protected Proxy currentProxy[]=null;
   protected int currentProxyIndex=-1;

    protected AuthenticationManager instanceAuthenticationManager=null;
    protected CacheManager instanceCacheManager=null;
    protected CookieManager instanceCookieManager=null;
    protected ProxyResolver instanceProxyResolver =null;
    protected ConnectionManager instanceConnectionManager=null;

   //failure of getContentType, rethrown by the next getInputStream
   private IOException pendingException=null;
   //0 inherit from session, 1 retry on, 2 retry off
   private int localRetry=-1;

   //========methods========
   /**
    *   clears the managers of the shared fallback session
    */
    public static void unload(){
        // Connections already built keep the managers they copied in init.
        fallbackSession.cacheMgr = null;
        fallbackSession.proxyResolver = null;
        fallbackSession.cookieMgr =null;
        fallbackSession.authManager =null;
        fallbackSession.connectionMgr =null;
    }
   
   /*
    *<p/>Set local retry behaviour for the next getInputStream
    */
   public void setRetry(boolean b){
       if (b)
           localRetry=1;//retry on
       else
           localRetry=2;//retry off
   }
   
   /*
    *<p/>get the current retry behaviour
    */
   public boolean getRetry(){
       // 0 follows the session's flag. 1 and 2 are set by setRetry.
       if (localRetry==0)//inherit from session
           return session.retryBrokenConnections;
       else
           return localRetry==1;
   }
  
   // **************** AuthenticationManager ***************
   /**
    * get the global AuthenticationManager
    * 
    * this is the default AuthenticationManager for all
    * instances of URLSession objects.
    * it is used for all URLConnections that do not override
    * it with the setInstanceAuthenticationManager() method         
    */
   public static AuthenticationManager getAuthenticationManager(){
      return getGlobalAuthenticationManager();
   }
   
   /**
    * set the global AuthenticationManager
    * 
    * this is the default AuthenticationManager for all
    * instances of URLSession objects.
    * it is used for all URLConnections that do not override
    * it with the setInstanceAuthenticationManager() method         
    */
   public static void setAuthenticationManager(AuthenticationManager
      authenticationManager)
   {
      setGlobalAuthenticationManager(authenticationManager);
   }
   
   /**
    * get the global Authentication Manager
    */
    public static AuthenticationManager getGlobalAuthenticationManager(){
        return fallbackSession.authManager;
    }

   /**
    * set the global Authentication Manager
    */
    public static void setGlobalAuthenticationManager(AuthenticationManager
        authManager)
    {
        fallbackSession.authManager= authManager;
    }

   /**
    * get the instance Authentication Manager
    * will default to the session's Authentication Manager if not set <br>
    */
    public AuthenticationManager getInstanceAuthenticationManager(){
        return instanceAuthenticationManager;
    }

    /**
    * set the instance Authentication Manager <br>
    * this is the AuthenticationManager for this instance of the URLConnection.<br>
    * may be null, giving no Authentication
    */
    public void setInstanceAuthenticationManager(AuthenticationManager authManager){
        instanceAuthenticationManager = authManager;
    }
    
    // *************** CacheManager ****************
   /**
    * get the global CacheManager
    * 
    * this is the default CacheManager for all
    * instances of URLSession objects.
    * it is used for all URLConnections that do not override
    * it with the setInstanceCacheManager() method         
    */
   public static CacheManager getCacheManager(){
      return getGlobalCacheManager();
   }
   
   /**
    * set the global CacheManager
    * 
    * this is the default CacheManager for all
    * instances of URLSession objects.
    * it is used for all URLConnections that do not override
    * it with the setInstanceCacheManager() method         
    */
   public static void setCacheManager(CacheManager cacheManager)
   {
      setGlobalCacheManager(cacheManager);
   }

    /**
     * get the global Cache Manager
     */
    public static CacheManager getGlobalCacheManager(){
        return fallbackSession.cacheMgr;
    }
    
    /**
    * set the global Cache Manager
    */
    public static void setGlobalCacheManager(CacheManager cacheMgr1){
        fallbackSession.cacheMgr=cacheMgr1;
    }

    /**
    * get the instance Cache Manager
    * will default to the session's Cache Manager if not set <br>
    */
    public  CacheManager getInstanceCacheManager(){
        return instanceCacheManager;
    }

    /**
    * set the instance Cache Manager <br>
    * this is the CacheManager for this instance of the URLConnection.<br>
    * may be null, giving no caching
    */
    public void setInstanceCacheManager(CacheManager cacheMgr2){
        instanceCacheManager=cacheMgr2;
    }

    // *************** CookieManager ****************
   /**
    * get the global CookieManager
    * 
    * this is the default CookieManager for all
    * instances of URLSession objects.
    * it is used for all URLConnections that do not override
    * it with the setInstanceCookieManager() method         
    */
   public static CookieManager getCookieManager(){
      return getGlobalCookieManager();
   }
   
   /**
    * set the global CookieManager
    * 
    * this is the default CookieManager for all
    * instances of URLSession objects.
    * it is used for all URLConnections that do not override
    * it with the setInstanceCookieManager() method         
    */
   public static void setCookieManager(CookieManager cookieManager)
   {
      setGlobalCookieManager(cookieManager);
   }
   
   /**
    * get the global Cookie Manager
    */
    public static CookieManager getGlobalCookieManager(){
        return fallbackSession.cookieMgr;
    }

    /**
    * set the global Cookie Manager
    */
    public static void setGlobalCookieManager(CookieManager cookieMgr)
    {
        fallbackSession.cookieMgr = cookieMgr;
    }

    /**
    * get the instance Cookie Manager
    * will default to the session's Cookie Manager if not set <br>
    */
    public CookieManager getInstanceCookieManager(){
        return instanceCookieManager;
    }

    /**
    * set the instance Cookie Manager <br>
    * this is the CookieManager for this instance of the URLConnection.<br>
    * may be null, giving no cookies
    */
    public void setInstanceCookieManager(CookieManager cookieMgr1){
        instanceCookieManager = cookieMgr1;
    }
    
    /**
     *  removes the global CookieManager
     */
      public static void removeCookieManager(){
        setCookieManager(null);
    }

    // *************** ProxyManager ****************
   /**
    * get the global ProxyManager
    * 
    * this is the default ProxyManager for all
    * instances of URLSession objects.
    * it is used for all URLConnections that do not override
    * it with the setInstanceProxyManager() method         
    */
   public static ProxyManager getProxyManager(){
      return getGlobalProxyManager();
   }
   
   /**
    * set the global ProxyManager
    * 
    * this is the default ProxyManager for all
    * instances of URLSession objects.
    * it is used for all URLConnections that do not override
    * it with the setInstanceProxyManager() method         
    */
   public static void setProxyManager(ProxyManager proxyManager)
   {
      setGlobalProxyManager(proxyManager);
   }

    /*
      get the global Proxy Manager
    */
    public static ProxyManager getGlobalProxyManager(){
        if (fallbackSession.proxyResolver == null)
            return null;
        else if (fallbackSession.proxyResolver instanceof ProxyManager)
            return (ProxyManager) fallbackSession.proxyResolver;
        else
            return null;
    }

    /*
      set the global Proxy Manager
    */
    public static void setGlobalProxyManager(ProxyManager proxyMgr1){
        fallbackSession.proxyResolver = proxyMgr1;
    }

    public static void setGlobalProxyResolver(ProxyResolver proxyResolver){
        fallbackSession.proxyResolver = proxyResolver;
    }
    
    public static ProxyResolver getGlobalProxyResolver(){
        return fallbackSession.proxyResolver;
    }

    /*
      get the instance Proxy Manager
      will default to the session's Proxy Manager if not set <br>
    */
    public ProxyManager getInstanceProxyManager(){
        if (instanceProxyResolver == null)
            return null;
        else if (instanceProxyResolver instanceof ProxyManager)
            return (ProxyManager) instanceProxyResolver;
        else
            return null;
    }

    /*
    * set the instance Proxy Manager <br>
    * this is the ProxyManager for this instance of the URLConnection.<br>
    * may be null, giving no proxying
    */
    public void setInstanceProxyManager(ProxyManager proxyMgr){
        instanceProxyResolver = proxyMgr;
    }
    
    /**
     * getGlobalConnectionManager
     */
    public static ConnectionManager getConnectionManager(){
        return getGlobalConnectionManager();
    }
    
    
    /**
     * setGlobalConnectionManager
     */
    public static void setConnectionManager(ConnectionManager connectionMgr){
        setGlobalConnectionManager(connectionMgr);
    }
      
    /**
     * getGlobalConnectionManager
     */
    public static ConnectionManager getGlobalConnectionManager(){
        return fallbackSession.connectionMgr;
    }

   /*
    *  setGlobalConnectionManager
    */
    public static void setGlobalConnectionManager(ConnectionManager connectionMgr){
        fallbackSession.connectionMgr=connectionMgr;
    }

    /**
    * getInstanceConnectionManager
    */
    public ConnectionManager getInstanceConnectionManager(){
        // Without a manager, one is created for this connection's session on first use.
        if (instanceConnectionManager==null) instanceConnectionManager=new ConnectionManager(session);
        return instanceConnectionManager;
    }

    /**
    * setInstanceConnectionManager
    */
    public void setInstanceConnectionManager(ConnectionManager connectionMgr){
        instanceConnectionManager=connectionMgr;
    }

    
   /**
    * are we currently using a Proxy
    */
   public boolean usingProxy(){
      // Index -1 means a direct connection.
      return (currentProxyIndex != -1);
   }
   
    /*
     *  tell us to use a specific proxy
     *@param proxy the Proxy to use
     */
    public void setProxy(Proxy proxy){
        if (connected)
            throw new IllegalAccessError("Already connected");
        if (proxy==null){
            currentProxyIndex=-1;
            host=url.getHost();
            port=(url.getPort()<0)?getDefaultPort():url.getPort();
        }else{
            // A one-slot array is made only when none exists. Otherwise slot 0 of the current
            // array is replaced.
            if ((currentProxyIndex==-1)&&(currentProxy==null)){
                currentProxy=new Proxy[1];
            }
            currentProxy[0]=proxy;
            currentProxyIndex=0;
            if (currentProxy[0]==null){
                host=url.getHost();
                port=(url.getPort()<0)?getDefaultPort():url.getPort();
            }else{
                host=currentProxy[0].getHost();
                port=currentProxy[0].getPort();
            }
        }
    }
    /*
     *  tell us which proxy we are using - return null if none
     */
    public Proxy getProxy(){
        if (currentProxy==null)
            return null;
        else
            return currentProxy[0];
    }
    
    public boolean isConnected(){
      return	connected;
    }

    //========constructors========
    /**
     *  use this session
     */
    public HttpURLConnection(URL url,HttpSession session){
        super(url);
        this.session=session;
        init(url);
    }
    
    /**
     *  use the default session
     */
    public HttpURLConnection(URL url){
        super(url);
        session=HttpSession.getDefaultSession();
        init(url);
    }
    
    /**
     *  shared init for all constructors
     */
    private void init(URL url1){
       // The session's managers are copied once. Later global or session changes do not reach a
       // connection already built.
       instanceAuthenticationManager=session.authManager;
       instanceCacheManager=session.cacheMgr;
       instanceConnectionManager=session.connectionMgr;
       instanceCookieManager=session.cookieMgr;
       instanceProxyResolver=session.proxyResolver;
       localRetry=0;//inherit from session
       
       if (session.verboseRequests || session.reportAll)
           Debug.trace("Request for URL "+url1);
           
       String agent=Defs.sysProperty("ice.browser.http.agent");
       if (agent==null)
           agent=Defs.sysProperty("http.agent","ICEhttp/v1_4_10");
       // This writes into the session's shared defaults, so it affects every later connection of
       // that session.
       session.defaultRequestProperties.put("User-Agent",agent);
       
       // Only the language code is sent, e.g. "en", without a country.
       session.defaultRequestProperties.put("Accept-Language",Locale.getDefault().getLanguage());
       // The address is fixed first, because it may replace url, and both the proxy lookup and the
       // host/port below use the fixed url.
       fixAddress(url1);
       // A copy, so per-connection request properties never change the session defaults.
       requestProperties=(HashArray)session.defaultRequestProperties.clone();
       if (instanceProxyResolver!=null){
           try{
               currentProxy=instanceProxyResolver.findProxy(this.url.toExternalForm());
                if (currentProxy!=null) currentProxyIndex=0;
           }catch(Exception e){
               Debug.trace(e.toString());
               Debug.ex(e);
           }
       }
       // host/port name where the socket goes: the proxy when there is one, otherwise the url's
       // own host.
       if (currentProxy==null){
           host=this.url.getHost();
           port=(this.url.getPort()<0)?getDefaultPort():this.url.getPort();
       }else{
           host=currentProxy[currentProxyIndex].getHost();
           port=currentProxy[currentProxyIndex].getPort();
       }
    }
    
    private void fixAddress(URL url1){
        //sometime we find an address like
        //http://host.example:8080/examples/servlet/./../jsp/form.jsp
        // the "servlet/./.." prevents this finding resources asked for by url in other resource as base url
        String s=url1.toString();
        if (s.indexOf("/./")!=-1){
            int i=s.indexOf("/./");
            String prepath=s.substring(0,i);
            String postpath=s.substring(i+2);
            try{
                url = new URL(prepath+postpath);
                s=url.toString();
            }catch(Throwable t){}
        }

        /** handle relative paths **/
        //call to simplifyPath will FAIL if /../ at root
        if (s.indexOf("..")!=-1){
            try {
                String file=url.getFile();
                String path=simplifyPath(url.getFile());
                if (path!=file){
                    URL newurl=new URL(url.getProtocol(),url.getHost(),url.getPort(),path);
                    url=newurl;
                    s=url.toString();
                }
            }catch(Throwable t){}
        }
        int i=s.lastIndexOf("http://");// the address may hold several urls one after another
        int j=s.indexOf("?");
        if( (i>0)&&(j==-1)){//multiple "http://" strings in address, j==-1 prevent this working with an arg string
            multipleURLS=true;
            if (fallbackURLs==null) fallbackURLs=new Vector();
            fallbackURLs.removeAllElements();
            int k=0;
            int l=0;
            while(k!=-1){
                //walk url looking for next start of new url
                k=s.indexOf("http://",l+1);// check from char after last "http://"
                if (k!=-1){// found another
                    try{
                        URL u=null;
                        if (l!=k){
                            u=new URL(s.substring(l,k));
                            u=removeAnchor(u);
                            fallbackURLs.addElement(u);
                        }
                    }catch(Throwable t){}
                    l=k;
                } 
            }
            try{
                URL u=null;
                if (l!=k){
                    u=new URL(s.substring(l,s.length()));
                    fallbackURLs.addElement(u);
                }
                u=new URL(s);
                fallbackURLs.addElement(u);
            }catch(Throwable t){}
            // The last element added is the full address itself. It is taken out again so url
            // keeps it and only the pieces remain as fallbacks, tried front to back.
            url=(URL)fallbackURLs.elementAt(fallbackURLs.size()-1);
            fallbackURLs.removeElementAt(fallbackURLs.size()-1);
        }else{
            url=removeAnchor(url);
        }
    }
    
    private URL removeAnchor(URL u){
       return u;
    }
    
   //========implementation of URLConnection========
   
   public String getContentType(){
       // This method cannot throw, so a connect failure is kept and rethrown by the next
       // getInputStream.
       try{
           if(!connected) getInputStream();
       }catch(IOException e){
            pendingException=e;
            return null;
       }
       int i=headerKeys.indexOf("content-type");
       if (i==-1) return null;
       else return (String)headerValues.elementAt(i);
   }
   
   /**
    * The code wraps its IOExceptions in ProxyException to get them out of the privileged block.
    * This unwraps them, so only IOExceptions may be wrapped.
    */
   private static Object runAsTrustedForProxy(BoxedCode code)  throws IOException{
        try {
            return SecurityKit.doPrivileged(code);
        } catch (ProxyException e) {
            throw (IOException)e.getTarget();
        }
   }
      
   /**
    * connect to the resource
    * <br>this method can be used to open the connection seperatly in the calling thread
    */
   public void connect() throws IOException{
      if (connected)
            return;
      
      SecurityManager dm=System.getSecurityManager();
      if (dm!=null) dm.checkConnect(url.getHost(), url.getPort());
      
      // connected is set before the attempt. getInputStream resets it when an IOException comes
      // out.
      connected=true;
      InetAddress inetAddress=null;
      
      // On an unknown host the next fallback url replaces url and host, but port keeps its earlier
      // value. When the fallbacks run out, the last UnknownHostException is thrown.
      if (multipleURLS){
         boolean connectionsuccessful=false;
         while(!connectionsuccessful){
            try{
               inetAddress=getInstanceConnectionManager().getByName(host);
               connectionsuccessful=true;
            }catch(UnknownHostException ue){
                if (Debug.ex) Debug.ex(ue);
               if ((fallbackURLs != null)&&(fallbackURLs.size()>0)){
                  url=(URL)fallbackURLs.elementAt(0);
                  host=url.getHost();
                  fallbackURLs.removeElementAt(0);
               }else{
                  throw ue;
               }
            }
         }
         conn=getInstanceConnectionManager().getConnection(this, url,inetAddress,port);
         return;
      }
      
      final ConnectionManager cm=getInstanceConnectionManager();
      // With a proxy, the proxy's host is resolved with elevated privileges.
      if (!usingProxy()){
         inetAddress=cm.getByName(host);
      }else{
         inetAddress=(InetAddress)runAsTrustedForProxy(new BoxedCode(){
            public Object run(){
               try{
                  return cm.getByName(host);
               }catch(IOException e){
                  throw new ProxyException(e);
               }
            }
         });
      }
      conn=cm.getConnection(this, url,inetAddress, port);
   }

   protected Socket createSocket(InetAddress ip1,int port1) throws IOException{
        return internal_createSocket(ip1,port1);
   }

   protected Socket internal_createSocket(final InetAddress ip1,final int port1) throws IOException{//allow overriding
        // Only the proxied socket gets the session's timeout and Nagle settings here. A direct
        // socket is returned as the connection manager made it.
        if (!usingProxy()){
            return getInstanceConnectionManager().createSocket(ip1,port1);
        }
        Socket s=(Socket)runAsTrustedForProxy(new BoxedCode(){
            public Object run(){
                try{
                    return HttpURLConnection.this.getInstanceConnectionManager().createSocket(ip1,port1);
                }catch(IOException e){
                    throw new ProxyException(e);
                }
            }
        });
        s.setSoTimeout(session.so_Timeout);
        s.setTcpNoDelay(!session.enableNagle);
        return s;
   }

   /**
    * semantics as defined in {@link java.net.URL}
    */
   protected int getDefaultPort(){
      if(url.getProtocol().equals("https"))
         return 443;
      else
         return 80;
   }
   
   /**
    * disconnect the URL connection
    */
   public void disconnect(){
      try{
         if(conn!=null)
            conn.disconnect();
         if(inputStream!=null){
            inputStream.close();
            inputStream=null;
         }
         connected=false;
      }catch(IOException ioex){
            if (Debug.ex) Debug.ex(ioex);
        }
    }
    
    

    /**
     * get the InputStream from the resource
     * this method will block if the resource is not ready
     */
    public InputStream getInputStream() throws IOException{
        // A failure stored by getContentType is thrown again on every later call, as it is never
        // cleared.
        if (pendingException!=null)
            throw pendingException;
        
        Authentication auth=null;
        int tries=0;//redirects followed
        int num_badreq_retries=0;
        boolean okay=false;
        
        // Repeated calls return the same stream without a new request.
        if (inputStream!=null)
            return inputStream;
        
        if (!doInput)
            throw new ProtocolException("Cannot read from URLConnection if doInput=false (call setDoInput(true))");

        do{
            /***cookies***/
            CookieManager cm=getInstanceCookieManager();
            if (cm!=null) {
                try {cm.applyAllCookies(url,this);} catch (Throwable t) {}
            }
            /***/
            AuthenticationManager am=getInstanceAuthenticationManager();
            /***authentication***/
            if (am!=null){
               // Credentials are looked up only on the first pass. Later passes reuse auth until a
               // 401/407 or a cross-origin redirect replaces or clears it.
               if(auth==null){
                  auth=am.applyAuthentication(url,this);
                  if (auth!=null){
                     if(auth.giveUp()){
                        //FIXME should we throw exception
                     }
                  }
               }
               
               if(auth!=null){
                  // setRequestProperty throws once connected, so the connection is dropped before
                  // the Authorization header is set.
                  if (connected) disconnect();
                  setRequestProperty("Authorization",auth.getAuthString());
               }
            }
            /***/

        Authentication proxyauth=null;
        requestProperties.remove("Proxy-Authorization");//proxy credentials go to their proxy only
        if (currentProxy!=null&&currentProxy[currentProxyIndex]!=null){
                proxyauth=currentProxy[currentProxyIndex].getProxyAuthentication();
                    if (proxyauth!=null){
                        if (connected)
                            disconnect();
                        setRequestProperty("Proxy-Authorization",proxyauth.getAuthString());
                        pendingProxyAuth=true;
                    }
            }
            /***/

            inputStream=cacheProcessing();
            // A fresh cache entry is served without any network traffic. connected is set so later
            // header lookups do not open a connection.
            if (inputStream!=null){//cached
                connected=true;
                return inputStream;
            }
            int len=1;
            if (currentProxy!=null)
                len=currentProxy.length;
            int lp=0;
            boolean connectedOK=false;
            // A failed proxy is marked bad (3), so the next findGoodProxyOrDirect moves past it.
            // With no proxy left the connection goes direct, and a failure then is thrown.
            while((lp<len)&&(!connectedOK)){
                try{
                    findGoodProxyOrDirect();
                    connect();
                    connectedOK=true;
                    if (currentProxyIndex!=-1) currentProxy[currentProxyIndex].setStatus(2);//good
                }catch(IOException ioe){
                    connected=false;
                    if (currentProxyIndex!=-1) currentProxy[currentProxyIndex].setStatus(3);//bad
                    if ((currentProxy==null)||(currentProxyIndex==-1))
                        throw ioe;
                    else if ((currentProxy!=null)&&(currentProxyIndex>=currentProxy.length))
                        throw ioe;
                }catch(Throwable t){Debug.ex(t);throw t;}
            }
            if (conn!=null) {
                inputStream=conn.getInputStream(this);
                endHeaders=true;
            }
            
            // 304 means the cached copy is still valid. It relies on theCachedObject having been
            // set by cacheProcessing on this pass.
            if(responseCode==304)
                return postCacheProcessing();

            if(responseCode==403)
                throw new ForbiddenException("Server refuses to serve document");

            // A 404 that carries a text/html body is let through so the server's page can be read.
            // Any other 404 throws.
            if(responseCode==404){
                int i=headerKeys.indexOf("content-type");
                if (i==-1)
                    throw new URLNotFoundException("Document not found on server");
                else if (!((String)headerValues.elementAt(i)).toLowerCase().startsWith("text/html"))
                    throw new URLNotFoundException("Document not found on server");
            }

           int divided =responseCode/100;
           // With several urls, any result other than 200, 3xx or 400 switches to the next
           // fallback. The header lists and host/port are reset for it.
           if (multipleURLS&&(responseCode!=200)&&(divided!=3)&&(responseCode!=400)){
              //try the next of the fallback urls
              if ((fallbackURLs != null)&&(fallbackURLs.size()>0)){
                  url=(URL)fallbackURLs.elementAt(0);
                  fallbackURLs.removeElementAt(0);
                  headerKeys.removeAllElements();
                  headerValues.removeAllElements();
                  if (instanceProxyResolver!=null){
                      try{
                          currentProxy=instanceProxyResolver.findProxy(url.toExternalForm());
                           currentProxyIndex=(currentProxy!=null)?0:-1;
                      }catch(Exception e){
                          Debug.trace(e.toString());
                      }
                  }
                  if (currentProxyIndex==-1){
                      host=url.getHost();
                      port=(url.getPort()<0)?getDefaultPort():url.getPort();
                  }else{
                      host=currentProxy[currentProxyIndex].getHost();
                      port=currentProxy[currentProxyIndex].getPort();
                  }
                  // A proxy without a port gives -1, which is taken as 80.
                  if (port==-1) port=80;
                  disconnect();//tidy
                  continue;
              }
            }

            // Proxy credentials count as confirmed only after a 200 while they are pending.
            if (responseCode==200&&pendingProxyAuth) {
                pendingProxyAuth = false;
                proxyauth.setConfirmed(true);
            }

            /***cookies***/
            cm=getInstanceCookieManager();
            if (cm!=null) cm.extractAllCookies(url,this);
            /***/
            
            if (responseCode==400
            &&num_badreq_retries<5
                &&(localRetry==0?session.retryBrokenConnections:localRetry==1)){//responseCode 400 means we have a strange problem
                badreq=true;
                num_badreq_retries++;
                headerKeys.removeAllElements();
                headerValues.removeAllElements();
                disconnect();//tidy
                continue;
            }
            
            //setup for possible server redirection
            //a refresh field naming a url, unless it is a plain positive number, is moved over
            //to the location field and the redirection code raised to 301
            int rc=responseCode;
            String refresh=null;
            if (connected)
            refresh=getHeaderField("refresh");

            if((refresh!=null)
                &&((refresh.indexOf("url")!=-1)||(refresh.indexOf("URL")!=-1))){
                    boolean redirect=true;
                    try{
                        if (Integer.parseInt(refresh)>0) redirect=false;
                    }catch(NumberFormatException e){}
                    if (redirect){
                        rc=301;
                        //take the url after "="
                        String s=refresh;
                        int i=s.indexOf('=');
                        s=s.substring(i+1);
                        s="Location:"+s;//multiple colons
                        parseHeaderLine(s);
                    }
            }

            if((rc>=300)&&(rc<=305)
                    &&(rc!=304)
                    &&session.followRedirects
            ){
                String where=getHeaderField("Location");
                // At most 10 redirects are followed per call. A missing Location, or the tenth
                // redirect, ends the loop with the current response.
                if ((where!=null)&&(tries<10)){
                    try {//now do redirect, taking  care of al the connection stuff
                        URL previous=url;
                        try{
                            if (where.indexOf(" ")!=-1){//check for spaces & encode them
                                where=encode(where);
                            }
                            url=new URL(getURL(),where);
                        }catch(MalformedURLException e){
                            //url might be a relative path to the old url
                            try{
                                String base=url.toString();
                                base=base.substring(0,base.indexOf("?"));
                                base=base.substring(0,base.lastIndexOf("/")+1);
                                url=new URL(base+where);//try again with this url
                            }catch(Exception exc){
                                throw e;//restore exception
                            }
                        }
                        if (!sameOrigin(previous,url)){
                            //credentials and cookies belong to the previous server only
                            if ((auth!=null)&&(am!=null))
                                am.acknowledgeAuthentication(auth);
                            auth=null;
                            requestProperties.remove("Authorization");
                            requestProperties.remove("authorization");
                            requestProperties.remove("Cookie");
                            requestProperties.remove("cookie");
                        }
                        if (instanceProxyResolver!=null){
                            try{
                                currentProxy=instanceProxyResolver.findProxy(url.toExternalForm());
                                currentProxyIndex=(currentProxy!=null)?0:-1;
                            }catch(Exception e){
                                Debug.trace(e.toString());
                            }
                        }
                        if (currentProxyIndex==-1){
                            host=url.getHost();
                            port=(url.getPort()<0)?getDefaultPort():url.getPort();
                            if ((url.getPort()==-1)
                                &&("http".equals(url.getProtocol()))
                                &&(port==443)){
                                port=80;
                            }
                        }else{
                            host=currentProxy[currentProxyIndex].getHost();
                            port=currentProxy[currentProxyIndex].getPort();
                        }
                        if (port==-1) port=80;
                        headerKeys.removeAllElements();
                        headerValues.removeAllElements();
                        disconnect();//tidy
                        // 301, 302 and 303 turn the request into a body-less GET, so the buffered
                        // post data and its length and type headers are dropped. 300 and 305 keep
                        // the method and body.
                        if (((rc==HTTP_MOVED_TEMP)|(rc==HTTP_MOVED_PERM))
                            ||(rc==HTTP_SEE_OTHER)){
                            method="GET";
                            wasPosted=false;
                            cachedOutput=null;
                            requestProperties.remove("content-length");
                            requestProperties.remove("Content-Length");
                            requestProperties.remove("Content-length");
                            requestProperties.remove("content-type");
                            requestProperties.remove("Content-Type");
                            requestProperties.remove("Content-type");
                            requestProperties.remove("Cookie");
                            requestProperties.remove("cookie");
                        }
                        tries++;
                    }catch(MalformedURLException hue){
                        okay=true;
                    }
                }else{
                    okay=true;
                }
            }else
               okay=true;

            // On 401 or 407 the rejected credentials are dropped and new ones are taken from the
            // challenge. For 407 through a proxy they are attached to that proxy unconfirmed. The
            // loop then runs again unless the manager gives up.
            if ((rc==HTTP_UNAUTHORIZED)
                    ||(rc==HTTP_PROXY_AUTH)){
                AuthenticationManager authMgr=getInstanceAuthenticationManager();
                if (authMgr!=null){
                   authMgr.removeBadAuthentication(auth);
                   auth=authMgr.extractAuthentication(url,this);
                   if ((rc==HTTP_PROXY_AUTH)&&(currentProxyIndex!=-1)){
                       currentProxy[currentProxyIndex].setProxyAuthentication(auth);
                       auth.setConfirmed(false);
                   }
                   if(!auth.giveUp()){
                      headerKeys.removeAllElements();
                      headerValues.removeAllElements();
                      hasHeader=false;//headers were cleared, so the status line must be added again
                      disconnect();
                      okay=false;
                   }else{
                      okay=true;
                      authMgr.removeAuthentication(auth);
                   }
                }
            }else if (auth!=null){
               //the authentication must have succeeded
               am.acknowledgeAuthentication(auth);
            }
            if (rc==200) okay=true;
       }while(!okay);
       return inputStream;
    }

    private boolean pendingProxyAuth=false;

    CachedObject theCachedObject=null;
    private InputStream cacheProcessing(){
        CacheManager cache=getInstanceCacheManager();
        InputStream result=null;
        if (cache!=null){
            theCachedObject=cache.getCachedObject(url,this);
            if (theCachedObject!=null){
                if (theCachedObject.isFresh()){
                    // A fresh entry replays its stored headers and reports 200 OK.
                    InputStream is=new ByteArrayInputStream(theCachedObject.data);
                    for(int i=0;i<theCachedObject.headerKeys.length;i++){
                        parseHeaderLine(theCachedObject.headerKeys[i]+":"+theCachedObject.headers[i]);
                    }
                    responseCode=200;
                    responseMessage="OK";
                    
                    return is;
                }else{
                    //ask the server whether the cached copy is still valid
                    String s=theCachedObject.findHeader("etag");
                    // A stale entry is validated by etag when it has one, otherwise by its
                    // last-modified value; without either the request goes out unconditional.
                    if (s!=null){
                        requestProperties.put("If-None-Match",s);
                    }else{
                        s=theCachedObject.findHeader("Last-modified");
                        if (s!=null) requestProperties.put("If-Modified-Since",s);
                    }
                }
            }
        }
        return result;
    }

    private InputStream postCacheProcessing(){
        theCachedObject.setRecieved(System.currentTimeMillis());
        Date lm=ParseDate.parseDate(getHeaderField("Last-Modified"));
        if (lm!=null) theCachedObject.setLastModified(lm.getTime());
            
        InputStream is=new ByteArrayInputStream(theCachedObject.data);
        // the cached response's headers, updated by those of the 304
        Vector keys=headerKeys,values=headerValues;
        headerKeys=new Vector();
        headerValues=new Vector();
        for(int i=0;i<theCachedObject.headerKeys.length;i++){
            parseHeaderLine(theCachedObject.headerKeys[i]+":"+theCachedObject.headers[i]);
        }
        for(int i=0;i<keys.size();i++){
            int j=headerKeys.indexOf(keys.elementAt(i));
            if (j==-1){
                headerKeys.addElement(keys.elementAt(i));
                headerValues.addElement(values.elementAt(i));
            }else if (!"statusline".equals(keys.elementAt(i))) headerValues.setElementAt(values.elementAt(i),j);
        }
        responseCode=200;
        responseMessage="OK";

        return is;
    }
    

    /**
     * get a stream that can be written to
     * the written data is buffered and sent with the request
     */
    public OutputStream getOutputStream() throws IOException{
        if (!doOutput)
            throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
        
        // Asking for output turns the request into a POST and opens the socket. The body is only
        // buffered here and is written by writeHTTPRequest.
        method="POST";

	 if (inputStream!=null) throw new ProtocolException("Cannot write output after reading input.");
         connect();
        
        // Repeated calls return the same buffer, so writes add up.
        if (cachedOutput==null) cachedOutput=new ByteArrayOutputStream();
        wasPosted=true;
        return cachedOutput;
    }
    
    /**
     * get the error stream from the URLConnection
     * returns the input stream if the server returned an error, otherwise null
     */
    public InputStream getErrorStream(){
        // Only after the headers are complete and a 4xx/5xx status was seen.
        if (endHeaders&&connected&&returnedError)
            return inputStream;
        else
            return null;
    }
    
    /**
     * set the Request Property
     * @param key The key to set
     * @param val The value associated with key
     */
    public void setRequestProperty(String key,String val){
        if (connected)
            throw new IllegalAccessError("Already connected");
        requestProperties.put(key,val);
    }
    
    /**
     * set the Request Property
     * @param key The key to set
     * @param date The date associated with key
     */
    public void setRequestProperty(String key,Date date){
        if (connected)
            throw new IllegalAccessError("Already connected");
        requestProperties.put(key,session.RFC1123Date.format(date));
    }
    
    public String getRequestProperty(String key){
        return (String)requestProperties.get(key);
    }
    
    /**
     * set the default Request Property
     * @param key The key to set
     * @param val The value associated with key
     */
    public static void setDefaultRequestProperty(String key,String val){
        fallbackSession.defaultRequestProperties.put(key,val);
    }
    
    public static String getDefaultRequestProperty(String key){
        return (String)fallbackSession.defaultRequestProperties.get(key);
    }

    /**
     * set the If-Modified-Since header
     * @param dt
     */
    public void setIfModifiedSince(long dt){
        if (connected)
            throw new IllegalAccessError("Already connected");
        ifModifiedSince=dt;
        setRequestProperty("if-modified-since",session.RFC1123Date.format(new Date(ifModifiedSince)));
    }

    /**
     * This runs the whole request, including redirects and authentication retries, before
     * returning the code.
     */
    public int getResponseCode() throws IOException{
        if (!connected) connect();
        if (inputStream==null)
            getInputStream();
        return responseCode;
    }

    public String getHeaderField(String key){
        // A failed connect is ignored here and gives null.
        if(!connected){
            try{
                connect();
            }catch(IOException e){
            }
        }
        int i=headerKeys.indexOf(key.toLowerCase());
        if(i>-1)
            return (String)headerValues.elementAt(i);
        else
            return null;
    }
    
    public int getHeaderCount(){
        return headerKeys.size();
    }
    
    /**
     * gets the value of the header at index
     */
    public String getHeaderField(int index){
        // A negative index is not guarded and goes on to the Vector.
        return (index>=headerValues.size())?null:(String)headerValues.elementAt(index);
    }
    
    /**
     * gets the key of the header at index
     */
    public String getHeaderFieldKey(int index){
        return (index>=headerKeys.size())?null:(String)headerKeys.elementAt(index);
    }
    
    public static void setFollowRedirects(boolean b){
        SecurityManager dm = System.getSecurityManager();
        // The check applies only when a security manager is installed. The setting changes only
        // the shared fallback session.
        if (dm!=null) dm.checkSetFactory();
        fallbackSession.followRedirects=b;
    }
    
    public static boolean getFollowRedirects(){
        return fallbackSession.followRedirects;
    }
    
    void writeHTTPRequest(OutputStream os) throws IOException{
        boolean actingAsProxy=false;
        if (currentProxyIndex!=-1){
            actingAsProxy=currentProxy[currentProxyIndex].isTunneling();
            if (url.getProtocol().equals("https"))
                actingAsProxy=true;
        }
        StringBuffer sb=new StringBuffer();
        if ((currentProxyIndex!=-1)&&(!actingAsProxy)){
            String s=url.toExternalForm();
            int index=s.indexOf("://");
            if (index>-1){
                index+=3;
                if (s.indexOf("/",index)==-1)
                    s=new String(s+"/");
            }
            if (s.indexOf(" ")!=-1)//check for spaces & encode them
                s=encode(s);
            if (session.HTTPVersion==10)//HTTP 1.0
                sb.append(method+" "+s+" HTTP/1.0\r\n");
            else
                sb.append(method+" "+s+" HTTP/1.1\r\n");
        }else{                    
            String s=url.getFile();
            // An empty path is sent as "/", and url is rebuilt so later code sees the same path.
            if ("".equals(s)){
                s="/";
                try{
                    url = new URL(url,s);
                }catch(MalformedURLException e){}
            }else if (s.indexOf(" ")!=-1)//check for spaces & encode them
                s=encode(s);
            // https requests always use HTTP/1.0 here, whatever session.HTTPVersion says.
            if (session.HTTPVersion==10//HTTP 1.0
                ||url.getProtocol().equals("https"))
                sb.append(method+" "+s+" HTTP/1.0\r\n");
            else
                sb.append(method+" "+s+" HTTP/1.1\r\n");
        }

        //"Host: " is a required field in an HTTP 1.1 request
        if ((url.getPort()==80)||(url.getPort()<0)){
            sb.append("Host: "+url.getHost()+"\r\n");
        }else{
            sb.append("Host: "+url.getHost()+":"+((url.getPort()<0)?getDefaultPort():url.getPort())+"\r\n");
        }
        
        byte [] postArray=null;
        if (cachedOutput!=null){
            postArray=cachedOutput.toByteArray();
            // The body length always overrides any earlier value. A content type is guessed from
            // the bytes only when neither "content-type" nor "Content-type" was set.
            requestProperties.put("Content-length",""+postArray.length);
            if ((requestProperties.get("content-type")==null)
                &&(requestProperties.get("Content-type")==null)){
                //only if user has not set this already
                String ct=URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(postArray));
                if (ct!=null) requestProperties.put("Content-type",ct);
            }
        }
        // Non-persistent HTTP/1.1 and every https request get "Connection: Close". Persistent
        // plain requests ask for keep-alive, on the proxy header when proxied.
        if ((session.HTTPVersion!=10)&&!session.isPersistent)
            requestProperties.put("Connection","Close");
        if (url.getProtocol().equals("https"))
            requestProperties.put("Connection","Close");
        if ((session.isPersistent)&&!url.getProtocol().equals("https")){
            if (currentProxyIndex!=-1)
                requestProperties.put("Proxy-Connection","Keep-Alive");
            else
                requestProperties.put("Connection","Keep-Alive");
        }
        //send the request properties
        Object[] keys=new Object[requestProperties.size()];
        requestProperties.getObjectKeys(keys,0);
        Object[] values=requestProperties.getValues();
        for(int i=0;i<keys.length;i++){
            String key=(String)keys[i];
            String value=(String)values[i];
            sb.append(key+": "+value+"\r\n");
        }
        sb.append("\r\n");
        if ((session.verboseOutgoingRequests)||session.reportAll){
            byte [] s=sb.toString().getBytes();
            String x=new String(s);
            Debug.trace("request is :\n"+x);
        }
        byte[] b=sb.toString().getBytes();
        // The headers and the post body go out in a single write, the body directly after the
        // blank line.
        if (postArray!=null){//the posted data follows the headers
            byte [] reqArray=b;
            b=new byte [reqArray.length+postArray.length];
            System.arraycopy(reqArray,0,b,0,reqArray.length);
            System.arraycopy(postArray,0,b,reqArray.length,postArray.length);
        }
        os.write(b,0,b.length);
    }
    
    /**
     *  tell us if we are posting to this URL 
     */
    public boolean wasPosted(){
       return wasPosted;
    }
    
    /**
     * parse the HTTP Status Line
     */
    void parseStatusLine(String statusLine)
    throws ProtocolException{
        if (!statusLine.startsWith("HTTP/"))
            throw new ProtocolException("Wrong status line: http version missing");
        char c;
        int i=5;
        int major=0,minor=0;
        
        // The version digits are read one at a time until a non-digit. For "HTTP/1.1 404 Not
        // Found" this gives major 1, minor 1, code 404 and message "Not Found". A line that ends
        // inside the version or the code raises StringIndexOutOfBoundsException rather than
        // ProtocolException.
        while(Character.isDigit(c=statusLine.charAt(i++))){ 
            major*=10;
            major+=Integer.parseInt(new Character(c).toString());
        }
        responseMajorHttpVersion=major;
        if (c!='.')     throw new ProtocolException("Wrong status line: wrong http version");
        while(Character.isDigit(c=statusLine.charAt(i++))){
            minor*=10;
            minor+=Integer.parseInt(new Character(c).toString());
        }
        responseMinorHttpVersion=minor;
        if (c!=' ')     throw new ProtocolException("Wrong status line: wrong http version");
        responseCode=0;
        try{
            // Exactly three digits must follow the single space. The first digit alone sets
            // returnedError when it gives 400 or 500, so every 4xx and 5xx code marks an error,
            // e.g. 404 is 400 at this point.
            responseCode=100*(Integer.parseInt(new Character(c=statusLine.charAt(i++)).toString()));
            if ((responseCode==400)||(responseCode==500)){
                returnedError=true;
            }
            
            responseCode+=10*(Integer.parseInt(new Character(c=statusLine.charAt(i++)).toString()));
            responseCode+=Integer.parseInt(new Character(c=statusLine.charAt(i++)).toString());
            
        }catch (NumberFormatException nfe){
            throw new ProtocolException("Wrong status line: wrong status code");
        }
        // A message is optional. "HTTP/1.0 200" and "HTTP/1.0 200 " both leave an empty
        // responseMessage, but a fourth character after the code must be a space.
        if(statusLine.length()>i+1)
            if ((c=statusLine.charAt(i++))!=' ')
                throw new ProtocolException("Wrong status line: wrong status code");
        responseMessage=statusLine.substring(i,statusLine.length()).trim();

        // The status line is kept under the pseudo key "statusline" in the header lists. A later
        // status line overwrites it in place while hasHeader is set, so whoever clears the lists
        // must also reset hasHeader.
        if (hasHeader&&(headerKeys.size()>0))
            headerValues.setElementAt(statusLine,statuslineIndex);
        else{
            String s="statusline";
            headerKeys.addElement(s);
            headerValues.addElement(statusLine);
            hasHeader=true;
            statuslineIndex=headerKeys.indexOf(s);
        }
    }
    
    private boolean endHeaders;
    private boolean returnedError;
    private int responseMajorHttpVersion;
    private int responseMinorHttpVersion;
    private Connection conn;// Connection reference (used in getInputStream())
    private boolean done=false;
    private InputStream inputStream;
    private boolean badreq=false;
    
    
    //used to do failover if we fail to contact the url
    private Vector fallbackURLs=null;
    private boolean multipleURLS=false;

    
    boolean hasHeader=false;
    int statuslineIndex=-1;
    public boolean parseHeaderLine(String l){
        String line=l;
        // Anything from the first NUL character on is cut off. Keys are trimmed and lowercased,
        // which is why lookups use lowercase names.
        int i=line.indexOf("\0");
        if (i>0) line=line.substring(0,i);//drop anything from the first null on
        i=line.indexOf(":");
        if(i>0){
            if (checkHeaderValidity(line.substring(0,i).trim().toLowerCase(),line.substring(i+1).trim())){
                headerKeys.addElement(line.substring(0,i).trim().toLowerCase());
                headerValues.addElement(line.substring(i+1).trim());
            }
            // true means the line had a colon, even when checkHeaderValidity kept it out of the
            // lists.
            return true;
        }else {
            return false;
        }
    }

    /*
    * Handles servers which send more than one content type
    * or an empty one
    *@return true if there is a valid header
    */
    private boolean checkHeaderValidity(String key,String value){
    
        // A second content-type replaces the value of the first in place instead of adding a key.
        // An empty content-type is stored as "unknown/unknown".
        if("content-type".equalsIgnoreCase(key)&&headerKeys.indexOf("content-type")!=-1 ){
           int keyInd = headerKeys.indexOf("content-type");
           int Ind = headerValues.indexOf(getHeaderField("content-type"));
           headerKeys.setElementAt(key,keyInd);
           headerValues.setElementAt(value,Ind);
           return false;
        }else if("".equals(value)&&"content-type".equalsIgnoreCase(key)){
            headerKeys.addElement("content-type");
            headerValues.addElement("unknown/unknown");
            return false;
        }else{
            return true;
        }
    }
    

    //
    //********cookie utilities
    //
    public void addCookie(String url,String str){
        if (Debug.trace) {Debug.trace("url="+url+" str="+str);}
        CookieManager cookieMgr=getInstanceCookieManager();
        if (cookieMgr!=null){
            URL u=null;
            try{u=new URL(url);}catch(MalformedURLException e){if (Debug.ex)Debug.ex(e);}
            if (u!=null){
                Cookie c= Cookie.parseFromString(u,str);
                if (c!=null){
                    cookieMgr.addCookie(c);
                }
                else {if (Debug.trace)Debug.trace("Error: bad cookie str="+str);}
            }
        }
    }
    public String getCookieStr(String urlString){
        CookieManager cookieMgr=getInstanceCookieManager();
        
        if (cookieMgr!=null){
            URL u=null;
            // A malformed url is logged, and null is returned as when there is no cookie manager.
            try{u=new URL(urlString);}catch(MalformedURLException e){if (Debug.ex) Debug.ex(e);}
            if (u!=null){
                return cookieMgr.getCookieStr(u);
            }
        }
        return null;
    }
    
    /************proxy***********/
    private void findGoodProxyOrDirect() throws IOException{
        if (currentProxyIndex==-1)
            return;
        boolean selected=false;
        // Entries that are null or marked bad (3) move the index forward. When it reaches the
        // array length no proxy is left, and host/port fall back to the url.
        for(int i=currentProxyIndex;i<currentProxy.length;i++){
            if (currentProxy[i]!=null){
                if (currentProxy[i].getStatus()==3){//bad
                    currentProxyIndex++;
                    selected=true;
                }
            }else{
                currentProxyIndex++;
            }
        }
        if (currentProxyIndex==currentProxy.length){// no proxy available
            requestProperties.remove("Proxy-Authorization");
            if (selected){
                host=url.getHost();
                port=(url.getPort()<0)?getDefaultPort():url.getPort();
            }
            currentProxy=null;
            currentProxyIndex=-1;
        }else{
            host=currentProxy[currentProxyIndex].getHost();
            port=currentProxy[currentProxyIndex].getPort();
        }
    }

    //*********UTILS

    private static boolean sameOrigin(URL a,URL b){
        int pa=(a.getPort()<0)?a.getDefaultPort():a.getPort();
        int pb=(b.getPort()<0)?b.getDefaultPort():b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
            &&a.getHost().equalsIgnoreCase(b.getHost())
            &&(pa==pb);
    }

    /**
     * Only spaces are encoded: "a b" becomes "a%20b". Other characters pass through unchanged.
     */
    private static String encode(String input){
        int len=input.length();
        char c;
        String replacement="";
        StringBuffer outBuffer=new StringBuffer();
        for (int i = 0; i < len; i++)
        {
            if ((c = input.charAt(i)) == ' ')
                outBuffer.append("%20");
            else 
                outBuffer.append(c);
        }
        replacement=outBuffer.toString();
        return replacement;
    }

    
    /**
     * Tokens keep their "/" delimiters, so each ".." drops the three entries before it. For
     * "/a/b/../c", v holds "/","a","/","b","/" at the "..", and removing three leaves "/","a",
     * giving "/a/c". Fewer than three entries, as in "/../x", throws IOException.
     */
    private static String simplifyPath(String file)  throws IOException {
        StringTokenizer st=new StringTokenizer(file,"/",true);
        java.util.Vector v=new java.util.Vector();
        while(st.hasMoreElements()){
           String s=st.nextToken();
           if ("..".equals(s)){
               if(v.size()<3) throw new IOException("Error simplifying /../ .");
               v.removeElementAt(v.size()-1);//remove ..
               v.removeElementAt(v.size()-1);//remove seperator
               v.removeElementAt(v.size()-1);//remove proceeding subdirectory
           }else{
               v.addElement(s);
           }
        }
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<v.size();i++){
           sb.append((String)v.elementAt(i));
        }
        return sb.toString();
    }
    
}
