/*
 * Checked exception whose two constructors both put a fixed dropped-connection notice first and
 * the caller's message after it in brackets.
 */
package ro.soldetix.tls.exception;

public class ConnectionDroppedException extends Exception {

	private static final long serialVersionUID = 1L;

	private static final String DEFAULT_MESSAGE = "Send / Receive operation failed because the connection was dropped";

	/**
	 * A null message gives the suffix " [null]".
	 */
	public ConnectionDroppedException(String message) {
		super(DEFAULT_MESSAGE + " [" + message + "]");
	}

	public ConnectionDroppedException(String message, Throwable cause) {
		super(DEFAULT_MESSAGE + " [" + message + "]", cause);
	}
}
