package ro.soldetix.lm.common;

/**
 * A feature granted by a licence.
 */
public interface LicenseFeature {

    /**
     * @return the value of the feature (for example the limit of an integer feature), or null.
     */
    Object getValue();
}
