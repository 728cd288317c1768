/*
 * Checked exception that takes only a message and has no cause constructor.
 */
package ro.soldetix.security.cert.error;

public class CertificateValidationException  extends Exception {
	private static final long serialVersionUID = 1L;
	
	public CertificateValidationException(String message) {
		super(message);
	}
}
