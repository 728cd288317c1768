/*
 * Checked exception that wraps another exception; it takes a message, a message with a cause, or a
 * cause alone.
 */
package ro.soldetix.tls.exception;

public class WrappedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public WrappedException(String message) {
		super(message);
	}
	
	public WrappedException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * With only a cause, Exception takes its message from the cause's toString().
	 */
	public WrappedException(Exception cause) {
		super(cause);
	}
}
