package ro.soldetix.lm.exceptions;

/**
 * A password does not follow the password rule.
 */
public class InvalidPasswordException extends Exception {

    public InvalidPasswordException(String message) {
        super(message);
    }
}
