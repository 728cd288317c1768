package ro.soldetix.lm.common;

import java.io.Serializable;

/**
 * A product edition: its name and the features it grants.
 */
public class Edition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields have no setters; their values come from deserialization.
     */
    private String name;

    private ProductFeatures productFeatures;

    public String getName() {
        return name;
    }

    public ProductFeatures getProductFeatures() {
        return productFeatures;
    }
}
