/*
 * Renames one keystore entry and records the rename as an undoable edit of the active keystore
 * window. actionPerformed checks the license feature and the selection, then changeAlias checks
 * the store type, asks for the entry password when one is needed, and asks for the new alias.
 * RenameEdit does the rename through KeyStoreTool and moves the remembered password in
 * KeyStorePasswordManager. After the first rename the view is refreshed and the edit goes to the
 * window's undo manager. Undo and redo call the same rename method with the two aliases swapped.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.AliasAlreadyExistsException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.CustomAbstractUndoableEdit;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.PropertiesNotifier;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.KeyStorePasswordManager;

/**
 * Gives the selected entry a new alias. Registered in the layer folder "Actions/EntryNode", which
 * every entry node appends to its popup menu.
 */
public class ChangeAliasAction extends AbstractAction {

    private static final Logger logger = Logger.getLogger(ChangeAliasAction.class.getName());

    public ChangeAliasAction() {
        GUIUtil.initAction(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The action runs only when the license lookup finds the rename feature; otherwise a
        // notice from the license bundle is shown and the keystore is not touched.
        if (LicenseFeatureLookup.findFeature(Operation.CHANGE_KEYSTORE_ALIAS.getCode()) != null) {
            // The selection comes from the global registry of activated nodes, not from the event
            // source.
            Node[] nodes = TopComponent.getRegistry().getActivatedNodes();
            // Only a single selected entry is renamed.
            if (nodes.length == 1 && nodes[0] instanceof EntryNode) {
                changeAlias((EntryNode) nodes[0]);
            }
        } else {
            NotifyDescriptor.Message message = new NotifyDescriptor.Message(
                    NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(message);
        }
    }

    /**
     * Asks for the new alias and renames the entry of the node in the active keystore window.
     */
    void changeAlias(EntryNode node) {
        EntryKey entryKey = node.getEntryKey();
        KeyStore keyStore = entryKey.getKeyStore();
        // A null keystore, or a store type not allowed for this action, ends it with a notice
        // before any dialog is shown.
        if (keyStore == null || !KeyStoreTypeUtil.isKeyStoreSupportedForAction(ChangeAliasAction.class, keyStore.getType())) {
            KeyStoreTypeUtil.showUnsupportedActionNotice(NbBundle.getMessage(ChangeAliasAction.class, "ChangeAliasAction.actionNotSupported"));
            return;
        }
        // Taken before any dialog, so the error message can name the entry even when the rename
        // fails.
        String oldAlias = entryKey.getAlias();
        try {
            // A key entry of a store with entry passwords is moved with its password; a
            // cancelled password request ends the action.
            String password = null;
            if (keyStore.isKeyEntry(oldAlias) && KeyStoreUtils.getKeyStoreProvider(keyStore).supports(KeyStoreFeature.ENTRY_PASSWORD)) {
                password = new EntryPasswordRequester(keyStore, oldAlias).requestPassword(oldAlias);
                if (password == null) {
                    return;
                }
            }

            // The dialog gets the keystore and the alias-exists text; null means cancelled, and an
            // unchanged alias is treated the same way, so nothing is renamed or recorded.
            String newAlias = GUIUtil.showChangeAliasDialog(oldAlias, keyStore,
                    NbBundle.getMessage(ChangeAliasAction.class, "ChangeAliasAction.aliasExistsError"));
            if (newAlias == null || newAlias.equals(oldAlias)) {
                return;
            }

            // The casts expect the active window to be a keystore window; any other window makes
            // them throw, and the general catch below shows the rename error.
            TopComponent activated = TopComponent.getRegistry().getActivated();
            KeyStorePanel panel = (KeyStorePanel) ((KeyStoreTopComponent) activated).getTopPanel();
            RenameEdit edit = new RenameEdit((KeyStoreDataObject) panel.getDataObject(), panel.getKeystorePropertiesChangeNotifier(),
                    oldAlias, newAlias, password);
            // The rename runs before the edit is registered, so a failed rename leaves no undo
            // entry behind.
            edit.rename(oldAlias, newAlias);

            // The refresh gets a one-element list holding the new alias.
            List<String> selectedEntries = new ArrayList<String>();
            selectedEntries.add(newAlias);
            Utils.refreshKeyStore((KeyStoreDataObject) panel.getDataObject(), panel.getKeystorePropertiesChangeNotifier(), selectedEntries);
            ((UndoRedo.Manager) activated.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(activated, edit));
        } catch (AliasAlreadyExistsException ex) {
            // The new alias is taken by another entry, which is never replaced by a rename.
            logger.log(Level.INFO, ex.getMessage(), ex);
            showError(NbBundle.getMessage(ChangeAliasAction.class, "ChangeAliasAction.aliasExistsError"));
        } catch (Exception ex) {
            // Any other failure, including a failed rename or refresh, is logged and reported with
            // the old alias.
            logger.log(Level.INFO, ex.getMessage(), ex);
            showError(NbBundle.getMessage(ChangeAliasAction.class, "ChangeAliasAction.renameError", oldAlias));
        }
    }

    private void showError(String text) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(text, NotifyDescriptor.ERROR_MESSAGE));
    }

    /**
     * Renames the entry back on undo and again on redo; the remembered entry password follows the
     * alias.
     */
    static class RenameEdit extends CustomAbstractUndoableEdit {

        /**
         * Told after each undo and redo; after the first rename, changeAlias refreshes the view
         * itself.
         */
        private final PropertiesNotifier propertiesNotifier;
        private final String oldAlias;
        private final String newAlias;
        /**
         * Null when the entry is not a key entry or the store has no entry passwords; then no
         * password is stored under the new alias.
         */
        private final String password;

        RenameEdit(KeyStoreDataObject dataObject, PropertiesNotifier propertiesNotifier, String oldAlias, String newAlias, String password) {
            super(dataObject);
            this.propertiesNotifier = propertiesNotifier;
            this.oldAlias = oldAlias;
            this.newAlias = newAlias;
            this.password = password;
        }

        /**
         * Works in both directions: the first rename and redo pass (old, new), undo passes (new,
         * old). The password remembered under the source alias is removed, then added again under
         * the target. Example: renaming "a" to "b" with password p leaves p remembered for "b"
         * only.
         */
        void rename(String from, String to) throws Exception {
            KeyStore keyStore = dataObject.getKeyStore();
            KeyStoreTool.renameEntry(keyStore, from, to, password);
            KeyStorePasswordManager.removePassword(keyStore, from);
            if (password != null) {
                KeyStorePasswordManager.addPassword(keyStore, to, password);
            }
        }

        @Override
        public void undo() throws CannotUndoException {
            // super.undo runs first, so if it throws, the keystore is left as it was.
            super.undo();
            try {
                // A failed rename is only logged; the notifier is still told below.
                rename(newAlias, oldAlias);
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
            propertiesNotifier.changed();
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            try {
                rename(oldAlias, newAlias);
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
            propertiesNotifier.changed();
        }

        @Override
        public String getPresentationName() {
            // This text names the edit in the window's undo and redo items.
            return NbBundle.getMessage(ChangeAliasAction.class, "ChangeAliasAction.undoName");
        }
    }
}
