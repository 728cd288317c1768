package ro.soldetix.guiutil;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Remembers, for each opened key store, the entry passwords the user has given, so an entry is
 * unlocked only once. An entry with a known password counts as unlocked. Passwords live in memory
 * only.
 */
public final class KeyStorePasswordManager {

    /** Key store objects are compared by identity; a store that is no longer used drops out. */
    private static final Map<KeyStore, Map<String, String>> passwordStores = new WeakHashMap<KeyStore, Map<String, String>>();

    /** Utility classes should not have a public or default constructor. */
    private KeyStorePasswordManager() {
    }

    /**
     * @return the remembered password of the entry, or null if none is known
     */
    public static synchronized String getPassword(KeyStore keyStore, String alias) {
        // A store that has never had a password added has no map, so null is returned.
        Map<String, String> passwords = passwordStores.get(keyStore);
        return (passwords != null) ? passwords.get(alias) : null;
    }

    /**
     * Remembers the password of the entry; a null password forgets it.
     */
    public static synchronized void addPassword(KeyStore keyStore, String alias, String password) {
        if (password == null) {
            // Storing null would make an entry look unlocked while it has no password, so null
            // removes the entry instead.
            removePassword(keyStore, alias);
            return;
        }
        Map<String, String> passwords = passwordStores.get(keyStore);
        if (passwords == null) {
            // The inner map is created lazily, on the first password for the store.
            passwords = new HashMap<String, String>();
            passwordStores.put(keyStore, passwords);
        }
        passwords.put(alias, password);
    }

    public static synchronized void removePassword(KeyStore keyStore, String alias) {
        Map<String, String> passwords = passwordStores.get(keyStore);
        if (passwords != null) {
            passwords.remove(alias);
        }
    }

    /**
     * Copies all passwords known for one key store to another, e.g. when a store object is
     * replaced by its converted or reloaded copy.
     */
    public static synchronized void copyPasswordStore(KeyStore from, KeyStore to) {
        Map<String, String> passwords = passwordStores.get(from);
        if (passwords != null) {
            for (Map.Entry<String, String> entry : passwords.entrySet()) {
                // addPassword takes the same monitor again; Java monitors are reentrant. Passwords
                // the target already holds for the same alias are overwritten.
                addPassword(to, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Forgets all passwords known for the key store.
     */
    public static synchronized void removePasswordStore(KeyStore keyStore) {
        // Removing the whole map also drops the store from the weak map before it is collected.
        passwordStores.remove(keyStore);
    }
}
