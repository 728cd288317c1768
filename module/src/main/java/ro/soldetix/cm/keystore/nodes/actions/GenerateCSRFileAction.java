/*
 * Handles a user request to produce a certificate signing request for the one selected key-pair
 * entry. It first checks the license feature and whether the keystore type supports the action.
 * When the keystore provider uses entry passwords, it asks for one, then reads the private key and
 * certificate. It then shows a save dialog whose accessory GenerateCSRFilePanel offers the
 * signature algorithm and challenge. The active file filter decides between PKCS10 and SPKAC
 * output, and CertificateUtils.writeCsr writes the file. The inner ChallengeApprover refuses an
 * SPKAC save with an empty challenge while the dialog is still open, and every failure is logged
 * and reported through one generic error dialog.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.cert.error.CertificateVerificationException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileOverwriteApprover;
import ro.soldetix.guiutil.GUIUtil;

/**
 * This action generates a certificate signing request (either using PKCS10 or SPKAC algorithm) for the entry contained in the selected node.
 */
public class GenerateCSRFileAction extends AbstractAction {

    /**
     * Help topic attached to the save dialog through HelpCtx.setHelpIDString.
     */
    private static final String HELP_ID = "ro.soldetix.cm.signatures.generate.csr";

    /**
     * This instance is added to the chooser and later compared by equals to pick PKCS10 output, so
     * the same object must serve both roles.
     */
    private final ExtensionsFileFilter csrFileFilter = new ExtensionsFileFilter(new String[] {"p10", "csr"},
            NbBundle.getMessage(GenerateCSRFileAction.class, "GenerateCSRFileAction.files-filter-PKCS10.description"));

    private static final Logger logger = Logger.getLogger(GenerateCSRFileAction.class.getName());

    /**
     * Compared by equals both in actionPerformed, to pick SPKAC output, and in ChallengeApprover,
     * to demand a challenge, so both checks rely on this one instance being the one added to the
     * chooser.
     */
    private final ExtensionsFileFilter spkacFileFilter = new ExtensionsFileFilter(new String[] {
        "spkac"
    }, NbBundle.getMessage(GenerateCSRFileAction.class, "GenerateCSRFileAction.files-filter-SPKAC.description"));

    public GenerateCSRFileAction() {
        GUIUtil.initAction(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The whole action runs only when the license lookup finds the GENERATE_CSR feature;
        // otherwise the else branch shows and logs the feature-not-available message.
        if (LicenseFeatureLookup.findFeature(Operation.GENERATE_CSR.getCode()) != null) {
            Node[] selectedNodes = TopComponent.getRegistry().getActivatedNodes();

            // Only a single selection is handled; with zero or several nodes the action does
            // nothing. The cast requires the node to be an EntryNode.
            if (selectedNodes.length == 1) {
                Node node = selectedNodes[0];
                EntryKey entryKey = ((EntryNode) node).getEntryKey();
                KeyStore store = entryKey.getKeyStore();
                String entryAlias = entryKey.getAlias();

                // A null keystore, or a type not supported for this action, shows a notice and
                // returns before any password prompt.
                if ((store == null) || !KeyStoreTypeUtil.isKeyStoreSupportedForAction(GenerateCSRFileAction.class, store.getType())) {
                    KeyStoreTypeUtil.showUnsupportedActionNotice(
                            NbBundle.getMessage(GenerateCSRFileAction.class, "GenerateCSRFileAction.actionNotSupported"));

                    return;
                }

                String entryPassword = null;

                // Only providers that support per-entry passwords trigger a prompt; for the rest
                // entryPassword stays null and the key is read with a null password.
                boolean requiresAuthentication = KeyStoreUtils.getKeyStoreProvider(store).supports(KeyStoreFeature.ENTRY_PASSWORD);

                if (requiresAuthentication) {
                    entryPassword = new EntryPasswordRequester(store, entryAlias).requestPassword(entryAlias);
                }

                // Exclusive-or gate covering three cases. Password needed and given: true ^ false,
                // so it proceeds. Password needed but prompt cancelled (null): false ^ false, so
                // it stops silently. No password needed: false ^ true, so it proceeds.
                if ((entryPassword != null) ^ !requiresAuthentication) {
                    // The node's icons are refreshed after a password was accepted; the cast
                    // requires the selected node to be a KeyPairNode here.
                    if (requiresAuthentication) {
                        ((KeyPairNode) node).refreshNodesIcons();
                    }

                    try {
                        PrivateKey privateKey = null;

                        if (requiresAuthentication) {
                            // The cast assumes the entry holds a private key; a wrong password
                            // surfaces as UnrecoverableKeyException, handled by the shared error
                            // path below.
                            privateKey = (PrivateKey) store.getKey(entryAlias, entryPassword.toCharArray());
                        } else {
                            privateKey = (PrivateKey) store.getKey(entryAlias, null);
                        }

                        X509Certificate certificate = (X509Certificate) store.getCertificate(entryAlias);

                        // The panel is built from the key so that its algorithm list matches the
                        // key type, RSA or DSA.
                        GenerateCSRFilePanel filePanel = new GenerateCSRFilePanel(privateKey);

                        JFileChooser fileChooser = createFileChooser(filePanel);

                        HelpCtx.setHelpIDString(fileChooser, HELP_ID);

                        // Reaching APPROVE_OPTION means ChallengeApprover has already accepted the
                        // selection.
                        int returnVal = fileChooser.showSaveDialog(WindowManager.getDefault().getMainWindow());

                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            File outputFile = fileChooser.getSelectedFile();

                            if (outputFile != null) {
                                FileFilter fileFilter = fileChooser.getFileFilter();

                                // createFileChooser disables the accept-all filter and adds only
                                // the two CSR filters, so the active filter normally matches one
                                // of them; otherwise fileFormat stays null.
                                CertificateUtils.CsrType fileFormat = null;

                                if (fileFilter != null) {
                                    if (fileFilter.equals(csrFileFilter)) {
                                        fileFormat = CertificateUtils.CsrType.PKCS10;
                                    } else if (fileFilter.equals(spkacFileFilter)) {
                                        fileFormat = CertificateUtils.CsrType.SPKAC;
                                    }
                                }

                                // Algorithm and challenge are read from the panel after the dialog
                                // has closed, so they reflect the user's last choices.
                                CertificateUtils.writeCsr(privateKey, certificate, filePanel.getAlgorithm(), filePanel.getChallenge(),
                                        fileFormat, outputFile.getAbsolutePath());

                                NotifyDescriptor d = new NotifyDescriptor.Message(NbBundle.getMessage(GenerateCSRFileAction.class,
                                            "GenerateCSRFileAction.generationSuccessful"), NotifyDescriptor.INFORMATION_MESSAGE);

                                DialogDisplayer.getDefault().notify(d);
                            }
                        }
                    } catch (KeyStoreException ex) {
                        // Every checked exception takes the same path: it is logged with its stack
                        // trace and reported with one generic message.
                        showError(ex);
                    } catch (InvalidKeyException ex) {
                        showError(ex);
                    } catch (NoSuchAlgorithmException ex) {
                        showError(ex);
                    } catch (NoSuchProviderException ex) {
                        showError(ex);
                    } catch (SignatureException ex) {
                        showError(ex);
                    } catch (CertificateVerificationException ex) {
                        showError(ex);
                    } catch (IOException ex) {
                        showError(ex);
                    } catch (InvalidKeySpecException ex) {
                        showError(ex);
                    } catch (MissingParameterException ex) {
                        showError(ex);
                    } catch (UnrecoverableKeyException ex) {
                        showError(ex);
                    } catch (CertificateEncodingException ex) {
                        showError(ex);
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
     * Logs at INFO with the throwable and shows one localized error message, so the specific cause
     * appears only in the log.
     */
    private void showError(Exception ex) {
        logger.log(Level.INFO, ex.getMessage(), ex);

        NotifyDescriptor d2 = new NotifyDescriptor.Message(NbBundle.getMessage(GenerateCSRFileAction.class,
                    "GenerateCSRFileAction.generationError"), NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(d2);
    }

    /**
     * Builds a files-only, single-selection save chooser with the options panel as accessory and
     * the two CSR filters, PKCS10 selected first.
     */
    private JFileChooser createFileChooser(GenerateCSRFilePanel filePanel) {
        FileOverwriteApprover fileOverwriteApprover = new ChallengeApprover(filePanel);

        JFileChooser fileChooser = (new FileChooserBuilder(GenerateCSRFileAction.class).setTitle(NbBundle.getMessage(
                        GenerateCSRFileAction.class, "GenerateCSRFileAction.fileChooser.title")).setFilesOnly(true).setSelectionApprover(
                    fileOverwriteApprover)).createFileChooser();
        // The approver has to exist before the builder can take it, so it receives the chooser
        // only now; until then its approve refuses every selection.
        fileOverwriteApprover.setFileChooser(fileChooser);
        fileChooser.setMultiSelectionEnabled(false);
        // With no accept-all filter, the active filter stays one of the two CSR filters, which is
        // what selects the output format.
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setAccessory(filePanel);
        fileChooser.setApproveButtonText(NbBundle.getMessage(GenerateCSRFileAction.class,
                "GenerateCSRFileAction.fileChooser.approveButtonText"));

        // Clears any filters already installed so that only the PKCS10 and SPKAC filters are
        // offered, then makes PKCS10 the default.
        fileChooser.resetChoosableFileFilters();
        fileChooser.addChoosableFileFilter(csrFileFilter);
        fileChooser.addChoosableFileFilter(spkacFileFilter);
        fileChooser.setFileFilter(csrFileFilter);

        GUIUtil.adjustJFileChooserSize(fileChooser);

        return fileChooser;
    }

    /**
     * Rejects the selection when the SPKAC format is chosen without a challenge.
     */
    class ChallengeApprover extends FileOverwriteApprover {
        /**
         * Panel whose challenge text is checked each time the user approves a file.
         */
        GenerateCSRFilePanel filePanel;

        public ChallengeApprover(GenerateCSRFilePanel filePanel) {
            this.filePanel = filePanel;
        }

        @Override
        public boolean approve(File[] files) {
            // Without a chooser there is no active filter to inspect, so the selection is refused.
            if (this.chooser == null) {
                return false;
            }

            FileFilter selectedFileFilter = this.chooser.getFileFilter();

            // Only the SPKAC filter needs a challenge. For example, with SPKAC active and an empty
            // challenge field, a warning is shown and false keeps the dialog open; PKCS10
            // selections skip this check.
            if ((selectedFileFilter != null) && (selectedFileFilter instanceof ExtensionsFileFilter) &&
                    ((ExtensionsFileFilter) selectedFileFilter).equals(spkacFileFilter)) {
                String challenge = filePanel.getChallenge();

                if ((challenge == null) || (challenge.length() == 0)) {
                    this.showIncorrectChallengeWarning();

                    return false;
                }
            }

            // Delegates to FileOverwriteApprover for its own check of the chosen files.
            return super.approve(files);
        }

        /**
         * Shows the challenge warning to the user and also logs the same message at INFO.
         */
        private void showIncorrectChallengeWarning() {
            String msg = NbBundle.getMessage(GenerateCSRFileAction.class, "GenerateCSRFileAction.icorrectChallengeInput");
            NotifyDescriptor d = new NotifyDescriptor.Message(msg, NotifyDescriptor.WARNING_MESSAGE);
            DialogDisplayer.getDefault().notify(d);

            logger.log(Level.INFO, msg);
        }
    }
}
