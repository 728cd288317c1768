/*
 * Checked exception holding only a message, for a failure to export a key.
 */
package ro.soldetix.keystore.error;

public class KeyExportException extends Exception {
	private static final long serialVersionUID = 1L;
	public KeyExportException(String message) {
		super(message);
	}
}
