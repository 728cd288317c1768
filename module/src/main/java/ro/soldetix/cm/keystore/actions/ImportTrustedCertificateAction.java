package ro.soldetix.cm.keystore.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.event.UndoableEditEvent;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.certs.DistinguishedNames;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.WinKeyStoreDataObject;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.lm.common.LicenseFeature;

/**
 * An action that imports trusted certificate(s) in the
 * associated key store.
 */
public final class ImportTrustedCertificateAction extends AbstractAction {

    private static final String helpId = "ro.soldetix.cm.keystore.importCert";
    private static final Logger logger =
            Logger.getLogger(ImportTrustedCertificateAction.class.getName());

    private static final String certificatesDirectory = "doc/samples/certificates";
    private KeyStoreTopComponent topComponent;

    public ImportTrustedCertificateAction(KeyStoreTopComponent topComponent) {
        this.topComponent = topComponent;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        LicenseFeature lf = LicenseFeatureLookup.findFeature(Operation.IMPORT_CERTIFICATE.getCode());

        // A null feature means the license does not grant importing; the user is told and the
        // chooser is never shown.
        if (lf != null) {
            JFileChooser chooser = createFileChooser();
            HelpCtx.setHelpIDString(chooser, helpId);

            int res = chooser.showOpenDialog(
                    WindowManager.getDefault().getMainWindow());

            if (res == JFileChooser.APPROVE_OPTION) {
                File[] selectedFiles = chooser.getSelectedFiles();

                if (selectedFiles != null) {
                    // Each selected file is imported on its own with its own dialogs, so a failure
                    // or cancellation on one file does not stop the others.
                    for (File selectedFile : selectedFiles) {
                        if (selectedFile != null) {
                            importCertificate(selectedFile);
                        }
                    }
                }
            }
        } else {
            NotifyDescriptor.Message descriptor = new NotifyDescriptor.Message(
                    NbBundle.getBundle("ro.soldetix.commons.license.Bundle").
                    getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(descriptor);
            logger.log(Level.INFO,
                    NbBundle.getBundle("ro.soldetix.commons.license.Bundle").
                    getString("featureNotAvailable"));
        }
    }

    private void importCertificate(File selectedFile) {
        List<String> aliases = new ArrayList<String>();
        KeyStorePanel panel = (KeyStorePanel) this.topComponent.getTopPanel();
        KeyStoreDataObject dataObject = (KeyStoreDataObject) panel.getDataObject();
        String alias = null;

        X509Certificate certs[] = null;

        try {
            certs = CertificateUtils.loadCertificates(selectedFile.getAbsolutePath());
        } catch (FileNotFoundException fnfe) {
            printException(fnfe);
        } catch (CertificateException cne) {
            printException(cne);
        } catch (IOException ioe) {
            printException(ioe);
        }


        // Any read failure above is only logged and leaves certs null, so this single check covers
        // unreadable files, bad encodings and files with no certificates alike.
        if (certs == null || certs.length == 0) {
            reportError(null,
                    "ImportTrustedCertificateAction.getCertificatesFromFileError");
            return;
        } else if (certs.length > 1) {
            // A file with more than one certificate is treated as a chain; the user must confirm
            // with Yes, and closing the dialog or answering No abandons this file without an
            // error.
            NotifyDescriptor.Confirmation confirmDialog =
                    new NotifyDescriptor.Confirmation(
                    NbBundle.getMessage(ImportTrustedCertificateAction.class,
                    "ImportTrustedCertificateAction.chainFileWarning"),
                    NbBundle.getMessage(ImportTrustedCertificateAction.class,
                    "ImportTrustedCertificateAction.chainFileWarning.title"),
                    NotifyDescriptor.YES_NO_OPTION,
                    NotifyDescriptor.WARNING_MESSAGE);
            if (DialogDisplayer.getDefault().notify(confirmDialog) != NotifyDescriptor.YES_OPTION) {
                return;
            }
        }

        // Only the first certificate is imported, even when the file holds a chain and the user
        // agreed to go on; the rest of the chain is dropped.
        final X509Certificate cert = certs[0];

        try {
            boolean canBeImported = true;
            // Only Windows-backed key stores get the extra pre-check; for every other store type
            // the import always proceeds to the alias dialog.
            if (dataObject instanceof WinKeyStoreDataObject) {
                canBeImported = Utils.checkEntryCanBeImported(
                        cert, dataObject.getKeyStore());
            }

            if (canBeImported) {
                String suggestedAlias = suggestAlias(cert);
                alias = GUIUtil.showChangeAliasDialog(suggestedAlias,
                        dataObject.getKeyStore());
                // A null alias means the user cancelled the alias dialog, so nothing is added,
                // refreshed or recorded for undo.
                if (alias != null) {
                    KeyStoreTool.importCertificate(dataObject.getKeyStore(), cert, alias);
                    aliases.add(alias);
                    Utils.refreshKeyStore(dataObject,
                            panel.getKeystorePropertiesChangeNotifier(), aliases);
                    panel.getTree().requestFocus();

                    // The undo edit is registered only after the entry was added and the view
                    // refreshed, so undoing removes an entry that is really present under this
                    // alias.
                    GenerateKeyPairAction.AddKeyStoreEntryEdit edit = new GenerateKeyPairAction.AddKeyStoreEntryEdit(
                            panel, alias, null);
                    UndoRedo.Manager manager = (UndoRedo.Manager) this.topComponent.
                            getUndoRedo();
                    manager.undoableEditHappened(
                            new UndoableEditEvent(this.topComponent, edit));
                }
            }
        } catch (MissingParameterException nameEx) {
            reportError(nameEx, "ImportTrustedCertificateAction.importError");
        } catch (KeyStoreException keyStoreEx) {
            // A cancellation by the user still lands here as a KeyStoreException; it gets no error
            // dialog, but the Windows store is still refreshed so the tree matches the store.
            if (!Utils.isOperationCanceledByUserException(keyStoreEx)) {
                // The operation was not cancelled by user.
                showErrorDialog(keyStoreEx,
                        "ImportTrustedCertificateAction.importError", true);
            }
            if (dataObject instanceof WinKeyStoreDataObject) {
                Utils.refreshKeyStore(dataObject,
                        panel.getGuiPropertiesChangeNotifier());
                panel.getTree().requestFocus();
            }
        } catch (KeyStoreOperationException kpeEx) {
            reportError(kpeEx, "ImportTrustedCertificateAction.importError");
        } catch (CertificateEncodingException cert_encodeX) {
            reportError(cert_encodeX, "ImportTrustedCertificateAction.importError");
        } catch (CertificateException certX) {
            reportError(certX, "ImportTrustedCertificateAction.importError");
        }
    }

    /**
     * Suggests an alias based on the provided certificate's
     * issuer and subject fields.
     * <p/>
     * The rule of suggestion is: [subjectCN] (issuerCN) - if both
     * issuer and subject are known and not equal.
     * [issuerCN] - if subject is unknown
     * [subjectCN] - if issuer is unknown OR if subject and issuer are equal.
     * <p/>
     * If neither common name is known an empty string is returned.
     *
     * @param cert the certificate to suggest an alias for
     * @return the suggested alias, never null
     */
    private String suggestAlias(X509Certificate cert) {
        // Example: subject CN "alice" with issuer CN "Root CA" gives "alice (Root CA)"; a
        // self-issued "Root CA" gives just "Root CA".
        String alias = ""; // alias is empty by default

        // Get subject common name (if any).
        String subjectCN = null;
        Map<String, List<String>> subjectDN =
                DistinguishedNames.parseComponentsLenient(cert.getSubjectDN().getName());
        List<String> l = subjectDN.get("CN");
        // Only the first CN value is used when a name carries several.
        if (l != null && l.size() > 0) {
            subjectCN = l.get(0);
        }

        // Get issuer common name (if any).
        String issuerCN = null;
        Map<String, List<String>> issuerDN =
                DistinguishedNames.parseComponentsLenient(cert.getIssuerDN().getName());
        l = issuerDN.get("CN");
        if (l != null && l.size() > 0) {
            issuerCN = l.get(0);
        }

        // Suggest new alias.
        if (subjectCN == null) {
            if (issuerCN == null) {
                // Else: subjectCN and issuerCN are both null. Preserve empty alias
                // that was by default set.
                alias = "";
            } else {
                // Else: subjectCN is null. Suggest issuerCN.
                alias = issuerCN;
            }
        } else if (issuerCN == null) {
            // Else: subjectCN is not null and issuerCN is null. Suggest subjectCN.
            alias = subjectCN;
        } else if (subjectCN.equals(issuerCN)) {
            // Else: subjectCN is equal with issuerCN. Suggest subjectCN.
            alias = subjectCN;
        } else {
            //Else: issuerCN and subjectCN are both set and are separate. Suggest
            // subjectCN (issuerCN).
            alias = subjectCN + " (" + issuerCN + ")";
        }

        return alias;
    }

    private JFileChooser createFileChooser() {
        FileNonExistentApprover fileApprover = new FileNonExistentApprover();

        FileChooserBuilder builder = new FileChooserBuilder(getClass().getName());

        builder.setTitle(NbBundle.getMessage(getClass(),
                "ImportTrustedCertificateAction.fileChooser.title")).
                addFileFilter(new ExtensionsFileFilter(
                new String[]{"cer", "crt", "p7b", "p7c", "pkipath"},
                NbBundle.getMessage(ImportTrustedCertificateAction.class,
                "ImportTrustedCertificateAction.certificate-files-filter.description"))).
                setFilesOnly(true).
                setSelectionApprover(fileApprover);

        // A missing samples directory is not fatal; the chooser then opens at its usual default
        // location.
        try {
            builder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(certificatesDirectory));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        JFileChooser fc = builder.createFileChooser();
        // Multi-selection is switched on after the builder runs, so several certificate files can
        // be imported in one go.
        fc.setMultiSelectionEnabled(true);
        // The approver needs the finished chooser, so it can only be linked after
        // createFileChooser returns.
        fileApprover.setFileChooser(fc);

        return fc;
    }

    private void printException(Exception ex) {
        logger.log(Level.INFO, ex.getMessage(), ex);
    }

    private void reportError(Exception ex, String key) {
        showErrorDialog(ex, key, false);
    }

    /**
     * Display an error message notification.
     * <p/>
     * Depending on the arguments the message displayed can be
     * a simple message or it can contain the message provided
     * by the exception.
     *
     * @param ex             the exception that occurred, or null
     * @param key            the bundle key of the message to be displayed.
     * @param sanitizeErrMsg whether the exception's message (if any) is
     *                       appended to the displayed message as details.
     **/
    private void showErrorDialog(Exception ex, String key, boolean sanitizeErrMsg) {
        String errMsg = NbBundle.getMessage(
                ImportTrustedCertificateAction.class, key);

        if (ex != null) {
            printException(ex);
            // When true, the exception message is appended through the importErrorDetails bundle
            // pattern; a null message adds nothing.
            if (sanitizeErrMsg) {
                String origErrMsg = ex.getMessage();
                if (origErrMsg != null) {
                    errMsg += NbBundle.getMessage(ImportTrustedCertificateAction.class,
                            "ImportTrustedCertificateAction.importErrorDetails",
                            origErrMsg);
                }
            }
        }

        NotifyDescriptor.Message descriptor = new NotifyDescriptor.Message(errMsg,
                NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(descriptor);
    }
}
