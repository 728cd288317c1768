/*
 * Checked exception with a message and an optional cause, so callers must catch or declare it.
 */
package ro.soldetix.security.cert.error;

public class CertIssuerException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public CertIssuerException(final String message) {
        super(message);
    }
    public CertIssuerException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
