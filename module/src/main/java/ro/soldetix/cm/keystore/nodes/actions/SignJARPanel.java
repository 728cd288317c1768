/*
 * Builds the accessory form that the JAR-signing file chooser shows beside its file list, and
 * gives back the values the user picks there. The constructor lays out the widgets, fills the name
 * field and both combo boxes from its arguments, and then appends a FileSavingOptionsPanel below
 * them. SignJARAction reads the getters after the chooser is approved to get the signature file
 * name, digest and signature algorithms, the full-manifest flag and the output target. Its
 * SigFileNameValidator also reads the name field to block approval while it is empty.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.openide.util.NbBundle;

import ro.soldetix.jarsign.DigestAlgorithm;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.guiutil.ExtensionsFileFilter;

public class SignJARPanel extends JPanel implements SignatureParametersPanel {
    
    /** The Key Pair Alias */
    private String alias = null;
    /** The digest algorithms offered for signing */
    private DigestAlgorithm[] digestAlgorithms = null;
    /** The signature algorithms supported for the current private key */
    private AlgorithmSpec[] signatureAlgorithms = null;
    /** File saving options panel */
    private FileSavingOptionsPanel fileSavingOptionsPanel = null;
    
    /** Creates new form SignJARPanel */
    public SignJARPanel(String alias, DigestAlgorithm[] digestAlgorithms, AlgorithmSpec[] signatureAlgorithms) {
        // Must run first, because it creates every widget and the outer panel that the following
        // lines and addFileSavingOptions use.
        initComponents();
        this.alias = alias;
        this.digestAlgorithms = digestAlgorithms;
        this.signatureAlgorithms = signatureAlgorithms;
        // Replaces the bundle default set in initComponents, so the signature file name starts out
        // as the key pair alias.
        sigFileNameField.setText(this.alias);
        // This replaces the placeholder "Item" model. A DefaultComboBoxModel built from a
        // non-empty array selects its first element, so a digest algorithm is selected from the
        // start.
        DefaultComboBoxModel dm = new DefaultComboBoxModel(this.digestAlgorithms);
        digestComboBox.setModel(dm);
        // The array holds only the algorithms that SignJARAction found for the key type (DSA or
        // RSA), so the user cannot pick one that does not fit the key.
        DefaultComboBoxModel sm = new DefaultComboBoxModel(this.signatureAlgorithms);
        signatureComboBox.setModel(sm);
        // Runs after initComponents because it adds to outerPanel, which does not exist until
        // then.
        addFileSavingOptions();
    }
    
    /** Add the File Saving Options Panel to this panel's outer panel */
    private void addFileSavingOptions()
    {
        ExtensionsFileFilter saveFilter = new ExtensionsFileFilter(new String[]{"jar"}, NbBundle.getMessage(SignJARAction.class, "SignJARAction.files-filter-JAR.description"));
        String saveDialogTitle = NbBundle.getMessage(SignJARAction.class, "SignJARAction.fileChooser2.title");
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        
        // The file filter and title are passed to the panel that picks the output file, so that
        // dialog offers only .jar files.
        fileSavingOptionsPanel = new FileSavingOptionsPanel(saveFilter, saveDialogTitle);
        gridBagConstraints2.gridx = 0;
        // Row 1 of outerPanel is the row under signatureInfoPanel, which initComponents placed at
        // row 0.
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.anchor = GridBagConstraints.NORTHWEST;
        
        gridBagConstraints2.insets = new Insets(5, 5, 0, 0);
        // Both weights are 1.0 and fill is BOTH, so this panel takes any extra space the accessory
        // gets.
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        
        outerPanel.add(fileSavingOptionsPanel, gridBagConstraints2);
    }
    
    /** Get the digest algorithm chosen by the user */
    public DigestAlgorithm getSelectedDigestAlgorithm()
    {
        // The cast holds because the constructor fills the model with DigestAlgorithm values. It
        // returns null when nothing is selected, for example when the array was empty.
        return (DigestAlgorithm)digestComboBox.getSelectedItem();
    }
    
    /** Whether the digest of the full manifest should be added */
    public boolean getAddFullManifestDigest()
    {
        // The box starts checked (see initComponents), so the full manifest digest is added unless
        // the user unchecks it.
        return addFullManifestDigestCheckBox.isSelected();
    }
    
    /** Get the Signature algorithm chosen by the user */
    public AlgorithmSpec getSelectedSignatureAlgorithm()
    {
        // The model holds AlgorithmSpec values from the constructor, so the cast holds.
        return (AlgorithmSpec)signatureComboBox.getSelectedItem();
    }
    
    /**
     * Get the output file specified by the user
     */
    @Override
    public File getNewSelectedOutputFile()
    {
        // Returns null when there is no saving panel. SignJARAction reads this only when overwrite
        // is off, and otherwise writes back to the input JAR.
        File newOutputFile = null;
        if(fileSavingOptionsPanel != null)
        {
            newOutputFile = fileSavingOptionsPanel.getNewSelectedOutputFile();
        }
        return newOutputFile;
    }
    
    // The overwrite option
    @Override
    public boolean getFileOverwriteSetting()
    {
        // Defaults to false without a saving panel, which sends SignJARAction to
        // getNewSelectedOutputFile instead.
        boolean overwrite = false;
        if(fileSavingOptionsPanel != null)
        {        
            overwrite = fileSavingOptionsPanel.getOverwriteStatus();
        }
        return overwrite;
    }    
    
    /**
     * Get the selected JAR Signature file name
     * 
     * @return the String name selected by the user
     */
    public String getSigFileName()
    {
        // The text is returned as typed, with no trimming. An empty result makes the chooser's
        // validator refuse approval and show a message.
        return this.sigFileNameField.getText();
    }
    
    /**
     * After the constructor this is never null. SignJARAction adds its browse-button listener only
     * when it gets a non-null panel here.
     */
    @Override
    public FileSavingOptionsPanel getFileSavingOptionsPanel() {
        return fileSavingOptionsPanel;
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Inside signatureInfoPanel the widgets form a two-column grid: labels on the left
        // anchored EAST, fields on the right stretched horizontally. The rows are name, signature
        // algorithm, digest, and the checkbox spanning both columns.
        outerPanel = new JPanel();
        signatureInfoPanel = new JPanel();
        sigFileNameLabel = new JLabel();
        sigFileNameField = new JTextField();
        signatureLabel = new JLabel();
        signatureComboBox = new JComboBox<String>();
        digestLabel = new JLabel();
        digestComboBox = new JComboBox<String>();
        addFullManifestDigestCheckBox = new JCheckBox();

        setLayout(new GridBagLayout());

        outerPanel.setLayout(new GridBagLayout());

        signatureInfoPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(SignJARPanel.class, "SignJARPanel.signatureInfoPanel.border.title"))); // NOI18N
        signatureInfoPanel.setLayout(new GridBagLayout());

        sigFileNameLabel.setText(NbBundle.getMessage(SignJARPanel.class, "SignJARPanel.jLabel1.text")); // NOI18N
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.EAST;
        signatureInfoPanel.add(sigFileNameLabel, gridBagConstraints1);

        sigFileNameField.setColumns(20);
        sigFileNameField.setText(NbBundle.getMessage(SignJARPanel.class, "SignJARPanel.sigFileNameTextField.text")); // NOI18N
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new Insets(0, 5, 0, 5);
        signatureInfoPanel.add(sigFileNameField, gridBagConstraints2);

        signatureLabel.setText(NbBundle.getMessage(SignJARPanel.class, "SignJARPanel.jLabel3.text")); // NOI18N
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.anchor = GridBagConstraints.EAST;
        gridBagConstraints3.insets = new Insets(5, 0, 0, 0);
        signatureInfoPanel.add(signatureLabel, gridBagConstraints3);

        // These String items are placeholders only. The constructor swaps in a model of the real
        // signature algorithms.
        signatureComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 1;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.anchor = GridBagConstraints.WEST;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.insets = new Insets(5, 5, 0, 5);
        signatureInfoPanel.add(signatureComboBox, gridBagConstraints4);

        digestLabel.setText(NbBundle.getMessage(SignJARPanel.class, "SignJARPanel.jLabel2.text")); // NOI18N
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 2;
        gridBagConstraints5.anchor = GridBagConstraints.EAST;
        gridBagConstraints5.insets = new Insets(5, 0, 0, 0);
        signatureInfoPanel.add(digestLabel, gridBagConstraints5);

        digestComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 1;
        gridBagConstraints6.gridy = 2;
        gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints6.anchor = GridBagConstraints.WEST;
        gridBagConstraints6.weightx = 1.0;
        gridBagConstraints6.insets = new Insets(5, 5, 0, 5);
        signatureInfoPanel.add(digestComboBox, gridBagConstraints6);

        // This checked state is the default that getAddFullManifestDigest reports.
        addFullManifestDigestCheckBox.setSelected(true);
        addFullManifestDigestCheckBox.setText(NbBundle.getMessage(SignJARPanel.class, "SignJARPanel.addFullManifestDigestCheckBox.text")); // NOI18N
        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 3;
        gridBagConstraints7.gridwidth = 2;
        gridBagConstraints7.insets = new Insets(5, 5, 0, 5);
        signatureInfoPanel.add(addFullManifestDigestCheckBox, gridBagConstraints7);

        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 0;
        gridBagConstraints8.gridy = 0;
        gridBagConstraints8.fill = GridBagConstraints.BOTH;
        gridBagConstraints8.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints8.weightx = 1.0;
        gridBagConstraints8.insets = new Insets(0, 5, 0, 0);
        outerPanel.add(signatureInfoPanel, gridBagConstraints8);

        // With no gridx or gridy set, outerPanel goes to the first free cell and stretches over
        // the whole form.
        GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
        gridBagConstraints9.fill = GridBagConstraints.BOTH;
        gridBagConstraints9.weightx = 1.0;
        gridBagConstraints9.weighty = 1.0;
        add(outerPanel, gridBagConstraints9);
    }//GEN-END:initComponents
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox addFullManifestDigestCheckBox;
    /**
     * Declared raw, so the constructor can install a model of DigestAlgorithm values even though
     * initComponents first used a String model.
     */
    private JComboBox digestComboBox;
    private JLabel sigFileNameLabel;
    private JLabel digestLabel;
    private JLabel signatureLabel;
    private JPanel outerPanel;
    private JTextField sigFileNameField;
    private JComboBox signatureComboBox;
    private JPanel signatureInfoPanel;
    // End of variables declaration//GEN-END:variables
    
}
