/*
 * Root node for one keystore document: its children come from a KeyStoreNodeChildFactory, and it
 * accepts pasted keystore entry nodes. A paste hands the clipboard nodes to
 * Utils.pasteKeystoreEntries, together with the factory's current keystore and data object and the
 * properties notifier that the factory listens to. The node cannot be copied, and Paste is its
 * only action.
 */
package ro.soldetix.cm.keystore.nodes;

import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.security.KeyStore;
import java.util.List;

import javax.swing.Action;

import org.openide.actions.PasteAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;

import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.utils.Utils;

public class KeyStoreNode extends AbstractNode {

    KeyStoreNodeChildFactory factory;
    PropertiesNotifier propertiesNotifier;

    public KeyStoreNode(KeyStoreNodeChildFactory ksnf, PropertiesNotifier notifier) {
        // With false, the factory builds its keys synchronously on the calling thread instead of
        // in a background task.
        super(Children.create(ksnf, false));
        factory = ksnf;
        propertiesNotifier = notifier;
    }

    @Override
    public Image getIcon(int i) {
        return ImageUtilities.loadImage(NbBundle.getMessage(getClass(), "KeyStoreNode.icon"));
    }

    @Override
    public Image getOpenedIcon(int i) {
        return getIcon(i);
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(getClass(), "KeyStoreNode.name");
    }

    @Override
    public Action[] getActions(boolean bln) {
        return new Action[]{SystemAction.get(PasteAction.class)};
    }

    @Override
    public boolean canCopy() {
        return false;
    }

    @Override
    protected void createPasteTypes(Transferable transferable, List<PasteType> list) {
        // Copy and cut modes are checked separately, so each mode that carries nodes adds its own
        // paste type.
        addPasteTypes(transferable, list, NodeTransfer.CLIPBOARD_COPY);
        addPasteTypes(transferable, list, NodeTransfer.CLIPBOARD_CUT);
        super.createPasteTypes(transferable, list);
    }

    private void addPasteTypes(Transferable transferable, List<PasteType> list, final int type) {
        final Node[] nodes = NodeTransfer.nodes(transferable, type);
        if (Utils.containsEntryNodes(nodes)) {
            // A paste type is offered only when the clipboard nodes include keystore entry nodes,
            // and it keeps the mode so paste can tell copy from cut.
            list.add(new PasteType() {

                @Override
                public Transferable paste() throws IOException {
                    // The keystore is fetched at paste time, so a keystore the data object has
                    // replaced since the menu was built is the one used.
                    KeyStore keyStore = factory.getKeyStore();
                    KeyStoreDataObject dataObject = factory.getDataObject();
                    return Utils.pasteKeystoreEntries(nodes, type, keyStore, dataObject, propertiesNotifier);
                }
            });
        }
    }

    public PropertiesNotifier getPropertiesNotifier() {
        return this.propertiesNotifier;
    }

    public KeyStoreNodeChildFactory getFactory() {
        return this.factory;
    }
}
