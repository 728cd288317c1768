/*
 * Lets the user pick one or more keystore files and opens each in its own KeyStoreTopComponent,
 * with a cap on the number opened under a trial license. actionPerformed checks the license and
 * calls chooseAndOpen. chooseAndOpen shows a multi-select chooser built by createFileChooser and
 * calls openKeyStore for each file that is not already open. openKeyStore schedules a background
 * task that asks for the password, loads the keystore, asks again after a wrong password, and
 * posts window creation or error dialogs to the Swing event thread. The static openedCount, raised
 * after each successful load, is compared with maxOpenCount, which is read from a license feature
 * on each trial invocation.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.PasswordDialogPanel;
import ro.soldetix.guiutil.SplitTopComponent;
import ro.soldetix.guiutil.TaskExecutor;
import ro.soldetix.lm.api.LicensingFactory;
import ro.soldetix.lm.common.LicenseFeature;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.common.exceptions.InvalidOptionException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.LicenseStateException;
import ro.soldetix.lm.exceptions.InvalidPasswordException;

public final class OpenKeyStoreAction implements ActionListener {
    
    /**
     * Help ID attached to the chooser, so its help button shows the open-keystore topic.
     */
    private static final String openHelpId = "ro.soldetix.cm.keystore.open";
    
    private static final Logger logger = Logger.getLogger(OpenKeyStoreAction.class.getName());
    
    /**
     * Relative path passed to ApplicationUtils.getDirectory to set the chooser's starting folder;
     * if that lookup throws, the builder's default folder is kept.
     */
    private static final String samplesDirectory = "doc/samples/keystore";
    
    /**
     * Static, so the count is shared by every instance of this action; it only grows, once for
     * each keystore that loads successfully.
     */
    private static int openedCount = 0;
    
    /**
     * Zero means no cap. Only the trial branch sets it, so under any other license it stays zero
     * and chooseAndOpen never stops early.
     */
    private int maxOpenCount = 0;
    
    /**
     * Guards the increment of openedCount, which runs on background task threads.
     */
    private final Object countLock = new Object();
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Only trial licenses are capped; every other license type goes straight to the
            // chooser.
            if(LicensingFactory.getLicenseManager().getLicenseType().isTrial()) {
                // The MAX_OPENED_KEYSTORE feature is preferred and OPEN_KEYSTORE is the fallback;
                // if neither is found, nothing opens and no message is shown.
                LicenseFeature f = LicenseFeatureLookup.findFeature(Operation.MAX_OPENED_KEYSTORE.getCode());
                if(f == null) {
                    f = LicenseFeatureLookup.findFeature(Operation.OPEN_KEYSTORE.getCode());
                }
                if(f != null) {
                    // The feature value must be a decimal integer string. With "3", opening is
                    // allowed while openedCount is 0, 1 or 2, and the limit message appears at 3.
                    // A non-numeric value throws NumberFormatException, which propagates because
                    // no catch clause below covers it.
                    maxOpenCount = Integer.parseInt(f.getValue().toString());
                    if(openedCount < maxOpenCount) {
                        chooseAndOpen();
                    } else {
                        // The cap is passed as the bundle message argument, so the dialog states
                        // the limit.
                        NotifyDescriptor.Message descriptor = new NotifyDescriptor.Message(NbBundle.getMessage(getClass(), "maxOpenedKeystores", maxOpenCount));
                        DialogDisplayer.getDefault().notify(descriptor);
                    }
                }
            } else {
                chooseAndOpen();
            }
        } catch (MissingOptionException ex) {
            // Licensing and I/O failures from the license lookup are only logged at INFO, so the
            // user sees no dialog for them.
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (LicensingException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (InvalidOptionException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (InvalidPasswordException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (LicenseStateException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }
    
    private void chooseAndOpen() {
        // The chooser accepts only files, allows several to be selected, and has a selection
        // approver linked to it.
        JFileChooser jfc = createFileChooser();
        HelpCtx.setHelpIDString(jfc, openHelpId);
        // Modal and parented to the main window; it blocks until the user approves or cancels.
        int answer = jfc.showOpenDialog(WindowManager.getDefault().getMainWindow());
        if(answer == JFileChooser.APPROVE_OPTION) {
            // Each selected file is handled on its own. A file that is already open is only
            // brought to the front and does not count toward the cap.
            final File[] files = jfc.getSelectedFiles();
            if(files != null) {
                for(File file : files) {
                    if(file != null) {
                        // check if KeyStore already opened
                        KeyStoreTopComponent kstc = ro.soldetix.cm.keystore.utils.Utils.checkIfAlreadyOpened(file);
                        // A non-null result is the component that already shows this file.
                        if(kstc == null) {
                            openKeyStore(file);
                            // the limit only applies when a trial license set one
                            if(maxOpenCount > 0 && openedCount >= maxOpenCount) {
                                // Stops the loop once the cap is reached, so the remaining
                                // selected files are skipped without a message.
                                return;
                            }
                        } else {
                            // Activates the existing window instead of opening a second one for
                            // the same file.
                            kstc.requestActive();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns at once, because the password prompt and the load run in the scheduled task; the
     * caller never learns the outcome.
     */
    private void openKeyStore(final File keyStoreFile) {
        // The panel and descriptor are created once and reused on every retry, so the
        // invalid-password state set on the panel appears on the next prompt.
        final PasswordDialogPanel passwdPanel = new PasswordDialogPanel(keyStoreFile.getName());
        final NotifyDescriptor dialogDescriptor = new NotifyDescriptor(passwdPanel,
                                            passwdPanel.getDialogTitle(),
                                            NotifyDescriptor.OK_CANCEL_OPTION,
                                            NotifyDescriptor.PLAIN_MESSAGE,
                                            null,
                                            NotifyDescriptor.OK_OPTION);
        
        // Schedule the keystore loading in a separate thread.
        Runnable task = new Runnable () {
            // Shows the password dialog and tries the load. It repeats only when the user pressed
            // OK and the failure was a wrong password; cancel or any other outcome ends the loop.
            public void run()
                {
                    boolean error;
                    Object answer = null;
                    do
                    {
                        error = false;
                        // Blocks until the dialog closes; any answer other than OK skips the load
                        // and ends the loop.
                        answer = DialogDisplayer.getDefault().notify(dialogDescriptor);
                        if(answer == dialogDescriptor.OK_OPTION)
                        {
                            // The password is kept and handed to the new component together with
                            // the file and the loaded keystore.
                            final String passwdText = passwdPanel.getPassword();
                            try {
                                // A null result is reported as an unknown format; the other
                                // failures are sorted by exception type below.
                                final KeyStore keyStore = KeyStoreTool.openKeyStore(keyStoreFile.getAbsolutePath(), 
                                    passwdText);
                                // open the keystore
                                if(keyStore != null) {
                                    // Component creation and opening are posted to the event
                                    // thread because this code runs on a background thread.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            SplitTopComponent topComponent = 
                                                    new KeyStoreTopComponent(keyStoreFile, keyStore, passwdText);
                                            topComponent.open();
                                            topComponent.requestActive();
                                        }
                                    });
                                    // Counted as soon as window creation is queued, not when the
                                    // window actually opens.
                                    synchronized(countLock) {
                                        openedCount++;
                                    }
                                } else {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            NotifyDescriptor.Message alertDescriptor = 
                                                    new NotifyDescriptor.Message(NbBundle.getMessage(OpenKeyStoreAction.class, "OpenKeyStoreAction.message.keystoreFormatUnknown"), NotifyDescriptor.ERROR_MESSAGE);
                                            DialogDisplayer.getDefault().notify(alertDescriptor);
                                        }
                                    });
                                    // Ends the task; error is still false here, so the loop would
                                    // have ended anyway.
                                    return;
                                }
                            } catch (MissingParameterException ex) {
                                // A missing parameter is shown as an invalid keystore file and
                                // ends the loop.
                                logger.log(Level.INFO, ex.getMessage(), ex);
                                SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            NotifyDescriptor.Message alertDescriptor = 
                                                    new NotifyDescriptor.Message(NbBundle.getMessage(OpenKeyStoreAction.class, "OpenKeyStoreAction.message.invalidKeyStoreFile"), NotifyDescriptor.ERROR_MESSAGE);
                                            DialogDisplayer.getDefault().notify(alertDescriptor);
                                        }
                                    });
                            } catch (IOException ex) {
                                // Only an IOException whose cause is UnrecoverableKeyException
                                // counts as a wrong password; it sets error, so the dialog
                                // reappears marked invalid. Any other IOException shows the
                                // unknown-format message and ends the loop.
                                if(ex.getCause() instanceof UnrecoverableKeyException) {
                                    // password problem
                                    error = true;
                                    passwdPanel.setInvalidPassword();
                                } else {
                                    SwingUtilities.invokeLater(new Runnable() {
                                        public void run() {
                                            NotifyDescriptor.Message alertDescriptor = 
                                                    new NotifyDescriptor.Message(NbBundle.getMessage(OpenKeyStoreAction.class, "OpenKeyStoreAction.message.keystoreFormatUnknown"), NotifyDescriptor.ERROR_MESSAGE);
                                            DialogDisplayer.getDefault().notify(alertDescriptor);
                                        }
                                    });
                                }
                                // Logged in both branches, including on every wrong-password
                                // retry.
                                logger.log(Level.INFO, ex.getMessage(), ex);
                            } catch (KeyStoreExportException ex) {
                                // Shown through GUIUtil with the illegal-key-size message, called
                                // here from the background thread; the loop then ends.
                                logger.log(Level.INFO, ex.getMessage(), ex);
                                // display alert box
                                GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage(OpenKeyStoreAction.class, 
                                        "OpenKeyStoreAction.message.illegalKeySizeError", 
                                        GUIUtil.getKeystoreIllegalKeySizeMessage()));
                            }
                        }
                    } while(answer == dialogDescriptor.OK_OPTION && error == true);
                }
            };
            // A new RequestProcessor named after this class is created on each call, and the
            // localized description labels the task.
            TaskExecutor.scheduleExecution(new RequestProcessor(OpenKeyStoreAction.class), 
                    task, 
                    NbBundle.getMessage(OpenKeyStoreAction.class, "OpenKeyStoreAction.taskDescription"));
    }
    
    /**
     * initialize file chooser used to select keystore files
     * @return JFileChooser
     */
    private JFileChooser createFileChooser() {
        // The approver needs the chooser, which does not exist until the builder runs, so the two
        // are linked at the end through setFileChooser.
        final FileNonExistentApprover approver = new FileNonExistentApprover();
        // The builder is keyed by the class name, which FileChooserBuilder uses to remember the
        // last folder for this chooser.
        final org.openide.filesystems.FileChooserBuilder builder = new org.openide.filesystems.FileChooserBuilder(getClass().getName())
                .setTitle(NbBundle.getMessage(getClass(), "OpenKeyStoreAction.fileChooser.title"))
                .addFileFilter(new ExtensionsFileFilter(new String[]{"ks", "jks", "jce", "p12", "pfx", "bks", "ubr", "keystore"},
                    NbBundle.getMessage(OpenKeyStoreAction.class, "certificate-files-filter.description")))
                .setFilesOnly(true)
                .setSelectionApprover(approver);
        
        try {
            // If the samples folder cannot be resolved, the exception is logged and the chooser
            // keeps its default directory.
            builder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(samplesDirectory));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        final JFileChooser jfc = builder.createFileChooser();
        // Set on the built chooser because chooseAndOpen reads getSelectedFiles.
        jfc.setMultiSelectionEnabled(true);
        approver.setFileChooser(jfc);
        return jfc;
    }
}
