package ro.soldetix.cm.keystore.utils;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CompoundEdit;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.TreeTableView;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.datatransfer.ExTransferable;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.AliasNotFoundException;
import ro.soldetix.crypto.keystore.exceptions.UnsupportedKeyException;
import ro.soldetix.crypto.keystore.exceptions.UserCanceledException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.cm.keystore.CustomCompoundEdit;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.WinKeyStoreDataObject;
import ro.soldetix.cm.keystore.actions.GenerateKeyPairAction;
import ro.soldetix.cm.keystore.nodes.CertificateNode;
import ro.soldetix.cm.keystore.nodes.CertificatesChainItemNode;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.cm.keystore.nodes.KeyStoreNode;
import ro.soldetix.cm.keystore.nodes.PropertiesNotifier;
import ro.soldetix.cm.keystore.nodes.SecretKeyNode;
import ro.soldetix.cm.keystore.nodes.actions.DeleteAction;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.KeyStorePasswordManager;
import ro.soldetix.guiutil.KeyUnlocker;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * This class contains utility methods used by instances of different classes
 * in the project.
 */
public class Utils {
    
    private static final Logger logger = Logger.getLogger(Utils.class.getName());
    public static final String PROVIDER_NAME = "BC";
    
    /**
     * Paste modes of an entry in a keystore.
     */
    public enum PasteMode {
        OVERWRITE,
        OVERWRITE_ALL,
        RENAME,
        RENAME_ALL,
        SKIP,
        SKIP_ALL;
        
        /**
         * Returns <i>true</i> if the paste mode is persistant (used to paste 
         * all the remaining entries), <i>false</i> otherwise.
         * 
         * @return A boolean that discriminates between persistant and non-persistant
         * paste modes.
         */
        public boolean isPersistent() {
            // Persistent modes make the paste loop use the same answer for every later conflict
            // without showing the dialog.
            return this.equals(OVERWRITE_ALL)   ||
                   this.equals(RENAME_ALL)      ||
                   this.equals(SKIP_ALL);
        }
    }
    
    /**
     * Imports an entry (i.e. key pair, trusted certificate, secret key) in the
     * specified <i>destinationKeyStore</i>, from the specified 
     * <i>sourceKeyStore</i>. If the entry needs to be protected with a password,
     * an <code>EntryPasswordRequester</code> object is
     * created, having as a parameter the <i>dropNode</i>'s KeyStore and the
     * <i>dropNode</i> alias.
     * 
     * @param sourceKeyStore <code>KeyStore</code> object owner of the entry.
     * @param destinationKeyStore Destination <code>KeyStore</code> object.
     * @param dropNode <code>AbstractNode</code> object that holds important
     * details related to the entry.
     * @return Value <i>true</i> is returned if entry was successfully imported,
     * <i>false</i> otherwise.
     * @throws ro.soldetix.crypto.keystore.exceptions.UserCanceledException
     * @throws ro.soldetix.crypto.keystore.exceptions.UnsupportedKeyException
     * @throws KeyStoreException
     */
    public static boolean importEntryFromKeystore(final KeyStore sourceKeyStore, final KeyStore destinationKeyStore, 
            AbstractNode dropNode, boolean isEntryPasswordProtected, Utils.PasteMode pasteMode, String[] alias)
            throws UserCanceledException, UnsupportedKeyException, KeyStoreException {
        
        String entryAlias = null;
                 
        try {
            boolean overwrite = false;
            boolean skip = false;
            
            String fingerprint = null;
            
            if (dropNode instanceof EntryNode) {
                entryAlias = ((EntryNode)dropNode).getEntryKey().getAlias();
            } else if (dropNode instanceof CertificatesChainItemNode) {
                Certificate certificate = ((CertificatesChainItemNode)dropNode).getCertificate();
                fingerprint = CertificateUtils.getSha1Fingerprint(certificate);
                entryAlias = ((CertificatesChainItemNode)dropNode).getKeyPairNode().getEntryKey().getAlias();
            }

            // RENAME leaves overwrite false so the import chooses a free alias; SKIP returns at
            // once without importing.
            if (pasteMode.equals(Utils.PasteMode.OVERWRITE) || pasteMode.equals(Utils.PasteMode.OVERWRITE_ALL)) {
                overwrite = true;
            } else if (pasteMode.equals(Utils.PasteMode.RENAME) || pasteMode.equals(Utils.PasteMode.RENAME_ALL)) {
                overwrite = false;
            } else if (pasteMode.equals(Utils.PasteMode.SKIP) || pasteMode.equals(Utils.PasteMode.SKIP_ALL)) {
                skip = true;
            }

            if (skip) {
                return false;
            }

            // Entries without a password are imported directly; for a chain item the fingerprint
            // picks the certificate to import from the chain.
            if (!isEntryPasswordProtected) {
                String imported = KeyStoreTool.copyEntry(sourceKeyStore, destinationKeyStore, 
                                           entryAlias, null, overwrite,
                                           fingerprint);
                if (alias != null && alias.length > 0) {
                    alias[0] = imported;
                }
                return true;
            }
            
            // From here dropNode must be an EntryNode, since the caller passes
            // isEntryPasswordProtected only for entry nodes.
            EntryNode entryNode = (EntryNode)dropNode;

            String sourcePassword = null;

            boolean sourceKeyStoreIsPPT = KeyStoreUtils.supportsEntryPasswords(sourceKeyStore);
            if (sourceKeyStoreIsPPT) {
                /*
                 * If the source keystore keeps a password for each entry,
                 * then ask for the entry password.
                 */
                EntryPasswordRequester passwordRequester = new EntryPasswordRequester(sourceKeyStore, entryAlias);
                sourcePassword = passwordRequester.requestPassword(entryAlias);
            }

            // Continue only when a password was obtained exactly when the source keystore keeps
            // per-entry passwords; a cancelled password request in such a keystore returns false
            // here.
            if (!(sourcePassword != null ^ !sourceKeyStoreIsPPT)) {
                return false;
            }

            // The source icons are refreshed because requesting the password may have unlocked the
            // entry.
            if (dropNode instanceof KeyPairNode) {
                ((KeyPairNode)entryNode).refreshNodesIcons();
            } else if (!(dropNode instanceof CertificateNode)) {
                entryNode.refreshNodeIcon();
            }

            String destinationAlias = entryAlias;

            // Do we support case sensitive aliases?
            if (!KeyStoreUtils.getKeyStoreProvider(destinationKeyStore).supports(KeyStoreFeature.CASE_SENSITIVE_ALIAS)) {
                destinationAlias = destinationAlias.toLowerCase();
            }

            // When not overwriting, use an alias that is not taken in the destination keystore.
            if (!overwrite) {
                destinationAlias = KeyStoreUtils.uniqueAlias(destinationAlias, destinationKeyStore);
            }

            boolean destinationKeyStoreIsPPT = KeyStoreUtils.supportsEntryPasswords(destinationKeyStore);

            // When the source keeps no entry passwords but the destination does, the user must
            // choose a new password for the entry.
            if (sourcePassword == null && destinationKeyStoreIsPPT) {
                sourcePassword = GUIUtil.showChangePasswordDialog(destinationAlias);
            }

            if (sourcePassword == null && destinationKeyStoreIsPPT) {
                return false;
            }

            // DSA keys are refused before import for Windows keystores; the caller reports this
            // with a single warning.
            if (KeyStoreProvider.isKnownName(destinationKeyStore.getType())
                    && KeyStoreUtils.isDsaKeyEntry(entryAlias, sourcePassword, sourceKeyStore)) {
                throw new UnsupportedKeyException("DSA keys are not supported for windows keystores.");
            }            
            
            String importedAlias = KeyStoreTool.copyEntry(sourceKeyStore, destinationKeyStore, 
                                       entryAlias, sourcePassword, overwrite, null);

            // The password is remembered under the imported alias so the entry in the destination
            // counts as unlocked.
            if (destinationKeyStoreIsPPT) {
                KeyStorePasswordManager.addPassword(destinationKeyStore, importedAlias, sourcePassword);
            }

            if (alias != null && alias.length > 0) {
                alias[0] = importedAlias;
            }
            return true;

        } catch (MissingParameterException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) { 
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (UnrecoverableEntryException ex) { 
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (KeyStoreException ex) {
            // An illegal key size is shown to the user and turned into false; a user cancel
            // becomes UserCanceledException and other errors are rethrown.
            if (KeyStoreUtils.isKeySizeError(ex)) {
                logger.log(Level.INFO, ex.getMessage(), ex);
                GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage (Utils.class, "Utils.pasteKeystoreEntries.illegalKeySize", entryAlias, destinationKeyStore.getType(), GUIUtil.getKeystoreIllegalKeySizeMessage()));
                return false;
                
            }
            // Cancel is detected only from the exception message text.
            if (isOperationCanceledByUserException(ex)) {
                throw new UserCanceledException(ex.getMessage(), ex.getCause());
            }
            throw ex;
        } catch (AliasNotFoundException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (UnsupportedOperationException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (CertificateEncodingException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        
        return false;
    }
    
    /**
     * Pastes the entries of the dropped nodes into the destination keystore.
     * The work is done in a background task.
     * 
     * @param dropNodes Nodes to be pasted.
     * @param dragMode Paste action flags.
     * @param destinationKeyStore Destination <code>KeyStore</code>.
     * @param destinationDataObject Destination <code>DataObject</code>.
     * @param destinationPropertiesNotifier Destination <code>PropertiesNotifier</code>.
     * 
     * @return A nonwritable <code>Transferable</code> with no data flavors. This value
     * is returned if cut operation was executed or a <i>null</i> value is 
     * returned if copy operation was executed.
     * @throws IOException
     */
    public static Transferable pasteKeystoreEntries(final Node[] dropNodes, final int dragMode,
                                                    final KeyStore destinationKeyStore,
                                                    final KeyStoreDataObject destinationDataObject,
                                                    final PropertiesNotifier destinationPropertiesNotifier)
            throws IOException {

        final Runnable pasteActivity = new Runnable() {

            @Override
            public void run() {
                boolean entriesPasted = false;
                Utils.OverwriteTask overwriteTask = new Utils.OverwriteTask();
                Utils.PasteMode pasteMode = null;
                PropertiesNotifier sourcePropertiesNotifier = null;
                boolean secretKeyNotSupported = false;
                boolean dsaKeyInWinKeyStore = false;
                boolean winSource, winDestination;
                winDestination = destinationDataObject instanceof WinKeyStoreDataObject;
                winSource = false;
                boolean cutCommandCanceled = false;
                boolean pasteCommandCanceled = false;
                final List keyStoreEntries = new ArrayList();

                if (dropNodes != null) {
                    // Warns when the destination ignores alias case and some dropped aliases would
                    // change when lower-cased.
                    if (!KeyStoreUtils.supportsCaseSensitiveAliases(destinationKeyStore) && 
                        KeyStoreUtils.hasMixedCaseAliases(Utils.getAliases(dropNodes))) {
                        String optionText = NbBundle.getMessage(Utils.class, "PasteKeystoreEntries.caseAliasConversionWarning.continueButtonText");
                        Object[] options = {DialogDescriptor.CANCEL_OPTION, optionText};
                        NotifyDescriptor notifyDescriptor = new NotifyDescriptor(
                                NbBundle.getMessage(Utils.class,"PasteKeystoreEntries.caseConversionRequiredWarning.message"), 
                                NbBundle.getMessage(Utils.class,"PasteKeystoreEntries.caseConversionRequiredWarning.title"), 
                                NotifyDescriptor.OK_CANCEL_OPTION, 
                                NotifyDescriptor.WARNING_MESSAGE, 
                                options, 
                                options[1]);
                        // Only the continue option goes on; cancel or closing the dialog stops the
                        // whole paste.
                        if (DialogDisplayer.getDefault().notify(notifyDescriptor) != optionText) {
                            return;
                        }
                    }
                    DeleteAction.DeleteEdit sourceDeleteEdit = null;
                    DeleteAction.DeleteEdit destinationDeleteEdit = null;

                    final Map importErrors = new HashMap();
                    final Map destInvokeErrors = new HashMap();
                    final Vector sourceEffectedEntries = new Vector();
                    final Vector destinationEffectedEntries = new Vector();

                    CompoundEdit destinationCompoundEdit = new CustomCompoundEdit(destinationDataObject);
                    CompoundEdit pasteCompoundEdit = new CustomCompoundEdit(destinationDataObject);

                    KeyStoreDataObject sourceDataObject = null;

                    for (Node dropNode : dropNodes) {
                    
                        if (!(dropNode instanceof EntryNode) &&
                            !(dropNode instanceof CertificatesChainItemNode)) {
                            continue;
                        }

                        // Bit 4 of dragMode marks a cut; when it is set the source entry is
                        // destroyed after a successful import.
                        if ((dragMode & 4) != 0) {

                            // If the cut operation was performed then do not allow
                            // the paste of the entires in the same keystore they
                            // where cut.
                            EntryNode entryNode = (EntryNode) dropNode;
                            KeyStore sourceKeyStore = entryNode.getEntryKey().getKeyStore();
                            if (sourceKeyStore == destinationKeyStore) {
                                // Notify(inform) the user that the paste operation
                                // can't be performed.
                                NotifyDescriptor.Message msg =
                                        new NotifyDescriptor.Message(
                                        NbBundle.getMessage(Utils.class,
                                        "CutPasteOverwriteDialog.message.text"),
                                        NotifyDescriptor.ERROR_MESSAGE);
                                DialogDisplayer.getDefault().notify(msg);

                                // A cut into the keystore it came from stops the whole loop, not
                                // just this node.
                                break;
                            }
                        }

                        // Secret keys are not supported by every keystore type
                        if (dropNode instanceof SecretKeyNode && !KeyStoreUtils.storeSupportsSecretKeys(destinationKeyStore)) {
                            secretKeyNotSupported = true;
                            continue;
                        }
                    
                        String entryAlias = null;
                        if (dropNode instanceof EntryNode) {
                            entryAlias = ((EntryNode) dropNode).getEntryKey().getAlias();
                        } else if (dropNode instanceof CertificatesChainItemNode) {
                            entryAlias = dropNode.getDisplayName();
                        } 

                        if (winDestination) {
                            try {
                                Certificate certificate = null;
                                if (dropNode instanceof CertificateNode ||
                                    dropNode instanceof KeyPairNode) {
                                    certificate = ((EntryNode) dropNode).getEntryKey().getKeyStore().getCertificate(entryAlias);
                                } else if (dropNode instanceof CertificatesChainItemNode) {
                                    certificate = ((CertificatesChainItemNode) dropNode).getCertificate();
                                }
                                // For a Windows destination, a certificate that is already present
                                // is skipped unless the user agrees to overwrite it; a null
                                // certificate is also skipped.
                                if (!Utils.checkEntryCanBeImported(certificate, destinationKeyStore)) {
                                    continue;
                                }
                            } catch (KeyStoreException ex) {
                            } catch (CertificateEncodingException ex) {
                            }
                        }
                        
                        try {
                            KeyStore sourceKeyStore = null;
                            if (dropNode instanceof EntryNode) {
                                sourceKeyStore = ((EntryNode) dropNode).getEntryKey().getKeyStore();
                            } else if (dropNode instanceof CertificatesChainItemNode) {
                                // A chain item sits two levels below the key pair entry whose
                                // keystore holds it.
                                sourceKeyStore = ((EntryNode) dropNode.getParentNode().getParentNode()).getEntryKey().getKeyStore();
                            }

                            // Trusted certificates and chain items carry no entry password; the
                            // other entry kinds are treated as password protected.
                            boolean passwordProtected = !(dropNode instanceof CertificateNode) &&
                                                         !(dropNode instanceof CertificatesChainItemNode);
                            // A persistent mode (the _ALL variants) chosen earlier is reused for
                            // the remaining nodes without asking again; otherwise the dialog is
                            // shown only for aliases already in the destination.
                            if (pasteMode == null || !pasteMode.isPersistent()) {
                                if (destinationKeyStore.containsAlias(entryAlias)) {
                                    overwriteTask.setAlias(entryAlias);
                                    // Overwriting an entry with itself is not offered when source
                                    // and destination are the same keystore.
                                    if (sourceKeyStore == destinationKeyStore) {
                                        overwriteTask.setOverwriteButtonsEnabled(false);
                                    } else {
                                        overwriteTask.setOverwriteButtonsEnabled(true);
                                    }
                                    // The dialog is shown on the Swing thread while this
                                    // background task waits, so pasteMode is read only after the
                                    // user has answered.
                                    SwingUtilities.invokeAndWait(overwriteTask);
                                    pasteMode = overwriteTask.getSelectedOption();
                                } else {
                                    // A free alias needs no question; RENAME makes
                                    // importEntryFromKeystore pick a unique alias, which here is
                                    // the alias itself.
                                    pasteMode = PasteMode.RENAME;
                                }
                            }

                            if (pasteMode == Utils.PasteMode.OVERWRITE || pasteMode == Utils.PasteMode.OVERWRITE_ALL) {
                                // One delete edit gathers every entry overwritten in the
                                // destination, so that undo can restore their old values and
                                // passwords.
                                if (destinationDeleteEdit == null) {
                                    destinationDeleteEdit = new DeleteAction.DeleteEdit(destinationDataObject, destinationPropertiesNotifier, null);
                                    destinationCompoundEdit.addEdit(destinationDeleteEdit);
                                }
                                if (passwordProtected) {
                                    String password = KeyStorePasswordManager.getPassword(destinationKeyStore, entryAlias);
                                    // The old password is saved before the import replaces the
                                    // entry, because afterwards it can no longer be read.
                                    destinationEffectedEntries.add(new String [] {entryAlias, password});
                                }
                            }

                            String alias[] = new String[1];
                            // The source delete edit is created once, from the parent of the first
                            // cut node; all cut nodes are taken to come from that same keystore.
                            if ((dragMode & 4) != 0 && sourceDeleteEdit == null) {
                                sourceDataObject = ((KeyStoreNode) dropNode.getParentNode()).getFactory().getDataObject();
                                sourcePropertiesNotifier = ((KeyStoreNode) dropNode.getParentNode()).getPropertiesNotifier();
                                winSource = sourceDataObject instanceof WinKeyStoreDataObject;
                                sourceDeleteEdit = new DeleteAction.DeleteEdit(sourceDataObject, sourcePropertiesNotifier, null);
                            }

                            boolean imported = importEntryFromKeystore(sourceKeyStore, destinationKeyStore, (AbstractNode) dropNode, passwordProtected, pasteMode, alias);

                            if (imported) {

                                if ((dragMode & 4) != 0) {
                                    if (passwordProtected) {
                                        // The password is read before destroy() and
                                        // removePassword(), which clear it from the source.
                                        String password = KeyStorePasswordManager.getPassword(sourceKeyStore, entryAlias);
                                        sourceEffectedEntries.add(new String [] {entryAlias, password});
                                    }                               
                                    try {
                                        dropNode.destroy();
                                        KeyStorePasswordManager.removePassword(sourceKeyStore, entryAlias);
                                    } catch (IOException ex) {
                                        logger.log(Level.INFO, ex.getMessage(), ex);
                                        // For a Windows source, a user cancel while removing the
                                        // entry counts as a cancelled cut, not as an error.
                                        if (winSource && Utils.isOperationCanceledByUserException(ex)) {
                                            cutCommandCanceled = true;
                                        } else {
                                            importErrors.put(entryAlias, ex.getMessage());
                                        }
                                    }
                                }

                                // alias[0] is the alias actually used in the destination, which
                                // may differ from entryAlias after renaming or lower-casing.
                                keyStoreEntries.add(alias[0]);

                                String keyPassword = null;
                                if (passwordProtected) {
                                    keyPassword = KeyStorePasswordManager.getPassword(destinationKeyStore, alias[0]);
                                }

                                GenerateKeyPairAction.AddKeyStoreEntryEdit addEntryEdit =
                                        new GenerateKeyPairAction.AddKeyStoreEntryEdit(destinationDataObject, destinationPropertiesNotifier, 
                                                                 alias[0], keyPassword);
                                pasteCompoundEdit.addEdit(addEntryEdit);
                                entriesPasted = true;
                           }
                        } catch (UnsupportedKeyException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                            dsaKeyInWinKeyStore = true;
                        } catch (UserCanceledException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                            if (winDestination) {
                                pasteCommandCanceled = true;
                            }
                        } catch (InterruptedException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                            destInvokeErrors.put(entryAlias, ex.getMessage());
                        } catch (InvocationTargetException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                            destInvokeErrors.put(entryAlias, ex.getMessage());
                        } catch (KeyStoreException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                            destInvokeErrors.put(entryAlias, ex.getMessage());
                        }
                    }

                    boolean sourceDataObjectRefreshed = false;
                    boolean destinationDataObjectRefreshed = false;

                    if (entriesPasted) {
                        if ((dragMode & 4) != 0) {
                            if (sourceDeleteEdit != null) {
                                sourceDataObjectRefreshed = Utils.refreshKeyStore(sourceDataObject, sourcePropertiesNotifier);
                                UndoRedo.Manager undoRedo = (UndoRedo.Manager) sourceDataObject.getLookup().lookup(UndoRedo.class);
                                if (undoRedo != null) {
                                    sourceDeleteEdit.setAliasesPasswords(sourceEffectedEntries);
                                    undoRedo.undoableEditHappened(new UndoableEditEvent(this, sourceDeleteEdit));
                                }
                            }
                        }
                        destinationDataObjectRefreshed = Utils.refreshKeyStore(destinationDataObject, destinationPropertiesNotifier, keyStoreEntries);
                        UndoRedo.Manager undoRedo = (UndoRedo.Manager) destinationDataObject.getLookup().lookup(UndoRedo.class);
                        // The paste edits are closed before they join the compound edit, so one
                        // undo reverts the overwrites and the additions together.
                        pasteCompoundEdit.end();
                        if (undoRedo != null) {
                            if (destinationDeleteEdit != null) {
                                destinationDeleteEdit.setAliasesPasswords(destinationEffectedEntries);
                            }
                            destinationCompoundEdit.addEdit(pasteCompoundEdit);
                            destinationCompoundEdit.end();
                            undoRedo.undoableEditHappened(new UndoableEditEvent(this, destinationCompoundEdit));
                        }
                    }

                    if (secretKeyNotSupported) {
                        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
                                NbBundle.getMessage(Utils.class, "Utils.pasteKeystoreEntries.secretKeyNotSupported"),
                                NotifyDescriptor.WARNING_MESSAGE);
                        DialogDisplayer.getDefault().notify(msg);
                    }

                    if (dsaKeyInWinKeyStore && winDestination) {
                        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
                                NbBundle.getMessage(Utils.class, "PasteKeystoreEntries.dsaKeyInWinKeyStoreError"),
                                NotifyDescriptor.WARNING_MESSAGE);
                        DialogDisplayer.getDefault().notify(msg);
                    }

                    if (!importErrors.isEmpty()) {
                        // Display an error message.
                        showErrorDetails(importErrors, "PasteKeystoreEntries.cutEntryError", "PasteKeystoreEntries.cutEntryErrorDetails");
                        // A Windows source is reloaded after a failed cut so the view matches what
                        // really happened in the keystore.
                        if (!sourceDataObjectRefreshed && winSource) {
                            sourceDataObjectRefreshed = Utils.refreshKeyStore(sourceDataObject, sourcePropertiesNotifier);
                        }
                    }

                    if (!destInvokeErrors.isEmpty()) {
                        // Display an error message.
                        showErrorDetails(destInvokeErrors, "PasteKeystoreEntries.pasteEntryError", "PasteKeystoreEntries.pasteEntryErrorDetails");
                        if (!destinationDataObjectRefreshed && winDestination) {
                            destinationDataObjectRefreshed = Utils.refreshKeyStore(destinationDataObject, destinationPropertiesNotifier, keyStoreEntries);
                        }
                    }

                    if (cutCommandCanceled && !sourceDataObjectRefreshed) {
                        Utils.refreshKeyStore(sourceDataObject, sourcePropertiesNotifier);
                    }

                    if (pasteCommandCanceled && !destinationDataObjectRefreshed) {
                        Utils.refreshKeyStore(destinationDataObject, destinationPropertiesNotifier, keyStoreEntries);
                    }
                }
                // Runs on every path, including the cancelled case-conversion warning, so the
                // overwrite dialog is always disposed.
                keyStoreEntries.clear();
                overwriteTask.dispose();
            }
        };

        TaskExecutor.scheduleExecution(
                /* RequestProcessor */ new RequestProcessor(Utils.class),
                /* Runnable */ pasteActivity,
                /* String */ NbBundle.getMessage(Utils.class,
                                         "PasteKeystoreEntries.taskDescription"));

        // A cut returns ExTransferable.EMPTY and a copy returns null, decided here while the paste
        // itself may still be running in the background task.
        if ((dragMode & 4) != 0) {
            return ExTransferable.EMPTY;
        } else {
            return null;
        }
    }

    /**
     * Check if the nodes array contain an instance of <code>EntryNode</code> or
     * <code>CertificatesChainItemNode</code>.
     * 
     * @param nodes The nodes to be checked if they contain an instance of 
     * <code>EntryNode</code> or <code>CertificatesChainItemNode</code>.
     * @return Returns <i>true</i> if nodes contains DnD entry nodes or 
     * <i>false</i> otherwise.
     */
    public static boolean containsEntryNodes(Node[] nodes) {
        
        if (nodes != null) {
            for (Node node : nodes) {
                if (node instanceof EntryNode || node instanceof CertificatesChainItemNode) {
                    return true;
                }   
            }
        }
        
        return false;
    }
    
    /**
     * Fires the <code>EntryOverwriteDialog</code> in the UI thread.
     */
    private static class OverwriteTask implements Runnable {

        private String alias;
        private Utils.PasteMode selectedOption;
        private EntryOverwriteDialog overwriteDialog;
        private boolean overwriteButtonsEnabled;

        /**
         * Sets the alias that is already used in the paste entry's keystore.
         * 
         * @param alias An alias used in the paste entry's keystore.
         */
        public void setAlias(String alias) {
            this.alias = alias;
        }

        /**
         * Enables or disables overwrite buttons of the
         * <code>EntryOverwriteDialog</code>.
         * @param enable If <i>enable</i> is <i>true</i> then overwrite buttons of
         * the <code>EntryOverwriteDialog</code> are enabled. Otherwise overwrite
         * buttons of the <code>EntryOverwriteDialog</code> are disabled.
         */
        public void setOverwriteButtonsEnabled(boolean enable) {
            overwriteButtonsEnabled = enable;
        }

        /**
         * Creates an instance of EntryOverwriteDialog dialog and represents it
         * on the screen. The <i>selectedOption</i> value is filled with dialog's
         * selected message when it is closed.
         */
        @Override
        public void run() {
            // The dialog is created once and reused for each conflict during one paste, then
            // released by dispose().
            if (overwriteDialog == null) {
                overwriteDialog = new EntryOverwriteDialog();
            }
            overwriteDialog.setAlias(alias);
            overwriteDialog.setOverwriteButtonsEnabled(overwriteButtonsEnabled);
            overwriteDialog.setVisible(true);
            selectedOption = overwriteDialog.getSelectedOption();
        }

        /**
         * Returns the user response on the EntryOverwriteDialog.
         * 
         * @return Constant with the dialog response.
         */
        public Utils.PasteMode getSelectedOption() {
            return selectedOption;
        }

        public void dispose() {
            if (overwriteDialog != null) {
                overwriteDialog.dispose();
            }
        }
    }
    
    /**
     * Looks for the specific child of a <i>keyPairNode</i>. This object should
     * be of instance <i>childClass</i>.  
     *
     * @param keyPairNode A KeyPairNode object that could be the parent of some
     * nodes that are instances of <i>childClass</i>.
     * @param childClass The class of child node to be found.
     * @return The found node.
     */
    public static Node getChildNode(KeyPairNode keyPairNode, Class childClass) {

        if (keyPairNode != null && childClass != null) {

            Children childrenNodes = keyPairNode.getChildren();
            
            if (childrenNodes == null) {
                return null;
            }

            Node[] nodesArray = childrenNodes.getNodes();
            
            if (nodesArray == null) {
                return null;
            }

            Node childNode = null;

            // go through the keyPairNode's children nodes and get the specific node
            for (Node node : nodesArray) {
                // Matches the exact class; subclasses of childClass are not found. Returns the
                // first match or null.
                if (node.getClass() == childClass) {
                    childNode = node;
                    break;
                }
            }
            
            return childNode;
        }

        return null;
    }
    
    /**
     * Returns the Key from the specified <i>keyStore</i> object on the specified
     * alias.
     * 
     * @param keyStore The keyStore that possibly contains the private key on the
     * specified alias.
     * @param keyAlias Who's private key wished to be returned.
     * @param requestPasswordIfNotSpecified Whether the key may be unlocked when
     * no password is known for it.
     * @return The Key on the specified alias, or "null" if any problem occurred.
     */
    public static Key getKey(KeyStore keyStore, String keyAlias, boolean requestPasswordIfNotSpecified) {
    
        Key key = null;
    
        if (keyStore == null || keyAlias == null) {
            return key;
        }
    
        try {
    
            boolean keyStoreIsPPT = KeyStoreUtils.supportsEntryPasswords(keyStore);
            
            if (keyStoreIsPPT) {
                
                String keyPassword = KeyStorePasswordManager.getPassword(keyStore, keyAlias);
    
                // Unlock the key if its password is known or may be requested.
                if ((keyPassword != null) || 
                     (keyPassword == null && requestPasswordIfNotSpecified)) {
                    key = KeyUnlocker.unlock(keyStore, keyAlias);
                }
            } else {
                key = KeyStoreUtils.recoverKey(keyStore, keyAlias);
            }
        } catch (MissingParameterException ex) { }
        
        return key;
    }
    
    /**
     * Returns <i>true</i> if a specific key from a keystore is locked (i.e.
     * the keystore keeps a password for each entry and none is known for the
     * alias), otherwise returns <i>false</i>.
     * 
     * @param keyStore <code>KeyStore</code> object that contains the key.
     * @param keyAlias <code>KeyStore</code> key entry alias.
     * @return Boolean value representing if the entry is locked or not.
     */
    public static boolean isKeyLocked(KeyStore keyStore, String keyAlias) {

        // Initialize the result.
        boolean keyLocked = false;

        if (keyStore == null || keyAlias == null) {
            return keyLocked;
        }

        try {
            boolean keyStoreIsPPT = KeyStoreUtils.supportsEntryPasswords(keyStore);

            if (keyStoreIsPPT) {
                /*
                 * If the keystore keeps a password for each entry, then search
                 * in the KeyStore password table for this entry.
                 */
                String strPassword = KeyStorePasswordManager.getPassword(keyStore, keyAlias);
                // Locked means only that no password is known yet; keystores without entry
                // passwords are never reported locked.
                if (strPassword == null) {
                    keyLocked = true;
                }
            }
        } catch (MissingParameterException ex) {
        }

        return keyLocked;
    }
    
    /**
     * Returns the aliases from the nodes array that contains the aliases of the
     * entries.
     * 
     * @param selectedNodes Nodes from where aliases will be taken.
     * @return Returns a <code>List</code> with <code>String</code> objects that
     * store the aliases of the entries.
     */
    private static List<String> getAliases(Node[] selectedNodes) {
        if (selectedNodes == null) {
            return null;
        }
        // Chain items use their display name as alias, the same as in the paste loop.
        List<String> aliases = new ArrayList();
        for (Node node : selectedNodes) {
            if (node instanceof EntryNode) {
                aliases.add(((EntryNode)node).getEntryKey().getAlias());
            } else if (node instanceof CertificatesChainItemNode) {
                aliases.add(node.getDisplayName());
            }
        }
        return aliases;
    }
    
    /**
     * Show the error message with details on the errors. Displayed message can
     * be displayed using the <code>DialogDisplayer</code>.
     * 
     * @param errors A <code>Map</code> where <i>keys</i> are aliases entries
     * for which errors occured and <i>values</i> are error details.
     * @param errorMsgBoxKey Error message box key.
     * @param errorDetailsKey Error details key. The first parameter of this 
     * message is the list of entry aliases.
     */
    private static void showErrorDetails(Map<String, String> errors, String errorMsgBoxKey, String errorDetailsKey) {
        
        if (errors == null || errorMsgBoxKey == null || errorDetailsKey == null) {
            return;
        }
        
        String keyEntries = "";        
        String errorMsg = null;
        for (Map.Entry<String, String> errorEntry : errors.entrySet()) {
            // Each alias goes on its own line with its trimmed error in brackets, for example "a -
            // (bad key)\n".
            String entryDetails = keyEntries + errorEntry.getKey();

            String aditionalError = errorEntry.getValue();

            if (aditionalError != null) {
                entryDetails += " - (" + aditionalError.trim() + ")";
            }

            keyEntries = entryDetails + "\n";
        }
        
        errorMsg = NbBundle.getMessage(Utils.class, errorMsgBoxKey);
        
        // keyEntries starts as an empty string and is never null, so the details message is always
        // appended.
        if (keyEntries != null) {
            errorMsg += NbBundle.getMessage(Utils.class, errorDetailsKey, keyEntries);
        }
        
        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
                errorMsg,
                NotifyDescriptor.WARNING_MESSAGE);
        DialogDisplayer.getDefault().notify(msg);
    }
    
    /**
     * Reloads a <code>WinKeyStoreDataObject</code> and refreshes its visual 
     * representation.
     * 
     * @param dataObject Windows data object to be reloaded.
     * @param propertiesChangeNotifier A notifier that can be fired when the
     * properties of the window needs to be changed.
     * @return A <i>true</i> value is returned is keystore was successfully
     * reloaded and <i>false</i> otherwise.
     */
    public static boolean reloadWinKeyStore(WinKeyStoreDataObject dataObject, PropertiesNotifier propertiesChangeNotifier) {
        boolean reloaded = false;
        if (dataObject != null && propertiesChangeNotifier != null) {
            KeyStoreProvider keyStoreType = (KeyStoreProvider)dataObject.getKeyStoreType();
            try {
                KeyStore currentKeyStore = dataObject.getKeyStore();
                // A Windows keystore is loaded again from the system instead of being refreshed in
                // place.
                KeyStore newKeyStore = KeyStoreTool.createKeyStore(keyStoreType, null);
                dataObject.setKeyStore(newKeyStore);
                // Known entry passwords move to the new keystore object and the old store is
                // dropped, so unlocked entries stay unlocked.
                KeyStorePasswordManager.copyPasswordStore(currentKeyStore, newKeyStore);
                KeyStorePasswordManager.removePasswordStore(currentKeyStore);
                propertiesChangeNotifier.changed();
                reloaded = true;
            } catch (MissingParameterException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (KeyStoreException ex) { 
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (NoSuchProviderException ex) { 
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (NoSuchAlgorithmException ex) { 
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (CertificateException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (IOException ex) { 
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
        return reloaded;
    }
    
    /**
     * Refreshes (if necessary) a keystore data object and its visual representation.
     * 
     * @param dataObject Keystore data object to be refreshed.
     * @param propertiesChangeNotifier A notifier that can be fired when the
     * properties of the keystore data object needs to be changed.
     * @return A <i>true</i> value is returned is keystore was successfully
     * reloaded and <i>false</i> otherwise.
     */
    public static boolean refreshKeyStore(KeyStoreDataObject dataObject, PropertiesNotifier propertiesChangeNotifier) {
        return refreshKeyStore(dataObject, propertiesChangeNotifier, null);
    }
    
    /**
     * Refreshes (if necessary) a keystore data object and its visual 
     * representation and selects the nodes that are on the specified 
     * <i>selectedEntries</i>. The selection is done later in the UI thread
     * through a <code>SwingUtilities.invokeLater()</code> call.
     * 
     * @param keyStoreDataObject Keystore data object to be refreshed.
     * @param propertiesNotifier A notifier that can be fired when the
     * properties of the keystore data object needs to be changed.
     * @param selectedEntries The entries of the <i>keyStoreDataObject</i> keystore that
     * will be selected in the visual representation of the <i>keyStoreDataObject</i>.
     * @return A <i>true</i> value is returned is keystore was successfully
     * reloaded and <i>false</i> otherwise.
     */
    public static boolean refreshKeyStore(final KeyStoreDataObject keyStoreDataObject,
                                          final PropertiesNotifier propertiesNotifier,
                                          List<String> selectedEntries) {
        if (keyStoreDataObject != null && propertiesNotifier != null) {
            boolean handled = false;
            if (keyStoreDataObject instanceof WinKeyStoreDataObject) {
                if (reloadWinKeyStore((WinKeyStoreDataObject) keyStoreDataObject, propertiesNotifier)) {
                    handled = true;
                } else {
                    GUIUtil.displayWinKeystoreReloadingFailiureError();
                }
            } else {
                propertiesNotifier.changed();
                handled = true;
            }

            final List<String> aliasesToBeSelected;
            if (selectedEntries != null) {
                // The aliases are copied because the caller clears its list after this returns,
                // before the deferred selection runs.
                aliasesToBeSelected = new ArrayList(selectedEntries);
            } else {
                aliasesToBeSelected = null;
            }

            // Selection is deferred to the Swing thread and targets the window active at that
            // moment, not necessarily this data object's window.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (aliasesToBeSelected == null || aliasesToBeSelected.size() <= 0) {
                        return;
                    }

                    try {
                        KeyStore keyStore = keyStoreDataObject.getKeyStore();
                        KeyStoreTopComponent topComponent = (KeyStoreTopComponent) WindowManager.getDefault().getRegistry().getActivated();
                        KeyStorePanel panel = (KeyStorePanel) topComponent.getTopPanel();
                        ExplorerManager explorerManager = panel.getExplorerManager();
                        Node root = explorerManager.getRootContext();
                        boolean caseSensitiveAliases = KeyStoreUtils.getKeyStoreProvider(keyStore).supports(KeyStoreFeature.CASE_SENSITIVE_ALIAS);
                        Node[] nodeArray = root.getChildren().getNodes();

                        Node[] nodes = new Node[aliasesToBeSelected.size()];
                        int selectedEntriesFound = 0;
                        int totalSelectedEntries = aliasesToBeSelected.size();
                        for (Node node : nodeArray) {
                            String nodeDisplayName = "";
                            if (caseSensitiveAliases) {
                                nodeDisplayName = node.getDisplayName();
                            } else {
                                nodeDisplayName = node.getDisplayName().toLowerCase();
                            }
                            
                            // Each alias list entry takes at most one node, and the outer loop
                            // stops once all aliases are matched.
                            for (int i = 0; i < totalSelectedEntries; i++) {
                                String entryAlias = "";
                                if (caseSensitiveAliases) {
                                    entryAlias = aliasesToBeSelected.get(i);
                                } else {
                                    entryAlias = aliasesToBeSelected.get(i).toLowerCase();
                                }

                                if (nodeDisplayName != null &&
                                    nodeDisplayName.equals(entryAlias)) {
                                    if (selectedEntriesFound < totalSelectedEntries) {
                                        nodes[selectedEntriesFound] = node;
                                        selectedEntriesFound++;
                                        // Each node is selected at most once.
                                        break;
                                    }
                                }
                            }

                            if (selectedEntriesFound >= totalSelectedEntries) {
                                break;
                            }
                        }
                        
                        // If not all the entries were found then resize the 
                        // nodes array.
                        if (selectedEntriesFound < totalSelectedEntries) {
                            Node[] newNodesArray = new Node[selectedEntriesFound];
                            System.arraycopy(nodes, 0, newNodesArray, 0, selectedEntriesFound);
                            nodes = newNodesArray;
                        }

                        try {
                            explorerManager.setSelectedNodes(nodes);
                        } catch (PropertyVetoException ex) {
                            logger.log(Level.INFO, ex.getMessage(), ex);
                        }
                    } catch (IndexOutOfBoundsException ex) {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                    } finally {
                        try {
                            aliasesToBeSelected.clear();
                        } catch (UnsupportedOperationException ex) { ; }
                    }
                }
            });
            return handled;
        }
        return false;
    }
    
    /**
     * This method returns a boolean value representing whether the imported
     * certificate can be added to the specific <i>destinationKeyStore</i> or not.
     * If the keystore already holds the certificate, the user is asked whether
     * it should be overwritten.
     * 
     * @param certificateToBeImported Certificate to be imported.
     * @param destinationKeyStore KeyStore to where the certificate will be imported.
     * @return A boolean is returned specifying whether the imported certificate
     * can be added or not; <i>false</i> if either argument is <i>null</i>.
     */
    public static boolean checkEntryCanBeImported(Certificate certificateToBeImported, KeyStore destinationKeyStore)
            throws KeyStoreException, CertificateEncodingException {
        
        // The imported certificate can be added.
        boolean canBeImported = true;
        
        if (certificateToBeImported == null || destinationKeyStore == null) {
            return false;
        }
        
        if (KeyStoreUtils.containsCertificate(certificateToBeImported, destinationKeyStore)) {
            String msg = NbBundle.getMessage(Utils.class, "Utils.checkWinKeyStoreEntryOverwrite.message");
            String msgTitle = NbBundle.getMessage(Utils.class, "Utils.checkWinKeyStoreEntryOverwrite.title");
            canBeImported = GUIUtil.displayYesNoQuestionMessage(msg, msgTitle);
        }
        
        return canBeImported;
    }
    
    /**
     * Returns <i>true</i> if the message of the exception tells that the
     * operation was canceled by the user, <i>false</i> otherwise.
     * 
     * @param ex An exception to be checked.
     * @return <i>true</i> if the operation was canceled by the user
     * or <i>false</i> otherwise.
     */
    public static boolean isOperationCanceledByUserException(Exception ex) {
        // The cancel is recognised by a substring of the message, so a change in the message
        // wording stops the detection.
        if (ex != null && ex.getMessage() != null 
            && ex.getMessage().indexOf("The operation was canceled by the user") != -1) {
            // Operation was canceled by the user. 
            return true;
        }    
        return false;
    }

    /**
     * Checks if the keystore file being opened is already opened in another
     * keystore panel.
     * 
     * @param fileToOpen File to be opened.
     * @return The keystore panel of the <i>fileToOpen</i> keystore file if this
     * keystore file is already opened or <i>null</i> otherwise.
     */
    public static KeyStoreTopComponent checkIfAlreadyOpened(final File fileToOpen) {
        Set opened = WindowManager.getDefault().getRegistry().getOpened();
        Iterator itOpened = opened.iterator();
        while (itOpened.hasNext()) {
            TopComponent openedTopComponent = (TopComponent) itOpened.next();
            if (openedTopComponent instanceof KeyStoreTopComponent) {
                KeyStoreTopComponent openedKeyStoreTopComponent = (KeyStoreTopComponent) openedTopComponent;
                KeyStorePanel keyStorePanel = (KeyStorePanel) openedKeyStoreTopComponent.getTopPanel();
                KeyStoreDataObject keyStoreDataObject = (KeyStoreDataObject) keyStorePanel.getDataObject();
                // Compares absolute paths, so the same file reached by two different paths is not
                // treated as already open.
                if (FileUtil.toFile(keyStoreDataObject.getPrimaryFile()).getAbsolutePath().equals(fileToOpen.getAbsolutePath())) 
                    return openedKeyStoreTopComponent;
            }
        }
        return null;
    }
    
    /**
     * Checks whether the caller is the node comparator of the sorted model of
     * a <code>TreeTableView</code>.
     * @param stackTrace The stack trace to be checked. 
     * @return <i>true</i> if the second stack element is that comparator's
     * <i>compare</i> method, <i>false</i> otherwise.
     */
    public static boolean isTTVNodeSortingWorkaroundNeeded(StackTraceElement[] stackTrace) {
        boolean needed = false;
        if (stackTrace == null || stackTrace.length <= 1) {
            return needed;
        }
        // This check depends on the internal class name of TreeTableView.
        if (stackTrace[1].getMethodName().equals("compare") &&
            stackTrace[1].getClassName().contains("org.openide.explorer.view.TreeTableView$SortedNodeTreeModel")) {
            needed = true;
        }
        return needed;
    }

    /**
     * Collapses all the sub nodes of the specified children in the treeTableView.
     * @param children The children from which the child nodes are collapsed. 
     * @param treeTableView TreeTableView where children nodes should be collapsed. 
     */
    public static void collapseChildren(Children children, TreeTableView treeTableView) {

        if (children == null || children.getNodesCount() == 0) {
            return;
        }
        Enumeration childNodes = children.nodes();
        while (childNodes.hasMoreElements()) {
            Node node = (Node) childNodes.nextElement();
            // Only direct children are collapsed; deeper nodes keep their state.
            if (treeTableView.isExpanded(node)) {
                treeTableView.collapseNode(node);            
            }
        }
    }
}
