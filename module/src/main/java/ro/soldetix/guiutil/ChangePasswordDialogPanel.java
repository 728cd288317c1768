package ro.soldetix.guiutil;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Asks for a new password, typed twice, for a key store or an entry.
 */
public class ChangePasswordDialogPanel extends PasswordDialogPanel {

    private final boolean allowEmptyPassword;
    private final JLabel confirmationLabel = new JLabel();
    private final JPasswordField confirmationField = new JPasswordField(20);

    /**
     * @param name the key store or entry the password is for
     * @param allowEmptyPassword whether an empty password is accepted
     */
    public ChangePasswordDialogPanel(String name, boolean allowEmptyPassword) {
        super(name, "ChangePasswordDialogPanel");
        this.allowEmptyPassword = allowEmptyPassword;
        Mnemonics.setLocalizedText(confirmationLabel, NbBundle.getMessage(ChangePasswordDialogPanel.class, "ChangePasswordDialogPanel.confirmationLabel.text"));
        confirmationLabel.setLabelFor(confirmationField);

        // row 2 holds the wrong password warning, which stays hidden here
        add(confirmationLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 10, 5), 0, 0));
        // Only the field column has a horizontal weight, so the field takes any extra width and
        // the label keeps its own.
        add(confirmationField, new GridBagConstraints(1, 3, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 10, 10), 0, 0));
    }

    /**
     * Checks that the password is not empty (unless allowed) and that the confirmation matches.
     *
     * @param showMessages whether a failed check is explained in a warning dialog
     */
    public boolean checkPasswords(boolean showMessages) {
        String password = getPassword();
        String failedCheck = null;
        // The empty check comes first, so an empty password whose confirmation also differs
        // reports only the empty-password message. When empty passwords are allowed, an empty
        // password still needs an empty confirmation.
        if (!allowEmptyPassword && password.isEmpty()) {
            failedCheck = "ChangePasswordDialogPanel.emptyPassword";
        } else if (!password.equals(new String(confirmationField.getPassword()))) {
            failedCheck = "ChangePasswordDialogPanel.passwordsDiffer";
        }
        // The failed check is also the bundle key of its message. With showMessages false, the
        // caller can validate without any dialog.
        if ((failedCheck != null) && showMessages) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(
                    NbBundle.getMessage(ChangePasswordDialogPanel.class, failedCheck), NotifyDescriptor.WARNING_MESSAGE));
        }
        // True only when both checks passed.
        return failedCheck == null;
    }
}
