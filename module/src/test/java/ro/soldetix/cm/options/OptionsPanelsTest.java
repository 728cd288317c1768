package ro.soldetix.cm.options;

import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.Test;
import org.openide.util.NbPreferences;

import ro.soldetix.guiutil.RecordingDialogDisplayer;

import static org.junit.Assert.*;

/**
 * Tools > Options > Certificates: the panels show the stored values, and a changed value is stored
 * in the module preferences where its readers find it.
 */
public class OptionsPanelsTest {

    @Test
    public void generalOptionsAreShownStoredAndReadBack() throws Exception {
        Preferences prefs = NbPreferences.forModule(CertificatesOptionsPanel.class);
        prefs.clear();

        CertificatesOptionsPanelController controller = new CertificatesOptionsPanelController();
        controller.update();
        JSpinner memoryThreshold = RecordingDialogDisplayer.find(controller.getPanel(), JSpinner.class).get(1);
        JComboBox persistence = RecordingDialogDisplayer.find(controller.getPanel(), JComboBox.class).get(1);
        assertEquals(90, memoryThreshold.getValue());
        assertSame(KeyStorePersistenceLevels.NAME_ONLY_PERSISTENCE, persistence.getSelectedItem());

        memoryThreshold.setValue(75);
        persistence.setSelectedItem(KeyStorePersistenceLevels.FULL_PERSISTENCE);
        assertTrue(controller.isChanged());
        controller.applyChanges();

        // read as Installer and KeyStoreDataObject read them
        assertEquals(75, prefs.getInt(CertificatesOptionsPanel.PreferenceKey.MEMORY_MAX_THRESHOLD_PERCENT.toString(), 90));
        assertSame(KeyStorePersistenceLevels.FULL_PERSISTENCE, KeyStorePersistenceLevels.getLevelForIntValue(prefs.getInt(
                CertificatesOptionsPanel.PreferenceKey.KEY_STORE_PERSISTENCE_LEVEL.toString(),
                CertificatesOptionsPanel.KEY_STORE_PERSISTENCE_LEVEL_DEFAULT_VALUE)));

        CertificatesOptionsPanelController reopened = new CertificatesOptionsPanelController();
        reopened.update();
        assertEquals(75, RecordingDialogDisplayer.find(reopened.getPanel(), JSpinner.class).get(1).getValue());
        assertFalse(reopened.isChanged());
    }
}
