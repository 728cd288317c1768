/*
 * Checked exception built from a message, or from a message plus the underlying cause.
 */
package ro.soldetix.security.cert.error;

public class CertTypeException extends Exception {

	private static final long serialVersionUID = 1L;
	
	 public CertTypeException(final String message) {
	        super(message);
	    }
	    public CertTypeException(final String message, final Throwable cause) {
	        super(message, cause);
	    }
}
