/*
 * Changes the password protecting one key pair or secret key entry and records the change as an
 * undoable edit of the active keystore window. actionPerformed checks the selection and store
 * type, asks for the current entry password, then for the new one, and hands both to PasswordEdit.
 * PasswordEdit changes the password through KeyStoreTool, remembers the new one in
 * KeyStorePasswordManager and marks the data object for saving. Undo and redo call the same
 * changePassword with the two passwords swapped.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.security.KeyStore;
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
import ro.soldetix.cm.keystore.CustomAbstractUndoableEdit;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.cm.keystore.nodes.SecretKeyNode;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.KeyStorePasswordManager;

/**
 * Changes the password of the selected key pair or secret key entry. The key pair and secret key
 * nodes create it and enable it only for stores with entry passwords.
 */
public class ChangeEntryPasswordAction extends AbstractAction {

    private static final Logger logger = Logger.getLogger(ChangeEntryPasswordAction.class.getName());

    public ChangeEntryPasswordAction() {
        GUIUtil.initAction(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Node[] nodes = TopComponent.getRegistry().getActivatedNodes();
        // Anything but one key pair or secret key node is ignored without a notice.
        if (nodes.length != 1 || !(nodes[0] instanceof KeyPairNode || nodes[0] instanceof SecretKeyNode)) {
            return;
        }
        EntryNode node = (EntryNode) nodes[0];
        EntryKey entryKey = node.getEntryKey();
        KeyStore keyStore = entryKey.getKeyStore();
        // A null keystore, or a store type not allowed for this action, ends it with a notice
        // before the password dialogs.
        if (keyStore == null || !KeyStoreTypeUtil.isKeyStoreSupportedForAction(ChangeEntryPasswordAction.class, keyStore.getType())) {
            KeyStoreTypeUtil.showUnsupportedActionNotice(
                    NbBundle.getMessage(ChangeEntryPasswordAction.class, "ChangeEntryPasswordAction.actionNotSupported"));
            return;
        }
        String alias = entryKey.getAlias();

        // The current password unlocks the entry first; cancelling either dialog changes nothing.
        String oldPassword = new EntryPasswordRequester(keyStore, alias).requestPassword(alias);
        if (oldPassword == null) {
            return;
        }
        // The icons change as soon as the old password is known, before the new password is asked
        // for, so they show the entry unlocked even if that dialog is cancelled.
        refreshIcons(node);
        String newPassword = GUIUtil.showChangePasswordDialog(alias);
        if (newPassword == null) {
            return;
        }

        try {
            TopComponent activated = TopComponent.getRegistry().getActivated();
            KeyStorePanel panel = (KeyStorePanel) ((KeyStoreTopComponent) activated).getTopPanel();
            // The edit keeps both passwords so undo can unlock with the new one and restore the
            // old one.
            PasswordEdit edit = new PasswordEdit((KeyStoreDataObject) panel.getDataObject(), alias, oldPassword, newPassword);
            // The change runs before the edit is registered, so a failed change leaves no undo
            // entry behind.
            edit.changePassword(oldPassword, newPassword);
            ((UndoRedo.Manager) activated.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(activated, edit));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            // The message names the alias; the keystore is left as KeyStoreTool left it.
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    NbBundle.getMessage(ChangeEntryPasswordAction.class, "ChangeEntryPasswordAction.changePasswordError", alias),
                    NotifyDescriptor.ERROR_MESSAGE));
        }
    }

    /**
     * An entry whose password became known shows as unlocked.
     */
    private static void refreshIcons(EntryNode node) {
        // refreshIcons is reached only for key pair and secret key nodes, so the else branch
        // serves secret key nodes.
        if (node instanceof KeyPairNode) {
            ((KeyPairNode) node).refreshNodesIcons();
        } else {
            node.refreshNodeIcon();
        }
    }

    /**
     * Sets the old password back on undo and the new one on redo.
     */
    static class PasswordEdit extends CustomAbstractUndoableEdit {

        private final String alias;
        private final String oldPassword;
        private final String newPassword;

        PasswordEdit(KeyStoreDataObject dataObject, String alias, String oldPassword, String newPassword) {
            super(dataObject);
            this.alias = alias;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }

        /**
         * Protects the entry with the new password, remembers it for the entry and marks the
         * store as changed.
         */
        void changePassword(String from, String to) throws Exception {
            // from must be the password that unlocks the entry now: the first change and redo pass
            // (old, new), undo passes (new, old).
            KeyStore keyStore = dataObject.getKeyStore();
            KeyStoreTool.changeEntryPassword(keyStore, alias, from, to);
            // Reached only when KeyStoreTool did not throw, so on failure the remembered password
            // and the save state stay as they were.
            KeyStorePasswordManager.addPassword(keyStore, alias, to);
            dataObject.addSaveCookie();
        }

        @Override
        public void undo() throws CannotUndoException {
            // super.undo runs first, so if it throws, the entry keeps its current password.
            super.undo();
            try {
                // A failed change is only logged; unlike the alias edit, no view notifier is told
                // here.
                changePassword(newPassword, oldPassword);
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            try {
                changePassword(oldPassword, newPassword);
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }

        @Override
        public String getPresentationName() {
            return NbBundle.getMessage(ChangeEntryPasswordAction.class, "ChangeEntryPasswordAction.undoName");
        }
    }
}
