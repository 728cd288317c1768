package ro.soldetix.cm.cacerts;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

import ro.soldetix.cm.options.TrustPathValidationOptionsPanel;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.security.cert.error.MissingParameterException;

/**
 * The trust stores chosen in the trust path validation options: for each path its kind, whether it
 * is selected, its password once known and the opened store. The paths are kept in the module
 * preferences; passwords only in memory.
 */
public final class TrustStoresHandler {

    private static final Logger logger = Logger.getLogger(TrustStoresHandler.class.getName());

    /** The preferences node holding one child node per trust store. */
    private static final String TRUST_STORES_NODE = "trustStores";
    private static final String PATH_KEY = "path";
    private static final String TYPE_KEY = "type";
    private static final String SELECTED_KEY = "selected";
    /** The password the JDK sets on its CA certificate stores. */
    private static final String CACERTS_DEFAULT_PASSWORD = "changeit";

    /**
     * The kinds of trust stores.
     */
    public static enum KeyStoreFileTypes {

        /** The CA certificate store of a Java runtime. */
        CACERT,
        /** A Windows certificate store; the path is its key store type name. */
        WINDOWS,
        /** A key store file the user added. */
        OTHER
    }

    private static TrustStoresHandler instance;

    /**
     * Insertion order is the display order. It is also the order of the numbered preference nodes
     * written by storePreferences.
     */
    private final Map<String, TrustStoreInfo> infos = new LinkedHashMap<String, TrustStoreInfo>();
    /**
     * Passwords and opened stores are keyed by path and outlive clear(), so a path added again
     * finds them.
     */
    private final Map<String, String> passwords = new HashMap<String, String>();
    private final Map<String, KeyStore> openedStores = new HashMap<String, KeyStore>();
    private boolean useJvmTrustStores;
    private boolean useWinTrustStores;
    private boolean useOtherTrustStores;

    private TrustStoresHandler() {
    }

    /**
     * The handler, with the trust stores and the choice of kinds read from the preferences on the
     * first call.
     */
    public static synchronized TrustStoresHandler getInstance() {
        // Loading runs under the class lock, so no caller gets a handler whose preferences are
        // only partly read.
        if (instance == null) {
            instance = new TrustStoresHandler();
            instance.loadPreferences();
        }
        return instance;
    }

    private void loadPreferences() {
        Preferences options = NbPreferences.forModule(TrustPathValidationOptionsPanel.class);
        useJvmTrustStores = options.getBoolean(TrustPathValidationOptionsPanel.TrustStoresSelectionPreferenceKey.USE_JVM_KEY_STORES_PROPERTY.getName(),
                TrustPathValidationOptionsPanel.USE_JVM_KEY_STORES_DEFAULT_VALUE);
        useWinTrustStores = options.getBoolean(TrustPathValidationOptionsPanel.TrustStoresSelectionPreferenceKey.USE_WINDOWS_KEY_STORES_PROPERTY.getName(),
                TrustPathValidationOptionsPanel.USE_WINDOWS_KEY_STORES_DEFAULT_VALUE);
        useOtherTrustStores = options.getBoolean(TrustPathValidationOptionsPanel.TrustStoresSelectionPreferenceKey.USE_OTHER_KEY_STORES_PROPERTY.getName(),
                TrustPathValidationOptionsPanel.USE_OTHER_KEY_STORES_DEFAULT_VALUE);

        Preferences node = NbPreferences.forModule(TrustStoresHandler.class).node(TRUST_STORES_NODE);
        try {
            String[] children = node.childrenNames();
            // Child names are the indices written by storePreferences. They are sorted as numbers,
            // so "10" comes after "9" and not before "2".
            Arrays.sort(children, new Comparator<String>() {

                @Override
                public int compare(String a, String b) {
                    return Integer.compare(index(a), index(b));
                }
            });
            for (String child : children) {
                Preferences store = node.node(child);
                String path = store.get(PATH_KEY, null);
                String type = store.get(TYPE_KEY, null);
                if ((path != null) && (type != null)) {
                    try {
                        // An unknown kind name makes valueOf throw. Only that entry is skipped. A
                        // missing selection counts as not selected.
                        addTrustStoreInfo(path, KeyStoreFileTypes.valueOf(type), store.getBoolean(SELECTED_KEY, false));
                    } catch (IllegalArgumentException ex) {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                    }
                }
            }
        } catch (BackingStoreException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    private static int index(String childName) {
        try {
            return Integer.parseInt(childName);
        } catch (NumberFormatException ex) {
            // Names that are not numbers sort last. Arrays.sort on objects is stable, so among
            // them the order of childrenNames is kept.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The known trust store paths, in the order they were added.
     */
    public synchronized List<String> getPaths() {
        // A copy, so callers may iterate while the handler changes.
        return new ArrayList<String>(infos.keySet());
    }

    /**
     * @return the kind of the trust store, or null for an unknown path
     */
    public synchronized KeyStoreFileTypes getKeyStoreFileType(String path) {
        TrustStoreInfo info = infos.get(path);
        return (info != null) ? info.type : null;
    }

    public synchronized boolean getSelectedState(String path) {
        TrustStoreInfo info = infos.get(path);
        return (info != null) && info.selected;
    }

    public synchronized void setSelectedState(String path, boolean selected) {
        TrustStoreInfo info = infos.get(path);
        if (info != null) {
            info.selected = selected;
        }
    }

    public synchronized String getPassword(String path) {
        return passwords.get(path);
    }

    public synchronized void setPassword(String path, String password) {
        passwords.put(path, password);
    }

    public synchronized boolean getUseJvmTrustStoresState() {
        return useJvmTrustStores;
    }

    public synchronized boolean getUseWinTrustStoresState() {
        return useWinTrustStores;
    }

    public synchronized boolean getUseOtherTrustStoresState() {
        return useOtherTrustStores;
    }

    public synchronized void setUseJvmTrustStores(boolean use) {
        useJvmTrustStores = use;
    }

    public synchronized void setUseWinTrustStores(boolean use) {
        useWinTrustStores = use;
    }

    public synchronized void setUseOtherTrustStores(boolean use) {
        useOtherTrustStores = use;
    }

    public synchronized void addTrustStoreInfo(String path, KeyStoreFileTypes type, boolean selected) {
        // Adding a known path again replaces its kind and selection but keeps its place in the
        // order.
        infos.put(path, new TrustStoreInfo(type, selected));
    }

    /**
     * Forgets the trust store paths, before the options add them again; passwords and opened
     * stores of paths that come back are kept.
     */
    public synchronized void clear() {
        infos.clear();
    }

    /**
     * @return the opened trust store, or null if it was not opened yet
     */
    public synchronized KeyStore getOpenedTrustStore(String path) {
        return openedStores.get(path);
    }

    /**
     * Opens the trust store if it is not open yet; a key store file whose password is not known is
     * unlocked by asking the user.
     *
     * @return the store, or null when it cannot be opened or the user cancelled
     */
    public KeyStore getTrustStore(String path) {
        KeyStore keyStore = getOpenedTrustStore(path);
        if (keyStore != null) {
            return keyStore;
        }
        if (getKeyStoreFileType(path) == KeyStoreFileTypes.WINDOWS) {
            try {
                // For this kind the path is a key store type name. Loading with a null stream and
                // password reads the system store, not a file.
                keyStore = KeyStore.getInstance(path);
                keyStore.load(null, null);
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
                keyStore = null;
            }
        } else {
            // The default is filled in only when no password is known, so one entered earlier is
            // kept.
            if ((getPassword(path) == null) && (getKeyStoreFileType(path) == KeyStoreFileTypes.CACERT)) {
                setPassword(path, CACERTS_DEFAULT_PASSWORD);
            }
            // Not synchronized here: the password dialog may be up meanwhile.
            keyStore = TrustStoresUtils.unlockKeyStoreFile(path, this);
        }
        // A failed or cancelled open is not cached, so the next call tries again.
        if (keyStore != null) {
            synchronized (this) {
                openedStores.put(path, keyStore);
            }
        }
        return keyStore;
    }

    /**
     * Opens a trust store file with its known password, without asking the user; a JVM store
     * without a known password is tried with the JDK default one. Every key store type is tried,
     * as for the stores opened with the password dialog.
     *
     * @throws MissingParameterException when no password is known
     * @throws KeyStoreException when no key store type opens the file
     */
    public void loadTrustStore(String path) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
            CertificateException, IOException, MissingParameterException {
        String password = getPassword(path);
        // The default password is remembered only after the store opens.
        if ((password == null) && (getKeyStoreFileType(path) == KeyStoreFileTypes.CACERT)) {
            password = CACERTS_DEFAULT_PASSWORD;
        }
        KeyStore keyStore;
        try {
            keyStore = KeyStoreTool.openKeyStore(path, password);
        } catch (KeyStoreExportException ex) {
            // Wrapped so callers handle it with the other I/O failures.
            throw new IOException(ex.getMessage(), ex);
        }
        if (keyStore == null) {
            throw new KeyStoreException("No key store type opens " + path);
        }
        synchronized (this) {
            if (password != null) {
                passwords.put(path, password);
            }
            openedStores.put(path, keyStore);
        }
    }

    /**
     * Writes the trust store paths, kinds and selection to the preferences.
     */
    public synchronized void storePreferences() throws BackingStoreException {
        Preferences node = NbPreferences.forModule(TrustStoresHandler.class).node(TRUST_STORES_NODE);
        // All old nodes are removed first, so stores dropped since the last save do not come back.
        // The rest are renumbered from 0 in display order.
        for (String child : node.childrenNames()) {
            node.node(child).removeNode();
        }
        int index = 0;
        for (Map.Entry<String, TrustStoreInfo> entry : infos.entrySet()) {
            Preferences store = node.node(Integer.toString(index++));
            store.put(PATH_KEY, entry.getKey());
            store.put(TYPE_KEY, entry.getValue().type.name());
            store.putBoolean(SELECTED_KEY, entry.getValue().selected);
        }
        // flush() writes to the backing store now, not at some later time.
        node.flush();
    }

    /**
     * Applies a changed choice of trust stores: the stores no longer chosen are closed.
     */
    public synchronized void firePreferencesUpdatedEvent() {
        // Removing through keySet drops the stores themselves. Their passwords stay, and
        // getTrustStore reopens a store once it is chosen again.
        openedStores.keySet().removeIf(new Predicate<String>() {

            @Override
            public boolean test(String path) {
                return !infos.containsKey(path) || !infos.get(path).selected;
            }
        });
    }

    /**
     * The kind is fixed per entry. Only the selection changes, through setSelectedState.
     */
    private static final class TrustStoreInfo {

        private final KeyStoreFileTypes type;
        private boolean selected;

        TrustStoreInfo(KeyStoreFileTypes type, boolean selected) {
            this.type = type;
            this.selected = selected;
        }
    }
}
