/*
 * Thrown type for a missing licence, declared by verify.
 */
package ro.soldetix.lm.exceptions;

/**
 * No licence is installed.
 */
public class LicenseNotInstalledException extends Exception {

    public LicenseNotInstalledException(String message) {
        super(message);
    }
}
