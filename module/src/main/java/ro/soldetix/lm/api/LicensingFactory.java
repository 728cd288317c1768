package ro.soldetix.lm.api;

import java.io.IOException;

import ro.soldetix.lm.client.LicensingOptionsMap;
import ro.soldetix.lm.common.exceptions.InvalidOptionException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.exceptions.InvalidPasswordException;

/**
 * Creates the licensing options and gives the licence manager that works with them.
 */
public final class LicensingFactory {

    /**
     * Both fields are static, so one options object and one manager are shared by every caller in
     * the class loader.
     */
    private static LicensingOptions licensingOptions = null;

    private static LicenseManager licenseManager = null;

    private LicensingFactory() {
    }

    /**
     * Creates new, empty licensing options; the licence manager given from now on uses them.
     */
    public static LicensingOptions createLicensingOptions() throws IOException {
        licensingOptions = new LicensingOptionsMap();
        // Dropping the manager makes the next getLicenseManager build one on the new options. A
        // manager handed out earlier keeps the old options.
        licenseManager = null;
        return licensingOptions;
    }

    /**
     * @return the licence manager for the current licensing options (the same one until new
     *         options are created).
     * @throws MissingOptionException if no licensing options were created.
     */
    public static LicenseManager getLicenseManager() throws MissingOptionException, LicensingException, InvalidPasswordException, InvalidOptionException, IOException {
        if (licensingOptions == null) {
            throw new MissingOptionException("LicensingOptions must be created.");
        }
        if (licenseManager == null) {
            licenseManager = new LicenseManager(licensingOptions);
        }
        return licenseManager;
    }
}
