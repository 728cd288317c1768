/*
 * Lets a store type report whether it offers a given KeyStoreFeature.
 */
package ro.soldetix.keystore.util;

public interface KeyStoreCapabilities {
	public boolean supports(KeyStoreFeature feature);
}
