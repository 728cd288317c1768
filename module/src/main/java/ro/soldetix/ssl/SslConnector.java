package ro.soldetix.ssl;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ro.soldetix.tls.exception.ClientAuthException;
import ro.soldetix.tls.exception.ConfigurationException;
import ro.soldetix.tls.exception.ProtocolException;
import ro.soldetix.tls.exception.ResponseException;
import ro.soldetix.tls.exception.UnsupportedVersionException;
import ro.soldetix.tls.util.ExceptionUtils;

/**
 * Connects once to host and port with SSL or TLS, runs the handshake and returns the certificate
 * chain the server presented. Each performHandshake call opens its own socket and closes it before
 * returning, on success and on failure alike.
 */
public class SslConnector {

	/** the time interval for polling whether the handshake has been completed */
	private static final long HANDSHAKE_POLL_INTERVAL = 50;

	/**
	 * specifies whether to use the SSL or TLS protocol for connection
	 */
	public static enum Protocol {
		SSL, TLS
	};

	/**
	 * the name of the host to connect to
	 */
	private String host = null;

	/**
	 * the port number (for the host) to connect to
	 */
	private int port = 0;

	/**
	 * if SSL or TLS should be used for connection
	 */
	private Protocol protocol = null;

	/**
	 * the trust manager that will validate the certificate
	 */
	private TrustManager trustManager = null;

	/**
	 * the socket factory for the SSL connection
	 */
	private SSLSocketFactory socketFactory = null;

	/**
	 * the SSL socket (i.e. SSL connection with specific parameters)
	 */
	private SSLSocket socket = null;

	/**
	 * the time interval (in number of milliseconds) to wait for the completion of the SSL handshake operation.
	 * specify zero for infinite timeout.
	 */
	private long timeoutMillis = 0;

	/** constructor */
	public SslConnector(String host, int port, Protocol protocol)
			throws ResponseException, ConfigurationException {
		if (host == null || host.length() == 0) {
			throw new ResponseException("The given host name is invalid: ("
					+ host + ")");
		}
		// Only negative ports are rejected here, so 0 passes this check.
		if (port < 0) {
			throw new ResponseException(
					"The given port number is invalid: (" + port + ")");
		}
		if (protocol == null) {
			throw new ResponseException("The given connection type is null.");
		}
		this.host = host;
		this.port = port;
		this.protocol = protocol;

		// initialize the SSL context object with the dummy trust manager
		// this is necessary because we don't want to be prompted for
		// accepting a certain certificate, by using the dummy trust
		// manager we basically say we'll accept all certificates
		initSslContext();
	}

	/**
	 * initializes the SSL context from which we'll get the socket factory for
	 * SSL connections
	 */
	private void initSslContext() throws ConfigurationException {
		// init SslContext
		trustManager = new DummyTrustManager();
		TrustManager[] trustManagers = { trustManager };
		try {
			// The enum constant name, SSL or TLS, is used as is for the SSLContext protocol name.
			SSLContext sslContext = SSLContext.getInstance(protocol.toString());
			// Null key managers mean no client certificate can be offered. A null SecureRandom
			// selects the default source.
			sslContext.init(null, trustManagers, null);
			socketFactory = sslContext.getSocketFactory();
		} catch (NoSuchAlgorithmException nsae) {
			throw new ConfigurationException(
					"Initialization error: There was an error regarding the algorithm for the TrustManagerFactory. Details: "
							+ nsae.getMessage(), nsae.getCause());
		} catch (KeyManagementException kme) {
			throw new ConfigurationException(
					"Initialization error: Can not initialize the SSL context using the dummy trust manager. Details: "
							+ kme.getMessage(), kme.getCause());
		}
	}

	/**
	 * connects to the host and performs a handshake to see if the server
	 * supports SSL
	 * 
	 * @param timeoutMillis
	 *            specifies the time (in milliseconds) to wait for the
	 *            completion of the SSL handshake operation. specify zero for
	 *            infinite timeout.
	 * @return a chain of certificates the server to which we connect has
	 *         promised to send us
	 * @throws UnsupportedVersionException 
	 * @throws ClientAuthException 
	 * @throws ConfigurationException
	 * @throws UnknownHostException
	 * @throws SSLPeerUnverifiedException
	 * @throws IOException
	 * @throws ProtocolException 
	 */
	public Certificate[] performHandshake(long timeoutMillis)
			throws ConfigurationException, UnknownHostException,
			SSLPeerUnverifiedException, IOException, ProtocolException, ClientAuthException, UnsupportedVersionException {
		if (socketFactory == null) {
			throw new ConfigurationException(
					"Connection error: A new socket can not be created (Socket Factory is null)");
		}

		// save the time interval we'll use for the handshake
		this.timeoutMillis = timeoutMillis;

		try {
			// create a new SSL socket from the socket factory we created
			// when we initialized the SSL context
			try {
				// createSocket(host, port) connects right away. Only a refused connection is
				// turned into ProtocolException; UnknownHostException and other I/O errors pass
				// through unchanged.
				socket = (SSLSocket) socketFactory.createSocket(host, port);
			} catch (ConnectException ce) {
				throw new ProtocolException(ce.getMessage(), ce.getCause());
			}

			// meaning that socket is in client mode
			socket.setUseClientMode(true);

			// we don't want to send client auth request to server
			socket.setWantClientAuth(false);

			socket.setKeepAlive(true);

			// bound the blocking reads of the handshake by the given timeout
			if (timeoutMillis > 0) {
				// setSoTimeout takes an int, so larger values are clamped: 3000000000 ms becomes
				// 2147483647 ms. Zero or a negative value leaves the socket's read timeout as it
				// was.
				socket.setSoTimeout((int) Math.min(timeoutMillis, Integer.MAX_VALUE));
			}

			// add a new handshake listener to the socket and a mechanism
			// to stop waiting if the handshake takes to long
			HandshakeListener handshakeListener = new HandshakeListener();
			socket.addHandshakeCompletedListener(handshakeListener);
			boolean handshakeTimedOut = false;
			// The clock starts before startHandshake, so time spent inside the handshake counts
			// against the same budget as the polling below.
			long startTime = System.currentTimeMillis();
			
			// if the server we connect to does not support SSL, an IOException
			// will be thrown

			try {
				// start handshake
				socket.startHandshake();
			} catch (IOException ioe) {
				String rootCauseMessage = ExceptionUtils
						.getRootCauseMessage(ioe);
				// These substring checks depend on the message wording of the SSL implementation
				// in use. Any other message rethrows the original exception.
				if (ioe instanceof SocketException) {
					if (rootCauseMessage != null
							&& rootCauseMessage
									.contains("Software caused connection abort: recv failed")) {
						throw new ClientAuthException(rootCauseMessage,
								ioe.getCause());
					}
					throw ioe;
				} else if (ioe instanceof SSLHandshakeException) {
					if (rootCauseMessage != null
							&& rootCauseMessage
									.contains("Received fatal alert: bad_certificate")) {
						throw new ClientAuthException(rootCauseMessage,
								ioe.getCause());
					}
					throw ioe;
				} else if (ioe instanceof SocketTimeoutException) {
					// A read timeout set by setSoTimeout above ends here. It is reported with the
					// same exception type and message as a polling timeout.
					throw new UnsupportedVersionException(
							"Handshake timed out! Handshake did not complete in the given time of \""
									+ this.timeoutMillis + "\" milliseconds");
				} else {
					throw ioe;
				}
			}

			// wait for the handshake to complete, or for the time interval
			// to elapse
			while (!handshakeListener.isCompleted()) {
				try {
					Thread.sleep(HANDSHAKE_POLL_INTERVAL);

					// if the handshake timed out, stop waiting
					if (System.currentTimeMillis() - startTime > this.timeoutMillis
							&& !handshakeListener.isCompleted()
							&& this.timeoutMillis > 0) {
						handshakeTimedOut = true;
						break;
					}
				} catch (InterruptedException ie) {
					// ignored, keep polling
				}
			}

			// we get here either because the handshake went through within
			// the given time period, or the handshake timed out
			// we're only interested in the second situation
			if (handshakeTimedOut && !handshakeListener.isCompleted()) {
				// isCompleted is checked again so that an event arriving just after the break
				// still counts as success.
				throw new UnsupportedVersionException(
						"Handshake timed out! Handshake did not complete in the given time of \""
								+ this.timeoutMillis + "\" milliseconds");
			}

			// if we get here the handshake completed successfully
			// we are interested in receiving the certificate chain from the
			// server we connect to
			return socket.getSession().getPeerCertificates();
		} finally {
			// The socket is closed on every exit path, so disconnect() after performHandshake
			// finds it already closed.
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * close the socket if it's not already closed. idempotent call.
	 * 
	 * @throws IOException
	 */
	public void disconnect() throws IOException {
		if (socket != null && !socket.isClosed()) {
			socket.close();
		}
	}

	/**
	 * trivial trust manager, that will accept all certificates
	 */
	private static class DummyTrustManager implements X509TrustManager {

		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			return;
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			return;
		}

	}

	/**
	 * trivial listener that will mark that the handshake has been completed,
	 * so that we can stop blocking if it takes to long
	 */
	private static class HandshakeListener implements
			HandshakeCompletedListener {
		private boolean completed = false;

		public void handshakeCompleted(HandshakeCompletedEvent event) {
			completed = true;
		}

		public boolean isCompleted() {
			return completed;
		}
	}

	public static void main(String[] args) {
	}
}
