package ro.soldetix.lm.common;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The features of a product edition, by feature name.
 */
public class ProductFeatures implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Hashtable rejects null keys, so getFeature(null) throws.
     */
    private Hashtable<String, Feature> features = new Hashtable<String, Feature>();

    /**
     * @return the feature with this name, or null if the edition has no such feature.
     */
    public Feature getFeature(String featureName) {
        return features.get(featureName);
    }

    public Vector<LicenseFeature> getLicenseFeatureVector() {
        // A new Vector on each call, in no defined order; changing it does not change the
        // features.
        return new Vector<LicenseFeature>(features.values());
    }
}
