package ro.soldetix.lm.client;

import java.io.File;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.f;
import de.schlichtherle.license.h;
import de.schlichtherle.license.o;
import de.schlichtherle.license.q;

/**
 * The licence manager of the licence library, for the licence parameters of the client: it
 * installs, verifies and loads the licence content.
 * The library here is the stand-in of stubs/, which holds no licence verification: every licence
 * is refused and none is ever found installed, so no licence content is ever returned.
 */
class ClientLicenseManager {

    ClientLicenseManager(o params) {
        if (params.e().b() == null) {
            throw new f("The cipher password is missing.");
        }
    }

    LicenseContent installFile(File file, boolean x) throws Exception {
        throw new h("The license cannot be verified.");
    }

    LicenseContent installData(String data) throws Exception {
        throw new h("The license cannot be verified.");
    }

    LicenseContent verifyInstalled() throws Exception {
        throw new q("No license is installed.");
    }

    LicenseContent loadContent(boolean x) throws Exception {
        throw new q("No license is installed.");
    }
}
