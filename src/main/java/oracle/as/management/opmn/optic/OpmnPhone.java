package oracle.as.management.opmn.optic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import oracle.as.management.opmn.ezxml.XMLElem;
import oracle.as.management.opmn.ezxml.XMLException;
import oracle.as.util.FileUtil;

/**
 * A OpmnPhone represents a connection to OPMN over its XML interface.  Requests 
 * to OPMN are sent over the connection, a response is read and returned to the
 * caller. Failed requests are retried, and for local connections the
 * port is looked up again in opmn.xml.
 *
 */
public final class OpmnPhone
{
    // constant data used in request construction/send/recv

    private static final char[] standardRequestHeaders = 
          ("POST /connect HTTP/1.1\r\n"
        + "Content-Length: 0\r\n"
          + "OPMNtype: pm\r\n").toCharArray();

    /**
     * Sent only for local connections, followed by the contents of the .formfactor file and a
     * CRLF.
     */
    private static final char[] formFactorHeader = 
          ("FormFactor: ").toCharArray();

    /**
     * The request string is the rest of this header line and the body stays empty, which matches
     * the Content-Length: 0 header above.
     */
    private static final char[] opmnRequestHeader =
          ("OPMNrequest: ").toCharArray();

    /**
     * Up to this many further attempts after a failed call. RETRY_SLEEP is waited before each
     * attempt except the first.
     */
    private static final int RETRY_COUNT = 2;
    private static final long RETRY_SLEEP = 500L; /* 500ms */

    // 15000 milliseconds connect timeout to OPMN's notification server
    private static final int OPMN_CONNECT_TIMEOUT = 15000;  

    /**
     * The first read takes at most this many chars, and every response header must arrive within
     * it. A blank line that arrives in a later read makes the header parse fail.
     */
    private static final int OPMN_RESPONSE_HDR_SIZE = 512;

    // minimum OPMN response status line length, e.g. "HTTP/1.1 200"
    private static final int OPMN_MIN_STATUS_LEN = 12; 

    /**
     * States of the header scanner in receiveResponse: MIDDLE is inside a line, RSEEN follows a
     * CR, NSEEN follows a CRLF, and DONE follows the empty line.
     */
    private static final int MIDDLE = 1;
    private static final int RSEEN = 2;
    private static final int NSEEN = 3;
    private static final int DONE = 4;

    // variable data used for request construction/send/receipt

    private String formFactorPath = null;
    /**
     * Contents of the .formfactor file; these must be loaded before constructHeaders runs for a
     * local connection.
     */
    private char[] formFactor;

    private String opmnHost;
    private int opmnPort;
    private OpmnHostPort opmnType;
    private String opmnWallet = null;
    private String opmnWalletPassword = null;
    /**
     * Resolved once in initSocketAndHeader, then reused for every call until inited is cleared.
     */
    private InetSocketAddress opmnSockAddr;
    private char[] sendBuf = new char[1024];
    private int sendBufLen = 0;
    /**
     * Index in sendBuf just past "OPMNrequest: ". Each call writes its request from here and keeps
     * the headers before it.
     */
    private int sendBufQueryStartPos = 0;

    // Important to know whether to consult the opmn.xml file after shutdowns
    // and reloads.  We only do this for "self" OpmnPhones (no point for remote
    // ones)
    private boolean isLocalConnection = false;
    private String  oracleInstance = null;

    // Set to true after a successful OPMN connection and false otherwise.
    private boolean connectionIsValid = true;

    // True after the socket address and request headers are built
    private boolean inited = false;

    
    /**
     * Builds a phone to localhost whose port and form factor are read from files under the
     * instance directory. Both are read again after a failed call.
     */
    public static OpmnPhone getLocalOpmnPhone(String oracleInstance) 
        throws OpticBadXMLConfigException, OpticBadConnectException
    {
        // Read first, so a missing or bad opmn.xml fails before any phone is built.
        int opmnPort = getPortFromOpmnXml(oracleInstance);
        
        OpmnPhone phone = new OpmnPhone("localhost", opmnPort);
        phone.setLocalInstance(oracleInstance);
        phone.refreshFormFactor();
        return phone;
    }

    /**
     * Makes this the local phone of the instance: it sends the instance's form factor and re-reads
     * the port after a failure.
     */
    private void setLocalInstance(String oracleInstance)
    {
        File oracleInstanceFile = new File(oracleInstance);
        File formFactorFile = FileUtil.concatNames(oracleInstanceFile,
                                                   "config", "OPMN",
                                                   "opmn", ".formfactor");
        
        setFormFactorPath(formFactorFile.toString());
        // Must be set before refreshFormFactor, which does nothing for non-local phones.
        isLocalConnection = true;
        this.oracleInstance = oracleInstance;
    }

    
    /**
     * A remote phone sends no FormFactor header and never re-reads configuration after a failure.
     */
    public static OpmnPhone getRemoteOpmnPhone(String opmnHost, int opmnPort )
    {
        return new OpmnPhone(opmnHost, opmnPort);
    }

    
    public static OpmnPhone getRemoteOpmnPhone(String opmnHost, int opmnPort,  
                                               String opmnWallet,
                                               String opmnWalletPassword)
    {
        OpmnPhone phone = new OpmnPhone(opmnHost, opmnPort);
        // A non-null wallet makes dialOpmn use an SSL socket.
        phone.setWalletInfo(opmnWallet, opmnWalletPassword);
        return phone;
    }

    // Implementation



    private OpmnPhone(String opmnHost, int opmnPort)
    {
        this.opmnHost = opmnHost;
        this.opmnPort = opmnPort;
    }

    private void setWalletInfo(String opmnWallet, String opmnWalletPassword)
    {
        this.opmnWallet = opmnWallet;
        this.opmnWalletPassword = opmnWalletPassword;
    }

    private void setFormFactorPath(String formFactorPath)
    {
        this.formFactorPath = formFactorPath;
    }


    /**
     * Constructor - used to create an instance of an OpmnPhone 
     * (connection to an opmn process).
     * 
     * @param type - the OPMN role
     * @param oracleHome - not used; the oracle.instance system property
     * is read instead.
     */
    public OpmnPhone(OpmnHostPort type, String oracleHome)
    {
        this(null, 0, type, oracleHome);
    }

    /**
     * Constructor - use this version specifying OPMN host and port to create an
     * instance of an OpmnPhone (connection to an OPMN process) for a remote OPMN.
     * 
     * @param host - full host name or IP of the remote OPMN instance
     * @param port - port number of the remote OPMN instance
     * @param type - the OPMN role
     * @param oracleHome - not used; the oracle.instance system property
     * is read instead.
     */
    public OpmnPhone(String host, int port, OpmnHostPort type, String oracleHome)
    {
        this(host, port, type, oracleHome, null, null);
    }

    /**
     * Constructor - use this version to pass in an OPMN host name or IP and
     * port number to create an instance of an OpmnPhone (connection to an 
     * OPMN process) for a remote OPMN.  Note, this version allows you to 
     * specify the location of your wallet containing your SSL 
     * credentials and the password to access it.
     * 
     * @param host - full host name or IP of the remote OPMN instance
     * @param port - port number of the remote OPMN instance
     * @param type - the OPMN role
     * @param oracleHome - not used; the oracle.instance system property
     * is read instead.
     * @param opmnWallet - the path to the SSL wallet, or null for a
     * plain connection.
     * @param opmnWalletPassword - the password to get access to the wallet.
     */
    public OpmnPhone(String host, int port, OpmnHostPort type, String oracleHome,
                        String opmnWallet, String opmnWalletPassword) 
    {
        this.opmnHost = host;
        this.opmnPort = port;
        this.opmnType = type;
        this.opmnWallet = opmnWallet;
        this.opmnWalletPassword = opmnWalletPassword;
        this.oracleInstance = System.getProperty("oracle.instance");
        // With no host, this is the local phone of that instance. Left invalid, so the first call
        // reads its port and form factor, as refreshConnectionInfo does after a failure.
        if (host == null && oracleInstance != null)
        {
            this.opmnHost = "localhost";
            setLocalInstance(oracleInstance);
            connectionIsValid = false;
        }
    }
    
    /**
     * Sends one request and returns the response content. If a call fails while the connection is
     * marked valid, the connection is marked invalid and requestRetry re-enters this method. The
     * invalid flag stops those nested calls from retrying again. If no attempt succeeds, the first
     * exception is thrown.
     */
    synchronized CharBuf request(String request)
            throws OpticBadConnectException
    {

        CharBuf response = null;
        
        try
        {
            response = makePhoneCall(request);
        }
        catch (OpticBadConnectException ex)
        {
            //
            // See if we can retry the operation (but not for shutdown/reload)
            //
            if (connectionIsValid)
            {
                // Cleared before retrying so that getSocketForCall re-reads opmn.xml for local
                // phones and nested calls do not start their own retries.
                connectionIsValid = false;
                response = requestRetry(request);
            }
            // 
            // Just throw the original exception if all retries failed.
            //
            if (response == null)
                throw ex;
        }
            
        // successfully received response
        connectionIsValid = true;
        return response;
    }


    /**
     * Dials, sends the request, reads the whole response and closes the socket.
     */
    private CharBuf makePhoneCall(String request)
                 throws OpticBadConnectException
    {

        Writer sockWriter = null;
        Reader sockReader = null;
        CharBuf response = null;

        Socket sock = getSocketForCall(request);

        try
        {
            // open a writer and reader on the socket
            sockWriter = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
            sockReader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
        }
        catch (IOException ex)
        {
            // ignoreEx is true so that a close failure cannot replace the exception being
            // reported.
            sockClose(sock, sockWriter, sockReader, true);
            throw new OpticBadConnectException("Error connecting to OPMN: "
                                               + ex.getMessage(), ex);
        }

        //
        // Call OPMN and receive the response into a character buffer
        //
        try
        {
            // send request to OPMN
            sendRequest(sockWriter, sendBuf, sendBufLen);
            // receive OPMN response 
            response = receiveResponse(sockReader);
        }
        catch (OpticBadConnectException ex1)
        {
            // close the channel
            sockClose(sock, sockWriter, sockReader, true);
            throw ex1;
        }

        // close the channel
        sockClose(sock, sockWriter, sockReader, false);

        // successfully received response
        connectionIsValid = true;
        return response;
    }


    /**
     * Sends the request but leaves the response unread. The caller gets the socket's raw input
     * stream, starting with the status line and headers, and closing that stream also closes the
     * socket. No retry is done here.
     */
    synchronized InputStream startPhoneCall(String request)
                             throws OpticBadConnectException
    {

        Writer sockWriter = null;

        Socket sock = getSocketForCall(request);

        try
        {
            // open a writer on the socket
            sockWriter = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
        }
        catch (IOException ex)
        {
            sockClose(sock, sockWriter, null, true);
            throw new OpticBadConnectException("Error connecting to OPMN: "
                                               + ex.getMessage(), ex);
        }

        //
        // Call OPMN and start receiving the response through the input stream
        //
        try
        {
            // send request to OPMN
            sendRequest(sockWriter, sendBuf, sendBufLen);
        }
        catch (OpticBadConnectException ex1)
        {
            // close the channel
            sockClose(sock, sockWriter, null, true);
            throw ex1;
        }


        // Get the input stream from which the caller reads the response
        InputStream input;
        try
        {
            // The writer is left open, because closing it would also close the socket.
            input = sock.getInputStream();
        }
        catch (IOException ex)
        {
            // close the channel
            sockClose(sock, sockWriter, null, true);
            throw new OpticBadConnectException("Error connecting to OPMN: "
                                               + ex.getMessage(), ex);
        }

        // request sent successfully
        connectionIsValid = true;
        return input;
    }


    /**
     * refreshConnectionInfo runs first because it may change the port and clear inited. The
     * headers and address are then rebuilt before the request is appended.
     */
    private Socket getSocketForCall(String request)
            throws OpticBadConnectException
     {

        // if required, find current OPMN info and port
        refreshConnectionInfo();

        // if required, create socket/addr and build request headers
        if (!inited)
        {
            initSocketAndHeader();
            inited = true;
        }

        // append request to the headers and dial OPMN

        constructRequest(request);
        return dialOpmn();
    }


    /**
     * Shutdown and reload requests are never retried. Returning null makes request() rethrow its
     * original exception.
     */
    private CharBuf requestRetry(String request)
    {

        CharBuf cb = null;
      
        if (request.indexOf("/shutdown") != -1 ||
            request.indexOf("/reload") != -1)
        {
            return null;
        }

        // Retry requests that fail, requests that are for shutdown should
        // not be retried.
        for (long retrycnt = 0; 
                   retrycnt < RETRY_COUNT && cb == null; 
                   retrycnt++)
        {
            if (retrycnt > 0)
                try { Thread.sleep(RETRY_SLEEP); } 
                catch (Exception ex) { /* ignored */ }
            // Re-enters request() with connectionIsValid false. This nested call re-reads local
            // config but does not retry on its own.
            try { cb = request(request); }
             catch (OpticException oex) { cb = null; }
        }

        return cb;
    }


 
   /**
     * Closes the given socket, writer, reader
     */

    private void sockClose(Socket s, 
                           Writer w, 
                           Reader r, 
                           boolean ignoreEx) throws OpticBadConnectException
    {

        // Closes the writer, then the reader, then the socket. With ignoreEx false, which this
        // class uses only after a successful exchange, a close failure is thrown and the
        // response already read is not returned.
        try 
        {
            if (w != null)
                w.close();
            if (r != null)
                r.close();
            if (s != null)
                s.close();
        }
        catch (IOException ex) 
        {
            if (!ignoreEx)
                throw new OpticBadConnectException("Error closing client connection to OPMN: " + ex.getMessage(), ex);
        }

    }
    

    /**
     * Does work only after a failure. A local phone re-reads .formfactor and the opmn.xml port and
     * forces the header and address to be rebuilt. A remote phone dials the same host and port
     * again.
     */
    private void refreshConnectionInfo()
                 throws OpticBadConnectException
    {
        //
        // If we already know the connection info, do nothing
        // 
        if (connectionIsValid)
            return;

        //
        // If this is a remote connection, there is nothing to do.
        // Application should deal with changing ports.
        //
        if (!isLocalConnection)
            return;

        //
        // Parse the opmn.xml file to get the port
        // 
        try
        {
            refreshFormFactor();
            opmnPort = getPortFromOpmnXml(oracleInstance);
            // Forces initSocketAndHeader on the next call so that the new port and form factor are
            // used.
            inited = false;
        }
        catch (OpticBadXMLConfigException ex)
        {
            throw new OpticBadConnectException("Error parsing opmn.xml: ", ex);
        }

    }

    
    /**
     * Must run again whenever the port or formFactor changes, since both are copied into sendBuf
     * or the address here.
     */
    private void initSocketAndHeader()
                 throws OpticBadConnectException
    {
        // reset send buffer using new/known port
        sendBufLen = 0;
        // construct appropriate request headers
        constructHeaders();
        // construct new socket addr
        try
        {
            // Resolves the host now. A null host or a port outside 0..65535 throws
            // IllegalArgumentException, which is reported below as a connect failure.
            opmnSockAddr =  new InetSocketAddress(opmnHost, opmnPort);
        }
        catch (Exception ex)
        {
            throw new OpticBadConnectException("Unable to create socket for host:port " + 
                                               opmnHost + ":" + opmnPort + ".  Reason: " + ex.getMessage(), ex);
        }
    }

    
    /**
     * Reads the notification-server port from opmn.xml under the instance directory.
     */
    private static int getPortFromOpmnXml(String oracleInstance)
                       throws OpticBadXMLConfigException
    {
        // build the path to the opmn.xml file
        File oracleInstanceFile = new File(oracleInstance);
        File opmnXml = FileUtil.concatNames(oracleInstanceFile,
                                                   "config", "OPMN",
                                                   "opmn", "opmn.xml");

        // Parse the opmn.xml file to get the port
        XMLElem configuration = parseConf(opmnXml.toString());
        return parsePort(configuration);
    }

    
    private void refreshFormFactor()
                 throws OpticBadXMLConfigException
    {
        // load the form factor for local connections
        if (isLocalConnection)
        {
            File formFactorFile = new File(formFactorPath);
            // load form factor
            formFactor = new char[(int)formFactorFile.length()];
            try (FileReader reader = new FileReader(formFactorFile))
            {
                reader.read(formFactor, 0, formFactor.length);
            }
            catch (IOException ioe)
            {
                throw new OpticBadXMLConfigException("Error reading formFactorFile: " + formFactorPath + " (" + ioe.getMessage() + ")", ioe);                
            }
        }
    }

    
    // construct all headers like "POST /connect HTTP/1.1"
    private void constructHeaders()
    {
        // Lays out sendBuf as follows: the standard headers; for local phones, "FormFactor: <form
        // factor>" plus a CRLF; then "OPMNrequest: ". constructRequest later appends the request
        // itself.
        int pos = 0;
        int srclen = standardRequestHeaders.length;

        // standard headers
        System.arraycopy(standardRequestHeaders, 0, 
                         sendBuf, pos , srclen);
        pos += srclen;

        if (isLocalConnection)
        {
            // form factor header
            srclen = formFactorHeader.length;
            System.arraycopy(formFactorHeader, 0, sendBuf, pos, srclen);
            pos += srclen;
            
            // actual form factor
            srclen = formFactor.length;
            System.arraycopy(formFactor, 0, sendBuf, pos, srclen);
            pos += srclen;

            // terminate the form factor header line
            sendBuf[pos++] = '\r';
            sendBuf[pos++] = '\n';
        }
            

        // opmn request header
        srclen = opmnRequestHeader.length;
        System.arraycopy(opmnRequestHeader, 0, sendBuf, pos, srclen);
        pos += srclen;

        sendBufQueryStartPos = pos;

    }

    
    // append request to current headers
    private void constructRequest(String request)
    {

        //
        // Add the query
        //
        char[] queryBuf = request.toCharArray();
        int srclen = queryBuf.length;
        int pos = sendBufQueryStartPos;
        int buflen = sendBuf.length;
        // Leaves room for the query, the four chars of CRLFCRLF and one spare char. For example,
        // headers ending at 80 plus a 30-char request need 115.
        int totallen = srclen + pos + 5;

        // grow the buffer if required
        if (buflen < totallen)
        {
            // Only the headers, the first pos chars, are carried over. The buffer grows but never
            // shrinks.
            char[] tmpBuf = sendBuf;
            sendBuf = new char[totallen];
            System.arraycopy(tmpBuf, 0, sendBuf, 0, pos);
        }

        System.arraycopy(queryBuf, 0, sendBuf, pos, srclen);
        pos += srclen;

        //
        // Terminate the request buffer
        //
        sendBuf[pos++] = '\r';
        // The second CRLF ends the header block; no body follows.
        sendBuf[pos++] = '\n';
        sendBuf[pos++] = '\r';
        sendBuf[pos++] = '\n';

        sendBufLen = pos;
    }


    private Socket dialOpmn()
                   throws OpticBadConnectException
    {

        Socket sock;
        
        // SSL sockets come from OpmnSSL. The connect timeout below applies only to plain sockets.
        if (opmnWallet != null)
        {
            sock = OpmnSSL.getSecureSocket(opmnWallet,
                                           opmnWalletPassword,
                                           opmnSockAddr);
        }

        else  
        {
            try {
                sock = new Socket();
                sock.connect(opmnSockAddr, OPMN_CONNECT_TIMEOUT);
            } catch (SocketTimeoutException ex1) {
                throw new OpticBadConnectException("Timed out ("
                        + OPMN_CONNECT_TIMEOUT
                        + " ms) connecting to OPMN at host "
                        + opmnSockAddr.getHostName()
                        + " and port "
                        + opmnSockAddr.getPort(), ex1);
            } catch (IOException ex1) {
                throw new OpticBadConnectException("Error connecting to OPMN at host "
                        + opmnSockAddr.getHostName()
                        + " and port "
                        + opmnSockAddr.getPort()
                        + "(is it running?): " + ex1.getMessage(), ex1);
            }
        }

        return sock;
        
    }

    private void sendRequest(Writer sockWriter, char[] reqBuf, int reqBufLen) 
                    throws OpticBadConnectException
    {
        try
        {
            sockWriter.write(reqBuf, 0, reqBufLen);
        }
        catch (IOException ex1)
        {
            throw new OpticBadConnectException("Error sending request to OPMN", ex1);
        }
        try
        {
            sockWriter.flush();
        }
        catch (IOException ex1)
        {
            throw new OpticBadConnectException("Error flushing write connection to OPMN", ex1);
        }
    }

    /**
     * Starts at OPMN_RESPONSE_HDR_SIZE and only ever grows, to the largest content seen so far. It
     * sizes each new response CharBuf, so later responses seldom need to grow it.
     */
    private int contentLenMax = OPMN_RESPONSE_HDR_SIZE;

    /**
     * Reads the status line and headers in one read, then Content-Length chars of content. Returns
     * a CharBuf holding only the content, starting at index 0. Lengths count chars decoded with
     * the platform default charset, not bytes.
     */
    private CharBuf receiveResponse(Reader sockReader) 
                    throws OpticBadConnectException
    {

        CharBuf respBuf = new CharBuf(contentLenMax);

        // read in "OPMN response headers" 
        int nb;
        try
        {
            // A single read; headers split across several reads are not reassembled.
            nb = sockReader.read(respBuf.buf, 0, OPMN_RESPONSE_HDR_SIZE);
        }
        catch (IOException ex)
        {
            throw new OpticBadConnectException("Error while reading OPMN response headers: " + ex.getMessage(), ex);
        }

        // advance the end of the buffer by however many bytes were read
        respBuf.advance(nb);
      
        // This check also catches -1 at end of stream.
        if (nb < OPMN_MIN_STATUS_LEN)
        {
            throw new OpticBadConnectException("Too few bytes (" + nb + ") received from OPMN response");
        }

        // The status code is chars 9-11. In "HTTP/1.1 200", the code follows the 9 chars "HTTP/1.1
        // ". Only its numeric form is checked, not its value.
        String statStr = new String(respBuf.buf, 9, 3);
        try
        {
            Integer.parseInt(statStr);
        }
        catch (NumberFormatException ex)
        {
            throw new OpticBadConnectException("Bad response code obtained from OPMN: "+ statStr);
        }

        //
        // Process response headers get:
        //   ContentLength
        //   position of start of response content
        //
        int state = MIDDLE;
        // lineStart == colonPos means no colon has been seen yet on the current line, so a status
        // line without a colon is passed over.
        int lineStart = 0;  // start of a response header line
        int colonPos = 0;

        int contentLen = 0; // When there is no Content-Length we assume zero
        int hdrEndPos = 0;

        // start looking for response headers right after status code
        int i = OPMN_MIN_STATUS_LEN;

        // Scanning starts at index 12, just after the status code.
        for (; i < nb && state != DONE; i++)
        {
           
            switch (state) 
            {

                case MIDDLE: // waiting for a newline

                    if (respBuf.buf[i] == '\r') // EOL seen
                    {
                        state = RSEEN;
                       
                        // The value is taken from two chars past the colon, so exactly one space
                        // after the colon is assumed, and it must be non-empty. For example,
                        // "Content-Length: 42" gives a 14-char name and the value "42".
                        if (colonPos != lineStart &&  // have we seen a colon?
                            (colonPos + 2) < i)       // Is it not followed by blank line?
                        {

                            // pick up Content-Length header
                            String hdrNam = new String(respBuf.buf, 
                                                       lineStart, 
                                                       colonPos - lineStart);
                            String hdrVal = new String(respBuf.buf, 
                                                       colonPos + 2, 
                                                       i - (colonPos + 2));
                            // The name match is case-sensitive; all other headers are ignored.
                            if (hdrNam.equals("Content-Length"))
                            {
                                try
                                {
                                    contentLen = Integer.parseInt(hdrVal);
                                    if (contentLen < 0)
                                    {
                                        throw new OpticBadConnectException("Bad Content-Length value from opmn: " + hdrVal);
                                    }
                                }
                                catch (NumberFormatException ex)
                                {
                                    throw new OpticBadConnectException("Bad Content-Length value from opmn: " + hdrVal);
                                }

                            }
                        }
                        // else, this is not an id: value pair line; ignore
                    }
                    // else if this is a colon and its our first one in this line
                    else if (respBuf.buf[i] == ':' && colonPos == lineStart) 
                    {
                        colonPos = i;
                    }
                break;

                case RSEEN:  // CR seen, expecting LF

                    if (respBuf.buf[i] == '\n')  // EOL seen
                    {
                        state = NSEEN;
                    }
                    // else go back to MIDDLE
                    else 
                    {
                        state = MIDDLE;
                    }
                break;

                case NSEEN:  // CRLF seen, a further CRLF ends the headers

                    // The empty line must be complete within this read. If a CR is the last char
                    // read, the state never reaches DONE and the check below fails.
                    if (respBuf.buf[i] == '\r'
                        && (i + 1) < nb
                        && respBuf.buf[i + 1] == '\n')
                    {
                        state = DONE;
                        // hdrEndPos points to where the content starts
                        hdrEndPos = i + 2;
                    }
                    else // may be start of line again
                    {
                        // i is the first char of the next header line.
                        lineStart = colonPos = i;
                        state = MIDDLE;
                    }
                break;	
            } // switch
        } // for

        if (state != DONE)
        {
            throw new OpticBadConnectException("Error parsing OPMN response headers (bad/incomplete)");
        }

        // if its an empty content, setUsed to 0. Leaves the buffer at beginning
        if (contentLen == 0)
        {
          // Any chars that follow the headers are dropped.
          respBuf.setUsed(0);
          return respBuf;
        }

        // bytesGot is the number of bytes that signify response content (ie not headers)
        int bytesGot = nb - hdrEndPos;
        // bytesWant is the number we have yet to read
        int bytesWant = contentLen - bytesGot;

        // prepare the response buffer for the content read
        System.arraycopy(respBuf.buf, hdrEndPos, respBuf.buf, 0, bytesGot);
        // For example, nb 300, headers ending at 120 and Content-Length 1000 give 180 chars
        // already held, moved to index 0 (overlapping arraycopy is allowed), with 820 still
        // wanted.
        respBuf.setUsed(bytesGot);

        while (bytesWant > 0)
        {
            // grow the buffer as content arrives
            int room = respBuf.buf.length - bytesGot;
            if (room <= 0)
            {
                // Asks for no more than is still wanted, and otherwise for the larger of 512 and
                // the amount already held. For example, 1024 held with 5000 wanted asks for 1024.
                respBuf.reserve(Math.min(bytesWant,
                                         Math.max(bytesGot, OPMN_RESPONSE_HDR_SIZE)));
                room = respBuf.buf.length - bytesGot;
            }
            
            try
            {
                nb = sockReader.read(respBuf.buf, bytesGot, Math.min(bytesWant, room));
            }
            catch (IOException ex)
            {
                throw new OpticBadConnectException("Error reading OPMN response content", ex);
            }

            // End of stream before Content-Length is reached ends the loop, and the shorter
            // content is returned without an error.
            if (nb == -1)
                break;

            bytesGot += nb;
            bytesWant -= nb;
            respBuf.advance(nb);
        }

        /* record maximum content length received from OPMN so that future
         * calls allocate a large enough CharBuf up front.
         */
        if (contentLenMax < bytesGot)
        {
            contentLenMax = bytesGot;
        }
      
        // respBuf.buf starts at 0 contains the complete response content
        return respBuf;
    }


    /**
     * Gets the host of the OPMN instance to which this is connected.
     */
    public String getHost()
    {
        return opmnHost;
    }

    /**
     * Gets port of the OPMN instance to which this is connected.
     */
    public int getPort()
        throws OpticBadConnectException
    {
        return opmnPort;
    }

    /**
     * Gets the type of the OPMN instance to which this is connected.
     */
    public OpmnHostPort getType()
    {
        return opmnType;
    }


    /**
     * Parse opmn.xml file given as filename in path
     */
    private static XMLElem parseConf(String path)
                    throws OpticBadXMLConfigException
    {
        File opmnConf = new File(path);
        // Sized from the file length in bytes. readlen, the number of chars actually read, is what
        // gets parsed.
        char[] buf = new char[(int) opmnConf.length()];
        int readlen = 0;
    
        try (Reader reader = new BufferedReader(new FileReader(opmnConf)))
        {
            readlen = reader.read(buf, 0, buf.length);		
        }
        catch (IOException ioe)
        {
            String errorString = "Error reading opmn.xml\n" + "Message:{" + ioe.getMessage()
                  + "}\n" + "Filename:{" + path + "}\n";
            throw new OpticBadXMLConfigException(errorString, ioe);
        }

        XMLElem confElem = new XMLElem();
        try
        {
            confElem.parse(buf, readlen);
        }
        catch (XMLException e)
        {
            String errorString = "Error parsing opmn.xml\n" + "Message:{" + e.getMessage()
                    + "}\n" + "Filename:{" + path + "}\n";
            throw new OpticBadXMLConfigException(errorString, e);
        }
        return confElem;
    }

    /**
     * Run through xml until finding port we need
     */
    private static int parsePort(XMLElem e)
                   throws OpticBadXMLConfigException
    {

        XMLElem elem;
        // The path is root, then notification-server, then port, taking the first of each by name.
        // The port number is the value of the local attribute.
        elem = e.getFirstChild("notification-server");
        if (elem == null)
        {
            throw new  OpticBadXMLConfigException("Error parsing opmn.xml " +
                                                  "to get port: could not " +
                                                  "find <notification-server> element");
        }
        // look for the <port> element within <notification-server>
        elem = elem.getFirstChild("port");
        if (elem == null)
        {
            throw new  OpticBadXMLConfigException("Error parsing opmn.xml " +
                                                  "to get port: could not " +
                                                  "find <port> element within " +
                                                  "<notification-server>");
        }
        // the port is taken from the "local" attribute of <port>
        String portStr = elem.getAttribute("local");
        if (portStr == null)
        {
            throw new  OpticBadXMLConfigException("Error parsing opmn.xml " +
                                                  "to get local port: could not " +
                                                  "find request attribute within " +
                                                  "<port> element");
        }

        int port;
        try
        {
            // No range check is done here. An out-of-range port is rejected later, when
            // InetSocketAddress is built.
            port = Integer.parseInt(portStr);
        }
        catch (NumberFormatException nfe)
        {
            throw new  OpticBadXMLConfigException("Error parsing opmn.xml " +
                                                  "to get local port: "
                                                  + portStr + ".  Invalid port number configured");
        }

        return port;
    }
}
