package ro.soldetix.lm.client;

import de.schlichtherle.license.StandInLicenseManager;
import de.schlichtherle.license.o;

/**
 * The licence manager of the licence library, for the licence parameters of the client: it
 * installs, verifies and loads the licence content.
 * The library here is the stand-in of stubs/, which holds no licence verification: every licence
 * is refused and none is ever found installed, so no licence content is ever returned.
 */
class ClientLicenseManager extends StandInLicenseManager {

    /**
     * LicensingClient creates a new instance for each install, verify and per-version load, each
     * with its own parameters object.
     */
    ClientLicenseManager(o params) {
        super(params);
    }
}
