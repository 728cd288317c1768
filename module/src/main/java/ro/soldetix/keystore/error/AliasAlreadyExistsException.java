/*
 * Checked exception holding only a message, for an alias that already exists.
 */
package ro.soldetix.keystore.error;

public class AliasAlreadyExistsException extends Exception {
	private static final long serialVersionUID = 1L;
	public AliasAlreadyExistsException(String message) {
		super(message);
	}
}
