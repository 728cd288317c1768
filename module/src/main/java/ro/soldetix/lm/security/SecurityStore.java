package ro.soldetix.lm.security;

import java.util.prefs.Preferences;

import ro.soldetix.lm.api.InstallationType;

/**
 * Where the licence data of a product version is kept: the preferences node
 * company/product/version/storageTag, in the user preferences (CURRENT_USER) or in the system
 * preferences (ALL_USERS).
 */
public class SecurityStore {

    private final Preferences root;

    private final String productPath;

    private final String versionPath;

    private SecurityStore(String company, String product, String version, InstallationType installationType, String storageTag) {
        // Any other type, including null, uses the user preferences.
        root = installationType == InstallationType.ALL_USERS ? Preferences.systemRoot() : Preferences.userRoot();
        productPath = company + "/" + product;
        // Example: "c", "p", "1", "t" give productPath "c/p" and versionPath "c/p/1/t"; a "/"
        // inside a name adds a level.
        versionPath = productPath + "/" + version + "/" + storageTag;
    }

    public static SecurityStore getInstance(String company, String product, String version, InstallationType installationType, String storageTag) {
        return new SecurityStore(company, product, version, installationType, storageTag);
    }

    /**
     * @return the node of the product version.
     */
    public Preferences getPreferences() {
        // node creates the node if it does not yet exist.
        return root.node(versionPath);
    }

    /**
     * @return the node of the product; its children are the versions.
     */
    public Preferences getProductPreferences() {
        return root.node(productPath);
    }
}
