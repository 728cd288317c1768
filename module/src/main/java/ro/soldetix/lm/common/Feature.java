package ro.soldetix.lm.common;

import java.io.Serializable;

/**
 * A feature of a product edition, with its value (null, a text or an Integer).
 */
public class Feature implements LicenseFeature, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set only through deserialization; check whether it is a String or an Integer before casting.
     */
    private Object value;

    public Object getValue() {
        return value;
    }
}
