/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * No licence is installed.
 */
package de.schlichtherle.license;

public class q extends Exception {

    public q(String message) {
        super(message);
    }
}
