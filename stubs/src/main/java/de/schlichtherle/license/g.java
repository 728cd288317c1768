/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * The keystore parameters, as LicensingClient supplies them.
 */
package de.schlichtherle.license;

public interface g {
}
