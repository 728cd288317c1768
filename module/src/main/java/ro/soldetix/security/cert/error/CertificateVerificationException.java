/*
 * Checked exception carrying a message, with an optional underlying cause kept for stack traces.
 */
package ro.soldetix.security.cert.error;

public class CertificateVerificationException extends Exception{

	private static final long serialVersionUID = 1L;
	
	 public CertificateVerificationException(final String message) {
	        super(message);
	    }
	    public CertificateVerificationException(final String message, final Throwable cause) {
	        super(message, cause);
	    }
}
