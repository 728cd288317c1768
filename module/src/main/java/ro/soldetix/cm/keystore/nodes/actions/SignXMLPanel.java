/*
 * Builds the XML signing options: a titled group with signature type, enveloping object ID, digest
 * and canonicalization choices and two key-information check boxes, and below it a
 * FileSavingOptionsPanel for the output. Each combo box lists every constant of its XmlSigner
 * enum, and the getters return the current selections for the signing action to read. The object
 * ID field is enabled only while the enveloping type is selected. Output file and overwrite
 * queries go to the embedded saving panel.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;

import javax.swing.DefaultComboBoxModel;

import org.openide.util.NbBundle;

import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.signing.xmldsig.XmlSigner;

/**
 * Accessory of the XML signing chooser: the signature type, digest and canonicalization, the ID
 * of the enveloping object, the key information to attach and where to save the signed file.
 */
public class SignXMLPanel extends javax.swing.JPanel implements SignatureParametersPanel {

    /**
     * Made by initFileSavingOptions; while it is null the getters below answer no file and no
     * overwrite.
     */
    private FileSavingOptionsPanel fileSavingOptionsPanel = null;

    public SignXMLPanel() {
        // initComponents must run first, because initFileSavingOptions adds to mainPanel, which
        // initComponents creates.
        initComponents();
        initFileSavingOptions();
    }

    private void initFileSavingOptions() {
        // The save dialog offers only the "xml" extension, and its filter text and title come from
        // the SignXMLAction bundle, not this panel's.
        ExtensionsFileFilter filter = new ExtensionsFileFilter(new String[]{"xml"},
                NbBundle.getMessage(SignXMLAction.class, "SignXMLAction.files-filter-XML.description"));
        String title = NbBundle.getMessage(SignXMLAction.class, "SignXMLAction.fileChooser2.title");
        fileSavingOptionsPanel = new FileSavingOptionsPanel(filter, title);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 1 of mainPanel, under the signature group at row 0; weighty 1.0 is set only here, so
        // this panel takes all extra height.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        mainPanel.add(fileSavingOptionsPanel, gridBagConstraints);
    }

    public XmlSigner.SignatureType getSignatureType() {
        // The model holds only SignatureType constants, so the cast holds; DefaultComboBoxModel
        // selects the first constant until the user picks another.
        return (XmlSigner.SignatureType) signatureTypeComboBox.getSelectedItem();
    }

    public XmlSigner.DigestAlgorithm getDigestAlgorithm() {
        // Like the type, the digest starts at the first constant of its enum.
        return (XmlSigner.DigestAlgorithm) digestComboBox.getSelectedItem();
    }

    public XmlSigner.CanonicalizationMethod getCanonicalizationAlgorithm() {
        return (XmlSigner.CanonicalizationMethod) canonicalizationComboBox.getSelectedItem();
    }

    /**
     * @return the field text, never null
     */
    public String getEnvelopingObjectID() {
        // The text is returned as typed, untrimmed and even while the field is disabled, so the
        // caller decides whether it applies.
        return envelopingObjectIDField.getText();
    }

    /**
     * Both attach options start ticked.
     */
    public boolean getAttachKeyInformation() {
        return keyValueCheckBox.isSelected();
    }

    public boolean getAttachCertificateInformation() {
        return certificateCheckBox.isSelected();
    }

    @Override
    public File getNewSelectedOutputFile() {
        // Null while the saving panel is missing or no file was chosen with Browse.
        File newSelectedOutputFile = null;
        if (fileSavingOptionsPanel != null) {
            newSelectedOutputFile = fileSavingOptionsPanel.getNewSelectedOutputFile();
        }
        return newSelectedOutputFile;
    }

    @Override
    public boolean getFileOverwriteSetting() {
        // False while the saving panel is missing.
        boolean fileOverwriteSetting = false;
        if (fileSavingOptionsPanel != null) {
            fileOverwriteSetting = fileSavingOptionsPanel.getOverwriteStatus();
        }
        return fileOverwriteSetting;
    }

    @Override
    public FileSavingOptionsPanel getFileSavingOptionsPanel() {
        return fileSavingOptionsPanel;
    }

    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        signaturePanel = new javax.swing.JPanel();
        signatureTypeLabel = new javax.swing.JLabel();
        signatureTypeComboBox = new javax.swing.JComboBox<XmlSigner.SignatureType>();
        envelopingObjectIDLabel = new javax.swing.JLabel();
        envelopingObjectIDField = new javax.swing.JTextField();
        digestLabel = new javax.swing.JLabel();
        digestComboBox = new javax.swing.JComboBox<XmlSigner.DigestAlgorithm>();
        canonicalizationLabel = new javax.swing.JLabel();
        canonicalizationComboBox = new javax.swing.JComboBox<XmlSigner.CanonicalizationMethod>();
        keyValueCheckBox = new javax.swing.JCheckBox();
        certificateCheckBox = new javax.swing.JCheckBox();

        setLayout(new java.awt.BorderLayout());
        mainPanel.setLayout(new java.awt.GridBagLayout());

        signaturePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(NbBundle.getMessage(SignXMLPanel.class,
                "SignXMLPanel.signaturePanel.border.title")));
        signaturePanel.setLayout(new java.awt.GridBagLayout());

        signatureTypeLabel.setText(NbBundle.getMessage(SignXMLPanel.class, "SignXMLPanel.signatureTypeLabel.text"));
        // The label goes to column 0 and the combo box to column 1 of row 0.
        addRow(signatureTypeLabel, signatureTypeComboBox, 0);
        // The signer's defaults come first: enveloped, SHA1, inclusive with comments.
        signatureTypeComboBox.setModel(new DefaultComboBoxModel<XmlSigner.SignatureType>(XmlSigner.SignatureType.values()));
        // Enables the ID field each time the type selection changes to ENVELOPING and disables it
        // for any other type.
        signatureTypeComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // only an enveloping signature holds the signed data in an object with an ID
                envelopingObjectIDField.setEnabled(getSignatureType() == XmlSigner.SignatureType.ENVELOPING);
            }
        });

        envelopingObjectIDLabel.setText(NbBundle.getMessage(SignXMLPanel.class, "SignXMLPanel.envelopingObjectIDLabel.text"));
        envelopingObjectIDField.setColumns(15);
        // The default ID text comes from the bundle, so the field is never empty at start.
        envelopingObjectIDField.setText(NbBundle.getMessage(SignXMLPanel.class, "SignXMLPanel.envelopingObjectIDField.text"));
        // Starts disabled; only the type listener enables it.
        envelopingObjectIDField.setEnabled(false);
        addRow(envelopingObjectIDLabel, envelopingObjectIDField, 1);

        digestLabel.setText(NbBundle.getMessage(SignXMLPanel.class, "SignXMLPanel.digestLabel.text"));
        digestComboBox.setModel(new DefaultComboBoxModel<XmlSigner.DigestAlgorithm>(XmlSigner.DigestAlgorithm.values()));
        addRow(digestLabel, digestComboBox, 2);

        canonicalizationLabel.setText(NbBundle.getMessage(SignXMLPanel.class, "SignXMLPanel.canonicalizationLabel.text"));
        canonicalizationComboBox.setModel(new DefaultComboBoxModel<XmlSigner.CanonicalizationMethod>(XmlSigner.CanonicalizationMethod.values()));
        // Chosen explicitly, unlike the other two combo boxes, which keep their first constant.
        canonicalizationComboBox.setSelectedItem(XmlSigner.CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS);
        addRow(canonicalizationLabel, canonicalizationComboBox, 3);

        keyValueCheckBox.setText(NbBundle.getMessage(SignXMLPanel.class, "SignXMLPanel.keyValueCheckBox.text"));
        keyValueCheckBox.setSelected(true);
        // The check boxes take rows 4 and 5 below the four label rows, spanning both columns.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        signaturePanel.add(keyValueCheckBox, gridBagConstraints);

        certificateCheckBox.setText(NbBundle.getMessage(SignXMLPanel.class, "SignXMLPanel.certificateCheckBox.text"));
        certificateCheckBox.setSelected(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        signaturePanel.add(certificateCheckBox, gridBagConstraints);

        // The signature group sits at row 0 of mainPanel, stretches across its width and stays at
        // the top.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        mainPanel.add(signaturePanel, gridBagConstraints);

        // BorderLayout.CENTER lets mainPanel fill the whole accessory.
        add(mainPanel, java.awt.BorderLayout.CENTER);
    }

    /** Adds a label and its field as one row of the signature panel. */
    private void addRow(javax.swing.JComponent label, javax.swing.JComponent field, int row) {
        // Labels stay at natural width in column 0; fields in column 1 take the extra width.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        signaturePanel.add(label, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = row;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 0, 5);
        signaturePanel.add(field, gridBagConstraints);
    }

    /**
     * Created in initComponents before initFileSavingOptions uses mainPanel.
     */
    private javax.swing.JPanel mainPanel;
    private javax.swing.JPanel signaturePanel;
    private javax.swing.JLabel signatureTypeLabel;
    private javax.swing.JComboBox<XmlSigner.SignatureType> signatureTypeComboBox;
    private javax.swing.JLabel envelopingObjectIDLabel;
    private javax.swing.JTextField envelopingObjectIDField;
    private javax.swing.JLabel digestLabel;
    private javax.swing.JComboBox<XmlSigner.DigestAlgorithm> digestComboBox;
    private javax.swing.JLabel canonicalizationLabel;
    private javax.swing.JComboBox<XmlSigner.CanonicalizationMethod> canonicalizationComboBox;
    private javax.swing.JCheckBox keyValueCheckBox;
    private javax.swing.JCheckBox certificateCheckBox;
}
