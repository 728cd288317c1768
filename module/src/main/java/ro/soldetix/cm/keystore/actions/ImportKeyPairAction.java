package ro.soldetix.cm.keystore.actions;

import java.awt.event.ActionEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.util.NbBundle;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.certs.DistinguishedNames;
import ro.soldetix.crypto.keystore.exceptions.UnsupportedKeyException;
import ro.soldetix.security.keys.PrivateKeys;
import ro.soldetix.security.keys.KeyPairEntry;
import ro.soldetix.security.keys.KeyPairLoader;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.KeyPairEntryException;
import ro.soldetix.crypto.keystore.exceptions.UserCanceledException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.WinKeyStoreDataObject;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.KeyStorePasswordManager;

/**
 * ImportKeyPairAction represents the action associated with the aggregated
 * retrieving of the a indicated private key and certificate from the file system.
 *
 */
public final class ImportKeyPairAction extends AbstractAction {
    
    /**
     * Java logger.
     */
    private static final Logger logger =
            Logger.getLogger(ImportKeyPairAction.class.getName());
    
    /**
     * Security provider used to read key pair from file.
     */
    public final static String PROVIDER = "BC";
    
    /**
     * Top component where this action is applied.
     */
    private KeyStoreTopComponent topComponent;
    
    /**
     * Creates a new instance of ImportKeyPairAction with the provided component.
     *
     * @param topComponent the top component where this action is applied
     */
    public ImportKeyPairAction(KeyStoreTopComponent topComponent) {
        this.topComponent = topComponent;
    }
    
    /**
     * Invoked when specific event occur.
     *
     * @param event the action event
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        // licencing
        List<String> aliases = new ArrayList<String>();
        // A null result means the license lacks this feature, and the import dialog is never
        // shown.
        if (LicenseFeatureLookup.findFeature(Operation.IMPORT_KEY_PAIR.getCode()) != null) {
            // action
            KeyStorePanel topPanel =
                    (KeyStorePanel)topComponent.getTopPanel();
            KeyStoreDataObject dataObject = (KeyStoreDataObject)topPanel.getDataObject();
            KeyStore keyStore = dataObject.getKeyStore();
            
            ImportKeyPairPanel panel = new ImportKeyPairPanel();
            
            Object[] options = new Object[]{DialogDescriptor.OK_OPTION,
                    DialogDescriptor.CANCEL_OPTION};
            DialogDescriptor desc = new DialogDescriptor(panel,
                    panel.getDialogTitle(),
                    true, options, DialogDescriptor.CLOSED_OPTION, 0, null, null, false);
            Object result = null;
            boolean continueWhile = false;
            
            // The dialog re-opens after every OK that does not end in a successful import, so the
            // user can correct the input; Cancel or close ends the loop because result is then not
            // OK_OPTION.
            do { // allows to have more than one attempt
                result = DialogDisplayer.getDefault().notify(desc);
                continueWhile = false;
                if (result.equals(DialogDescriptor.OK_OPTION)) {
                    // Assume another attempt is needed; only a completed import below clears this
                    // flag and closes the dialog.
                    continueWhile = true;
                    if (!panel.verifyInput()) {
                        // not all fields were set
                        NotifyDescriptor.Message message = new NotifyDescriptor.Message(
                                NbBundle.getMessage(ImportKeyPairAction.class,
                                "ImportKeyPairAction.missingInput"),
                                NotifyDescriptor.ERROR_MESSAGE);
                        DialogDisplayer.getDefault().notify(message);
                    } else {
                        String entryAlias = null;
                        boolean isPKCS12KeyPair = false;
                        try {
                            // Set before anything that can throw, so every error handler below
                            // picks the message matching the file type.
                            isPKCS12KeyPair = panel.getKeyPairType().equals("pkcs12");
                            boolean entryCanBeImported = true;
                            KeyPairEntry keyPair = null;
                            
                            try {
                                // try to load key pair from indicated files
                                keyPair = loadKeyPair(panel);
                                if (keyPair != null) {
                                    // check that we don't overwrite an existing machine keystore entry
                                    if (dataObject instanceof WinKeyStoreDataObject &&
                                            keyPair != null &&
                                            keyPair.getCertificateChain() != null &&
                                            keyPair.getCertificateChain().length != 0) {
                                        // Only the first certificate of the chain is checked, and
                                        // only for Windows keystores; for other keystores the
                                        // entry may replace an existing one under the chosen
                                        // alias.
                                        entryCanBeImported = Utils.checkEntryCanBeImported(keyPair.getCertificateChain()[0], keyStore);
                                    }
                                    
                                    if (entryCanBeImported) {
                                        entryAlias = selectAlias(panel, keyStore);
                                    }
                                } else {
                                    // no key pair to import
                                    reportImportError(null, isPKCS12KeyPair);
                                }
                            } catch (IOException ex) {
                                //check if the exception is caused by an illegal key size, show error msg
                                if (KeyStoreUtils.isKeySizeError(ex)) {
                                    GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage(ImportKeyPairAction.class,
                                            "ImportKeyPairAction.openKeyFileIllegalKeySize",
                                            GUIUtil.getKeystoreIllegalKeySizeMessage()));
                                } else {
                                    reportImportError(ex, isPKCS12KeyPair);
                                }
                            } catch (KeyStoreException ex) {
                                //check if KeyStoreException has wrong key size, show error msg
                                if (KeyStoreUtils.isKeySizeError(ex)) {
                                    GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage(ImportKeyPairAction.class,
                                            "ImportKeyPairAction.openKeyFileIllegalKeySize",
                                            GUIUtil.getKeystoreIllegalKeySizeMessage()));
                                }
                            }
                            
                            // entryAlias stays null when the alias dialog was cancelled, when the
                            // Windows machine keystore check rejected the entry, or when loading
                            // failed, so nothing is imported in those cases.
                            if (entryAlias != null && keyPair != null) {  // import user didn't canceled during alias selection
                                // The password stays null for keystore types without per-entry
                                // passwords.
                                String keyPassword = null;  // a password is only needed if the keystore supports entry passwords
                                boolean importWithPassword = KeyStoreUtils.getKeyStoreProvider(keyStore).supports(KeyStoreFeature.ENTRY_PASSWORD);
                                
                                boolean entryImported = true;
                                if (importWithPassword) {
                                    keyPassword = GUIUtil.showChangePasswordDialog(entryAlias);
                                    // Cancelling the password dialog skips the import but keeps
                                    // the import dialog open for another attempt.
                                    if (keyPassword == null) {  // user cancelled entering the password
                                        entryImported = false;
                                    }
                                }
                                
                                if (entryImported) {
                                    if (importKeyPair(keyPair, keyStore, entryAlias, keyPassword)) {
                                        if (importWithPassword) {
                                            // The password is remembered only after a successful
                                            // import, so later operations on this entry need not
                                            // ask for it again.
                                            KeyStorePasswordManager.addPassword(keyStore, entryAlias, keyPassword);
                                        }
                                        aliases.add(entryAlias);
                                        // update the keyStore data object to include the imported key pair
                                        if (Utils.refreshKeyStore(dataObject,
                                                topPanel.getKeystorePropertiesChangeNotifier(),
                                                aliases)) {
                                            // The refresh may replace the underlying KeyStore
                                            // instance, so the local reference is read again
                                            // before it is used further.
                                            keyStore = dataObject.getKeyStore();
                                            topPanel.getTree().requestFocus();
                                        }
                                        // The undo edit is registered only after the entry was
                                        // written, so undoing removes exactly the entry added
                                        // under entryAlias.
                                        GenerateKeyPairAction.AddKeyStoreEntryEdit edit =
                                                new GenerateKeyPairAction.AddKeyStoreEntryEdit(topPanel, entryAlias, keyPassword);
                                        ((UndoRedo.Manager)topComponent.getUndoRedo()).undoableEditHappened(
                                                new UndoableEditEvent(topComponent, edit));
                                        
                                        // end the while cycle in order to close the import dialog
                                        continueWhile = false;
                                    } else {
                                        showMessage(NbBundle.getMessage(ImportKeyPairAction.class,
                                                "ImportKeyPairAction.importError"));
                                    }
                                }
                            }
                        } catch (UnsupportedKeyException ex) {
                            printException(ex);
                            NotifyDescriptor.Message message =
                                    new NotifyDescriptor.Message(
                                    NbBundle.getMessage(ImportKeyPairAction.class,
                                    "ImportKeyPairAction.unsupportedPrivateKeyType"),
                                    NotifyDescriptor.ERROR_MESSAGE);
                            DialogDisplayer.getDefault().notify(message);
                        } catch (KeyStoreException ex) {
                            if (KeyStoreUtils.isKeySizeError(ex)) {
                                printException(ex);
                                GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage(ImportKeyPairAction.class,
                                        "ImportKeyPairAction.importKeyPairIllegalKeySize",
                                        GUIUtil.getKeystoreIllegalKeySizeMessage()));
                            } else {
                                showImportErrorDialog(ex, isPKCS12KeyPair, true);
                                // A Windows keystore may have been partly changed by the failed
                                // write, so its view is reloaded to show its actual state.
                                if (dataObject instanceof WinKeyStoreDataObject &&
                                        Utils.refreshKeyStore(dataObject, topPanel.getGuiPropertiesChangeNotifier())) {
                                    keyStore = dataObject.getKeyStore();
                                    topPanel.getTree().requestFocus();
                                }
                            }
                        } catch (GeneralSecurityException ex) {
                            reportImportError(ex, isPKCS12KeyPair);
                        } catch (IOException ex) {
                            if (KeyStoreUtils.isKeySizeError(ex)) {
                                printException(ex);
                                GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage(ImportKeyPairAction.class,
                                        "ImportKeyPairAction.openKeyFileIllegalKeySize",
                                        GUIUtil.getKeystoreIllegalKeySizeMessage()));
                            } else {
                                reportImportError(ex, isPKCS12KeyPair);
                            }
                        } catch (IllegalArgumentException ex) {
                            reportImportError(ex, isPKCS12KeyPair);
                        } catch (UserCanceledException ex) {
                            printException(ex);
                            // A cancellation in a Windows keystore prompt is not an error for the
                            // user, but the keystore view is reloaded in case the store changed
                            // before the cancel.
                            if (dataObject instanceof WinKeyStoreDataObject &&
                                    Utils.refreshKeyStore(dataObject, topPanel.getGuiPropertiesChangeNotifier())) {
                                keyStore = dataObject.getKeyStore();
                                topPanel.getTree().requestFocus();
                            }
                        }
                    }
                }
            } while (result.equals(DialogDescriptor.OK_OPTION) && continueWhile);
        } else {
            // not supported with the license available
            NotifyDescriptor.Message message = new NotifyDescriptor.Message(
                    NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(message);
        }
    }
    
    /**
     * Shows to the user for selection a keystore entry alias
     *
     * @param panel the panel where the key pair files were provided
     * @param keyStore the keystore
     * @return selected keystore entry alias or null if the user canceled
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     */
    private String selectAlias(ImportKeyPairPanel panel, KeyStore keyStore) throws IOException,
            KeyStoreException {
        return GUIUtil.showChangeAliasDialog(getEntryAlias(panel), keyStore);
    }
    
    /**
     * Gets the suggested alias for the entry to be imported.
     *
     * @param panel the import key pair panel
     * @return entry alias
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     */
    private String getEntryAlias(ImportKeyPairPanel panel) throws IOException,
            KeyStoreException {
        String entryAlias = null;
        if (panel.getKeyPairType().equals("pkcs12")) {
            entryAlias = findPrivateKeyAlias(panel);
        } else {
            entryAlias = getCertificateCommonName(panel);
        }
        return entryAlias;
    }
    
    /**
     * Looks for a private key alias in the provided file.
     *
     * @param panel the import key pair panel
     * @return the private key entry alias
     */
    private String findPrivateKeyAlias(ImportKeyPairPanel panel) throws IOException,
            KeyStoreException {
        // Stays empty when the PKCS12 file holds no private key entry or when a certificate,
        // provider or algorithm error is only logged; the alias dialog then starts with an empty
        // suggestion.
        String entryAlias = "";
        try {
            KeyStore p12KeyStore;
            String decriptionPassword = panel.getDecriptionPassword();
            
            // load the PKCS12 file as a keystore
            p12KeyStore = KeyStoreUtils.loadKeyStoreFromFile(panel.getKeyPairFile(),
                    decriptionPassword, PROVIDER, KeyStoreType.PKCS12);
            
            // get the private key entry alias
            Enumeration<String> p12KeyEntryAliases = p12KeyStore.aliases();
            String tempAlias;
            while (p12KeyEntryAliases.hasMoreElements()) {
                tempAlias = p12KeyEntryAliases.nextElement();
                // The first private key entry found is used; further private key entries in the
                // same file are ignored.
                if (p12KeyStore.entryInstanceOf(tempAlias, KeyStore.PrivateKeyEntry.class)) {
                    entryAlias = tempAlias;
                    break;
                }
            }
        } catch (MissingParameterException ex) {
            printException(ex);
        } catch (KeyStoreException ex) {
            // Keystore and I/O errors are rethrown so the caller can show the illegal key size
            // message, while the other failures only leave the suggestion empty.
            printException(ex);
            throw ex;
        } catch (NoSuchProviderException ex) {
            printException(ex);
        } catch (NoSuchAlgorithmException ex) {
            printException(ex);
        } catch (CertificateException ex) {
            printException(ex);
        } catch (IOException ex) {
            printException(ex);
            throw ex;
        }
        
        return entryAlias;
    }
    
    /**
     * Extracts the common name field from the certificate subject or issuer.
     *
     * @param panel the import key pair panel
     * @return certificate common name
     */
    private String getCertificateCommonName(ImportKeyPairPanel panel) {
        String commonName = "";
        
        try {
            X509Certificate[] certs =
                    ro.soldetix.certs.CertificateUtils.orderChain(CertificateUtils.loadCertificates(panel.getCertificatesFile()));
            
            // get issuer CN
            List cns = (List)DistinguishedNames.issuerComponents(certs[0]).get("CN");
            String cnIssuer = null;
            if (cns != null && cns.size() > 0) {
                cnIssuer = (String)cns.get(0);
            }
            // get subject CN
            String cnSubject = null;
            cns = (List)DistinguishedNames.subjectComponents(certs[0]).get("CN");
            if (cns != null && cns.size() > 0) {
                cnSubject = (String)cns.get(0);
            }
            
            // use a single CN when only one is available or both are equal, otherwise combine them
            if (cnIssuer == null) {// need to check for null values
                if (cnSubject == null) {
                    commonName = "";
                } else {
                    commonName = cnSubject;
                }
            } else if (cnSubject == null) {
                commonName = cnIssuer;
            } else if (cnIssuer.equals(cnSubject)) {
                commonName = cnIssuer;
            } else {
                commonName = cnIssuer + " (" + cnSubject + ")";
            }
        } catch (CertificateException ex) {
            printException(ex);
        } catch (FileNotFoundException ex) {
            printException(ex);
        } catch (IOException ex) {
            printException(ex);
        }
        
        return commonName;
    }
    
    /**
     * Does the loading of the key pair from the indicated files.
     *
     * @param panel the import key pair panel
     * @return the key pair from the files or null in unexpected case
     */
    private KeyPairEntry loadKeyPair(ImportKeyPairPanel panel)
            throws IOException, GeneralSecurityException {
        KeyPairEntry keyPair = null;
        String keyPairFile = panel.getKeyPairFile();
        String privateKeyFile = panel.getPrivateKeyFile();
        String certificatesFile = panel.getCertificatesFile();
        boolean privateKeyEncrypted = panel.getPrivateKeyEncrypted();
        String decriptionPassword = panel.getDecriptionPassword();
        
        String keyPairType = panel.getKeyPairType();
        try {
            // The type strings must match exactly the values the panel returns: "pkcs12", "pkcs8"
            // or "openSSL"; any other value leaves keyType null for readPrivateKey.
            if (keyPairType.equals("pkcs12")) {
                // keypair file contains PKCS12 type
                keyPair = KeyPairLoader.loadKeyPair(keyPairFile,
                        decriptionPassword, PROVIDER);
            } else {
                PrivateKeys.KeyFormat keyType = null;
                if (keyPairType.equals("pkcs8")) {
                    keyType = PrivateKeys.KeyFormat.PKCS8;
                } else if (keyPairType.equals("openSSL")) {
                    keyType = PrivateKeys.KeyFormat.OPEN_SSL;
                }
                // The password typed in the panel is ignored for unencrypted keys so that the
                // reader does not try to decrypt them.
                if (!privateKeyEncrypted) {
                    decriptionPassword = null;
                }
                
                PrivateKey privateKey = PrivateKeys.readPrivateKey(privateKeyFile,
                        decriptionPassword, PROVIDER, keyType);
                
                X509Certificate[] certificates =
                        CertificateUtils.loadCertificates(certificatesFile);
                keyPair = new KeyPairEntry(privateKey, certificates);
            }
        } catch (IOException ex) {
            printException(ex);
            throw ex;
        } catch (GeneralSecurityException ex) {
            printException(ex);
            throw ex;
        } catch (IllegalArgumentException ex) {
            printException(ex);
            throw ex;
        } catch (Exception ex) {
            printException(ex);
        }
        
        return keyPair;
    }
    
    /**
     * Imports the read key pair into the open keystore.
     *
     * @param keyPair the key pair to be imported
     * @param keyStore the keystore
     * @param keyAlias the new key pair alias
     * @param keyPassword the key password
     */
    private boolean importKeyPair(KeyPairEntry keyPair,
            KeyStore keyStore, String keyAlias, String keyPassword)
            throws IOException, GeneralSecurityException,
            UnsupportedKeyException, KeyStoreException, IllegalArgumentException, UserCanceledException {
        boolean status = false;
        
        try {
            // Windows keystores accept only RSA private keys, so other key types are rejected
            // before any write is attempted.
            if (KeyStoreProvider.isKnownName(keyStore.getType()) && !(keyPair.getPrivateKey() instanceof RSAPrivateKey)) {
                throw new UnsupportedKeyException("Private key is not RSA type, and only RSA types are supported by Windows Keystores.");
            }
            KeyStoreTool.importKeyPair(keyStore, keyAlias, keyPassword, keyPair);
            status = true;
        } catch (MissingParameterException ex) {
            printException(ex);
        } catch (KeyStoreException ex) {
            // report a cancellation by the user separately from other keystore errors
            if (Utils.isOperationCanceledByUserException(ex)) {
                throw new UserCanceledException(ex.getMessage(), ex.getCause());
            } else {
                throw ex;
            }
        } catch (KeyPairEntryException ex) {
            printException(ex);
        } catch (GeneralSecurityException ex) {
            throw ex;
        } catch (IllegalArgumentException ex) {
            throw ex;
        }
        
        // True only when setKeyPairEntry completed without throwing.
        return status;
    }
    
    /**
     * Prints the exception message to default java logger.
     *
     * @param exception the exception whose message will be printed
     */
    private void printException(Exception exception) {
        // Logged at INFO with the stack trace, since the user is informed separately through a
        // dialog.
        logger.log(Level.INFO, exception.getMessage(), exception);
    }
    
    /**
     * Shows a message to the user with the provided text.
     *
     * @param text the text of the message
     */
    private void showMessage(String text) {
        NotifyDescriptor.Message message = new NotifyDescriptor.Message(text,
                NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(message);
        logger.log(Level.INFO, text);
    }
    
    /**
     * Shows a dialog with the import error exceptions
     *
     * @param exception the exception which happened during import process
     * @param isPKCS12KeyPair true if the imported file is a PKCS12 file
     * @param showExceptionDetails true if the exception details should be shown in the dialog
     */
    private void showImportErrorDialog(Exception exception, boolean isPKCS12KeyPair, boolean showExceptionDetails) {
        String text = "";
        if (isPKCS12KeyPair) {
            text = NbBundle.getMessage(ImportKeyPairAction.class,
                    "ImportKeyPairAction.invalidKeyPairFileError");
        } else {
            text = NbBundle.getMessage(ImportKeyPairAction.class,
                    "ImportKeyPairAction.invalidFilesError");
        }
        // A null exception, as used when no key pair could be read, shows only the generic text
        // for the file type.
        if (exception != null) {
            printException(exception);
            if (showExceptionDetails) {
                // get exception error message
                String errorDetails = exception.getMessage();
                // Details are appended only when the message exists, so no "null" text reaches the
                // dialog.
                if (errorDetails != null) {
                    text += NbBundle.getMessage(ImportKeyPairAction.class,
                            "ImportKeyPairAction.invalidFilesErrorDetails",
                            errorDetails);
                }
            }
        }
        NotifyDescriptor.Message message = new NotifyDescriptor.Message(text,
                NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(message);
    }
    
    /**
     * Shows a error message about import errors
     *
     * @param exception the exception which happened during import process
     * @param isPKCS12KeyPair true if the imported file is a PKCS12 file
     */
    private void reportImportError(Exception exception, boolean isPKCS12KeyPair) {
        // Unlike the keystore error path, exception details are not shown to the user here, only
        // logged.
        showImportErrorDialog(exception, isPKCS12KeyPair, false);
    }
}
