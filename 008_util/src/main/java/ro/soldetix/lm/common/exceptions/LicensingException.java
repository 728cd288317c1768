package ro.soldetix.lm.common.exceptions;

/**
 * A licensing error, with a numeric code and the name of that code.
 */
public class LicensingException extends Exception {

    private int code;

    private String codeName;

    protected LicensingException(String message) {
        super(message);
    }

    public LicensingException(String message, int code, String codeName) {
        super(message);
        this.code = code;
        this.codeName = codeName;
    }

    public LicensingException(String message, Throwable cause, int code, String codeName) {
        super(message, cause);
        this.code = code;
        this.codeName = codeName;
    }

    public int getCode() {
        return code;
    }

    public String getCodeName() {
        return codeName;
    }
}
