/*
 * Offers three mutually exclusive sources of revocation data as radio buttons in one group, with a
 * path field and browse button for the file choice and a text field for the URL choice. Each radio
 * click calls updateFields, which enables only the inputs of the selected source, so the
 * constructor picks the first button and calls updateFields once to set the starting state.
 * Callers read the choice through the three source queries and the entered values through getFile
 * and getURLString. The values are returned as typed, with no check here that the file exists or
 * the URL parses.
 */
package ro.soldetix.cm.certificate.actions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.NbBundle;

import ro.soldetix.guiutil.ExtensionsFileFilter;

/**
 * Asks where the revocation information of a certificate comes from: the certificate's own CRL
 * distribution points (the default), a CRL file or a CRL URL.
 */
public class GetRevocationStatusPanel extends JPanel {

    private final JRadioButton extensionRadioButton = new JRadioButton();
    private final JRadioButton fileRadioButton = new JRadioButton();
    private final JRadioButton urlRadioButton = new JRadioButton();
    private final JTextField fileField = new JTextField(30);
    private final JButton browseButton = new JButton();
    private final JTextField urlField = new JTextField(30);

    public GetRevocationStatusPanel() {
        initComponents();
        // setSelected does not fire the action listener, so updateFields is called explicitly to
        // disable the file and URL inputs at start.
        extensionRadioButton.setSelected(true);
        updateFields();
    }

    public String getDialogTitle() {
        return NbBundle.getMessage(GetRevocationStatusPanel.class, "GetRevocationStatusPanel.dialogTitle");
    }

    public boolean isCertificateExtensionSource() {
        return extensionRadioButton.isSelected();
    }

    public boolean isFileSource() {
        return fileRadioButton.isSelected();
    }

    public boolean isURLSource() {
        return urlRadioButton.isSelected();
    }

    /**
     * @return the CRL file, null when none is given
     */
    public File getFile() {
        // Whitespace is trimmed, so a field holding only spaces counts as no file and gives null.
        String path = fileField.getText().trim();
        return path.length() == 0 ? null : new File(path);
    }

    public String getURLString() {
        // Trimmed like the path; an empty field gives an empty string, not null.
        return urlField.getText().trim();
    }

    private void updateFields() {
        // Disabled fields keep their text, so switching source and back keeps what was typed, and
        // the getters still return it whichever source is selected.
        fileField.setEnabled(fileRadioButton.isSelected());
        browseButton.setEnabled(fileRadioButton.isSelected());
        urlField.setEnabled(urlRadioButton.isSelected());
    }

    private void browse() {
        ExtensionsFileFilter filter = new ExtensionsFileFilter(new String[] {"crl", "pem"},
                NbBundle.getMessage(GetRevocationStatusPanel.class, "GetRevocationStatusPanel.crlFilesFilter"));
        // The chooser offers only CRL and PEM files and no directories; a null result (no file
        // chosen) leaves the field as it was.
        File file = new FileChooserBuilder(GetRevocationStatusPanel.class)
                .setTitle(NbBundle.getMessage(GetRevocationStatusPanel.class, "GetRevocationStatusPanel.fileChooser.title"))
                .addFileFilter(filter).setFileFilter(filter).setFilesOnly(true).showOpenDialog();
        if (file != null) {
            fileField.setText(file.getAbsolutePath());
        }
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        // The group makes the three buttons exclusive; one listener serves all three because every
        // change needs the same refresh.
        ButtonGroup group = new ButtonGroup();
        ActionListener radioListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                updateFields();
            }
        };
        extensionRadioButton.setText(NbBundle.getMessage(GetRevocationStatusPanel.class, "GetRevocationStatusPanel.extensionRadioButton.text"));
        fileRadioButton.setText(NbBundle.getMessage(GetRevocationStatusPanel.class, "GetRevocationStatusPanel.fileRadioButton.text"));
        urlRadioButton.setText(NbBundle.getMessage(GetRevocationStatusPanel.class, "GetRevocationStatusPanel.urlRadioButton.text"));
        browseButton.setText(NbBundle.getMessage(GetRevocationStatusPanel.class, "GetRevocationStatusPanel.browseButton.text"));
        for (JRadioButton radio : new JRadioButton[] {extensionRadioButton, fileRadioButton, urlRadioButton}) {
            group.add(radio);
            radio.addActionListener(radioListener);
        }
        browseButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        });

        add(extensionRadioButton, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 10, 5, 10), 0, 0));
        add(fileRadioButton, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 10), 0, 0));
        // The path field and browse button share row 2; the left inset of 30 indents the input
        // under its radio button, as for the URL field in row 4.
        add(fileField, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 30, 5, 5), 0, 0));
        add(browseButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 5, 10), 0, 0));
        add(urlRadioButton, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 0, 10), 0, 0));
        add(urlField, new GridBagConstraints(0, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 30, 10, 10), 0, 0));
    }
}
