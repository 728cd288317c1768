/*
 * Checked exception for keystore format failures, built from a message alone or from a message and
 * a cause, so the underlying error stays chained.
 */
package ro.soldetix.keystore.error;

public class KeyStoreFormatException extends Exception {
	private static final long serialVersionUID = 1L;
	public KeyStoreFormatException(String message) {
		super(message);
	}
	public KeyStoreFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
