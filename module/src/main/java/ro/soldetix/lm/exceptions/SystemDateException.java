package ro.soldetix.lm.exceptions;

/**
 * The system date was set back.
 */
public class SystemDateException extends Exception {

    public SystemDateException(String message) {
        super(message);
    }
}
