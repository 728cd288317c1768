package ro.soldetix.lm.exceptions;

/**
 * The licence has no such feature.
 */
public class InvalidFeatureException extends Exception {

    public InvalidFeatureException(String message) {
        super(message);
    }
}
