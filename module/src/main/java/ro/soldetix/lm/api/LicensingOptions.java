package ro.soldetix.lm.api;

/**
 * The options given to the licensing client.
 */
public interface LicensingOptions {

    /**
     * LicensingClient casts its options to LicensingOptionsMap, so other implementations cannot be
     * used with it.
     */
    void setOption(LicensingOption option, String value);
}
