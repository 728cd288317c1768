/*
 * Checked exception for keystore configuration failures, built from a message alone or from a
 * message and a cause, so the underlying error stays chained.
 */
package ro.soldetix.keystore.error;

public class KeyStoreConfigException extends Exception {
	private static final long serialVersionUID = 1L;
	public KeyStoreConfigException(String message) {
		super(message);
	}
	public KeyStoreConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
