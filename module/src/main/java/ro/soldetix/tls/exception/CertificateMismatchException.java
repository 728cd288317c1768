package ro.soldetix.tls.exception;

/**
 * Exception thrown when the user-supplied certificate does not match the
 * server one.
 */
public class CertificateMismatchException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_MESSAGE = "The given certificate does not match the server certificate";

	public CertificateMismatchException(String message) {
		// The caller's detail is appended in brackets, so the fixed text always leads the message.
		super(DEFAULT_MESSAGE + " [" + message + "]");
	}

	public CertificateMismatchException(String message, Throwable cause) {
		super(DEFAULT_MESSAGE + " [" + message + "]", cause);
	}
}
