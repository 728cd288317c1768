package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSException;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.signing.error.ManifestUpdateException;
import ro.soldetix.signing.error.JarSigningException;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.jarsign.DigestAlgorithm;
import ro.soldetix.jarsign.JarVerifier;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.KeyPairKey;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * This class represents the action of signing a JAR File.
 * The action implemented by this class signs with the key pair of a <code>KeyPairNode</code>.
 *
 */
public class SignJARAction extends AbstractAction {
    /** <code>java.util.logging.Logger</code> used for logging purposes. */
    private final static Logger logger = Logger.getLogger(SignJARAction.class.getName());
    /** The help ID of this action to be used to obtain context related help for the actions backed components. */
    private final static String HELP_ID = "ro.soldetix.cm.signatures.sign.jar";
    /** The directory where the sample JAR files are stored. */
    private final static String SAMPLE_JAR_DIRECTORY = "doc/samples/jar";
    /** The component used to select the JAR file to be signed. */
    private JFileChooser fileChooser = null;
    /** The panel displaying the signature parameters, used as accessory in the <code>fileChooser</code>. */
    private SignJARPanel signPanel = null;
    /** The <code>PrivateKey</code> corresponding to the selected <code>KeyPairNode</code>. */
    private PrivateKey privateKey = null;
    /** The array of <code>Certificate</code>s corresponding to the selected <code>KeyPairNode</code>. */
    private Certificate[] certificateChain = null;
    /** The selected <code>KeyPairNode</code>. */
    private KeyPairNode keyPairNode = null;
    /** Saves the directory selected in the last <code>fileChooser</code> */
    private File lastDirectory;
    /** Listener used to detect the "Browse" button events */
    private ActionListener browseListener;


    /**
     * Creates an instance of this class for the KeyPairNode node in the parameter.
     *
     * @param kpNode the <code>KeyPairNode</code> whose key pair is used for signing
     */
    public SignJARAction(KeyPairNode kpNode) {
        keyPairNode = kpNode;
    }

    /**
     * Creates and initializes the component used to select the file to be signed.
     *
     * @param panel the <code>JPanel</code> used as accessory in the <code>JFileChooser</code>
     *
     * @return the created <code>JFileChooser</code> instance
     */
    private JFileChooser createFileChooser(final SignJARPanel panel) {
        // Create a file chooser
        final FileChooserBuilder builder = new FileChooserBuilder(SignJARAction.class)
                .setTitle(NbBundle.getMessage(SignJARAction.class, "SignJARAction.fileChooser.title"))
                .setFilesOnly(true);
        final SigFileNameValidator validator = new SigFileNameValidator();
        builder.setSelectionApprover(validator); // validation of signature file name field
        try {
            builder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(SAMPLE_JAR_DIRECTORY));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        final JFileChooser chooser = builder.createFileChooser();
        // Plug in the validator
        validator.setChooser(chooser);
        // Set chooser options
        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText(NbBundle.getMessage(SignJARAction.class, "SignJARAction.fileChooser.approveButtonText"));
        chooser.addChoosableFileFilter(new ExtensionsFileFilter(new String[]{"jar"}, NbBundle.getMessage(SignJARAction.class, "SignJARAction.files-filter-JAR.description")));
        // Add the accessory panel
        chooser.setAccessory(panel);
        // Adjust this chooser's size to the screen resolution.
        GUIUtil.adjustJFileChooserSize(chooser);
        // Set the chooser's help ID
        HelpCtx.setHelpIDString(chooser, HELP_ID);

        // Listen to the directory chooser settings
        final FileSavingOptionsPanel savingOptions = panel.getFileSavingOptionsPanel();
        if (savingOptions != null) {
            browseListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0) {
                    if (savingOptions != null) {
                        File newOutputFile = chooser.getCurrentDirectory();
                        if (!newOutputFile.equals(lastDirectory)) {
                            savingOptions.setFileChooserDirectory(chooser.getCurrentDirectory());
                            lastDirectory = newOutputFile;
                        }
                        savingOptions.setFileToBeSigned(chooser.getSelectedFile());
                    }

                }
            };

            savingOptions.getBrowseButton().addActionListener(
                WeakListeners.create(ActionListener.class, browseListener, savingOptions.getBrowseButton()));

        }

        return chooser;
    }
    

    /**
     * Performs the sign action.
     *
     * @param e the event that caused this method to be invoked
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The license check comes first, so nothing touches the key store or the key until the
        // SIGN_JAR feature is granted; a null result from the checker means the feature is absent.
        try {
            if (LicenseFeatureLookup.findFeature(Operation.SIGN_JAR.getCode()) == null) {
                NotifyDescriptor.Message msgDesc =
                        new NotifyDescriptor.Message(
                        NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
                DialogDisplayer.getDefault().notify(msgDesc);
            } else {
                // Check if the KeyStore type is supported for signing JARs
                EntryKey selectedNodeKey = keyPairNode.getEntryKey();
                KeyStore curStore = selectedNodeKey.getKeyStore();
                // A missing key store and an unsupported store type are handled alike: the user
                // only gets a notice, and no signing state is built.
                if (curStore == null || !KeyStoreTypeUtil.isKeyStoreSupportedForAction(
                        SignJARAction.class, curStore.getType())) {
                    KeyStoreTypeUtil.showUnsupportedActionNotice(
                            NbBundle.getMessage(SignJARAction.class, "SignJARAction.actionNotSupported"));
                } else {
                    // Reset the signing state and initialize it for current KeyPairNode instance
                    boolean selectedEntryOnSmartCard =
                            KeyStoreUtils.getKeyStoreProvider(selectedNodeKey.getKeyStore()).
                            supports(KeyStoreFeature.ENTRY_PASSWORD);
                    // Every invocation rebuilds the private key, chain, panel and chooser from the
                    // current node, so nothing is carried over from an earlier entry or an earlier
                    // run.
                    initSigningState(selectedNodeKey, selectedEntryOnSmartCard);
                    // Reading a key from a smart card may change the node's state, so the tree
                    // icons are refreshed after the signing state is initialized.
                    if (selectedEntryOnSmartCard) // update the tree node icons
                    {
                        keyPairNode.refreshNodesIcons();
                    }
                    // Signing was correctly initialized
                    if (fileChooser != null && signPanel != null
                            && privateKey != null
                            && certificateChain != null
                            && certificateChain.length > 0) {
                        // Show the file chooser
                        int returnVal = fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow());
                        // Any answer other than approve leaves the JAR untouched and schedules no
                        // task.
                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            // Sign the JAR File with the selected file as input and selected parameters
                            final File inputJar = fileChooser.getSelectedFile();
                            // With the overwrite option the signed output replaces the input JAR
                            // itself, and no separate output file is asked for.
                            File outputFileTemp = null;
                            // Don't bother to ask if output file exists if the overwrite option was chosen
                            if (signPanel.getFileOverwriteSetting()) {
                                outputFileTemp = inputJar;
                            } else {
                                outputFileTemp = signPanel.getNewSelectedOutputFile();
                            }
                            // The panel values are read here on the event thread and frozen into
                            // finals, so the background task does not read Swing components.
                            final File outputFile = outputFileTemp;
                            final String sigFileName = signPanel.getSigFileName();
                            final DigestAlgorithm digestAlgorithm = signPanel.getSelectedDigestAlgorithm();
                            final boolean addFullManifest = signPanel.getAddFullManifestDigest();
                            final AlgorithmSpec signatureAlgorithm = signPanel.getSelectedSignatureAlgorithm();
                            // The task runs on a RequestProcessor thread, so all notices it raises
                            // are posted back to the event thread through invokeLater.
                            Runnable task = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                    // Make sure the input JAR file was supplied
                                        if (inputJar == null) {
                                            // A null selection is reported through
                                            // MissingParameterException, so it ends up under the
                                            // missing-parameter message.
                                            throw new MissingParameterException(
                                                    "inputJarFile parameter required.");
                                        }
                                        // check the signature file within the Manifest.
                                        // If the JAR was already signed, the "already signed" notice is shown
                                        JarFile jf = null;
                                        SignatureVerificationResult sigCheckResult = null;
                                        try
                                        {
                                            // The JAR is opened with verification on only to learn
                                            // its current signature state; it is closed before
                                            // signing so the signer can read or overwrite the same
                                            // file.
                                            jf = new JarFile(inputJar, true);
                                            sigCheckResult = JarVerifier.verify(jf);
                                        }
                                        finally
                                        {
                                            if(jf != null)
                                                jf.close();
                                        }
                                        // A null check result stops the task with a general error,
                                        // and nothing is signed.
                                        if (sigCheckResult == null) {
                                            showErrorNotice("SignJARAction.signatureFileCheckError.generalError", null);
                                            return;
                                        } else if (sigCheckResult.getStatus() !=
                                                ro.soldetix.csr.SignatureVerificationResult.SignatureStatus.NOT_SIGNED) {
                                            // Any status other than UNSIGNED, including an invalid
                                            // signature, asks for confirmation before signing
                                            // again; answering No ends the task.
                                            if (!showYesNoQuestion(
                                                    NbBundle.getMessage(SignJARAction.class, "SignJARAction.jarAlreadySignedNotice"),
                                                    NbBundle.getMessage(SignJARAction.class, "SignJARAction.jarAlreadySignedNoticeTitle"))) {
                                                return;
                                            }
                                        }

                                        // Sign the selected JAR file
                                        String outputFileName =
                                                ro.soldetix.security.signing.jar.JarSigner.signJar(
                                                inputJar, outputFile.getAbsolutePath(),
                                                privateKey, certificateChain, sigFileName,
                                                digestAlgorithm, signatureAlgorithm,
                                                addFullManifest);
                                        // The reported name is the one returned by the signer,
                                        // which may differ from the requested output path.
                                        showSuccessNotice(NbBundle.getMessage(SignJARAction.class, "SignJARAction.signSuccessful", outputFileName),
                                                NbBundle.getMessage(SignJARAction.class, "SignJARAction.signSuccessfulTitle"));
                                    } catch (CertStoreException ex) {
                                        showErrorNotice("SignJARAction.signatureFileCheckError.certStoreError", ex);
                                    } catch (NoSuchAlgorithmException ex) {
                                        showErrorNotice("SignJARAction.signatureFileCheckError.noSuchAlgError", ex);
                                    } catch (NoSuchProviderException ex) {
                                        showErrorNotice("SignJARAction.signatureFileCheckError.noSuchProvError", ex);
                                    } catch (CMSException ex) {
                                        showErrorNotice("SignJARAction.signatureFileCheckError.cmsError", ex);
                                    } catch (MissingParameterException ex) {
                                        showErrorNotice("SignJARAction.signErrorMissingParameter", ex);
                                    } catch (IOException ex) {
                                        NotifyDescriptor.Message msgDesc =
                                                new NotifyDescriptor.Message(
                                                NbBundle.getMessage(SignJARAction.class, "SignJARAction.signErrorIOError", ex.getMessage()),
                                                NotifyDescriptor.ERROR_MESSAGE);
                                        showNotification(msgDesc, ex);
                                    } catch (SecurityException ex) {
                                        NotifyDescriptor.Message msgDesc =
                                                new NotifyDescriptor.Message(
                                                NbBundle.getMessage(SignJARAction.class, "SignJARAction.signErrorSecurityError", ex.getMessage()),
                                                NotifyDescriptor.ERROR_MESSAGE);
                                        showNotification(msgDesc, ex);
                                    } catch (JarSigningException ex) {
                                        NotifyDescriptor.Message msgDesc =
                                                new NotifyDescriptor.Message(
                                                NbBundle.getMessage(SignJARAction.class, "SignJARAction.generalSignError", ex.getMessage()),
                                                NotifyDescriptor.ERROR_MESSAGE);
                                        showNotification(msgDesc, ex);
                                    } catch (ManifestUpdateException ex) {
                                        showErrorNotice("SignJARAction.manifestParsingError", ex);
                                    }
                                }
                            };

                            // Signing runs off the event thread through TaskExecutor under a
                            // localized task description, so the UI stays responsive.
                            TaskExecutor.scheduleExecution(
                                    new RequestProcessor(SignJARAction.class),
                                    task, NbBundle.getMessage(SignJARAction.class, "SignJARAction.taskDescription"));
                        } // if return value == approve_option
                    }
                }
            }
        } catch (ClassCastException ex) {
            // A ClassCastException here comes from initSigningState when the node key is not a
            // KeyPairKey.
            showNotification(new NotifyDescriptor.Message(
                    NbBundle.getMessage(SignJARAction.class,
                    "SignJARAction.generalSignError", ex.getMessage()),
                    NotifyDescriptor.ERROR_MESSAGE), ex);
        } catch (KeyStoreException ex) {
            showNotification(new NotifyDescriptor.Message(
                    NbBundle.getMessage(SignJARAction.class,
                    "SignJARAction.generalSignError", ex.getMessage()),
                    NotifyDescriptor.ERROR_MESSAGE), ex);
        } catch (NoSuchAlgorithmException ex) {
            showNotification(new NotifyDescriptor.Message(
                    NbBundle.getMessage(SignJARAction.class,
                    "SignJARAction.noSuchAlgorithmException"),
                    NotifyDescriptor.ERROR_MESSAGE), ex);
        } catch (UnrecoverableKeyException ex) {
            showNotification(new NotifyDescriptor.Message(
                    NbBundle.getMessage(SignJARAction.class,
                    "SignJARAction.unrecoverableKeyException"),
                    NotifyDescriptor.ERROR_MESSAGE), ex);
        }
    }

    /**
     * Initializes the action's state, needed for signing a JAR file with the data from the current <code>KeyPair</code>
     *
     * @param eKey the selected <code>KeyPairKey</code>
     * @param selectedEntryOnSmartCard whether the private key is obtained from a smart card
     *
     * @exception <code>ClassCastException</code> if the key in the parameter
     *                is not a <code>KeyPairKey</code>
     */
    private void initSigningState(EntryKey eKey, boolean selectedEntryOnSmartCard)
    throws ClassCastException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Only KeyPairKey entries carry a private key, so any other EntryKey is rejected with a
        // ClassCastException, which actionPerformed reports as a general sign error.
        if (!(eKey instanceof KeyPairKey)) {
            throw new ClassCastException("The selected node is not a KeyPairKey!");
        }
        KeyPairKey  kPKey = (KeyPairKey) eKey;
        // A smart-card key is obtained through the private key node; any other key is read from
        // the key store with a null password.
        if(selectedEntryOnSmartCard)
            this.privateKey = kPKey.getPrivateKeyNodeKey().getPrivateKey(true);
        else
            privateKey = (PrivateKey)kPKey.getKeyStore().getKey(kPKey.getAlias(),null);

        // With no private key the method returns quietly; fileChooser and signPanel then keep
        // their values from any earlier run, but actionPerformed still skips signing because
        // privateKey is null.
        if (privateKey == null) {
            return;
        }
        AlgorithmSpec[] sigAlgorithms = null;
        // The key type decides which signature algorithms the panel offers; a key that is neither
        // DSA nor RSA gets an error notice and no panel or chooser.
        if (privateKey instanceof DSAPrivateKey) {
            // Get the signature algorithms supported by DSA keys
            sigAlgorithms = AlgorithmSpec.getDsaAlgorithms();
        } else if (privateKey instanceof RSAPrivateKey) {
            // Get the signature algorithms supported by RSA keys
            sigAlgorithms = AlgorithmSpec.getRsaAlgorithms();
        } else {
            showErrorNotice("SignJARPanel.invalidPrivateKey", null);
            return;
        }


        DigestAlgorithm[] digestAlgorithms = DigestAlgorithm.values();
        final String alias = eKey.getAlias();
        // Set the parameters displayed by the panel
        certificateChain = eKey.getKeyStore().getCertificateChain(alias);
        signPanel = new SignJARPanel(alias, digestAlgorithms, sigAlgorithms);
        // Create the file chooser
        fileChooser = createFileChooser(signPanel);
    }

    /**
     * Shows an error <code>NotifyDescriptor.Message</code> displaying the message with key <code>messageKey</code>
     */
    private void showErrorNotice(final String messageKey, Exception ex) {
        // The exception is only logged; the user sees just the localized message for messageKey.
        if (ex != null)
            logger.log(Level.INFO, ex.getMessage(), ex);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                NotifyDescriptor.Message msgDesc = new NotifyDescriptor.Message(NbBundle.getMessage(SignJARAction.class, messageKey), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(msgDesc);
            }
        });
    }

    /**
     * Shows a Success <code>NotifyDescriptor.Message</code> containing the message [in the parameter]
     */
    private void showSuccessNotice(final String message, final String title) {
        logger.log(Level.INFO, message);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                NotifyDescriptor msgDesc = new NotifyDescriptor.Message(message, NotifyDescriptor.INFORMATION_MESSAGE);
                msgDesc.setTitle(title);
                DialogDisplayer.getDefault().notify(msgDesc);
            }
        });
    }

    // Shows a Yes/No question notification to the user (and returns the boolean value of the response.)
    protected boolean showYesNoQuestion(String message, String title) {
        // This call blocks until the user answers, and it is invoked from the background signing
        // task, not from the event thread.
        NotifyDescriptor.Confirmation dialog = new NotifyDescriptor.Confirmation(message, title, NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.WARNING_MESSAGE);
        // Closing the dialog without choosing counts as No.
        if (DialogDisplayer.getDefault().notify(dialog) == NotifyDescriptor.YES_OPTION) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a <code>NotifyDescriptor</code> based on the <code>Exception</code> in the parameter
     */
    private void showNotification(final NotifyDescriptor nd, Exception ex) {
        // The descriptor is built by the caller; only the display is moved onto the event thread.
        if (ex != null)
            logger.log(Level.INFO, ex.getMessage(), ex);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                DialogDisplayer.getDefault().notify(nd);
            }
        });
    }


    /**
     * Approves the chooser's selection only if the accessory is a SignJARPanel with a non-empty
     * signature file name; otherwise the dialog stays open.
     */
    private class SigFileNameValidator extends SignatureParametersValidator {

        /**
         * Tests if the input text for signature string exists and is not empty
         *
         * @return true if all tests are passed
         */
        @Override
        protected boolean customValidations() {
            // Before the chooser is plugged in through setChooser, every selection is rejected.
            if (chooser == null) return false;
            JComponent accComponent = chooser.getAccessory();
            if (accComponent == null || !(accComponent instanceof SignJARPanel)) {
                return false;
            }
            String acceptableFileName =
                    ((SignJARPanel) accComponent).getSigFileName();

            // see if the entered string is a valid signature file name
            if (acceptableFileName == null || acceptableFileName.length() == 0) {
                showMessageDialog(NbBundle.getMessage(SignJARAction.class, "SignJARAction.signatureFileName"));
                return false;
            }
            return true;
        }
    }
}
