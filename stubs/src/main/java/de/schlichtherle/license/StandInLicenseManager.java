/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * The licence manager, with only the members that ro.soldetix.lm.client.LicensingClient calls.
 * It holds no licence verification: every licence is refused and none is ever found installed,
 * so no licence content is ever returned.
 */
package de.schlichtherle.license;

import java.io.File;

public class StandInLicenseManager {

    public StandInLicenseManager(o params) {
    }

    public LicenseContent installFile(File file, boolean x) throws Exception {
        throw new h("The license cannot be verified.");
    }

    public LicenseContent installData(String data) throws Exception {
        throw new h("The license cannot be verified.");
    }

    public LicenseContent verifyInstalled() throws Exception {
        throw new q("No license is installed.");
    }

    public LicenseContent loadContent(boolean x) throws Exception {
        throw new q("No license is installed.");
    }
}
