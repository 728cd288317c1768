package ro.soldetix.lm.api;

/**
 * The options of the licensing client. They are stored under their names.
 */
public enum LicensingOption {

    /**
     * Options are stored and looked up by name(), so renaming a constant changes the stored key.
     */
    COMPANY_NAME,
    PRODUCT_NAME,
    PRODUCT_VERSION,
    INSTALLATION_TYPE,
    INSTALLATION_FOLDER,
    KEYSTORE,
    KEYSTORE_ALIAS,
    KEYSTORE_PASSWORD,
    CIPHER,
    CHECK_SYSTEM_DATE_FOR_ALL_CATEGORIES,
    TIME_INTERVAL_MARGIN,
    TIME_ZONE
}
