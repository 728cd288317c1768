package ro.soldetix.guiutil;

import java.security.KeyStore;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.Test;
import org.openide.NotifyDescriptor;

import static org.junit.Assert.*;

public class GUIUtilTest {

    private static final long MB = 1024L * 1024L;

    /**
     * The warning MemoryWarningManager's event raises (through Installer) shows the memory in use
     * and ends the monitoring only when the user asks not to be warned again.
     */
    @Test
    public void memoryWarningShowsTheUsageAndTellsWhetherToStopMonitoring() {
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.OK_OPTION);
        assertFalse(GUIUtil.displayMemoryThresholdExcededWarning(Long.valueOf(1000 * MB), Long.valueOf(950 * MB)));
        NotifyDescriptor warning = RecordingDialogDisplayer.shown.get(0);
        assertEquals(NotifyDescriptor.WARNING_MESSAGE, warning.getMessageType());
        String text = RecordingDialogDisplayer.find(warning.getMessage(), JLabel.class).get(0).getText();
        assertTrue(text, text.contains("950") && text.contains("1000") && text.contains("95%"));

        RecordingDialogDisplayer.reset(d -> {
            RecordingDialogDisplayer.find(d.getMessage(), JCheckBox.class).get(0).setSelected(true);
            return NotifyDescriptor.OK_OPTION;
        });
        assertTrue(GUIUtil.displayMemoryThresholdExcededWarning(Long.valueOf(1000 * MB), Long.valueOf(950 * MB)));
    }

    /**
     * A new entry's alias may not be empty, and an alias in use is taken only when the user agrees
     * to replace that entry.
     */
    @Test
    public void aliasDialogRefusesEmptyAliasesAndAsksBeforeReusingOne() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        keyStore.load(null, null);
        keyStore.setEntry("used", new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("AES").generateKey()),
                new KeyStore.PasswordProtection("pw".toCharArray()));

        final String[] prefilled = new String[1];
        RecordingDialogDisplayer.reset(
                d -> {
                    prefilled[0] = ((NotifyDescriptor.InputLine) d).getInputText();
                    return input(d, " ");
                },
                d -> NotifyDescriptor.OK_OPTION,
                d -> input(d, "used"), d -> NotifyDescriptor.NO_OPTION,
                d -> input(d, "free"));
        assertEquals("free", GUIUtil.showChangeAliasDialog("suggested", keyStore));
        List<NotifyDescriptor> shown = RecordingDialogDisplayer.shown;
        assertEquals("suggested", prefilled[0]);
        assertEquals(NotifyDescriptor.WARNING_MESSAGE, shown.get(1).getMessageType());
        assertTrue(shown.get(3) instanceof NotifyDescriptor.Confirmation);

        RecordingDialogDisplayer.reset(d -> input(d, "used"), d -> NotifyDescriptor.YES_OPTION);
        assertEquals("used", GUIUtil.showChangeAliasDialog("suggested", keyStore));

        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.CANCEL_OPTION);
        assertNull(GUIUtil.showChangeAliasDialog("suggested", keyStore));
    }

    private static Object input(NotifyDescriptor descriptor, String text) {
        ((NotifyDescriptor.InputLine) descriptor).setInputText(text);
        return NotifyDescriptor.OK_OPTION;
    }
}
