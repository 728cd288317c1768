package ro.soldetix.guiutil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Asks for a new password, typed twice, for a key store or an entry.
 */
public class ChangePasswordDialogPanel extends JPanel {

    private final String name;
    private final boolean allowEmptyPassword;
    private final JLabel textLabel = new JLabel();
    private final JLabel passwordLabel = new JLabel();
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JLabel confirmationLabel = new JLabel();
    private final JPasswordField confirmationField = new JPasswordField(20);

    /**
     * @param name the key store or entry the password is for
     * @param allowEmptyPassword whether an empty password is accepted
     */
    public ChangePasswordDialogPanel(String name, boolean allowEmptyPassword) {
        this.name = name;
        this.allowEmptyPassword = allowEmptyPassword;
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        textLabel.setText(NbBundle.getMessage(ChangePasswordDialogPanel.class, "ChangePasswordDialogPanel.text", name));
        Mnemonics.setLocalizedText(passwordLabel, NbBundle.getMessage(ChangePasswordDialogPanel.class, "ChangePasswordDialogPanel.passwordLabel.text"));
        passwordLabel.setLabelFor(passwordField);
        Mnemonics.setLocalizedText(confirmationLabel, NbBundle.getMessage(ChangePasswordDialogPanel.class, "ChangePasswordDialogPanel.confirmationLabel.text"));
        confirmationLabel.setLabelFor(confirmationField);

        add(textLabel, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 5, 10), 0, 0));
        add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 5, 5), 0, 0));
        add(passwordField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 10), 0, 0));
        add(confirmationLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 10, 5), 0, 0));
        add(confirmationField, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 10, 10), 0, 0));
    }

    public String getDialogTitle() {
        return NbBundle.getMessage(ChangePasswordDialogPanel.class, "ChangePasswordDialogPanel.title");
    }

    public String getPassword() {
        return new String(passwordField.getPassword());
    }

    /**
     * Checks that the password is not empty (unless allowed) and that the confirmation matches.
     *
     * @param showMessages whether a failed check is explained in a warning dialog
     */
    public boolean checkPasswords(boolean showMessages) {
        char[] password = passwordField.getPassword();
        String failedCheck = null;
        if (!allowEmptyPassword && (password.length == 0)) {
            failedCheck = "ChangePasswordDialogPanel.emptyPassword";
        } else if (!Arrays.equals(password, confirmationField.getPassword())) {
            failedCheck = "ChangePasswordDialogPanel.passwordsDiffer";
        }
        if ((failedCheck != null) && showMessages) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    NbBundle.getMessage(ChangePasswordDialogPanel.class, failedCheck), NotifyDescriptor.WARNING_MESSAGE));
        }
        return failedCheck == null;
    }
}
