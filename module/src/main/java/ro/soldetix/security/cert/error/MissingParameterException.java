/*
 * Message-only checked exception, thrown by CertParameters and CertificateRequestContext for
 * required inputs.
 */
package ro.soldetix.security.cert.error;

public class MissingParameterException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public MissingParameterException(String message) {
		super(message);
	}
}
