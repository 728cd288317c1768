package ro.soldetix.cm.keystore;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.prefs.Preferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.actions.Savable;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataLoaderPool;
import org.openide.loaders.DataObject;
import org.openide.util.NbPreferences;

import ro.soldetix.TestKeys;
import ro.soldetix.cm.options.CertificatesOptionsPanel;
import ro.soldetix.cm.options.KeyStorePersistenceLevels;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.lm.common.util.StringMasker;
import ro.soldetix.security.algorithm.KeyAlgorithm;

import static org.junit.Assert.*;

/**
 * The rules of the keystore data object: a change brings the save cookie that the platform's Save
 * finds, a save writes the file and takes the cookie away, and the persistence level decides what
 * the window settings keep.
 */
public class KeyStoreDataObjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** As KeyStorePanel loads a keystore file. */
    private KeyStoreDataObject load(File file, KeyStore keyStore, String password) throws Exception {
        FileObject fileObject = FileUtil.toFileObject(FileUtil.normalizeFile(file));
        DataLoaderPool.setPreferredLoader(fileObject, KeyStoreDataLoader.instance());
        KeyStoreDataObject dataObject = (KeyStoreDataObject) DataObject.find(fileObject);
        dataObject.setPassword(password);
        dataObject.setKeyStoreType(keyStore.getType());
        dataObject.setKeyStore(keyStore);
        return dataObject;
    }

    private File newStore(String name, String password) throws Exception {
        KeyStore store = KeyStoreUtils.createKeyStore(KeyStoreUtils.getProviderName(KeyStoreType.JKS), KeyStoreType.JKS);
        KeyStoreUtils.verifyPassword(store, password);
        File file = new File(tmp.getRoot(), name);
        KeyStoreUtils.saveKeyStore(store, file.getPath(), password);
        return file;
    }

    @Test
    public void aChangeIsSavedThroughTheSaveCookie() throws Exception {
        File file = newStore("store.jks", "secret");
        KeyStore keyStore = KeyStoreTool.openKeyStore(file.getPath(), "secret");
        KeyStoreDataObject dataObject = load(file, keyStore, "secret");
        assertNull(dataObject.getLookup().lookup(Savable.class));
        assertEquals(file.getAbsolutePath(), ((DisplayNameProvider) dataObject).getDisplayName());

        KeyPair keyPair = TestKeys.keyPair(KeyAlgorithm.Algorithm.RSA);
        X509Certificate cert = TestKeys.selfSigned(keyPair, "CN=Saved,O=Test");
        keyStore.setCertificateEntry("trusted", cert);
        dataObject.addSaveCookie();
        assertTrue(dataObject.isModified());

        assertNotNull(dataObject.getLookup().lookup(Savable.class));

        dataObject.getLookup().lookup(Savable.class).save();
        assertFalse(dataObject.isModified());
        assertNull(dataObject.getLookup().lookup(Savable.class));
        assertEquals(cert, KeyStoreTool.openKeyStore(file.getPath(), "secret").getCertificate("trusted"));
        dataObject.close();
    }

    @Test
    public void thePersistenceLevelDecidesWhatTheWindowSettingsKeep() throws Exception {
        Preferences prefs = NbPreferences.forModule(CertificatesOptionsPanel.class);
        String key = CertificatesOptionsPanel.PreferenceKey.KEY_STORE_PERSISTENCE_LEVEL.toString();
        File file = newStore("kept.jks", "first");
        KeyStoreDataObject dataObject = load(file, KeyStoreTool.openKeyStore(file.getPath(), "first"), "first");
        // a new password counts only once it has been saved
        dataObject.setPassword("second");
        try {
            prefs.putInt(key, KeyStorePersistenceLevels.FULL_PERSISTENCE.getIntValue());
            Properties full = new Properties();
            dataObject.writeProperties(full);
            assertEquals(masked(file.getAbsolutePath()), full.getProperty("file"));
            assertEquals(masked("first"), full.getProperty("password"));

            dataObject.save();
            full.clear();
            dataObject.writeProperties(full);
            assertEquals(masked("second"), full.getProperty("password"));

            prefs.putInt(key, KeyStorePersistenceLevels.NAME_ONLY_PERSISTENCE.getIntValue());
            Properties nameOnly = new Properties();
            dataObject.writeProperties(nameOnly);
            assertEquals(masked(file.getAbsolutePath()), nameOnly.getProperty("file"));
            assertFalse(nameOnly.containsKey("password"));

            prefs.putInt(key, KeyStorePersistenceLevels.NO_PERSISTENCE.getIntValue());
            Properties none = new Properties();
            dataObject.writeProperties(none);
            assertTrue(none.isEmpty());
        } finally {
            prefs.remove(key);
            dataObject.close();
        }
    }

    private static String masked(String text) {
        return new StringMasker().mask(text);
    }
}
