/*
 * Creates a new keystore file after a license check, tracking in the static createdCount how many
 * keystores this session has made. The user picks a save location in a file chooser whose
 * accessory panel collects the keystore type and password. KeystoreFileApprover rejects the choice
 * until both are valid, then applies the overwrite check. createKeyStore builds and initializes
 * the keystore, creates the file, and binds the keystore to a KeyStoreDataObject through a new or
 * already open KeyStoreTopComponent. It then saves and shows it; if a step fails after the data
 * object is obtained, it deletes the file it left behind.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.filesystems.FileObject;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.KeyStoreTypePanel;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ChangePasswordDialogPanel;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileExtensionsUtil;
import ro.soldetix.guiutil.FileOverwriteApprover;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.SplitTopComponent;
import ro.soldetix.lm.api.LicenseManager;
import ro.soldetix.lm.api.LicensingFactory;
import ro.soldetix.lm.common.LicenseFeature;
import ro.soldetix.lm.common.exceptions.InvalidOptionException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.LicenseStateException;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.exceptions.InvalidPasswordException;

/**
 * Creates a new keystore.
 */
public class NewKeyStoreAction implements ActionListener {

    /**
     * Help ID attached to the save dialog in selectAndCreateKeyStore, so help from the chooser
     * opens this topic.
     */
    private static final String newKeyStoreHelpId = "ro.soldetix.cm.keystore.new";
    // The logger of this class.
    private static final Logger logger = Logger.getLogger(NewKeyStoreAction.class.getName());
    // The number of keystores created in current session of running.
    private static int createdCount = 0;
    // Associates the standard keystore extensions with their corresponding types.
    private static final Map<KeyStoreType, String> extensionsByType;

    static {
        // EnumMap keeps the type-to-extension pairs in enum order; any KeyStoreType not put here
        // yields null from extensionsByType.get.
        Map<KeyStoreType, String> _map = new EnumMap<KeyStoreType, String>(KeyStoreType.class);
        _map.put(KeyStoreType.JKS, "jks");
        // JCEKS is paired with the three-letter "jce", the same spelling the chooser's filter
        // lists.
        _map.put(KeyStoreType.JCEKS, "jce");
        // PKCS12 maps to "p12" even though the filter also accepts "pfx", so a suggested extension
        // for this type is always "p12".
        _map.put(KeyStoreType.PKCS12, "p12");
        _map.put(KeyStoreType.BKS, "bks");
        _map.put(KeyStoreType.UBER, "ubr");
        // Finally make this map unmodifiable to be safe.
        extensionsByType = Collections.<KeyStoreType, String>unmodifiableMap(_map);
    }

    public NewKeyStoreAction() {
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Every licensing exception and IOException from the license lookup is only logged at
        // INFO; the user sees no dialog and no keystore is created.
        try {
            LicenseManager licenseManager = LicensingFactory.getLicenseManager();
            // Only trial licenses are limited; a non-trial license goes straight to
            // selectAndCreateKeyStore with no count check.
            if (licenseManager.getLicenseType().isTrial()) {
                // MAX_NEW_KEYSTORE is preferred; NEW_KEYSTORE is the fallback when that feature is
                // absent.
                LicenseFeature lf = LicenseFeatureLookup.findFeature(Operation.MAX_NEW_KEYSTORE.getCode());
                if (lf == null) {
                    lf = LicenseFeatureLookup.findFeature(Operation.NEW_KEYSTORE.getCode());
                }
                // If neither feature is found, nothing happens at all: no chooser and no message.
                if (lf != null) {
                    // The feature value is read as a decimal limit on keystores per session. With
                    // a value of 3, calls succeed while createdCount is 0, 1 or 2, and the fourth
                    // attempt shows the maxNewKeystore message.
                    if (createdCount < Integer.parseInt(lf.getValue().toString())) {
                        selectAndCreateKeyStore();
                    } else { // the license denies this operation.
                        // The limit itself is passed as the message argument, so the dialog can
                        // state how many keystores are allowed.
                        NotifyDescriptor.Message descriptor = new NotifyDescriptor.Message(
                                NbBundle.getMessage(getClass(),
                                                    "maxNewKeystore",
                                                    lf.getValue().toString()));
                        DialogDisplayer.getDefault().notify(descriptor);
                    }
                }
            } else { // full version of the license.
                // createdCount is still incremented on this path by createKeyStore, though it is
                // never compared here.
                selectAndCreateKeyStore();
            }
        } catch (MissingOptionException le) {
            logger.log(Level.INFO, le.getMessage(), le);
        } catch (LicenseStateException le) {
            logger.log(Level.INFO, le.getMessage(), le);
        } catch (InvalidOptionException le) {
            logger.log(Level.INFO, le.getMessage(), le);
        } catch (InvalidPasswordException le) {
            logger.log(Level.INFO, le.getMessage(), le);
        } catch (LicensingException le) {
            logger.log(Level.INFO, le.getMessage(), le);
        } catch (IOException ioEx) {
            logger.log(Level.INFO, ioEx.getMessage(), ioEx);
        }
    }

    /**
     * Shows the save dialog and, on approval, reads the type and password from the accessory and
     * hands them to createKeyStore; cancelling or a null selection ends without effect.
     */
    private void selectAndCreateKeyStore() {
        AccessoryPanel accessory = new AccessoryPanel();
        JFileChooser fileChooser = createFileChooser(accessory);
        HelpCtx.setHelpIDString(fileChooser, newKeyStoreHelpId);

        int res = fileChooser.showSaveDialog(
                WindowManager.getDefault().getMainWindow());

        if (res == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();


            if (selectedFile != null) {
                // Reads the accessory back from the chooser; it is the same AccessoryPanel that
                // createFileChooser installed and that the approver validated.
                accessory = (AccessoryPanel) fileChooser.getAccessory();
                KeyStoreTypePanel typePanel = accessory.getTypePanel();
                ChangePasswordDialogPanel passwordPanel = accessory.getPasswordPanel();

                // Guards against a chooser without usable inner panels, mirroring the first check
                // in KeystoreFileApprover.approve.
                if (typePanel == null || passwordPanel == null) {
                    return;
                }

                String password = passwordPanel.getPassword();
                KeyStoreType ksType = typePanel.getSelectedKeystoreType();
                // The provider name is derived from the chosen type, so the keystore is always
                // built by the provider KeyStoreUtils associates with that type.
                String provider = KeyStoreUtils.getProviderName(ksType);

                createKeyStore(selectedFile, password, ksType, provider);
            }
        }
    }

    /**
     * Builds the keystore, writes it to selectedFile and opens it in the editor. Each catch shows
     * an error dialog and sets doRemovePartialResults, so the finally block can delete the file.
     */
    private void createKeyStore(File selectedFile, String password,
                                KeyStoreType ksType, String provider) {
        KeyStore keyStore = null;

        // Set only by the catch blocks; the finally block acts on it together with ksDataObj.
        boolean doRemovePartialResults = false;
        // Stays null until the data object is fetched from the top component's panel. Cleanup
        // therefore only runs for failures from that point on.
        KeyStoreDataObject ksDataObj = null;

        try {
            // With a null password no keystore is created or opened, yet execution still reaches
            // the createdCount increment below.
            if (password != null) {
                // Create the JCE KeyStore.
                keyStore = KeyStoreUtils.createKeyStore(provider, ksType);
                // Initialize the keystore with the password.
                KeyStoreUtils.verifyPassword(keyStore, password);
                // Create the file for the dataobject.
                if (!selectedFile.exists() && !selectedFile.createNewFile()) {
                    // An existing file is accepted here because the chooser's overwrite approver
                    // already let the user confirm it. The exception only fires when the file is
                    // absent and createNewFile still returns false.
                    throw new IOException("Could not create file \"" +
                                          selectedFile.getAbsolutePath() + "\". File already exists!");
                }

                // Get and init a top component for the ks
                // data object but do not open it.
                SplitTopComponent topComponent = Utils.checkIfAlreadyOpened(selectedFile);
                // Reuses a top component already showing this file; otherwise a new one is built
                // around the file, keystore and password but not yet opened.
                if (topComponent == null) {
                    topComponent = new KeyStoreTopComponent(selectedFile, keyStore, password);
                }

                KeyStorePanel ksPanel = (KeyStorePanel) topComponent.getTopPanel();
                // Get now the dataobject.
                ksDataObj = (KeyStoreDataObject) ksPanel.getDataObject();
                // Setting the keystore and type on the data object replaces whatever a reused top
                // component was showing before save writes it out.
                ksDataObj.setKeyStore(keyStore);
                ksDataObj.setKeyStoreType(ksType);
                // Save the keystore file to disk.
                ksDataObj.save();

                // An already open editor is only told to refresh its GUI properties; a new one is
                // opened first, and either way it is then activated.
                if (topComponent.isOpened()) {
                    ksPanel.getGuiPropertiesChangeNotifier().changed();
                } else {
                    // Open the tc.
                    topComponent.open();
                }
                // Activate the top component.
                topComponent.requestActive();
            }
            // Increase the number of created keystores in current
            // session of running.
            createdCount++;
        } catch (KeyStoreExportException e) {
            // Reported through the dedicated illegal-key-size dialog, with the detail text
            // supplied by GUIUtil embedded in the bundle message.
            doRemovePartialResults = true;
            logger.log(Level.INFO, e.getMessage(), e);
            GUIUtil.displayKeystoreIllegalKeySizeError(
                    NbBundle.getMessage(NewKeyStoreAction.class,
                                        "NewKeyStoreAction.createKeystoreError.keystoreIllegalKeySize",
                                        GUIUtil.getKeystoreIllegalKeySizeMessage()));
        } catch (MissingParameterException e) {
            doRemovePartialResults = true;
            logger.log(Level.INFO, e.getMessage(), e);
            showErrorMessage(
                    NbBundle.getMessage(NewKeyStoreAction.class,
                                        "NewKeyStoreAction.createKeystoreError.missingParameterException"));
        } catch (KeyStoreOperationException e) {
            doRemovePartialResults = true;
            logger.log(Level.INFO, e.getMessage(), e);
            showErrorMessage(
                    NbBundle.getMessage(NewKeyStoreAction.class,
                                        "NewKeyStoreAction.createKeystoreError.keystoreOperationException"));
        } catch (IOException e) {
            doRemovePartialResults = true;
            logger.log(Level.INFO, e.getMessage(), e);
            showErrorMessage(
                    NbBundle.getMessage(NewKeyStoreAction.class,
                                        "NewKeyStoreAction.createKeystoreError.ioException"));
        } catch (KeyStoreException e) {
            doRemovePartialResults = true;
            showErrorMessage(
                    NbBundle.getMessage(NewKeyStoreAction.class,
                                        "NewKeyStoreAction.createKeystoreError.keystoreException"));
            logger.log(Level.INFO, e.getMessage(), e);
        } catch (NoSuchProviderException e) {
            doRemovePartialResults = true;
            showErrorMessage(
                    NbBundle.getMessage(NewKeyStoreAction.class,
                                        "NewKeyStoreAction.createKeystoreError.noSuchProviderException"));
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            // Deletion needs both a failure and a data object. Failures in keystore creation,
            // password verification or file creation happen while ksDataObj is still null, so this
            // block deletes nothing for them.
            if (doRemovePartialResults && ksDataObj != null) {
                // There was an exception in the block above. Remove any partial
                // result on the file system (if any).
                FileObject fileObj = ksDataObj.getFileObject();
                if (fileObj != null) {
                    try {
                        // A failed delete is ignored, because the user has already been shown the
                        // original error.
                        fileObj.delete();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Performs the initialization of the file chooser that is to be used
     * to choose the name and location of the keystore to be created.
     *
     * @param accessory the panel shown as the chooser's accessory
     * @return the configured file chooser
     */
    private JFileChooser createFileChooser(AccessoryPanel accessory) {
        // The approver gets the same accessory instance the chooser will display, so approve can
        // validate the type and password the user entered.
        KeystoreFileApprover fileApprover =
                new KeystoreFileApprover(accessory);

        FileChooserBuilder chooserBuilder =
                new FileChooserBuilder(NewKeyStoreAction.class);

        chooserBuilder.setTitle(NbBundle.getMessage(NewKeyStoreAction.class,
                                                    "NewKeyStoreAction.fileChooser.title")).
                addFileFilter(new ExtensionsFileFilter(
                new String[]{"ks",
                             "jks",
                             "jce",
                             "p12",
                             "pfx",
                             "bks",
                             "ubr",
                             "keystore"},
                NbBundle.getMessage(NewKeyStoreAction.class,
                                    "NewKeyStoreAction.keystore-files-filter.description"))).
                setFilesOnly(true).
                setApproveText(
                NbBundle.getMessage(NewKeyStoreAction.class,
                                    "NewKeyStoreAction.fileChooser.approveText")).
                setSelectionApprover(fileApprover);

        JFileChooser fileChooser = chooserBuilder.createFileChooser();
        // The approver needs the chooser it belongs to (it reads the file filter and selected file
        // later), so it is linked only after the builder has created the chooser.
        fileApprover.setFileChooser(fileChooser);
        // Installing the accessory here is what lets selectAndCreateKeyStore fetch it back with
        // getAccessory.
        fileChooser.setAccessory(accessory);

        // Adjust the size of the file chooser so that it has a
        // better look.
        GUIUtil.adjustJFileChooserSize(fileChooser);

        return fileChooser;
    }

    /**
     * The localized text is logged before the dialog; callers log the underlying exception
     * separately.
     */
    private void showErrorMessage(String errorMessage) {
        logger.log(Level.INFO, errorMessage);
        NotifyDescriptor.Message notifyDescriptor =
                new NotifyDescriptor.Message(errorMessage,
                NotifyDescriptor.ERROR_MESSAGE);

        DialogDisplayer.getDefault().notify(notifyDescriptor);
    }

    /**
     * Stacks the type selector above the password panel in a two-row GridBagLayout, and exposes
     * both to the approver and to selectAndCreateKeyStore.
     */
    private class AccessoryPanel extends JPanel {

        /**
         * Offers every keystore type except the unknown one, so a selected type is always a
         * concrete one.
         */
        private KeyStoreTypePanel typePanel =
                new KeyStoreTypePanel(null, KeyStoreType.valuesWithoutUnknown());
        private ChangePasswordDialogPanel passwordPanel =
                new ChangePasswordDialogPanel(
                NbBundle.getMessage(NewKeyStoreAction.class,
                "NewKeyStoreAction.newKeystore"), false);

        public AccessoryPanel() {
            this.passwordPanel.setBorder(new TitledBorder(
                    NbBundle.getMessage(NewKeyStoreAction.class,
                    "NewKeyStoreAction.passwordPanel.title")));

            this.setLayout(new GridBagLayout());
            GridBagConstraints typePanelConstr = new GridBagConstraints();

            // Add the typePanel to accessory.
            typePanelConstr.gridx = 0;
            typePanelConstr.gridy = 0;
            typePanelConstr.anchor = GridBagConstraints.NORTHWEST;
            typePanelConstr.insets = new Insets(0, 5, 0, 0);
            typePanelConstr.fill = GridBagConstraints.HORIZONTAL;
            typePanelConstr.weightx = 1.0;
            this.add(this.typePanel, typePanelConstr);

            // Add the passwordPanel to accessory.
            typePanelConstr.gridy = 1;
            typePanelConstr.fill = GridBagConstraints.BOTH;
            // Only the password row gets vertical weight, so extra accessory height goes to it
            // while the type row keeps its preferred height.
            typePanelConstr.weightx = typePanelConstr.weighty = 1.0;
            this.add(this.passwordPanel, typePanelConstr);
        }

        public KeyStoreTypePanel getTypePanel() {
            return typePanel;
        }

        public ChangePasswordDialogPanel getPasswordPanel() {
            return passwordPanel;
        }
    }

    // The main filechooser file approver.
    private class KeystoreFileApprover extends FileOverwriteApprover {

        /**
         * The accessory whose panels approve checks and whose selected type
         * updateFileNameExtension reads.
         */
        private AccessoryPanel accessory;

        public KeystoreFileApprover(AccessoryPanel accessory) {
            this.accessory = accessory;
        }

        /**
         * Checks run in order: panels present, a type selected, passwords valid, and only then the
         * inherited overwrite approval. A failure therefore never reaches the overwrite prompt.
         */
        @Override
        public boolean approve(File[] files) {
            // Check if the standard accessory panel and its two inner components
            // (typePanel and passwordPanel) are in valid state.
            KeyStoreTypePanel typePanel = accessory.getTypePanel();
            ChangePasswordDialogPanel passwordPanel =
                    accessory.getPasswordPanel();
            if (typePanel == null || passwordPanel == null) {
                // The accessory panel is not in a valid state.
                return false;
            }

            // The type panel must have a non-null key store type.
            if (typePanel.getSelectedKeystoreType() == null) {
                return false;
            }

            // The passwords taken from the passwordPanel must be valid.
            if (!passwordPanel.checkPasswords(true)) {
                return false;
            }

            // Now test the standard file approver.
            return super.approve(files);
        }

        /**
         * Updates the extension of the selected file so that it matches
         * the extension of the chosen keystore type.
         */
        protected void updateFileNameExtension() {
            // Get corresponding extension for chosen keystore type.
            KeyStoreType ksType =
                    accessory.getTypePanel().getSelectedKeystoreType();
            // A type missing from extensionsByType yields null here, and null is passed unchanged
            // to FileExtensionsUtil.
            String ext = extensionsByType.get(ksType);

            // chooser is the field filled by setFileChooser in createFileChooser. The extension is
            // only rewritten while the active filter is an ExtensionsFileFilter, so under a filter
            // such as the chooser's all-files filter the typed name is left as is.
            FileFilter mainFF = chooser.getFileFilter();
            // Current logic relies on the usage of an extensions file filter.
            if (mainFF != null && mainFF instanceof ExtensionsFileFilter) {
                // Try to update the extension.
                File file = FileExtensionsUtil.updateExtensionForFile(chooser.getSelectedFile(),
                                                                      (ExtensionsFileFilter) mainFF,
                                                                      ext);
                // Update the selected file in the chooser.
                chooser.setSelectedFile(file);
            }
        }
    }
}
