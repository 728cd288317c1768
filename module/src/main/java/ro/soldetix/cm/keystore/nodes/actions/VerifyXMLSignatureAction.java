/*
 * Lets the user pick an XML file and check its XML signature, optionally with an external
 * certificate chosen in a panel shown beside the file chooser, and shows the outcome in a modal
 * dialog. actionPerformed first checks a license feature, then builds the panel and the chooser,
 * and once a file is approved it reads the external public key and priority into final locals for
 * a background task. That task tries the embedded certificate or the external key according to the
 * priority, tags the result with the mode used, and hands the results dialog to the Swing event
 * thread. Failures are logged and turned into localized error messages, and the nested approver
 * keeps the chooser open when a required external certificate is missing.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.loaders.DataObject;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.windows.WindowManager;
import org.xml.sax.SAXException;

import ro.soldetix.keystore2.Operation;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.signing.xmldsig.XmlSigner;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

public class VerifyXMLSignatureAction extends AbstractAction {

    private static final Logger logger = Logger.getLogger(VerifyXMLSignatureAction.class.getName());
    static final private String HELP_ID = "ro.soldetix.cm.signatures.verify.xml";
    static final private String SAMPLES_DIRECTORY = "doc/samples/xml";

    /**
     * Kept in a field because the chooser only gets a weak listener wrapping it; this strong
     * reference keeps the panel status updates alive as long as the action lives. Each
     * createFileChooser call replaces it.
     */
    private ComponentListener componentListener;

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null lookup result means the VERIFY_XML feature is unavailable, so the user is told
        // and no chooser is shown.
        if (isIsFeatureAvailable() == null) {
            notifyFeatureNotAvail();
            return;
        }
        // Both stay null unless the external-certificate option is on and a certificate was
        // chosen; a null priority sends the task down the embedded-certificate path.
        PublicKey externalPublicKey = null;
        VerifyXMLSignaturePanel.EXTERNAL_CERT_USAGE_PRIORITY externalCertUsagePriority = null;
        VerifyXMLSignaturePanel verifyXMLSignaturePanel = createPanel();
        JFileChooser verifyXMLFileChooser = createFileChooser(verifyXMLSignaturePanel);
        HelpCtx.setHelpIDString(verifyXMLFileChooser, HELP_ID);
        // Blocks until the user approves or cancels; an approval only closes the dialog if
        // ExternalCertificateApprover accepts it.
        int ret = verifyXMLFileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow());
        if (ret != JFileChooser.APPROVE_OPTION) {
            return;
        }
        final File selectedFile = verifyXMLFileChooser.getSelectedFile();
        if (selectedFile == null) {
            return;
        }
        // The panel is read only after the dialog has closed, so the values reflect the user's
        // final choices.
        if (verifyXMLSignaturePanel.getUseExternalCertificateOptions()) {
            Certificate externalCertifitate = verifyXMLSignaturePanel.getExternalCertificate();
            if (externalCertifitate != null) {
                externalPublicKey = externalCertifitate.getPublicKey();
                externalCertUsagePriority = verifyXMLSignaturePanel.getExternalCertUsagePriority();
            }
        }
        // Copied into final locals because the anonymous Runnable can only capture final or
        // effectively final variables.
        final VerifyXMLSignaturePanel.EXTERNAL_CERT_USAGE_PRIORITY finalExternalCertUsagePriority = externalCertUsagePriority;
        final PublicKey finalExternalPublicKey = externalPublicKey;
        Runnable task = new Runnable() {

            @Override
            public void run() {
                try {
                    SignatureVerificationResult result = null;
                    // ALWAYS can only be reached with a non-null key: without the option on and a
                    // certificate chosen the priority stays null.
                    if (finalExternalCertUsagePriority == VerifyXMLSignaturePanel.EXTERNAL_CERT_USAGE_PRIORITY.ALWAYS) {
                        result = XmlSigner.verifyWithKey(selectedFile,
                                finalExternalPublicKey);
                        showResult(result, NbBundle.getMessage(VerifyXMLSignatureAction.class, "VerifyXMLSignatureAction.validationMode.validatedWithExternalCertificate"));
                    } else {
                        try {
                            // A null key is the embedded-certificate mode, as the label passed to
                            // showResult records.
                            result = XmlSigner.verifyWithKey(selectedFile,
                                    null);
                            showResult(result, NbBundle.getMessage(VerifyXMLSignatureAction.class, "VerifyXMLSignatureAction.validationMode.validatedWithEmbededCertificate"));
                        } catch (XMLSignatureException e) {
                            // Falls back to the external key only when one exists and the failure
                            // came from key selection; any other signature error is rethrown to
                            // the outer handler below.
                            if (finalExternalPublicKey != null && (e.getCause() instanceof KeySelectorException)) {
                                //try with external public key
                                result = XmlSigner.verifyWithKey(selectedFile,
                                        finalExternalPublicKey);
                                showResult(result, NbBundle.getMessage(VerifyXMLSignatureAction.class, "VerifyXMLSignatureAction.validationMode.validatedWithExternalCertificate"));
                            } else {
                                throw e;
                            }
                        }
                    }

                    // The dialog is built on this worker thread but shown through invokeLater, so
                    // the modal display happens on the event dispatch thread.
                    if (result != null) {
                        final VerificationResults resultsPanel = new VerificationResults(result);
                        HelpCtx.setHelpIDString(resultsPanel, HELP_ID);
                        // Modal, with a single Closed button that is also the default option.
                        final DialogDescriptor dialogDescriptor = new DialogDescriptor(resultsPanel,
                                resultsPanel.getDialogTitle(), true, new Object[]{DialogDescriptor.CLOSED_OPTION},
                                DialogDescriptor.CLOSED_OPTION, DialogDescriptor.DEFAULT_ALIGN, null, null, false);
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                DialogDisplayer.getDefault().notify(dialogDescriptor);
                            }
                        });
                    }
                } catch (SAXException ex) {
                    // Parse and read failures get separate messages, each naming the selected
                    // file.
                    showError(ex, NbBundle.getMessage(VerifyXMLSignatureAction.class,
                            "VerifyXMLSignatureAction.saxException",
                            selectedFile.getName()));
                } catch (IOException ex) {
                    showError(ex, NbBundle.getMessage(VerifyXMLSignatureAction.class,
                            "VerifyXMLSignatureAction.ioException",
                            selectedFile.getName()));
                } catch (XMLSignatureException ex) {
                    Throwable cause = ex.getCause();
                    if (cause instanceof KeySelectorException) {
                        // The key selection cause is rewrapped in a plain Exception carrying only
                        // its message, so the logged trace drops that cause's own nested chain.
                        Exception nEx = new Exception(cause.getMessage());
                        showError(new XMLSignatureException(ex.getMessage(), nEx),
                                NbBundle.getMessage(SignXMLAction.class,
                                "VerifyXMLSignatureAction.keySelectorException",
                                selectedFile.getName()));

                    } else if (cause instanceof URIReferenceException) {
                        String message = NbBundle.getMessage(VerifyXMLSignatureAction.class,
                                "VerifyXMLSignatureAction.uriReferenceException");
                        // The detail starts as the reference exception's message and is replaced
                        // by its cause's message when that is non-empty. For example, an inner
                        // message "not found" wins over the outer text; if both are null or empty,
                        // no detail suffix is appended.
                        String secondaryMessage = cause.getMessage();
                        Throwable causeOfCause = cause.getCause();
                        if (causeOfCause != null) {
                            String causeOfCauseMessage = causeOfCause.getMessage();
                            if (causeOfCauseMessage != null && causeOfCauseMessage.length() > 0) {
                                secondaryMessage = causeOfCauseMessage;
                            }
                        }
                        if (secondaryMessage != null && secondaryMessage.length() > 0) {
                            message += NbBundle.getMessage(VerifyXMLSignatureAction.class,
                                    "VerifyXMLSignatureAction.uriReferenceException.details", secondaryMessage);
                        }
                        Exception nEx = new Exception(cause.getMessage());
                        showError(new XMLSignatureException(ex.getMessage(), nEx), message);
                    } else {
                        showError(ex, NbBundle.getMessage(VerifyXMLSignatureAction.class,
                                "VerifyXMLSignatureAction.xmlSignatureException"));
                    }
                }
            }
        };
        // Runs the task on a new RequestProcessor so file parsing and signature checks stay off
        // the event thread; the localized description is passed along with it.
        TaskExecutor.scheduleExecution(new RequestProcessor(VerifyXMLSignatureAction.class), task,
                NbBundle.getMessage(VerifyXMLSignatureAction.class,
                "VerifyXMLSignatureAction.taskDescription"));
    }

    /**
     * When the active component is a key store editor backed by a KeyStoreDataObject, its key
     * store and name are handed to the panel; otherwise both are null.
     */
    private VerifyXMLSignaturePanel createPanel() {
        KeyStore keyStore = null;
        String keyStoreName = null;
        Object activeComp = GUIUtil.getActiveComponent();
        if ((activeComp != null) && (activeComp instanceof KeyStorePanel)) {
            KeyStorePanel panel = (KeyStorePanel) activeComp;
            DataObject dataObject = panel.getDataObject();
            if (dataObject instanceof KeyStoreDataObject) {
                KeyStoreDataObject ksDataObject = (KeyStoreDataObject) dataObject;
                keyStore = ksDataObject.getKeyStore();
                keyStoreName = ksDataObject.getName();
            }
        }
        return new VerifyXMLSignaturePanel(keyStore, keyStoreName);
    }

    private JFileChooser createFileChooser(final VerifyXMLSignaturePanel panel) {
        FileChooserBuilder fileChooserBld = new FileChooserBuilder(VerifyXMLSignatureAction.class).
                setTitle(NbBundle.getMessage(VerifyXMLSignatureAction.class,
                "VerifyXMLSignatureAction.fileChooser.title")).
                setFilesOnly(true);
        ExternalCertificateApprover externalCertificateApprover = new ExternalCertificateApprover();
        fileChooserBld.setSelectionApprover(externalCertificateApprover);
        // A failure to find the samples directory is only logged, and the chooser is created
        // without that working directory.
        try {
            fileChooserBld.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(SAMPLES_DIRECTORY));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        JFileChooser verifyXMLFileChooser = fileChooserBld.createFileChooser();
        if (panel != null) {
            verifyXMLFileChooser.setAccessory(panel);
        }
        verifyXMLFileChooser.setMultiSelectionEnabled(false);
        verifyXMLFileChooser.setApproveButtonText(NbBundle.getMessage(VerifyXMLSignatureAction.class,
                "VerifyXMLSignatureAction.fileChooser.approveButtonText"));
        verifyXMLFileChooser.addChoosableFileFilter(new ExtensionsFileFilter(new String[]{"xml"},
                NbBundle.getMessage(VerifyXMLSignatureAction.class,
                "VerifyXMLSignatureAction.files-filter-XML.description")));
        // Resizing is done only when an accessory panel was attached, since the chooser must make
        // room for it.
        if (verifyXMLFileChooser.getAccessory() != null) {
            GUIUtil.adjustJFileChooserSize(verifyXMLFileChooser);
        }
        // The approver reads the accessory through this chooser, so the link must be made before
        // the dialog is shown.
        externalCertificateApprover.setFileChooser(verifyXMLFileChooser);
        // Refreshes the panel's status label whenever the chooser is shown or resized; moves and
        // hides need no update.
        componentListener = new ComponentListener() {

            @Override
            public void componentResized(ComponentEvent e) {
                panel.updateStatusLabel();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
            }

            @Override
            public void componentHidden(ComponentEvent e) {
            }

            @Override
            public void componentShown(ComponentEvent e) {
                panel.updateStatusLabel();
            }
        };
        // The chooser holds this listener only weakly, tied to the chooser as source; the
        // componentListener field keeps the target reachable.
        verifyXMLFileChooser.addComponentListener(WeakListeners.create(
                ComponentListener.class, componentListener, verifyXMLFileChooser));

        return verifyXMLFileChooser;
    }

    /**
     * Displays nothing itself: it records which key mode produced the result as the status detail,
     * leaving NOT_SIGNED and UNKNOWN results untouched. The dialog built later in the task shows
     * the result.
     */
    private void showResult(SignatureVerificationResult result, String validationModeDescription) {
        if ((result.getStatus() != SignatureVerificationResult.SignatureStatus.NOT_SIGNED)
                && (result.getStatus() != SignatureVerificationResult.SignatureStatus.UNKNOWN)) {
            result.setStatusDetail(validationModeDescription);
        }
    }

    /**
     * Logs the full trace at INFO and shows only the localized message to the user; it is called
     * from the worker thread.
     */
    private void showError(Exception ex, String message) {
        logger.log(Level.INFO, ex.getMessage(), ex);
        NotifyDescriptor.Message d = new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(d);
    }
    // licenta
    private Object isIsFeatureAvailable() {

        Object le = null;

        // The feature code of VERIFY_XML is the lookup key; the caller only tests the returned
        // object for null.
        le = LicenseFeatureLookup.findFeature(Operation.VERIFY_XML.getCode());

        return le;
    }

    //licenta
    private void notifyFeatureNotAvail() {
        // The same bundle text is shown to the user and then written to the log.
        NotifyDescriptor d = new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
        DialogDisplayer.getDefault().notify(d);
        logger.log(Level.INFO, NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
    }

    /**
     * Vetoes the chooser's approval so the dialog stays open while the selection or the panel
     * settings are unusable.
     */
    private class ExternalCertificateApprover extends FileNonExistentApprover {

        @Override
        public boolean approve(File[] files) {
            // The superclass check runs first, so a missing or unacceptable file is refused before
            // the panel is looked at.
            if (!super.approve(files)) {//check if choosed files exists and individual files are ok
                return false;
            }
            //now check if external certificate is selected in the accessory panel
            JComponent accessory = chooser.getAccessory();
            // Without the verification panel as accessory there is no way to read the certificate
            // settings, so the selection is refused.
            if (accessory == null || !(accessory instanceof VerifyXMLSignaturePanel)) {
                return false;
            }
            VerifyXMLSignaturePanel panel = (VerifyXMLSignaturePanel) accessory;
            // Option on, no certificate and priority ALWAYS gives a warning and keeps the chooser
            // open. With any other priority a missing certificate is accepted and the embedded
            // certificate is used alone.
            if (panel.getUseExternalCertificateOptions() && panel.getExternalCertificate() == null
                    && panel.getExternalCertUsagePriority() == VerifyXMLSignaturePanel.EXTERNAL_CERT_USAGE_PRIORITY.ALWAYS) {
                //external certificate usage is selected but ins empty ==>warning
                showWarning(NbBundle.getMessage(VerifyXMLSignatureAction.class, "VerifyXMLSignatureAction.externalCertificateNotSelected"));
                return false;
            }
            return true;
        }

        private void showWarning(String message) {
            // Warning level rather than error, because the user can fix the panel and approve
            // again.
            NotifyDescriptor.Message d = new NotifyDescriptor.Message(message, NotifyDescriptor.WARNING_MESSAGE);
            DialogDisplayer.getDefault().notify(d);
        }
    }
}
