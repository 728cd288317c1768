/*
 * Checked exception that passes its caller message and optional cause to Exception unchanged.
 */
package ro.soldetix.tls.exception;

public class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ProtocolException(String message) {
		super(message);
	}
	
	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
