package ro.soldetix.lm.common.exceptions;

/**
 * A mandatory licensing option is not set.
 */
public class MissingOptionException extends LicensingException {

    public MissingOptionException(String message) {
        super(message);
    }
}
