/*
 * Leaf node for a key pair's private key, with the PrivateKeyNodeKey in its lookup. Its icon shows
 * whether the key is locked and checks that state each time the icon is requested. refreshNodeIcon
 * lets callers repaint the node after the lock state changes.
 */
package ro.soldetix.cm.keystore.nodes;

import java.awt.Image;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;

import ro.soldetix.cm.keystore.nodes.actions.ExportPrivateKeyAction;
import ro.soldetix.cm.keystore.utils.Utils;

public class PrivateKeyNode extends AbstractNode {

    private PrivateKeyNodeKey key;
    private static Image lockedIcon, unlockedIcon;

    public PrivateKeyNode(PrivateKeyNodeKey key) {
        super(Children.LEAF, Lookups.singleton(key));
        this.key = key;
        // The bundle key is built from the runtime class's simple name, so a subclass needs its
        // own display-name entry.
        setDisplayName(NbBundle.getMessage(getClass(), getClass().getSimpleName() + ".displayName"));
        // Both icons are static: the first instance loads them and every later node reuses them.
        if (lockedIcon == null) {
            lockedIcon = ImageUtilities.loadImage(NbBundle.getMessage(PrivateKeyNode.class, "PrivateKeyNode.icon"));
        }
        if (unlockedIcon == null) {
            unlockedIcon = ImageUtilities.loadImage(NbBundle.getMessage(PrivateKeyNode.class, "PrivateKeyNode.unlocked.icon"));
        }
    }

    public PrivateKeyNodeKey getKey() {
        return this.key;
    }

    @Override
    public Image getIcon(int i) {
        if (key.isLocked()) {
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
        return new Action[]{new ExportPrivateKeyAction()};
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    // TreeTableView node sorting workaround
    public @Override
    String getDisplayName() {
        // A fresh stack trace of the current call is passed to Utils; when Utils reports that the
        // workaround is needed, the constant "0" is returned in place of the localized name.
        if (Utils.isTTVNodeSortingWorkaroundNeeded(new Throwable().fillInStackTrace().getStackTrace())) {
            return "0";
        }
        return super.getDisplayName();
    }

    public void refreshNodeIcon() {
        fireIconChange();
    }
}
