/*
 * Changes the password of the keystore shown in a KeyStoreTopComponent and records the change so
 * it can be undone. actionPerformed first checks a license feature and whether the keystore type
 * supports this action. It then asks for a new password, checks it against the loaded keystore,
 * and stores it on the data object. It also adds a save cookie and registers a PasswordChangeEdit
 * with the component's undo manager. That edit sets the old or new password again on undo and
 * redo, and re-adds the save cookie each time.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.event.ActionEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.GUIUtil;

/**
 * Allows changing the password of a KeyStore file
 */
public final class ChangeKeyStorePasswordAction extends AbstractAction {

    /**
     * Source of the panel that holds the data object, and of the UndoRedo manager that receives
     * the edit.
     */
    private KeyStoreTopComponent topComponent;
    private static final Logger logger = Logger.getLogger(ChangeKeyStorePasswordAction.class.getName());

    public ChangeKeyStorePasswordAction(KeyStoreTopComponent topComponent) {
        this.topComponent = topComponent;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null feature means the operation is not licensed, and the else branch shows the
        // license bundle's message instead.
        Object feature = LicenseFeatureLookup.findFeature(Operation.CHANGE_KEYSTORE_PASSWORD.getCode());
        if (feature != null) {
            KeyStorePanel panel = (KeyStorePanel) topComponent.getTopPanel();
            KeyStoreDataObject keyStoreDO = (KeyStoreDataObject) panel.getDataObject();

            if (!KeyStoreTypeUtil.isKeystoreSupportedForAction(
                    ChangeKeyStorePasswordAction.class, keyStoreDO.getKeyStoreType())) {
                String message = NbBundle.getMessage(ChangeKeyStorePasswordAction.class,
                        "ChangeKeyStorePasswordAction.actionNotSupported");
                KeyStoreTypeUtil.showUnsupportedActionNotice(message);
                return;
            }

            // A null result means the dialog was cancelled, so nothing is changed.
            String password = GUIUtil.showChangePasswordDialog(keyStoreDO.getNameExt());
            if (password == null) {
                return;
            }
            try {
                // The check runs before any state changes, so if it throws, the data object keeps
                // its old password and no edit is registered.
                KeyStoreUtils.verifyPassword(keyStoreDO.getKeyStore(), password);
                UndoRedo.Manager undoRedoManager = (UndoRedo.Manager) topComponent.getUndoRedo();
                // The edit must capture the current password before setPassword overwrites it;
                // created after that call, it would hold the new password as both old and new.
                PasswordChangeEdit passwordChangeEdit = new PasswordChangeEdit(panel,
                        keyStoreDO.getPassword(), password);
                keyStoreDO.setPassword(password);
                keyStoreDO.addSaveCookie();
                // Registered last, so undo is offered only for a change that has already been
                // applied.
                undoRedoManager.undoableEditHappened(new UndoableEditEvent(topComponent, passwordChangeEdit));
            } catch (KeyStoreExportException k) {
                // Export failures are reported as an illegal key size problem, with a detail text
                // supplied by GUIUtil.
                GUIUtil.displayKeystoreIllegalKeySizeError(
                    NbBundle.getMessage(ChangeKeyStorePasswordAction.class,
                            "ChangeKeyStorePasswordAction.keystoreIllegalKeySize",
                            GUIUtil.getKeystoreIllegalKeySizeMessage()));
            } catch (KeyStoreOperationException ex) {
                NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
                        NbBundle.getMessage(ChangeKeyStorePasswordAction.class,
                        "ChangeKeyStorePasswordAction.changePasswordError"));
                DialogDisplayer.getDefault().notify(msg);
            }
        } else {
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
                    NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString(
                    "featureNotAvailable"));
            DialogDisplayer.getDefault().notify(msg);
        }
    }

    /**
     * Tracks a keystore password change so it can be undone or redone
     */
    private class PasswordChangeEdit extends AbstractUndoableEdit {

        private String oldPassword = null;
        private String newPassword = null;
        KeyStorePanel panel = null;

        public PasswordChangeEdit(KeyStorePanel panel, String oldPassword, String password) {
            this.panel = panel;
            this.oldPassword = oldPassword;
            this.newPassword = password;
        }

        @Override
        public void undo() throws CannotUndoException {
            // The superclass throws CannotUndoException when the edit cannot be undone, before any
            // password is touched.
            super.undo();
            try {
                // A null old password is not restored, but the edit still counts as undone.
                if (oldPassword != null) {
                    KeyStoreDataObject dataObject = (KeyStoreDataObject) panel.getDataObject();
                    dataObject.setPassword(oldPassword);
                    dataObject.addSaveCookie();
                }
            } catch (Exception e) {
                // Failures are logged at INFO severity and swallowed, so the undo manager still
                // treats the edit as undone.
                Exceptions.attachSeverity(e, Level.INFO);
                Exceptions.printStackTrace(e);
            }
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            try {
                if (newPassword != null) {
                    KeyStoreDataObject dataObject = (KeyStoreDataObject) panel.getDataObject();
                    dataObject.setPassword(newPassword);
                    dataObject.addSaveCookie();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            // Unlike undo, redo notifies the panel's properties change notifier, and it does so
            // even when setting the password failed.
            panel.getKeystorePropertiesChangeNotifier().changed();
        }

        @Override
        public String getPresentationName() {
            // A fixed English label, not read from the resource bundle.
            return "Change Keystore Password";
        }
    }
}
