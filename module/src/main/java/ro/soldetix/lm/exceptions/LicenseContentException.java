package ro.soldetix.lm.exceptions;

/**
 * The licence content is not valid.
 */
public class LicenseContentException extends Exception {

    public LicenseContentException(String message) {
        super(message);
    }

    public LicenseContentException(String message, Throwable cause) {
        super(message, cause);
    }
}
