package ro.soldetix.cm.keystore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.security.KeyStore;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.text.DefaultEditorKit;

import org.openide.awt.UndoRedo;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

import ro.soldetix.cm.keypair.KeyPairPanel;
import ro.soldetix.cm.keystore.nodes.KeyPairKey;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.cm.keystore.nodes.PrivateKeyNodeKey;
import ro.soldetix.cm.keystore.nodes.actions.DeleteAction;
import ro.soldetix.guiutil.SplitTopComponent;

/**
 * The window of an open keystore: the KeyStorePanel above, the details of the selected entry
 * below. Its lookup holds the window itself (for the keystore toolbar actions), the keystore's
 * data object (save, title) and the selected nodes (entry actions, clipboard).
 */
public class KeyStoreTopComponent extends SplitTopComponent {

    /**
     * One manager per window; it enters the data object's lookup while the window is open.
     */
    private final UndoRedo.Manager undoRedo = new UndoRedo.Manager();

    /**
     * @param keyStoreFile the keystore file, or <code>null</code> for a Windows store
     * @param keyStore the loaded keystore
     * @param password the keystore password, or <code>null</code> for a Windows store
     */
    public KeyStoreTopComponent(File keyStoreFile, KeyStore keyStore, String password) {
        super(new KeyStorePanel(keyStoreFile, keyStore, password));
        KeyStorePanel panel = (KeyStorePanel) getTopPanel();
        ExplorerManager explorerManager = panel.getExplorerManager();
        ActionMap actionMap = getActionMap();
        // Copy, cut and paste act on the explorer selection through the action map given to
        // createLookup below.
        actionMap.put(DefaultEditorKit.copyAction, ExplorerUtils.actionCopy(explorerManager));
        actionMap.put(DefaultEditorKit.cutAction, ExplorerUtils.actionCut(explorerManager));
        actionMap.put(DefaultEditorKit.pasteAction, ExplorerUtils.actionPaste(explorerManager));
        // the platform's Delete runs the program's delete (licence check, undo)
        actionMap.put("delete", new DeleteAction());
        // Single-result lookups take the first match in this order: the window, then the data
        // object's lookup (save cookie, UndoRedo), then the selected nodes.
        associateLookup(new ProxyLookup(Lookups.singleton(this), panel.getDataObject().getLookup(),
                ExplorerUtils.createLookup(explorerManager, actionMap)));
        explorerManager.addPropertyChangeListener(new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Other explorer property changes leave the bottom panel as it is.
                if (ExplorerManager.PROP_SELECTED_NODES.equals(evt.getPropertyName())) {
                    showEntryDetails((Node[]) evt.getNewValue());
                }
            }
        });
    }

    /**
     * Shows the key pair of the one selected entry in the bottom panel; its chain, certificates and
     * private key are opened through the KeyPairPanel and the entry actions, behind their licence
     * checks. Any other selection clears the bottom panel.
     */
    private void showEntryDetails(Node[] nodes) {
        JComponent details = null;
        // An empty or multiple selection yields null, so the bottom panel is cleared.
        Node node = (nodes != null && nodes.length == 1) ? nodes[0] : null;
        if (node instanceof KeyPairNode) {
            KeyPairKey key = (KeyPairKey) ((KeyPairNode) node).getEntryKey();
            PrivateKeyNodeKey privateKey = key.getPrivateKeyNodeKey();
            // A locked private key is passed as null, so the panel gets no private key.
            details = new KeyPairPanel(key.getKeyStore(), key.getAlias(), privateKey.isLocked() ? null : privateKey.getPrivateKey(false));
        }
        setBottomPanel(details);
    }

    private KeyStoreDataObject getDataObject() {
        return (KeyStoreDataObject) ((KeyStorePanel) getTopPanel()).getDataObject();
    }

    @Override
    public UndoRedo getUndoRedo() {
        return undoRedo;
    }

    /**
     * A store is locked while its password is not known. A window opened from a file knows it, and
     * a Windows store has the empty one, so only a window restored without its password would be
     * locked; these windows are not restored (PERSISTENCE_NEVER).
     */
    public boolean isKeyStoreLocked() {
        return getDataObject().getPassword() == null;
    }

    @Override
    protected void componentOpened() {
        super.componentOpened();
        // Paired with close() in componentClosed, which removes the UndoRedo again.
        getDataObject().addUndoRedo(undoRedo);
    }

    @Override
    protected void componentClosed() {
        super.componentClosed();
        // close() also takes the data object out of its own lookup; a later componentOpened adds
        // back only the UndoRedo.
        getDataObject().close();
    }
}
