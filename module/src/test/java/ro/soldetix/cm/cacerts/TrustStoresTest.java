/*
 * Checks the trust store path end to end. It finds the JVM's cacerts file and writes an empty JKS
 * store protected by "secret" into a temporary folder. It then seeds the TrustStoresHandler
 * singleton and the options preferences, lets the options panel controller load and apply them,
 * and reads the stored preference nodes back. TrustStoresUtils then opens the stores through the
 * same handler, while RecordingDialogDisplayer records each NotifyDescriptor shown and answers
 * with the functions passed to reset. Because the handler is shared, each test calls clear()
 * before adding entries.
 */
package ro.soldetix.cm.cacerts;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JList;
import javax.swing.JPasswordField;

import org.apache.commons.io.FilenameUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.util.NbPreferences;

import ro.soldetix.cm.options.TrustPathValidationOptionsPanel;
import ro.soldetix.cm.options.TrustPathValidationOptionsPanelController;
import ro.soldetix.guiutil.RecordingDialogDisplayer;

import static org.junit.Assert.*;

/**
 * Trust path validation: the JVM's CA certificates and a key store file are chosen as trust
 * stores in the options, kept in the preferences, and opened for validation; a file that is not a
 * key store is refused with the loading warning.
 */
public class TrustStoresTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the store files
     * never outlive a test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jvmCaCertsAndAKeyStoreFileAreUsedAsTrustStores() throws Exception {
        // Separators are turned to forward slashes so the expected path can equal the finder's
        // result on Windows too, e.g. "C:\jdk\lib\security\cacerts" becomes
        // "C:/jdk/lib/security/cacerts".
        String caCerts = FilenameUtils.separatorsToUnix(new File(System.getProperty("java.home"), "lib/security/cacerts").getAbsolutePath());
        List<String> found = JvmKeyStoresFinder.createJVMCAFilesList(JREKeystoreOptions.getInstance());
        // Only the first entry is checked; the finder may list more stores after it.
        assertEquals(caCerts, found.get(0));

        File storeFile = folder.newFile("trust.jks");
        KeyStore empty = KeyStore.getInstance("JKS");
        // Loading with a null stream initialises an empty store; store() throws if the key store
        // was never loaded.
        empty.load(null, null);
        try (FileOutputStream out = new FileOutputStream(storeFile)) {
            // "secret" is the password the second scripted answer types below, so the file opens
            // only on that second try.
            empty.store(out, "secret".toCharArray());
        }
        String store = FilenameUtils.separatorsToUnix(storeFile.getAbsolutePath());

        // what the user chose in the options last time
        TrustStoresHandler handler = TrustStoresHandler.getInstance();
        // The handler is a singleton, so entries left by another test would otherwise change the
        // counts asserted below.
        handler.clear();
        handler.addTrustStoreInfo(caCerts, TrustStoresHandler.KeyStoreFileTypes.CACERT, true);
        handler.addTrustStoreInfo(store, TrustStoresHandler.KeyStoreFileTypes.OTHER, true);
        Preferences options = NbPreferences.forModule(TrustPathValidationOptionsPanel.class);
        // The keys come from the panel's enum, so the panel reads exactly these two flags when
        // update() runs.
        options.putBoolean(TrustPathValidationOptionsPanel.TrustStoresSelectionPreferenceKey.USE_JVM_KEY_STORES_PROPERTY.getName(), true);
        options.putBoolean(TrustPathValidationOptionsPanel.TrustStoresSelectionPreferenceKey.USE_OTHER_KEY_STORES_PROPERTY.getName(), true);

        // the options panel shows the choice and stores it again
        TrustPathValidationOptionsPanelController controller = new TrustPathValidationOptionsPanelController();
        controller.update();
        // Lists are found in component order; the test relies on index 0 holding the JVM stores
        // and index 2 the other files, and does not inspect index 1.
        List<JList> lists = RecordingDialogDisplayer.find(controller.getComponent(null), JList.class);
        TrustPathValidationOptionsPanel.KeyStoreListItem jvmItem = (TrustPathValidationOptionsPanel.KeyStoreListItem) lists.get(0).getModel().getElementAt(0);
        assertEquals(caCerts, jvmItem.getValue());
        assertTrue(jvmItem.isSelected());
        TrustPathValidationOptionsPanel.KeyStoreListItem fileItem = (TrustPathValidationOptionsPanel.KeyStoreListItem) lists.get(2).getModel().getElementAt(0);
        assertEquals(store, fileItem.getValue());
        // Applying writes the panel's state back. The next lines check both the handler's flags
        // and the "trustStores" node, whose children are named by position.
        controller.applyChanges();
        assertTrue(handler.getUseJvmTrustStoresState() && handler.getUseOtherTrustStoresState());
        Preferences kept = NbPreferences.forModule(TrustStoresHandler.class).node("trustStores");
        // One child per entry, "0" and "1", in the order the entries were added.
        assertEquals(2, kept.childrenNames().length);
        assertEquals(caCerts, kept.node("0").get("path", null));
        assertEquals("OTHER", kept.node("1").get("type", null));
        assertTrue(kept.node("1").getBoolean("selected", false));

        // validation opens both: the JVM store with its default password, the file after a wrong try
        RecordingDialogDisplayer.reset(d -> type(d, "wrong"), d -> type(d, "secret"));
        Set<KeyStore> trustStores = TrustStoresUtils.getTrustStoresList(null);
        assertEquals(2, trustStores.size());
        // Two prompts were recorded, one for each queued answer; one more or fewer prompt fails
        // here.
        assertEquals(2, RecordingDialogDisplayer.shown.size());
        assertNotNull(handler.getOpenedTrustStore(caCerts));
        // The handler keeps the password that finally opened the file.
        assertEquals("secret", handler.getPassword(store));
    }

    @Test
    public void aFileThatIsNotAKeyStoreIsRefusedWithTheLoadingWarning() throws Exception {
        File notAStore = folder.newFile("notes.jks");
        // Plain text cannot be parsed as a key store, so loading must fail whatever the password.
        Files.write(notAStore.toPath(), "not a key store".getBytes("UTF-8"));
        String path = FilenameUtils.separatorsToUnix(notAStore.getAbsolutePath());

        TrustStoresHandler handler = TrustStoresHandler.getInstance();
        handler.clear();
        handler.addTrustStoreInfo(path, TrustStoresHandler.KeyStoreFileTypes.OTHER, true);
        // With the password set in advance and no answers queued, the first recorded dialog is
        // expected to be the loading warning rather than a prompt.
        handler.setPassword(path, "secret");
        handler.setUseOtherTrustStores(true);

        RecordingDialogDisplayer.reset();
        TrustStoresUtils.loadTrustStores();
        assertNull(handler.getOpenedTrustStore(path));
        NotifyDescriptor warning = RecordingDialogDisplayer.shown.get(0);
        assertEquals(NotifyDescriptor.WARNING_MESSAGE, warning.getMessageType());
        // The warning names the refused path.
        assertTrue(((String) warning.getMessage()).contains(path));
    }

    /**
     * Fills the first password field found inside the dialog's message component and returns
     * OK_OPTION as the dialog's result.
     */
    private static Object type(NotifyDescriptor descriptor, String password) {
        RecordingDialogDisplayer.find(descriptor.getMessage(), JPasswordField.class).get(0).setText(password);
        return NotifyDescriptor.OK_OPTION;
    }
}
