package ro.soldetix.lm.common.exceptions;

/**
 * A licensing option is not valid.
 */
public class InvalidOptionException extends Exception {

    /**
     * Only the message is kept; no cause or option value is attached.
     */
    public InvalidOptionException(String message) {
        super(message);
    }
}
