package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.NotifyDescriptor.Message;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.WindowManager;

import ro.soldetix.keystore2.Operation;
import ro.soldetix.pdf.signature.XmlElement;
import ro.soldetix.pdf.signature.PdfSignatureVerifier;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * Action-ul pentru verificarea semnaturilor dintr-un fisier PDF.
 * 
 */
public class VerifyPDFAction extends AbstractAction {
    
    /** Id-ul paginii de ajutor pentru dialogul de selectie a fisierului PDF. */
    private static final String VERIFY_PDF_HELP_ID ="ro.soldetix.cm.signatures.verify.pdf";

    /** Calea catre directorul cu fisiere PDF de test - relativa la directorul aplicatiei. */
    private static final String PDF_SAMPLES_DIRECTORY = "doc/samples/pdf";
    
    /** Componenta pentru selectia fisierului PDF. */
    private JFileChooser fileChooser = null;

    /**
     * Creeaza o componenta pentru selectia fisierului PDF.
     *
     * @return componenta pentru selectia fisierului PDF
     */
    private JFileChooser createFileChooser() {
        // The builder is keyed on this class, so the PDF chooser remembers its own last directory.
        final FileChooserBuilder builder =
            new FileChooserBuilder(VerifyPDFAction.class).setTitle(NbBundle.getMessage(VerifyPDFAction.class,
                                                                                       "VerifyPDFAction.fileChooser.title")).setFilesOnly(true);
        final VerifyPDFSelectionApprover approver = new VerifyPDFSelectionApprover();
        builder.setSelectionApprover(approver);
        // A missing samples directory is ignored, and the chooser starts in its default location.
        try {
            builder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(PDF_SAMPLES_DIRECTORY));
        } catch (Exception e) {
            // nu setam directorul; continuam fara a genera o eroare
        }
        
        final JFileChooser chooser = builder.createFileChooser();
        // Without this call approve() sees a null chooser and rejects every selection.
        approver.setChooser(chooser);

        // set help for fileChooser
        HelpCtx.setHelpIDString(chooser,
                                VERIFY_PDF_HELP_ID);

        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText(NbBundle.getMessage(VerifyPDFAction.class,
                                                         "VerifyPDFAction.fileChooser.approveButtonText"));
        chooser.addChoosableFileFilter(new ExtensionsFileFilter(new String[] { "pdf" },
                                                                NbBundle.getMessage(VerifyPDFAction.class,
                                                                                    "VerifyPDFAction.files-filter-PDF.description")));
        return chooser;
    }

    /**
     * Pune pe un fir de executie apelul functiei care determina
     * semnaturile din documentul PDF.
     *
     * @param evt evenimentul declansator al actiunii
     */
    public void actionPerformed(ActionEvent evt) {

        // se verifica licenta pentru a vedea daca se afiseaza sau nu dialogul
        if (LicenseFeatureLookup.findFeature(Operation.VERIFY_PDF.getCode()) != null) {
            // A new chooser is built on every run, so no approver or state carries over from
            // earlier runs.
            fileChooser = createFileChooser();
            int returnVal =
                fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow());

            // se apeleaza metoda care determina semnaturile din
            // documentul PDF si le afiseaza
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                final File selectedFile = fileChooser.getSelectedFile();

                final Runnable verificationTask = new Runnable() {
                        public void run() {
                            try {
                                // The PDF is read with an empty password. A file that needs
                                // another password ends in the InvalidPasswordException branch.
                                XmlElement document =
                                    PdfSignatureVerifier.verifyDocument(selectedFile, "");
                                // Reading the file and building the panel both happen on the
                                // worker thread. Only the display is posted to the event thread.
                                final VerifyPDFPanel verifyPDFPanel =
                                    new VerifyPDFPanel(selectedFile, document);
                                // set help for the add signature panel
                                HelpCtx.setHelpIDString(verifyPDFPanel,
                                                        VERIFY_PDF_HELP_ID);
                                final DialogDescriptor result =
                                    new DialogDescriptor(verifyPDFPanel,
                                                         verifyPDFPanel.getDialogTitle(),
                                                         true,
                                                         new Object[] { DialogDescriptor.CLOSED_OPTION },
                                                         DialogDescriptor.CLOSED_OPTION,
                                                         DialogDescriptor.DEFAULT_ALIGN,
                                                         null, null, false);
                                SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            final DialogDisplayer dd =
                                                DialogDisplayer.getDefault();
                                            dd.notify(result);
                                        }
                                    });
                            } catch (IOException ioe) {
                                final Message message =
                                    new Message(NbBundle.getMessage(VerifyPDFAction.class,
                                                                    "VerifyPDFAction.ioError",
                                                                    ioe.getMessage()),
                                                Message.ERROR_MESSAGE);
                                notifyAsync(message);
                            } catch (CryptographyException ioe) {
                                final Message message =
                                    new Message(NbBundle.getMessage(VerifyPDFAction.class,
                                                                    "VerifyPDFAction.signatureProcessingError",
                                                                    ioe.getMessage()),
                                                Message.ERROR_MESSAGE);
                                notifyAsync(message);
                            } catch (InvalidPasswordException ioe) {
                                final Message message =
                                    new Message(NbBundle.getMessage(VerifyPDFAction.class,
                                                                    "VerifyPDFAction.signatureProcessingError",
                                                                    ioe.getMessage()),
                                                Message.ERROR_MESSAGE);
                                notifyAsync(message);
                            }
                        }
                    };

                // Each run gets a new RequestProcessor, so runs are not queued behind each other.
                TaskExecutor.scheduleExecution(new RequestProcessor(VerifyPDFAction.class), 
                                               verificationTask, 
                                               NbBundle.getMessage(VerifyPDFAction.class, 
                                                                     "VerifyPDFAction.taskDescription"));
            }
        } else {
            final Message message =
                    new Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
               DialogDisplayer.getDefault().notify(message);
            }
    }

    /**
     * Afiseaza, ca dialog, notificarea specificata.
     *
     * @param notification notificarea care urmeaza a fi afisata
     */
    private static void notifyAsync(final NotifyDescriptor notification) {
        // Needed because error notices come from the worker thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DialogDisplayer.getDefault().notify(notification);
            }
        });
    }

    /**
     * Clasa interna pentru validarea dialogului de selectie a fisierului PDF
     * pentru verificare.
     */
    private static class VerifyPDFSelectionApprover implements FileChooserBuilder.SelectionApprover {
        
        /**
         * Set through setChooser after the chooser is built. Until then approve() refuses every
         * selection.
         */
        private JFileChooser chooser = null;

        /**
         * Setare obiect JFileChooser utilizat pentru selectarea unui fisier PDF.
         *
         * @param jFileChooser obiect JFileChooser utilizat pentru selectarea unui fisier PDF
         */
        public void setChooser(JFileChooser jFileChooser) {
            chooser = jFileChooser;
        }

        /**
         * Se verifica ca utilizatorul sa fi specificat numele fisierului care urmeaza a fi verificat
         * si ca acesta sa existe.
         *
         * @param fileArray un vector cu fisierele selectate
         * 
         * @return {@code true} daca fisierul selectat exista
         */
        public boolean approve(File[] fileArray) {
            // daca nu avem acces la chooser, nu mai putem valida situatia
            if (chooser == null) {
                return false;
            }

            // The chooser's own selection is checked. The fileArray argument is not used.
            final File fileToVerify = chooser.getSelectedFile();

            // A missing or non-existent file keeps the chooser open after the message is shown.
            if (fileToVerify == null) {
                showMessageDialog(NbBundle.getMessage(VerifyPDFAction.class,
                                                      "VerifyPDFAction.inputFileNotSet"));
                return false;
            } else if (!fileToVerify.exists()) {
                showMessageDialog(NbBundle.getMessage(VerifyPDFAction.class, "VerifyPDFAction.fileNonExistentMessage",
                                                      fileToVerify.getAbsolutePath()));
                return false;
            } else {
                return true;
            }
        }

        /**
         * Afiseaza ca dialog textul specificat.
         *
         * @param messageText textul care urmeaza a fi afisat
         */
        private static void showMessageDialog(String messageText) {
            final Message message = new Message(messageText, Message.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(message);
        }

    }

}
