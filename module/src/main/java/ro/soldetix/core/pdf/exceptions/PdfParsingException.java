package ro.soldetix.core.pdf.exceptions;

/**
 * A PDF document could not be read as PDF.
 */
public class PdfParsingException extends Exception {

    public PdfParsingException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying I/O failure as the cause, so its stack trace stays with the parsing
     * error.
     */
    public PdfParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
