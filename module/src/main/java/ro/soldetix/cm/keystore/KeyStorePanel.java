/*
 * Builds a Swing panel with a toolbar and a tree-table that shows a keystore's entries through a
 * NetBeans ExplorerManager. The constructor wraps the given KeyStore in a data object. When a file
 * is given, it uses a KeyStoreDataObject that carries the password and type. When the file is
 * null, it uses a temporary file bound to a WinKeyStoreDataObject. Two PropertiesNotifiers are
 * shared with the node factory, one for keystore changes and one for GUI-only changes, and both
 * collapse the tree. A change to the expiry option fires the GUI notifier. Setup runs in a fixed
 * order: notifiers and data object first, then toolbar, explorer and preference listener.
 */
package ro.soldetix.cm.keystore;

import java.awt.FlowLayout;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.TreeTableView;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataLoaderPool;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.NbPreferences;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;

import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyStoreNode;
import ro.soldetix.cm.keystore.nodes.KeyStoreNodeChildFactory;
import ro.soldetix.cm.keystore.nodes.PropertiesNotifier;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.cm.options.CertificatesOptionsPanel;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.SplitChildPanel;
import ro.soldetix.guiutil.WrappingFlowLayout;

/**
 * Java UI to display the key list of a keystore.
 */
public class KeyStorePanel extends SplitChildPanel implements ExplorerManager.Provider {

    private static final Logger logger = Logger.getLogger(KeyStorePanel.class.getName());

    private ExplorerManager explorerManager;
    private PropertiesNotifier keystoreNotifier;
    /**
     * Kept in a field because it is registered only through a weak listener, and without this
     * strong reference it could be garbage collected and stop receiving events.
     */
    private ChangeListener keystoreListener;
    /**
     * Held strongly for the same reason as keystoreListener, since guiNotifier only holds it
     * weakly.
     */
    private ChangeListener guiListener;
    private PropertiesNotifier guiNotifier;
    /**
     * Strong reference to the listener that is added to the module preferences through
     * WeakListeners.create.
     */
    private PreferenceChangeListener preferenceListener = null;

    private KeyStoreDataObject dataObject;
    private JToolBar toolBar;
    private TreeTableView treeTable;

    /**
     * Creates toolBar and treeTable; the public constructor calls this first because loadKeyStore
     * configures both.
     */
    private KeyStorePanel() {
        initComponents();
    }

    /**
     * Create a new panel for the keystore specified by the input arguments.
     *
     * @param keyStoreFile
     *            the physical keystore on the hard drive, or <code>null</code> to use a temporary file.
     * @param keyStore
     *            the current keystore.
     * @param password
     *            the password for the keystore or <code>null</code> if none.
     */
    public KeyStorePanel(File keyStoreFile, KeyStore keyStore, String password) {
        this();
        loadKeyStore(keyStoreFile, keyStore, password);
    }

    /**
     * If creating the temporary file or finding the data object throws IOException, the error is
     * only logged and the toolbar, explorer and preference listener are not set up, so
     * getExplorerManager then returns null.
     */
    private void loadKeyStore(File keyStoreFile, KeyStore keyStore, String password) {
        File file = keyStoreFile;
        boolean isWinStore = false;

        try {
            // A null file means the store has no backing file, so a temporary file named after the
            // keystore type stands in for it and is deleted when the JVM exits.
            if (keyStoreFile == null) {
                file = File.createTempFile(keyStore.getType(), null);
                file.deleteOnExit();

                // normalize the path of the temporary file
                file = FileUtil.normalizeFile(file);

                isWinStore = true;
            }

            keystoreNotifier = new PropertiesNotifier();
            guiNotifier = new PropertiesNotifier();

            FileObject fileObject = FileUtil.toFileObject(file);
            if (isWinStore) {
                // The preferred loader is set before DataObject.find so that find creates a
                // WinKeyStoreDataObject and the cast succeeds.
                DataLoaderPool.setPreferredLoader(fileObject, WinKeyStoreDataLoader.instance());
                dataObject = (WinKeyStoreDataObject) DataObject.find(fileObject);

                WinKeyStoreDataObject wds = (WinKeyStoreDataObject) dataObject;
                wds.setKeyStoreType(keyStore.getType());

                // Keystore changes here only collapse the tree; unlike the file-backed branch, no
                // save cookie is added.
                keystoreListener = new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent e) {
                        collapseTree();
                    }
                };
                keystoreNotifier.addChangeListener(WeakListeners.change(keystoreListener, keystoreNotifier));
            } else {
                // Same order as the other branch: binding the loader first makes find return a
                // KeyStoreDataObject for this file.
                DataLoaderPool.setPreferredLoader(fileObject, KeyStoreDataLoader.instance());
                dataObject = (KeyStoreDataObject) DataObject.find(fileObject);
                dataObject.setPassword(password);
                String keyStoreType = keyStore.getType();
                dataObject.setKeyStoreType(keyStoreType);

                keystoreListener = new ChangeListener() {

                    @Override
                    public void stateChanged(ChangeEvent e) {
                        // Adds a save cookie so the edited keystore can be saved to its file, then
                        // collapses the tree.
                        dataObject.addSaveCookie();
                        collapseTree();
                    }
                };
                keystoreNotifier.addChangeListener(WeakListeners.change(keystoreListener, keystoreNotifier));
            }

            guiListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    collapseTree();
                }
            };
            guiNotifier.addChangeListener(WeakListeners.change(guiListener, guiNotifier));

            // Set after the listeners exist and before setupExplorer, which reads
            // dataObject.getKeyStore() and passes dataObject to the node factory.
            dataObject.setKeyStore(keyStore);

            setupToolBar();
            setupExplorer();
            listenForPreferences();
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Depends on setupExplorer having set a root context; it collapses the children of that root
     * in the tree view.
     */
    private void collapseTree() {
        Utils.collapseChildren(getExplorerManager().getRootContext().getChildren(), getTree());
    }

    private void listenForPreferences() {
        Preferences prefs = NbPreferences.forModule(CertificatesOptionsPanel.class);
        preferenceListener = new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent pce) {
                // Only the expiry key is acted on; other keys in this preference node are ignored.
                // Firing guiNotifier collapses the tree through guiListener and notifies the node
                // factory that holds the same notifier.
                if (CertificatesOptionsPanel.PreferenceKey.EXPIRY.toString().equals(pce.getKey())) {
                    guiNotifier.changed();
                }
            }
        };
        prefs.addPreferenceChangeListener(WeakListeners.create(PreferenceChangeListener.class, preferenceListener, prefs));
    }

    private void setupExplorer() {
        // The root is hidden, so the first visible level is the keystore's entries.
        treeTable.setRootVisible(false);
        KeyStoreNodeChildFactory keyStoreNodeFactory = new KeyStoreNodeChildFactory(dataObject, keystoreNotifier, guiNotifier);
        explorerManager = new ExplorerManager();
        Node node = new KeyStoreNode(keyStoreNodeFactory, keystoreNotifier);
        explorerManager.setRootContext(node);
        try {
            explorerManager.setSelectedNodes(new Node[]{node});
        } catch (PropertyVetoException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        // The columns come from the first property set of the first entry's sheet. When the
        // keystore is empty, getNodeAt(0) returns null, so a placeholder EntryKey with an empty
        // alias builds the same kind of sheet and defines the columns.
        Node node2 = node.getChildren().getNodeAt(0);
        if (node2 != null) {
            Node.PropertySet[] propSheets = ((EntryNode) node2).createSheet().toArray();
            treeTable.setProperties(propSheets[0].getProperties());
        } else {
            EntryKey entryKey = new EntryKey(dataObject.getKeyStore(), "") {
            };
            Node.PropertySet[] propSheets = EntryNode.createPropertySheet(entryKey).toArray();
            treeTable.setProperties(propSheets[0].getProperties());
        }
    }

    /**
     * Setup an editor's toolbar by adding all supported actions to it.
     */
    private void setupToolBar() {
        // The wrapping flow layout moves buttons onto further rows when the panel is narrower than
        // the toolbar. The actions are the ones registered under the Actions/KeyStore path.
        toolBar.setLayout(new WrappingFlowLayout(FlowLayout.LEFT));
        toolBar.setFloatable(false);
        List<? extends Action> actions = Utilities.actionsForPath("Actions/KeyStore");
        for (Action action : actions) {
            GUIUtil.addActionToToolBar(toolBar, action);
        }
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return explorerManager;
    }

    /**
     * Invoked when the outer component is activated.
     */
    @Override
    protected void componentActivated() {
        // Turns on the explorer manager's actions while this panel is active and moves focus to
        // the tree; componentDeactivated turns them off again.
        ExplorerUtils.activateActions(explorerManager, true);
        getTree().requestFocusInWindow();
    }

    /**
     * Invoked when the outer component is deactivated.
     */
    @Override
    protected void componentDeactivated() {
        ExplorerUtils.activateActions(explorerManager, false);
    }

    @Override
    public String getDisplayName() {
        // A WinKeyStoreDataObject supplies its own name. A file-backed store uses its file name
        // with extension, and "keystore" is the fallback when there is no data object, for example
        // after loading failed.
        if (dataObject != null) {
            if (dataObject instanceof WinKeyStoreDataObject) {
                return ((WinKeyStoreDataObject) dataObject).getNameExt();
            }
            if (dataObject.getPrimaryFile() != null) {
                return dataObject.getPrimaryFile().getNameExt();
            }
        }
        return "keystore";
    }

    /**
     * Return the PropertiesNotifier object that fires changes performed on a keystore. This object is created in the constructor.
     *
     * @return the PropertiesNotifier object
     */
    public PropertiesNotifier getKeystorePropertiesChangeNotifier() {
        return keystoreNotifier;
    }

    /**
     * Return the PropertiesNotifier object that fires GUI-only changes. This object is created in the constructor.
     *
     * @return the PropertiesNotifier object
     */
    public PropertiesNotifier getGuiPropertiesChangeNotifier() {
        return guiNotifier;
    }

    /**
     * Return the KeyStoreDataObject used by this panel.
     * @return the DataObject
     */
    public DataObject getDataObject() {
        return dataObject;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // The toolbar sits in row 0 and fills only horizontally. The tree-table in row 1 fills
        // both ways and has the nonzero weights, so it takes all extra space.
        toolBar = new JToolBar();
        treeTable = new TreeTableView();

        setLayout(new java.awt.GridBagLayout());

        toolBar.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        toolBar.setRollover(true);
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(toolBar, gridBagConstraints);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 0.9;
        add(treeTable, gridBagConstraints1);

    }//GEN-END:initComponents

    /**
     * Return the TreeTableView panel found in this panel.
     * @return the TreeTableView object
     */
    public TreeTableView getTree() {
        return treeTable;
    }
}
