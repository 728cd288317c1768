/*
 * Maps a KeyStore's reported type string to a fixed set of constants, each carrying the
 * KeyStoreFeature set it supports. fromName and fromKeyStore match case-insensitively and never
 * select UNKNOWN by name. fromKeyStore returns UNKNOWN instead of null, so supports can always be
 * called on its result.
 */
package ro.soldetix.keystore.util;

import java.security.KeyStore;
import java.util.EnumSet;

public enum KeyStoreProvider implements KeyStoreCapabilities {
    /**
     * UNKNOWN is the fallback for unrecognized stores. Its set holds only ENTRY_PASSWORD, so a
     * store resolved to UNKNOWN reports that it supports entry passwords and no alias-case
     * feature.
     */
    UNKNOWN("", EnumSet.of(KeyStoreFeature.ENTRY_PASSWORD)),
    WINDOWS_MY("Windows-MY", EnumSet.of(KeyStoreFeature.CASE_SENSITIVE_ALIAS)),
    WINDOWS_ROOT("Windows-ROOT", EnumSet.of(KeyStoreFeature.CASE_SENSITIVE_ALIAS));
    
    private final String name;
    private EnumSet<KeyStoreFeature> supportedFeatures;
    
    private KeyStoreProvider(String name, EnumSet<KeyStoreFeature> supportedFeatures) {
        this.name = name;
        this.supportedFeatures = supportedFeatures;
    }
    
    @Override
    public String toString() {
        return this.name;
    }
    /**
     * Returns the constants without UNKNOWN. The loop counts the constants before UNKNOWN. With
     * the declared order that count is 0, so the first copy moves nothing and the second copies
     * WINDOWS_MY and WINDOWS_ROOT into slots 0 and 1 of the two-slot result.
     */
    public static KeyStoreProvider[] withoutUnknown() {
        KeyStoreProvider[] keystores = KeyStoreProvider.values();
        int offset = 0;
        
        for (int i = 0; i < keystores.length && keystores[i] != KeyStoreProvider.UNKNOWN; i++) {
            offset++;
        }
        
        KeyStoreProvider[] result = new KeyStoreProvider[keystores.length-1];
        System.arraycopy(keystores, 0, result, offset, offset);
        System.arraycopy(keystores, offset+1, result, offset, result.length - offset);
        
        return (result);
    }
    
    /**
     * Matching ignores case, so "windows-my" gives WINDOWS_MY. UNKNOWN is skipped, so the empty
     * string never matches it, and a null or unmatched name gives null.
     */
    public static KeyStoreProvider fromName(String name) {
        
        for (KeyStoreProvider keyStoreProvider : values()) {
            if (keyStoreProvider.toString().equalsIgnoreCase(name) 
                    && keyStoreProvider != KeyStoreProvider.UNKNOWN) {
                return keyStoreProvider;
            }
        }
        
        return null;
        
    }
    
    public static KeyStoreProvider fromKeyStore(KeyStore keyStore) {
        KeyStoreProvider provider;
        
        // match by the keystore's type name
        if (keyStore != null) {
            provider = KeyStoreProvider.fromName(keyStore.getType());
            
            if (provider != null && provider != KeyStoreProvider.UNKNOWN) {
                return provider;
            }
        }
        
        return KeyStoreProvider.UNKNOWN;
    }
    
    public static boolean isKnownName(String name) {
        for (KeyStoreProvider keyStoreProvider : KeyStoreProvider.values()) {
            if (keyStoreProvider.toString().equalsIgnoreCase(name) 
                    && keyStoreProvider != KeyStoreProvider.UNKNOWN) {
                return true;
            }
        }
        
        return false;
    }

    @Override
    public boolean supports(KeyStoreFeature keyStoreFeature) {
        return (this.supportedFeatures.contains(keyStoreFeature));
    }
}
