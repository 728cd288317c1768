/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * Unchecked: the licence parameters are not usable.
 */
package de.schlichtherle.license;

public class f extends RuntimeException {

    public f(String message) {
        super(message);
    }
}
