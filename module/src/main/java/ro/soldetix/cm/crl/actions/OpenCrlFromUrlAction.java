/*
 * Opens a CRL from a URL typed into a modal dialog. actionPerformed builds the dialog around a
 * UrlInputPanel with Open and Cancel options, and UrlDialogListener handles the Open click. The
 * listener hides the dialog and activates a window already showing that URL, or else loads the CRL
 * on a background request processor. On success the dialog is disposed and a window opens on the
 * Swing event thread. On failure the error is logged and the dialog is shown again so another URL
 * can be tried.
 */
package ro.soldetix.cm.crl.actions;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.cm.certificate.crl.CrlPanel;
import ro.soldetix.cm.certificate.crl.CrlTopComponent;
import ro.soldetix.guiutil.TaskExecutor;
import ro.soldetix.guiutil.UrlInputPanel;

public final class OpenCrlFromUrlAction extends AbstractAction {

    private static final Logger logger = Logger.getLogger(OpenCrlFromUrlAction.class.getName());

    private static final String HELP_ID = "ro.soldetix.cm.certificate.crl.open";

    /**
     * Serves as the Open button, and UrlDialogListener compares it with the action command to
     * recognise that button.
     */
    private Object openButtonText = NbBundle.getMessage(OpenCrlFromUrlAction.class,
            "OpenCrlFromUrlAction.openButton.text");

    @Override
    public void actionPerformed(ActionEvent e) {

        UrlInputPanel dialogPanel = createUrlPanel();

        UrlDialogListener urlDialogListener = new UrlDialogListener(dialogPanel);
        // Open is both the first option and the initial value, so it is the default button.
        final Object[] options = new Object[] { openButtonText, DialogDescriptor.CANCEL_OPTION };
        DialogDescriptor descriptor = new DialogDescriptor(dialogPanel, NbBundle.getMessage(
                OpenCrlFromUrlAction.class, "OpenCrlFromUrlAction.openFromUrl.title.text"),
                true, options, options[0], DialogDescriptor.DEFAULT_ALIGN, null,
                urlDialogListener, false);

        descriptor.setHelpCtx(new HelpCtx(HELP_ID));
        Dialog dialog = DialogDisplayer.getDefault().createDialog(descriptor);
        // The listener needs the dialog to hide, reshow or dispose it. The dialog exists only
        // after createDialog, so it is handed over here, before it is shown.
        urlDialogListener.setDialog(dialog);

        // Because the dialog is modal, this call blocks until the dialog is hidden.
        dialog.setVisible(true);
    }

    private UrlInputPanel createUrlPanel() {
        UrlInputPanel panel = new UrlInputPanel();
        // The title is cleared; the dialog descriptor supplies the visible title.
        panel.setPanelTitle("");
        panel.setLabelText(NbBundle.getMessage(OpenCrlFromUrlAction.class,
                "OpenCrlFromUrlAction.openFromUrl.label.text"));
        return panel;
    }

    /**
     * Building the CrlPanel does the actual load. The method returns true as soon as that
     * succeeds, even though the window opens later on the event thread. Each of the four caught
     * failures is only logged and yields false.
     */
    private boolean openCrlFromUrl(String url) {

        boolean isOpened = false;
        try {
            final CrlPanel crlPanel = new CrlPanel(url);
            isOpened = true;

            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    CrlTopComponent tc = new CrlTopComponent(crlPanel);
                    tc.open();
                    tc.requestActive();
                }
            });
        } catch (InvalidCertificateException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (CRLException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (CertificateException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        return isOpened;
    }

    class UrlDialogListener implements ActionListener {

        UrlInputPanel panel = null;

        Dialog dialog = null;

        public UrlDialogListener(UrlInputPanel panel) {
            this.panel = panel;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Any other command, such as Cancel, does nothing here.
            if (e.getActionCommand().equals(openButtonText)) {
                final String url = panel.getUrl();
                if (dialog != null) {
                    // The dialog is hidden rather than disposed so it can be shown again if
                    // loading fails.
                    dialog.setVisible(false);
                }

                boolean isOpened = false;
                Set<TopComponent> openedComponents = WindowManager.getDefault().getRegistry()
                        .getOpened();

                for (TopComponent tc : openedComponents) {

                    if (!(tc instanceof CrlTopComponent)) {
                        continue;
                    }

                    CrlTopComponent crlTC = (CrlTopComponent) tc;
                    // Only a CRL window whose panel URL equals the typed string exactly counts as
                    // already open.
                    if (!((CrlPanel) crlTC.getTopPanel()).getUrl().equals(url)) {
                        continue;
                    }

                    crlTC.requestActive();
                    isOpened = true;
                    if (dialog != null) {
                        // An existing window was found, so no load runs and the dialog is
                        // released.
                        dialog.dispose();
                    }
                    break;
                }

                if (!isOpened) {
                    Runnable task = new Runnable() {

                        @Override
                        public void run() {
                            // This runs on the request processor thread, so the network or file
                            // load does not block the event thread.
                            if (openCrlFromUrl(url)) {
                                if (dialog != null) {
                                    dialog.dispose();
                                }
                            } else {
                                if (dialog != null) {
                                    // The dialog is shown again on the event thread so the user
                                    // can correct the URL or cancel.
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            dialog.setVisible(true);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // A new RequestProcessor is created for each Open click that finds no matching
                    // window.
                    TaskExecutor.scheduleExecution(new RequestProcessor(OpenCrlFromUrlAction.class), task,
                            NbBundle.getMessage(OpenCrlFromUrlAction.class, "OpenCrlFromUrlAction.taskDescription"));
                }
            }
        }
    }

}
