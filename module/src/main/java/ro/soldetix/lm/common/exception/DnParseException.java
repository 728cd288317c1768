package ro.soldetix.lm.common.exception;

/**
 * The arguments given to DnParser are not usable.
 */
public class DnParseException extends Exception {

    /**
     * Only the message is kept; this exception never carries a cause.
     */
    public DnParseException(String message) {
        super(message);
    }
}
