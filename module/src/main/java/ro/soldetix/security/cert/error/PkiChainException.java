/*
 * Checked exception built from a message, optionally wrapping the cause that triggered it.
 */
package ro.soldetix.security.cert.error;

public class PkiChainException extends Exception {

	private static final long serialVersionUID = 1L;
	
    public PkiChainException(final String message) {
        super(message);
    }
    public PkiChainException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
