/*
 * STAND-IN for the licence library de.schlichtherle.license, which no registry serves.
 * The keystore parameters, as LicensingClient supplies them.
 */
package de.schlichtherle.license;

import java.io.IOException;
import java.io.InputStream;

public interface g {

    /** The keystore stream. */
    InputStream a() throws IOException;

    /** The keystore password. */
    String c();

    /** The key password. */
    String b();

    String getAlias();
}
