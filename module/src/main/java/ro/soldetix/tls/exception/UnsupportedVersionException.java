/*
 * Checked exception that passes its message, and optionally a cause, to Exception with no added
 * text.
 */
package ro.soldetix.tls.exception;

public class UnsupportedVersionException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public UnsupportedVersionException(String message) {
		super(message);
	}
	
	public UnsupportedVersionException(String message, Throwable cause) {
		super(message, cause);
	}
}
