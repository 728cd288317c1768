package ro.soldetix.lm.common.exceptions;

/**
 * A mandatory licensing option is not set.
 */
public class MissingOptionException extends Exception {

    /**
     * Only the message is kept; there is no cause.
     */
    public MissingOptionException(String message) {
        super(message);
    }
}
