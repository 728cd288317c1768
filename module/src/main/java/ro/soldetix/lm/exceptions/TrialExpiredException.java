package ro.soldetix.lm.exceptions;

/**
 * The trial licence has expired.
 */
public class TrialExpiredException extends Exception {

    public TrialExpiredException(String message) {
        super(message);
    }
}
