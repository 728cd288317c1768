/*
 * Shows an error message in a borderless scroll pane and can copy that message, the exception's
 * own message and its full stack trace to the system clipboard as one text block. The constructor
 * builds the components before it sets the label text, so initComponents must run first. copy can
 * be called any time after construction, for example from a dialog button.
 */
package ro.soldetix.commons.license;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JPanel;

import org.openide.util.NbBundle;

public class ErrorPanel extends JPanel implements ClipboardOwner {

    private String message;
    private Exception exception;

    /**
     * Keeps the exception and the message for copy. The label can only be filled after
     * initComponents has created it.
     */
    public ErrorPanel(Exception e, String errorMessage) {
        this.exception = e;
        this.message = errorMessage;
        initComponents();
        messageLabel.setText(errorMessage);
        messageLabel.setVisible(true);
    }

    public String getDialogTitle() {
        return NbBundle.getMessage(ErrorPanel.class, "ErrorPanel.dialogTitle");
    }

    public void copy() {
        // Copy the message, the exception message and the stack trace
        String newLine = System.getProperty("line.separator");
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // printStackTrace writes the trace into the StringWriter, and its text is appended after
        // the two message lines, each followed by the platform line separator.
        exception.printStackTrace(pw);
        String msg = message + newLine + exception.getMessage() + newLine + sw.toString();
        StringSelection stringSelection = new StringSelection(msg);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // Passing this panel as owner means lostOwnership runs when another program replaces the
        // clipboard contents; that method does nothing.
        clipboard.setContents(stringSelection, this);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        scrollPane = new javax.swing.JScrollPane();
        messageLabel = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        scrollPane.setBorder(null);

        messageLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 3, 5));
        scrollPane.setViewportView(messageLabel);

        add(scrollPane, java.awt.BorderLayout.CENTER);
    }

    private javax.swing.JLabel messageLabel;
    private javax.swing.JScrollPane scrollPane;

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
