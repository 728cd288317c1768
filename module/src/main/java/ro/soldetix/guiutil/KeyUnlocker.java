package ro.soldetix.guiutil;

import java.security.Key;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.cert.error.MissingParameterException;

/**
 * Opens the key of an entry, asking for its password where the key store protects entries one by
 * one.
 */
public final class KeyUnlocker {

    private static final Logger logger = Logger.getLogger(KeyUnlocker.class.getName());

    /** Utility classes should not have a public or default constructor. */
    private KeyUnlocker() {
    }

    /**
     * @return the key, or null when it cannot be opened or the user cancelled the password dialog
     */
    public static Key unlock(KeyStore keyStore, String alias) {
        try {
            // Stores without per-entry passwords give up the key directly, without showing a
            // dialog.
            if (!KeyStoreUtils.supportsEntryPasswords(keyStore)) {
                return KeyStoreUtils.recoverKey(keyStore, alias);
            }
        } catch (MissingParameterException ex) {
            // A missing parameter ends with a null key and a log line, and no dialog is shown.
            logger.log(Level.INFO, ex.getMessage(), ex);
            return null;
        }
        EntryPasswordRequester requester = new EntryPasswordRequester(keyStore, alias);
        String password = requester.requestPassword(alias);
        // A cancelled password request ends here, before any key is read.
        return (password == null) ? null : requester.getKey(password);
    }
}
