/*
 * Checked exception for keystore export failures, built from a message alone or from a message and
 * a cause, so the underlying error stays chained.
 */
package ro.soldetix.keystore.error;

public class KeyStoreExportException extends Exception {
	private static final long serialVersionUID = 1L;
	public KeyStoreExportException(String message) {
		super(message);
	}
	public KeyStoreExportException(String message, Throwable cause) {
		super(message, cause);
	}
}
