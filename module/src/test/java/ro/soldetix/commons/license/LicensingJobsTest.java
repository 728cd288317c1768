/*
 * Runs the licence jobs with no licence installed: the startup flow through Installer.install, the
 * install button's listener and the view action. Dialogs go to RecordingDialogDisplayer, which
 * records each descriptor and answers CLOSED_OPTION when no answer is queued; messages() turns the
 * recorded descriptors into their messages. Each test resets the recorder before it acts, so it
 * sees only its own dialogs. The startup messages are copied once in @BeforeClass, because later
 * resets clear the shared list.
 */
package ro.soldetix.commons.license;

import java.util.ArrayList;
import java.util.List;

import org.openide.NotifyDescriptor;

import ro.soldetix.guiutil.RecordingDialogDisplayer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

import ro.soldetix.lm.api.LicensingFactory;
import ro.soldetix.lm.common.exceptions.LicensingException;

import static org.junit.Assert.*;

/**
 * The licence jobs without a licence: the start flow, install, view, and the feature check that
 * guards the actions.
 */
public class LicensingJobsTest {


    private static ErrorInfo startResult;
    private static List<Object> startMessages;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startAsTheModuleDoes() {
        RecordingDialogDisplayer.reset();
        startResult = Installer.install("ro.soldetix.cm.admin.licenseRegistration");
        // the start flow notifies at once (not through the event queue): keep what it showed
        startMessages = messages();
    }

    @Test
    public void startWithoutLicenceLeadsToTheInstallationDialog() throws Exception {
        // fatal and not "OK": handleResult shows the error, then the installation dialog, whose
        // cancel exits
        assertTrue(startResult.isFatal());
        // The error message must not claim success even though the result object carries one.
        assertFalse(startResult.getErrorMessage().contains("OK"));
        assertTrue(startResult.getException() instanceof LicensingException);
        // The startup must have shown the Installer bundle's no-public-key text as one of its
        // messages.
        assertTrue(startMessages.contains(NbBundle.getMessage(Installer.class, "Installer.noPublicKey")));
        assertFalse(LicensingFactory.getLicenseManager().hasLicense());
    }

    @Test
    public void installLicenceRefusesTheChosenFileAndAsksForAMissingName() throws Exception {
        InstallLicensePanel panel = new InstallLicensePanel();
        panel.showRegisteredMessage();
        JTextField path = RecordingDialogDisplayer.find(panel, JTextField.class).get(0);
        // InstallButtonListener is an inner class, so it needs an enclosing InstallLicenseAction
        // instance.
        InstallLicenseAction.InstallButtonListener listener = new InstallLicenseAction().new InstallButtonListener(panel);
        // The action command is the bundle's Install text, as the real button would send it.
        ActionEvent install = new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, NbBundle.getMessage(InstallLicenseAction.class, "Install"));

        RecordingDialogDisplayer.reset();
        // With an empty path exactly one message is expected: the prompt to select a licence file.
        path.setText("");
        listener.actionPerformed(install);
        assertEquals(NbBundle.getMessage(InstallLicenseAction.class, "Select-license-file"), messages().get(0));
        assertEquals(1, messages().size());

        File licence = folder.newFile("security.lic");
        // A file with non-licence content must fail: the first label of the error panel holds the
        // ParameterMissingException text, and the completion message never appears.
        Files.write(licence.toPath(), "not a licence".getBytes(StandardCharsets.UTF_8));
        RecordingDialogDisplayer.reset();
        path.setText(licence.getAbsolutePath());
        listener.actionPerformed(install);
        // The last recorded message is taken because other dialogs may be shown before the error
        // panel.
        Object shown = messages().get(messages().size() - 1);
        assertTrue(shown instanceof ErrorPanel);
        String text = RecordingDialogDisplayer.find((ErrorPanel) shown, JLabel.class).get(0).getText();
        assertTrue(text, text.contains(NbBundle.getMessage(Installer.class, "ParameterMissingException")));
        assertFalse(messages().contains(NbBundle.getMessage(Installer.class, "InstallingComplete")));
        assertFalse(LicensingFactory.getLicenseManager().hasLicense());
    }

    @Test
    public void viewLicenceSaysThatNoneIsInstalled() {
        RecordingDialogDisplayer.reset();
        // The event is null; exactly one message is expected, the no-licence notice.
        new ViewLicenseAction().actionPerformed(null);
        assertEquals(1, messages().size());
        assertEquals(NbBundle.getMessage(Installer.class, "ViewLicenseAction.NoLicenseInstalled"), messages().get(0));
    }

    /**
     * Builds a new list each call, so a later reset does not change a list a test already holds.
     */
    private static List<Object> messages() {
        List<Object> messages = new ArrayList<Object>();
        for (NotifyDescriptor descriptor : RecordingDialogDisplayer.shown) {
            messages.add(descriptor.getMessage());
        }
        return messages;
    }
}
