/*
 * Checked exception with two constructors: one for a message only, one that also chains a cause.
 */
package ro.soldetix.security.cert.error;

public class CertificateCreationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	 public CertificateCreationException(final String message) {
	        super(message);
	    }
	    public CertificateCreationException(final String message, final Throwable cause) {
	        super(message, cause);
	    }
}
