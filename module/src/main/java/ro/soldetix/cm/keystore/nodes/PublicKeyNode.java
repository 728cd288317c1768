/*
 * Leaf node for a public key: it carries the key in its lookup, offers only an export action, and
 * cannot be copied.
 */
package ro.soldetix.cm.keystore.nodes;

import java.awt.Image;
import java.security.PublicKey;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;

import ro.soldetix.cm.keystore.nodes.actions.ExportPublicKeyAction;

public class PublicKeyNode extends AbstractNode {

    private PublicKey publicKey;

    public PublicKeyNode(PublicKey publicKey) {
        super(Children.LEAF, Lookups.singleton(publicKey));
        this.publicKey = publicKey;
        // The display name comes from the bundle and is the same whatever the key's algorithm.
        setDisplayName(NbBundle.getMessage(getClass(), "PublicKeyNode.displayName"));
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    @Override
    public Image getIcon(int i) {
        // The icon path is read from the bundle and loaded on every call; ImageUtilities caches
        // images by resource path, so repeated calls stay cheap.
        return ImageUtilities.loadImage(NbBundle.getMessage(getClass(), "PublicKeyNode.icon"));
    }

    @Override
    public Image getOpenedIcon(int i) {
        return getIcon(i);
    }

    @Override
    public Action[] getActions(boolean bln) {
        return new Action[]{new ExportPublicKeyAction()};
    }

    @Override
    public boolean canCopy() {
        return false;
    }
}
