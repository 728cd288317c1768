/*
 * Imports a certificate-authority reply file into the chain of the one selected key-pair entry.
 * After the license and keystore-type checks and an optional entry-password prompt, the user picks
 * a .p7r file. Its certificates are loaded, put in chain order and passed to
 * KeyStoreUtils.buildImportChain, which tries to produce a chain validated against the entry. If
 * no validated chain comes back, the user may confirm importing the ordered file chain as it is.
 * KeyStoreTool.importCaReply then stores the chain, the tree is refreshed for that alias, and a
 * ReplaceChainEdit is registered with the active top component's undo manager.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.event.UndoableEditEvent;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.AliasNotFoundException;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.error.CaReplyChainException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;
import ro.soldetix.guiutil.GUIUtil;

/**
 * This action imports certificates contained in a X509 reply file into the corresponding entry chain.
 */
public class ImportCAReplyAction extends AbstractAction {

    private static final String HELP_ID = "ro.soldetix.cm.signatures.import.CAReply";

    /**
     * The only filter offered by the open dialog, because createFileChooser disables the
     * accept-all filter.
     */
    private final ExtensionsFileFilter p7rFileFilter = new ExtensionsFileFilter(new String[] {"p7r"},
            NbBundle.getMessage(ImportCAReplyAction.class, "ImportCAReplyAction.files-filter-P7R.description"));

    private static final Logger logger = Logger.getLogger(ImportCAReplyAction.class.getName());

    /**
     * Directory containing sample files (e.g. CA reply).
     */
    private static final String sampleDirectory = "doc/samples/csr";

    public ImportCAReplyAction() {
        GUIUtil.initAction(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The whole action requires the IMPORT_CA_REPLY license feature; without it the else
        // branch shows and logs the feature-not-available message.
        if (LicenseFeatureLookup.findFeature(Operation.IMPORT_CA_REPLY.getCode()) != null) {
            NotifyDescriptor d = null;

            // The activated top component must be a KeyStoreTopComponent whose top panel is a
            // KeyStorePanel; both are kept for the refresh and undo steps after the import.
            TopComponent activated = TopComponent.getRegistry().getActivated();
            KeyStorePanel topPanel = (KeyStorePanel) ((KeyStoreTopComponent) activated).getTopPanel();

            Node[] selectedNodes = TopComponent.getRegistry().getActivatedNodes();

            // Only a single selected entry node is handled; any other selection count does
            // nothing.
            if (selectedNodes.length == 1) {
                Node node = selectedNodes[0];
                EntryKey entryKey = ((EntryNode) node).getEntryKey();
                KeyStore store = entryKey.getKeyStore();
                String entryAlias = entryKey.getAlias();

                // A null keystore or an unsupported type shows a notice and returns before any
                // password prompt or file dialog.
                if ((store == null) || !KeyStoreTypeUtil.isKeyStoreSupportedForAction(ImportCAReplyAction.class, store.getType())) {
                    KeyStoreTypeUtil.showUnsupportedActionNotice(
                            NbBundle.getMessage(ImportCAReplyAction.class, "ImportCAReplyAction.actionNotSupported"));

                    return;
                }

                String entryPassword = null;

                boolean requiresAuthentication = KeyStoreUtils.getKeyStoreProvider(store).supports(KeyStoreFeature.ENTRY_PASSWORD);

                if (requiresAuthentication) {
                    entryPassword = new EntryPasswordRequester(store, entryAlias).requestPassword(entryAlias);
                }

                // Proceeds when a password was given or none is needed; a cancelled prompt yields
                // null, giving false ^ false, so the action stops silently.
                if ((entryPassword != null) ^ !requiresAuthentication) {
                    if (requiresAuthentication) {
                        ((KeyPairNode) node).refreshNodesIcons();
                    }

                    try {
                        JFileChooser fileChooser = createFileChooser();

                        HelpCtx.setHelpIDString(fileChooser, HELP_ID);

                        int returnVal = fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow());

                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            File inputFile = fileChooser.getSelectedFile();

                            if (inputFile != null) {
                                X509Certificate[] newChain = null;

                                // A CertificateException or IOException leaves newChain null,
                                // which is then reported by the read-error branch below.
                                try {
                                    newChain = CertificateUtils.loadCertificates(inputFile.getAbsolutePath());
                                } catch (CertificateException e1) {
                                    ; // do nothing
                                } catch (IOException e1) {
                                    ; // do nothing
                                }

                                // A null or empty result shows the get-certificates error message
                                // and logs it.
                                if (newChain != null && newChain.length > 0) {
                                    // Uses the orderChain of ro.soldetix.certs.CertificateUtils, a
                                    // different class from the loader of the same simple name used
                                    // above.
                                    newChain = ro.soldetix.certs.CertificateUtils.orderChain(newChain);

                                    X509Certificate[] validatedChain = null;

                                    try {
                                        // The entry's own keystore is the only store passed to
                                        // buildImportChain.
                                        List stores = new ArrayList();
                                        stores.add(store);
                                        validatedChain = KeyStoreUtils.buildImportChain(newChain, stores, store, entryAlias);
                                    } catch (MissingParameterException ex) {
                                        logger.log(Level.INFO, ex.getMessage(), ex);
                                    } catch (KeyStoreOperationException ex) {
                                        d = new NotifyDescriptor.Message(NbBundle.getMessage(ImportCAReplyAction.class,
                                                    "ImportCAReplyAction.verifyReplyBelongsToEntryFailureWarning"),
                                                NotifyDescriptor.WARNING_MESSAGE);
                                        DialogDisplayer.getDefault().notify(d);

                                        logger.log(Level.INFO, ex.getMessage(), ex);

                                        return;
                                    } catch (CaReplyChainException ex) {
                                        d = new NotifyDescriptor.Message(NbBundle.getMessage(ImportCAReplyAction.class,
                                                    "ImportCAReplyAction.verifyReplyBelongsToEntryWarning"),
                                                NotifyDescriptor.WARNING_MESSAGE);
                                        DialogDisplayer.getDefault().notify(d);

                                        logger.log(Level.INFO, ex.getMessage(), ex);

                                        return;
                                    }

                                    // Without a validated chain the user must confirm; any answer
                                    // other than YES, including closing the dialog, aborts. With a
                                    // validated chain, it replaces the file's chain.
                                    if (validatedChain == null) {
                                        d = new NotifyDescriptor.Confirmation(NbBundle.getMessage(ImportCAReplyAction.class,
                                                    "ImportCAReplyAction.validateCAReplyWarning"), NotifyDescriptor.YES_NO_OPTION,
                                                NotifyDescriptor.WARNING_MESSAGE);

                                        if (!NotifyDescriptor.YES_OPTION.equals(DialogDisplayer.getDefault().notify(d))) {
                                            return;
                                        }
                                    } else {
                                        newChain = validatedChain;
                                    }

                                    // The undo edit is built before importCaReply changes the
                                    // store, but it is registered only after the import and
                                    // refresh succeed; if importCaReply throws, the catch blocks
                                    // report the error and no edit is registered.
                                    ExtendValidityPeriodAction.ReplaceChainEdit addNewCertificateEdit = new ExtendValidityPeriodAction.ReplaceChainEdit(
                                            topPanel, entryAlias, entryPassword, newChain, "Import CA Reply");
                                    KeyStoreTool.importCaReply(store, newChain, entryAlias, entryPassword);

                                    // Only the imported alias is listed for the refresh of the
                                    // keystore data object.
                                    List definedEntries = new ArrayList();
                                    definedEntries.add(entryAlias);
                                    Utils.refreshKeyStore((KeyStoreDataObject) topPanel.getDataObject(),
                                        topPanel.getKeystorePropertiesChangeNotifier(), definedEntries);
                                    topPanel.getTree().requestFocus();

                                    ((UndoRedo.Manager) activated.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(activated,
                                            addNewCertificateEdit));

                                    d = new NotifyDescriptor.Message(NbBundle.getMessage(ImportCAReplyAction.class,
                                                "ImportCAReplyAction.importSuccessful"), NotifyDescriptor.INFORMATION_MESSAGE);
                                    DialogDisplayer.getDefault().notify(d);
                                } else {
                                    d = new NotifyDescriptor.Message(NbBundle.getMessage(ImportCAReplyAction.class,
                                                "ImportCAReplyAction.getCertificatesFromFileError"), NotifyDescriptor.ERROR_MESSAGE);
                                    DialogDisplayer.getDefault().notify(d);

                                    logger.log(Level.INFO,
                                        NbBundle.getMessage(ImportCAReplyAction.class, "ImportCAReplyAction.getCertificatesFromFileError"));
                                }
                            }
                        }
                    } catch (MissingParameterException ex) {
                        // Each checked exception is logged and reported with the same generic
                        // import-error message.
                        showImportError(d, ex);
                    } catch (UnrecoverableKeyException ex) {
                        showImportError(d, ex);
                    } catch (KeyStoreException ex) {
                        showImportError(d, ex);
                    } catch (NoSuchAlgorithmException ex) {
                        showImportError(d, ex);
                    } catch (AliasNotFoundException ex) {
                        showImportError(d, ex);
                    }
                }
            }
        } else {
            NotifyDescriptor d = new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle")
                                                                      .getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(d);
            logger.log(Level.INFO, NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
        }
    }

    /**
     * Logs the exception with its stack trace at INFO and shows one localized import-error
     * message.
     */
    private void showImportError(NotifyDescriptor d, Exception ex) {
        d = new NotifyDescriptor.Message(NbBundle.getMessage(ImportCAReplyAction.class, "ImportCAReplyAction.importError"),
                NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(d);

        logger.log(Level.INFO, ex.getMessage(), ex);
    }

    /**
     * Builds a files-only, single-selection open chooser limited to .p7r files, starting in the
     * sample directory when it can be resolved.
     */
    private JFileChooser createFileChooser() {
        FileNonExistentApprover fileNonExistentApprover = new FileNonExistentApprover();

        FileChooserBuilder builder = (new FileChooserBuilder(ImportCAReplyAction.class).setTitle(NbBundle.getMessage(
                    ImportCAReplyAction.class, "ImportCAReplyAction.fileChooser.title")).setFilesOnly(true)
                                                                                                                      .setSelectionApprover(fileNonExistentApprover));
        // If the sample directory cannot be resolved, the exception is only logged and the chooser
        // opens in the builder's default location.
        try {
            builder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(sampleDirectory));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        JFileChooser fileChooser = builder.createFileChooser();
        // The approver is handed to the builder before the chooser exists, so it receives the
        // chooser reference only now.
        fileNonExistentApprover.setFileChooser(fileChooser);

        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setApproveButtonText(NbBundle.getMessage(GenerateCSRFileAction.class,
                "ImportCAReplyAction.fileChooser.approveButtonText"));

        fileChooser.addChoosableFileFilter(p7rFileFilter);
        fileChooser.setFileFilter(p7rFileFilter);

        return fileChooser;
    }
}
