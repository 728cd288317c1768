package ro.soldetix.guiutil;

import java.security.Key;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

/**
 * Gets the password of a key entry: the remembered one if it still opens the key, else from the
 * user, asking again after a wrong password. A password that opens the key is remembered in
 * {@link KeyStorePasswordManager}, which unlocks the entry.
 */
public class EntryPasswordRequester {

    private static final Logger logger = Logger.getLogger(EntryPasswordRequester.class.getName());

    private final KeyStore keyStore;
    private final String alias;

    public EntryPasswordRequester(KeyStore keyStore, String alias) {
        this.keyStore = keyStore;
        this.alias = alias;
    }

    /**
     * @return a password that recovers the key of the entry, or null when the user cancelled
     */
    public String requestPassword(String alias) {
        // Uses the alias argument, not the alias given to the constructor.
        String password = KeyStorePasswordManager.getPassword(keyStore, alias);
        // A remembered password is reused only while it still recovers the key; otherwise the user
        // is asked.
        if ((password != null) && (recoverKey(alias, password) != null)) {
            return password;
        }

        PasswordDialogPanel panel = new PasswordDialogPanel(alias);
        panel.setDialogText(NbBundle.getMessage(EntryPasswordRequester.class, "EntryPasswordRequester.text", alias));
        NotifyDescriptor descriptor = new NotifyDescriptor(panel, panel.getDialogTitle(), NotifyDescriptor.OK_CANCEL_OPTION,
                NotifyDescriptor.PLAIN_MESSAGE, null, NotifyDescriptor.OK_OPTION);
        // The same dialog is shown again after each wrong password, until a key is recovered or
        // the user cancels or closes it, which both give null.
        while (DialogDisplayer.getDefault().notify(descriptor) == NotifyDescriptor.OK_OPTION) {
            password = panel.getPassword();
            if (recoverKey(alias, password) != null) {
                KeyStorePasswordManager.addPassword(keyStore, alias, password);
                return password;
            }
            // Marks the panel so the next showing tells the user the password was wrong.
            panel.setInvalidPassword();
        }
        return null;
    }

    /**
     * @return the key of the entry opened with the password, or null if it cannot be opened
     */
    public Key getKey(String password) {
        return recoverKey(alias, password);
    }

    private Key recoverKey(String entryAlias, String password) {
        // A missing password counts as one that does not open the key.
        if (password == null) {
            return null;
        }
        try {
            // A null result, e.g. for an alias that is not a key entry, also counts as a failure.
            return keyStore.getKey(entryAlias, password.toCharArray());
        } catch (Exception ex) {
            // Any failure, such as a wrong password, is only logged at FINE and reported to the
            // caller as null.
            logger.log(Level.FINE, ex.getMessage(), ex);
            return null;
        }
    }
}
