/*
 * Checked exception that takes only a message and has no cause constructor.
 */
package ro.soldetix.security.cert.error;

public class InvalidDateException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public InvalidDateException(final String message) {
        super(message);
    }
}
