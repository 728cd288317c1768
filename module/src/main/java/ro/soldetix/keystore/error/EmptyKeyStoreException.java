/*
 * Checked exception holding only a message, for a keystore that has no entries.
 */
package ro.soldetix.keystore.error;

public class EmptyKeyStoreException extends Exception {
	private static final long serialVersionUID = 1L;
	public EmptyKeyStoreException(String message) {
		super(message);
	}
}
