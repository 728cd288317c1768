package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSException;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.NotifyDescriptor.Message;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.loaders.DataObject;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.security.signing.jar.JarSigner;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * Action-ul pentru verificarea semnaturilor dintr-un fisier
 * {@code JAR}.
 */
public class VerifyJARAction extends AbstractAction {

    /** Id-ul paginii de ajutor pentru dialogul de selectie a fisierului JAR. */
    private static final String VERIFY_JAR_HELP_ID = "ro.soldetix.cm.signatures.verify.jar";
    /** Calea catre directorul cu fisiere JAR de test - relativa la directorul aplicatiei. */
    private static final String JAR_SAMPLES_DIRECTORY = "doc/samples/jar";

    /** Componenta pentru selectia fisierului JAR. */
    private JFileChooser fileChooser = null;

    /** Keystore-ul activ (folosit optional la verificare). */
    private KeyStore keyStore = null;
    /** Numele keystore-ului activ. */
    private String keyStoreName = null;

    /** 
     * Constructor-ul implicit. Seteaza proprietatile actiunii.
     */
    public VerifyJARAction() {
        // Properties such as name and icon are set by the shared helper, so the action holds no
        // text of its own.
        GUIUtil.initAction(this);
    }

    /**
     * Creeaza un obiect pentru selectia fisierului JAR.
     *
     * @return obiect pentru selectia fisierului {@code JAR}
     */
    private JFileChooser createFileChooser() {
        // Dialog titles and button labels are read through SignJARAction.class, so these keys must
        // stay in the bundle next to that class. The builder is keyed on this class, so the
        // chooser remembers its own last directory apart from other choosers.
        final FileChooserBuilder builder =
                new FileChooserBuilder(VerifyJARAction.class)
                        .setTitle(NbBundle.getMessage(SignJARAction.class,
                                                      "VerifyJARAction.fileChooser.title")).setFilesOnly(true);
        // The approver is registered before the chooser exists. It only gets its chooser through
        // setChooser further down, and until then approve() rejects every selection.
        final VerifyJARSelectionApprover approver = new VerifyJARSelectionApprover();
        builder.setSelectionApprover(approver);
        
        // A missing samples directory must not stop the dialog from opening. The exception is
        // dropped and the chooser starts in its default location.
        try {
            builder.setDefaultWorkingDirectory(
                    ApplicationUtils.getDirectory(JAR_SAMPLES_DIRECTORY));
        } catch (Exception e) {
            // nu setam directorul; continuam fara a genera o eroare
        } 
         
        final JFileChooser chooser = builder.createFileChooser();
        // This must run right after createFileChooser(). Without it approve() sees a null chooser
        // and the dialog can never be confirmed.
        approver.setChooser(chooser);

        // A single file is checked on each run, since approve() and actionPerformed read
        // getSelectedFile() and not the array.
        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText(
                NbBundle.getMessage(SignJARAction.class, 
                                    "VerifyJARAction.fileChooser.approveButtonText"));
        chooser.addChoosableFileFilter(
                new ExtensionsFileFilter(new String[] {
                                             "jar"
                                         }, 
                                         NbBundle.getMessage(SignJARAction.class, 
                                                               "VerifyJARAction.files-filter-JAR.description")));
        return chooser;
    }

    /** 
     * Cauta keystore-ul activ si initializeaza dialogul de selectie a fisierului 
     * {@code JAR}. Daca se selecteaza un fisier,
     * se creeaza un thread pentru validarea semnaturii.<p>
     * La final, se afiseaza dialogul cu rezultatele validarii.
     * 
     * @param e argumentele evenimentului declansator al actiunii
     */
    public void actionPerformed(ActionEvent e) {
        // Without a licensed VERIFY_JAR feature the user only gets a notice. No chooser is built
        // and no task is started.
        if (LicenseFeatureLookup.findFeature(Operation.VERIFY_JAR.getCode()) == null) {
            final Message message =
                    new Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(message);
            return;
        }

        // cautam keystore-ul activ
        loadActiveKeyStore();

        // define dialogul pentru selectia fisierului JAR
        fileChooser = createFileChooser();

        // set help for fileChooser
        HelpCtx.setHelpIDString(fileChooser, VERIFY_JAR_HELP_ID);

        // daca exista un keystore activ, il punem in dialogul
        // pentru selectia fisierului JAR
        final VerifyJARPanel helpPanel =
            new VerifyJARPanel(keyStore, keyStoreName);
        fileChooser.setAccessory(helpPanel);
        GUIUtil.adjustJFileChooserSize(fileChooser);
        
        // This call is modal. It returns only after approve() has accepted a file or the user has
        // cancelled.
        int result =
            fileChooser.showOpenDialog(WindowManager.getDefault()
                                                                        .getMainWindow());
        // sa nu fi apasat cancel pe dialogul pentru selectia fisierului
        // JAR -> avem acele informatii necesare verificarii
        if (result == JFileChooser.APPROVE_OPTION) {
            // The file and the keystore are captured as final locals before the dialog goes away.
            // The background task then reads fixed values and never touches the panel.
            final File selectedJar = fileChooser.getSelectedFile();
            // This is null when the checkbox is unticked, and also when it is ticked but no
            // keystore was loaded and the user chose to go on. Verification then runs without a
            // keystore.
            final KeyStore selectedKeyStore = helpPanel.getUsedKeystore();

            // This runs off the event thread, and everything it shows goes through invokeLater or
            // notifyAsync. Each checked exception gets its own error text, and anything unchecked
            // is not caught here.
            final Runnable verificationTask = new Runnable() {
                    public void run() {
                        try {
                            // validam fisierul JAR
                            final SignatureVerificationResult result =
                                JarSigner.verify(selectedJar, selectedKeyStore);


                            // The results component is built on the worker thread, and only the
                            // modal dialog showing it is posted to the event thread.
                            final VerificationResults verificationResults =
                                new VerificationResults(result);
                            // set help for VerificationResults dialog
                            HelpCtx.setHelpIDString(verificationResults,
                                                    VERIFY_JAR_HELP_ID);
                            // The dialog has a single Close button and no listener, so it only
                            // shows the result.
                            SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        final DialogDescriptor dialog =
                                            new DialogDescriptor(verificationResults,
                                                                 verificationResults.getDialogTitle(),
                                                                 true,
                                                                 new Object[] { DialogDescriptor.CLOSED_OPTION },
                                                                 DialogDescriptor.CLOSED_OPTION,
                                                                 DialogDescriptor.DEFAULT_ALIGN,
                                                                 null, null, false);
                                        DialogDisplayer.getDefault()
                                                       .notify(dialog);
                                    }
                                });
                        } catch (CertificateEncodingException ce) {
                            final Message message =
                                new Message(NbBundle.getMessage(VerifyJARAction.class,
                                                                "VerifyJARAction.certificatesError",
                                                                ce.getMessage()),
                                            Message.ERROR_MESSAGE);
                            notifyAsync(message);
                        } catch (KeyStoreException ke) {
                            final Message message =
                                new Message(NbBundle.getMessage(VerifyJARAction.class,
                                                                "VerifyJARAction.keystoreAccessError",
                                                                ke.getMessage()),
                                            Message.ERROR_MESSAGE);
                            notifyAsync(message);
                        } catch (IOException ioe) {
                            final Message message =
                                new Message(NbBundle.getMessage(VerifyJARAction.class,
                                                                "VerifyJARAction.ioError",
                                                                ioe.getMessage()),
                                            Message.ERROR_MESSAGE);
                            notifyAsync(message);
                        } catch (MissingParameterException cne) {
                            // Unlike the other branches, this message is looked up through
                            // SignJARAction.class and has no detail text.
                            showBundleMessage("VerifyJARAction.missingParameterError");
                        } catch (CertStoreException cse) { 
                            final Message message =
                                    new Message(NbBundle.getMessage(VerifyJARAction.class, 
                                                                      "VerifyJARAction.certificatesError",
                                                                      cse.getMessage()), 
                                                Message.ERROR_MESSAGE);
                            notifyAsync(message);
                        } catch (NoSuchAlgorithmException nsae) {
                            final Message message =
                                    new Message(NbBundle.getMessage(VerifyJARAction.class, 
                                                                      "VerifyJARAction.algorithmError",
                                                                      nsae.getMessage()), 
                                                Message.ERROR_MESSAGE);
                            notifyAsync(message);
                        } catch (NoSuchProviderException nspe) {
                            final Message message =
                                    new Message(NbBundle.getMessage(VerifyJARAction.class, 
                                                                      "VerifyJARAction.providerError",
                                                                      nspe.getMessage()), 
                                                Message.ERROR_MESSAGE);
                            notifyAsync(message);
                        } catch (CMSException cmse) { 
                            final Message message =
                                    new Message(NbBundle.getMessage(VerifyJARAction.class, 
                                                                      "VerifyJARAction.signatureProcessingError",
                                                                      cmse.getMessage()), 
                                                Message.ERROR_MESSAGE);
                            notifyAsync(message);
                        }
                    }
                };

            // Each run gets a new RequestProcessor named after this class, so runs started one
            // after another are not queued behind each other.
            TaskExecutor.scheduleExecution(new RequestProcessor(VerifyJARAction.class), 
                                           verificationTask, 
                                           NbBundle.getMessage(SignJARAction.class, 
                                                                 "VerifyJARAction.taskDescription"));
        }
    }

    /**
     * Cauta keystore-ul activ.
     * Daca exista un keystore activ, va retine mai multe informatii despre
     * acesta in variabilele {@link #keyStore} si {@link #keyStoreName}.
     */
    private void loadActiveKeyStore() {
        // Both fields are cleared first, so a keystore from an earlier run never carries over when
        // the active window is no longer a keystore panel.
        keyStore = null;
        keyStoreName = null;

        final Object tc = GUIUtil.getActiveComponent();
        // Only a KeyStorePanel whose data object is a KeyStoreDataObject supplies a keystore. For
        // any other active component both fields stay null.
        if ((tc != null) && tc instanceof KeyStorePanel) {
            final DataObject dataObject =
                ((KeyStorePanel) tc).getDataObject();
            if (dataObject instanceof KeyStoreDataObject) {
                final KeyStoreDataObject keyStoreDataObject =
                    (KeyStoreDataObject) dataObject;
                keyStore = keyStoreDataObject.getKeyStore();
                keyStoreName = keyStoreDataObject.getName();
            }
        }
    }
    
    /**
     * Afiseaza un mesaj (adaugat la bundle) ca dialog.
     * 
     * @param bundleKey cheia pentru mesajul de afisat
     */
    private void showBundleMessage(final String bundleKey) {
        // Posted to the event thread because this is called from the verification worker.
        SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                   // The key is looked up in the bundle of SignJARAction.class.
                   final Message message =
                       new Message(NbBundle.getMessage(SignJARAction.class, bundleKey), Message.ERROR_MESSAGE);
                   DialogDisplayer.getDefault().notify(message);
               }
        });
    }

    /**
     * Afiseaza ca dialog obiectul grafic specificat.
     * 
     * @param notification dialogul de afisat
     */
    private void notifyAsync(final NotifyDescriptor notification) {
        // Calls from the worker thread are moved onto the event thread before the dialog is shown.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DialogDisplayer.getDefault().notify(notification);
            }
        });
    }

    /** Clasa interna pentru validarea dialogului de selectie a fisierului
     * {@code JAR}.<p>
     * Contine date despre panoul plasat in partea dreapta a dialogului,
     * implicit pentru selectia keystore-ului.
     */
    private class VerifyJARSelectionApprover implements FileChooserBuilder.SelectionApprover {
        /**
         * Referinta catre componenta cu dialogul de selectie a fisierului.
         */
        private JFileChooser chooser = null;
        
        /**
         * Determina componenta cu dialogul de selectie a fisierului JAR 
         * verificat.
         * 
         * @param jFileChooser componenta cu dialogul de selectie a fisierului 
         * JAR verificat
         */
        public void setChooser(JFileChooser jFileChooser) {
            chooser = jFileChooser;
        }

        /** 
         * Se verifica sa fie completata calea catre fisierul {@code JAR}
         * si sa fi selectat ceea ce trebuie in panoul din dreapta dialogului
         * de selectie a fisierului.<p>
         * Daca s-a reusit, se autorizeaza inchiderea dialogului. 
         *
         * @param fileArray vectorul de selectii (fisiere)
         * @return {@code true} daca s-a reusit
         */
        public boolean approve(File[] fileArray) {
            // Until setChooser has run there is no way to read the panel or the file, so the
            // selection is refused.
            if (chooser == null) {
                return false;
            }
                        
            // The accessory is set on the chooser only after the chooser is built. A chooser
            // without a VerifyJARPanel can never be confirmed.
            final JComponent accessory = chooser.getAccessory();
            if ((accessory != null) && accessory instanceof VerifyJARPanel) {
                final VerifyJARPanel verifyJARPanel =
                    (VerifyJARPanel) accessory;

                // The chooser's current selection is used and the fileArray argument is ignored.
                final File jar = chooser.getSelectedFile();
                
                // daca nu exista fisierul JAR, nu avem ce verifica
                if (jar == null) {
                    // Returning false keeps the chooser open after the message so the user can
                    // correct the path.
                    showMessageDialog(NbBundle.getMessage(SignJARAction.class, 
                                                            "VerifyJARAction.inputFileNotSet"));
                    return false;
                } else if (!jar.exists()) {
                    showMessageDialog(NbBundle.getMessage(SignJARAction.class, 
                                                            "VerifyJARAction.fileNonExistentMessage", 
                                                            jar.getAbsolutePath()));
                    return false;
                } else if (verifyJARPanel.isKeystoreCheckBoxSelected() && (verifyJARPanel.getUsedKeystore() == null) && 
                               (!showYesNoQuestion(NbBundle.getMessage(VerifyJARAction.class, 
                                                                    "VerifyJARAction.noKeystoreSelected"), 
                                                                    NbBundle.getMessage(VerifyJARAction.class, 
                                                                                        "VerifyJARAction.noKeystoreSelected.title")))) {
                    // daca e checkbox-ul pentru folosirea keystore-ului selectat
                    // dar nu s-a selectat un keystore, se verifica si continuarea
                    return false;
                } else {
                    // Reached when the file exists and either no keystore is wanted, a keystore is
                    // loaded, or the user chose to go on without one.
                    return true;
                }
            } else {
                // fara panoul de optiuni nu se poate valida selectia
                return false;
            }
        }
        
        /**
         * Afiseaza o casuta de dialog cu textul specificat ca un mesaj.
         * 
         * @param messageText textul de afisat
         */
        private void showMessageDialog(String messageText) {
            final Message message =
                new Message(messageText, Message.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(message);
        }
        
        /**
         * Only an explicit YES counts as consent. NO, closing the dialog or any other result
         * returns false.
         */
        private boolean showYesNoQuestion(String text, String title) {
            NotifyDescriptor.Confirmation msg = 
                new NotifyDescriptor.Confirmation(text, 
                                                  title,
                                                  NotifyDescriptor.YES_NO_OPTION,
                                                  NotifyDescriptor.WARNING_MESSAGE);
            Object ret = DialogDisplayer.getDefault().notify(msg);
            if (ret == NotifyDescriptor.YES_OPTION) {
                return true;
            } else {
                return false;
            }
        } 
    }

}
