package ro.soldetix.commons.license;

/**
 * Error information: a message, whether the error is fatal, and the exception.
 */
public class ErrorInfo {

    /**
     * All three fields are set only in the constructor and are never changed afterward; none of
     * them is checked for null.
     */
    private String errorMessage;

    /**
     * is the error fatal?
     */
    private boolean fatal;

    /**
     * the Exception error
     */
    private Exception exception;

    /**
     * @param errorMessage
     * @param fatal - is the error fatal?
     * @param exception
     */
    public ErrorInfo(String errorMessage, boolean fatal, Exception exception) {
        this.errorMessage = errorMessage;
        this.fatal = fatal;
        this.exception = exception;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isFatal() {
        return fatal;
    }

    public Exception getException() {
        return exception;
    }
}
