package ro.soldetix.guiutil;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.NbBundle;

/**
 * Approver for save dialogs: gives the chosen name the extension of the active filter and asks
 * before an existing file is overwritten.
 */
public class FileOverwriteApprover implements FileChooserBuilder.SelectionApprover {

    /** The chooser whose selection is approved; set after the builder created it. */
    protected JFileChooser chooser;

    public void setFileChooser(JFileChooser chooser) {
        this.chooser = chooser;
    }

    /**
     * @return false when nothing is selected or the user does not want to overwrite the existing
     * file
     */
    @Override
    public boolean approve(File[] files) {
        // The extension is added first, so the existence check and the overwrite question are
        // about the name that will actually be written. For example, typed "keys" is checked as
        // "keys.jks".
        updateFileNameExtension();

        File file = null;
        if (chooser != null) {
            // The chooser's selection is preferred over the array, because updateFileNameExtension
            // changed only the chooser's selected file.
            file = chooser.getSelectedFile();
        } else if ((files != null) && (files.length > 0)) {
            file = files[0];
        }
        if (file == null) {
            return false;
        }
        // Answering no refuses the selection.
        if (file.exists()) {
            return GUIUtil.displayYesNoQuestionMessage(
                    NbBundle.getMessage(FileOverwriteApprover.class, "FileOverwriteApprover.overwrite", file.getName()),
                    NbBundle.getMessage(FileOverwriteApprover.class, "FileOverwriteApprover.overwrite.title"));
        }
        return true;
    }

    /**
     * When the active filter is an extensions filter and the selected name has none of its
     * extensions, appends the first one.
     */
    protected void updateFileNameExtension() {
        if (chooser == null) {
            return;
        }
        FileFilter filter = chooser.getFileFilter();
        File file = chooser.getSelectedFile();
        // Names the filter already accepts are kept as they are: folders, a matching extension, or
        // one of its exact names such as "cacerts".
        if ((file != null) && (filter instanceof ExtensionsFileFilter) && !filter.accept(file)) {
            String[] extensions = ((ExtensionsFileFilter) filter).getExtensions();
            if (extensions.length > 0) {
                // The first extension of the filter serves as the default.
                chooser.setSelectedFile(FileExtensionsUtil.updateExtensionForFile(file, (ExtensionsFileFilter) filter, extensions[0]));
            }
        }
    }
}
