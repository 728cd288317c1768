/*
 * Checked exception for a store that does not support secret keys, built from a message alone or
 * from a message and a cause, so the underlying error stays chained.
 */
package ro.soldetix.keystore.error;

public class SecretKeyNotSupportedException extends Exception {
	private static final long serialVersionUID = 1L;
	public SecretKeyNotSupportedException(String message) {
		super(message);
	}
	public SecretKeyNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}
}
