package ice.net;

import ice.debug.Debug;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * <p> A persistent HTTP 1.1 connection. At a time only one InputStream
 * is provided for the connection, so the content of one InputStream
 * has to be read before the next one can be served.
 *
 * <p> The streams returned are plain InputStreams. When the content
 * was not read completely the connection is marked to time out, and
 * idle connections time out after the server supplied or the session
 * timeout.*/

class PersistentConnection extends InputStream implements  Connection {

    
    /**
     * The session settings of this connection
     */
    HttpSession session = null;

    /** 
     * The protocols local estimated timeout
     */
    private int localTimeout = -1;
    
    /** 
     * force connection to timeut if for instance the response had CloseConnection header
     */ 
    private boolean forceTimeout = false;

    /**
     * The Socket that is associated to this persistent connection 
     */
    private Socket socket;
  
    /**
     * The input stream of the socket 
     */
    private InputStream in;

    /**
     * The output stream of the socket 
     */ 
    private OutputStream out;

    /** 
     * false once the connection has been disconnected
     */
    private boolean opened;

  /** The buffer used for reading the response */
    private byte [] buf = null;

    /** The currently read to position. */
    private int pos = 0;
    
    /** The actual number of bytes read so far*/
    private int numRead = 0;
    
    /** The start of the header line or the status line that is being read */
    private int startTokenPos = 0;

    /** Holds the parsing mode: 0 status line, 1 header lines, 2 body */
    private int mode = 0;

    /**
     * Should we skip LF and CR:s at the begining of the header lines
     * or at the beginning of the body section
     */
    private boolean skipCRLFs = false;

  
  
    /** The HttpUrlConnection that controls the stream */
  private HttpURLConnection curCon;
  /** The current inputstream that is returned to the user */
  private CachedInputStream curStream;

  /** The cacheManager for this connection. */
  private CacheManager cacheMgr;
  
  /** The length of the body data of the current body stream. */ 
  private int curBodyLength = 0;
  /** How many bytes of the body have been read and supplied to
      clients. */
  private int curBodyPos = 0;
  
  /** A byte array that holds curBodyLength bytes of the body.*/
  private byte[] curBody;

    /**
     * <code>true</code> if the response is chunk encoded 
     */
    private boolean chunked;

    /**
     * The size of the chunk 
     */
    private int chunkSize;

    /**
     * whether there is more buffered data in the response body 
     */
    private boolean moreBuffered = true;
    
    /**
     * the start index of the buffered data
     */
    private int startindex;

    /**
     * the index to the last element of the buffer
     */
    private int lastreadindex;
    
    private boolean error;
    
    private boolean chunkFinished = false;
    private boolean streamFinished = false;

    /**
     * Whether we have allocated a single connection
     */
    private boolean isallocated = false;
    
    /**
     * A synchronization object used for making the allocation process 
     * atomic 
     */
    private Object allocSync = null;

    private Object bufferSynch = null;

    /*
     * A buffer for the statusline in case it is broken
     */
    private byte[] brokenStatuslineBuffer = null; 
    /*
     * A buffer for the last headerline in case it is broken
     */
    private byte[] brokenHeaderLineBuffer = null;

    /*
     * Is the response a response to 100 - continue message
     */
    private boolean continueMode = false;
    /**
     * The position where the parser started when reading a line
     * used when in 100 response state
     */
    private int posStore = -1;

    /**************************************************************************
     * HTTP CONNECTION implementation
     **************************************************************************/

    /**
     * The content-length of the response
     */
    int contentLength = -1;

    /**
     * Is this connection in use
     */
    boolean active = false;

    /**
     * How many bytes have we read form the body so far
     */
    int bodyBytesRead = 0;

    byte[] theBuffer = null;
    /**
     * The number of read bytes of the buffer
     */
    int lastData = 0;
    byte[] numberBuffer = new byte[10];
    /**
     * Where the body data starts in the buffer returned by in.read(...)
     */
    int bodyStartsAt;
    /**
     * The last timestamp when this connection was given to anyone
     */
    long lastTimestamp;

    private ChunkDecoderInputStream decoder = null;

    private Vector referenceVector = null;

    private int contentBytesServed = 0;
    
    private int lastChunkLength = 0;

    private boolean zipMode = false;

    private GZIPInputStream gzip = null;
    
  
  /*********************************************************************************
   * HTTPCONNECTION implementation above
   *********************************************************************************/


    Thread ownerThread = null;

    String lasturl = null;
    

  
  /**
   * true if there is no socket yet
   */
    public boolean awaitingSocketCreation(){
	return (socket==null);
    }

  /**
   * Sets the socket and takes its streams
   */
    public void setSocket(Socket s) throws IOException{
	socket = s;
	in = socket.getInputStream();
	out = socket.getOutputStream();
    }


  /**
   * Constructs a PersistentConnection.
   *
   * @param cm the cache manager
   * @param s the socket, may be null if it is set later
   * @param sessionIn the session settings
   */
  PersistentConnection(CacheManager cm,Socket s, HttpSession sessionIn) throws IOException 
  {
      session = sessionIn;
      
      MemoryManager memoryManager = MemoryManager.getInstance();
      if (!memoryManager.canAllocate(session.READBUFFERSIZE))
	  throw new ICEException(2, 1, 2);
      buf = new byte[ session.READBUFFERSIZE ];
      
      allocSync = new Object();
      bufferSynch = new Object();
      lastTimestamp = System.currentTimeMillis();
      
      ConnectionManager.allocateInstance();
      isallocated = true;
      
      cacheMgr = cm;
      socket = s;
      opened = true;

      active = true;
      
      if(socket != null){
          in = socket.getInputStream();
          out = socket.getOutputStream();
      }
      ownerThread = Thread.currentThread();
  }
 
  
    
  void reInit() {
      ownerThread = Thread.currentThread();
      lastTimestamp = System.currentTimeMillis();

      mode = 0;
      pos = 0;
      startTokenPos = 0;
      numRead = 0;

      localTimeout = -1;

      streamFinished = false;  
      curStream  = null;
      active = true;
      opened = true;
      chunked = false;
  }

  void clear() {
  }

  boolean hasTimedOut(){
      if(forceTimeout)
	  return true;
    float secIdle = (System.currentTimeMillis() - lastTimestamp)/1000;
    if(localTimeout != -1){
	return (secIdle > localTimeout);
    }
    return  (secIdle > session.TIMEOUTVALUE) ? true : false;
  }

  boolean isActive(){
    return active;
  }


  /************************************************************************
   * ICE.NET.CONNECTION implementation
   ************************************************************************/

  public void close() throws IOException {
      if(ownerThread != Thread.currentThread()){
      	  return;
      }
      lasturl = curCon.getURL().toString();  
      local_close();
  }
  
    private void local_close(){
	synchronized (allocSync) {
	    if((bodyBytesRead < contentLength) && (contentLength > 0))
		forceTimeout = true; //the content was not read fully so disconnect the connection
	    else if(chunked && (lastChunkLength != 0))
		forceTimeout = true;

	    active = false;
	    if(isallocated){
		ConnectionManager.freeInstance();
	    }
	    isallocated = false;
	}
	if(forceTimeout) {
	    try{socket.close();}catch(IOException e){}
	}
    }
  
  /**
   * Closes the socket; the connection is not used again.
   */
  void closeSocket(){
      forceTimeout = true;
      try{
	  if(socket != null) socket.close();
      }catch(IOException e){}
  }

  public void finalize(){
      if(isallocated) {
	  isallocated = false;
	  ConnectionManager.freeInstance();
      }
  }
  
  public void disconnect() throws IOException{
    synchronized (allocSync) {
      if(active)
	  readRemains();
      active = false;  
      if(isallocated) {
	  isallocated = false;
	  ConnectionManager.freeInstance();
      }
    }
    opened = false;
  }

  private void readRemains() throws IOException{
    int bytesread = -1;
    if(chunked && (lastChunkLength != 0)){
	byte [] tmpBuffer = new byte [2048];
	bytesread = decoder.read(tmpBuffer,0,tmpBuffer.length);  
	while(bytesread > 0) {
	    bytesread = decoder.read(tmpBuffer,0,tmpBuffer.length);
	}
	return;
    }
  }
  
  /**
   * Single byte reads are not supported.
   *
   * @return always -1
   */
  public int read(){
      return -1;
  }
	
    public int read(byte[] readBuffer, int offset, int readLength) throws IOException {
	if(zipMode) {
	    int byteCount = 0;
	    byteCount = gzip.read(readBuffer,offset,readLength);
	    if( byteCount != -1) {
		bodyBytesRead += byteCount;
		if((contentLength > 0) && (bodyBytesRead == contentLength)){
		    local_close();
		    curStream.markDone();
		}
		return byteCount;
	    }
	    else {
		local_close();
		curStream.markDone();
		return -1;
	    }
	}
	lastTimestamp = System.currentTimeMillis();
	if((contentLength != -1) && (bodyBytesRead == contentLength))
	    return -1;
	if(!chunked) {
	    int byteCount = in.read(readBuffer,offset,readLength);
	    if( byteCount != -1) {
		bodyBytesRead += byteCount;
		if((contentLength > 0) && (bodyBytesRead == contentLength)){
		    local_close();
		    curStream.markDone();
		}
		return byteCount;
	    }
	    else
		return -1;
	}
	int bytesread = decoder.read(readBuffer,offset,readLength);  
	if(bytesread > 0)
	    return bytesread;
	lastChunkLength = 0;
	curStream.markDone();
	local_close();
	return -1;
    }


    public InputStream getInputStream(HttpURLConnection con) throws IOException {
	lastTimestamp = System.currentTimeMillis();
	
	curCon = con;
	if(curStream != null)
	    return curStream;
	con.writeHTTPRequest(out);
	int brokenCounter = 0;
	do {
	    if(mode == 2) {
		contentLength = getContentLength();
		bodyBytesRead = numRead - bodyStartsAt;
		if(session.verboseHeaders || session.reportAll) {
		    Debug.trace("\n Headers for url " + con.getURL());
		    for(int i=0;i<con.getHeaderCount();i++) {
			System.out.println(con.getHeaderFieldKey(i) + "  " + con.getHeaderField(i));
		    }
		}
		String key = "";
		int ind = 0;
		byte[] temp = null;
		while(key != null && !chunked) {
		    key = con.getHeaderFieldKey(ind);
		    if(key != null && key.equalsIgnoreCase("Transfer-Encoding")) {
			String val = con.getHeaderField(ind);
			if(val != null && val.equalsIgnoreCase("chunked")) {
			    chunked = true;
			    startindex = pos;
			    lastreadindex = numRead;
			    if(referenceVector == null)
				referenceVector = new Vector(1);
			    else
				referenceVector.removeAllElements();
			    referenceVector.addElement(buf);
			    decoder = new ChunkDecoderInputStream(referenceVector,startindex,lastreadindex-startindex,in);
			    temp = new byte[1000];
			    lastChunkLength = decoder.read(temp,0,temp.length);
			}
		    }
		    ind++;
		}
		for(int i=0;i<con.getHeaderCount();i++) {
		    if("gzip".equalsIgnoreCase(con.getHeaderField(i))) {
			zipMode = true;
			forceTimeout = true;
		    }
		}
		if("close".equalsIgnoreCase(con.getHeaderField("connection")))
		    forceTimeout = true;
		else if("close".equalsIgnoreCase(con.getHeaderField("proxy-connection")))
		    forceTimeout = true;
		if(!forceTimeout && contentLength == -1 && !chunked)
		    forceTimeout = true;
		if(!forceTimeout && !"keep-alive".equalsIgnoreCase(con.getHeaderField("connection")))
		    forceTimeout = true;
		// take the timeout the server announces in the keep-alive header
		String alive = con.getHeaderField("keep-alive");
		if(alive != null) {
		    int index = alive.lastIndexOf("timeout=");
		    if(index != -1) {
			index += 8;
			int lastIndex = alive.indexOf(",",index);
			char c = alive.charAt(index);
			int traverse = index;
			while(Character.isDigit(c)) {
			    lastIndex = traverse;
			    traverse++;
			    if(traverse >= alive.length())
				break;
			    c = alive.charAt(traverse);
			}
			try {
			    String aNumber = alive.substring(index,lastIndex+1);
			    localTimeout = Integer.parseInt(aNumber);
			}catch(Exception e) {
			    System.out.println(e);
			}
		    }
		}
		if(!chunked) {
		    if(zipMode && contentLength > 0) {
			if(numRead - pos >= contentLength) {
			    ByteArrayInputStream bais = new ByteArrayInputStream(buf,pos,numRead-pos);
			    GZIPInputStream gzip = new GZIPInputStream(bais);
			    byte[] data = readZIPFully(gzip);
			    embedData(data);
			    zipMode = false;
			}
			else {
			    ByteArrayInputStream bais = null;
			    if(numRead > pos)
				bais = new ByteArrayInputStream(buf,pos,numRead-pos);
			    int leftToRead = contentLength - (numRead - pos);
			    byte[] theData = readNBytes(in,leftToRead);
			    ByteArrayInputStream dataFromStream = new ByteArrayInputStream(theData);
			    byte[] debug = new byte[theData.length + numRead - pos];
			    new ByteArrayInputStream(debug);
			    System.arraycopy(buf,pos,debug,0,numRead-pos);
			    System.arraycopy(theData,0,debug,numRead-pos,theData.length);
			    InputStream i = null;
			    if(bais != null)
				i = new SequenceInputStream(bais,dataFromStream);
			    else
				i = dataFromStream;
			    GZIPInputStream gzip = new GZIPInputStream(i);
			    byte[] decodedData = readZIPFully(gzip);
			    embedData(decodedData);
			    zipMode = false;
			}
		    }
		    else if(zipMode) {
			// no length: the body is unzipped as it is read, until the server closes
			gzip = new GZIPInputStream(new SequenceInputStream(new ByteArrayInputStream(buf,pos,numRead-pos),in));
			pos = numRead;
		    }
		    curStream = HttpURLConnection.getConnectionManager().createInputStream(con,cacheMgr,this,buf,pos,numRead-pos);
		    if((contentLength > 0) && (bodyBytesRead == contentLength)) {
			local_close();
			curStream.markDone();
		    }
		}
		else {
		    if(zipMode) {
			// read the whole chunked body, then unzip it
			int theIndex = 0;
			byte[] buffer = null;
			if(temp != null && lastChunkLength > -1) {
			    int sizeOfBuffer = session.READBUFFERSIZE;
			    if(lastChunkLength > sizeOfBuffer)
				sizeOfBuffer = lastChunkLength;
			    buffer = new byte[sizeOfBuffer];
			    System.arraycopy(temp,0,buffer,0,lastChunkLength);
			    theIndex = lastChunkLength;
			}
			else {
			    buffer = new byte[session.READBUFFERSIZE];
			}
			int bytesRead = 100;
			int totalBytes = lastChunkLength;
			while(bytesRead > -1) {
			    if(theIndex == buffer.length) {
				byte[] tmp = new byte[buffer.length * 2];
				System.arraycopy(buffer,0,tmp,0,buffer.length);
				buffer = tmp;
			    }
			    bytesRead = decoder.read(buffer,theIndex,buffer.length-theIndex);
			    if(bytesRead > 0) {
				theIndex += bytesRead;
				totalBytes += bytesRead;
			    }
			}
			byte[] tmp = new byte[totalBytes];
			System.arraycopy(buffer,0,tmp,0,tmp.length);
			buffer = tmp;
			ByteArrayInputStream dataFromStream = new ByteArrayInputStream(buffer);
			GZIPInputStream gzip = new GZIPInputStream(dataFromStream);
			byte[] decodedData = readZIPFully(gzip);
			embedData(decodedData);
			zipMode = false;
			chunked = false;
			curStream = HttpURLConnection.getConnectionManager().createInputStream(con,cacheMgr,this,buf,pos,numRead-pos);
			if((contentLength > 0) && (bodyBytesRead == contentLength)) {
			    local_close();
			    curStream.markDone();
			}
			return curStream;
		    }
		    int workaround = 0;
		    if(temp != null && lastChunkLength > -1)
			workaround = lastChunkLength;
		    curStream = HttpURLConnection.getConnectionManager().createInputStream(con,cacheMgr,this,temp,0,workaround);
		}
		return curStream;
	    }
	    if(pos == buf.length){
		System.arraycopy( buf, startTokenPos, buf, 0, pos - startTokenPos );
		pos = buf.length - startTokenPos;
		startTokenPos = 0;
		numRead = pos;
	    }
	    int n = 0;
	    try{
		if(opened){
		    n = in.read(buf, numRead, buf.length - numRead);
		    if((n == -1) && (con.getRetry())){
			brokenCounter++;
			socket = con.createSocket(socket.getInetAddress(),socket.getPort());
			in = socket.getInputStream();
			out = socket.getOutputStream();
			con.writeHTTPRequest(out);
			n = in.read(buf,numRead,buf.length-numRead);
		    }
		}
	    }catch(IOException ex){
		System.out.println(ex);
		n = -1;
	    }
	    if( n <= 0 ){
		return null;
	    }
	    else
		numRead += n;
	    while ( pos < numRead && mode != 2 ){
		if( skipCRLFs ){
		    if( buf[pos] == 13 ){
			pos++;
		    }
		    if( pos < numRead && buf[pos] == 10 ){
			pos++;
		    }
		    if( pos < numRead ){
			skipCRLFs = false;
		    }
		    continue;
		}
		if( mode == 0 ){
		    try{
			parseStatusLine();
		    }catch(ProtocolException e){
		    }
		    continue;
		}
		
		if( mode == 1 ){
		    try{
			parseHeaderLine();
		    }catch(ProtocolException e){
			if(brokenStatuslineBuffer != null){
			    boolean mer = true;
			    while(mer) {
				for(int i=0;i<brokenStatuslineBuffer.length;i++){
				    if(brokenStatuslineBuffer[i] == 'H'){
					pos = pos + i; //back up to H in HTTP
					try {
					    parseStatusLine();
					}
					catch(ProtocolException pe) {
					    mer = false;
					}
				    }
				}
				brokenStatuslineBuffer = new byte[512];
				n = in.read(brokenStatuslineBuffer,0,512);
				if(n < 0)
				    mer = false;
			    }
			    // serve the raw data as an uncached html response
			    curCon.parseHeaderLine("Cache-Control:no-cache");
			    curCon.parseHeaderLine("Content-Type:text/html");
			    curStream = HttpURLConnection.getConnectionManager().createInputStream(con,cacheMgr,this,buf,0,numRead);     
			    return curStream;   
			}
		    }   
		} 
	    }
	}while(brokenCounter<=3);
	
	curCon.parseHeaderLine("Cache-Control:no-cache");
	curCon.parseHeaderLine("Content-Type:text/html");

	curStream = HttpURLConnection.getConnectionManager().createInputStream(con,cacheMgr,this,buf,0,numRead);    
	
	return curStream;
    }

    private int getContentLength(){
	int i = -1;
	String hval = curCon.getHeaderField("Content-Length");
	try{
	    i = Integer.parseInt(hval);
	}catch(Exception e){
	}
	return i;
    }

    private void printAStream(InputStream p, byte[] alreadyread,int length){
	int status = 0;
	byte[] someData = null;
	Vector alltheData = new Vector();
	while(status != -1) {
	    try{
		someData = new byte[1000000];
		status = p.read(someData,0,1000000);
		if(status != -1){
		    alltheData.addElement(new String(someData).trim());
		}
	    }catch(IOException e){
	    }
	}
    }

    private void parseStatusLine() throws ProtocolException{
	//parse Statusline 
	while ( pos < numRead && (buf[pos] != /* 'LF' */ 10  && buf[pos] != /* 'CR' */ 13)){
	    pos++;
	}
	if(pos < numRead){
	    try{
		String s = new String(buf,startTokenPos,pos-startTokenPos);
		curCon.parseStatusLine( s );
		if(has100(s))
		    continueMode = true;
	    }catch(ProtocolException e){
		brokenStatuslineBuffer = new byte [pos];
		System.arraycopy(buf,0,brokenStatuslineBuffer,0,pos);
		startTokenPos = pos;
		skipCRLFs = true;
		mode = 1;
		throw new ProtocolException("Status line parse failed.");
	    }
	    startTokenPos = pos;
	    skipCRLFs = true;
	    mode = 1;
	}
    }

    private boolean has100(String line){
	if(line.length()<10)
	    return false;
	int length = line.length();
	for(int i=0;i<length-2;i++){
	    if(line.charAt(i)=='1'){
		if(line.charAt(i+1)=='0' && line.charAt(i+2)=='0'){
		    return true;
		}
		else{
		    i=i+2;
		}
	    }
	}
	return false;
    }

  private void parseHeaderLine() throws ProtocolException{
    //parse Headerlines 
    boolean lineEnded = false;

    if(continueMode){
	posStore = pos;
    }

    while(pos < numRead){
	byte c = buf[pos];
	if(lineEnded){
	    if(c == /* ' ' */ 32 || c == /* 'HTAB' */ 9) {
		lineEnded = false;
	    }
	    else{
		if(c == /* 'CR' */ 13){
		    pos = pos + 2;
		    mode = 2;
		    if(continueMode) {
			mode = 0;
			continueMode = false;
		    }
		    bodyStartsAt = pos;
		    break;
		}
		else if(c == /* 'LF' */ 10){
		    pos = pos + 1;
		    mode = 2;
		    if(continueMode) {
			mode = 0;
			continueMode = false;
		    }
		    bodyStartsAt = pos;
		    break;
		}//CORRECT: Only LF's
		else{
		    pos--;
		    break; 
		}//header line fully read
	    }
	}
    
	if(c == /* 'LF' */ 10) lineEnded = true;
	pos++;
	
	if(pos == numRead-1 ) { //read more data before reaching the end of the buffered data
	    int byteCount = -1;
	    try{
		
		byteCount = in.read(buf,numRead,buf.length-numRead);
	    }catch(IOException e){
	    }
	    if(byteCount >0) {
		numRead += byteCount;
	    }
	}    
    }//while loop ends
    if(continueMode && pos == posStore + 1){ //last line was empty
	pos = pos + 1;
	mode = 0;
	continueMode = false;
    }
    if(pos <= numRead){
	boolean parsedOk = curCon.parseHeaderLine(new String(buf,startTokenPos,pos-startTokenPos));
	if(!parsedOk){
	    brokenHeaderLineBuffer = new byte[pos-startTokenPos];
	    System.arraycopy(buf,startTokenPos,brokenHeaderLineBuffer,0,pos-startTokenPos);
	    startTokenPos = pos;
	    if(mode == 2)
		skipCRLFs = false;
	    else
		skipCRLFs = true;
	    throw new ProtocolException("Header line parse failed.");
	}
	startTokenPos = pos;
	if(mode == 2){
	    skipCRLFs = false;
	}
	else{
	    skipCRLFs = true;
	}
    }  
  }

    private byte[] readZIPFully(GZIPInputStream gis){
	byte[] readBuffer = new byte[session.READBUFFERSIZE];
	int bytesRead = 100;
	int totalRead = 0;
	int zeroCount = 0;
	while((bytesRead >= 0) && (zeroCount < 2)) {
	    if(readBuffer.length - totalRead == 0) {
		byte[] tmp = new byte[readBuffer.length * 2];
		System.arraycopy(readBuffer,0,tmp,0,readBuffer.length);
		readBuffer = tmp;
	    }
	    try {
		bytesRead = gis.read(readBuffer,totalRead,readBuffer.length-totalRead);
	    }
	    catch(Throwable t) {
		zeroCount = 2;
	    }
	    if(bytesRead > 0) {
		totalRead += bytesRead;
	    }
	    else {
		if(bytesRead == 0) {
		    zeroCount++;
		}
	    }
	}
	byte[] tmp = new byte[totalRead];
	System.arraycopy(readBuffer,0,tmp,0,totalRead);
	return tmp;
    }

    private void embedData(byte[] data) {
	buf = data;
	contentLength = data.length;
	bodyBytesRead = data.length;
	pos = 0;
	numRead = data.length;
    }

    private byte[] readNBytes(InputStream inStream, int bytesToRead) {
	byte[] readBuffer = new byte[Math.max(0, Math.min(bytesToRead, session.READBUFFERSIZE))];
	int bytesRead = 0;
	int totalRead = 0;
	int zeroCount = 0;
	while((bytesRead >= 0) && (totalRead < bytesToRead) && (zeroCount < 2)) {
	    if(readBuffer.length - totalRead == 0) {
		long grown = Math.max((long)readBuffer.length * 2, 1L);
		byte[] tmp = new byte[(int)Math.min(grown, bytesToRead)];
		System.arraycopy(readBuffer,0,tmp,0,readBuffer.length);
		readBuffer = tmp;
	    }
	    try {
		int bytesLeft = Math.min(bytesToRead - totalRead, readBuffer.length - totalRead);
		bytesRead = inStream.read(readBuffer,totalRead,bytesLeft);
	    }
	    catch(Throwable t) {
		Debug.trace("ice.net.PersistentConnection: " + t);
		bytesRead = -1;
	    }
	    if(bytesRead > 0) {
		totalRead += bytesRead;
	    }
	    else {
		if(bytesRead == 0) {
		    zeroCount++;
		}
	    }
	}
	byte[] tmp = new byte[totalRead];
	System.arraycopy(readBuffer,0,tmp,0,totalRead);
	return tmp;
    }

    private void dumpBufferToFile(byte[] buffer,int index,int length,String s) {
	if(s == null) {
	    s = new String(this.toString());
	}
	try {
	    System.out.println("Trying to log to " + s);
	    FileOutputStream fos = new FileOutputStream(s);
	    fos.write(buffer,index,length);
	}
	catch(Throwable t) {
	    System.out.println("Error during logging: " +t);
	}
    }

}
