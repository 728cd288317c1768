/*
 * Checked exception whose two constructors both put a fixed client-authentication notice first and
 * the caller's text after it in square brackets.
 */
package ro.soldetix.tls.exception;

/**
 * Exception thrown when the specified server requires client authentication.
 */
public class ClientAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_MESSAGE = "Client authentication may be required for this connection";

	/**
	 * A null message gives the text ending in " [null]".
	 */
	public ClientAuthException(String message) {
		super(DEFAULT_MESSAGE + " [" + message + "]");
	}

	public ClientAuthException(String message, Throwable cause) {
		super(DEFAULT_MESSAGE + " [" + message + "]", cause);
	}
}
