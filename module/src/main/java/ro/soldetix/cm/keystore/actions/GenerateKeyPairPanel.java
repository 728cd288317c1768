/*
 * Builds the settings form for a new certificate and exposes what was entered through getters,
 * which return trimmed text or the selected combo and spinner values. Both constructors build all
 * widgets first, then fill or hide parts for their mode, then call updateForAlgorithm.
 * updateForAlgorithm is the one place that ties the RSA/DSA choice to the offered signature
 * algorithms, the default key size and the key size step; it runs at construction, on each click
 * of either radio button, and from disableDSARadioButton and setRsaStepSize. The min, max and step
 * getters depend on the current radio selection, not on the spinner.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

import ro.soldetix.certificates.CertParameters.CertParamVersion;
import ro.soldetix.certrequest.CertRequestInfo;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.guiutil.CaseFormattedDocument;
import ro.soldetix.security.algorithm.KeyAlgorithm;

/**
 * Settings of a new certificate. Used in two modes: for a new key pair with a self-signed
 * certificate (alias, key algorithm and size, certificate data), and for a certificate issued from
 * a certificate request (certificate data only; the subject comes from the request and cannot be
 * edited).
 */
public class GenerateKeyPairPanel extends JPanel {

    /**
     * Set on the panel by both constructors.
     */
    private static final String HELP_ID = "ro.soldetix.cm.keystore.generateKeyPair";

    /* Key size limits per algorithm; DSA follows KeyAlgorithm's own range. */
    private static final int RSA_MIN_KEY_SIZE = 512;
    /**
     * These limits are not applied to the spinner; they are only returned by getKeyMinSize and
     * getKeyMaxSize for the caller to check against.
     */
    private static final int RSA_MAX_KEY_SIZE = 16384;
    private static final int RSA_DEFAULT_KEY_SIZE = 2048;
    private static final int DSA_MIN_KEY_SIZE = 512;
    private static final int DSA_MAX_KEY_SIZE = 1024;
    private static final int DSA_KEY_SIZE_STEP = 64;
    private static final int DSA_DEFAULT_KEY_SIZE = 1024;

    private static final int DEFAULT_VALIDITY_DAYS = 365;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000; the long literal makes getCertificateValidityPeriod
     * multiply in long arithmetic.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /* RSA-only store types use a larger step (see setRsaStepSize). */
    private int rsaStepSize = 8;

    // Variables declaration
    private JPanel aliasPanel;
    private JTextField aliasField;
    private JPanel keyPanel;
    private JRadioButton rsaRadioButton;
    private JRadioButton dsaRadioButton;
    private JSpinner keySizeSpinner;
    /**
     * Its model is replaced on every updateForAlgorithm call, so an earlier selection does not
     * survive an algorithm switch.
     */
    private JComboBox signatureAlgorithmCombo;
    private JComboBox versionCombo;
    private JSpinner validitySpinner;
    private JTextField serialNumberField;
    private JTextField commonNameField;
    private JTextField organizationUnitField;
    private JTextField organizationNameField;
    private JTextField localityNameField;
    private JTextField stateNameField;
    private JTextField countryField;
    private JTextField emailField;
    // End of variables declaration

    /**
     * A panel for a new key pair and its self-signed certificate.
     *
     * @param allowUpperCaseEntries  tells if upper-case entries are allowed in the
     *                               <tt>KeyStore</tt> where the key pair is about to be stored
     */
    public GenerateKeyPairPanel(boolean allowUpperCaseEntries) {
        // Must come first: updateForAlgorithm and setDocument use widgets that do not exist until
        // initComponents creates them.
        initComponents();
        // The alias follows the store's case rule as it is typed.
        aliasField.setDocument(new CaseFormattedDocument(allowUpperCaseEntries));
        // Fills the still empty signature combo and gives the key size spinner its RSA model,
        // since RSA is preselected.
        updateForAlgorithm();
        HelpCtx.setHelpIDString(this, HELP_ID);
    }

    /**
     * A panel for a certificate issued from a request: the subject is the request's, the alias and
     * key fields are hidden, and the signature algorithms are those of the issuer key.
     *
     * @param csr  the certificate request
     * @param issuerKey  the private key that signs the new certificate
     */
    public GenerateKeyPairPanel(CertRequestInfo csr, PrivateKey issuerKey) {
        initComponents();
        // The hidden fields still exist, so getAlias and getKeySize keep returning whatever they
        // hold.
        aliasPanel.setVisible(false);
        keyPanel.setVisible(false);

        // Each subject field is filled from the request and made read-only, even when the request
        // lacks that attribute and the field stays empty.
        X500Name subject = csr.getSubject();
        fillSubjectField(commonNameField, subject, BCStyle.CN);
        fillSubjectField(organizationUnitField, subject, BCStyle.OU);
        fillSubjectField(organizationNameField, subject, BCStyle.O);
        fillSubjectField(localityNameField, subject, BCStyle.L);
        fillSubjectField(stateNameField, subject, BCStyle.ST);
        fillSubjectField(countryField, subject, BCStyle.C);
        fillSubjectField(emailField, subject, BCStyle.EmailAddress);

        // A DSA issuer key switches the form to DSA so that only DSA signature algorithms are
        // offered; any other algorithm, or a null key, leaves RSA selected.
        if ((issuerKey != null) && "DSA".equalsIgnoreCase(issuerKey.getAlgorithm())) {
            dsaRadioButton.setSelected(true);
        }
        // Runs after the radio choice above so the signature list matches the issuer key.
        updateForAlgorithm();
        HelpCtx.setHelpIDString(this, HELP_ID);
    }

    /**
     * Takes the first RDN of the given type and the first value in it; for a null subject or an
     * absent type the field gets the empty string.
     */
    private void fillSubjectField(JTextField field, X500Name subject, ASN1ObjectIdentifier type) {
        String value = "";
        if (subject != null) {
            RDN[] rdns = subject.getRDNs(type);
            if (rdns.length > 0) {
                value = IETFUtils.valueToString(rdns[0].getFirst().getValue());
            }
        }
        field.setText(value);
        field.setEditable(false);
    }

    /**
     * For RSA-only store types: RSA is selected and the DSA choice is disabled.
     */
    public void disableDSARadioButton() {
        // setSelected fires no ActionEvent, so the listener does not run and updateForAlgorithm is
        // called directly below.
        rsaRadioButton.setSelected(true);
        dsaRadioButton.setEnabled(false);
        updateForAlgorithm();
    }

    public void setRsaStepSize(int rsaStepSize) {
        // Rebuilds the spinner with the new step, which also resets the key size and the signature
        // choice; call setKeySize after this, not before.
        this.rsaStepSize = rsaStepSize;
        updateForAlgorithm();
    }

    public String getAlias() {
        return aliasField.getText();
    }

    public KeyAlgorithm.Algorithm getAlgorithm() {
        // Anything but DSA counts as RSA, so the answer follows the radio buttons alone.
        return dsaRadioButton.isSelected() ? KeyAlgorithm.Algorithm.DSA : KeyAlgorithm.Algorithm.RSA;
    }

    public Integer getKeySize() {
        // The spinner always holds a SpinnerNumberModel built with Integer values, so the cast
        // holds.
        return (Integer) keySizeSpinner.getValue();
    }

    public void setKeySize(int keySize) {
        keySizeSpinner.setValue(Integer.valueOf(keySize));
    }

    public int getKeyMinSize() {
        // Example: with DSA selected the caller gets 512 to 1024 in steps of 64; with RSA, 512 to
        // 16384 in steps of rsaStepSize, 8 unless changed.
        return getAlgorithm() == KeyAlgorithm.Algorithm.DSA ? DSA_MIN_KEY_SIZE : RSA_MIN_KEY_SIZE;
    }

    public int getKeyMaxSize() {
        return getAlgorithm() == KeyAlgorithm.Algorithm.DSA ? DSA_MAX_KEY_SIZE : RSA_MAX_KEY_SIZE;
    }

    public int getKeyStepSize() {
        return getAlgorithm() == KeyAlgorithm.Algorithm.DSA ? DSA_KEY_SIZE_STEP : rsaStepSize;
    }

    public String getCertificateCommonName() {
        // Trimmed, so a field holding only spaces yields the empty string.
        return commonNameField.getText().trim();
    }

    public String getCertificateOrganizationUnit() {
        return organizationUnitField.getText().trim();
    }

    public String getCertificateOrganizationName() {
        return organizationNameField.getText().trim();
    }

    public String getCertificateLocalityName() {
        return localityNameField.getText().trim();
    }

    public String getCertificateStateName() {
        return stateNameField.getText().trim();
    }

    public String getCertificateCountry() {
        return countryField.getText().trim();
    }

    public String getCertificateEmail() {
        return emailField.getText().trim();
    }

    public String getCertificateSerialNumber() {
        // Returned as typed, only trimmed; nothing here checks that it is a number.
        return serialNumberField.getText().trim();
    }

    public CertParamVersion getCertificateVersion() {
        // V3 unless the user picked another version.
        return (CertParamVersion) versionCombo.getSelectedItem();
    }

    /**
     * The end of the validity period: the given start plus the number of days entered.
     */
    public Date getCertificateValidityPeriod(Date notBefore) {
        int days = ((Integer) validitySpinner.getValue()).intValue();
        return new Date(notBefore.getTime() + days * MILLIS_PER_DAY);
    }

    public AlgorithmSpec getCertificateSignatureAlgorithm() {
        return (AlgorithmSpec) signatureAlgorithmCombo.getSelectedItem();
    }

    /**
     * Offers the signature algorithms of the selected key algorithm and resets the key size to
     * that algorithm's default. The spinner takes any positive value: the action checks the range
     * and step when OK is pressed.
     */
    private void updateForAlgorithm() {
        boolean dsa = getAlgorithm() == KeyAlgorithm.Algorithm.DSA;
        // A new model each time, so the list reflects only the currently selected key algorithm.
        signatureAlgorithmCombo.setModel(new DefaultComboBoxModel(
                dsa ? AlgorithmSpec.getDsaAlgorithms() : AlgorithmSpec.getRsaAlgorithms()));
        signatureAlgorithmCombo.setSelectedItem(dsa ? AlgorithmSpec.SHA1_WITH_DSA : AlgorithmSpec.SHA1_WITH_RSA);
        // Built after the combo because getKeyStepSize reads the radio state, which is already
        // set; example: RSA gives 2048 with step rsaStepSize, DSA gives 1024 with step 64.
        keySizeSpinner.setModel(new SpinnerNumberModel(dsa ? DSA_DEFAULT_KEY_SIZE : RSA_DEFAULT_KEY_SIZE,
                1, Integer.MAX_VALUE, getKeyStepSize()));
    }

    /**
     * Stacks three sections in rows 0, 1 and 2 of this panel: alias, key, certificate; the key and
     * certificate sections get titled borders.
     */
    private void initComponents() {
        setLayout(new GridBagLayout());

        aliasPanel = new JPanel(new GridBagLayout());
        aliasField = new JTextField(20);
        addRow(aliasPanel, 0, "GenerateKeyPairPanel.aliasLabel.text", aliasField);
        addSection(aliasPanel, 0);

        keyPanel = new JPanel(new GridBagLayout());
        keyPanel.setBorder(BorderFactory.createTitledBorder(
                NbBundle.getMessage(GenerateKeyPairPanel.class, "GenerateKeyPairPanel.keyPanel.border.title")));
        // RSA starts selected, which the first updateForAlgorithm call relies on.
        rsaRadioButton = new JRadioButton(NbBundle.getMessage(GenerateKeyPairPanel.class, "GenerateKeyPairPanel.rsaRadioButton.text"), true);
        dsaRadioButton = new JRadioButton(NbBundle.getMessage(GenerateKeyPairPanel.class, "GenerateKeyPairPanel.dsaRadioButton.text"));
        ButtonGroup algorithmGroup = new ButtonGroup();
        algorithmGroup.add(rsaRadioButton);
        algorithmGroup.add(dsaRadioButton);
        // Switching the algorithm changes the offered signature algorithms and the key size.
        java.awt.event.ActionListener algorithmListener = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                updateForAlgorithm();
            }
        };
        // An ActionEvent also fires when the already selected button is clicked again, which
        // resets the key size to the default.
        rsaRadioButton.addActionListener(algorithmListener);
        dsaRadioButton.addActionListener(algorithmListener);
        JPanel radioPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
        radioPanel.add(rsaRadioButton);
        radioPanel.add(dsaRadioButton);
        addRow(keyPanel, 0, "GenerateKeyPairPanel.algorithmLabel.text", radioPanel);
        keySizeSpinner = new JSpinner();
        addRow(keyPanel, 1, "GenerateKeyPairPanel.keySizeLabel.text", keySizeSpinner);
        addSection(keyPanel, 1);

        JPanel certificatePanel = new JPanel(new GridBagLayout());
        certificatePanel.setBorder(BorderFactory.createTitledBorder(
                NbBundle.getMessage(GenerateKeyPairPanel.class, "GenerateKeyPairPanel.certificatePanel.border.title")));
        versionCombo = new JComboBox(new DefaultComboBoxModel(CertParamVersion.values()));
        versionCombo.setSelectedItem(CertParamVersion.V3);
        addRow(certificatePanel, 0, "GenerateKeyPairPanel.versionLabel.text", versionCombo);
        signatureAlgorithmCombo = new JComboBox();
        addRow(certificatePanel, 1, "GenerateKeyPairPanel.signatureAlgorithmLabel.text", signatureAlgorithmCombo);
        // Allows 1 to 36,500 days, starting at 365, in steps of one day.
        validitySpinner = new JSpinner(new SpinnerNumberModel(DEFAULT_VALIDITY_DAYS, 1, 365 * 100, 1));
        addRow(certificatePanel, 2, "GenerateKeyPairPanel.validityLabel.text", validitySpinner);
        // A random positive 64-bit serial number is proposed; the user may type another.
        serialNumberField = new JTextField(new BigInteger(64, new SecureRandom()).toString(), 20);
        addRow(certificatePanel, 3, "GenerateKeyPairPanel.serialNumberLabel.text", serialNumberField);
        commonNameField = new JTextField(20);
        addRow(certificatePanel, 4, "GenerateKeyPairPanel.commonNameLabel.text", commonNameField);
        organizationUnitField = new JTextField(20);
        addRow(certificatePanel, 5, "GenerateKeyPairPanel.organizationUnitLabel.text", organizationUnitField);
        organizationNameField = new JTextField(20);
        addRow(certificatePanel, 6, "GenerateKeyPairPanel.organizationNameLabel.text", organizationNameField);
        localityNameField = new JTextField(20);
        addRow(certificatePanel, 7, "GenerateKeyPairPanel.localityNameLabel.text", localityNameField);
        stateNameField = new JTextField(20);
        addRow(certificatePanel, 8, "GenerateKeyPairPanel.stateNameLabel.text", stateNameField);
        countryField = new JTextField(20);
        addRow(certificatePanel, 9, "GenerateKeyPairPanel.countryLabel.text", countryField);
        emailField = new JTextField(20);
        addRow(certificatePanel, 10, "GenerateKeyPairPanel.emailLabel.text", emailField);
        addSection(certificatePanel, 2);
    }

    /**
     * Places the label right-aligned in column 0 and the field stretched across column 1 of the
     * given row; setLabelFor links the label to its field.
     */
    private void addRow(JPanel panel, int row, String labelKey, JComponent field) {
        JLabel label = new JLabel(NbBundle.getMessage(GenerateKeyPairPanel.class, labelKey));
        label.setLabelFor(field);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(2, 5, 2, 0);
        panel.add(label, gridBagConstraints);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = row;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 10, 2, 5);
        panel.add(field, gridBagConstraints);
    }

    /**
     * Each section spans the panel's width in column 0, with a 5-pixel margin on every side.
     */
    private void addSection(JPanel section, int row) {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = row;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(section, gridBagConstraints);
    }
}
