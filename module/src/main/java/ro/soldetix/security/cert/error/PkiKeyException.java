/*
 * Checked exception with a message and an optional chained cause for callers to inspect.
 */
package ro.soldetix.security.cert.error;

public class PkiKeyException extends Exception{

	private static final long serialVersionUID = 1L;
	
	public PkiKeyException(final String message) {
        super(message);
    }
    public PkiKeyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
