package ro.soldetix.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.tls.exception.ClientAuthException;
import ro.soldetix.tls.exception.ClientCertificateMismatchException;
import ro.soldetix.tls.exception.ConfigurationException;
import ro.soldetix.tls.exception.ConnectionDroppedException;
import ro.soldetix.tls.exception.CertificateMismatchException;
import ro.soldetix.tls.exception.OutputException;
import ro.soldetix.tls.exception.ProtocolException;
import ro.soldetix.tls.exception.ResponseException;
import ro.soldetix.tls.util.ExceptionUtils;
import ro.soldetix.tls.util.KeyStoreUtils;
import ro.soldetix.tls.util.StatusListener;

/**
 * Ensures secure communication with a server and handles messages in a string
 * format.
 * <p>
 * It handles secure communication with a server using a connection type
 * (TLS or SSL). The server certificate is validated against a configured
 * trusted certificate. If a client key store is given, it is used to send a
 * client certificate for authentication.
 * </p>
 * <p>
 * It sends and receives messages in a String format to/from the server.
 * <br/> For both sending and receiving, the character(s) used as 
 * a separator must be recognized by the communication end: the receiver will
 * not try to parse the received data - therefore, it will not recognize 
 * any separators in the received string(s).
 * </p>
 */
public class SslSocketClient {

    /**
     * The alias for the test certificate.
     */
    private static final String TEST_ALIAS = "test_cert_alias";

    /**
     * Constant for the default size of the buffer used when receiving
     * messages from the server.
     */
    private static final int DEFAULT_BUFFER_SIZE = 512;

    /**
     * The list of protocols supported
     */
    public enum ProtocolType {
        /**
         * The constant name is passed as is to SSLContext.getInstance as the protocol name.
         */
        SSL, TLS
    }

    /**
     * The character encoding used to send and receive data.
     */
    public enum Encoding {
        DEFAULT("System Default"),
        US_ASCII("US-ASCII"),
        ISO_8859_1("ISO-8859-1"),
        UTF8("UTF-8"),
        UTF_16("UTF-16"),
        UTF_16BE("UTF-16BE"),
        UTF_16LE("UTF-16LE");

        private String name;

        private Encoding(String name) {
            this.name = name;
        }

        /**
         * Returns the display name. For all constants except DEFAULT this is a valid charset name;
         * DEFAULT is never passed to Charset.forName.
         */
        public String toString() {
            return name;
        }
    }

    /**
     * The name of the server to connect to.
     */
    private String host = null;

    /**
     * The server port.
     */
    private int port = 0;

    /**
     * The trusted certificate used for the server authentication.
     */
    private Certificate trustCertificate = null;

    /**
     * The key store to be used when sending a client certificate for
     * authentication.
     */
    private KeyStore clientKeyStore = null;

    /**
     * The alias for the key pair entry from the keystore to be used when sending
     * a client certificate for authentication.
     */
    private String clientAlias = null;

    /**
     * The password used to protect the client keystore and / or the private key
     * used in client authentication.
     */
    private String clientPassword = null;

    /**
     * The protocol used for client-server communication, SSL or TLS.
     */
    private ProtocolType protocol = null;

    /**
     * Reference to the encapsulated connection information.
     */
    private ConnectionStatus runningStatus = null;

    /**
     * Reference to the encapsulated factory object used as creator of a client
     * socket that uses SSL.
     */
    private SSLSocketFactory socketFactory = null;

    /**
     * Reference to the encapsulated SSL client socket.
     */
    private SSLSocket sslSocket = null;

    /**
     * Reference to the encapsulated plain client socket.
     */
    private Socket plainSocket = null;

    /**
     * The trust managers to be used for the SSL socket factory to initialize 
     * the SSL context for the SSL client socket.
     */
    private TrustManager[] trustManagers = null;

    /**
     * The key managers to be used for the SSL socket factory to initialize 
     * the SSL context for the SSL client socket.
     * (Will be used when the client authentication flag is set for the server).
     */
    private KeyManager[] keyManagers = null;

    /**
     * Flag signaling if the client needs to authenticate with its certificate.
     */
    private boolean clientAuth = false;

    /**
     * Time to wait, in milliseconds, for the handshake to complete.
     */
    private long timeout = 0;

    /**
     * Listener used to intercept client operation status: message,
     * error, etc.
     */
    private StatusListener listener = null;

    /**
     * Thread that listens for messages sent by the server
     */
    private ReaderThread readerThread = null;

    /**
     * Input stream to sever's service socket.
     */
    private InputStream inputStream = null;

    /**
     * Character set encoding used to send and receive data.
     */
    private Charset charset = null;
    
    /**
     * Details of the last SSL handshake.
     */
    private String handshakeInfo = "";

    /**
     * Constructor for initialize entity.
     * 
     * @param host the name of the host to connect to
     * @param port the port number to connect to
     * @param trustCertificate
     *      trusted certificate used for validating the server's certificate
     *      when SSL handshake is done.
     * @param protocol
     *      The connection transport layer protocol: SSL or TLS
     * @param clientKeyStore
     *      Key store to be used when the client authentication flag
     *      is set for the server.
     * @param clientAlias
     *      Alias that identifies the key containing the client key (if the
     *      client is required to authenticate itself)
     * @param clientPassword
     *      Password to be used when initializing the client when the client
     *      authentication flag is set for the server.
     * @param runningStatus
     *      Encapsulates connection information.
     * @param encoding
     *      The character encoding used for sending and receiving data.
     * @throws ResponseException
     *      if a parameter is null / invalid
     * @throws ConfigurationException
     *      if an error appeared during the socket factory initialization
     */
    public SslSocketClient(String host, int port,
            Certificate trustCertificate, ProtocolType protocol,
            KeyStore clientKeyStore, String clientAlias,
            String clientPassword, ConnectionStatus runningStatus,
            Encoding encoding)
            throws ResponseException, ConfigurationException {

        if (host == null || host.length() == 0) {
            throw new ResponseException("The given host name is invalid: ("
                    + host + ")");
        }

        // Port 0 passes this check; only negative numbers are rejected.
        if (port < 0) {
            throw new ResponseException("The given port number is invalid: ("
                    + port + ")");
        }

        if (trustCertificate == null) {
            throw new ResponseException("The given test certificate is null");
        }

        if (protocol == null) {
            throw new ResponseException(
                    "The given connection type is null.");
        }

        if (runningStatus == null) {
            throw new ResponseException(
                    "The given runningStatusParameter instance is null.");
        }

        // A null charset makes the readers and the writer fall back to the platform default
        // encoding.
        if (encoding == null || encoding == Encoding.DEFAULT) {
            charset = null; // use the default system character set for encoding
        } else {
            try {
                // The enum's toString value is the charset name looked up here.
                charset = Charset.forName(encoding.toString());
            } catch (IllegalCharsetNameException icne) {
                throw new ResponseException("Charset name is illegal. Details: "
                        + icne.getMessage(), icne.getCause());
            } catch (UnsupportedCharsetException uce) {
                throw new ResponseException("Charset is unsupported. Details: "
                        + uce.getMessage(), uce.getCause());
            }
        }

        this.host = host;
        this.port = port;
        this.trustCertificate = trustCertificate;
        this.protocol = protocol;
        this.clientKeyStore = clientKeyStore;
        this.clientAlias = clientAlias;
        this.clientPassword = clientPassword;
        this.runningStatus = runningStatus;

        // initSsl reads the fields assigned above, so it must run after them.
        initSsl();
    }

    /**
     * Sets the SSL client listener interface.
     * 
     * @param listener listener for handling client status
     */
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Initializes the SSL client needed socket factory.
     * 
     * @throws ConfigurationException if one of the needed initialization
     *      steps fails.
     */
    private void initSsl() throws ConfigurationException {

        KeyStore trustedCertificateKeyStore = null;
        TrustManagerFactory trustManagerFactory = null;
        KeyManagerFactory keyManagerFactory = null;
        KeyStore clientKeyStoreCopy = null;
        SSLContext sslContext = null;

        try {

            // Create a JKS keystore containing only the trusted
            // certificate for server authentication.
            trustedCertificateKeyStore =
                    KeyStoreUtils.createCertificateKeyStore(trustCertificate,
                    TEST_ALIAS, null, KeyStoreType.JKS);

            // Initialize the trust managers for the trusted certificate
            trustManagerFactory =
                    TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // The trust store holds only the configured certificate, so only servers whose chain
            // leads to it are accepted.
            trustManagerFactory.init(trustedCertificateKeyStore);
            trustManagers = trustManagerFactory.getTrustManagers();

            // Client authentication is enabled only when both a key store and a password are
            // given. A key store without a password is ignored.
            if (clientKeyStore == null || clientPassword == null) {
                // No client authentication will be established
                clientAuth = false;
            } else {
                // Client authentication will be established
                keyManagerFactory =
                        KeyManagerFactory.getInstance(
                        KeyManagerFactory.getDefaultAlgorithm());

                // With an alias, only that key pair is copied into a new JKS store, so the key
                // manager cannot pick another key. A null copy means the alias is absent or is not
                // a key pair.
                if (clientAlias != null) {
                    /* 
                     * Create a copy of the client provided keystore, containing
                     * only the key pair denoted by the given alias.
                     */
                    clientKeyStoreCopy =
                            KeyStoreUtils.copyPrivateKeyEntry(clientKeyStore,
                            clientAlias, clientPassword, null,
                            KeyStoreType.JKS);

                    // Check if the client certificate was found
                    if (clientKeyStoreCopy == null) {
                        // This exception is not one of the caught types, so it leaves initSsl
                        // unchanged.
                        throw new ConfigurationException(
                                "Initialization error: The alias for the key pair entry "
                                + "from the keystore to be used for client authentication "
                                + "could not be found or it does not "
                                + "denote a key pair.");
                    }

                    // Initialize the key manager with the key certificate key store
                    keyManagerFactory.init(clientKeyStoreCopy,
                            clientPassword.toCharArray());

                } else {
                    /*
                     * Initialize the key manager with the entire client
                     * provided key store.
                     */
                    keyManagerFactory.
                            init(clientKeyStore, clientPassword.toCharArray());
                }

                // Client authentication will be established 
                clientAuth = true;
                // keyManagers stays null without client authentication, and SSLContext.init then
                // uses no client keys.
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            // Initialize the SSL context
            sslContext = SSLContext.getInstance(protocol.toString());
            // A null SecureRandom makes the context use its default source of randomness.
            sslContext.init(keyManagers, trustManagers, null);

            // Get a factory for building secure client sockets
            socketFactory = sslContext.getSocketFactory();

        } catch (KeyStoreException kse) {
            throw new ConfigurationException("Initialization error: "
                    + "There was an error handling one of the needed "
                    + "keystores (temporary keystore for trusted certificates, "
                    + "or keystore for client authentication). Details: "
                    + kse.getMessage(), kse.getCause());
        } catch (NoSuchProviderException nspe) {
            throw new ConfigurationException("Initialization error: "
                    + "Keystore provider exception. Details: "
                    + nspe.getMessage(), nspe.getCause());
        } catch (MissingParameterException mpe) {
            throw new ConfigurationException("Initialization error: "
                    + "A parameter needed for creating the temporary "
                    + "keystores for server or client is null or empty. Details: "
                    + mpe.getMessage(), mpe.getCause());
        } catch (KeyStoreOperationException kste) {
            throw new ConfigurationException("Initialization error: "
                    + "There was an error performing an operation on the "
                    + "temporary keystores for  server or client. Details: "
                    + kste.getMessage(), kste.getCause());
        } catch (NoSuchAlgorithmException nsae) {
            throw new ConfigurationException("Initialization error: "
                    + "There was an error regarding the algorithm for the TrustManagerFactory or "
                    + "KeyManagerFactory. Details: "
                    + nsae.getMessage(), nsae.getCause());
        } catch (UnrecoverableKeyException uke) {
            throw new ConfigurationException("Initialization error: "
                    + "One of the keys from the keystore to be used for client "
                    + "authentication can not be recovered (Key password might "
                    + "be incorrect). Details: "
                    + uke.getMessage(), uke.getCause());
        } catch (KeyManagementException kme) {
            throw new ConfigurationException("Initialization error: "
                    + "Can not initialize the SSL context using the given trust "
                    + "managers and / or key managers. Details: "
                    + kme.getMessage(), kme.getCause());
        } catch (UnrecoverableEntryException uee) {
            throw new ConfigurationException("Initialization error: "
                    + "There was an error handling one of the needed "
                    + "keystores (temporary keystore for client authentication). "
                    + "Details: " + uee.getMessage(), uee.getCause());
        }

    }

    /**
     * Connects to the server via a secured connection.
     * 
     * @throws UnknownHostException if the host couldn't be found
     * @throws ProtocolException if the connection to the server was refused
     * @throws IOException if an IO exception occurred during the connection
     *      or the SSL handshake.
     * @throws CertificateMismatchException if the server certificate could not 
     *      be validated.
     * @throws ClientAuthException or any of its inherited exception classes if 
     *      the client to server authentication failed.
     * @throws ClientCertificateMismatchException or any of its inherited 
     *      exception classes if the client certificate could not 
     *      be validated during mutual authentication.
     * @throws ConfigurationException or any of its inherited exception classes
     *      if the client could not create a new SSL socket using the factory 
     *      object
     * @return true if a SSL connection was successfully established
     */
    public boolean connect()
            throws UnknownHostException, ProtocolException, IOException,
            CertificateMismatchException, ClientAuthException,
            ClientCertificateMismatchException, ConfigurationException {

        return handshake(0, false);
    }

    /**
     * Connects to plain socket on server.
     * 
     * @param timeoutCon connection timeout, in milliseconds
     * @return true if a plain connection was done
     * @throws IOException
     * @throws ProtocolException
     */
    public boolean connectPlain(int timeoutCon)
            throws IOException, ProtocolException {

        plainSocket = new Socket();
        // A timeout of 0 means the connect waits without limit.
        plainSocket.connect(new InetSocketAddress(host, port), timeoutCon);
        // Reading starts immediately on the plain stream. A later handshake with upgrade set stops
        // this reader first.
        startReader(true);

        return true;
    }

    /**
     * Handshaking the SSL connection with the server.
     * If upgrade is set, the existing plain connection is upgraded to SSL.
     * 
     * @param timeout the maximum time, in milliseconds, to wait for the
     *     handshake completion notification; 0 waits without limit.
     * @param upgrade If true, the connection will be upgraded to SSL
     * @throws UnknownHostException if the host couldn't be found
     * @throws ProtocolException if the connection to the server was refused
     * @throws IOException if an IO exception occurred during the connection
     *      or the SSL handshake.
     * @throws CertificateMismatchException if the server certificate could not 
     *      be validated.
     * @throws ClientAuthException or any of its inherited exception classes if 
     *      the client to server authentication failed.
     * @throws ClientCertificateMismatchException or any of its inherited 
     *      exception classes if the client certificate could not 
     *      be validated during mutual authentication.
     * @throws ConfigurationException or any of its inherited exception classes
     *      if the client could not create a new SSL socket using the factory 
     *      object
     * @return true if the handshake was successfully done
     */
    public boolean handshake(long timeout, boolean upgrade)
            throws ConfigurationException, UnknownHostException, ProtocolException,
            IOException, CertificateMismatchException, ClientAuthException,
            ClientCertificateMismatchException {

        // The factory is null only if initSsl did not complete, and the constructor throws in that
        // case.
        if (socketFactory == null) {
            throw new ConfigurationException("Connection error: A new socket can not"
                    + " be created (Socket Factory is null)");
        }

        // Setting this field only records the last timeout used. The wait below uses the
        // parameter.
        this.timeout = timeout;

        try {
            if (upgrade) {

                // Upgrade the plain socket.
                if (plainSocket == null) {
                    throw new ConfigurationException("Connection error: "
                            + "A new SSL socket can not"
                            + " be created to upgrade the plain socket (Plain Socket is null)");
                }

                // Upgrading needs the reader started by connectPlain, so readerThread must not be
                // null here. The plain reader is stopped first so it cannot consume the server's
                // handshake bytes from the shared stream before the SSL socket wraps it.
                readerThread.stopReading();
                try {
                    // PlainReaderThread checks its running flag between sleeps of 500 ms, so it
                    // normally exits well within 1500 ms. If the join times out, the upgrade still
                    // goes ahead.
                    readerThread.join(1500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                // The SSL socket is layered over the connected plain socket. With autoClose set to
                // true, closing sslSocket also closes plainSocket.
                sslSocket = (SSLSocket) socketFactory
                        .createSocket(plainSocket,
                        plainSocket.getInetAddress().getHostName(),
                        plainSocket.getPort(), true);
            } else {

                // Create new SSL socket.
                sslSocket = (SSLSocket) socketFactory.createSocket(host, port);
            }
        } catch (ConnectException ex) {
            throw new ProtocolException(ex.getMessage(), ex.getCause());
        }

        // This socket always acts as the client side of the handshake.
        sslSocket.setUseClientMode(true);
        // The server's certificate must also be issued for the host connected to, so a certificate
        // that the trusted CA issued for another host is refused.
        SSLParameters sslParameters = sslSocket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(sslParameters);
        // This only requests client authentication on this end. Whether a certificate is sent
        // depends on the key managers and on the server's request.
        sslSocket.setWantClientAuth(clientAuth);
        sslSocket.setKeepAlive(true);
        // The listener is registered before startHandshake so the completion event cannot fire
        // before anyone is listening for it.
        final HandshakeListener hListener = new HandshakeListener();
        sslSocket.addHandshakeCompletedListener(hListener);
        long start = System.currentTimeMillis();
        /*
         * Will cause the SSL connection challenges / responses to be 
         * exchanged... This call will block until the handshake is over.
         */
        try {
            sslSocket.startHandshake();
        } catch (IOException ex) {

            String message = ExceptionUtils.getRootCauseMessage(ex);

            if (ex instanceof SSLHandshakeException) {

                // With no root cause message there is nothing to classify, so the original
                // exception is propagated.
                if (message == null) {
                    throw ex;
                }

                // The exception type is chosen from the text of the root cause message. These
                // substrings must match the wording produced by the SSL implementation in use, or
                // the original exception is rethrown unchanged.
                if (message.contains("unable to find valid certification path "
                        + "to requested target")) {
                    throw new CertificateMismatchException(message, ex.getCause());
                } else if (message.contains("Received fatal alert: bad_certificate")) {
                    // A bad_certificate alert from the server is reported as a certificate
                    // mismatch when a client certificate was configured. Otherwise it is reported
                    // as missing client authentication.
                    if (clientAuth) {
                        throw new ClientCertificateMismatchException(message, ex.getCause());
                    } else {
                        throw new ClientAuthException(message, ex.getCause());
                    }
                } else {
                    throw ex;
                }
            } else if (ex instanceof SocketException) {
                if (message == null) {
                    throw ex;
                }

                // An abort while receiving during the handshake is classified the same way as a
                // bad_certificate alert.
                if (message.contains("Software caused connection abort: recv failed")) {
                    if (clientAuth) {
                        throw new ClientCertificateMismatchException(message, ex.getCause());
                    } else {
                        throw new ClientAuthException(message, ex.getCause());
                    }
                } else {
                    throw ex;
                }
            } else {
                throw ex;
            }
        }

        // Wait for the remaining time, to allow the handshake to complete.
        long diff = System.currentTimeMillis() - start;
        // The listener's done flag and notify() are guarded by this same monitor. Checking isDone
        // inside the block means a notification sent before wait() is not lost.
        synchronized (hListener) {

            // Only the time not already used by startHandshake is spent waiting. For example, with
            // a timeout of 2000 ms and a handshake that took 700 ms, the wait is 1300 ms.
            // A timeout of 0, which connect() passes, waits without limit for the listener, which
            // the SSL implementation notifies on another thread.
            if ((timeout == 0 || diff < timeout) && !hListener.isDone()) {
                try {
                    hListener.wait(timeout == 0 ? 0 : timeout - diff);
                } catch (InterruptedException ie) {
                    if (ie.getLocalizedMessage() != null) {
                        throw new ProtocolException(ie.getLocalizedMessage(), ie);
                    } else {
                        throw new ProtocolException("Interrupted", ie);
                    }
                }
            }
        }

        // The SSL reader thread is started only after a confirmed handshake. A false return leaves
        // the socket open with no reader.
        if (hListener.isDone()) {
            startReader(false);
        }

        handshakeInfo = hListener.getLog();
        return hListener.isDone();
    }

    /**
     * Disconnects the client from the server.
     * 
     * @throws IOException if the socket closure fails for some reason
     */
    public void disconnect() throws IOException {

        // stopReading clears the running flag before the interrupt, so a read that ends because of
        // closing is reported as a client closure rather than as an end of stream.
        if (readerThread != null && readerThread.isAlive()) {
            try {
                readerThread.stopReading();
                readerThread.interrupt();
            } catch (SecurityException se) {
                // Not enough permissions to interrupt the thread
            }
        }

        // After an upgrade, closing the SSL socket also closes the wrapped plain socket, so only
        // one close is needed.
        if (sslSocket != null && !sslSocket.isClosed()) {
            sslSocket.close();
        } else if (plainSocket != null && !plainSocket.isClosed()) {
            plainSocket.close();
        }
    }

    /**
     * Sends the given message to the server.
     * 
     * @param message the message to be sent
     * @throws OutputException if the message is null
     * @throws IOException if there is an error writing to the output stream
     * @throws ConnectionDroppedException if the socket connection is closed
     *     unexpectedly
     */
    public void send(String message)
            throws OutputException, IOException, ConnectionDroppedException {

        OutputStream os = null;

        if (message == null) {
            throw new OutputException("The message parameter is required.");
        }

        if (sslSocket != null) {
            os = sslSocket.getOutputStream();
        } else if (plainSocket != null) {
            os = plainSocket.getOutputStream();
        }

        try {
            // The configured charset, or the platform default when it is null, must match the one
            // the server decodes with.
            KeyStoreUtils.writeString(os, message, charset);
        } catch (SocketException se) {
            throw new ConnectionDroppedException(se.getMessage(), se.getCause());
        }
    }

    /**
     * Switch the state of the connection handler thread between <i>paused</i>
     * and <i>running</i>. When paused, the thread does not listen for messages
     * received from the server.
     * 
     * @param paused indicates if the thread should be paused 
     */
    public void setPaused(boolean paused) {
        if (readerThread != null) {
            readerThread.setPaused(paused);
        }
    }

    /**
     * Check if the reader thread is paused.
     * 
     * @return true if the thread is paused, false otherwise
     */
    public boolean isPaused() {
        // This is false when no reader has been started.
        return readerThread != null && readerThread.isPaused();
    }

    /**
     * Starts listening for messages sent by the server. This
     * will fire up a new thread to carry this listening, continuing
     * to listen for messages until the connection is closed.
     * 
     * @param plain indicates whether a plain or a ssl socket 
     *     should be used for reading
     * @throws IOException if an IO error occurred
     * @throws ProtocolException if the connection was not initialized or it was closed
     */
    private void startReader(boolean plain)
            throws IOException, ProtocolException {

        // At least one open socket is required before either kind of reader can start.
        if ((plainSocket == null || plainSocket.isClosed())
                && (sslSocket == null || sslSocket.isClosed())) {
            throw new ProtocolException("The connection was not initialized "
                    + "or it was closed.");
        }

        if (plain) {

            // Verify whether there is a plain client connection
            if (plainSocket == null) {
                throw new ProtocolException("The plain socket connection was not initialized.");
            }

            inputStream = plainSocket.getInputStream();
            readerThread = new PlainReaderThread();
        } else {

            // Verify whether there is a SSL client connection
            if (sslSocket == null || sslSocket.isClosed()) {
                throw new ProtocolException("The SSL connection was not initialized "
                        + "or it was closed.");
            }

            inputStream = sslSocket.getInputStream();
            readerThread = new ReaderThread();
        }
        readerThread.start();

    }

    /**
     * The reader thread for plain socket.
     *
     */
    class PlainReaderThread extends ReaderThread {

        @Override
        public void run() {

            // The buffer holds at most 512 characters per read, so a longer server message reaches
            // the listener in several pieces.
            int bytesNumber = DEFAULT_BUFFER_SIZE;
            int waitTime = 500;
            int eof = -1;

            char[] buffer = new char[bytesNumber];

            try {
                // While paused, this reader keeps polling without reading, and it reads again
                // after setPaused(false).
                while (running) {

                    // Make sure that there will be no blocking read here
                    while ((isPaused() || !reader.ready()) && running) {
                        try {
                            Thread.sleep(waitTime);
                        } catch (InterruptedException ie) {
                            running = false;
                            break;
                        }
                    }

                    // Exit the thread
                    if (!running) {
                        break;
                    }

                    // Paused meanwhile: back to waiting
                    if (isPaused()) {
                        continue;
                    }

                    // Data already buffered is read without blocking because ready() returned
                    // true.
                    bytesNumber = reader.read(buffer);
                    if (bytesNumber != eof) {

                        // Transforms data in a String
                        String message = new String(buffer, 0, bytesNumber);

                        // Fire new message to the listener
                        if (listener != null) {
                            listener.onMessage(message);
                        }
                    }

                    // At end of stream the warning is sent and the loop continues, polling ready()
                    // again.
                    if (running && bytesNumber == eof) {
                        if (listener != null) {
                            listener.onWarning("Reached end of input stream.");
                        }
                        continue;
                    }

                    if (!running) {
                        if (listener != null) {
                            listener.onWarning("Connection closed by client.");
                        }
                        break;
                    }

                } // while

            } catch (InterruptedIOException iioe) {
                // The read was interrupted
                iioe.printStackTrace();
            } catch (IOException ioe) {
                if (running && listener != null) {
                    listener.onIoError(ioe);
                }
            }

        }
    }

    /**
     * The reader thread for SSL socket.
     *
     */
    class ReaderThread extends Thread {

        /**
         * inputStream must already be set when the thread is constructed. startReader assigns it
         * just before creating the thread.
         */
        public ReaderThread() {
            if (charset != null) {
                reader = new InputStreamReader(inputStream, charset);
            } else {
                reader = new InputStreamReader(inputStream);
            }
        }

        /**
         * Indicates that the client handler thread should
         * continue running.
         */
        protected volatile boolean running = true;

        /**
         * Input stream reader to the socket's input stream.
         */
        protected InputStreamReader reader = null;

        /**
         * Signals the thread to stop.
         */
        public void stopReading() {
            running = false;
            // Interrupting does not generally unblock a socket read. Closing the socket in
            // disconnect is what ends a blocked read.
            interrupt(); // tries to interrupt current read ...
        }

        /**
         * When true, indicates that this thread should not listen for the
         * messages sent by the server.
         */
        protected volatile boolean paused = false;

        /**
         * Switch the state of the connection handler thread between paused
         * (no messages received, no messages will be dispatched to listeners)
         * and un-paused (messages received, will be dispatched to listeners).
         * 
         * @param value the new paused state
         */
        public void setPaused(boolean value) {
            paused = value;
        }

        /**
         * Check if the reader thread is paused.
         * 
         * @return true if the thread is paused, false otherwise
         */
        public boolean isPaused() {
            return paused;
        }

        /**
         * Continuously listens for data sent from the server, and
         * notifies the listener of such activity.
         */
        @Override
        public void run() {

            final int bytesNumber = DEFAULT_BUFFER_SIZE;

            // This local reader hides the field built in the constructor, so the SSL reader
            // decodes through its own reader.
            InputStreamReader reader = null;
            int eof = -1;
            int bytesRead = eof;

            if (charset != null) {
                reader = new InputStreamReader(inputStream, charset);
            } else {
                reader = new InputStreamReader(inputStream);
            }

            // Each onMessage call carries at most 512 characters. Message boundaries are not
            // preserved.
            char[] buffer = new char[bytesNumber];

            try {
                // running is checked before each read, so after stopReading the loop ends at the
                // next return from read.
                while (running && (bytesRead = reader.read(buffer)) != eof) {

                    // While paused, no more is read and what was read waits for the resume.
                    while (paused && running) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }

                    if (listener != null) {
                        // Transforms the byte array in a String
                        String message = new String(buffer, 0, bytesRead);

                        listener.onMessage(message);
                    }

                }
                
                // An end of stream while still running is reported as a server closure. If running
                // was cleared, it is reported as a client closure.
                if (bytesRead == eof && running) {
                    
                    // Reached the end of the input stream
                    if (listener != null) {
                        listener.onWarning("Reached end of input stream.");
                    }
                    
                } else if (!running) {
                    
                    // Connection was closed by this client
                    if (listener != null) {
                        listener.onWarning("Connection closed by client.");
                    }
                }

            } catch (IOException e) {

                // Unlike the plain reader, an I/O error is reported even after stopReading,
                // including the error caused by closing the socket.
                if (listener != null) {
                    listener.onIoError(e);
                }

            } finally {
                try {
                    // The reader is closed only while the SSL socket is still open, and closing it
                    // also closes that socket. Errors on close are ignored.
                    if (sslSocket != null && reader != null && !sslSocket.isClosed()) {
                        reader.close();
                    }
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Returns the info regarding the SSL handshaking results: cipher suite in 
     * use, received certificates, etc.
     *
     * @return the handshaking details
     */
    public String getHandshakeInfo(){
        return handshakeInfo;
    }

    /**
     * Listener for handshake result.
     *
     */
    static class HandshakeListener implements HandshakeCompletedListener {

        /**
         * Flag signaling the handshake status. If <b>true</b>, the handshake
         * succeeded.
         */
        private boolean done = false;

        private StringBuffer log = null;

        /**
         * Constructor for initialize entity.
         */
        public HandshakeListener() {
            done = false;
            log = new StringBuffer();
        }

        /**
         * Callback method for processing the handshake's results.
         * 
         * @param ev the handshake completion event
         */
        public void handshakeCompleted(HandshakeCompletedEvent ev) {

            String newLine = "\n";

            log.append("Handshake Information").append("  follows...").append(newLine);

            try {
                log.append("Cipher Suite in use is: ").append(ev.getCipherSuite()).append(".").append(newLine);
                
                Principal principal = ev.getLocalPrincipal();
                if (principal != null) {
                    log.append("The local principal sent to the peer is: ").
                            append(principal).append(".").append(newLine);
                } else {
                    log.append("No local principal was sent to the peer during handshaking.").append(newLine);
                }

                principal = null;
                
                try {
                    
                    // getPeerPrincipal throws instead of returning null when the peer is
                    // unverified, so both cases are logged.
                    principal = ev.getPeerPrincipal();
                    
                    if (principal != null) {
                        log.append("The identity of the peer (peer principal) which was established as part of "
                                + "defining the session is: ").
                                append(principal).append(".").append(newLine);
                    } else {
                        log.append("No peer identity could be established.").append(newLine);
                    }
                    
                } catch (SSLPeerUnverifiedException pe) {
                    log.append("The peer was not able to identify itself - for example: "
                            + "no certificate, the particular cipher suite "
                            + "being used does not support authentication, or no peer authentication was "
                            + "established during SSL handshaking.").append(newLine);
                }
                
                // This is null when no local certificate was sent, for example without client
                // authentication.
                Certificate[] certs = ev.getLocalCertificates();

                if (certs != null) {
                    log.append("The ").append(certs.length).
                            append(" local certificate(s) sent follow(s):").append(newLine);

                    for (int i = 0; i < certs.length; i++) {
                        log.append("The local certificate ").
                                append(Integer.toString(i + 1)).append(" is:").append(newLine);
                        log.append(certs[i]).append(newLine);
                    }

                    log.append("The local certificates information ends.").append(newLine);
                } else {
                    log.append("No local certificates were sent.").append(newLine);
                }

                certs = null;

                try {
                    // An unverified peer throws here, and that case is logged separately from the
                    // null case.
                    certs = ev.getPeerCertificates();

                    if (certs != null) {
                        log.append("The ").append(certs.length).
                                append(" peer certificate(s) received follow(s): ").append(newLine);

                        for (int i = 0; i < certs.length; i++) {
                            log.append("The peer certificate ").
                                    append(Integer.toString(i + 1)).append(" is:").append(newLine);
                            log.append(certs[i]).append(newLine);
                        }
                    } else {
                        log.append("No peer certificates were received.").append(newLine);
                    }
                } catch (SSLPeerUnverifiedException pe) {
                    log.append("The peer was not able to identify itself - for example: "
                            + "no certificate, the particular cipher suite "
                            + "being used does not support authentication, or no peer authentication "
                            + "was established during SSL handshaking.").append(newLine);
                }
            } finally {
                // This runs in finally so waiters are always woken, even if formatting the details
                // throws.
                log.append("Handshake Information ends...");
                // done is written under the same monitor that handshake() waits on, and notify()
                // wakes that single waiter.
                synchronized (this) {
                    done = true;
                    notify();
                }
            }            
        }

        /**
         * Getter for ssl handshaking status.
         *
         * @return a boolean set to true - if the handshake succeeded
         */
        public synchronized boolean isDone() {
            return done;
        }

        /**
         * StringBuffer synchronizes its own methods, so reading the log does not need this
         * object's monitor.
         */
        public String getLog(){
            return log.toString();
        }
    }

    /**
     * Main method. Performs no action.
     * 
     * @param args application parameters
     */
    public static void main(String[] args) {
    }
}
