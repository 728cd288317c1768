/*
 * Checked exception holding only a message, for an alias that cannot be found.
 */
package ro.soldetix.keystore.error;

public class AliasNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	public AliasNotFoundException(String message) {
		super(message);
	}
}
