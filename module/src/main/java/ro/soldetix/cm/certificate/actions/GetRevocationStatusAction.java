/*
 * Lets the user check whether one X509 certificate is revoked, using revocation data from the
 * certificate's own extension, a chosen file or a typed URL. actionPerformed checks the license
 * feature, builds a GetRevocationStatusPanel and shows it in a dialog whose buttons are handled by
 * DialogListener. On OK the listener validates the panel input, schedules the check on a
 * background RequestProcessor and only then closes the dialog; invalid input leaves the dialog
 * open. The background task reads the panel's source choice, calls the matching CertificateUtils
 * check, and maps the returned status to a localized message shown through showMessage. The panel,
 * certificate and notifyDescriptor fields are shared by the dialog code and the background task.
 */
package ro.soldetix.cm.certificate.actions;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * Implement the action that opens a dialog that retrives the revocation status.
 */
public final class GetRevocationStatusAction extends AbstractAction {

    /**
     * Help topic attached to the panel in actionPerformed so the dialog's help opens this page.
     */
    private static final String HELP_ID = "ro.soldetix.cm.certificate.getStatus"; // NOI18N

    /**
     * Receives license denials and every message passed to showMessage, at INFO level.
     */
    private final static Logger logger = Logger.getLogger(GetRevocationStatusAction.class.getName());

    /** NotifyDescriptor used for displaying messages */
    private NotifyDescriptor notifyDescriptor = null;

    /** Certificate to work with */
    private X509Certificate certificate = null;

    /**
     * The localized label also serves as the button's identity: DialogListener compares the action
     * command against this exact string.
     */
    private static final String okOption = NbBundle.getMessage(GetRevocationStatusAction.class,
            "GetRevocationStatusAction.dialogOption.okOption");
    private static final String cancelOption = NbBundle.getMessage(GetRevocationStatusAction.class,
            "GetRevocationStatusAction.dialogOption.cancelOption");

    /**
     * Panel associated with the dialog
     */
    private GetRevocationStatusPanel panel;

    /**
     * Only stores the certificate; the panel and dialog are built each time the action runs.
     */
    public GetRevocationStatusAction(X509Certificate certificate) {
        GUIUtil.initAction(this);
        this.certificate = certificate;

    }

    /**
     * Open a dialog that retrives the revocation status. The revocation information
     * is read from the certificate extension, a file or an URL.
     */
    public void actionPerformed(ActionEvent e) {

        // Without the license feature no dialog is built; the denial is shown and logged instead.
        if (LicenseFeatureLookup.findFeature(Operation.GET_REVOCATION_STATUS.getCode()) != null
                && LicenseFeatureLookup.findFeature(Operation.GET_REVOCATION_STATUS.getCode()) != null) {

            // A fresh panel per invocation, so input from an earlier dialog is not carried over.
            panel = new GetRevocationStatusPanel();
            HelpCtx.setHelpIDString(panel, HELP_ID);

            showDialog();

        } else {
            notifyDescriptor = new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle")
                    .getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(notifyDescriptor);
            logger.log(Level.INFO, NbBundle.getBundle("ro.soldetix.commons.license.Bundle")
                    .getString("featureNotAvailable"));

        }
    }

    private void showDialog() {

        DialogListener listener = new DialogListener();
        Object[] options = new Object[] { okOption, cancelOption };
        // OK comes first in the options and is the initial value, so it is the default button.
        DialogDescriptor descriptor = new DialogDescriptor(panel, panel.getDialogTitle(), enabled, options,
                options[0],
                DialogDescriptor.DEFAULT_ALIGN, null, listener);
        // Only Cancel closes the dialog by itself; OK leaves it open so DialogListener can reject
        // bad input and close it only after a valid submit.
        descriptor.setClosingOptions(new Object[] { cancelOption });

        Dialog dialog = DialogDisplayer.getDefault().createDialog(descriptor);
        // The listener is created before the dialog exists, so it gets the dialog reference here;
        // until then it cannot close anything, which is why it checks for null.
        listener.setDialog(dialog);
        dialog.setResizable(false);
        dialog.setVisible(true);
    }

    /**
     * Check revocation information in the background
     */
    private void scheduleRevocationCheck() {
        // The license is checked again at scheduling time; on denial the user is notified but,
        // unlike actionPerformed, nothing is logged.
        if (LicenseFeatureLookup.findFeature(Operation.GET_REVOCATION_STATUS.getCode()) != null
                && LicenseFeatureLookup.findFeature(Operation.GET_REVOCATION_STATUS.getCode()) != null) {

            // Resolved once before the task so the same text reports both missing-parameter and
            // certificate errors.
            String errorMessage = NbBundle.getMessage(GetRevocationStatusAction.class,
                    "GetRevocationStatusAction.getRevocationStatusError");

            Runnable task = new Runnable() {
                public void run() {
                    try {
                        // Kept as the result if none of the three sources is selected, which then
                        // shows the no-revocation-info warning.
                        CertificateUtils.RevocationStatus status = CertificateUtils.RevocationStatus.NO_REVOCATION_INFO_FOUND;
                        // Sources are tested in the order extension, file, URL; the first one the
                        // panel reports as selected wins.
                        if (panel.isCertificateExtensionSource()) {
                            status = CertificateUtils.checkRevocation(certificate);

                        } else if (panel.isFileSource()) {
                            File file = panel.getFile();
                            status = CertificateUtils.checkRevocationFile(certificate, file);

                        } else if (panel.isURLSource()) {

                            // checkRevocationOnline takes a list, so the single typed URL is
                            // wrapped in a one-element list.
                            String urlString = panel.getURLString();
                            List<String> urlList = new ArrayList<String>();
                            urlList.add(urlString);
                            status = CertificateUtils.checkRevocationOnline(certificate, urlList);
                        }

                        String message = null;
                        int messageType = NotifyDescriptor.INFORMATION_MESSAGE;
                        // Only NOT_REVOKED is reported as information; REVOKED, no info and
                        // invalid info are all shown as warnings.
                        switch (status) {
                            case REVOKED:
                                message = NbBundle.getMessage(GetRevocationStatusAction.class,
                                        "GetRevocationStatusAction.revocationStatus.revoked");
                                messageType = NotifyDescriptor.WARNING_MESSAGE;
                                break;
                            case NOT_REVOKED:
                                message = NbBundle.getMessage(GetRevocationStatusAction.class,
                                        "GetRevocationStatusAction.revocationStatus.notRevoked");
                                messageType = NotifyDescriptor.INFORMATION_MESSAGE;
                                break;
                            case NO_REVOCATION_INFO_FOUND:
                                message = NbBundle.getMessage(GetRevocationStatusAction.class,
                                        "GetRevocationStatusAction.revocationStatus.noRevocationInfo");
                                messageType = NotifyDescriptor.WARNING_MESSAGE;
                                break;
                            case INVALID_REVOCATION_INFO:
                                message = NbBundle.getMessage(GetRevocationStatusAction.class,
                                        "GetRevocationStatusAction.revocationStatus.invalidRevocationInfo");
                                messageType = NotifyDescriptor.WARNING_MESSAGE;
                                break;
                            default:
                                // can not happen
                                break;
                        }
                        showMessage(null, message, messageType);
                    } catch (MissingParameterException e) {
                        showMessage(e, errorMessage, NotifyDescriptor.ERROR_MESSAGE);
                    } catch (CertificateException e) {
                        showMessage(e, errorMessage, NotifyDescriptor.ERROR_MESSAGE);
                    } catch (IOException e) {
                        // I/O failures get their own message, separate from the shared
                        // errorMessage used by the two catches above.
                        String ioMessage = NbBundle.getMessage(GetRevocationStatusAction.class,
                                "GetRevocationStatusAction.getRevocationStatusIOException");
                        showMessage(e, ioMessage, NotifyDescriptor.ERROR_MESSAGE);
                    }
                }
            };

            // A new RequestProcessor is created on every scheduling, and the task description
            // comes from the bundle.
            TaskExecutor.scheduleExecution(new RequestProcessor(GetRevocationStatusAction.class),
                    task, NbBundle.getMessage(GetRevocationStatusAction.class,
                            "GetRevocationStatusAction.taskDescription"));
        } else {

            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle
                    .getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(msg);

        }
    }

    /**
     * Validate input in the dialog panel.
     * 
     * @return validation result
     */
    private boolean isInputValid() {
        // The extension source needs no user input, so it is always valid; only URL and file
        // sources are checked.
        if (panel.isURLSource()) {
            return validateUrl();

        } else if (panel.isFileSource()) {
            return validateFile();
        }

        return true;
    }

    private boolean validateUrl() {
        String urlString = panel.getURLString();
        // Only null or empty text is rejected; e.g. "" shows the invalid-URL error and returns
        // false, keeping the dialog open. Any other text passes and is handed to the online check
        // unchanged.
        if (urlString == null || urlString.length() == 0) {
            // show meesage
            notifyDescriptor = new NotifyDescriptor.Message(NbBundle.getMessage(
                    GetRevocationStatusAction.class, "GetRevocationStatusAction.errorMessage.invalidURL"),
                    NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(notifyDescriptor);

            return false;
        }

        return true;
    }

    private boolean validateFile() {
        File file = panel.getFile();
        // Only a missing selection is rejected; whether the file exists or is readable is left to
        // the revocation check, which reports an IOException.
        if (file == null) {
            // show meesage
            notifyDescriptor = new NotifyDescriptor.Message(NbBundle.getMessage(
                    GetRevocationStatusAction.class, "GetRevocationStatusAction.errorMessage.invalidFile"),
                    NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(notifyDescriptor);

            return false;
        }

        return true;
    }

    /**
     * Display a message to the user.
     * 
     * @param exception
     * @param message
     * @param messageType
     */
    private void showMessage(Exception exception, String message, final int messageType) {

        // Called from the background task, so the dialog itself is posted to the Swing event
        // thread below rather than shown here.
        notifyDescriptor = new NotifyDescriptor.Message(message, messageType);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DialogDisplayer.getDefault().notify(notifyDescriptor);
            }
        });

        // log the exception detail
        // the message displayed is different than the logged because sometimes
        // the exception message may not be relevant
        // but we still have to show the exception message to the developer
        if (exception != null) {
            // The exception goes only to the log; the user sees the localized message.
            logger.log(Level.INFO, message, exception);
        } else {
            logger.log(Level.INFO, message);
        }
    }

    /**
     * Handles button presses of the dialog built in showDialog; presses other than OK fall through
     * without action, and Cancel is closed by the descriptor itself.
     */
    class DialogListener implements ActionListener {

        private Dialog dialog;

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent e) {
            // Compares with the localized OK label, since the descriptor's options are plain
            // strings.
            if (e.getActionCommand().equals(okOption)) {
                if (isInputValid()) {
                    scheduleRevocationCheck();
                    // The check is scheduled before the dialog is hidden and disposed; the panel
                    // stays referenced by the outer action for the task to read.
                    if (dialog != null) {
                        dialog.setVisible(false);
                        dialog.dispose();
                    }
                }

            }

        }
    }

}
