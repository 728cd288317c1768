/*
 * Builds the options panel for checking a signed XML document: whether to validate against an
 * external certificate, how strongly to prefer it (only if needed or always), and where it comes
 * from, either an alias of a keystore or a certificate file. The keystore comes from the
 * constructor or is opened through a file chooser that has a password accessory. The event
 * handlers keep usedKeystore, selectedAlias, keystoreCertificate and externalCertificate in step
 * with the widgets, and each handler ends by refreshing the info label through updateStatusLabel.
 * The caller reads the choices through the public getters once the user is done. initComponents
 * must run before anything touches a widget.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;
import ro.soldetix.guiutil.GUIUtil;

/**
 * JPanel containing controls for specification of option when verifying XML Signatures.
 */
public class VerifyXMLSignaturePanel extends javax.swing.JPanel {

    /**
     * Enumeration specifying the level of importance when using an external certificate in the
     * validation of a signed XML document.
     */
    public enum EXTERNAL_CERT_USAGE_PRIORITY {
        
        /**
         * ONLY_IF_NEEDED matches the radio that initComponents selects by default;
         * getExternalCertUsagePriority maps the radio state back to these values.
         */
        ONLY_IF_NEEDED, ALWAYS;
    }
    /**
     * Logger for this class
     */
    private static final Logger logger = Logger.getLogger(VerifyXMLSignaturePanel.class.getName());
    /**
     * ID in the map file of the help context for certificate operations.
     */
    private static final String CERTIFICATE_HELP_ID = "ro.soldetix.cm.certificate.open";
    /**
     * Path to be used when opening the keystore file chooser
     */
    private static final String KEYSTORE_SAMPLE_DIR = "doc/samples/keystore";
    /**
     * Path to be used when opening the certificate file chooser
     */
    private static final String CERTIFICATE_SAMPLE_DIR = "doc/samples/certificates";
    /**
     * The model
     */
    private KeyStore usedKeystore = null;
    /**
     * Path of the keystore passed to the constructor. The constructor shows it in
     * keystoreTextField and loads aliases only when it is non-empty.
     */
    private String keystorePath = null;
    /**
     * The keystore file picked by the user.
     */
    private File selectedKeystoreFile = null;
    /**
     * The selected alias.
     */
    private String selectedAlias = null;
    /**
     * Certificate of the alias currently chosen in aliasComboBox. It is cleared by loadAliases,
     * set by onAliasChanged, and returned by getExternalCertificate while the keystore source
     * radio is selected.
     */
    private Certificate keystoreCertificate = null;
    /**
     * First certificate read from the file picked in onBrowseCertificate. A failed or declined
     * load leaves the previous value in place, so it is null until one load succeeds.
     */
    private Certificate externalCertificate = null;

    /**
     * A null keystore, or a null or empty path, leaves the alias combo box with no model entries,
     * and the user must browse for a keystore. The KeyStoreException caught below comes only from
     * loadAliases.
     */
    public VerifyXMLSignaturePanel(KeyStore keyStore, String keystorePath) {
        // Must come first: every widget field used below is created by initComponents.
        initComponents();

        // keep the combo box from shrinking below its preferred size
        aliasComboBox.setMinimumSize(aliasComboBox.getPreferredSize());

        // do this so that the panels get grayed out
        setPanelEnabled(fileLabelPanel, false);
        // The keystore radio starts selected, so only the certificate-file widgets are grayed; the
        // keystore widgets stay active.
        setPanelEnabled(certFilePanel, false);

        this.usedKeystore = keyStore;
        this.keystorePath = keystorePath;

        if (this.usedKeystore != null) {
            // Aliases are loaded only when both a keystore and a non-empty path are given, so the
            // path text field and the combo box describe the same store.
            if ((keystorePath != null) && (keystorePath.length() > 0)) {
                keystoreTextField.setText(keystorePath);
                try {
                    loadAliases();

                    // If exactly one node is active in the focused window and it is a keystore
                    // entry node, its alias becomes the initial choice. With zero or several
                    // active nodes nothing is preselected.
                    Node[] activatedNodes = TopComponent.getRegistry().getActivatedNodes();
                    String initialAlias = null;
                    if (activatedNodes.length == 1) {
                        Node node = activatedNodes[0];
                        if (node instanceof EntryNode) {
                            initialAlias = ((EntryNode) node).getEntryKey().getAlias();
                        }
                    }

                    if (initialAlias != null) {
                        // Selecting the item fires onAliasChanged, which loads
                        // keystoreCertificate. An alias that loadAliases filtered out (no
                        // certificate) is not in the list, so a non-editable JComboBox keeps its
                        // empty selection.
                        aliasComboBox.setSelectedItem(initialAlias);
                    }
                } catch (KeyStoreException ex) {                    
                }
            }
        }
    }

    /**
     * Gets the keystore selected by the user.
     */
    public KeyStore getUsedKeystore() {
        // Returns the constructor's keystore until onBrowseKeystore successfully opens another
        // one.
        return usedKeystore;
    }

    /**
     * Implementation detail. The keystore file picked by the user or null if a predefined keystore
     * file was given.
     *
     */
    public File getSelectedKeystoreFile() {
        // Assigned in onBrowseKeystore as soon as the user approves the chooser, before the
        // keystore is opened, so it holds the picked file even if opening it fails.
        return selectedKeystoreFile;
    }

    /**
     * The selected alias.
     */
    public String getKeyAlias() {
        // Reads the combo box directly. It returns null after loadAliases, which clears the
        // selection, until the user picks an alias.
        return (String) aliasComboBox.getSelectedItem();
    }

    /**
     * Flag indicating that the user wishes to validate the signature against a external
     * certificate.
     */
    public boolean getUseExternalCertificateOptions() {
        // The checkbox starts selected, so this returns true until the user unticks it.
        return externalValidationCheckBox.isSelected();
    }

    /**
     * Gets the certificate selected by the user to be used to verify the signature of the
     * file.
     */
    public Certificate getExternalCertificate() {
        // The source radio decides which field is returned. The result is null when the active
        // source has not produced a certificate yet, and updateStatusLabel relies on that null to
        // show its hint.
        if (useKeystoreCertRadio.isSelected()) {
            return keystoreCertificate;
        } else {
            return externalCertificate;
        }
    }

    /**
     * Gets the priority set upon the use of the externally specified certificate.
     */
    public EXTERNAL_CERT_USAGE_PRIORITY getExternalCertUsagePriority() {
        // The two radios share usageGroup, so anything other than "always" means ONLY_IF_NEEDED.
        if (alwaysUseCertRadio.isSelected()) {
            return EXTERNAL_CERT_USAGE_PRIORITY.ALWAYS;
        } else {
            return EXTERNAL_CERT_USAGE_PRIORITY.ONLY_IF_NEEDED;
        }
    }

    /**
     * Enables or disables a panel and everything inside it. Nested JPanels are handled by
     * recursion and every other child is toggled directly. A null panel is ignored.
     */
    private void setPanelEnabled(JPanel panel, boolean isEnabled) {
        if (panel == null) {
            return;
        }

        panel.setEnabled(isEnabled);

        Component[] components = panel.getComponents();
        for (Component component : components) {
            if (component instanceof JPanel) {
                setPanelEnabled((JPanel) component, isEnabled);
            } else {
                component.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Creates a file chooser adecvate for selecting keystores.
     */
    private JFileChooser createKeystoreChooser() {
        // The approver needs the chooser it belongs to, so it is linked only after
        // createFileChooser has built it.
        FileNonExistentApprover selectionApprover = new FileNonExistentApprover();
        FileChooserBuilder fcb = new FileChooserBuilder(VerifyXMLSignaturePanel.class).
                setTitle(NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.keystoreSelection.fileChooser.title")).
                setFilesOnly(true).setSelectionApprover(selectionApprover);
        // If the sample keystore directory cannot be resolved, the failure is logged at INFO level
        // and the builder keeps its own starting directory.
        try {
            fcb.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(KEYSTORE_SAMPLE_DIR));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        JFileChooser fileChooser = fcb.createFileChooser();
        selectionApprover.setFileChooser(fileChooser);
        // Only one keystore can be opened at a time, and onBrowseKeystore reads a single selected
        // file.
        fileChooser.setMultiSelectionEnabled(false);

        fileChooser.setApproveButtonText(NbBundle.getMessage(VerifyXMLSignaturePanel.class,
                "VerifyXMLSignaturePanel.keystoreSelection.fileChooser.approveButtonText"));

        // only display keystore files
        fileChooser.addChoosableFileFilter(new ExtensionsFileFilter(new String[]{"ks", "jks", "jce", "p12", "pfx", "bks", "ubr", "keystore"},
                NbBundle.getMessage(VerifyXMLSignaturePanel.class,
                "VerifyXMLSignaturePanel.keystoreSelection.files-filter-keystore.description")));

        return fileChooser;
    }

    /**
     * Creates a file chooser adecvate for selecting certificates.
     */
    private JFileChooser createCertificateChooser() {
        FileNonExistentApprover selectionApprover = new FileNonExistentApprover();
        // The certificate filter accepts cer, crt, p7b, p7c and pkipath files. The PKCS#7 and
        // PkiPath formats can hold whole chains, which is why onBrowseCertificate asks before
        // taking the first certificate.
        FileChooserBuilder fcb = new FileChooserBuilder(VerifyXMLSignaturePanel.class.getName()).
                setTitle(NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.openCertificates.fileChooser.title")).
                addFileFilter(new ExtensionsFileFilter(new String[]{"cer", "crt", "p7b", "p7c", "pkipath"},
                NbBundle.getMessage(VerifyXMLSignaturePanel.class,
                "VerifyXMLSignaturePanel.certificate-files-filter.description"))).
                setFilesOnly(true).setSelectionApprover(selectionApprover);

        // Same fallback as the keystore chooser: a missing sample directory is logged and ignored.
        try {
            fcb.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(CERTIFICATE_SAMPLE_DIR));
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        JFileChooser fileChooser = fcb.createFileChooser();
        // Attaches the certificate help topic so the chooser's help points to certificate
        // operations.
        HelpCtx.setHelpIDString(fileChooser, CERTIFICATE_HELP_ID);
        // Multi-selection is switched on, but onBrowseCertificate only uses getSelectedFile, the
        // primary selection.
        fileChooser.setMultiSelectionEnabled(true);
        selectionApprover.setFileChooser(fileChooser);

        return fileChooser;
    }

    /**
     * Displays an error message explaining that the selected keystore could not be loaded.
     */
    private void showKeystoreLoadError(Exception e) {
        // The exception message fills the bundle message's parameter; the full exception is also
        // logged at INFO level.
        NotifyDescriptor.Message nd = new NotifyDescriptor.Message(
                NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.keystoreLoadError", e.getMessage()),
                NotifyDescriptor.ERROR_MESSAGE);
        DialogDisplayer.getDefault().notify(nd);
        logger.log(Level.INFO, e.getMessage(), e);
    }

    /**
     * Loads the aliases in the combo box for selection.
     */
    private void loadAliases() throws KeyStoreException {
        // Keeps only aliases that have a certificate. For example, aliases A (private key with
        // chain), B (trusted certificate) and C (secret key, for which getCertificate returns
        // null) yield a combo box offering A and B.
        Enumeration<String> aliases = usedKeystore.aliases();
        List<String> nonNullCertAliases = new ArrayList<String>();
        while (aliases.hasMoreElements()) {
            String currentAlias = aliases.nextElement();
            Certificate cert = usedKeystore.getCertificate(currentAlias);
            if (cert != null) {
                // only entries with an associated certificate can be offered
                nonNullCertAliases.add(currentAlias);
            }
        }

        // Clearing these means onAliasChanged treats the next pick as a change. It also stops a
        // certificate from the previous keystore from being returned by getExternalCertificate.
        selectedAlias = null;
        keystoreCertificate = null;
        // A DefaultComboBoxModel built from a non-empty array starts with its first element
        // selected.
        DefaultComboBoxModel cbModel = new DefaultComboBoxModel(nonNullCertAliases.toArray());
        aliasComboBox.setModel(cbModel);

        try {
            // Index -1 clears that default selection, so no alias is chosen until the user or the
            // constructor picks one.
            aliasComboBox.setSelectedIndex(-1);
        } catch (IllegalArgumentException ex) {
            showMessageDialog("VerifyXMLSignatureAction.emptyAlias", null);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        usageGroup = new javax.swing.ButtonGroup();
        certSourceGroup = new javax.swing.ButtonGroup();
        checkBoxPanel = new javax.swing.JPanel();
        externalValidationCheckBox = new javax.swing.JCheckBox();
        usageOptionsPanel = new javax.swing.JPanel();
        onlyIfNeededRadio = new javax.swing.JRadioButton();
        alwaysUseCertRadio = new javax.swing.JRadioButton();
        certSelectionPanel = new javax.swing.JPanel();
        useKeystoreCertRadio = new javax.swing.JRadioButton();
        storePanel = new javax.swing.JPanel();
        keystoreLabelPanel = new javax.swing.JPanel();
        keystoreLabel = new javax.swing.JLabel();
        keystorePanel = new javax.swing.JPanel();
        keystoreTextField = new javax.swing.JTextField();
        browseKeystoreButton = new javax.swing.JButton();
        aliasPanel = new javax.swing.JPanel();
        aliasLabel = new javax.swing.JLabel();
        aliasComboBox = new javax.swing.JComboBox();
        useCertFileRadio = new javax.swing.JRadioButton();
        fileCertPanel = new javax.swing.JPanel();
        fileLabelPanel = new javax.swing.JPanel();
        fileLabel = new javax.swing.JLabel();
        certFilePanel = new javax.swing.JPanel();
        certFileTextField = new javax.swing.JTextField();
        browseCertFileButton = new javax.swing.JButton();
        infoPanel = new javax.swing.JPanel();
        infoLabel = new javax.swing.JLabel();
        placeholderPanel = new javax.swing.JPanel();

        // The panel is a single GridBag column. Row 0 holds the checkbox, row 1 the usage options,
        // row 2 the certificate source, row 3 the info label and row 4 a placeholder.
        setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.border.title"))); // NOI18N
        setLayout(new java.awt.GridBagLayout());

        checkBoxPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        // Starts ticked, matching the enabled state of the option panels created below.
        externalValidationCheckBox.setSelected(true);
        externalValidationCheckBox.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.externalCertificateValidationCheckBox.text")); // NOI18N
        externalValidationCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onExternalValidationToggled(evt);
            }
        });
        checkBoxPanel.add(externalValidationCheckBox);

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        add(checkBoxPanel, gridBagConstraints);

        usageOptionsPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.certificateUsageOptionsPanel.border.title"))); // NOI18N
        usageOptionsPanel.setLayout(new java.awt.GridBagLayout());

        usageGroup.add(onlyIfNeededRadio);
        // Default priority; getExternalCertUsagePriority returns ONLY_IF_NEEDED until the other
        // radio is picked.
        onlyIfNeededRadio.setSelected(true);
        onlyIfNeededRadio.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.certUsageOnlyIfNeededRadioButton.text")); // NOI18N
        onlyIfNeededRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOnlyIfNeededSelected(evt);
            }
        });
        java.awt.GridBagConstraints onlyIfNeededConstraints = new java.awt.GridBagConstraints();
        onlyIfNeededConstraints.gridx = 0;
        onlyIfNeededConstraints.gridy = 0;
        onlyIfNeededConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        onlyIfNeededConstraints.weightx = 1.0;
        usageOptionsPanel.add(onlyIfNeededRadio, onlyIfNeededConstraints);

        usageGroup.add(alwaysUseCertRadio);
        alwaysUseCertRadio.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.certUsageAlwaysRadioButton.text")); // NOI18N
        alwaysUseCertRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAlwaysUseSelected(evt);
            }
        });
        java.awt.GridBagConstraints alwaysUseConstraints = new java.awt.GridBagConstraints();
        alwaysUseConstraints.gridx = 0;
        alwaysUseConstraints.gridy = 1;
        alwaysUseConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        alwaysUseConstraints.weightx = 1.0;
        usageOptionsPanel.add(alwaysUseCertRadio, alwaysUseConstraints);

        java.awt.GridBagConstraints usageOptionsConstraints = new java.awt.GridBagConstraints();
        usageOptionsConstraints.gridx = 0;
        usageOptionsConstraints.gridy = 1;
        usageOptionsConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        usageOptionsConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        usageOptionsConstraints.weightx = 1.0;
        add(usageOptionsPanel, usageOptionsConstraints);

        certSelectionPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "certificateSelectionOptionsPanel.title"))); // NOI18N
        certSelectionPanel.setLayout(new java.awt.GridBagLayout());

        certSourceGroup.add(useKeystoreCertRadio);
        // Default source is the keystore, which is why the constructor grays only the
        // certificate-file panels.
        useKeystoreCertRadio.setSelected(true);
        useKeystoreCertRadio.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.useCertFromKeyStoreRadioButton.text")); // NOI18N
        useKeystoreCertRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onKeystoreCertSelected(evt);
            }
        });
        java.awt.GridBagConstraints keystoreCertRadioConstraints = new java.awt.GridBagConstraints();
        keystoreCertRadioConstraints.gridx = 0;
        keystoreCertRadioConstraints.gridy = 0;
        keystoreCertRadioConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        keystoreCertRadioConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        keystoreCertRadioConstraints.weightx = 1.0;
        certSelectionPanel.add(useKeystoreCertRadio, keystoreCertRadioConstraints);

        storePanel.setLayout(new java.awt.GridBagLayout());

        keystoreLabelPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));

        keystoreLabel.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.keystoreLabel.text")); // NOI18N
        keystoreLabelPanel.add(keystoreLabel);

        java.awt.GridBagConstraints keystoreLabelPanelConstraints = new java.awt.GridBagConstraints();
        keystoreLabelPanelConstraints.gridx = 0;
        keystoreLabelPanelConstraints.gridy = 0;
        keystoreLabelPanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        keystoreLabelPanelConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        keystoreLabelPanelConstraints.weightx = 1.0;
        storePanel.add(keystoreLabelPanel, keystoreLabelPanelConstraints);

        keystorePanel.setEnabled(false);
        keystorePanel.setLayout(new java.awt.GridBagLayout());

        keystoreTextField.setColumns(20);
        // Paths can only be changed through the browse buttons, so the text always reflects what
        // was last loaded successfully.
        keystoreTextField.setEditable(false);
        keystoreTextField.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.keystoreTextField.text")); // NOI18N
        java.awt.GridBagConstraints keystoreTextFieldConstraints = new java.awt.GridBagConstraints();
        keystoreTextFieldConstraints.gridx = 1;
        keystoreTextFieldConstraints.gridy = 0;
        keystoreTextFieldConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        keystoreTextFieldConstraints.anchor = java.awt.GridBagConstraints.WEST;
        keystoreTextFieldConstraints.weightx = 1.0;
        keystoreTextFieldConstraints.insets = new java.awt.Insets(0, 4, 0, 0);
        keystorePanel.add(keystoreTextField, keystoreTextFieldConstraints);

        browseKeystoreButton.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.browseButton.text")); // NOI18N
        browseKeystoreButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBrowseKeystore(evt);
            }
        });
        java.awt.GridBagConstraints browseKeystoreConstraints = new java.awt.GridBagConstraints();
        browseKeystoreConstraints.gridx = 2;
        browseKeystoreConstraints.gridy = 0;
        browseKeystoreConstraints.anchor = java.awt.GridBagConstraints.EAST;
        browseKeystoreConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        keystorePanel.add(browseKeystoreButton, browseKeystoreConstraints);

        java.awt.GridBagConstraints keystorePanelConstraints = new java.awt.GridBagConstraints();
        keystorePanelConstraints.gridx = 0;
        keystorePanelConstraints.gridy = 1;
        keystorePanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        keystorePanelConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        keystorePanelConstraints.weightx = 1.0;
        storePanel.add(keystorePanel, keystorePanelConstraints);

        aliasPanel.setLayout(new java.awt.GridBagLayout());

        aliasLabel.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.aliasLabel.text")); // NOI18N
        java.awt.GridBagConstraints aliasLabelConstraints = new java.awt.GridBagConstraints();
        aliasLabelConstraints.gridx = 0;
        aliasLabelConstraints.gridy = 0;
        aliasLabelConstraints.anchor = java.awt.GridBagConstraints.WEST;
        aliasLabelConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        aliasPanel.add(aliasLabel, aliasLabelConstraints);

        // The listener fires for programmatic selections too, such as setSelectedItem in the
        // constructor, not only for user clicks.
        aliasComboBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onAliasChanged(evt);
            }
        });
        java.awt.GridBagConstraints aliasComboConstraints = new java.awt.GridBagConstraints();
        aliasComboConstraints.gridx = 1;
        aliasComboConstraints.gridy = 0;
        aliasComboConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        aliasComboConstraints.anchor = java.awt.GridBagConstraints.WEST;
        aliasComboConstraints.weightx = 1.0;
        aliasComboConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        aliasPanel.add(aliasComboBox, aliasComboConstraints);

        java.awt.GridBagConstraints aliasPanelConstraints = new java.awt.GridBagConstraints();
        aliasPanelConstraints.gridx = 0;
        aliasPanelConstraints.gridy = 2;
        aliasPanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        aliasPanelConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        aliasPanelConstraints.weightx = 1.0;
        aliasPanelConstraints.insets = new java.awt.Insets(3, 0, 0, 0);
        storePanel.add(aliasPanel, aliasPanelConstraints);

        java.awt.GridBagConstraints storePanelConstraints = new java.awt.GridBagConstraints();
        storePanelConstraints.gridx = 0;
        storePanelConstraints.gridy = 1;
        storePanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        storePanelConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        storePanelConstraints.weightx = 1.0;
        certSelectionPanel.add(storePanel, storePanelConstraints);

        certSourceGroup.add(useCertFileRadio);
        useCertFileRadio.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.useCertFromFileRadioButton.text")); // NOI18N
        useCertFileRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onFileCertSelected(evt);
            }
        });
        java.awt.GridBagConstraints certFileRadioConstraints = new java.awt.GridBagConstraints();
        certFileRadioConstraints.gridx = 0;
        certFileRadioConstraints.gridy = 2;
        certFileRadioConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        certFileRadioConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        certFileRadioConstraints.weightx = 1.0;
        certFileRadioConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        certSelectionPanel.add(useCertFileRadio, certFileRadioConstraints);

        fileCertPanel.setLayout(new java.awt.GridBagLayout());

        fileLabelPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 4, 0));

        fileLabel.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.jLabel1.text")); // NOI18N
        fileLabelPanel.add(fileLabel);

        java.awt.GridBagConstraints fileLabelPanelConstraints = new java.awt.GridBagConstraints();
        fileLabelPanelConstraints.gridx = 0;
        fileLabelPanelConstraints.gridy = 0;
        fileLabelPanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        fileLabelPanelConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        fileLabelPanelConstraints.weightx = 1.0;
        fileCertPanel.add(fileLabelPanel, fileLabelPanelConstraints);

        certFilePanel.setLayout(new java.awt.GridBagLayout());

        certFileTextField.setColumns(20);
        // Read-only like the keystore path; onBrowseCertificate writes the path only after a
        // certificate was taken from the file.
        certFileTextField.setEditable(false);
        certFileTextField.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.certTextField.text")); // NOI18N
        java.awt.GridBagConstraints certFileTextFieldConstraints = new java.awt.GridBagConstraints();
        certFileTextFieldConstraints.gridx = 0;
        certFileTextFieldConstraints.gridy = 0;
        certFileTextFieldConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        certFileTextFieldConstraints.anchor = java.awt.GridBagConstraints.WEST;
        certFileTextFieldConstraints.weightx = 1.0;
        certFileTextFieldConstraints.insets = new java.awt.Insets(0, 4, 0, 0);
        certFilePanel.add(certFileTextField, certFileTextFieldConstraints);

        browseCertFileButton.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.certFileBrowseButton.text")); // NOI18N
        browseCertFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBrowseCertificate(evt);
            }
        });
        java.awt.GridBagConstraints browseCertFileConstraints = new java.awt.GridBagConstraints();
        browseCertFileConstraints.gridx = 1;
        browseCertFileConstraints.gridy = 0;
        browseCertFileConstraints.anchor = java.awt.GridBagConstraints.EAST;
        browseCertFileConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        certFilePanel.add(browseCertFileButton, browseCertFileConstraints);

        java.awt.GridBagConstraints certFilePanelConstraints = new java.awt.GridBagConstraints();
        certFilePanelConstraints.gridx = 0;
        certFilePanelConstraints.gridy = 1;
        certFilePanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        certFilePanelConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        certFilePanelConstraints.weightx = 1.0;
        fileCertPanel.add(certFilePanel, certFilePanelConstraints);

        java.awt.GridBagConstraints fileCertPanelConstraints = new java.awt.GridBagConstraints();
        fileCertPanelConstraints.gridx = 0;
        fileCertPanelConstraints.gridy = 3;
        fileCertPanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        fileCertPanelConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        fileCertPanelConstraints.weightx = 1.0;
        certSelectionPanel.add(fileCertPanel, fileCertPanelConstraints);

        java.awt.GridBagConstraints certSelectionConstraints = new java.awt.GridBagConstraints();
        certSelectionConstraints.gridx = 0;
        certSelectionConstraints.gridy = 2;
        certSelectionConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        certSelectionConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        certSelectionConstraints.weightx = 1.0;
        add(certSelectionPanel, certSelectionConstraints);

        infoPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 5, 0));

        infoLabel.setText(org.openide.util.NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.infoLabel.text")); // NOI18N
        infoPanel.add(infoLabel);

        java.awt.GridBagConstraints infoPanelConstraints = new java.awt.GridBagConstraints();
        infoPanelConstraints.gridx = 0;
        infoPanelConstraints.gridy = 3;
        infoPanelConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        infoPanelConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        infoPanelConstraints.weightx = 1.0;
        add(infoPanel, infoPanelConstraints);

        // The placeholder's flexible gaps give a preferred size of 424 by 63 pixels that can grow
        // without limit, and this sets the panel's starting width.
        GroupLayout placeholderPanelLayout = new GroupLayout(placeholderPanel);
        placeholderPanel.setLayout(placeholderPanelLayout);
        placeholderPanelLayout.setHorizontalGroup(
            placeholderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 424, Short.MAX_VALUE)
        );
        placeholderPanelLayout.setVerticalGroup(
            placeholderPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGap(0, 63, Short.MAX_VALUE)
        );

        java.awt.GridBagConstraints placeholderConstraints = new java.awt.GridBagConstraints();
        placeholderConstraints.gridx = 0;
        placeholderConstraints.gridy = 4;
        placeholderConstraints.fill = java.awt.GridBagConstraints.BOTH;
        placeholderConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        placeholderConstraints.weightx = 1.0;
        // weighty 1.0 gives all spare vertical space to the placeholder, keeping the real controls
        // packed at the top.
        placeholderConstraints.weighty = 1.0;
        add(placeholderPanel, placeholderConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens a keystore chosen by the user. The password is typed into an OpenKeystorePanel
     * accessory inside the chooser. On success the path field and alias list are refreshed. Each
     * failure type maps to its own error dialog, and the info label is refreshed after any
     * approved attempt.
     */
    private void onBrowseKeystore(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onBrowseKeystore
        JFileChooser chooser = createKeystoreChooser();
        OpenKeystorePanel m_keystorePasswordPanel = new OpenKeystorePanel();
        chooser.setAccessory(m_keystorePasswordPanel);
        GUIUtil.adjustJFileChooserSize(chooser);
        int showOpenDialog = chooser.showOpenDialog(this);
        if (showOpenDialog == JFileChooser.APPROVE_OPTION) {
            try {
                selectedKeystoreFile = chooser.getSelectedFile();
                String password = m_keystorePasswordPanel.getKeyStorePassword();
                // Kept so that a null result from openKeyStoreFile does not leave the panel
                // without the keystore it had before.
                KeyStore previousKS = usedKeystore;
                usedKeystore = KeyStoreTool.openKeyStoreFile(selectedKeystoreFile, password);
                if (usedKeystore == null) {
                    usedKeystore = previousKS;
                    GUIUtil.showErrorMessage(VerifyJARPanel.class, "VerifyXMLSignaturePanel.keystoreLoadError");
                    return;
                }

                keystoreTextField.setText(selectedKeystoreFile.getAbsolutePath());
                // Runs after usedKeystore is replaced, so a KeyStoreException here leaves the new
                // keystore in place and shows the generic load error.
                loadAliases();
            } catch (KeyStoreException ex) {
                showKeystoreLoadError(ex);
            } catch (IOException ex) {
                // An IOException caused by UnrecoverableKeyException gets the wrong-password
                // message; any other cause gets the generic load error.
                if (ex.getCause() instanceof UnrecoverableKeyException) {
                    GUIUtil.showErrorMessage(VerifyJARPanel.class, "VerifyXMLSignaturePanel.passwordInvalid");
                    logger.log(Level.INFO, ex.getMessage(), ex);
                } else {
                    GUIUtil.showErrorMessage(VerifyJARPanel.class, "VerifyXMLSignaturePanel.keystoreLoadError");
                    logger.log(Level.INFO, ex.getMessage(), ex);
                }
            } catch (MissingParameterException ex) {
                GUIUtil.showErrorMessage(VerifyJARPanel.class, "VerifyXMLSignaturePanel.keystoreLoadError");
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (KeyStoreExportException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
                // The illegal-key-size dialog is given a message that includes the text from
                // GUIUtil.getKeystoreIllegalKeySizeMessage.
                GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage(VerifyXMLSignaturePanel.class,
                        "VerifyXMLSignaturePanel.keystoreIllegalKeySizeError",
                        GUIUtil.getKeystoreIllegalKeySizeMessage()));
            }
            // Runs whether or not the load worked, because the keystore certificate may have been
            // cleared by loadAliases.
            updateStatusLabel();
        }
    }//GEN-LAST:event_onBrowseKeystore

    /**
     * Turning the option on re-enables the two source radios and only the subpanel matching the
     * selected source, so the other source stays grayed. Enabling certSelectionPanel recursively
     * would wake both. Turning it off grays the whole certificate section, radios included.
     */
    private void onExternalValidationToggled(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onExternalValidationToggled
        if (externalValidationCheckBox.isSelected()) {
            setPanelEnabled(usageOptionsPanel, true);
            certSelectionPanel.setEnabled(true);
            useKeystoreCertRadio.setEnabled(true);
            useCertFileRadio.setEnabled(true);
            if (useKeystoreCertRadio.isSelected()) {
                setPanelEnabled(storePanel, true);
            } else {
                setPanelEnabled(fileCertPanel, true);
            }
        } else {
            setPanelEnabled(usageOptionsPanel, false);
            setPanelEnabled(certSelectionPanel, false);
        }
        updateStatusLabel();
    }//GEN-LAST:event_onExternalValidationToggled

    private void onKeystoreCertSelected(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onKeystoreCertSelected
        // The panels are swapped only while this radio is selected. Its label and path rows plus
        // the alias row become active, and the file rows are grayed.
        if (useKeystoreCertRadio.isSelected()) {
            setPanelEnabled(keystoreLabelPanel, true);
            setPanelEnabled(keystorePanel, true);
            setPanelEnabled(aliasPanel, true);
            setPanelEnabled(fileLabelPanel, false);
            setPanelEnabled(certFilePanel, false);
            updateStatusLabel();
        }
    }//GEN-LAST:event_onKeystoreCertSelected

    private void onFileCertSelected(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onFileCertSelected
        // Mirror of onKeystoreCertSelected: activates the file rows and grays the keystore path
        // and alias rows.
        if (useCertFileRadio.isSelected()) {
            setPanelEnabled(fileLabelPanel, true);
            setPanelEnabled(certFilePanel, true);
            setPanelEnabled(keystoreLabelPanel, false);
            setPanelEnabled(keystorePanel, false);
            setPanelEnabled(aliasPanel, false);
            updateStatusLabel();
        }
    }//GEN-LAST:event_onFileCertSelected

    /**
     * Loads the certificates in the chosen file and keeps the first one as externalCertificate. A
     * file with several certificates triggers a yes/no question. Declining, or a file that yields
     * no certificates, throws InvalidCertificateException inside the try; it is caught below and
     * only logged, so the previous certificate and path stay as they were.
     */
    private void onBrowseCertificate(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onBrowseCertificate
        JFileChooser chooser = createCertificateChooser();
        int retVal = chooser.showOpenDialog(VerifyXMLSignaturePanel.this);
        if (retVal == JFileChooser.APPROVE_OPTION) {
            File selectedFile = chooser.getSelectedFile();
            try {
                X509Certificate[] certs = CertificateUtils.loadCertificates(selectedFile.getAbsolutePath());
                if ((certs != null) && (certs.length > 0)) {
                    // Example: a .p7b holding a three-certificate chain has length 3, so the user
                    // is asked. Answering yes keeps certs[0].
                    if (certs.length > 1) {
                        boolean doLoad = GUIUtil.displayYesNoQuestionMessage(NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.chainFileWarning"),
                                NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.chainFileWarning.title"));
                        if (!doLoad) {
                            throw new InvalidCertificateException("Certificate loading aborted by user.");
                        }                        
                    }

                    // first cert will be the one which is used to verify the signature
                    externalCertificate = certs[0];
                    certFileTextField.setText(selectedFile.getAbsolutePath());
                } else {
                    // The decoding error dialog is shown here, before the throw, because the
                    // InvalidCertificateException handler only logs.
                    showMessageDialog("VerifyXMLSignaturePanel.certFormatDecodingError", selectedFile.getAbsolutePath());
                    throw new InvalidCertificateException("Certificate could not be decoded or file corrupt.");
                }
            } catch (CertificateException ex) {
                showMessageDialog("VerifyXMLSignaturePanel.certParseError", selectedFile.getAbsolutePath());
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (FileNotFoundException ex) {
                showMessageDialog("VerifyXMLSignaturePanel.certFileNotFoundError", selectedFile.getAbsolutePath());
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (IOException ex) {
                // The dialog text is joined from three parts: the I/O error message with the file
                // path, the details caption, and the exception's localized message.
                String text = NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.certFileIOError", selectedFile.getAbsolutePath());
                text += NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.errorDetails");
                text += ex.getLocalizedMessage();
                NotifyDescriptor.Message nd = new NotifyDescriptor.Message(text, NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(nd);
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (InvalidCertificateException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
            updateStatusLabel();
        }
    }//GEN-LAST:event_onBrowseCertificate

    private void onOnlyIfNeededSelected(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onOnlyIfNeededSelected
        // The priority changes which hint updateStatusLabel shows, so choosing it only refreshes
        // the label.
        if (onlyIfNeededRadio.isSelected()) {
            updateStatusLabel();
        }
    }//GEN-LAST:event_onOnlyIfNeededSelected

    private void onAlwaysUseSelected(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onAlwaysUseSelected
        // Same as onOnlyIfNeededSelected for the "always" choice.
        if (alwaysUseCertRadio.isSelected()) {
            updateStatusLabel();
        }
    }//GEN-LAST:event_onAlwaysUseSelected

    /**
     * Ignores a null selection, such as the one loadAliases sets, and re-selection of the same
     * alias. Otherwise it records the alias and fetches its certificate from the current keystore,
     * which fills keystoreCertificate for getExternalCertificate.
     */
    private void onAliasChanged(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onAliasChanged
        String alias = (String) aliasComboBox.getSelectedItem();
        if ((alias != null) && (!alias.equals(selectedAlias))) {
            selectedAlias = alias;
            try {
                keystoreCertificate = getUsedKeystore().getCertificate(selectedAlias);
            } catch (KeyStoreException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
                // The KeyStoreException message fills the dialog's parameter; updateStatusLabel
                // still runs afterwards.
                showMessageDialog("VerifyXMLSignatureAction.keyStoreException", ex.getMessage());
            }
            updateStatusLabel();
        }
    }//GEN-LAST:event_onAliasChanged

    /**
     * Updates the status label which is used to display certain messages about the verification
     * option.
     *
     */
    public void updateStatusLabel() {
        // Three outcomes. If the external option is off, the "not selected" hint is shown. If it
        // is on with no certificate under ONLY_IF_NEEDED, the "optional certificate missing" hint
        // is shown. In every other case, including ALWAYS with no certificate, the label is
        // cleared.
        if (getUseExternalCertificateOptions()) {
            if ((getExternalCertificate() == null) && onlyIfNeededRadio.isSelected()) {
                String message = NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.optionalExternalCertificateNotSelected");
                setInfoMessage(message);
            } else {
                // Clears the text to an empty HTML body; the preferred size set by an earlier
                // setInfoMessage is left as it is.
                infoLabel.setText("<html>\n</html>");
            }
        } else {
            String message = NbBundle.getMessage(VerifyXMLSignaturePanel.class, "VerifyXMLSignaturePanel.externalValidationNotSelected");
            setInfoMessage(message);
        }
    }

    /**
     * Sets the info message and adjusts the container in order to display the whole message.
     */
    private void setInfoMessage(String message) {
        // The size is set before the text so the GridBag row grows to fit the message. Example:
        // certSelectionPanel 410 px wide gives a target width of 400 px, and measureLabelHeight
        // supplies the height for that width.
        infoLabel.setPreferredSize(new Dimension(certSelectionPanel.getWidth() - 10, measureLabelHeight(infoLabel, message, certSelectionPanel.getWidth() - 10)));
        infoLabel.setText(message);
    }

    /**
     * Estimates the height a label needs to display the given text within the desired width.
     */
    private int measureLabelHeight(JLabel label, String text, int desiredWidth) {
        Font labelFont = label.getFont();
        // Line height and total single-line width both come from the label's own font, so the
        // estimate follows font changes.
        int singleLineHeight = label.getFontMetrics(labelFont).getHeight();
        int textWidth = label.getFontMetrics(labelFont).stringWidth(text);

        // get a figure for the number of lines (we can't do any better than an estimate, sadly)            
        int numLines = Math.max(1, (int) Math.floor(textWidth / desiredWidth) + 1);
        // Adds 2 px per line on top of the font height, so 3 lines at a 16 px font give 3 × 18 =
        // 54 px.
        return numLines * (singleLineHeight + 2);
    }

    /**
     * Used to display a message to the user.
     *
     * @return - true if user pressed the OK button, false otherwise.
     */
    private static boolean showMessageDialog(String key, String msgParam) {
        Object message = null;
        // A null or empty parameter uses the bundle message as it is; otherwise the parameter
        // fills the message's first placeholder.
        if ((msgParam == null) || (msgParam.length() == 0)) {
            message = NbBundle.getMessage(VerifyXMLSignaturePanel.class, key);
        } else {
            message = NbBundle.getMessage(VerifyXMLSignaturePanel.class, key, msgParam);
        }

        NotifyDescriptor.Message nd = new NotifyDescriptor.Message(message, NotifyDescriptor.ERROR_MESSAGE);
        // notify shows the error box and returns the option the user closed it with; only
        // OK_OPTION counts as true.
        Object choice = DialogDisplayer.getDefault().notify(nd);
        if (NotifyDescriptor.OK_OPTION == choice) {
            return true;
        }
        return false;
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox aliasComboBox;
    private javax.swing.JLabel aliasLabel;
    private javax.swing.JPanel aliasPanel;
    private javax.swing.JButton browseCertFileButton;
    private javax.swing.JButton browseKeystoreButton;
    private javax.swing.JRadioButton alwaysUseCertRadio;
    /**
     * certSourceGroup makes the keystore and file radios exclusive, and usageGroup does the same
     * for the two priority radios, so each pair always has exactly one selection.
     */
    private javax.swing.ButtonGroup certSourceGroup;
    private javax.swing.JPanel certFilePanel;
    private javax.swing.JTextField certFileTextField;
    private javax.swing.JPanel certSelectionPanel;
    private javax.swing.JPanel checkBoxPanel;
    private javax.swing.JPanel fileLabelPanel;
    private javax.swing.JPanel fileCertPanel;
    private javax.swing.JLabel fileLabel;
    private javax.swing.JCheckBox externalValidationCheckBox;
    private javax.swing.JLabel infoLabel;
    private javax.swing.JPanel infoPanel;
    private javax.swing.JPanel keystoreLabelPanel;
    private javax.swing.JLabel keystoreLabel;
    private javax.swing.JPanel keystorePanel;
    private javax.swing.JPanel placeholderPanel;
    private javax.swing.JTextField keystoreTextField;
    private javax.swing.JRadioButton onlyIfNeededRadio;
    private javax.swing.JPanel storePanel;
    private javax.swing.JRadioButton useCertFileRadio;
    private javax.swing.JRadioButton useKeystoreCertRadio;
    private javax.swing.ButtonGroup usageGroup;
    private javax.swing.JPanel usageOptionsPanel;
    // End of variables declaration//GEN-END:variables
}
