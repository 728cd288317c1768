/*
 * Checks that the Certificates and Advanced options controllers load module preferences into their
 * widgets and store edited values under the keys and defaults their readers use. Each test clears
 * the preferences node, calls update, finds widgets by type and position with
 * RecordingDialogDisplayer.find, edits them, calls applyChanges and reads the node back. The
 * general test also checks that GenerateSecretKeyPanel uses the stored size limit, and that a new
 * controller shows the stored values without counting as changed.
 */
package ro.soldetix.cm.options;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.junit.Test;
import org.openide.util.NbPreferences;

import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.keystore.actions.GenerateSecretKeyPanel;
import ro.soldetix.guiutil.RecordingDialogDisplayer;
import ro.soldetix.security.Provider2;
import ro.soldetix.security.keys.CryptoAlgorithms.CryptoAlgorithm;

import static org.junit.Assert.*;

/**
 * Tools > Options > Certificates: the panels show the stored values, and a changed value is stored
 * in the module preferences where its readers find it.
 */
public class OptionsPanelsTest {

    @Test
    public void generalOptionsAreShownStoredAndReadBack() throws Exception {
        Preferences prefs = NbPreferences.forModule(CertificatesOptionsPanel.class);
        // Clearing removes values left by earlier runs, so the asserts on 90 and
        // NAME_ONLY_PERSISTENCE see the defaults.
        prefs.clear();

        CertificatesOptionsPanelController controller = new CertificatesOptionsPanelController();
        controller.update();
        // find walks the component tree depth first, so these indices follow the panel's layout
        // order; adding or moving a spinner or combo box changes which widget each index returns.
        JSpinner memoryThreshold = RecordingDialogDisplayer.find(controller.getPanel(), JSpinner.class).get(1);
        JComboBox persistence = RecordingDialogDisplayer.find(controller.getPanel(), JComboBox.class).get(1);
        JSpinner secretKeyMaxSize = RecordingDialogDisplayer.find(controller.getPanel(), JSpinner.class).get(2);
        assertEquals(90, memoryThreshold.getValue());
        assertSame(KeyStorePersistenceLevels.NAME_ONLY_PERSISTENCE, persistence.getSelectedItem());

        memoryThreshold.setValue(75);
        persistence.setSelectedItem(KeyStorePersistenceLevels.FULL_PERSISTENCE);
        secretKeyMaxSize.setValue(128);
        // isChanged must report the three edits before applyChanges stores them.
        assertTrue(controller.isChanged());
        controller.applyChanges();

        // read as Installer and KeyStoreDataObject read them
        assertEquals(75, prefs.getInt(CertificatesOptionsPanel.PreferenceKey.MEMORY_MAX_THRESHOLD_PERCENT.toString(), 90));
        // The stored int goes back through getLevelForIntValue, with the panel's own default as
        // the fallback, just as the readers decode it.
        assertSame(KeyStorePersistenceLevels.FULL_PERSISTENCE, KeyStorePersistenceLevels.getLevelForIntValue(prefs.getInt(
                CertificatesOptionsPanel.PreferenceKey.KEY_STORE_PERSISTENCE_LEVEL.toString(),
                CertificatesOptionsPanel.KEY_STORE_PERSISTENCE_LEVEL_DEFAULT_VALUE)));
        // Generate Secret Key offers sizes up to the stored limit
        GenerateSecretKeyPanel secretKey = new GenerateSecretKeyPanel(new Provider2[] { Provider2.BC, Provider2.DEFAULT }, true);
        // Choosing AES makes the panel set its spinner maximum, which must equal the 128 stored
        // through secretKeyMaxSize above.
        TestPki.<JComboBox>field(secretKey, "algorithmCombo").setSelectedItem(CryptoAlgorithm.AES);
        assertEquals(128, ((SpinnerNumberModel) TestPki.<JSpinner>field(secretKey, "keySizeSpinner").getModel()).getMaximum());

        // A new controller reads the stored values; isChanged is false because its widgets match
        // the preferences.
        CertificatesOptionsPanelController reopened = new CertificatesOptionsPanelController();
        reopened.update();
        assertEquals(75, RecordingDialogDisplayer.find(reopened.getPanel(), JSpinner.class).get(1).getValue());
        assertFalse(reopened.isChanged());
    }

    @Test
    public void policyDownloadUrlIsStoredWhereAdvancedDetailsReadsIt() throws Exception {
        // AdvancedOptionsPanel has its own preferences node; clearing it lets the text field show
        // JCE_FILES_DOWNLOAD_URL_DEFAULT_VALUE.
        Preferences prefs = NbPreferences.forModule(AdvancedOptionsPanel.class);
        prefs.clear();

        AdvancedOptionsPanelController controller = new AdvancedOptionsPanelController();
        controller.update();
        JTextField url = RecordingDialogDisplayer.find(controller.getPanel(), JTextField.class).get(0);
        assertEquals(AdvancedOptionsPanel.JCE_FILES_DOWNLOAD_URL_DEFAULT_VALUE, url.getText());
        url.setText("http://127.0.0.1/jce.html");
        controller.applyChanges();

        // The text is stored exactly as typed, under the key the Advanced Details code reads.
        assertEquals("http://127.0.0.1/jce.html", prefs.get(AdvancedOptionsPanel.PreferenceKey.JCE_FILES_DOWNLOAD_URL.toString(),
                AdvancedOptionsPanel.JCE_FILES_DOWNLOAD_URL_DEFAULT_VALUE));
    }
}
