/*
 * Lets the user pick one or more certificate request files and opens each in its own CSR window,
 * reusing a window that already shows the same file. actionPerformed builds a multi-select chooser
 * through createFileChooser and passes every approved file to openCsrFromFile. openCsrFromFile
 * scans the open windows in the registry, compares absolute paths with each CsrTopComponent's
 * panel file, and activates a match instead of creating a second view. A ManifestIOException while
 * loading is logged and shown as an error dialog; any other IOException is only logged.
 */
package ro.soldetix.cm.csr.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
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

import ro.soldetix.cm.certificate.csr.CsrPanel;
import ro.soldetix.cm.certificate.csr.CsrTopComponent;
import ro.soldetix.signing.error.ManifestIOException;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;

public final class OpenCsrAction implements ActionListener {

    private static final Logger logger = Logger.getLogger(OpenCsrAction.class.getName());
    private static final String HELP_ID = "ro.soldetix.cm.certificate.csr.open";
    /**
     * Shared static filters, added to every chooser this action creates, alongside the per-call
     * csr/pem filter built in createFileChooser.
     */
    private static final ExtensionsFileFilter PKCS10_FILTER =
            new ExtensionsFileFilter(new String[]{"p10", "csr"}, NbBundle.getMessage(OpenCsrAction.class, "OpenCsrAction.files-filter-PKCS10.description"));
    private static final ExtensionsFileFilter SPKAC_FILTER =
            new ExtensionsFileFilter(new String[]{"spkac"}, NbBundle.getMessage(OpenCsrAction.class, "OpenCsrAction.files-filter-SPKAC.description"));
    private static final String SAMPLES_DIRECTORY = "doc/samples/csr";

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser fileChooser = createFileChooser();
        // The main window is the dialog's parent, so the chooser is modal over the whole
        // application.
        int result = fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow());
        if (result == JFileChooser.APPROVE_OPTION) {
            File[] selectedFile = fileChooser.getSelectedFiles();
            // Only an approved dialog reaches the loop; cancelling or closing the dialog opens
            // nothing.
            if (selectedFile != null) {
                for (File f : selectedFile) {
                    openCsrFromFile(f);
                }
            }
        }
    }

    private JFileChooser createFileChooser() {
        FileNonExistentApprover fileApprover = new FileNonExistentApprover();
        ExtensionsFileFilter CSR_FILE_FILTER = new ExtensionsFileFilter(new String[]{"csr", "pem"}, NbBundle.getMessage(OpenCsrAction.class, "OpenCsrAction.csr-files-filter.description"));
        // The builder's csr/pem filter starts as the selected one, but the later setFileFilter
        // call replaces it with the p10/csr filter, which is what the user first sees.
        FileChooserBuilder fileChooserBuilder = new FileChooserBuilder(getClass().getName()).
                setTitle(NbBundle.getMessage(getClass(), "OpenCsrAction.fileChooser.title")).
                addFileFilter(CSR_FILE_FILTER).
                setFileFilter(CSR_FILE_FILTER).
                setFilesOnly(true).
                setSelectionApprover(fileApprover);
        try {
            // If the samples directory cannot be resolved, the error is logged at INFO and the
            // chooser is built without that starting folder.
            fileChooserBuilder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(SAMPLES_DIRECTORY));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        JFileChooser result = fileChooserBuilder.createFileChooser();
        //file filters
        result.addChoosableFileFilter(PKCS10_FILTER);
        result.addChoosableFileFilter(SPKAC_FILTER);
        result.setFileFilter(PKCS10_FILTER);
        //help ID
        HelpCtx.setHelpIDString(result, HELP_ID);
        //multiselection
        result.setMultiSelectionEnabled(true);
        // The approver gets the chooser only here, because the chooser does not exist yet when the
        // builder receives the approver.
        fileApprover.setFileChooser(result);
        return result;
    }

    public void openCsrFromFile(File openFile) {
        if (openFile == null) {
            return;
        }

        //search if this file is opened
        boolean fileAlreadyOpen = false;
        // Windows are matched by absolute path strings, not canonical paths, so two different
        // spellings of one file count as different files.
        Set<TopComponent> opened = WindowManager.getDefault().getRegistry().getOpened();
        for (TopComponent tc : opened) {
            if (tc instanceof CsrTopComponent) {
                CsrTopComponent csrTc = (CsrTopComponent) tc;
                CsrPanel panel = (CsrPanel) csrTc.getTopPanel();
                if ((panel.getFile().getAbsolutePath().equals(openFile.getAbsolutePath()))) {
                    fileAlreadyOpen = true;
                    tc.requestActive();
                    // The first matching window is activated and the search stops there.
                    break;
                }
            }
        }

        if (!fileAlreadyOpen) {
            try {
                // A window is created only when no open one matched; the CsrPanel constructor is
                // where loading can throw.
                CsrTopComponent tc=new CsrTopComponent(new CsrPanel(openFile));
                tc.open();
                tc.requestActive();
            } catch(ManifestIOException e) {
                logger.log(Level.INFO, e.getMessage(), e);
                // The file's path fills in the bundle message so the dialog names the file that
                // failed.
                String errorMessage=NbBundle.getMessage(OpenCsrAction.class, "OpenCsrAction.loadCSRError", openFile.getPath());
                NotifyDescriptor d =new NotifyDescriptor.Message(errorMessage, NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(d);
            } catch (IOException e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
    }
}
