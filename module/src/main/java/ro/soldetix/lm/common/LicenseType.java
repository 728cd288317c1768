/*
 * Two licence types, each with a display name; isTrial tells them apart.
 */
package ro.soldetix.lm.common;

/**
 * The type of a licence: trial or production.
 */
public enum LicenseType {

    TRIAL("Trial"),
    PRODUCTION("Production");

    /**
     * Display text, for example "Trial" for TRIAL.
     */
    private final String licenseTypeName;

    LicenseType(String licenseTypeName) {
        this.licenseTypeName = licenseTypeName;
    }

    public boolean isTrial() {
        return this == TRIAL;
    }

    public String getLicenseTypeName() {
        return licenseTypeName;
    }
}
