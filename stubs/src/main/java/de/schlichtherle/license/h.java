/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * The licence content is not valid.
 */
package de.schlichtherle.license;

public class h extends Exception {

    public h(String message) {
        super(message);
    }
}
