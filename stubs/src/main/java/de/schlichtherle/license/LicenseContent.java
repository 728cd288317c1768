/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * Only the members that ro.soldetix.lm.client.LicensingClient calls. It verifies nothing:
 * no instance can be made (private constructor), so no licence content ever exists.
 */
package de.schlichtherle.license;

import java.util.Date;

import javax.security.auth.x500.X500Principal;

public final class LicenseContent {

    private LicenseContent() {
    }

    public Date getNotAfter() {
        return null;
    }

    public Date getNotBefore() {
        return null;
    }

    public Date getIssued() {
        return null;
    }

    public X500Principal getHolder() {
        return null;
    }

    public X500Principal getIssuer() {
        return null;
    }

    public String getInfo() {
        return null;
    }

    public String getSubject() {
        return null;
    }

    public Object getExtra() {
        return null;
    }
}
