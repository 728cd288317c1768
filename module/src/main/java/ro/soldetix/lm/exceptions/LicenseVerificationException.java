package ro.soldetix.lm.exceptions;

/**
 * The licence cannot be verified.
 */
public class LicenseVerificationException extends Exception {

    public LicenseVerificationException(String message) {
        super(message);
    }
}
