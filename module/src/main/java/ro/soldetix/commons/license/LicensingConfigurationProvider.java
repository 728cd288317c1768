package ro.soldetix.commons.license;

import ro.soldetix.lm.api.LicensingOption;

/** This interface declares the functionality which must be provided by the
 * license provider service.
 */

public interface LicensingConfigurationProvider {

    /**
     * Returns the value for a licensing option. Callers call toString on the result, so it must
     * not be null for the options used.
     */
    public Object getOption(LicensingOption option);

    /**
     * The code base passed to InstalledFileLocator to find the keystore and the development
     * licence.
     */
    public String getInstallBase();

}
