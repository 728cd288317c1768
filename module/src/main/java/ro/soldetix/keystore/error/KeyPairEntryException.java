/*
 * Checked exception holding only a message, for a problem with a key pair entry.
 */
package ro.soldetix.keystore.error;

public class KeyPairEntryException extends Exception {
	private static final long serialVersionUID = 1L;
	public KeyPairEntryException(String message) {
		super(message);
	}
}
