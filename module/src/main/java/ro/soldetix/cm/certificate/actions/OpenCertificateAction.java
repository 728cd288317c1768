package ro.soldetix.cm.certificate.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.cm.certificate.CertificatePanel;
import ro.soldetix.cm.certificate.CertificateTopComponent;
import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;

/**
 * Opens a pop-up window for choosing a certificate to open. Opens a certificate window for every
 * chosen certificate file.
 */

public final class OpenCertificateAction implements ActionListener {

    /**
     * Load failures are logged at INFO level and reported to the user in an error dialog.
     */
    private final static Logger logger = Logger.getLogger(OpenCertificateAction.class.getName());

    private static final String HELP_ID = "ro.soldetix.cm.certificate.open";

    /**
     * This constant is unused; createFileChooser passes the same path as a literal.
     */
    private static final String SAMPLES_DIRECTORY = "doc/samples/certificates";

    /**
     * Brings a dialogbox for choosing a certificate file. For every choosed file opens a certificate window.
     * <p>Calls <code>OpenCertificateAction.openCertificateFromFile()</code>.
     */
    public void actionPerformed(ActionEvent e) {

        if (LicenseFeatureLookup.findFeature(Operation.OPEN_CERTIFICATE.getCode()) != null) {

            JFileChooser chooser = createFileChooser();

            // displays the certificate filechooser window
            int fileChooserReturnVal = chooser.showOpenDialog(WindowManager.getDefault().getMainWindow());
            // Cancel or an error in the chooser ends the action without opening anything.
            if (fileChooserReturnVal != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // gets the selected file to be opened
            File[] chooserReturnFiles = chooser.getSelectedFiles();
            // Multi-selection is enabled, so every chosen file is opened in turn, and already-open
            // files are only brought to front.
            if (chooserReturnFiles != null) {

                for (File chooserReturnFile : chooserReturnFiles) {
                    // opens the selected certificate
                    openCertificateFromFile(chooserReturnFile);
                }
            }
        } else {

            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle
                    .getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(msg);
        }
    }

    private JFileChooser createFileChooser() {
        // The approver needs the chooser, which is built below, so it is attached after the
        // chooser is created.
        FileNonExistentApprover approver = new FileNonExistentApprover();
        // creates a new filter accepting only certificate file extensions
        ExtensionsFileFilter filter = new ExtensionsFileFilter(new String[] { "cer", "crt", "p7b", "p7c",
                "pkipath", "spc" }, NbBundle.getMessage(OpenCertificateAction.class,
                "OpenCertificateAction.certificate-files-filter.description"));

        // Keying the builder by class name lets the chooser remember its last directory between
        // uses.
        FileChooserBuilder fcb = new FileChooserBuilder(getClass().getName()).setTitle(
                NbBundle.getMessage(getClass(), "OpenCertificateAction.fileChooser.title")).addFileFilter(filter)
                .setFileFilter(filter).setFilesOnly(true).setSelectionApprover(approver);

        // Any failure to find the samples directory is logged and ignored, and the builder's
        // default directory is kept.
        try {
            fcb.setDefaultWorkingDirectory(ApplicationUtils.getDirectory("doc/samples/certificates"));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // the default working directory will be used
        }

        JFileChooser fc = fcb.createFileChooser();
        HelpCtx.setHelpIDString(fc, HELP_ID);
        // enable selection of multiple files to open
        fc.setMultiSelectionEnabled(true);

        approver.setFileChooser(fc);

        return fc;
    }

    private static void notifyLoadFailure(File file, Exception e) {
        String text = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
        DialogDisplayer.getDefault().notify(
                new NotifyDescriptor.Message(file.getName() + ": " + text, NotifyDescriptor.ERROR_MESSAGE));
    }

    /**
     * Opens a Certificate  TopComponent for the given parameter <code>File</code> object.
     * Before opening the existence of an identical certificate instance is first searched to avoid
     * opening the same <code>Component</code>.
     * <p>
     * Parameters
     * 
     * @param file - <code>File</code>  - the file containing a certificate instance.
     * 
     */
    public void openCertificateFromFile(File file) {

        if (file != null) {

            // search if certificate already opened
            boolean certificateInstanceFound = false;
            Set<TopComponent> set = WindowManager.getDefault().getRegistry().getOpened();
            for (TopComponent tc : set) {

                if (tc instanceof CertificateTopComponent) {

                    CertificateTopComponent actualtc = (CertificateTopComponent) tc;
                    // Assumes every CertificateTopComponent has a CertificatePanel with a non-null
                    // file.
                    String path = ((CertificatePanel) actualtc.getTopPanel()).getFile().getAbsolutePath();
                    if (path.equals(file.getAbsolutePath())) {
                        certificateInstanceFound = true;
                        actualtc.requestActive();
                        break;
                    }

                }
            }
            // if certificate not already opened then open it
            if (!certificateInstanceFound) {
                try {

                    // Each load failure is logged and the method returns, so a bad file in a batch
                    // does not stop the other files from opening.
                    CertificateTopComponent topComponent = new CertificateTopComponent(new CertificatePanel(
                            file, false));

                    topComponent.open();
                    topComponent.requestActive();

                } catch (java.io.FileNotFoundException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    notifyLoadFailure(file, e);
                    return;
                } catch (java.io.IOException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    notifyLoadFailure(file, e);
                    return;
                } catch (InvalidCertificateException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    notifyLoadFailure(file, e);
                    return;
                } catch (CertificateException e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                    notifyLoadFailure(file, e);
                    return;
                }
            }
        }

    }

}
