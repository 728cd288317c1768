/*
 * Shows a given title and text in a modal NetBeans dialog, with the text read-only in a scrollable
 * 25-row, 80-column monospaced area. The dialog has one localized close option and a help context
 * built from the stored help ID.
 */
package ro.soldetix.guiutil;

import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Modal dialog showing a read-only text, such as a policy file or an ASN.1 dump.
 */
public class InformationDialog {

    private final String title;
    private final String content;
    private final String helpId;

    public InformationDialog(String title, String content, String helpId) {
        this.title = title;
        this.content = content;
        this.helpId = helpId;
    }

    public void showDialog() {
        JTextArea textArea = new JTextArea(content, 25, 80);
        textArea.setEditable(false);
        // Keeps the look and feel's font size and only switches the family to monospaced, so
        // columns in dumps stay aligned.
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
        // Moves the caret to the start so the scroll pane opens at the first line.
        textArea.setCaretPosition(0);

        String closeOption = NbBundle.getMessage(InformationDialog.class, "InformationDialog.closeOption");
        // The close text is both the only option and the initial value of the modal descriptor.
        DialogDescriptor descriptor = new DialogDescriptor(new JScrollPane(textArea), title, true, new Object[]{closeOption},
                closeOption, DialogDescriptor.DEFAULT_ALIGN, new HelpCtx(helpId), null);
        DialogDisplayer.getDefault().notify(descriptor);
    }
}
