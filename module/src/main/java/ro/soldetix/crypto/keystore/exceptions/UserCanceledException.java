package ro.soldetix.crypto.keystore.exceptions;

/**
 * Thrown when the user cancels an operation, e.g. a Windows keystore prompt.
 * Extends Exception directly, so the keystore and security exception catches do not take it.
 */
public class UserCanceledException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the failure that led to the cancellation as the cause.
	 */
	public UserCanceledException(String message, Throwable cause) {
		super(message, cause);
	}
}
