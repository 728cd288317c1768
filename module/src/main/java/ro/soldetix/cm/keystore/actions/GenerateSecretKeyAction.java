/*
 * Creates a symmetric secret key and stores it as a new entry in the key store of the selected
 * tab. The Swing action checks the license feature and whether the key store type supports secret
 * keys, then opens a settings dialog. The OK listener checks the alias on the event thread and
 * then hands generation to generateKey. generateKey runs on a RequestProcessor: it creates the
 * key, asks for an entry password when the store uses them, imports the key, refreshes the view
 * and registers an undo edit. Any checked failure goes to handleError.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

import ro.soldetix.security.Provider2;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.keystore.error.SecretKeyNotSupportedException;
import ro.soldetix.security.keys.CryptoAlgorithms.CryptoAlgorithm;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.security.algorithm.error.KeySizeException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.KeyStorePasswordManager;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * Generates a secret symmetric key, as requested by user.
 */
public final class GenerateSecretKeyAction extends AbstractAction {

    /**
     * Failures are logged at INFO level, both here and in the alias check, and the user is told
     * through a dialog.
     */
    private static final Logger logger =
        Logger.getLogger(GenerateSecretKeyAction.class.getName());

    /* Providers for use when a entry of certain type is generated. */
    private static final Provider2 PRIMARY_PROVIDER =
        Provider2.BC;
    /**
     * Used whenever the selected algorithm does not support PRIMARY_PROVIDER, both when generating
     * the key and when the panel filters algorithms.
     */
    private static final Provider2 FALLBACK_PROVIDER =
        Provider2.DEFAULT;

    /**
     * The localized label is also the action command that OkActionListener compares against, so
     * the button text and that check must stay the same string.
     */
    private static final String OK_OPTION = NbBundle.getMessage(
            GenerateSecretKeyAction.class,
            "GenerateSecretKeyAction.dialogOption.okOption");
    private static final String CANCEL_OPTION = NbBundle.getMessage(
            GenerateSecretKeyAction.class,
            "GenerateSecretKeyAction.dialogOption.cancelOption");


    /**
     * Gives access both to the key store panel and to the undo manager that records each generated
     * entry.
     */
    private KeyStoreTopComponent topComponent;


    /**
     * Constructor.
     *
     * @param topComponent  top component for the currently selected tab
     */
    public GenerateSecretKeyAction(KeyStoreTopComponent topComponent) {
        this.topComponent = topComponent;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        // A null lookup result means the operation is not licensed, and the user only gets the
        // feature-not-available message.
        if (LicenseFeatureLookup.findFeature(
                Operation.GENERATE_SECRET_KEY.getCode()) != null) {

            // The casts assume this tab hosts a KeyStorePanel whose data object is a
            // KeyStoreDataObject; any other type throws ClassCastException.
            KeyStorePanel topPanel =
                (KeyStorePanel) topComponent.getTopPanel();
            KeyStore keyStore =
                ((KeyStoreDataObject) topPanel.getDataObject())
                    .getKeyStore();

            // Key store types whose provider lacks SECRET_KEYS get a notice and no dialog.
            if (!KeyStoreUtils.getKeyStoreProvider(keyStore).supports(
                    KeyStoreFeature.SECRET_KEYS)) {
                KeyStoreTypeUtil.showUnsupportedActionNotice(NbBundle.getMessage(
                        GenerateSecretKeyAction.class,
                        "GenerateSecretKeyAction.secretKeyNotSupported"));
            } else {
                showDialog(topPanel, keyStore);
            }
        } else {
            NotifyDescriptor.Message d = new NotifyDescriptor.Message(
                NbBundle.getBundle("ro.soldetix.commons.license.Bundle")
                    .getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(d);
        }
    }

    /**
     * Shows the panel used for settings of the secret key to be generated.
     *
     * @param parentPanel  parent panel for the secret key generation panel
     * @param keyStore  used for validating the entry alias
     */
    private void showDialog(final KeyStorePanel parentPanel,
                            final KeyStore keyStore) {
        // Both providers are passed so the panel lists only algorithms that at least one of them
        // supports, and the case flag controls whether upper-case aliases can be typed.
        final GenerateSecretKeyPanel settingsPanel =
            new GenerateSecretKeyPanel(new Provider2[] {
                        PRIMARY_PROVIDER, FALLBACK_PROVIDER },
                    KeyStoreUtils.supportsAnyCaseFeature(keyStore));

        OkActionListener oal = new OkActionListener(
                settingsPanel, parentPanel,
                keyStore);

        Object[] options = new Object[] { OK_OPTION, CANCEL_OPTION };
        DialogDescriptor dd =
            new DialogDescriptor(settingsPanel, settingsPanel.getTitle(), enabled,
                                 options, options[0], DialogDescriptor.DEFAULT_ALIGN,
                                 null, oal);
        // Only Cancel closes the dialog by itself; OK stays open until OkActionListener finds a
        // free alias and closes it, so a taken alias lets the user edit and retry.
        dd.setClosingOptions(new Object[] { CANCEL_OPTION });

        Dialog dlg = DialogDisplayer.getDefault().createDialog(dd);
        // Set after createDialog because the listener is built before the dialog exists; while it
        // is null the listener generates the key without closing anything.
        oal.setDialog(dlg);

        dlg.setResizable(false);
        dlg.setVisible(true);
    }

    class OkActionListener implements ActionListener {

        GenerateSecretKeyPanel settingsPanel;
        KeyStorePanel parentPanel;
        KeyStore keyStore;
        Dialog dialog;

        public OkActionListener(final GenerateSecretKeyPanel settingsPanel,
                                final KeyStorePanel parentPanel,
                                final KeyStore keyStore) {
            this.settingsPanel = settingsPanel;
            this.parentPanel = parentPanel;
            this.keyStore = keyStore;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent event) {

            // Cancel also reaches this listener, but it matches only the OK label and ignores
            // Cancel.
            if (event.getActionCommand().equals(OK_OPTION)) {
                if (isAliasAvailable(settingsPanel.getEntryAlias(), keyStore)) {
                    // generateKey only schedules the work, so the dialog closes before the key
                    // exists and errors show up later in separate dialogs.
                    generateKey(parentPanel, settingsPanel, keyStore);

                    if (dialog != null) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }
            }
        }
    }

    /**
     * Creates the secret key entry, according to settings specified by the user.
     *
     * @param parentPanel  parent panel for execution
     * @param settingsPanel  panel holding the settings specified by the user
     * @param keyStore  the KeyStore in which the entry is created
     */
    private void generateKey(final KeyStorePanel parentPanel,
                             final GenerateSecretKeyPanel settingsPanel,
                             final KeyStore keyStore) {
        // Holds the single alias that is handed to the refresh call; it is final so the anonymous
        // Runnable can capture it.
        final List<String> modifiedEntries = new ArrayList<String>();
        Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        CryptoAlgorithm secretKeyAlgorithm =
                            settingsPanel.getKeyAlgorithm();
                        Integer keySize = settingsPanel.getKeySize();

                        String keystorePassword = null;
                        SecretKey generatedKey;
                        // For example, an algorithm that the primary provider supports is
                        // generated there; any other algorithm falls back to the default provider.
                        if (secretKeyAlgorithm.supportsProvider(PRIMARY_PROVIDER))
                            generatedKey = KeyAlgorithm.generateKey(
                                    secretKeyAlgorithm, keySize, null,
                                    PRIMARY_PROVIDER.toString());
                        else
                            generatedKey = KeyAlgorithm.generateKey(
                                    secretKeyAlgorithm, keySize, null,
                                    FALLBACK_PROVIDER.toString());

                        // The alias is read again from the panel on the worker thread; it is the
                        // same text that the OK listener checked.
                        String entryAlias = settingsPanel.getEntryAlias();
                        String entryPassword = null;
                        boolean keystoreIsProtected =
                            KeyStoreUtils
                                .supportsEntryPasswords(keyStore);

                        // Stores without entry passwords skip the prompt, leaving entryPassword
                        // null.
                        if (keystoreIsProtected) {
                            entryPassword =
                                    GUIUtil.showChangePasswordDialog(entryAlias);
                        }

                        // proceed only if a password was given exactly when one is required
                        if ((entryPassword != null) ^ !keystoreIsProtected) {
                            // importSecretKey returns the alias it actually used; the undo edit is
                            // built from that value, while the refresh and the password manager
                            // use the alias that was typed.
                            String genAlias = KeyStoreTool.importSecretKey(
                                    generatedKey, keyStore, entryAlias,
                                    entryPassword,
                                    false);

                            // Remembering the password lets later operations on this entry reuse
                            // it; unprotected stores have none to keep.
                            if (keystoreIsProtected) {
                                KeyStorePasswordManager
                                    .addPassword(keyStore, entryAlias,
                                                 entryPassword);
                            }

                            modifiedEntries.add(entryAlias);
                            // Refreshes the tree and the property listeners for the changed entry
                            // before focus returns to the tree.
                            Utils.refreshKeyStore((KeyStoreDataObject) parentPanel.getDataObject(),
                                    parentPanel.getKeystorePropertiesChangeNotifier(),
                                    modifiedEntries);

                            // The edit is GenerateKeyPairAction's entry-adding edit, fed the
                            // returned alias and the password, so undo removes the new entry from
                            // the store.
                            parentPanel.getTree().requestFocus();
                            // set undo operation
                            GenerateKeyPairAction.AddKeyStoreEntryEdit addEntryEdit =
                                new GenerateKeyPairAction
                                    .AddKeyStoreEntryEdit(parentPanel,
                                                          genAlias,
                                                          entryPassword);
                            ((UndoRedo.Manager) topComponent
                                .getUndoRedo())
                                    .undoableEditHappened(new UndoableEditEvent(topComponent,
                                                                                addEntryEdit));
                        }
                    } catch (KeySizeException ex) {
                        // Each listed checked exception takes the same path; unchecked exceptions
                        // are not caught here.
                        handleError(ex);
                    } catch (MissingParameterException ex) {
                        handleError(ex);
                    } catch (SecretKeyNotSupportedException ex) {
                        handleError(ex);
                    } catch (NoSuchAlgorithmException ex) {
                        handleError(ex);
                    } catch (NoSuchProviderException ex) {
                        handleError(ex);
                    } catch (KeyStoreException ex) {
                        handleError(ex);
                    }
                }
            };

        // A new RequestProcessor is created on each call, so separate generations do not queue
        // behind one another.
        TaskExecutor
            .scheduleExecution(new RequestProcessor(GenerateSecretKeyAction.class),
                               r, NbBundle.getMessage(GenerateSecretKeyAction.class,
                                                      "GenerateSecretKeyAction.taskDescription"));
    }

    /**
     * Tells if the entered alias is free to be assigned.
     *
     * @param alias  the alias to check
     * @param ks  the KeyStore to check the alias into
     * @return <tt>true</tt> if the alias is free or if there are problems
     *         with the KeyStore, <tt>false</tt> otherwise.
     */
    private boolean isAliasAvailable(String alias, KeyStore ks) {
        try {
            // An existing alias shows an error and returns false, which keeps the settings dialog
            // open.
            if (!ks.containsAlias(alias))
                return true;
            else {
                NotifyDescriptor.Message d =
                    new NotifyDescriptor.Message(NbBundle.getMessage(GenerateSecretKeyAction.class,
                                                                     "GenerateSecretKeyAction.errorMessage.alreadyExistingAlias",
                                                                     alias),
                                                 NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(d);

                return false;
            }
        } catch (KeyStoreException e) {
            // When the store cannot be queried, the method reports the alias as free, so the
            // import runs and any failure is reported through handleError.
            logger.log(Level.INFO, e.getMessage(), e);

            return true;
        }
    }

    /**
     * Handle exceptions throws during the entry creation process.
     *
     * @param ex  the exception to handle
     */
    private void handleError(Exception ex) {
        // Key-size failures get a dedicated message built from GUIUtil's illegal-key-size text,
        // and every other failure gets a generic generation error.
        logger.log(Level.INFO, ex.getMessage(), ex);
        // check wheter the KE is caused by the unallowed key size
        if (KeyStoreUtils.isKeySizeError(ex)) {
            GUIUtil.displayKeystoreIllegalKeySizeError(
                NbBundle.getMessage(GenerateSecretKeyAction.class,
                                    "GenerateSecretKeyAction.illegalKeySizeError",
                                    GUIUtil.getKeystoreIllegalKeySizeMessage()));
        } else {
            NotifyDescriptor.Message d =
                new NotifyDescriptor.Message(NbBundle.getMessage(GenerateSecretKeyAction.class,
                                                                 "GenerateSecretKeyAction.generationError"),
                                             NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(d);
        }
    }
}
