/*
 * Leaf node for a secret-key entry, built on EntryNode with the keystore notifier. Its icon shows
 * the entry's lock state, which is checked on every request. Its context menu adds a separator, a
 * change-password action and a view action after the inherited actions.
 */
package ro.soldetix.cm.keystore.nodes;

import java.awt.Image;
import java.security.KeyStoreException;

import javax.swing.Action;

import org.apache.commons.lang.ArrayUtils;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.cm.keystore.nodes.actions.ChangeEntryPasswordAction;
import ro.soldetix.cm.keystore.nodes.actions.ViewSecretKeyAction;

public class SecretKeyNode extends EntryNode {

    private static Image lockedIcon, unlockedIcon;

    public SecretKeyNode(SecretKeyNodeKey key, PropertiesNotifier propertiesNotifier) throws KeyStoreException {
        super(Children.LEAF, key, propertiesNotifier);
        // The icons are static, loaded once by the first instance and shared by every later node.
        if (lockedIcon == null) {
            lockedIcon = ImageUtilities.loadImage(NbBundle.getMessage(SecretKeyNode.class, "SecretKeyNode.icon"));
        }
        if (unlockedIcon == null) {
            unlockedIcon = ImageUtilities.loadImage(NbBundle.getMessage(SecretKeyNode.class, "SecretKeyNode.unlocked.icon"));
        }
    }

    @Override
    public Image getIcon(int i) {
        if (((SecretKeyNodeKey) entryKey).isLocked()) {
            return lockedIcon;
        } else {
            return unlockedIcon;
        }
    }

    @Override
    public Image getOpenedIcon(int i) {
        return getIcon(i);
    }

    @Override
    public Action[] getActions(boolean bln) {
        Action[] actions = super.getActions(bln);
        // NetBeans shows a null entry in an action array as a menu separator.
        Action separator = null;
        Action viewSecretKeyAction = new ViewSecretKeyAction();
        Action changeEntryPwdAction = new ChangeEntryPasswordAction();
        // Change password is enabled only when the keystore's provider reports ENTRY_PASSWORD
        // support.
        changeEntryPwdAction.setEnabled( KeyStoreUtils.getKeyStoreProvider(entryKey.getKeyStore()).supports(KeyStoreFeature.ENTRY_PASSWORD));
        // View stays enabled only while isLocked() returns true; for an entry that is not locked
        // it is disabled.
        if (!((SecretKeyNodeKey) entryKey).isLocked()) {
            viewSecretKeyAction.setEnabled(false);
        }
        return (Action[]) ArrayUtils.addAll(actions, new Action[]{separator, changeEntryPwdAction, viewSecretKeyAction});
    }
}
