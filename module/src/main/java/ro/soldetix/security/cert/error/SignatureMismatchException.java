/*
 * Checked exception carrying a message and, optionally, the throwable that caused the failure.
 */
package ro.soldetix.security.cert.error;

public class SignatureMismatchException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public SignatureMismatchException(final String message) {
        super(message);
    }
    public SignatureMismatchException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
