/*
 * Signs a PDF chosen by the user with the private key of one key-pair node, as a Swing action
 * inside the NetBeans platform. actionPerformed runs the steps that need the UI: license check,
 * key store check, entry password, a subfilter list chosen by key type, and a file chooser with a
 * SignPDFPanel accessory. The loading, digest choice and signing then run as a background task.
 * That task reads its options from the panel and calls chooseDigest to pick a digest and
 * reportError to show failures. buildFileChooser links the chooser to the panel's saving options
 * through the lastDirectory and directoryListener fields.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.SignatureException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.core.pdf.exceptions.PdfParsingException;
import ro.soldetix.pdf.signature.DigestAlgorithm;
import ro.soldetix.core.pdf.signing.PdfSigning;
import ro.soldetix.core.pdf.signing.PdfSubFilter;
import ro.soldetix.security.algorithm.error.SignatureOperationException;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.KeyPairKey;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * An action that allows a user to sign a PDF document.
 */
public class SignPDFAction extends AbstractAction {

    /**
     * Every failure passed to reportError is logged here at INFO level before its dialog is shown.
     */
    private static final Logger logger = Logger.getLogger(SignPDFAction.class.getName());
    private static final String SIGN_PDF_HELP_ID = "ro.soldetix.cm.signatures.sign.pdf";
    /**
     * Delay in milliseconds passed to the status-bar message's clear call after a successful
     * signing, so the text stays for 10 seconds.
     */
    private static final int STATUS_CLEAR_DELAY = 10000;
    /**
     * Used only to explain why no digest was found: a document whose header version is below 1.3
     * gets an extra hint in the message.
     */
    private static final float MIN_PDF_VERSION = 1.3f;
    /**
     * Relative directory resolved through ApplicationUtils and offered as the chooser's starting
     * folder. If resolving it throws, the exception is logged and the chooser keeps its default
     * folder.
     */
    private static final String SAMPLES_DIRECTORY = "doc/samples/pdf";
    /**
     * The node whose entry key supplies the key store, the alias and the private key. It is set
     * once by the constructor and read on every action run.
     */
    private KeyPairNode keyPairNode = null;
    /**
     * The chooser folder that was last pushed to the saving-options panel. The browse listener
     * compares against it so that the folder is only pushed again when it has changed.
     */
    private File lastDirectory;
    /**
     * Held in a field because WeakListeners.create keeps only a weak reference to it. Without this
     * strong reference the browse-button listener could be garbage collected while the chooser is
     * still open.
     */
    private ActionListener directoryListener;
    /**
     * Localized labels used as the custom buttons of the retry dialog. The signing loop repeats
     * only while the returned choice equals RETRY_OPTION.
     */
    private static final String RETRY_OPTION = NbBundle.getMessage(SignPDFAction.class,
            "SignPDFAction.dialogOption.retryOption");
    private static final String ABORT_OPTION = NbBundle.getMessage(SignPDFAction.class,
            "SignPDFAction.dialogOption.abortOption");

    public SignPDFAction(KeyPairNode keyPairNode) {
        this.keyPairNode = keyPairNode;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Everything below runs only when the license lookup finds the PDF-signing feature.
        // Otherwise the else branch shows a feature-not-available notice.
        if(LicenseFeatureLookup.findFeature(Operation.SIGN_PDF.getCode()) != null){
            EntryKey entryKey = keyPairNode.getEntryKey();
            KeyStore keyStore = entryKey.getKeyStore();
            // A missing key store, or a store type not allowed for this action class, ends the
            // action with a notice before any password is requested.
            if (keyStore == null || !KeyStoreTypeUtil.isKeyStoreSupportedForAction(
                    SignPDFAction.class, keyStore.getType())) {
                KeyStoreTypeUtil.showUnsupportedActionNotice(
                        NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.actionNotSupported"));
                return;
            }
            String alias = entryKey.getAlias();
            String password = null;
            // An entry password is requested only from providers that support per-entry passwords.
            // For other stores password stays null and that is accepted.
            boolean requiresPassword = KeyStoreUtils.getKeyStoreProvider(keyStore).supports(KeyStoreFeature.ENTRY_PASSWORD);
            if (requiresPassword) {
                EntryPasswordRequester passwordRequester = new EntryPasswordRequester(keyStore, alias);
                password = passwordRequester.requestPassword(alias);
            }
            // Continues only when a password exists exactly as it is needed. Required and given:
            // true ^ false = true, so it goes on. Required but cancelled (null): false ^ false =
            // false, so it returns. Not required: false ^ true = true, so it goes on with a null
            // password.
            if (!(password != null ^ !requiresPassword)) {
                return;
            }

            // Final copy for the background task; it is null when the store needs no entry
            // password.
            final String keyPassword = password;
            if (requiresPassword) {
                //here we know for sure that the password is not null (because of the check above),
                //so the node icons have to be refreshed
                keyPairNode.refreshNodesIcons();
            }
            // The cast relies on a key-pair node's entry key being a KeyPairKey. A null key is
            // reported as an error and stops the action before the chooser opens.
            PrivateKey privateKey = ((KeyPairKey) entryKey).getPrivateKeyNodeKey().getPrivateKey(false);
            PdfSubFilter[] pdfSubFilters = null;
            if (privateKey == null) {
                showMessage(NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.privateKeyError"));
                return;
            }

            // The key type decides which signature subfilters the panel offers. DSA and RSA keys
            // each get their own list, and any other key type is rejected with an error.
            if (privateKey instanceof DSAPrivateKey) {
                pdfSubFilters = PdfSubFilter.getDsaSubFilters();
            } else if (privateKey instanceof RSAPrivateKey) {
                pdfSubFilters = PdfSubFilter.getRsaSubFilters();
            } else {
                showMessage(NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.privateKeyInvalid"));
                return;
            }

            // The panel becomes the chooser's accessory. The background task later reads the
            // signer fields, the subfilter and the output settings from this same instance.
            final SignPDFPanel signPanel = new SignPDFPanel(pdfSubFilters);
            JFileChooser chooser = buildFileChooser(signPanel);
            HelpCtx.setHelpIDString(chooser, SIGN_PDF_HELP_ID);
            // Modal open dialog over the main window. Nothing happens unless the user approves a
            // selection.
            int chooserOption = chooser.showOpenDialog(WindowManager.getDefault().getMainWindow());

            if (chooserOption == JFileChooser.APPROVE_OPTION) {//if the user clicked OK...
                final File pdfFile = chooser.getSelectedFile();
                if (pdfFile != null) {//if a file was selected...

                    // Runs off the event thread through TaskExecutor. Every user interaction
                    // inside it goes through DialogDisplayer, or through invokeLater for the
                    // success dialog.
                    Runnable task = new Runnable() {

                        public void run() {
                            String absolutePath = pdfFile.getAbsolutePath();
                            PDDocument document = null;
                            // Starts as Abort so that the retry loop ends unless a failure dialog
                            // explicitly returns Retry.
                            Object userChoice = ABORT_OPTION;
                            try {
                                // Any load failure shows a message-only dialog and leaves document
                                // null. The check right after this then ends the task.
                                document = PdfSigning.loadDocument(pdfFile);
                            } catch (MissingParameterException cne) {
                                String message = NbBundle.getMessage(SignPDFAction.class,
                                        "SignPDFAction.signError");
                                reportError(cne, message, false);
                            } catch (FileNotFoundException fnfe) {
                                String message = NbBundle.getMessage(SignPDFAction.class,
                                        "SignPDFAction.FileNotFound", pdfFile.getName());
                                reportError(fnfe, message, false);
                            } catch (PdfParsingException pdfParsingException) {
                                String message = NbBundle.getMessage(SignPDFAction.class,
                                        "SignPDFAction.FileParsingException", pdfFile.getName());
                                reportError(pdfParsingException, message, false);
                            }
                            if (document == null) {
                                return;
                            }
                            // An encrypted PDF only produces an information notice; no digest
                            // choice or signing is attempted.
                            if (document.isEncrypted()) {
                                NotifyDescriptor.Message e = new NotifyDescriptor.Message(
                                        NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.encrytedFile"),
                                        NotifyDescriptor.INFORMATION_MESSAGE);
                                DialogDisplayer.getDefault().notify(e);
                            } else {   // if the PDF is not encrypted
                                boolean fileOverwriteSetting = signPanel.getFileOverwriteSetting();
                                String signerName = signPanel.getSignerName();
                                String signerLocation = signPanel.getSignerLocation();
                                String signerReason = signPanel.getSignerReason();
                                PdfSubFilter signatureSubfilter = signPanel.getSignatureSubfilter();
                                List<DigestAlgorithm> digests = null;
                                try {
                                    // A read failure while looking for digests is only logged. It
                                    // ends up in the same no-digests message as an empty result.
                                    digests = PdfSigning.findDigests(pdfFile, signatureSubfilter, privateKey);
                                } catch (IOException ioe) {
                                    logger.log(Level.INFO, ioe.getMessage(), ioe);
                                }
                                // The message includes the document's header version. For example
                                // 1.2 is below MIN_PDF_VERSION, so the lower-version hint is
                                // appended, while 1.3 or higher shows the base message only.
                                if (digests == null || digests.isEmpty()) {
                                    float version = document.getDocument().getVersion();
                                    String message = NbBundle.getMessage(SignPDFAction.class,
                                            "SignPDFAction.noAvailableMessageDigests", Float.toString(version));
                                    if (version < MIN_PDF_VERSION) {
                                        message += NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.lowerVersion");
                                    }
                                    NotifyDescriptor.Message e = new NotifyDescriptor.Message(message,
                                            NotifyDescriptor.INFORMATION_MESSAGE);
                                    DialogDisplayer.getDefault().notify(e);
                                    return;
                                }
                                DigestAlgorithm digestInfo = null;
                                try {
                                    // Returns null when the user cancels the digest dialog. An
                                    // IOException while reading the version is treated the same
                                    // way, so the task ends silently in both cases.
                                    digestInfo = chooseDigest(pdfFile, digests);
                                } catch (IOException ioe) {
                                    // ignored; handled like an aborted digest selection
                                }
                                if (digestInfo == null) {
                                    return;
                                }
                                File outputFile = null;
                                File newSelectedOutputFile = null;
                                //choosing the original file as output means overwriting it
                                newSelectedOutputFile = signPanel.getNewSelectedOutputFile();
                                // If the output chosen in the panel is the source file itself, the
                                // run is forced into overwrite mode even when the panel's
                                // overwrite option is off.
                                if (newSelectedOutputFile != null
                                        && newSelectedOutputFile.getAbsolutePath().equals(pdfFile.getAbsolutePath())) {
                                    fileOverwriteSetting = true;
                                }
                                // In overwrite mode the signature goes to a sibling temporary
                                // file, for example /docs/a.pdf becomes /docs/a.pdf.signed.
                                // Otherwise it goes straight to the output file chosen in the
                                // panel.
                                if (!fileOverwriteSetting) {
                                    newSelectedOutputFile = signPanel.getNewSelectedOutputFile();
                                } else {
                                    newSelectedOutputFile = new File(pdfFile.getAbsolutePath() + ".signed");
                                }
                                // Each pass attempts one signing. Only the IOException handler
                                // offers Retry, so every other failure, success, or declining the
                                // xref warning ends the loop after one pass.
                                do {
                                    outputFile = newSelectedOutputFile;
                                    boolean signed = false;
                                    // Reset on every pass so that a Retry choice from an earlier
                                    // pass cannot repeat a pass that has since succeeded.
                                    userChoice = ABORT_OPTION;
                                    try {
                                        // On the first pass the document loaded above is reused.
                                        // On a retry the finally block has already closed and
                                        // cleared it, so it is loaded again from disk.
                                        if (document == null) {
                                            document = PdfSigning.loadDocument(pdfFile);
                                        }
                                        // PDFs with cross-reference streams are only signed after
                                        // the user confirms. Any answer but Yes returns from the task;
                                        // the finally block below still runs and closes the
                                        // document.
                                        if (PdfSigning.hasXrefStream(document)) {
                                            String message = NbBundle.getMessage(SignPDFAction.class,
                                                    "SignPDFAction.xrefStreamFoundMessage",
                                                    pdfFile.getName());
                                            NotifyDescriptor.Confirmation d = new NotifyDescriptor.Confirmation(
                                                    message,
                                                    NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.dialog.title"),
                                                    NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.WARNING_MESSAGE);
                                            if (!NotifyDescriptor.YES_OPTION.equals(DialogDisplayer.getDefault().notify(d))) {
                                                //user chose not to continue signing the document
                                                return;
                                            }
                                        }
                                        // Signs using the key store entry by alias and the entry
                                        // password, not the PrivateKey object, which served only
                                        // to pick the subfilters and digests.
                                        PdfSigning.sign(document, pdfFile, outputFile, signerName,
                                                signerLocation, signerReason, keyPassword,
                                                keyStore, alias, signatureSubfilter, digestInfo);
                                        // In overwrite mode the signed copy is written next to the
                                        // source as "name.pdf.signed". The source is then deleted
                                        // and the copy renamed to the original path. If the delete
                                        // fails, the source stays and the copy is removed in
                                        // finally. If the rename fails after the delete, only the
                                        // ".signed" copy remains, and finally keeps it because the
                                        // source no longer exists.
                                        if (fileOverwriteSetting) {   // we have to overwrite the file
                                            if (!pdfFile.delete()) {
                                                throw new IOException("could not delete the"
                                                        + pdfFile.getAbsolutePath() + " file!");
                                            }
                                            // absolutePath was captured before the delete, so the
                                            // rename target is the original path of the source.
                                            if (!outputFile.renameTo(new File(absolutePath))) {
                                                throw new IOException("could not rename the"
                                                        + outputFile.getAbsolutePath() + " file!");
                                            }
                                        }
                                        // Set only after any delete and rename have succeeded. The
                                        // cleanup in finally therefore never removes a finished
                                        // output.
                                        signed = true;

                                        // Shows the success text in the status bar with importance
                                        // 1000 and clears it after STATUS_CLEAR_DELAY.
                                        StatusDisplayer.getDefault().setStatusText(
                                                NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.signSuccessful",
                                                pdfFile.getName()), 1000).clear(STATUS_CLEAR_DELAY);
                                        // The success dialog is queued on the event thread, so
                                        // this task returns and closes the document without
                                        // waiting for the user to dismiss it.
                                        SwingUtilities.invokeLater(new Runnable() {

                                            public void run() {
                                                NotifyDescriptor notifyDescriptor =
                                                        new NotifyDescriptor.Message(
                                                        NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.signSuccessful",
                                                        pdfFile.getName()), NotifyDescriptor.INFORMATION_MESSAGE);
                                                notifyDescriptor.setTitle(NbBundle.getMessage(SignPDFAction.class,
                                                        "SignPDFAction.signSuccessfulTitle"));
                                                DialogDisplayer.getDefault().notify(notifyDescriptor);
                                            }
                                        });
                                    } catch (COSVisitorException vce) {
                                        String message = NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.signError");
                                        // Errors other than IOException are shown without Retry.
                                        // The value returned by this dialog is not RETRY_OPTION,
                                        // so the loop ends.
                                        userChoice = reportError(vce, message, false);
                                    } catch (SignatureException se) {
                                        String message = NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.signError");
                                        userChoice = reportError(se, message, false);
                                    } catch (KeyStoreException kse) {
                                        String message = NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.signError");
                                        userChoice = reportError(kse, message, false);
                                    } catch (NoSuchAlgorithmException nsae) {
                                        String message = NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.signError");
                                        userChoice = reportError(nsae, message, false);
                                    } catch (UnrecoverableKeyException uke) {
                                        String message = NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.signError");
                                        userChoice = reportError(uke, message, false);
                                    } catch (SignatureOperationException se) {
                                        String message = NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.signError");
                                        userChoice = reportError(se, message, false);
                                    } catch (PdfParsingException pdfParsingException) {
                                        String message = NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.FileParsingException", pdfFile.getName());
                                        userChoice = reportError(pdfParsingException, message, false);
                                    } catch (IOException ioe) {
                                        String message = NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.IOException", pdfFile.getName());
                                        // Only I/O failures, including a failed delete or rename
                                        // in overwrite mode, offer Retry/Abort. Retry reloads the
                                        // document and runs the whole pass again.
                                        userChoice = reportError(ioe, message, true);
                                    } catch (MissingParameterException cne) {
                                        String message = NbBundle.getMessage(SignPDFAction.class,
                                                "SignPDFAction.signError");
                                        userChoice = reportError(cne, message, false);
                                    } finally {
                                        // The document is closed after every pass whatever the
                                        // outcome. A retry then loads it again from the file
                                        // before signing.
                                        if (document != null) {
                                            try {
                                                document.close();
                                            } catch (IOException closingException) {
                                                logger.log(Level.INFO, closingException.getMessage(), closingException);
                                            }
                                            document = null;
                                        }
                                        // Removes the partial output after a failed pass, but only
                                        // while the source still exists. If the output was never
                                        // written, delete returns false and only a log line
                                        // results.
                                        if (!signed && pdfFile.exists() && !outputFile.delete()) {
                                            logger.log(Level.INFO, "Could not delete output file \"{0}\"",
                                                    outputFile.getAbsolutePath());
                                        }
                                    }
                                } while (userChoice.equals(RETRY_OPTION));
                            }
                        }
                    };
                    // A new RequestProcessor is created for each run, and TaskExecutor schedules
                    // the task under a localized description.
                    TaskExecutor.scheduleExecution(new RequestProcessor(SignPDFAction.class), task,
                            NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.taskDescription"));
                }
            }
        } else {
            // The license notice text comes from the shared license bundle, not from this action's
            // own bundle.
            NotifyDescriptor.Message e = new NotifyDescriptor.Message(NbBundle.getBundle(
                    "ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(e);
        }
    }

    /**
     * This method builds a file chooser with the given parameters.
     *
     *
     * @param panel the accessory component
     * @return a file chooser with the given parameters
     */
    private JFileChooser buildFileChooser(final SignPDFPanel panel) {
        // The approver is created before the chooser but only gets the chooser reference after
        // createFileChooser returns, just below.
        SignatureParametersValidator selectionApprover = new SignatureParametersValidator();
        // Restricts selection to files and routes approval through the validator, so the chooser
        // closes only when that validator accepts.
        FileChooserBuilder fileChooserBuilder = new FileChooserBuilder(SignPDFAction.class).setTitle(NbBundle.getMessage(
                SignPDFAction.class, "SignPDFAction.fileChooser.title")).
                setFilesOnly(true).setSelectionApprover(selectionApprover);
        try {
            fileChooserBuilder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(SAMPLES_DIRECTORY));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        final JFileChooser fileChooser = fileChooserBuilder.createFileChooser();
        selectionApprover.setChooser(fileChooser);
        fileChooser.setMultiSelectionEnabled(false);
        fileChooser.setApproveButtonText(NbBundle.getMessage(SignPDFAction.class,
                "SignPDFAction.fileChooser.approveButtonText"));
        // Adds a filter that shows only files with the pdf extension, under a localized
        // description.
        fileChooser.addChoosableFileFilter(new ExtensionsFileFilter(new String[]{"pdf"}, NbBundle.getMessage(
                SignPDFAction.class, "SignPDFAction.files-filter-PDF.description")));
        fileChooser.setMultiSelectionEnabled(false);
        // The signing options panel sits beside the file list, which lets the browse listener read
        // the chooser's current folder and selection.
        fileChooser.setAccessory(panel);
        GUIUtil.adjustJFileChooserSize(fileChooser);
        // Without a saving-options panel no browse listener is attached, and lastDirectory and
        // directoryListener stay untouched.
        final FileSavingOptionsPanel optionsPanel = panel.getFileSavingOptionsPanel();
        if (optionsPanel != null) {
            directoryListener = new ActionListener() {

                // Called when the panel's browse button fires. It hands the chooser's current
                // folder to the panel only when it differs from lastDirectory. It always hands
                // over the current selection, which may be null.
                public void actionPerformed(ActionEvent evt) {
                    if (optionsPanel != null) {
                        File currentDirectory = fileChooser.getCurrentDirectory();
                        if (!currentDirectory.equals(lastDirectory)) {
                            optionsPanel.setFileChooserDirectory(fileChooser.getCurrentDirectory());
                            lastDirectory = currentDirectory;
                        }
                        optionsPanel.setFileToBeSigned(fileChooser.getSelectedFile());
                    }
                }
            };
            // The weak wrapper detaches itself from the button once directoryListener can be
            // collected. The field keeps the listener reachable for as long as this action object
            // lives.
            optionsPanel.getBrowseButton().addActionListener(WeakListeners.create(
                    ActionListener.class, directoryListener,
                    optionsPanel.getBrowseButton()));
        }
        return fileChooser;
    }

    /**
     * Helper method that displays a message to the user. Also logs the
     * exception.
     *
     * @param exception the exception to log
     * @param message the message to display
     * @param showRetryOptions - if set to true, the dialog box will show
     * retry and abort options
     * @return the option the user selected
     */
    private Object reportError(final Exception exception, String message, boolean showRetryOptions) {
        // Logs the exception with its message at INFO level before any dialog is built.
        logger.log(Level.INFO, exception.getMessage(), exception);
        NotifyDescriptor d = null;
        // The retry variant replaces the OK/Cancel buttons with the two custom options and makes
        // Abort the default. It therefore returns one of those two objects, or another value if
        // the dialog is closed in another way.
        if (showRetryOptions) {
            Object[] option = {RETRY_OPTION, ABORT_OPTION};
            d = new NotifyDescriptor(
                    message,
                    NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.dialog.title"),
                    NotifyDescriptor.OK_CANCEL_OPTION,
                    NotifyDescriptor.ERROR_MESSAGE,
                    option,
                    option[1]);
        } else {
            d = new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE);
        }
        // Returns whatever the dialog displayer reports as the chosen option. The signing loop
        // compares this value with RETRY_OPTION.
        return DialogDisplayer.getDefault().notify(d);
    }

    /**
     * Shows an error dialog without logging. It is used for failures that have no exception, such
     * as a missing or unsupported private key.
     */
    private void showMessage(String message) {
        NotifyDescriptor e = new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(e);
    }

    /**
     * Helper method that allows you to choose a specific digest algorithm to be
     * used when signing the document.
     *
     * @param pdfFile <code>File</code> - the file we want to sign
     * @param digests <code>List</code> - the candidate digests
     * @return <code>DigestInfo</code> - the user selected digest algorithm
     * @throws IOException if the PDF version of the file cannot be read
     */
    private DigestAlgorithm chooseDigest(File pdfFile, List<DigestAlgorithm> digests) throws IOException {
        // Stays null unless the user confirms with OK, so a cancel or a closed dialog makes the
        // caller end the task.
        DigestAlgorithm digestInfo = null;
        //building the GUI:
        JPanel panel = new JPanel();
        HelpCtx.setHelpIDString(panel, SIGN_PDF_HELP_ID);
        panel.setLayout(new BorderLayout());

        JPanel componentsPanel = new JPanel();
        JPanel fileDetailsPanel = new JPanel();
        JLabel nameLabel = new JLabel(NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.digestChooser.nameLabel.text"));
        JLabel nameValueLabel = new JLabel(pdfFile.getName());
        JLabel versionLabel = new JLabel(NbBundle.getMessage(SignPDFAction.class,
                "SignPDFAction.digestChooser.versionLabel.text"));
        // Reads the version from the file again instead of from the loaded document. An
        // IOException here propagates to the caller, which treats it like a cancelled choice.
        JLabel versionValueLabel = new JLabel(String.valueOf(PdfSigning.getPdfVersion(pdfFile)));

        JPanel digestPanel = new JPanel();
        //adding a little html to make sure the text will be wrapped
        String text = NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.digestChooser.digestInfoLabel.text");
        JLabel infoLabel = new JLabel("<html>" + text + "</html>");
        // Offers the candidate digests in list order. DefaultComboBoxModel preselects the first
        // one, so OK without any change returns the first candidate.
        JComboBox digestsComboBox = new JComboBox(new DefaultComboBoxModel(digests.toArray()));
        digestInfo = null;
        //layouts setting - the top panel has a BorderLayout containing componentsPanel; using GridBag
        //layouts, componentsPanel holds two components from top to the bottom: digestPanel and fileDetailsPanel
        componentsPanel.setLayout(new GridBagLayout());
        GridBagConstraints componentsPanelConstraints = null;

        digestPanel.setLayout(new GridBagLayout());

        // Row 0 of the digest panel holds the wrapped explanation text.
        componentsPanelConstraints = new GridBagConstraints();
        componentsPanelConstraints.gridx = 0;
        componentsPanelConstraints.gridy = 0;
        componentsPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        componentsPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
        componentsPanelConstraints.insets = new Insets(5, 5, 5, 5);
        digestPanel.add(infoLabel, componentsPanelConstraints);

        // Row 1 holds the combo box, which gets weightx 1 so that it stretches with the dialog
        // width.
        componentsPanelConstraints = new GridBagConstraints();
        componentsPanelConstraints.gridx = 0;
        componentsPanelConstraints.gridy = 1;
        componentsPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        componentsPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
        componentsPanelConstraints.weightx = 1;
        componentsPanelConstraints.insets = new Insets(5, 5, 5, 5);
        digestPanel.add(digestsComboBox, componentsPanelConstraints);

        // The digest panel fills row 0 of the outer grid and stretches horizontally.
        componentsPanelConstraints = new GridBagConstraints();
        componentsPanelConstraints.gridx = 0;
        componentsPanelConstraints.gridy = 0;
        componentsPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        componentsPanelConstraints.weightx = 1;
        componentsPanel.add(digestPanel, componentsPanelConstraints);

        fileDetailsPanel.setLayout(new GridBagLayout());
        // The file details box shows the file name on its first row and the PDF version on its
        // second row, each as a label and value pair.
        fileDetailsPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(SignPDFAction.class,
                "SignPDFAction.digestChooser.jPanel1.border.title")));

        // The name caption stays at its preferred size. The name value next to it takes the extra
        // width so that long file names have room.
        componentsPanelConstraints = new GridBagConstraints();
        componentsPanelConstraints.gridx = 0;
        componentsPanelConstraints.gridy = 0;
        componentsPanelConstraints.anchor = GridBagConstraints.WEST;
        componentsPanelConstraints.insets = new Insets(5, 5, 2, 5);
        fileDetailsPanel.add(nameLabel, componentsPanelConstraints);

        componentsPanelConstraints = new GridBagConstraints();
        componentsPanelConstraints.gridx = 1;
        componentsPanelConstraints.gridy = 0;
        componentsPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        componentsPanelConstraints.anchor = GridBagConstraints.WEST;
        componentsPanelConstraints.weightx = 1;
        componentsPanelConstraints.insets = new Insets(5, 5, 2, 5);
        fileDetailsPanel.add(nameValueLabel, componentsPanelConstraints);

        // The version caption and value are anchored north-west with smaller top insets, so the
        // second row sits close under the name row.
        componentsPanelConstraints = new GridBagConstraints();
        componentsPanelConstraints.gridx = 0;
        componentsPanelConstraints.gridy = 1;
        componentsPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
        componentsPanelConstraints.insets = new Insets(2, 5, 0, 5);
        fileDetailsPanel.add(versionLabel, componentsPanelConstraints);

        componentsPanelConstraints = new GridBagConstraints();
        componentsPanelConstraints.gridx = 1;
        componentsPanelConstraints.gridy = 1;
        componentsPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
        componentsPanelConstraints.insets = new Insets(2, 5, 0, 5);
        fileDetailsPanel.add(versionValueLabel, componentsPanelConstraints);

        // The details box goes in row 1 of the outer grid, below the digest panel.
        componentsPanelConstraints = new GridBagConstraints();
        componentsPanelConstraints.gridx = 0;
        componentsPanelConstraints.gridy = 1;
        componentsPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        componentsPanelConstraints.weightx = 1;
        componentsPanelConstraints.insets = new Insets(0, 5, 0, 5);
        componentsPanel.add(fileDetailsPanel, componentsPanelConstraints);

        panel.add(componentsPanel, BorderLayout.CENTER);
        String message = NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.digestChooser.message");
        // The panel is passed as the dialog's message and the localized string as its title.
        // Explicit OK and Cancel buttons are given, with OK as the default.
        NotifyDescriptor notifyDescriptor = new NotifyDescriptor(panel, message,
                NotifyDescriptor.DEFAULT_OPTION, NotifyDescriptor.PLAIN_MESSAGE,
                new Object[]{NotifyDescriptor.OK_OPTION, NotifyDescriptor.CANCEL_OPTION}, NotifyDescriptor.OK_OPTION);
        // An identity comparison is enough here because the displayer returns the same option
        // object that was passed in.
        if (DialogDisplayer.getDefault().notify(notifyDescriptor) == NotifyDescriptor.OK_OPTION) {
            digestInfo = (DigestAlgorithm) digestsComboBox.getSelectedItem();
        }
        return digestInfo;
    }

}
