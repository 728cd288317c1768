/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * Unchecked: the licence parameters are not usable. LicensingClient catches it; the stand-in
 * never throws it.
 */
package de.schlichtherle.license;

public class f extends RuntimeException {
}
