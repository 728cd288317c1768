/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * The licence parameters, as LicensingClient supplies them.
 */
package de.schlichtherle.license;

import java.util.prefs.Preferences;

public interface o {

    b e();

    g d();

    Preferences getPreferences();

    String getSubject();
}
