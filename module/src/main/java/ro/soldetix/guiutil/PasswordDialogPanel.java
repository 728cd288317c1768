package ro.soldetix.guiutil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * Body of the dialog that asks for the password of a key store or entry. After a wrong password
 * the same panel is shown again with a warning.
 */
public class PasswordDialogPanel extends JPanel {

    private final String name;
    /** The start of the bundle keys of the texts: this class's name or a subclass's. */
    private final String keyPrefix;
    private final JLabel textLabel = new JLabel();
    private final JLabel passwordLabel = new JLabel();
    private final JPasswordField passwordField = new JPasswordField(20);
    private final JLabel invalidPasswordLabel = new JLabel();

    /**
     * @param name the key store file or entry the password is for
     */
    public PasswordDialogPanel(String name) {
        this(name, "PasswordDialogPanel");
    }

    /**
     * For a subclass with texts of its own: keyPrefix + ".text", ".passwordLabel.text" and
     * ".title" in the bundle of this package.
     */
    protected PasswordDialogPanel(String name, String keyPrefix) {
        this.name = name;
        this.keyPrefix = keyPrefix;
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        // The name is passed as the message argument {0}.
        textLabel.setText(NbBundle.getMessage(PasswordDialogPanel.class, keyPrefix + ".text", name));
        // Mnemonics takes the mnemonic letter from an '&' in the text and removes the marker from
        // the label.
        Mnemonics.setLocalizedText(passwordLabel, NbBundle.getMessage(PasswordDialogPanel.class, keyPrefix + ".passwordLabel.text"));
        passwordLabel.setLabelFor(passwordField);
        // This warning always uses the fixed key, so subclasses share it whatever their prefix.
        invalidPasswordLabel.setText(NbBundle.getMessage(PasswordDialogPanel.class, "PasswordDialogPanel.invalidPassword"));
        invalidPasswordLabel.setForeground(Color.RED);
        // The warning stays hidden until setInvalidPassword is called.
        invalidPasswordLabel.setVisible(false);

        // Grid layout: the text spans both columns in row 0. Label and field share row 1. The
        // warning spans both columns in row 2.
        add(textLabel, new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(10, 10, 5, 10), 0, 0));
        add(passwordLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 5, 5), 0, 0));
        add(passwordField, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 10), 0, 0));
        add(invalidPasswordLabel, new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 10, 10, 10), 0, 0));
    }

    public String getDialogTitle() {
        return NbBundle.getMessage(PasswordDialogPanel.class, keyPrefix + ".title");
    }

    /**
     * @return the typed password, "" when nothing was typed
     */
    public String getPassword() {
        // A new String is built from the field's char array on every call.
        return new String(passwordField.getPassword());
    }

    /**
     * Marks the last password as wrong: shows the warning and clears the field for a new try.
     */
    public void setInvalidPassword() {
        invalidPasswordLabel.setVisible(true);
        // The field is cleared so the next try starts empty. Once shown, the warning stays visible
        // for later tries.
        passwordField.setText("");
        passwordField.requestFocusInWindow();
    }

    /**
     * Replaces the text above the password field.
     */
    public void setDialogText(String text) {
        textLabel.setText(text);
    }
}
