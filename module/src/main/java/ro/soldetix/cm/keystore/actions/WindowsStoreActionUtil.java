/*
 * Shared helpers for the Windows store actions. checkIfAlreadyOpened finds an open keystore window
 * that shows a given Windows store type. openWinKeyStore loads that store on a background task and
 * opens it in a new KeyStoreTopComponent. Callers call openWinKeyStore only when
 * checkIfAlreadyOpened returns null. The store is loaded with no file and no password, and results
 * and error dialogs are posted to the Swing event thread.
 */
package ro.soldetix.cm.keystore.actions;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.WinKeyStoreDataObject;
import ro.soldetix.guiutil.SplitTopComponent;
import ro.soldetix.guiutil.TaskExecutor;

public class WindowsStoreActionUtil {
    
    private static final Logger logger = Logger.getLogger(WindowsStoreActionUtil.class.getName());
    
    /**
     * Scans the opened components of every window mode and returns the first KeyStoreTopComponent
     * whose data object is a WinKeyStoreDataObject of the given type, or null if there is none.
     * Windows for file keystores never match. The code assumes each such component's top panel is
     * a KeyStorePanel holding a KeyStoreDataObject; otherwise the casts throw ClassCastException.
     */
    public static KeyStoreTopComponent checkIfAlreadyOpened(KeyStoreProvider winKeystoreType) {
        final Set s = WindowManager.getDefault().getModes();
        for(Object o : s) {
            Mode m = (Mode)o;
            final TopComponent[] tcs = WindowManager.getDefault().getOpenedTopComponents(m);
            for(TopComponent tc : tcs) {
                if(tc instanceof KeyStoreTopComponent) {
                    final KeyStoreDataObject dobj =
                            (KeyStoreDataObject)((KeyStorePanel)((KeyStoreTopComponent)tc).getTopPanel()).getDataObject();
                    Object f = null;
                    if(dobj instanceof WinKeyStoreDataObject) {
                        // Store types are compared by reference with ==.
                        if(((WinKeyStoreDataObject)dobj).getKeyStoreType() == winKeystoreType) {
                            return (KeyStoreTopComponent)tc;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns at once, because the load runs in the scheduled task; success and failure are never
     * reported back to the caller.
     */
    public static void openWinKeyStore(final KeyStoreProvider winKeystoreType) {
        // Schedule the keystore listing in a separate thread.
        Runnable task = new Runnable () {
            public void run() {
                try {
                    // Created from the store type alone, with null as the second argument. A null
                    // result shows the invalid password-or-file message.
                    final KeyStore keyStore = KeyStoreTool.createKeyStore(winKeystoreType, null);
                    // open the keystore
                    if(keyStore != null) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // No file or password is passed, because this keystore does not
                                // come from a file.
                                SplitTopComponent topComponent = new KeyStoreTopComponent(null,
                                    keyStore, null);
                                topComponent.open();
                                topComponent.requestActive();
                            }
                        });
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                NotifyDescriptor.Message alertDescriptor = 
                                        new NotifyDescriptor.Message(NbBundle.getMessage(OpenKeyStoreAction.class, "OpenKeyStoreAction.message.passwordOrFileInvalid"), NotifyDescriptor.ERROR_MESSAGE);
                                DialogDisplayer.getDefault().notify(alertDescriptor);
                            }
                        });
                        return;
                    }
                } catch (MissingParameterException ex) {
                    // A missing parameter is logged and shown as an invalid keystore file.
                    logger.log(Level.INFO, ex.getMessage(), ex);
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                NotifyDescriptor.Message alertDescriptor = 
                                        new NotifyDescriptor.Message(NbBundle.getMessage(OpenKeyStoreAction.class, "OpenKeyStoreAction.message.invalidKeyStoreFile"), NotifyDescriptor.ERROR_MESSAGE);
                                DialogDisplayer.getDefault().notify(alertDescriptor);
                            }
                        });

                } catch (IOException ex) {
                    // Any I/O failure shows the password-or-file message first and is logged
                    // afterward.
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                NotifyDescriptor.Message alertDescriptor = 
                                        new NotifyDescriptor.Message(NbBundle.getMessage(OpenKeyStoreAction.class, "OpenKeyStoreAction.message.passwordOrFileInvalid"), NotifyDescriptor.ERROR_MESSAGE);
                                DialogDisplayer.getDefault().notify(alertDescriptor);
                            }
                        });
                    logger.log(Level.INFO, ex.getMessage(), ex);
                } catch (KeyStoreException ex) {
                    // This failure and the three below are only logged at INFO, so the user sees
                    // no dialog for them.
                    logger.log(Level.INFO, ex.getMessage(), ex);
                } catch (NoSuchProviderException ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                } catch (NoSuchAlgorithmException ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                } catch (CertificateException ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                }
            }
        };
        // A new RequestProcessor is created on each call. The task description comes from
        // OpenWindowsRootKeyStoreAction's bundle for both the root store and the user store.
        TaskExecutor.scheduleExecution(new RequestProcessor(OpenKeyStoreAction.class), 
                task, 
                NbBundle.getMessage(OpenWindowsRootKeyStoreAction.class, "OpenWindowsKeyStoreAction.taskDescription"));        
    }

}
