package ro.soldetix.cm.certUtil;

import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileOverwriteApprover;

/**
 * Saves one certificate to a file chosen by the user, DER or PEM encoded.
 */
public final class CertificateExporter {

    private static final String HELP_ID = "ro.soldetix.cm.export.certificate"; //NOI18N
    private static final Logger logger = Logger.getLogger(CertificateExporter.class.getName());

    /**
     * The encoding is taken from the filter chosen in the dialog, compared by identity.
     */
    private static final ExtensionsFileFilter DER_FILTER = new ExtensionsFileFilter(new String[]{"cer"}, //NOI18N
            NbBundle.getMessage(CertificateExporter.class, "CertificateExporter.files-filter-DER.description"));
    private static final ExtensionsFileFilter PEM_FILTER = new ExtensionsFileFilter(new String[]{"pem", "crt"}, //NOI18N
            NbBundle.getMessage(CertificateExporter.class, "CertificateExporter.files-filter-PEM.description"));

    private CertificateExporter() {
    }

    /**
     * Asks for the target file and format and writes the certificate there.
     * @param certificate the certificate to be exported
     */
    public static void exportCertificateToFile(X509Certificate certificate) {
        JFileChooser chooser = createFileChooser();

        if (chooser.showSaveDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if (file != null) {
                exportCertificate(certificate, file, chooser.getFileFilter());
            }
        }
    }

    /**
     * Save chooser with the DER and PEM filters only; an existing file is overwritten only after
     * the user agrees.
     */
    static JFileChooser createFileChooser() {
        // The approver asks before an existing file is overwritten.
        FileOverwriteApprover approver = new FileOverwriteApprover();
        JFileChooser chooser = new FileChooserBuilder(CertificateExporter.class).setTitle(
                NbBundle.getMessage(CertificateExporter.class, "CertificateExporter.fileChooser.title")).setFilesOnly(true).
                setSelectionApprover(approver).createFileChooser();
        HelpCtx.setHelpIDString(chooser, HELP_ID);
        // This must come after the chooser is built, because the approver needs the chooser it
        // belongs to.
        approver.setFileChooser(chooser);

        chooser.setMultiSelectionEnabled(false);
        // With the accept-all filter removed, the filter the user ends up with is always DER or
        // PEM.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setApproveButtonText(NbBundle.getMessage(CertificateExporter.class, "CertificateExporter.fileChooser.approveButtonText"));
        chooser.addChoosableFileFilter(DER_FILTER);
        chooser.addChoosableFileFilter(PEM_FILTER);
        // DER is preselected, so DER is used unless the user picks PEM.
        chooser.setFileFilter(DER_FILTER);
        return chooser;
    }

    /**
     * Writes the certificate, PEM encoded when the PEM filter was chosen and DER otherwise, and
     * tells the user the outcome.
     */
    static void exportCertificate(X509Certificate certificate, File file, FileFilter format) {
        // Any filter other than the PEM instance, null included, gives DER.
        CertificateUtils.CertificateFormat outputFormat = (format == PEM_FILTER)
                ? CertificateUtils.CertificateFormat.HEAD_CERT_PEM : CertificateUtils.CertificateFormat.HEAD_CERT_DER;
        NotifyDescriptor.Message message;
        try {
            // The name is used as entered. No extension is added for the chosen format.
            CertificateUtils.saveCertificates(new X509Certificate[]{certificate}, file.getAbsolutePath(), outputFormat);
            message = new NotifyDescriptor.Message(NbBundle.getMessage(CertificateExporter.class, "CertificateExporter.exportSuccessful"),
                    NotifyDescriptor.INFORMATION_MESSAGE);
        } catch (CertificateException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            message = new NotifyDescriptor.Message(NbBundle.getMessage(CertificateExporter.class, "CertificateExporter.exportError"),
                    NotifyDescriptor.ERROR_MESSAGE);
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            message = new NotifyDescriptor.Message(NbBundle.getMessage(CertificateExporter.class, "CertificateExporter.exportError"),
                    NotifyDescriptor.ERROR_MESSAGE);
        }
        // Both checked exceptions set an error message, so a message is always present here. A
        // runtime exception skips the dialog.
        DialogDisplayer.getDefault().notify(message);
    }
}
