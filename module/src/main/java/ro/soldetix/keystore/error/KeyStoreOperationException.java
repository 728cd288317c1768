/*
 * Checked exception for failed keystore operations, built from a message alone or from a message
 * and a cause, so the underlying error stays chained.
 */
package ro.soldetix.keystore.error;

public class KeyStoreOperationException extends Exception {
	private static final long serialVersionUID = 1L;
	public KeyStoreOperationException(String message) {
		super(message);
	}
	public KeyStoreOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
