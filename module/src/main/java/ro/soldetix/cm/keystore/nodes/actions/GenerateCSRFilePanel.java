/*
 * Accessory panel for the CSR save dialog, with a signature-algorithm list and a challenge text
 * field. The constructor lays out the fields and then fills the list from the private key's type:
 * an RSA key offers three RSA algorithms and a DSA key offers only SHA1WithDSA.
 * GenerateCSRFileAction reads getAlgorithm and getChallenge after the dialog closes, and its
 * ChallengeApprover reads getChallenge while the dialog is open.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.security.PrivateKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.openide.util.NbBundle;

import ro.soldetix.certs.SignatureOids;

/**
 * Panel for specifying options for generating certificate signing request (PKCS10, SPKAC)
 */
public class GenerateCSRFilePanel extends javax.swing.JPanel {

    /**
     * Holds SignatureOids.SignatureAlgorithm values in a raw-typed box, so getAlgorithm casts the
     * selected item.
     */
    private javax.swing.JComboBox algorithmComboBox;
    private javax.swing.JLabel algorithmLabel;
    private javax.swing.ButtonGroup buttonGroup;
    private javax.swing.JTextField challengeTextField;
    private javax.swing.JLabel challengeLabel;
    private javax.swing.JPanel optionsPanel;

    /** Creates new form GenerateCSRFilePanel */
    public GenerateCSRFilePanel(PrivateKey privateKey) {
        // Must run before populateAlgorithms, which replaces the model of the combo box created
        // here.
        initComponents();

        this.populateAlgorithms(privateKey);
    }

    /**
     * Returns null when nothing is selected, as when the key is neither RSA nor DSA and the list
     * stays empty.
     */
    public SignatureOids.SignatureAlgorithm getAlgorithm() {
        return (SignatureOids.SignatureAlgorithm) this.algorithmComboBox.getSelectedItem();
    }

    /**
     * Returns the text exactly as typed, without trimming; ChallengeApprover tests only for null
     * or zero length.
     */
    public String getChallenge() {
        return this.challengeTextField.getText();
    }

    /**
     * Builds the labels and fields and arranges them with GroupLayout inside an etched options
     * panel.
     */
    private void initComponents() {
        buttonGroup = new javax.swing.ButtonGroup();
        optionsPanel = new javax.swing.JPanel();
        algorithmLabel = new javax.swing.JLabel();
        algorithmComboBox = new javax.swing.JComboBox();
        challengeLabel = new javax.swing.JLabel();
        challengeTextField = new javax.swing.JTextField();

        optionsPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        algorithmLabel.setText(NbBundle.getMessage(GenerateCSRFilePanel.class, "GenerateCSRFilePanel.algorithmLabel.text")); // NOI18N
        challengeLabel.setText(NbBundle.getMessage(GenerateCSRFilePanel.class, "GenerateCSRFilePanel.chanllengeLabel.text")); // NOI18N
        // The initial challenge text comes from the resource bundle, so whether the field starts
        // empty depends on that entry.
        challengeTextField.setText(NbBundle.getMessage(GenerateCSRFilePanel.class, "GenerateCSRFilePanel.challengeTextField.text")); // NOI18N


        javax.swing.GroupLayout optionsPanelLayout = new javax.swing.GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        // Labels share a leading column and the fields a second column 18 pixels to the right;
        // both fields prefer a width of 158 and can stretch without limit.
        optionsPanelLayout.setHorizontalGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).
                                              addGroup(javax.swing.GroupLayout.Alignment.TRAILING,
                    optionsPanelLayout.createSequentialGroup().addContainerGap().addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(
                            algorithmLabel).addComponent(challengeLabel)).addGap(18, 18, 18).addGroup(optionsPanelLayout.createParallelGroup(
                            javax.swing.GroupLayout.Alignment.LEADING).addComponent(challengeTextField,
                            javax.swing.GroupLayout.DEFAULT_SIZE, 158, Short.MAX_VALUE).addComponent(algorithmComboBox, 0, 158,
                            Short.MAX_VALUE)).addContainerGap()));
        // Each label and its field share a baseline, with an unrelated-size gap between the
        // algorithm row and the challenge row.
        optionsPanelLayout.setVerticalGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).
                                            addGroup(optionsPanelLayout.createSequentialGroup().addContainerGap().addGroup(optionsPanelLayout.createParallelGroup(
                        javax.swing.GroupLayout.Alignment.BASELINE).addComponent(algorithmLabel).addComponent(algorithmComboBox,
                        javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addGroup(optionsPanelLayout.createParallelGroup(
                        javax.swing.GroupLayout.Alignment.BASELINE).addComponent(challengeLabel).addComponent(challengeTextField,
                        javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
                        javax.swing.GroupLayout.PREFERRED_SIZE)).addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE)));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The options panel fills the full width of this panel but keeps its preferred height.
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(optionsPanel,
                                                                                                                      javax.swing.GroupLayout.Alignment.TRAILING,
                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(optionsPanel,
                                                                                                                   javax.swing.GroupLayout.PREFERRED_SIZE,
                javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE));
    }

    /**
     * Any key type other than RSA or DSA leaves the combo box with its initial empty model.
     */
    private void populateAlgorithms(PrivateKey privateKey) {
        List algorithms = new ArrayList();

        if (privateKey instanceof RSAPrivateKey) {
            algorithms.add(SignatureOids.SignatureAlgorithm.MD2WithRSA);
            algorithms.add(SignatureOids.SignatureAlgorithm.MD5WithRSA);
            algorithms.add(SignatureOids.SignatureAlgorithm.SHA1WithRSA);

            // A new model replaces the empty one; SHA-1, the strongest of the three, is the default.
            this.algorithmComboBox.setModel(new DefaultComboBoxModel(algorithms.toArray()));
            this.algorithmComboBox.setSelectedItem(SignatureOids.SignatureAlgorithm.SHA1WithRSA);
        } else if (privateKey instanceof DSAPrivateKey) {
            algorithms.add(SignatureOids.SignatureAlgorithm.SHA1WithDSA);

            // DefaultComboBoxModel selects the first element of a non-empty array, so SHA1WithDSA
            // ends up selected without an explicit call.
            this.algorithmComboBox.setModel(new DefaultComboBoxModel(algorithms.toArray()));
        }
    }
}
