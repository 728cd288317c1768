/*
 * Checked exception with two constructors: message only, or message together with a cause.
 */
package ro.soldetix.security.cert.error;

public class PkiRequestException extends Exception {

	private static final long serialVersionUID = 1L;
	
	 public PkiRequestException(final String message) {
	        super(message);
	    }
	    public PkiRequestException(final String message, final Throwable cause) {
	        super(message, cause);
	    }
}
