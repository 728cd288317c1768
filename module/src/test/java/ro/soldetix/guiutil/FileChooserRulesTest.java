package ro.soldetix.guiutil;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;

import static org.junit.Assert.*;

/**
 * The filters, the extension rule and the approvers that the open and save dialogs rest on.
 */
public class FileChooserRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void filterAcceptsFoldersExactNamesAndExtensionsIgnoringCase() throws Exception {
        ExtensionsFileFilter filter = new ExtensionsFileFilter(new String[]{"cacerts"}, new String[]{"jks", "p12"}, "key stores");
        assertTrue(filter.accept(folder.getRoot()));
        assertTrue(filter.accept(new File("/x/CACERTS")));
        assertTrue(filter.accept(new File("/x/store.JKS")));
        assertFalse(filter.accept(new File("/x/cacerts.txt")));
        assertFalse(filter.accept(new File("/x/jks")));

        File dir = folder.getRoot();
        assertEquals(new File(dir, "store.pfx"), FileExtensionsUtil.updateExtensionForFile(new File(dir, "store.p12"), filter, "pfx"));
        assertEquals(new File(dir, "store.pfx"), FileExtensionsUtil.updateExtensionForFile(new File(dir, "store"), filter, "pfx"));
        assertEquals(new File(dir, "store.old.pfx"), FileExtensionsUtil.updateExtensionForFile(new File(dir, "store.old"), filter, "pfx"));
    }

    @Test
    public void saveApproverAddsTheFilterExtensionAndAsksBeforeOverwriting() throws Exception {
        JFileChooser chooser = new JFileChooser(folder.getRoot());
        chooser.setFileFilter(new ExtensionsFileFilter(new String[]{"p12", "pfx"}, "PKCS#12"));
        FileOverwriteApprover approver = new FileOverwriteApprover();
        approver.setFileChooser(chooser);

        chooser.setSelectedFile(new File(folder.getRoot(), "out"));
        RecordingDialogDisplayer.reset();
        assertTrue(approver.approve(new File[]{chooser.getSelectedFile()}));
        assertEquals(new File(folder.getRoot(), "out.p12"), chooser.getSelectedFile());
        assertTrue(RecordingDialogDisplayer.shown.isEmpty());

        Files.write(new File(folder.getRoot(), "out.p12").toPath(), new byte[]{1});
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.NO_OPTION);
        assertFalse(approver.approve(new File[]{chooser.getSelectedFile()}));
        assertTrue(((String) RecordingDialogDisplayer.shown.get(0).getMessage()).contains("out.p12"));
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.YES_OPTION);
        assertTrue(approver.approve(new File[]{chooser.getSelectedFile()}));
    }

    @Test
    public void openApproverRefusesMissingFilesAndResolvesRelativeNames() throws Exception {
        File existing = folder.newFile("trust.jks");
        JFileChooser chooser = new JFileChooser(folder.getRoot());
        FileNonExistentApprover approver = new FileNonExistentApprover();
        approver.setFileChooser(chooser);

        RecordingDialogDisplayer.reset();
        assertTrue(approver.approve(new File[]{new File("trust.jks")}));
        assertTrue(approver.approve(new File[]{existing}));
        assertFalse(approver.approve(new File[0]));
        assertTrue(RecordingDialogDisplayer.shown.isEmpty());

        File missing = new File(folder.getRoot(), "missing.jks");
        assertFalse(approver.approve(new File[]{existing, missing}));
        NotifyDescriptor error = RecordingDialogDisplayer.shown.get(0);
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, error.getMessageType());
        assertTrue(((String) error.getMessage()).contains(missing.getPath()));
    }
}
