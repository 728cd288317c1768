/*
 * Checked exception for keystore recovery failures, built from a message alone or from a message
 * and a cause, so the underlying error stays chained.
 */
package ro.soldetix.keystore.error;

public class KeyStoreRecoveryException extends Exception {
	private static final long serialVersionUID = 1L;
	public KeyStoreRecoveryException(String message) {
		super(message);
	}
	public KeyStoreRecoveryException(String message, Throwable cause) {
		super(message, cause);
	}
}
