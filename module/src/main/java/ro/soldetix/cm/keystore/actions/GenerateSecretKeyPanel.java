package ro.soldetix.cm.keystore.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SpinnerNumberModel;

import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

import ro.soldetix.security.Provider2;
import ro.soldetix.security.keys.CryptoAlgorithms;
import ro.soldetix.security.keys.CryptoAlgorithms.CryptoAlgorithm;
import ro.soldetix.cm.options.CertificatesOptionsPanel;
import ro.soldetix.guiutil.CaseFormattedDocument;

/**
 * Used for displaying options for generating a secret keys (such as
 * symmetric keys).
 */
public class GenerateSecretKeyPanel extends javax.swing.JPanel {

    private static final String HELP_ID =
        "ro.soldetix.cm.keystore.secretKey";

    /* Security providers used by this class. */
    private Provider2[] providers;

    // maximum key size limit from the module preferences (unlimited by default)
    private final int maxKeySize =
        NbPreferences.forModule(CertificatesOptionsPanel.class).getInt(CertificatesOptionsPanel.PreferenceKey.SECRET_KEY_MAX_SIZE.toString(),
                                                                       Integer.MAX_VALUE);

    // Variables declaration - do not modify
    private javax.swing.JLabel entryAliasLabel;
    private javax.swing.JTextField entryAliasField;
    private javax.swing.JPanel entryAliasPanel;
    private javax.swing.JComboBox algorithmCombo;
    private javax.swing.JLabel algorithmLabel;
    private javax.swing.JPanel keyPropertiesPanel;
    private javax.swing.JLabel keySizeLabel;
    private javax.swing.JSpinner keySizeSpinner;
    // End of variables declaration


    /**
     * Constructor.
     *
     * @param providers  the providers used for various operations
     * @param allowUpperCaseEntries  tells if upper-case entries are allowed in
     *                               the <tt>KeyStore</tt> where the entry is
     *                               about to be generated
     */
    public GenerateSecretKeyPanel(Provider2[] providers,
                                  boolean allowUpperCaseEntries) {
        this.providers = providers;

        initComponents();

        // The document filter applies the store's case rule to the alias as it is typed, so a
        // non-conforming alias cannot be entered.
        entryAliasField.setDocument(new CaseFormattedDocument(allowUpperCaseEntries));

        // Algorithms must be populated before the key size model is built, since the model depends
        // on the selected algorithm; an empty list would leave no selection.
        populateAlgorithms();
        updateKeySizeModel((CryptoAlgorithm) algorithmCombo.getSelectedItem());

        HelpCtx.setHelpIDString(this,
                                HELP_ID);
    }


    /**
     * Adds to <tt>algorithmCombo</tt> supported algorithms.
     */
    private void populateAlgorithms() {
        List<CryptoAlgorithm> algorithms = new ArrayList<CryptoAlgorithms.CryptoAlgorithm>();

        // An algorithm is added once if any provider supports it; the break keeps it from being
        // listed once per provider.
        for (CryptoAlgorithm algorithm : CryptoAlgorithm.values()) {
            for (Provider2 provider : providers) {
                if (algorithm.supportsProvider(provider)) {
                    algorithms.add(algorithm);
                    break;
                }
            }
        }

        algorithmCombo
            .setModel(new DefaultComboBoxModel<Object>(algorithms.toArray()));
    }

    /**
     * Sets appropriate model for <tt>keySizeSpinner</tt>, depending on the
     * key size restrictions of the specified algorithm.
     *
     * @param algorithm  algorithm for which to initialize the <tt>keySize</tt>
     *                    field
     */
    private void updateKeySizeModel(CryptoAlgorithm algorithm) {
        // The spinner starts at the algorithm minimum, and its upper bound is the smaller of the
        // preference limit and the algorithm maximum, for example min(256, 512) gives 256.
        keySizeSpinner
            .setModel(new SpinnerNumberModel(algorithm.getMinKeySize(),
                                             algorithm.getMinKeySize(),
                                             maxKeySize <=
                                             algorithm.getMaxKeySize() ?
                                             maxKeySize :
                                             algorithm.getMaxKeySize(),
                                             algorithm.getKeySizeStep()));
    }

    /**
     * Automatically adjusts the content of the <tt>keySize</tt> field when the
     * user selects an invalid key size. If the size is lower than the minimum
     * key size of the selected algorithm, the field will have that minimum;
     * respectively, if it is greater than the maximum.
     */
    private void adjustKeySize() {
        // check if the entered key size respects restrictions
        CryptoAlgorithm algorithm = getKeyAlgorithm();
        int keySize = getKeySize();

        // Out-of-range values are clamped to the algorithm bounds; in-range values are snapped to
        // the step. The clamp uses the algorithm maximum, not the preference limit.
        if (keySize < algorithm.getMinKeySize())
            keySizeSpinner.setValue(algorithm.getMinKeySize());
        else if (keySize > algorithm.getMaxKeySize())
            keySizeSpinner.setValue(algorithm.getMaxKeySize());
        else
            keySizeSpinner
                .setValue(roundToMultiple(keySize, algorithm.getKeySizeStep()));
    }

    /**
     * Auxiliary method for adjusting a key size according to step.
     *
     * @param   keySize  the key size to adjust
     * @param   step   a given step for adjustment
     * @return  the key size computed based on step, equal or the closest to
     *              <tt>keySize</tt>.
     */
    private int roundToMultiple(int keySize, int step) {
        // Rounds to the nearest multiple of step, with halves rounding up. For example, keySize
        // 200 with step 64 gives modulo 8 and rounds down to 192, while 230 gives modulo 38 and
        // rounds up to 256. A step of zero throws ArithmeticException.
        int modulo = keySize % step;

        if (modulo != 0) {
            if (modulo < step / 2)
                keySize = keySize - modulo;
            else
                keySize = keySize + (step - modulo);
        }

        return keySize;
    }

    /**
     * Gets the title for the dialog created to host this panel.
     *
     * @return  the title for the dialog associated with this panel
     */
    public String getTitle() {
        return NbBundle.getMessage(getClass(),
                                   "GenerateSecretKeyPanel.dialog.title");
    }

    /**
     * Returns the algorithm specified by the user.
     *
     * @return  secret key algorithm specified by the user
     */
    public CryptoAlgorithm getKeyAlgorithm() {
        return (CryptoAlgorithm) algorithmCombo.getSelectedItem();
    }

    /**
     * Returns the key size specified by the user.
     *
     * @return  the key size specified by the user.
     */
    public int getKeySize() {
        // Parses the spinner's string form, which accepts any number value the model holds.
        return Integer.parseInt(String.valueOf(keySizeSpinner.getValue()));
    }

    /**
     * Returns the entry alias specified by the user.
     *
     * @return  the entry alias specified by the user.
     */
    public String getEntryAlias() {
        return entryAliasField.getText();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">//GEN-BEGIN:initComponents
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        keyPropertiesPanel = new javax.swing.JPanel();
        algorithmLabel = new javax.swing.JLabel();
        keySizeLabel = new javax.swing.JLabel();
        algorithmCombo = new javax.swing.JComboBox();
        keySizeSpinner = new javax.swing.JSpinner();
        entryAliasPanel = new javax.swing.JPanel();
        entryAliasLabel = new javax.swing.JLabel();
        entryAliasField = new javax.swing.JTextField();

        setLayout(new java.awt.GridBagLayout());

        keyPropertiesPanel
            .setBorder(javax.swing.BorderFactory
                .createTitledBorder(org.openide.util.NbBundle
                    .getMessage(GenerateSecretKeyPanel.class,
                                "GenerateSecretKeyPanel.keyPropertiesPanel.border.title",
                                new Object[0])));
        keyPropertiesPanel.setLayout(new java.awt.GridBagLayout());

        algorithmLabel
            .setText(NbBundle.getMessage(GenerateSecretKeyPanel.class,
                                         "GenerateSecretKeyPanel.keyAlgorithmLabel.text",
                                         new Object[0]));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 0);
        keyPropertiesPanel.add(algorithmLabel,
                               gridBagConstraints);

        keySizeLabel.setText(org.openide.util.NbBundle
            .getMessage(GenerateSecretKeyPanel.class,
                        "GenerateSecretKeyPanel.keySizeLabel.text",
                        new Object[0]));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 20, 5, 0);
        keyPropertiesPanel.add(keySizeLabel,
                               gridBagConstraints);

        // This placeholder model is replaced by populateAlgorithms right after initComponents
        // returns.
        algorithmCombo
            .setModel(new javax.swing.DefaultComboBoxModel(new String[] {
                                                          "Item 1", "Item 2",
                                                          "Item 3", "Item 4" }));
        // Selecting a new algorithm rebuilds the spinner model so the size range and step follow
        // that algorithm.
        algorithmCombo.addItemListener(new java.awt.event.ItemListener() {
                @Override
                public void itemStateChanged(java.awt.event.ItemEvent evt) {
                    onAlgorithmChanged(evt);
                }
            });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 20);
        keyPropertiesPanel.add(algorithmCombo,
                               gridBagConstraints);

        // Every spinner change re-adjusts the value. Setting the same value fires no further
        // change event, so this does not recurse endlessly.
        keySizeSpinner
            .addChangeListener(new javax.swing.event.ChangeListener() {
                @Override
                public void stateChanged(javax.swing.event.ChangeEvent evt) {
                    onKeySizeChanged(evt);
                }
            });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 10, 5, 20);
        keyPropertiesPanel.add(keySizeSpinner,
                               gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(keyPropertiesPanel,
            gridBagConstraints);

        entryAliasPanel.setLayout(new java.awt.GridBagLayout());

        entryAliasLabel.setText(NbBundle.getMessage(GenerateSecretKeyPanel.class,
                                                    "GenerateSecretKeyPanel.entryAliasLabel.text",
                                                    new Object[0]));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        entryAliasPanel.add(entryAliasLabel,
                            gridBagConstraints);

        entryAliasField.setColumns(20);
        entryAliasField.setText(NbBundle.getMessage(GenerateSecretKeyPanel.class,
                                                    "GenerateSecretKeyPanel.entryAliasTextField.text",
                                                    new Object[0]));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 4);
        entryAliasPanel.add(entryAliasField,
                            gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 77, 10, 30);
        add(entryAliasPanel,
            gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Called when the selection of algorithm changed.
     *
     * @param evt event corresponding to the action
     */
    private void onAlgorithmChanged(java.awt.event.ItemEvent evt) {
        // A deselect event also triggers a rebuild; getKeyAlgorithm returns the current selection,
        // so both events yield the same model.
        updateKeySizeModel(getKeyAlgorithm());
    }

    /**
     * Called when the size of the key changed.
     *
     * @param evt event corresponding to the action
     */
    private void onKeySizeChanged(javax.swing.event.ChangeEvent evt) {
        adjustKeySize();
    }
}
