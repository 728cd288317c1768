/*
 * A Swing form that gathers the options for exporting a private key: the key format, whether to
 * encrypt, the cipher or PBE algorithm, and a password typed twice. The two format radio buttons
 * share one ButtonGroup, and only the PKCS8 button has a listener, which swaps the algorithm
 * combo's enum model to match the chosen format. The encrypt check box enables or disables every
 * direct child of the password panel, the algorithm combo included. initComponents must run before
 * any other member touches a field. After that, a caller reads the choices through the getters,
 * typically checking verifyPasswords before using getPassword.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import ro.soldetix.security.keys.PrivateKeys;

/**
 *
 * Panelul pentru exportul unei chei private<br>
 *
 * 
 */
public class ExportPrivateKeyPanel extends javax.swing.JPanel
{
    /**
     * Raw combo that holds either OpenSslCipher or PbeAlgorithm values, never a mix, because
     * updateAlgorithmModel replaces the whole model at once.
     */
    private javax.swing.JComboBox algorithmCombo;
    private javax.swing.JLabel algorithmLabel;
    private javax.swing.JCheckBox encryptCheckBox;
    /**
     * Container whose direct children (the algorithm label and combo, both password labels and
     * both fields) are switched on or off together by setPasswordPanelEnabled.
     */
    private javax.swing.JPanel passwordPanel;
    private javax.swing.JPanel optionsPanel;
    private javax.swing.JRadioButton openSSLRadioButton;
    private javax.swing.JLabel passwordLabel;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JRadioButton pkcs8RadioButton;
    /**
     * Makes the two format buttons mutually exclusive. Clicking OpenSSL therefore deselects the
     * PKCS8 button, which fires that button's listener, so the OpenSSL button needs no listener of
     * its own.
     */
    private javax.swing.ButtonGroup keyTypeGroup;
    private javax.swing.JLabel privateKeyTypeLabel;
    private javax.swing.JLabel retypePasswordLabel;
    private javax.swing.JPasswordField retypePasswordField;
	
    /** Creates new form ExportPrivateKeyPanel */
    public ExportPrivateKeyPanel()
    {
        // Must come first, since every field is null until initComponents builds the components.
        initComponents();
        
        // The listeners are added only after initComponents has preselected PKCS8 and ticked
        // encrypt, so those initial selections fire no event. The constructor therefore loads the
        // matching PKCS8 algorithm list itself.
        updateAlgorithmModel( PrivateKeys.KeyFormat.PKCS8 );
        // Matches the encrypt check box, which starts selected, so the password panel starts
        // enabled.
        setPasswordPanelEnabled( true );
    }//end ExportPrivateKeyPanel()
    
    
    /**
     * Metoda pentru setarea modelului combo-box-ului de alegere a algoritmului
     * Dupa tipul cheii
     */
    private void updateAlgorithmModel(PrivateKeys.KeyFormat keyType)
    {
        // Replaces the whole model, which also resets the selection to the first enum constant of
        // the new list. A format other than the two tested leaves the current model in place.
        if ( keyType == PrivateKeys.KeyFormat.OPEN_SSL )
			algorithmCombo.setModel( new javax.swing.DefaultComboBoxModel( ro.soldetix.security.keys.PrivateKeys.OpenSslCipher.values() ));
        else if ( keyType == PrivateKeys.KeyFormat.PKCS8 )
			algorithmCombo.setModel(new javax.swing.DefaultComboBoxModel(ro.soldetix.security.keys.PrivateKeys.PbeAlgorithm.values() ));
    }//end updateAlgorithmModel()
    
    
     /**
     * Metoda pentru obţinerea algoritmului ales de cel care exportă cheie
     */
    public Object getAlgorithm()
    {
        // Returns either an OpenSslCipher or a PbeAlgorithm constant, depending on the format
        // selected when the model was last rebuilt. The caller should cast according to
        // getPrivateKeyType.
        return algorithmCombo.getSelectedItem();
    }//end getAlgorithm()
    
    
    /**
     * Metoda pentru a verifica daca valoarea din campurile <b>Password</b> si <b>Retype password</b>
     * sunt identice
     * @return valoarea <b>true</b> daca cele doua campuri contin aceeasi valoare, valoare <b>false</b> 
     * in caz contrar
     */
    public boolean verifyPasswords()
    {
        // Compares the two char arrays element by element. Two empty fields count as matching and
        // return true.
        return java.util.Arrays.equals( passwordField.getPassword(), retypePasswordField.getPassword() );
    }//end verifyPasswords()
    
    
    /**
     * Intoarce parola specificata - castata la String
     * @return parola specificata
     */
    public String getPassword()
    {
        // Turns the field's char array into an immutable String that holds the password for as
        // long as it is referenced.
        return String.valueOf( passwordField.getPassword() );
    }//end getPassword()
    
    
    /**
     * Metoda pentru activarea/dezactivarea componentelor dintr-un container
     * @param enabled - valoarea <b>true</b> daca trebuie activate componentele din container, valoare <b>false</b>
     * daca trebuie dezactivate
     */
    private void setPasswordPanelEnabled( boolean enabled )
    {
        // getComponents returns only the immediate children, so any component nested inside a
        // child panel would not be toggled.
        java.awt.Component [] components = passwordPanel.getComponents();
        
        for ( int i = 0; i < components.length; i++ )
            components[i].setEnabled( enabled );
    }//end setPasswordPanelEnabled()


    public javax.swing.JRadioButton getPKCS8RadioButton()
    {
        return pkcs8RadioButton;
    }


    public javax.swing.JCheckBox getEncryptCheckBox()
    {
        return encryptCheckBox;
    }
    
    
    /**
     * Metoda pentru obţinerea tipului de cheie selectat pentru a fi exportată
     * @return  Tipul de cheie
     */
    public PrivateKeys.KeyFormat getPrivateKeyType()
    {
        // The group always has one button selected after construction, so any state other than
        // PKCS8 is read as OpenSSL.
        if ( pkcs8RadioButton.isSelected() )
              return PrivateKeys.KeyFormat.PKCS8;
        else
            return PrivateKeys.KeyFormat.OPEN_SSL;
    }//end getPrivateKeyType()
    
    
     /**
     * Metoda pentru obţinerea opţiunii de criptare a cheii
     * @return  opţiunea de criptare a cheii.
     */
    public boolean getEncrypted()
    {
        // When this returns false, the password fields and the algorithm combo have been disabled,
        // but they still hold their last values.
        return encryptCheckBox.isSelected();
    }//end getEncrypted()
	
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents()
    {
        keyTypeGroup = new javax.swing.ButtonGroup();
        optionsPanel = new javax.swing.JPanel();
        privateKeyTypeLabel = new javax.swing.JLabel();
        pkcs8RadioButton = new javax.swing.JRadioButton();
        openSSLRadioButton = new javax.swing.JRadioButton();
        passwordPanel = new javax.swing.JPanel();
        algorithmLabel = new javax.swing.JLabel();
        passwordLabel = new javax.swing.JLabel();
        retypePasswordLabel = new javax.swing.JLabel();
        retypePasswordField = new javax.swing.JPasswordField();
        passwordField = new javax.swing.JPasswordField();
        algorithmCombo = new javax.swing.JComboBox<Enum>();
        encryptCheckBox = new javax.swing.JCheckBox();

        // Etched frame around the whole options area, which contains the format row, the encrypt
        // box and the password panel.
        optionsPanel.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        privateKeyTypeLabel.setText(org.openide.util.NbBundle.getMessage(ExportPrivateKeyPanel.class, "ExportPrivateKeyPanel.privateKeyTypeLabel.text")); // NOI18N

        keyTypeGroup.add(pkcs8RadioButton);
        pkcs8RadioButton.setSelected(true);
        pkcs8RadioButton.setText(org.openide.util.NbBundle.getMessage(ExportPrivateKeyPanel.class, "ExportPrivateKeyPanel.pkcs8RadioButton.text")); // NOI18N
        // This is the only listener tied to the key format. It fires both when this button is
        // selected and when the group deselects it because OpenSSL was chosen.
        pkcs8RadioButton.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                // ChangeListener also fires on rollover and press; onKeyTypeChanged rebuilds the
                // model only when the loaded algorithms do not match the selected key type.
                onKeyTypeChanged(evt);
            }
        });

        keyTypeGroup.add(openSSLRadioButton);
        openSSLRadioButton.setText(org.openide.util.NbBundle.getMessage(ExportPrivateKeyPanel.class, "ExportPrivateKeyPanel.openSSLRadioButton.text")); // NOI18N

        algorithmLabel.setText(org.openide.util.NbBundle.getMessage(ExportPrivateKeyPanel.class, "ExportPrivateKeyPanel.algorithmLabel.text")); // NOI18N

        passwordLabel.setText(org.openide.util.NbBundle.getMessage(ExportPrivateKeyPanel.class, "ExportPrivateKeyPanel.passwordLabel.text")); // NOI18N

        retypePasswordLabel.setText(org.openide.util.NbBundle.getMessage(ExportPrivateKeyPanel.class, "ExportPrivateKeyPanel.retypePasswordLabel.text")); // NOI18N

        // The retype field starts with the text of this bundle entry, so verifyPasswords and
        // getPassword see that text until the user edits it.
        retypePasswordField.setText(org.openide.util.NbBundle.getMessage(ExportPrivateKeyPanel.class, "ExportPrivateKeyPanel.retypePasswordPasswordField.text")); // NOI18N

        // The password field is seeded from its own bundle key. Both keys must hold the same text,
        // or verifyPasswords fails when the user leaves both fields untouched.
        passwordField.setText(org.openide.util.NbBundle.getMessage(ExportPrivateKeyPanel.class, "ExportPrivateKeyPanel.passwordPasswordField.text")); // NOI18N

        javax.swing.GroupLayout passwordPanelLayout = new javax.swing.GroupLayout(passwordPanel);
        passwordPanel.setLayout(passwordPanelLayout);
        // The labels form one column, with the two password labels right-aligned. The combo and
        // the two fields share a column that prefers 178 pixels and can stretch without limit.
        passwordPanelLayout.setHorizontalGroup(
            passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(passwordPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addComponent(retypePasswordLabel)
                        .addComponent(passwordLabel))
                    .addComponent(algorithmLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(algorithmCombo, 0, 178, Short.MAX_VALUE)
                    .addComponent(passwordField, javax.swing.GroupLayout.DEFAULT_SIZE, 178, Short.MAX_VALUE)
                    .addComponent(retypePasswordField, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 178, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Each row lines up a label with its control on the baseline. The retype row uses leading
        // alignment instead.
        passwordPanelLayout.setVerticalGroup(
            passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(passwordPanelLayout.createSequentialGroup()
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(algorithmCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(algorithmLabel))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(passwordLabel)
                    .addComponent(passwordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(passwordPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(retypePasswordLabel)
                    .addComponent(retypePasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        // Encryption is on by default. Because the listener is added below, this call does not
        // fire onEncryptChanged, which is why the constructor enables the panel explicitly.
        encryptCheckBox.setSelected(true);
        encryptCheckBox.setText(org.openide.util.NbBundle.getMessage(ExportPrivateKeyPanel.class, "ExportPrivateKeyPanel.encryptCheckBox.text")); // NOI18N
        // Places the check box text to the left of the box, with a 12 pixel gap between them.
        encryptCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        encryptCheckBox.setIconTextGap(12);
        // Each selection change of the box is passed to onEncryptChanged, which enables or
        // disables the password panel to match.
        encryptCheckBox.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                onEncryptChanged(evt);
            }
        });

        javax.swing.GroupLayout optionsPanelLayout = new javax.swing.GroupLayout(optionsPanel);
        optionsPanel.setLayout(optionsPanelLayout);
        // The fixed left gaps (35 and 77) indent the format row and the encrypt box. The password
        // panel stretches to the full width between the container gaps.
        optionsPanelLayout.setHorizontalGroup(
            optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(optionsPanelLayout.createSequentialGroup()
                .addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(optionsPanelLayout.createSequentialGroup()
                        .addGap(35, 35, 35)
                        .addComponent(privateKeyTypeLabel)
                        .addGap(8, 8, 8)
                        .addComponent(pkcs8RadioButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(openSSLRadioButton))
                    .addGroup(optionsPanelLayout.createSequentialGroup()
                        .addGap(77, 77, 77)
                        .addComponent(encryptCheckBox))
                    .addGroup(optionsPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(passwordPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        optionsPanelLayout.setVerticalGroup(
            optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(optionsPanelLayout.createSequentialGroup()
                .addGap(7, 7, 7)
                .addGroup(optionsPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(privateKeyTypeLabel)
                    .addComponent(openSSLRadioButton)
                    .addComponent(pkcs8RadioButton))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(encryptCheckBox)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(passwordPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // The leading container gap is flexible, so the options panel keeps its preferred size and
        // is pushed to the right edge when the form is wider.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(optionsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(optionsPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );
    }

		/**
     * Metoda asociata starii controalelor care permit alegerea tipului cheii
     * Modifica modelul combo-box-ului algorithmCombo.
     * @param event - evenimentul care a declansat metoda
     */
    private void onKeyTypeChanged( javax.swing.event.ChangeEvent event )
    {
        if ( pkcs8RadioButton.isSelected() ){
            // getItemAt returns null for an empty model, which fails the instanceof test and also
            // triggers a rebuild. A model that already matches the format is kept, so the user's
            // selection survives repeated events.
            if ( !( algorithmCombo.getItemAt( 0 ) instanceof PrivateKeys.PbeAlgorithm ) )
                updateAlgorithmModel( ro.soldetix.security.keys.PrivateKeys.KeyFormat.PKCS8 );
        } else {
            // Same check for the OpenSSL side. Repeated events while OpenSSL stays selected leave
            // the chosen cipher unchanged.
            if ( !( algorithmCombo.getItemAt( 0 ) instanceof PrivateKeys.OpenSslCipher ) )
                updateAlgorithmModel( ro.soldetix.security.keys.PrivateKeys.KeyFormat.OPEN_SSL );
        }//end if
    }//end onKeyTypeChanged()
    
    private void onEncryptChanged( javax.swing.event.ChangeEvent event )
    {
        // Follows the box's current state rather than the event, so repeated change events, such
        // as rollover, only reapply the same enabled state.
        setPasswordPanelEnabled( encryptCheckBox.isSelected() );
    }//end onEncryptChanged()
	
		
}//end class ExportPrivateKeyPanel
