package ro.soldetix.lm.common.exceptions;

/**
 * A licensing error, with a numeric code. The callers also give the name of the code, which is
 * not kept.
 */
public class LicensingException extends Exception {

    private int code;

    /**
     * Only for subclasses; the code is left at its default of 0.
     */
    protected LicensingException(String message) {
        super(message);
    }

    public LicensingException(String message, int code, String codeName) {
        super(message);
        this.code = code;
    }

    /**
     * Same as the constructor above, but keeps the underlying failure as the cause.
     */
    public LicensingException(String message, Throwable cause, int code, String codeName) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
