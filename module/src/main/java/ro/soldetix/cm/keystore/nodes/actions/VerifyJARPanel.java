/*
 * A Swing panel that sits at the right of the JAR-verification file chooser and lets the user
 * choose whether a keystore takes part in the check. The constructor takes the keystore that was
 * active when the action started. The check box enables or disables the inner row that holds the
 * path field and the browse button. The browse button opens a second chooser whose accessory
 * supplies a password, then loads the chosen file with KeyStoreTool and replaces the held
 * keystore. The action's selection approver reads the check box state and the used keystore before
 * it closes the dialog, and the action reads the used keystore again to start verification.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.NbBundle;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;
import ro.soldetix.guiutil.GUIUtil;

/**
 * Componenta din dialogul de selectie
 * a fisierului pentru verificare (in partea din dreapta).
 * <p>
 * Contine optiunile referitoare la verificarea semnaturii
 * (in prezent, keystore-ul optional).
 */
public class VerifyJARPanel extends JPanel {

    /** Logger-ul pentru aceasta clasa. */
    private static final Logger logger =
        Logger.getLogger(VerifyJARPanel.class.getName());
    
    /** Directorul cu keystore-uri de test. */
    private static final String KEYSTORE_SAMPLES_DIRECTORY = "doc/samples/keystore";
    
    
    /** Keystore-ul optional selectat. */
    private KeyStore keyStore = null;
    
    /** Nume keystore selectat. */
    private String keyStoreName = null;
    
    /** Fisier keystore selectat. */
    private File selectedKeyStoreFile = null;
  

    /**
     * Browse button, text field, check box and sub-panels are built only in initComponents, so
     * none of them may be touched before the constructor calls it.
     */
    private JButton browseButton;
    private JPanel fillerPanel;
    private JPanel checkBoxPanel;
    private JPanel keyStorePanel;
    private JTextField keyStorePathField;
    private JCheckBox keyStoreCheckBox;
  
    /**
     * Creeaza panoul pentru verificarea semnaturii
     * cu specificarea keystore-ului optional si a
     * numelui acestuia.
     * 
     * @param currentKeyStore keystore-ul selectat, daca exista
     * @param currentKeyStoreName numele keystore-ului
     */
    public VerifyJARPanel(KeyStore currentKeyStore, String currentKeyStoreName) {
        // Components must exist before the fields below can fill the path field or change the
        // check box.
        initComponents();

        keyStore = currentKeyStore;
        keyStoreName = currentKeyStoreName;
        
        // The name goes into the path field only when both a keystore and a non-empty name are
        // present. With a null keystore or an empty name, the field keeps the default text from
        // the bundle.
        if (keyStore != null
            && keyStoreName != null && keyStoreName.length() > 0) {
            keyStorePathField.setText(keyStoreName);
            // The active keystore is pre-filled but stays unused. The box is left cleared, so
            // getUsedKeystore returns null until the user ticks it.
            keyStoreCheckBox.setSelected(false);
        }
    }

    /**
     * Determina keystore-ul selectat pentru verificare sau {@code null}
     * daca nu s-a selectat optiunea corespunzatoare.
     *
     * @return keystore-ul selectat pentru verificare sau {@code null}
     */
    public KeyStore getUsedKeystore() {
        // A keystore held in the field counts only while the box is ticked. If the box is ticked
        // but nothing was loaded, this returns null, and the action's approver then asks the user
        // whether to continue.
        return keyStoreCheckBox.isSelected() ? keyStore : null;
    }
    
    /**
     * Determina daca la Panel este selectat CheckBox-ul.
     *
     * @return true daca este selectat CheckBox-ul si false in caz contrar.
     */
    public boolean isKeystoreCheckBoxSelected() {
        // Exposed separately so the caller can tell an unticked box apart from a ticked box with
        // no keystore, since getUsedKeystore returns null in both cases.
        return keyStoreCheckBox.isSelected();
    }
    
    /**
     * Functie care seteaza starea de activare in Panel.
     * @param kPanel Reprezinta referinta catre un JPanel care contine componente grafice.
     * @param pState Reprezinta starea care se seteaza la componentele grafice.
     */
    private void setPanelEnabled(JPanel kPanel, boolean pState) {
        
        // A null panel is ignored, so the recursion can stop safely on any container.
        if (kPanel == null) {
            return;
        }
        
        kPanel.setEnabled(pState);
        
        // Disabling a Swing container does not disable its children, so each child is set
        // directly. Nested JPanels are handled by recursion, which reaches components at any
        // depth.
        Component[] components = kPanel.getComponents();
        for (Component c : components) {
            if (c instanceof JPanel) {
                setPanelEnabled((JPanel) c, pState);                      
            }
            else {
                c.setEnabled(pState);
            }
        }
    }
  
    /** 
     * Creeaza dialogul pentru selectia keystore-ului optional. 
     *
     * @return dialogul pentru selectia keystore-ului optional
     */
    private JFileChooser createFileChooser() {
        // The approver needs the chooser, which exists only after the builder creates it, so the
        // link is made below once the chooser has been built.
        final FileNonExistentApprover approver = new FileNonExistentApprover();
        final FileChooserBuilder builder = 
            new FileChooserBuilder(VerifyJARPanel.class)
                .setTitle(NbBundle.getMessage(VerifyJARPanel.class, 
                                              "VerifyJARPanel.keystoreSelection.fileChooser.title"))
                .setFilesOnly(true).setSelectionApprover(approver);

        try {
            builder.setDefaultWorkingDirectory(
                    ApplicationUtils.getDirectory(KEYSTORE_SAMPLES_DIRECTORY));
        } catch (Exception e) {
            // If the sample directory cannot be resolved, the failure is only logged at INFO
            // level, and the chooser opens wherever the builder would open it by default.
            logger.log(Level.INFO, e.getMessage(), e);
            // nu setam directorul; continuam fara a genera o eroare
        } 
        
        final JFileChooser chooser = builder.createFileChooser();
        approver.setFileChooser(chooser);

        chooser.setMultiSelectionEnabled(false);
        chooser.setApproveButtonText(
                NbBundle.getMessage(VerifyJARPanel.class, 
                                    "VerifyJARPanel.keystoreSelection.fileChooser.approveButtonText"));
        // Only one filter is added, covering several keystore file extensions in a single entry.
        chooser.addChoosableFileFilter(
                new ExtensionsFileFilter(new String[] {
                                             "ks", "jks", "jce", "p12", "pfx", "bks", "ubr", "keystore"
                                         }, 
                                         NbBundle.getMessage(VerifyJARPanel.class, 
                                                             "VerifyJARPanel.keystoreSelection.files-filter-keystore.description")));
        return chooser;
    }
  
    /**
     * Este metoda apelata de constructor pentru a initializa acest panou.
     * De obicei, acesta este generat de editorul de interfete grafice Swing.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        checkBoxPanel = new javax.swing.JPanel();
        keyStoreCheckBox = new javax.swing.JCheckBox();
        keyStorePanel = new javax.swing.JPanel();
        keyStorePathField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        fillerPanel = new javax.swing.JPanel();

        // The panel uses a single-column GridBagLayout. Row 0 holds the check box, row 1 the
        // keystore row, and row 2 a filler that takes all extra height so the first two rows stay
        // at the top.
        setBorder(javax.swing.BorderFactory.createTitledBorder(NbBundle.getMessage(VerifyJARPanel.class, "VerifyJARPanel.advancedOptionsPanel.title"))); // NOI18N
        setLayout(new java.awt.GridBagLayout());

        checkBoxPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));

        keyStoreCheckBox.setText(NbBundle.getMessage(VerifyJARPanel.class, "VerifyJARPanel.signersKeystoreCheckBox.text")); // NOI18N
        // Toggling the box is the only place where the keystore row is enabled or disabled after
        // construction.
        keyStoreCheckBox.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    onKeyStoreCheckBoxChanged(evt);
                }
            });

        checkBoxPanel.add(keyStoreCheckBox);

        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        add(checkBoxPanel, gridBagConstraints1);

        // The keystore row starts disabled, which matches the check box starting unticked.
        keyStorePanel.setEnabled(false);
        keyStorePanel.setLayout(new java.awt.GridBagLayout());

        keyStorePathField.setColumns(20);
        // The path field is never editable. Its text changes only through the constructor or a
        // keystore loaded through the browse button.
        keyStorePathField.setEditable(false);
        keyStorePathField.setText(NbBundle.getMessage(VerifyJARPanel.class, "VerifyJARPanel.keystoreTextField.text")); // NOI18N
        keyStorePathField.setEnabled(false);
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.insets = new java.awt.Insets(0, 5, 0, 0);
        keyStorePanel.add(keyStorePathField, gridBagConstraints3);

        browseButton.setText(NbBundle.getMessage(VerifyJARPanel.class, "VerifyJARPanel.browseButton.text")); // NOI18N
        browseButton.setEnabled(false);
        browseButton.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    onBrowseKeyStore(evt);
                }
            });

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 2;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints2.insets = new java.awt.Insets(0, 5, 0, 0);
        keyStorePanel.add(browseButton, gridBagConstraints2);

        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints4.weightx = 1.0;
        add(keyStorePanel, gridBagConstraints4);

        // The filler has weightx and weighty of 1.0 and fill BOTH, so it absorbs the leftover
        // space of the chooser's accessory area.
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 2;
        gridBagConstraints6.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints6.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints6.weightx = 1.0;
        gridBagConstraints6.weighty = 1.0;
        add(fillerPanel, gridBagConstraints6);

    }//GEN-END:initComponents
    
    /**
     * Functie care trateaza evenimentele generate de checkbox-ul pentru keystore.
     * @param evt Reprezinta evenimentul care a fost generat.
     */
    private void onKeyStoreCheckBoxChanged(ActionEvent evt) {//GEN-FIRST:event_onKeyStoreCheckBoxChanged
        // Both branches go through setPanelEnabled, so the path field and the browse button follow
        // the box state together.
        if (keyStoreCheckBox.isSelected()) {
            setPanelEnabled(keyStorePanel, true);
        }
        else {
            setPanelEnabled(keyStorePanel, false);
        }
    }//GEN-LAST:event_onKeyStoreCheckBoxChanged
  
    /** 
     * Functie care trateaza evenimentele generate de butonul de selectie a keystore-ului.
     * @param evt Reprezinta evenimentul care a fost generat.
     */
    private void onBrowseKeyStore(ActionEvent evt) {//GEN-FIRST:event_onBrowseKeyStore
        
        // A new chooser is built on every click, so its approver and accessory are fresh each
        // time.
        JFileChooser chooser = createFileChooser();
        // This accessory collects the keystore password, which is read only after the dialog is
        // approved.
        OpenKeystorePanel cssp = new OpenKeystorePanel();
        chooser.setAccessory(cssp);
        
        GUIUtil.adjustJFileChooserSize(chooser);
        
        // The dialog is modal and parented to this panel. When it closes without approval, nothing
        // in the panel changes.
        int returnVal = chooser.showOpenDialog(this);
        
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // incarcam keystore-ul din fisierul selectat si ii afisam
            // calea absoluta in casuta text daca operatia este cu succes
            
            try {
                // The chosen file is recorded before loading starts, so it is set even if the load
                // then fails.
                selectedKeyStoreFile = chooser.getSelectedFile();
            
                String password = cssp.getKeyStorePassword();
                // The previous keystore is saved first so that a null result from the loader can
                // restore it. If the loader throws, the assignment never takes place and the old
                // keystore and path text stay as they were.
                KeyStore tmp = keyStore;
                keyStore = KeyStoreTool.openKeyStoreFile(selectedKeyStoreFile, password);
                
                if (keyStore != null) {
                    // The absolute path replaces the pre-filled keystore name, so the field always
                    // shows where the current keystore came from.
                    keyStorePathField.setText(selectedKeyStoreFile.getAbsolutePath());                
                }
                else {
                    keyStore = tmp;
                    GUIUtil.showErrorMessage(VerifyJARPanel.class,
                                             "VerifyJARPanel.keystoreLoadError");
                }
            }
            catch (IOException ioe) {
                // A wrong password shows up as an IOException whose cause is
                // UnrecoverableKeyException. This gets its own message, and any other I/O failure
                // gets the generic load error.
                if (ioe.getCause() instanceof UnrecoverableKeyException) {
                    GUIUtil.showErrorMessage(VerifyJARPanel.class, 
                                             "VerifyJARPanel.passwordInvalid");
                    logger.log(Level.INFO, ioe.getMessage(), ioe);
                }
                else {
                    GUIUtil.showErrorMessage(VerifyJARPanel.class, 
                                             "VerifyJARPanel.keystoreLoadError");
                    logger.log(Level.INFO, ioe.getMessage(), ioe);
                }
            }
            catch (MissingParameterException cne) {
                GUIUtil.showErrorMessage(VerifyJARPanel.class, 
                                         "VerifyJARPanel.keystoreLoadError");
                logger.log(Level.INFO, cne.getMessage(), cne);
            }
            catch (KeyStoreExportException e) {
                // This error gets a dedicated dialog whose text combines the bundle message with
                // the text returned by GUIUtil for illegal key sizes.
                logger.log(Level.INFO, e.getMessage(), e);
                String errorMessage = NbBundle.getMessage(VerifyJARPanel.class, 
                                                          "VerifyJARPanel.keystoreIllegalKeySizeError", 
                                                          GUIUtil.getKeystoreIllegalKeySizeMessage());
                GUIUtil.displayKeystoreIllegalKeySizeError(errorMessage);
                return;
            }
        }

    }//GEN-LAST:event_onBrowseKeyStore
  
}
