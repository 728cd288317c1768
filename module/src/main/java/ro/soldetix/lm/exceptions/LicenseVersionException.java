package ro.soldetix.lm.exceptions;

/**
 * The licence is not for this product version.
 */
public class LicenseVersionException extends Exception {

    public LicenseVersionException(String message) {
        super(message);
    }
}
