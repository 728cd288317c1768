/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * The cipher parameters, as LicensingClient supplies them.
 */
package de.schlichtherle.license;

public interface b {
}
