/*
 * Flags for alias case handling, per-entry passwords and secret-key storage.
 */
package ro.soldetix.keystore.util;

public enum KeyStoreFeature {
	CASE_SENSITIVE_ALIAS, CASE_AWARE_ALIAS, ENTRY_PASSWORD, SECRET_KEYS
}
