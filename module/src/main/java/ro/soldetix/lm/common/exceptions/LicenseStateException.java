package ro.soldetix.lm.common.exceptions;

/**
 * A licence value is asked for before a licence was installed or verified.
 */
public class LicenseStateException extends Exception {

    /**
     * Only the message is kept; the missing state must be described in it.
     */
    public LicenseStateException(String message) {
        super(message);
    }
}
