/*
 * Checked exception holding a message and, if given, the throwable that led to it.
 */
package ro.soldetix.security.cert.error;

public class InvalidCertificateException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public InvalidCertificateException(final String message) {
        super(message);
    }
    public InvalidCertificateException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
