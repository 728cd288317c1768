package ro.soldetix.guiutil;

import java.io.File;

import javax.swing.JFileChooser;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.NbBundle;

/**
 * Approver for open dialogs: refuses a selection with a file that does not exist or cannot be
 * read, and says which one.
 */
public class FileNonExistentApprover implements FileChooserBuilder.SelectionApprover {

    /** The chooser whose selection is approved; relative names are resolved in its folder. */
    protected JFileChooser chooser;

    public void setFileChooser(JFileChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public boolean approve(File[] files) {
        // An empty or null selection is refused without a message.
        if ((files == null) || (files.length == 0)) {
            return false;
        }
        for (File file : files) {
            File resolved = file;
            // A typed relative name is checked in the chooser's folder. Without a chooser it is
            // checked relative to the working directory.
            if (!resolved.isAbsolute() && (chooser != null) && (chooser.getCurrentDirectory() != null)) {
                resolved = new File(chooser.getCurrentDirectory(), file.getPath());
            }
            // Checking stops at the first missing or unreadable file, and only that file is
            // reported.
            if (!resolved.exists() || !resolved.canRead()) {
                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                        NbBundle.getMessage(FileNonExistentApprover.class, "FileNonExistentApprover.fileNotFound", resolved.getPath()),
                        NotifyDescriptor.ERROR_MESSAGE));
                return false;
            }
        }
        return true;
    }
}
