package ro.soldetix.cm.keystore.nodes.actions;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.NbBundle;

import ro.soldetix.guiutil.GUIUtil;

/**
 * Approves the selection of a signing file chooser: the file to be signed must exist, and unless
 * it is overwritten an output file must be chosen in the accessory. Subclasses add their own
 * checks in {@link #customValidations()}.
 */
public class SignatureParametersValidator implements FileChooserBuilder.SelectionApprover {

    /** The chooser whose selection is approved; set after the builder created it. */
    protected JFileChooser chooser;

    /**
     * This must be called before the chooser is shown. Until then approve rejects every selection.
     */
    public void setChooser(JFileChooser chooser) {
        this.chooser = chooser;
    }

    @Override
    public boolean approve(File[] selection) {
        // Without a chooser there is nothing to read the selection and the accessory from.
        if (chooser == null) {
            return false;
        }
        // The file is read from the chooser, not from the selection argument, so only the
        // chooser's single selected file is checked.
        File selectedFile = chooser.getSelectedFile();
        if (selectedFile == null) {
            showMessageDialog(NbBundle.getMessage(SignatureParametersValidator.class,
                    "SignatureParametersValidator.inputFileNotSet"));
            return false;
        }
        if (!selectedFile.exists()) {
            showMessageDialog(NbBundle.getMessage(SignatureParametersValidator.class,
                    "SignatureParametersValidator.fileNonExistentMessage", selectedFile.getAbsolutePath()));
            return false;
        }
        JComponent accessory = chooser.getAccessory();
        // With no accessory, or an accessory of any other type, the output check is skipped.
        if (accessory instanceof SignatureParametersPanel) {
            SignatureParametersPanel panel = (SignatureParametersPanel) accessory;
            // An output file is required only when the signed file does not replace the input
            // file.
            if (!panel.getFileOverwriteSetting() && panel.getNewSelectedOutputFile() == null) {
                showMessageDialog(NbBundle.getMessage(SignatureParametersValidator.class,
                        "SignatureParametersValidator.outputFileNotSet"));
                return false;
            }
        }
        // Subclass checks run only after every base check has passed, and their result decides
        // approval.
        return customValidations();
    }

    /**
     * Checks of the subclasses, run after the base checks passed.
     *
     * @return true if the selection may be approved
     */
    protected boolean customValidations() {
        return true;
    }

    /**
     * This only shows an error dialog. The caller still has to return false itself.
     */
    protected void showMessageDialog(String message) {
        NotifyDescriptor.Message msgDesc = new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(msgDesc);
    }

    /**
     * @return true only when the user answers Yes
     */
    protected boolean showYesNoQuestion(String message, String title) {
        return GUIUtil.displayYesNoQuestionMessage(message, title);
    }
}
