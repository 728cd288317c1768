/*
 * Checked exception for key recovery failures, built from a message alone or from a message and a
 * cause, so the underlying error stays chained.
 */
package ro.soldetix.keystore.error;

public class KeyRecoveryException extends Exception {
	private static final long serialVersionUID = 1L;
	public KeyRecoveryException(String message) {
		super(message);
	}
	public KeyRecoveryException(String message, Throwable cause) {
		super(message, cause);
	}
}
