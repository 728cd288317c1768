package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.util.ContextAwareAction;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.windows.TopComponent;

import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.CustomAbstractUndoableEdit;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.WinKeyStoreDataObject;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.PropertiesNotifier;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.KeyStorePasswordManager;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * The <code>DeleteAction</code> class is the action responsible for deleting selected entries when the user choose the
 * "Delete" item from the context menu.
 */
public class DeleteAction extends AbstractAction implements ContextAwareAction, LookupListener {
    /**
     * Resource path of the icon; also stored under "iconBase" so the platform can derive other
     * icon variants from it.
     */
    private String iconPath = "ro/soldetix/cm/keystore/nodes/actions/DeleteAction.png";   //NOI18N
    private List<EntryNode> selectedNodes;
    private static final Logger logger = Logger.getLogger(DeleteAction.class.getName());
    /**
     * Read from the activated window each time the delete task runs; the edit is posted to this
     * manager.
     */
    private UndoRedo.Manager undoRedoManager = null;

    private Lookup context;
    /**
     * Created lazily by init(); stays null until isEnabled() or actionPerformed() is first called.
     */
    Lookup.Result<EntryNode> lkpInfo; // global variable for Lookup management

    /**
     * Creates a new <code>DeleteAction</code> object
     * @param context the lookup in which the selected entry nodes are searched
     */
    private DeleteAction(Lookup context) {
        putValue(Action.NAME, NbBundle.getMessage(DeleteAction.class, "DeleteAction.name"));    //NOI18N
        putValue(SMALL_ICON, ImageUtilities.loadImageIcon(iconPath, false));
        putValue("iconBase", iconPath);   //NOI18N
        this.context = context;
    }

    /**
     * Creates a new <code>DeleteAction</code> object
     */
    public DeleteAction() {
        this(Utilities.actionsGlobalContext());
    }

    /**
     * Initializes the lookup result once and registers this action as a listener on it
     */
    @SuppressWarnings("unchecked")
    private void init() {
        // The lookup result and its listener are set up only once; both isEnabled() and
        // actionPerformed() call this.
        if (lkpInfo != null) {
            return;
        } // Lookup management

        lkpInfo = context.lookupResult(EntryNode.class); //get all EntryNode instances from context

        // listen to selection changes that change the enabled status
        lkpInfo.addLookupListener(WeakListeners.create(LookupListener.class, this, lkpInfo));

        // Computes the enabled state from the current selection before any lookup event arrives;
        // the argument is not read.
        resultChanged( /*not used*/null);  // run properly with no selected nodes

    }


    @Override
    public boolean isEnabled() {
        init();
        return super.isEnabled();
    }

    /**
     * Deletes the current selected entries from the current selected keystore, storing the previous state for
     * enabling Undo.
     * @param e an <code>ActionEvent</code> that triggered the delete operation.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        init();

        // Takes a copy of the selection at invocation time, so later selection changes do not
        // alter the list the background task works on.
        selectedNodes = new ArrayList<EntryNode>(lkpInfo.allInstances());

        // With nothing selected, no dialog is shown and no task is scheduled.
        if (selectedNodes == null || selectedNodes.isEmpty()) { // no nodes are selected, exit
            return;
        } else {
            // The delete runs only when the license check returns a non-null result; otherwise the
            // "feature not available" message is shown and logged.
            if (LicenseFeatureLookup.findFeature(Operation.DELETE_KEYSTORE_ENTRY.getCode()) != null) {
                //Start a new thread for delete execution
                Runnable task = new Runnable() {
                    public void run() {
                        // The window is read when the task runs, not when the action was invoked,
                        // and is cast to KeyStoreTopComponent.
                        TopComponent topComponent = TopComponent.getRegistry().getActivated(); // the current opened keystore
                        KeyStoreTopComponent tc = (KeyStoreTopComponent) topComponent;
                        KeyStorePanel panel = (KeyStorePanel) tc.getTopPanel();
                        undoRedoManager = (UndoRedo.Manager) topComponent.getUndoRedo();

                        // Show the confirmation notifier
                        NotifyDescriptor nd;
                        // One entry is named in the question; for several, only their count is
                        // shown.
                        if (selectedNodes.size() == 1) {
                            nd = new NotifyDescriptor.Confirmation(NbBundle.getMessage(DeleteAction.class, "DeleteAction.confirmNodeDelete",
                                    selectedNodes.get(0).getDisplayName()), NbBundle.getMessage(DeleteAction.class, "DeleteAction.confirmNodeDeleteTitle"), NotifyDescriptor.OK_CANCEL_OPTION);
                        } else {
                            nd = new NotifyDescriptor.Confirmation(NbBundle.getMessage(DeleteAction.class, "DeleteAction.confirmMultipleNodesDelete",
                                    selectedNodes.size()), NbBundle.getMessage(DeleteAction.class, "DeleteAction.confirmNodeDeleteTitle"), NotifyDescriptor.OK_CANCEL_OPTION);
                        }

                        // Any answer other than OK, including closing the dialog, leaves the
                        // keystore unchanged.
                        if (DialogDisplayer.getDefault().notify(nd).equals(NotifyDescriptor.OK_OPTION)) {
                            PropertiesNotifier keyStorePropertiesChangeNotifier = panel.getKeystorePropertiesChangeNotifier(); //notifier used to refresh the GUI after the delete operation

                            boolean deleteOccured = false; //used to determine if there was an entry deleted
                            KeyStore currentKeyStore = ((KeyStoreDataObject) panel.getDataObject()).getKeyStore();
                            //Vector holding each alias and its password (if this is the case)
                            Vector<String[]> aliasPasswords = new Vector<String[]>();

                            // Passwords must be collected before any node is destroyed, because
                            // each successful deletion removes its password. The DeleteEdit built
                            // next also snapshots the keystore in its constructor, so it must
                            // exist before the first destroy().
                            for (EntryNode node : selectedNodes) {
                                String entryAlias = node.getEntryKey().getAlias();
                                String oldPassword = KeyStorePasswordManager.getPassword(currentKeyStore, entryAlias);
                                aliasPasswords.add(new String[]{entryAlias, oldPassword});
                            }

                            //prepare an undo edit
                            DeleteEdit deleteEdit = new DeleteEdit(panel, aliasPasswords);

                            // delete each selected entry from the current opened keystore
                            for (EntryNode node : selectedNodes) {
                                String oldAlias = node.getEntryKey().getAlias();  //get the alias of deleted entry
                                try {
                                    // The password is removed only after destroy() succeeds; a
                                    // failed entry keeps its password.
                                    node.destroy();   //perform the deletion
                                    deleteOccured = true;  //set that a deletion occured

                                    KeyStorePasswordManager.removePassword(currentKeyStore, oldAlias);

                                } catch (IOException ex) {
                                    logger.log(Level.INFO, ex.getMessage(), ex);
                                    // A deletion cancelled by the user is only logged. Any other
                                    // failure shows an error and drops the alias from
                                    // aliasPasswords, so undo does not re-add its password.
                                    if (!Utils.isOperationCanceledByUserException(ex)) {
                                        String errorMsg = NbBundle.getMessage(DeleteAction.class, "DeleteAction.deleteGeneralError", oldAlias);

                                        String exMsg = ex.getMessage();
                                        // Exception details are appended only when the exception
                                        // has a message.
                                        if (exMsg != null) {
                                            errorMsg = errorMsg + NbBundle.getMessage(DeleteAction.class, "DeleteAction.deleteErrorDetails", exMsg);
                                        }

                                        NotifyDescriptor.Message message = new NotifyDescriptor.Message(errorMsg, NotifyDescriptor.ERROR_MESSAGE);
                                        DialogDisplayer.getDefault().notify(message);

                                        for (int i = 0; i < aliasPasswords.size(); i++) {
                                            if (aliasPasswords.get(i)[0].equals(oldAlias)) {
                                                aliasPasswords.remove(i);
                                            }
                                        }
                                    }
                                }
                            }

                            boolean refreshDone = false;  //used to determine if the GUI was refreshed
                            // make the undo edit only if a deletion occured
                            if (deleteOccured) {
                                // A refresh here needs the keystore notifier; without one, only
                                // the Windows branch below can refresh.
                                if (keyStorePropertiesChangeNotifier != null) {
                                    Utils.refreshKeyStore((KeyStoreDataObject) panel.getDataObject(), keyStorePropertiesChangeNotifier);
                                    refreshDone = true;
                                    panel.getTree().requestFocus();  //gives focus to tree

                                }
                                if (deleteEdit.backupKeyStore != null) {
                                    undoRedoManager.undoableEditHappened(new UndoableEditEvent(topComponent, deleteEdit));   //post the edit to be Undo-ed
                                }
                            }


                            //refresh the GUI if it was changed
                            if (panel.getDataObject() instanceof WinKeyStoreDataObject) {
                                if (refreshDone == false) {
                                    Utils.refreshKeyStore((WinKeyStoreDataObject) panel.getDataObject(), panel.getGuiPropertiesChangeNotifier());
                                    panel.getTree().requestFocus();  //gives focus to tree
                                }
                            }

                        }
                    }
                };

                // A new RequestProcessor is created for every invocation, so the confirmation and
                // the deletion run away from the calling thread.
                TaskExecutor.scheduleExecution(new RequestProcessor(DeleteAction.class), task, NbBundle.getMessage(DeleteAction.class, "DeleteAction.taskDescription"));
            } else {
                NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
                DialogDisplayer.getDefault().notify(message);
                logger.log(Level.INFO, NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));

            }
        }
    }

    /**
     * Enables or disables this action depending of node selection
     * @param ev the <code>LookupEvent</code>
     */
    public void resultChanged(LookupEvent ev) {
        // Enabled exactly when the lookup holds at least one EntryNode.
        setEnabled(!lkpInfo.allInstances().isEmpty());
    }

    public Action createContextAwareInstance(Lookup actionContext) {
        // The new instance reuses this action's context; actionContext is not used.
        return new DeleteAction(context);
    }

    /**
     * The <code>DeleteEdit</code> is an undoable edit created after a successful delete.
     * It enables Undo for an previous delete operation and Redo for a previous Undo operation. It's instance
     * contains two keystore objects, one of them representing the previous state of the keystore and the second
     * representing the new state of the keystore.
     */
    public static class DeleteEdit extends CustomAbstractUndoableEdit {
        /**
         * backupKeyStore is the copy taken before the deletion and keyStore is the live instance;
         * undo installs the backup and redo reinstalls keyStore.
         */
        private KeyStoreDataObject dataObject = null;
        private KeyStore backupKeyStore = null;
        private KeyStore keyStore = null;
        private Vector<String[]> aliasPasswords = null;
        PropertiesNotifier propertiesNotifier = null;


        /**
         * Creates a new <code>DeleteEdit</code> object
         * @param panel a keystore panel which contains the tree with the deleted entries
         * @param aliasPasswords a vector with the old password for the entry having deleted an entry.
         */
        public DeleteEdit(KeyStorePanel panel, Vector<String[]> aliasPasswords) {
            this((KeyStoreDataObject) panel.getDataObject(), panel.getKeystorePropertiesChangeNotifier(),
                    aliasPasswords);
        }

        /**
         * Creates a new <code>DeleteEdit</code> object, and stores a backup copy of the current state of the
         * keystore. This copy is restored on undo.
         * @param keystoreDataObject the data object holding the keystore
         * @param panelPropertiesChangedNotifier the notifier used to refresh the GUI after undo and redo
         * @param aliasPasswords the aliases of the deleted entries with their passwords
         */
        public DeleteEdit(KeyStoreDataObject keystoreDataObject,
                PropertiesNotifier panelPropertiesChangedNotifier, Vector<String[]> aliasPasswords) {
            super(keystoreDataObject);
            this.dataObject = keystoreDataObject;
            this.aliasPasswords = aliasPasswords;
            this.keyStore = dataObject.getKeyStore();  //current keystore
            this.propertiesNotifier = panelPropertiesChangedNotifier;

            // The backup is made by serializing the keystore to memory and loading it into a new
            // instance of the same type and provider.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                /*
                 * get the current password of the keystore for opening the
                 * old keystore when performing the backup
                 */
                String currentPassword = keystoreDataObject.getPassword();
                // A null password stays null for both store and load.
                char[] keystorePassArray = null;
                if (currentPassword != null) {
                    // Only the first five characters are used, e.g. "secret123" becomes "secre".
                    // The same array is used to store and to reload, so the round trip stays
                    // consistent.
                    if (currentPassword.length() >= 5) {
                        currentPassword = currentPassword.substring(0, 5);
                    }
                    keystorePassArray = currentPassword.toCharArray();
                }

                /*
                 * Creates the backup of the keystore
                 */
                keyStore.store(baos, keystorePassArray);
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                backupKeyStore = KeyStore.getInstance(keyStore.getType(), keyStore.getProvider());   //old keystore
                backupKeyStore.load(bais, keystorePassArray);
                bais.close();

            } catch (KeyStoreException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (NoSuchAlgorithmException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (CertificateException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (IOException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } finally {
                try {
                    baos.close();
                } catch (IOException ex) {
                    logger.log(Level.INFO, ex.getMessage(), ex);
                }
            }
        }

        /**
         * Performs an undo request for an deleted entry of a keystore.
         * @throws javax.swing.undo.CannotUndoException
         */
        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            try {
                //give to the data object the old keystore
                if (backupKeyStore != null) {
                    // The current instance is read again here; it becomes the keystore that redo
                    // restores.
                    keyStore = dataObject.getKeyStore();

                    dataObject.setKeyStore(backupKeyStore);

                    // The password store is moved from the current keystore to the backup before
                    // the deleted aliases' passwords are added back to it.
                    KeyStorePasswordManager.copyPasswordStore(keyStore, backupKeyStore);
                    KeyStorePasswordManager.removePasswordStore(keyStore);
                    if (aliasPasswords != null) {
                        for (int i = 0; i < aliasPasswords.size(); i++) {
                            KeyStorePasswordManager.addPassword(backupKeyStore, aliasPasswords.get(i)[0], aliasPasswords.get(i)[1]);
                        }
                    }
                }

            } catch (Exception ex) {
                // Any failure is only logged; the GUI refresh below still runs.
                logger.log(Level.INFO, ex.getMessage(), ex);
            }

            //refresh the tree if needed
            propertiesNotifier.changed();
        }

        /**
         * Performs a redo request for an undone delete entry operation of a keystore.
         * @throws javax.swing.undo.CannotRedoException
         */
        @Override
        public void redo() throws CannotRedoException {
            super.redo();

            try {
                //give to the data object the changed keystore
                if ((backupKeyStore != null) && (keyStore != null)) {
                    dataObject.setKeyStore(keyStore);

                    // The password store is moved back to the live keystore, and then the backup's
                    // store is dropped.
                    KeyStorePasswordManager.copyPasswordStore(backupKeyStore, keyStore);

                    KeyStorePasswordManager.removePasswordStore(backupKeyStore);


                    if (aliasPasswords != null) {
                        for (int i = 0; i < aliasPasswords.size(); i++) {
                            // A password that was null when the deletion happened is filled in
                            // from the restored store before it is removed, so a later undo can
                            // add it back.
                            if (aliasPasswords.get(i)[1] == null) {
                                if (KeyStorePasswordManager.getPassword(keyStore, aliasPasswords.get(i)[0]) != null) {
                                    aliasPasswords.get(i)[1] = KeyStorePasswordManager.getPassword(keyStore, aliasPasswords.get(i)[0]);
                                }
                            }
                            KeyStorePasswordManager.removePassword(keyStore, aliasPasswords.get(i)[0]);
                        }
                    }

                }
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }

            //refresh the tree if needed
            propertiesNotifier.changed();

        }

        /**
         * Gets the name of this undo / redo operation
         * @return the name of this undoable edit operation
         */
        @Override
        public String getPresentationName() {
            return "Delete Entry"; //TODO support l10n here
        }

        /**
         *Sets the vector with old passwords for each entry
         *@param aliasPasswords the vector with old passwords for each entry
         **/
        public void setAliasesPasswords(Vector<String[]> aliasPasswords) {
            // Replaces the list that undo and redo use to restore and remove passwords.
            this.aliasPasswords = aliasPasswords;
        }
    }
}
