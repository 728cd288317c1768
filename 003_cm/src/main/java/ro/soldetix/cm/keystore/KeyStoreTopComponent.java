package ro.soldetix.cm.keystore;

import java.io.File;
import java.security.KeyStore;

import javax.swing.ActionMap;
import javax.swing.text.DefaultEditorKit;

import org.openide.awt.UndoRedo;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

import ro.soldetix.guiutil.SplitTopComponent;

/**
 * The window of an open keystore: the KeyStorePanel above, the details of the selected entry
 * below. Its lookup holds the window itself (for the keystore toolbar actions), the keystore's
 * data object (save, title) and the selected nodes (entry actions, clipboard).
 */
public class KeyStoreTopComponent extends SplitTopComponent {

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
        actionMap.put(DefaultEditorKit.copyAction, ExplorerUtils.actionCopy(explorerManager));
        actionMap.put(DefaultEditorKit.cutAction, ExplorerUtils.actionCut(explorerManager));
        actionMap.put(DefaultEditorKit.pasteAction, ExplorerUtils.actionPaste(explorerManager));
        actionMap.put("delete", ExplorerUtils.actionDelete(explorerManager, true));
        associateLookup(new ProxyLookup(Lookups.singleton(this), panel.getDataObject().getLookup(),
                ExplorerUtils.createLookup(explorerManager, actionMap)));
    }

    private KeyStoreDataObject getDataObject() {
        return (KeyStoreDataObject) ((KeyStorePanel) getTopPanel()).getDataObject();
    }

    @Override
    public UndoRedo getUndoRedo() {
        return undoRedo;
    }

    /**
     * A store is locked while its password is not known, e.g. a Windows store.
     */
    public boolean isKeyStoreLocked() {
        return getDataObject().getPassword() == null;
    }

    @Override
    public int getPersistenceType() {
        return PERSISTENCE_NEVER;
    }

    @Override
    protected void componentOpened() {
        super.componentOpened();
        getDataObject().addUndoRedo(undoRedo);
    }

    @Override
    protected void componentClosed() {
        super.componentClosed();
        getDataObject().close();
    }
}
