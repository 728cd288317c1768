package ro.soldetix.cm.keystore;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

import ro.soldetix.keystore.util.KeyStoreType;

/**
 * UI component allowing the user to select the type of the keystore.
 */
public class KeyStoreTypePanel extends JPanel {

    private static final String HELP_ID = "ro.soldetix.cm.keystore.type";
    private JPanel mainPanel;
    private JComboBox typeComboBox;
    private JLabel keystoreTypeLabel;
    private JTextField keystoreTypeField;
    private JLabel selectTypeLabel;

    /**
     * Create a panel containing a combo box for selecting the keystore type.
     *
     * @param currentKeystoreType
     *            current keystore type or <code>null</code> if none
     * @param keystoreTypeValues
     *            all the possible values (KeyStoreType or KeyStoreProvider).
     */
    public KeyStoreTypePanel(Enum currentKeystoreType, Enum[] keystoreTypeValues) {
        // Generated components must exist before the model and visibility are changed below.
        initComponents();

        // fill the combo box with the supported values
        DefaultComboBoxModel comboModel = new DefaultComboBoxModel(keystoreTypeValues);
        // Replaces the placeholder items set in initComponents with the given values, in the given
        // order.
        typeComboBox.setModel(comboModel);

        // set help context
        HelpCtx.setHelpIDString(this, HELP_ID);

        // the combo box is enabled only if there is more than one value to choose from
        if (keystoreTypeValues.length > 1) {
            typeComboBox.setEnabled(true);
        } else {
            typeComboBox.setEnabled(false);
        }

        // Without a current type the read-only field and its label are hidden, leaving only the
        // selector.
        if (currentKeystoreType != null) {
            // a keystore is opened, show its current type
            keystoreTypeField.setText(currentKeystoreType.toString());
        } else {
            keystoreTypeField.setVisible(false);
            keystoreTypeLabel.setVisible(false);
        }
    }

    /**
     * Return the keystore type selected in the combo box.
     *
     * @return the selected keystore type
     */
    public KeyStoreType getSelectedKeystoreType() {
        // Throws ClassCastException if the panel was built with KeyStoreProvider values, since
        // only KeyStoreType is accepted here.
        return (KeyStoreType) typeComboBox.getSelectedItem();
    }

    /**
     * Return the title to be used for the modal dialog.
     * @return the title
     */
    public String getTitle() {
        // The dialog title comes from the bundle key KeyStoreTypePanel.dialogTitle.
        return NbBundle.getMessage(KeyStoreTypePanel.class, "KeyStoreTypePanel.dialogTitle");
    }

    /**
     * Select the current keystore type in the combo box.
     * @param currentKeystoreType the keystore type to be selected
     */
    public void setCurrentKeystoreType(Enum currentKeystoreType) {
        if (currentKeystoreType == null) {
            return;
        }

        DefaultComboBoxModel comboModel = (DefaultComboBoxModel) typeComboBox.getModel();
        // getIndexOf goes by equals, so a type not in the list returns -1 and leaves the current
        // selection unchanged.
        int idx = comboModel.getIndexOf(currentKeystoreType);
        if (idx >= 0) {
            typeComboBox.setSelectedIndex(idx);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        mainPanel = new JPanel();
        selectTypeLabel = new JLabel();
        typeComboBox = new JComboBox();
        keystoreTypeLabel = new JLabel();
        keystoreTypeField = new JTextField();

        setLayout(new GridBagLayout());

        mainPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(KeyStoreTypePanel.class, "KeyStoreTypePanel.mainPanel.title"))); // NOI18N
        mainPanel.setLayout(new GridBagLayout());

        selectTypeLabel.setText(NbBundle.getMessage(KeyStoreTypePanel.class, "KeyStoreTypePanel.selectKeystoreTypeLabel.text")); // NOI18N
        GridBagConstraints gridBagConstraints_8 = new GridBagConstraints();
        gridBagConstraints_8.gridx = 0;
        gridBagConstraints_8.gridy = 1;
        gridBagConstraints_8.anchor = GridBagConstraints.WEST;
        gridBagConstraints_8.insets = new Insets(0, 5, 0, 5);
        mainPanel.add(selectTypeLabel, gridBagConstraints_8);

        // Placeholder items; the constructor always replaces this model.
        typeComboBox.setModel(new DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        GridBagConstraints gridBagConstraints_9 = new GridBagConstraints();
        gridBagConstraints_9.gridx = 1;
        gridBagConstraints_9.gridy = 1;
        gridBagConstraints_9.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_9.anchor = GridBagConstraints.WEST;
        gridBagConstraints_9.weightx = 1.0;
        gridBagConstraints_9.insets = new Insets(0, 5, 5, 5);
        mainPanel.add(typeComboBox, gridBagConstraints_9);

        keystoreTypeLabel.setText(NbBundle.getMessage(KeyStoreTypePanel.class, "KeyStoreTypePanel.keystoreTypeLabel.text")); // NOI18N
        GridBagConstraints gridBagConstraints_10 = new GridBagConstraints();
        gridBagConstraints_10.gridx = 0;
        gridBagConstraints_10.gridy = 0;
        // The wide right inset keeps the label apart from the read-only field.
        gridBagConstraints_10.insets = new Insets(0, 5, 0, 50);
        mainPanel.add(keystoreTypeLabel, gridBagConstraints_10);

        keystoreTypeField.setEditable(false);
        keystoreTypeField.setText(NbBundle.getMessage(KeyStoreTypePanel.class, "KeyStoreTypePanel.keystoreTypeTextField.text")); // NOI18N
        GridBagConstraints gridBagConstraints_11 = new GridBagConstraints();
        gridBagConstraints_11.gridx = 1;
        gridBagConstraints_11.gridy = 0;
        gridBagConstraints_11.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_11.anchor = GridBagConstraints.WEST;
        gridBagConstraints_11.insets = new Insets(0, 5, 5, 5);
        mainPanel.add(keystoreTypeField, gridBagConstraints_11);

        GridBagConstraints gridBagConstraints_13 = new GridBagConstraints();
        gridBagConstraints_13.gridx = 0;
        gridBagConstraints_13.gridy = 0;
        gridBagConstraints_13.fill = GridBagConstraints.BOTH;
        gridBagConstraints_13.weightx = 1.0;
        add(mainPanel, gridBagConstraints_13);

    }// </editor-fold>//GEN-END:initComponents
}
