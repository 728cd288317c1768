/*
 * Maps each keystore format to a lower-case type name and a fixed feature set, and answers
 * capability queries by membership in that set. fromName and isKnownName match names without
 * regard to case and skip UNKNOWN, so no name lookup yields it. typeOf builds on fromName, turning
 * a null store or an unrecognized type into UNKNOWN instead of null.
 */
package ro.soldetix.keystore.util;

import java.security.KeyStore;
import java.util.EnumSet;

public enum KeyStoreType implements KeyStoreCapabilities {
	UNKNOWN("", EnumSet.of(KeyStoreFeature.ENTRY_PASSWORD)),
	JKS("jks", EnumSet.of(KeyStoreFeature.ENTRY_PASSWORD)), 
	PKCS12("pkcs12", EnumSet.of(KeyStoreFeature.CASE_AWARE_ALIAS)),
	JCEKS("jceks", EnumSet.of(KeyStoreFeature.ENTRY_PASSWORD, KeyStoreFeature.SECRET_KEYS)),
	BKS("bks", EnumSet.of(KeyStoreFeature.ENTRY_PASSWORD, KeyStoreFeature.SECRET_KEYS, KeyStoreFeature.CASE_SENSITIVE_ALIAS)),
	UBER("uber", EnumSet.of(KeyStoreFeature.ENTRY_PASSWORD, KeyStoreFeature.SECRET_KEYS, KeyStoreFeature.CASE_SENSITIVE_ALIAS));

	private final String name;

	private EnumSet<KeyStoreFeature> features;

	private KeyStoreType(String name, EnumSet<KeyStoreFeature> features) {
		this.name = name;
		this.features = features;
	}

	@Override
	public String toString() {
		// Returns the lower-case name, which is also the string that fromName and isKnownName
		// compare against.
		return name;
	}

	@Override
	public boolean supports(KeyStoreFeature feature) {
		return features.contains(feature);
	}

	public static KeyStoreType[] valuesWithoutUnknown() {
		int unknownIndex = 0;
		KeyStoreType[] excluding = values();
		// UNKNOWN is declared first, so this scan stops at index 0.
		while (unknownIndex < excluding.length && excluding[unknownIndex] != KeyStoreType.UNKNOWN)
			unknownIndex++;
		// The result has one slot fewer; with unknownIndex 0 the first copy moves nothing and the
		// second shifts JKS through UBER into slots 0 to 4.
		KeyStoreType[] result = new KeyStoreType[excluding.length - 1];
		System.arraycopy(excluding, 0, result, unknownIndex, unknownIndex);
		System.arraycopy(excluding, unknownIndex + 1, result, unknownIndex, result.length - unknownIndex);
		return result;
	}

	/**
	 * Returns the first type whose name equals the argument ignoring case, so "PKCS12" resolves to
	 * PKCS12; returns null when nothing matches.
	 */
	public static KeyStoreType fromName(String name) {
		for (KeyStoreType keyStoreType : values())
			if (keyStoreType.toString().equalsIgnoreCase(name) && keyStoreType != UNKNOWN)
				return keyStoreType;
		return null;
	}

	public static KeyStoreType typeOf(KeyStore store) {
		if (store != null) {
			// A store reporting its type as "JKS" matches "jks" because the comparison ignores
			// case.
			KeyStoreType type = fromName(store.getType());
			return type != null ? type : KeyStoreType.UNKNOWN;
		} else
			return KeyStoreType.UNKNOWN;
	}

	/**
	 * Gives the same answer as checking fromName(name) != null.
	 */
	public static boolean isKnownName(String name) {
		for (KeyStoreType keyStoreType : values())
			if (keyStoreType.toString().equalsIgnoreCase(name) && keyStoreType != UNKNOWN)
				return true;
		return false;
	}
}
