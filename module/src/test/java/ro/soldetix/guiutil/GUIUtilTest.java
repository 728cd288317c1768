package ro.soldetix.guiutil;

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
        // Answers OK without ticking the check box, so the warning must not stop the monitoring.
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.OK_OPTION);
        assertFalse(GUIUtil.displayMemoryThresholdExcededWarning(Long.valueOf(1000 * MB), Long.valueOf(950 * MB)));
        NotifyDescriptor warning = RecordingDialogDisplayer.shown.get(0);
        assertEquals(NotifyDescriptor.WARNING_MESSAGE, warning.getMessageType());
        String text = RecordingDialogDisplayer.find(warning.getMessage(), JLabel.class).get(0).getText();
        // 950 MB of 1000 MB is 95%, so the text carries both sizes and the share.
        assertTrue(text, text.contains("950") && text.contains("1000") && text.contains("95%"));

        RecordingDialogDisplayer.reset(d -> {
            // Ticking the check box before answering stands for the user asking not to be warned
            // again.
            RecordingDialogDisplayer.find(d.getMessage(), JCheckBox.class).get(0).setSelected(true);
            return NotifyDescriptor.OK_OPTION;
        });
        assertTrue(GUIUtil.displayMemoryThresholdExcededWarning(Long.valueOf(1000 * MB), Long.valueOf(950 * MB)));
    }
}
