package ro.soldetix.tls.exception;

/**
 * Exception thrown when the client certificate (from the provided keystore)
 * does not match the certificate sent by the server for verification.
 */
public class ClientCertificateMismatchException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared prefix so every instance names the client keypair as the source of the mismatch.
	 */
	private static final String DEFAULT_MESSAGE = "The client certificate (from the provided keypair for client authentication) does not match the server certificate";

	public ClientCertificateMismatchException(String message) {
		super(DEFAULT_MESSAGE + " [" + message + "]");
	}

	public ClientCertificateMismatchException(String message, Throwable cause) {
		super(DEFAULT_MESSAGE + " [" + message + "]", cause);
	}
}
