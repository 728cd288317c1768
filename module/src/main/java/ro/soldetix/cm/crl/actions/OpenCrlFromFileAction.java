/*
 * Lets the user pick one or more CRL files and opens each one in its own window. For each file,
 * the open windows are searched first, and a window already showing the same file URL is only
 * activated. Otherwise the CRL is parsed on a background request processor and the window is built
 * on the Swing event thread. Load failures are logged, and only URL-related ones are also shown to
 * the user.
 */
package ro.soldetix.cm.crl.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.cm.certificate.crl.CrlPanel;
import ro.soldetix.cm.certificate.crl.CrlTopComponent;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

public final class OpenCrlFromFileAction implements ActionListener {

    private static final Logger logger = Logger.getLogger(OpenCrlFromFileAction.class.getName());
    private static final String HELP_ID = "ro.soldetix.cm.certificate.crl.open";
    private static final String SAMPLES_DIR = "doc/samples/crl";

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser fileChooser = createFileChooser();
        // The chooser is modal over the main window, and only an approved selection is processed.
        if (fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
            File[] selectedFiles = fileChooser.getSelectedFiles();
            if (selectedFiles != null) {
                // Files are handled one by one, and each may start its own background load.
                for (File file : selectedFiles) {
                    openCrlFromFile(file);
                }
            }
        }
    }

    private JFileChooser createFileChooser() {
        // The approver is created first so the builder can use it, but it is linked to the chooser
        // only after the chooser exists.
        FileNonExistentApprover approver = new FileNonExistentApprover();
        // Offers crl and pem files, and the same filter is selected initially.
        ExtensionsFileFilter filterCRLs = new ExtensionsFileFilter(new String[] { "crl", "pem" },
                NbBundle.getMessage(OpenCrlFromFileAction.class, "OpenCrlFromFileAction.crl-files-filter.description"));
        FileChooserBuilder builder = new FileChooserBuilder(this.getClass().getName())
                .setTitle(
                        NbBundle.getMessage(this.getClass(),
                                "OpenCrlFromFileAction.fileChooser.title"))
                        .addFileFilter(filterCRLs).setFileFilter(filterCRLs).setFilesOnly(true)
                        .setSelectionApprover(approver);

        // The samples folder is only a starting directory. If it cannot be resolved, the failure
        // is logged and the chooser is still built.
        try {
            builder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(SAMPLES_DIR));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        JFileChooser fileChooser = builder.createFileChooser();
        HelpCtx.setHelpIDString(fileChooser, HELP_ID);
        // Multi-selection is enabled on the built chooser, which is what lets actionPerformed loop
        // over several files.
        fileChooser.setMultiSelectionEnabled(true);
        approver.setFileChooser(fileChooser);
        return fileChooser;
    }

    public void openCrlFromFile(File selectedFile) {

        // A null file is ignored.
        if (selectedFile != null) {
            boolean isOpened = false;

            try {
                // The file's URI form is compared with the URL each open CRL panel reports, so the
                // same file is never opened twice.
                final String urlString = selectedFile.toURI().toURL().toString();

                Set<TopComponent> openedComponents = WindowManager.getDefault().getRegistry().getOpened();

                for (TopComponent tc : openedComponents) {

                    if (tc instanceof CrlTopComponent) {
                        CrlTopComponent crlTC = (CrlTopComponent) tc;
                        // The match uses the exact URL string, and every CrlTopComponent's top
                        // panel is cast to CrlPanel.
                        if (((CrlPanel) crlTC.getTopPanel()).getUrl().equals(urlString)) {
                            crlTC.requestActive();
                            isOpened = true;
                            break;
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // nothing to be done here
            }

            // If the URL cannot be built, isOpened stays false and the file is loaded anyway.
            if (!isOpened) {
                final File file = selectedFile;
                Runnable task = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Parsing runs on the worker thread, and only creating and activating
                            // the window is posted to the event thread.
                            final CrlPanel crlPanel = new CrlPanel(file);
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
                        } catch (MalformedURLException ex) {
                            // MalformedURLException must be caught before its superclass
                            // IOException. It and IllegalArgumentException also show an error
                            // dialog; the other failures are only logged.
                            logger.log(Level.INFO, ex.getMessage(), ex);
                            GUIUtil.showErrorMessage(ex, OpenCrlFromFileAction.class,
                                    "OpenCrlFromFileAction.urlCreationError", true);
                        } catch (IOException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                        } catch (CertificateException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                        } catch (IllegalArgumentException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                            GUIUtil.showErrorMessage(ex, OpenCrlFromFileAction.class,
                                    "OpenCrlFromFileAction.urlCreationError", true);
                        }
                    }
                };

                // A new RequestProcessor is created for each file that is not already open.
                TaskExecutor.scheduleExecution(new RequestProcessor(OpenCrlFromFileAction.class), task,
                        NbBundle.getMessage(OpenCrlFromFileAction.class, "OpenCrlFromUrlAction.taskDescription"));
            }
        }
    }
}
