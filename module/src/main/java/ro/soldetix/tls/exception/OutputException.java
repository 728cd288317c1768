/*
 * Checked exception that passes its caller message and optional cause to Exception unchanged.
 */
package ro.soldetix.tls.exception;

public class OutputException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public OutputException(String message) {
		super(message);
	}
	
	public OutputException(String message, Throwable cause) {
		super(message, cause);
	}
}
