/*
 * Collects what a key pair import needs: a type chosen by three exclusive radio buttons, an
 * encrypted flag with a decryption password, and paths to either one key pair file or separate
 * private key and certificate files. Each type click runs updateFieldsForType, which enables only
 * the children of inputFilesPanel that apply to that type and blanks the text fields it disables,
 * so paths entered for another type are dropped. Browse buttons open choosers built by
 * createFileChooser and copy the approved file's absolute path into their field. A caller checks
 * the input with verifyInput, which looks only at enabled path fields, and then reads the values
 * through the getters.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;

/**
 * Panel that allows the input of information necessary
 * for the import operation of a key pair (private key - certificates) 
 * 
 */
public class ImportKeyPairPanel extends javax.swing.JPanel {
    
    /**
     * The constructor attaches this help ID to the panel through HelpCtx, so the help system can
     * find the page that belongs to this panel.
     */
    private static final String HELP_ID = "ro.soldetix.cm.keystore.importKeyPair";
    /**
     * Relative sample directory paths are resolved by ApplicationUtils.getDirectory inside
     * createFileChooser; if that call throws, the chooser opens without this default directory.
     */
    private static final String KEYPAIR_SAMPLE_DIR = "doc/samples/keypair";
    private static final String CERTIFICATES_SAMPLE_DIR = "doc/samples/certificates";
    private static final String PRIVATE_KEY_SAMPLE_DIR = "doc/samples/privatekey";
    
    /**
     * Each filter pairs file extensions with a localized description from the panel's resource
     * bundle. The filters are static, so every panel and chooser shares one instance. This filter
     * is the only one the key pair chooser offers.
     */
    private static final ExtensionsFileFilter PKCS12_FILTER = new ExtensionsFileFilter(
            new String[]{"pfx", "p12"},
            NbBundle.getMessage(ImportKeyPairPanel.class, "ImportKeyPairPanel.files-filter-PKCS12.description"));
    
    /**
     * Becomes the sole entry of keyFileFilters when the pkcs8 type is selected.
     */
    private static final ExtensionsFileFilter PKCS8_FILTER = new ExtensionsFileFilter(
            new String[]{"pkcs8"},
            NbBundle.getMessage(ImportKeyPairPanel.class, "ImportKeyPairPanel.files-filter-PKCS8.description"));
    
    private static final ExtensionsFileFilter PVK_FILTER = new ExtensionsFileFilter(
            new String[]{"pvk"},
            NbBundle.getMessage(ImportKeyPairPanel.class, "ImportKeyPairPanel.files-filter-PVK.description"));

    /**
     * Becomes the sole entry of keyFileFilters when the openSSL type is selected.
     */
    private static final ExtensionsFileFilter OPENSSL_FILTER = new ExtensionsFileFilter(
            new String[]{"openssl"},
            NbBundle.getMessage(ImportKeyPairPanel.class, "ImportKeyPairPanel.files-filter-OPENSSL.description"));
    
    /**
     * This filter and the next two are offered together by the certificates chooser, one entry for
     * each certificate format.
     */
    private static final ExtensionsFileFilter CERTIFICATE_CER_FILTER = new ExtensionsFileFilter(
            new String[]{"cer", "crt"},
            NbBundle.getMessage(ImportKeyPairPanel.class, "ImportKeyPairPanel.files-filter-CERTIFICATE_CER.description"));
    
    private static final ExtensionsFileFilter CERTIFICATE_PKCS7_FILTER = new ExtensionsFileFilter(
            new String[]{"p7b", "p7c"},
            NbBundle.getMessage(ImportKeyPairPanel.class, "ImportKeyPairPanel.files-filter-CERTIFICATE_PKCS7.description"));
    
    private static final ExtensionsFileFilter CERTIFICATE_PKIPATH_FILTER = new ExtensionsFileFilter(
            new String[]{"pkipath"},
            NbBundle.getMessage(ImportKeyPairPanel.class, "ImportKeyPairPanel.files-filter-CERTIFICATE_PKIPATH.description"));
    
    /** List of available filters for the file holding the private key */
    private List<ExtensionsFileFilter> keyFileFilters = new ArrayList<ExtensionsFileFilter>();

    /** Creates new ImportKeyPairPanel */
    public ImportKeyPairPanel() {
        initComponents();
        // Matches the pkcs12 radio button that initComponents preselects. Without this call every
        // input control would start enabled, including the private key and certificate rows that
        // pkcs12 does not use. The call also disables the encrypted check box and blanks the
        // private key and certificate fields.
        updateFieldsForType("pkcs12");
        
        // set up the help ID for this panel
        HelpCtx.setHelpIDString(
                this, HELP_ID);
        
    }
    
    /**
     * Title for the dialog that hosts this panel, read from the resource bundle.
     */
    public String getDialogTitle() {
        return NbBundle.getMessage(ImportKeyPairPanel.class, "ImportKeyPairPanel.dialog.title");
    }    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton certificatesBrowseButton;
    private javax.swing.JLabel certificatesFileLabel;
    private javax.swing.JTextField certificatesFileField;
    private javax.swing.JLabel decryptionPasswordLabel;
    private javax.swing.JPasswordField decryptionPasswordField;
    private javax.swing.JPanel inputFilesPanel;
    private javax.swing.JButton keyPairBrowseButton;
    private javax.swing.JLabel keyPairFileLabel;
    private javax.swing.JTextField keyPairFileField;
    private javax.swing.ButtonGroup keyPairTypeGroup;
    private javax.swing.JPanel keyPairTypePanel;
    private javax.swing.JRadioButton openSSLRadioButton;
    private javax.swing.JRadioButton pkcs12RadioButton;
    private javax.swing.JRadioButton pkcs8RadioButton;
    private javax.swing.JCheckBox privateKeyEncryptedCheckBox;
    private javax.swing.JButton privateKeyBrowseButton;
    private javax.swing.JLabel privateKeyFileLabel;
    private javax.swing.JTextField privateKeyFileField;
    // End of variables declaration//GEN-END:variables

     private void initComponents() {//GEN-BEGIN:initComponents
        keyPairTypeGroup = new javax.swing.ButtonGroup();
        keyPairTypePanel = new javax.swing.JPanel();
        pkcs12RadioButton = new javax.swing.JRadioButton();
        pkcs8RadioButton = new javax.swing.JRadioButton();
        openSSLRadioButton = new javax.swing.JRadioButton();
        inputFilesPanel = new javax.swing.JPanel();
        privateKeyEncryptedCheckBox = new javax.swing.JCheckBox();
        decryptionPasswordLabel = new javax.swing.JLabel();
        decryptionPasswordField = new javax.swing.JPasswordField();
        keyPairFileLabel = new javax.swing.JLabel();
        keyPairFileField = new javax.swing.JTextField();
        keyPairBrowseButton = new javax.swing.JButton();
        privateKeyFileLabel = new javax.swing.JLabel();
        privateKeyFileField = new javax.swing.JTextField();
        privateKeyBrowseButton = new javax.swing.JButton();
        certificatesFileLabel = new javax.swing.JLabel();
        certificatesFileField = new javax.swing.JTextField();
        certificatesBrowseButton = new javax.swing.JButton();

        keyPairTypePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.keyPairTypePanel.border.title")));

        // Putting all three radio buttons in keyPairTypeGroup makes them mutually exclusive. The
        // pkcs12 preselection made here is the state the constructor's updateFieldsForType call
        // assumes.
        keyPairTypeGroup.add(pkcs12RadioButton);
        pkcs12RadioButton.setSelected(true);
        pkcs12RadioButton.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.pkcs12RadioButton.text"));
        // The type handlers run only when the user clicks a radio button. Calling setSelected from
        // code does not fire ActionListener, so the enabled state of the fields would not follow
        // such a change.
        pkcs12RadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onPkcs12Selected(evt);
            }
        });

        keyPairTypeGroup.add(pkcs8RadioButton);
        pkcs8RadioButton.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.pkcs8RadioButton.text"));
        pkcs8RadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onPkcs8Selected(evt);
            }
        });

        keyPairTypeGroup.add(openSSLRadioButton);
        openSSLRadioButton.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.openSSLRadioButton.text"));
        openSSLRadioButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onOpenSslSelected(evt);
            }
        });

        javax.swing.GroupLayout keyPairTypePanelLayout = new javax.swing.GroupLayout(keyPairTypePanel);
        keyPairTypePanel.setLayout(keyPairTypePanelLayout);
        keyPairTypePanelLayout.setHorizontalGroup(
            keyPairTypePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(keyPairTypePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pkcs12RadioButton)
                .addGap(120, 120, 120)
                .addComponent(pkcs8RadioButton)
                .addGap(123, 123, 123)
                .addComponent(openSSLRadioButton)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        keyPairTypePanelLayout.setVerticalGroup(
            keyPairTypePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(keyPairTypePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(keyPairTypePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(pkcs12RadioButton)
                    .addComponent(openSSLRadioButton)
                    .addComponent(pkcs8RadioButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        inputFilesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.inputFilesInformationPanel.border.title")));

        // Starts checked, so the password field begins enabled. Later, only onPkcs12Selected sets
        // the box back to checked.
        privateKeyEncryptedCheckBox.setSelected(true);
        privateKeyEncryptedCheckBox.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.privateKeyEncryptedCheckBox.text"));
        privateKeyEncryptedCheckBox.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        privateKeyEncryptedCheckBox.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        privateKeyEncryptedCheckBox.setIconTextGap(10);
        // Toggling the box clears the password field and enables or disables it.
        // updateFieldsForType disables the box itself in pkcs12 mode, so the user can toggle it
        // only under pkcs8 or openSSL.
        privateKeyEncryptedCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onEncryptedToggled(evt);
            }
        });

        decryptionPasswordLabel.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.decryptionPasswordLabel.text"));

        // Initial field texts come from bundle keys. For any field the constructor leaves enabled,
        // that text is what verifyInput and the getters see until the user edits it.
        decryptionPasswordField.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.decryptionPasswordPasswordField.text"));

        keyPairFileLabel.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.keyPairFileLabel.text"));

        keyPairFileField.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.keyPairFileTextField.text"));

        keyPairBrowseButton.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.keyPairFileBrowseButton.text"));
        keyPairBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onKeyPairBrowse(evt);
            }
        });

        privateKeyFileLabel.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.privateKeyFileLabel.text"));

        privateKeyFileField.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.privateKeyFileTextField.text"));

        privateKeyBrowseButton.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.privateKeyFileBrowseButton.text"));
        privateKeyBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onPrivateKeyBrowse(evt);
            }
        });

        certificatesFileLabel.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.certificatesFileLabel.text"));

        certificatesFileField.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.certificatesFileTextField.text"));

        certificatesBrowseButton.setText(org.openide.util.NbBundle.getMessage(ro.soldetix.cm.keystore.actions.ImportKeyPairPanel.class, "ImportKeyPairPanel.certificatesFileBrowseButton.text"));
        certificatesBrowseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onCertificatesBrowse(evt);
            }
        });

        // Every row of input controls is a direct child of inputFilesPanel, and
        // updateEnabledComponents walks exactly those children. A control placed outside this
        // panel would not be enabled, disabled or blanked when the type changes.
        javax.swing.GroupLayout inputFilesPanelLayout = new javax.swing.GroupLayout(inputFilesPanel);
        inputFilesPanel.setLayout(inputFilesPanelLayout);
        inputFilesPanelLayout.setHorizontalGroup(
            inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(inputFilesPanelLayout.createSequentialGroup()
                .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(inputFilesPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(privateKeyFileLabel)
                            .addComponent(decryptionPasswordLabel)
                            .addComponent(certificatesFileLabel)
                            .addComponent(keyPairFileLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(decryptionPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, 171, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(privateKeyFileField, javax.swing.GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE)
                            .addComponent(certificatesFileField, javax.swing.GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE)
                            .addComponent(keyPairFileField, javax.swing.GroupLayout.DEFAULT_SIZE, 244, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 18, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(keyPairBrowseButton)
                            .addComponent(certificatesBrowseButton)
                            .addComponent(privateKeyBrowseButton)))
                    .addComponent(privateKeyEncryptedCheckBox))
                .addContainerGap())
        );
        inputFilesPanelLayout.setVerticalGroup(
            inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(inputFilesPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(privateKeyEncryptedCheckBox)
                .addGap(7, 7, 7)
                .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(decryptionPasswordLabel)
                    .addComponent(decryptionPasswordField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(keyPairBrowseButton)
                    .addGroup(inputFilesPanelLayout.createSequentialGroup()
                        .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(keyPairFileLabel)
                            .addComponent(keyPairFileField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(9, 9, 9)
                        .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(privateKeyFileField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(privateKeyFileLabel)
                            .addComponent(privateKeyBrowseButton))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(inputFilesPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                .addComponent(certificatesFileField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addComponent(certificatesBrowseButton))
                            .addComponent(certificatesFileLabel))))
                .addContainerGap(17, Short.MAX_VALUE))
        );

        // The outer layout stacks the type panel above the input files panel. Both stretch
        // horizontally to the width of this panel.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(inputFilesPanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(keyPairTypePanel, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(keyPairTypePanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(inputFilesPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents


    /**
     * Opens a chooser that offers only PKCS12_FILTER and starts in the key pair sample directory
     * unless a directory is remembered from an earlier session. Only an approved choice changes
     * keyPairFileField; cancelling or closing the dialog leaves the field as it was.
     */
    private void onKeyPairBrowse(ActionEvent evt) {
        JFileChooser keyPairFileChooser = createFileChooser(
        		NbBundle.getMessage(this.getClass(), "ImportKeyPairPanel.keyPairFile.fileChooser.title"),
        		new FileFilter[] {PKCS12_FILTER},
        		KEYPAIR_SAMPLE_DIR
        		);
        
        // The dialog is modal and parented to the NetBeans main window, so this call blocks until
        // the user closes it.
        if (keyPairFileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
            // user approved the selection
            File keyPairFile = keyPairFileChooser.getSelectedFile();
            // The null check leaves the field unchanged when the chooser reports no selected file.
            if (keyPairFile != null) {
            	keyPairFileField.setText(keyPairFile.getAbsolutePath());
            }
        }
    }

    /**
     * Offers whatever filter the last pkcs8 or openSSL selection put into keyFileFilters. The
     * private key browse button is disabled in pkcs12 mode and is enabled only by those two
     * handlers, which fill the list in the same event. By the time the user can click the button,
     * the list therefore holds exactly one filter.
     */
    private void onPrivateKeyBrowse(ActionEvent evt) {
        JFileChooser privateKeyFileChooser = createFileChooser(
        		NbBundle.getMessage(this.getClass(), "ImportKeyPairPanel.privateKeyFile.fileChooser.title"),
        		keyFileFilters.toArray(new FileFilter[0]),
        		PRIVATE_KEY_SAMPLE_DIR
        		);
        
        if (privateKeyFileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
            // user approved the selection
            File privateKeyFile = privateKeyFileChooser.getSelectedFile();
            if (privateKeyFile != null) {
            	privateKeyFileField.setText(privateKeyFile.getAbsolutePath());
            }
        }
    }

    /**
     * Offers the three certificate formats as separate filter entries. As in the other browse
     * handlers, the path is written only when the user approves a file.
     */
    private void onCertificatesBrowse(ActionEvent evt) {
        JFileChooser certificatesFileChooser = createFileChooser(
        		NbBundle.getMessage(this.getClass(), "ImportKeyPairPanel.certificatesFile.fileChooser.title"),
        		new FileFilter[] {
        				CERTIFICATE_CER_FILTER,
        				CERTIFICATE_PKCS7_FILTER,
        				CERTIFICATE_PKIPATH_FILTER
        		},
        		CERTIFICATES_SAMPLE_DIR
        		);
        
        if (certificatesFileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
            // user approved the selection
            File certificatesFile = certificatesFileChooser.getSelectedFile();
            if (certificatesFile != null) {
            	certificatesFileField.setText(certificatesFile.getAbsolutePath());
            }
        }
    }
    
    /**
     * updateFieldsForType disables the encrypted check box for pkcs12, and the box is then forced
     * back to checked. getPrivateKeyEncrypted therefore reports true in this mode even if the user
     * unchecked the box under another type. keyFileFilters is left unchanged because the private
     * key browse button is disabled here.
     */
    private void onPkcs12Selected(ActionEvent evt) {    
    	updateFieldsForType("pkcs12");
    	privateKeyEncryptedCheckBox.setSelected(true);
    }
    
    private void onPkcs8Selected(ActionEvent evt) {    
    	// Enables the private key and certificate rows, and blanks keyPairFileField by disabling
    	// it.
    	updateFieldsForType("pkcs8");
    	// Clearing before adding keeps exactly one filter in the list. For example, switching
    	// pkcs8, then openSSL, then pkcs8 still leaves only PKCS8_FILTER.
    	keyFileFilters.clear();
    	keyFileFilters.add(PKCS8_FILTER);
    }
    
    private void onOpenSslSelected(ActionEvent evt) {    
    	updateFieldsForType("openSSL");
    	// Same replacement as in onPkcs8Selected, so OPENSSL_FILTER becomes the only private key
    	// filter.
    	keyFileFilters.clear();
    	keyFileFilters.add(OPENSSL_FILTER);    	
    }
    
    /**
     * Each change of the box discards any typed password and enables the field only while the box
     * is checked, so an unchecked box never carries an old password. The password label stays
     * enabled either way.
     */
    private void onEncryptedToggled(ActionEvent evt) {
    	// clear any previous text
    	decryptionPasswordField.setText("");
    	decryptionPasswordField.setEnabled(privateKeyEncryptedCheckBox.isSelected());
    }

    
    /**
     * Returns true when every enabled path field holds at least one character. Disabled fields are
     * skipped: for pkcs12 only keyPairFileField counts, and for pkcs8 or openSSL only the private
     * key and certificate fields count. The password field is never checked, and a path made only
     * of spaces passes because only the length is tested.
     */
    public boolean verifyInput() {
    	boolean valid = true;
    	    	
    	List<JTextField> fieldsToCheck = new ArrayList<JTextField>();
    	fieldsToCheck.add(keyPairFileField);
    	fieldsToCheck.add(privateKeyFileField);    	
    	fieldsToCheck.add(certificatesFileField);
    	
    	// Example in pkcs8 mode, with privateKeyFileField set to /k.pkcs8 and
    	// certificatesFileField empty. keyPairFileField is disabled and skipped, and the private
    	// key field passes. The certificates field has length 0, so valid becomes false and the
    	// loop stops.
    	for (JTextField field : fieldsToCheck) {    		
        	if (field.isEnabled()) {
        		if (field.getText().length() == 0) {
        			valid = false;
        			break;
        		}
        	}
    	}
    	
    	return valid;
    }
    
    /**
     * Any type string other than pkcs12 takes the else branch, so pkcs8 and openSSL enable the
     * same set of controls. The password label and field appear in both lists, so every type
     * change enables them whatever the encrypted box shows.
     */
    private void updateFieldsForType(String keyPairType) {
    	
    	// Enables only the components that make sense 
    	// for the argument key pair type
    	 
		List<Component> enabledComponents = new ArrayList<Component>();
		
		// The pkcs12 set leaves out the encrypted check box and the private key and certificate
		// rows. Those controls are disabled, and the text fields among them are blanked.
		if (keyPairType.equals("pkcs12")) {
			enabledComponents.add(decryptionPasswordLabel);
			enabledComponents.add(decryptionPasswordField);
			enabledComponents.add(keyPairFileLabel);
			enabledComponents.add(keyPairFileField);
			enabledComponents.add(keyPairBrowseButton);
		} else {
			enabledComponents.add(privateKeyEncryptedCheckBox);
			enabledComponents.add(decryptionPasswordLabel);
			enabledComponents.add(decryptionPasswordField);
			enabledComponents.add(privateKeyFileLabel);
			enabledComponents.add(privateKeyFileField);
			enabledComponents.add(privateKeyBrowseButton);
			enabledComponents.add(certificatesFileLabel);
			enabledComponents.add(certificatesFileField);
			enabledComponents.add(certificatesBrowseButton);
		}
		
		updateEnabledComponents(enabledComponents);    	
    }
    
    /**
     * Walks only the direct children of inputFilesPanel, so the radio buttons in keyPairTypePanel
     * are never touched. List.contains matches by identity here, because Component keeps the
     * equals method inherited from Object.
     */
    private void updateEnabledComponents(List<Component> enabledComponents) {
    	// update the components just disabling or enabling them
    	
        Component[] components = inputFilesPanel.getComponents();
        for (Component c : components) {
        	// A disabled text field loses its text, so a path entered under one type does not
        	// reach the getters after a switch to another type. Enabling a field never restores
        	// its text. JPasswordField is a JTextField, so it would be blanked too if it were ever
        	// left out of the enabled list.
        	if (!enabledComponents.contains(c)) {
        		if (c instanceof JTextField) {
        			((JTextField) c).setText("");
        		}
        		c.setEnabled(false);
        	} else {
        		c.setEnabled(true);
        	}
        }    	
    }
    
    /**
     * Creates a file chooser that allows the user to point out a non existent file.
     * 
     * @param title title for the file chooser
     * @param filters filters to apply
     * @param defaultDir path to the default directory
     * 
     * @return created file chooser
     */
    private JFileChooser createFileChooser(String title, FileFilter []filters, String defaultDir) {
        // The approver needs a reference to the chooser it serves, and that chooser exists only
        // after builder.createFileChooser. This is why setFileChooser is called after the build
        // and before the chooser is returned.
        FileNonExistentApprover approver = new FileNonExistentApprover();
        // FileChooserBuilder remembers the last used directory under the class passed here. All
        // three choosers of this panel therefore share one remembered directory.
        FileChooserBuilder builder = new FileChooserBuilder(ImportKeyPairPanel.class);
        builder.setTitle(title);
        
        for (FileFilter filter : filters) {
            builder.addFileFilter(filter);
        }
        
        // Lets the user pick files only, not directories.
        builder.setFilesOnly(true);
        builder.setSelectionApprover(approver);
        // The default working directory applies only when the builder has no remembered directory.
        // Any failure to locate the sample directory is swallowed, and the chooser is built
        // without this default.
        try {
            builder.setDefaultWorkingDirectory(
            		ApplicationUtils.getDirectory(defaultDir));
        } catch (Exception e) {
            // ignore
        }
        
        JFileChooser fileChooser = builder.createFileChooser();
        approver.setFileChooser(fileChooser);
        return fileChooser;
    }
    
    /**
     * Returns the same strings that the radio handlers pass to updateFieldsForType. The null
     * result is reached only when no button in keyPairTypeGroup is selected; the group starts with
     * pkcs12 selected, and clicking a button never deselects them all.
     */
    public String getKeyPairType() {
        if (pkcs12RadioButton.isSelected())  {
            return "pkcs12";
        } else if (pkcs8RadioButton.isSelected())  {
            return "pkcs8";
        } else if (openSSLRadioButton.isSelected())  {
            return "openSSL";            
        }
        return null;
    }
    
    /**
     * Starts true. In pkcs12 mode it is always true, because onPkcs12Selected forces the box
     * checked and the box stays disabled.
     */
    public boolean getPrivateKeyEncrypted() {
    	return privateKeyEncryptedCheckBox.isSelected();
    }
    
    /**
     * Builds a String from the password field's characters, so an empty field gives an empty
     * string. In pkcs12 mode the field stays enabled, so this returns whatever the user typed,
     * with no check box gating it.
     */
    public String getDecriptionPassword() {
    	return String.valueOf(decryptionPasswordField.getPassword());
    }
    
    /**
     * The path getters return the field text unchanged. It is an absolute path when set by a
     * browse button, but the user may have typed it by hand, and it is blank when the field is
     * disabled for the current type.
     */
    public String getKeyPairFile() {
        return keyPairFileField.getText();
    }    
    
    public String getPrivateKeyFile() {
        return privateKeyFileField.getText();
    }
    
    public String getCertificatesFile() {
        return certificatesFileField.getText();
    }

}
