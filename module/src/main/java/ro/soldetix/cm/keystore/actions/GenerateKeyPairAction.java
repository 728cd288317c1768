/*
 * Adds a new private key entry, with a self-signed certificate, to the key store shown in a
 * KeyStoreTopComponent, but only when the license allows it. The action opens a dialog around
 * GenerateKeyPairPanel. On OK, an inner listener checks the key size, alias, common name and
 * serial number in turn. Only when every check passes does it schedule a task that generates the
 * key pair, builds the subject DN and certificate, may ask for an entry password, imports the
 * entry and refreshes the view. Each import registers an AddKeyStoreEntryEdit with the window's
 * undo manager, which deletes the entry on undo and puts back a snapshot of it on redo.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.operator.OperatorCreationException;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.certificates.CertParameters;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.security.cert.error.CertificateCreationException;
import ro.soldetix.security.cert.error.CertificateVerificationException;
import ro.soldetix.security.cert.error.InvalidDateException;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.security.algorithm.error.KeySizeException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.cm.keystore.CustomAbstractUndoableEdit;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.WinKeyStoreDataObject;
import ro.soldetix.cm.keystore.nodes.PropertiesNotifier;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.KeyStorePasswordManager;
import ro.soldetix.guiutil.TaskExecutor;

public final class GenerateKeyPairAction extends AbstractAction {
    
    private static final Logger logger = Logger.getLogger( GenerateKeyPairAction.class.getName() );
    
    /**
     * Serves both as the OK button label and as the action command that OkActionListener compares
     * against, so the two must stay the same string.
     */
    private static final String okOptionLabel = NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.dialogOption.okOption" );
    
    /**
     * The only closing option, so Cancel closes the dialog on its own while OK leaves it open
     * until the listener closes it.
     */
    private static final String cancelOptionLabel = NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.dialogOption.cancelOption" );
    
    /**
     * Supplies the key store panel that is worked on and the UndoRedo manager that receives each
     * AddKeyStoreEntryEdit.
     */
    private KeyStoreTopComponent topComponent;
    
    public GenerateKeyPairAction( KeyStoreTopComponent topComponent ) {
        this.topComponent = topComponent;
    }
    
    /** {@inheritDoc } */    
    @Override
    public void actionPerformed( ActionEvent e ) {
        // Both license features are required because the action generates a key pair and also
        // creates a certificate; if either lookup returns null, only the "feature not available"
        // message is shown.
        if ( LicenseFeatureLookup.findFeature( Operation.GENERATE_KEY_PAIR.getCode() ) != null && LicenseFeatureLookup.findFeature( Operation.CREATE_CERTIFICATE.getCode() ) != null ) {
            KeyStorePanel topPanel = ( KeyStorePanel )topComponent.getTopPanel();
            showGenerateDialog( topPanel, ( ( KeyStoreDataObject )topPanel.getDataObject() ).getKeyStore() );
        } else {
            NotifyDescriptor.Message message = new NotifyDescriptor.Message( NbBundle.getBundle( "ro.soldetix.commons.license.Bundle" ).getString( "featureNotAvailable" ) );
            DialogDisplayer.getDefault().notify( message );            
        }
    }

    /**
     * The panel constructor receives whether the store supports any-case features, and the OK
     * listener is bound to this exact panel and store before the dialog exists.
     */
    private void showGenerateDialog( KeyStorePanel panel, KeyStore store ) {
        GenerateKeyPairPanel keyPairPanel = new GenerateKeyPairPanel( KeyStoreUtils.supportsAnyCaseFeature( store ) );
        // For store types that KeyStoreProvider recognizes by name, the DSA choice is disabled and
        // RSA sizes move in steps of 16, which validateKeySize later enforces through the panel's
        // step size.
        if ( KeyStoreProvider.isKnownName( store.getType() ) ) {
            keyPairPanel.disableDSARadioButton();
            keyPairPanel.setRsaStepSize( 16 );
        }
        
        OkActionListener okListener = new OkActionListener( keyPairPanel, panel, store );
        
        Object[] options = new Object[] { okOptionLabel, cancelOptionLabel };
        
        DialogDescriptor descriptor = new DialogDescriptor( keyPairPanel, 
                NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.dialog.title" ),
                enabled, options, options[ 0 ], DialogDescriptor.DEFAULT_ALIGN, null, okListener );
        // Only Cancel is a closing option, so pressing OK keeps the dialog open when validation
        // fails and the user can correct the input.
        descriptor.setClosingOptions( new Object[] { cancelOptionLabel } );        
        
        Dialog dialog = DialogDisplayer.getDefault().createDialog( descriptor );
        // The dialog can only be handed over after createDialog, because the descriptor needs the
        // listener first; until then the listener's dialog stays null, which it checks before
        // closing.
        okListener.setDialog( dialog );
        dialog.setResizable( false );
        dialog.setVisible( true );   
    }
    
    
    
    /**
     * Handles the dialog buttons and runs the checks in a fixed order. Because && short-circuits,
     * a failing check stops the later ones, so the user sees at most one error or warning per
     * click.
     */
    class OkActionListener implements ActionListener {

        GenerateKeyPairPanel panel;
        KeyStorePanel keyStorePanel;
        KeyStore keyStore;
        Dialog dialog;
        
        public OkActionListener( GenerateKeyPairPanel panel, KeyStorePanel keyStorePanel, KeyStore keyStore ) {
            this.panel = panel;
            this.keyStorePanel = keyStorePanel;
            this.keyStore = keyStore;
        }
        
        public void setDialog( Dialog dialog ) {
            this.dialog = dialog;
        }
        
        /** {@inheritDoc } */    
        @Override
        public void actionPerformed(ActionEvent e) {
            // Commands other than the OK label, such as Cancel, fall straight through, and Cancel
            // closes the dialog as a closing option.
            if( e.getActionCommand().equals( okOptionLabel ) && 
                validateKeySize( panel ) &&
                checkAliasAvailable( panel.getAlias(), keyStore ) &&
                validateCommonName( panel ) && validateSerialNumber( panel )) {
                
                // generateKeyPair only schedules the work, so the dialog is closed here before the
                // key pair actually exists; any later failure is reported in a separate message.
                generateKeyPair( keyStorePanel, panel , keyStore );
                
                if ( dialog != null ) {
                    dialog.setVisible( false );
                    dialog.dispose();
                }
            }
        }
        
    }
    
    /**
     * Returns false and shows an error when the alias is already in the store. If containsAlias
     * throws a KeyStoreException, the exception is logged at INFO and the alias counts as
     * available.
     */
    private boolean checkAliasAvailable( String alias,
                                         KeyStore keyStore ) {
        try {
            if ( keyStore.containsAlias( alias ) ) {
                NotifyDescriptor.Message message = new NotifyDescriptor.Message( NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.errorMessage.alreadyExistingAlias" ), NotifyDescriptor.ERROR_MESSAGE );
                DialogDisplayer.getDefault().notify( message );
                return false;
            }
            return true;
        } catch ( KeyStoreException e ) {
            logger.log( Level.INFO, e.getMessage(), e );
            return true;
        }
    }
    
    /**
     * Only an empty common name is rejected; any non-empty text passes this check.
     */
    private boolean validateCommonName( GenerateKeyPairPanel panel ) {
        if ( panel.getCertificateCommonName().length() == 0 ) {
            NotifyDescriptor.Message message = new NotifyDescriptor.Message( NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.errorMessage.invalidCommonName" ), NotifyDescriptor.ERROR_MESSAGE );
            DialogDisplayer.getDefault().notify( message );
            return false;
        }
        return true;
    }     
    
    /**
     * Accepts any text that BigInteger parses as a decimal integer: "1024" and "-5" pass, while
     * "", "12a" and "0x1F" throw NumberFormatException and show an error. The parsed value is
     * discarded, and generateKeyPair parses the string again.
     */
    private boolean validateSerialNumber( GenerateKeyPairPanel panel ) {
        String certificateSerialNumber = panel.getCertificateSerialNumber();
        try {
            BigInteger serialNumber = new BigInteger( certificateSerialNumber );
            return true;
        } catch( NumberFormatException e ) {
            NotifyDescriptor.Message message = new NotifyDescriptor.Message( 
                NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.errorMessage.invalidSerialNumber" ),
                NotifyDescriptor.ERROR_MESSAGE );
            DialogDisplayer.getDefault().notify( message );
            logger.log( Level.INFO, e.getMessage(), e );
            return false;
        }
    }
    
    /**
     * Returning false when the size had to change leaves the dialog open with the corrected value
     * already in the field, so a second OK click accepts it. The panel's key size is unboxed here.
     */
    private boolean validateKeySize( GenerateKeyPairPanel panel ) {
        int keySize = panel.getKeySize();
        int adjustedKeySize = adjustKeySize( 
                keySize,
                panel.getKeyMinSize(),
                panel.getKeyMaxSize(),
                panel.getKeyStepSize() );
        if ( adjustedKeySize != keySize ) {
            panel.setKeySize( adjustedKeySize );
            return false;
        }
        return true;
    }
    
    /**
     * Out-of-range sizes are clamped to the nearest bound. In-range sizes are rounded to a
     * multiple of the step. Each change shows one warning naming the new value. Example with min
     * 512, max 4096, step 64: 300 becomes 512, 5000 becomes 4096, 1000 becomes 1024 and 1024 is
     * unchanged.
     */
    private int adjustKeySize( int keySize,
                               int keyMinSize,
                               int keyMaxSize,
                               int keyStepSize ) {
        int adjustedKeySize = keySize;
        if ( keySize < keyMinSize ) {
            showKeySizeWarning( "GenerateKeyPairAction.keySizeMinWarning", keyMinSize );
            adjustedKeySize = keyMinSize;
        } else if ( keySize > keyMaxSize ) {
            showKeySizeWarning( "GenerateKeyPairAction.keySizeMaxWarning", keyMaxSize );
            adjustedKeySize = keyMaxSize;
        } else {
            int roundKeySize = roundKeySize( keySize, keyStepSize );
            if ( roundKeySize != keySize ) {
                showKeySizeWarning( "GenerateKeyPairAction.keySizeRoundWarning", roundKeySize );
                adjustedKeySize = roundKeySize;
            }
        }
        return adjustedKeySize;
    }
    
    /**
     * Rounds to the nearest multiple of the step counted from zero, not from the minimum, and a
     * remainder of exactly half a step rounds up. With step 64, 1000 has remainder 40, which is
     * not below 32, so it becomes 1024. With step 16, 1030 has remainder 6 and becomes 1024. A
     * step of zero would make % throw ArithmeticException.
     */
    private int roundKeySize( int keySize, int keyStepSize ) {
        int remainder = keySize % keyStepSize;
        if ( remainder != 0 ) {
            if ( remainder < keyStepSize / 2 ) {
                keySize =  keySize - remainder;
            } else {
                keySize =  keySize + ( keyStepSize - remainder );
            }
        }
        return keySize;
    }
    
    private void generateKeyPair( final KeyStorePanel keyStorePanel, final GenerateKeyPairPanel keyPairPanel, final KeyStore keyStore ) {
        // Holds the aliases to pass to refreshKeyStore; it is filled inside the task and so is
        // declared final for the anonymous Runnable.
        final List aliases = new ArrayList();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The panel supplies the algorithm and the size that validateKeySize has
                    // already adjusted, and the two trailing arguments are passed as null.
                    KeyPair keyPair = KeyAlgorithm.generateSecretKey( keyPairPanel.getAlgorithm(),
                                                                  keyPairPanel.getKeySize().intValue(),
                                                                  null,
                                                                  null );
                    // The DN always starts with CN, and each optional field is added only when
                    // non-empty, always in the order OU, O, L, ST, C, E. For example, CN "server",
                    // O "Lab" and C "RO" with the rest empty give "CN=server,O=Lab,C=RO".
                    String certificateSubjectDN = 
                                          "" +
                                          ( "CN=" + keyPairPanel.getCertificateCommonName() );
                    String certificateOrganizationUnit = keyPairPanel.getCertificateOrganizationUnit();
                    if ( certificateOrganizationUnit.length() > 0 ) {
                        certificateSubjectDN += ( ",OU=" + certificateOrganizationUnit );
                    }
                    String certificateOrganizationName = keyPairPanel.getCertificateOrganizationName();
                    if ( certificateOrganizationName.length() > 0 ) {
                        certificateSubjectDN += ( ",O=" + certificateOrganizationName );
                    }
                    String certificateLocalityName = keyPairPanel.getCertificateLocalityName();
                    if ( certificateLocalityName.length() > 0 ) {
                        certificateSubjectDN += ( ",L=" + certificateLocalityName );
                    }
                    String certificateStateName = keyPairPanel.getCertificateStateName();
                    if ( certificateStateName.length() > 0 ) {
                        certificateSubjectDN += ( ",ST=" + certificateStateName );
                    }
                    String certificateCountry = keyPairPanel.getCertificateCountry();
                    if ( certificateCountry.length() > 0 ) {
                        certificateSubjectDN += ( ",C=" + certificateCountry );
                    }
                    String certificateEmail = keyPairPanel.getCertificateEmail();
                    if ( certificateEmail.length() > 0 ) {
                        certificateSubjectDN += ( ",E=" + certificateEmail );
                    }
                    X500Name nameDN = new X500Name( certificateSubjectDN );
                    String certificateSerialNumber = keyPairPanel.getCertificateSerialNumber();
                    BigInteger serialNumber;
                    // validateSerialNumber has already parsed this string before the task was
                    // scheduled, so this parse gets the same value.
                    serialNumber = new BigInteger( certificateSerialNumber );
                    // The validity period begins at the current time, and the panel computes the
                    // end date from this same notBefore so the two bounds stay consistent.
                    Date notBefore = new Date();
                    X509Certificate certificate = CertificateUtils.createSelfSigned( keyPair,
                                                new CertParameters( keyPairPanel.getCertificateVersion(),
                                                    nameDN, null,
                                                    serialNumber, notBefore,
                                                    keyPairPanel.getCertificateValidityPeriod( notBefore ) ),
                                                keyPairPanel.getCertificateSignatureAlgorithm(),
                                                null );
                    String alias = keyPairPanel.getAlias();
                    String keystorePassword = null;
                    // Only stores that support entry passwords prompt for one, using the alias as
                    // the dialog's context.
                    boolean keystoreRequiresPassword = KeyStoreUtils.supportsEntryPasswords( keyStore );
                    if ( keystoreRequiresPassword ) { // get private key password
                        keystorePassword = GUIUtil.showChangePasswordDialog( alias );
                    }
                    // This XOR skips the import only when a password is required but the prompt
                    // returned null. Required with a password: false ^ true, so the import runs.
                    // Not required with null: true ^ false, so it runs. Required with null: false
                    // ^ false, so nothing happens and no message is shown.
                    if ( !keystoreRequiresPassword ^ (keystorePassword != null ) ) {
                        String importedAlias = KeyStoreTool.importPrivateKey( keyPair.getPrivate(), certificate, 
                                keyStore, alias, keystorePassword, false );
                        if ( keystoreRequiresPassword ) {
                            // The entry password is remembered under the alias from the panel so
                            // later operations on this entry can use it.
                            KeyStorePasswordManager.addPassword( keyStore, alias, keystorePassword );
                        }                
                        aliases.add( alias );
                        Utils.refreshKeyStore( ( KeyStoreDataObject )keyStorePanel.getDataObject(),
                                keyStorePanel.getKeystorePropertiesChangeNotifier(), aliases );
                        keyStorePanel.getTree().requestFocus();        
                        AddKeyStoreEntryEdit undoableEdit;
                        // The undo edit is built from importedAlias, the name that
                        // importPrivateKey reports, and snapshots the new entry right away so redo
                        // can restore it.
                        undoableEdit = new AddKeyStoreEntryEdit( keyStorePanel, importedAlias, keystorePassword );
                        ( ( UndoRedo.Manager )topComponent.getUndoRedo() ).undoableEditHappened( 
                                new UndoableEditEvent( topComponent, undoableEdit ));
                    }
                } catch( KeyStoreException e ) {
                    // A cancellation by the user is not reported. For Windows-backed stores the
                    // view is refreshed in any case, with the GUI notifier, so the tree shows the
                    // store's current state.
                    if ( !Utils.isOperationCanceledByUserException( e )) {
                        showErrorMessage( e, true );
                    }
                    if ( keyStorePanel.getDataObject() instanceof WinKeyStoreDataObject ) {
                        Utils.refreshKeyStore((WinKeyStoreDataObject)keyStorePanel.getDataObject(),
                            keyStorePanel.getGuiPropertiesChangeNotifier() );
                        keyStorePanel.getTree().requestFocus();
                    }
                } catch( MissingParameterException e ) {
                    // The remaining checked exceptions are all reported the same way, with the
                    // generic message and without exception details.
                    showError( e );
                } catch (OperatorCreationException e) {
                    showError(e);
                } catch (CertException e) {
                    showError(e);
                } catch( CertificateVerificationException e ) {
                    showError( e );
                } catch( CertificateException e ) {
                    showError( e );
                } catch( CertificateCreationException e ) {
                    showError( e );
                } catch( InvalidDateException e ) {
                    showError( e );
                } catch( NoSuchAlgorithmException e )  {
                    showError( e );
                } catch (NoSuchProviderException ex) {
                    showError( ex );
                } catch (KeySizeException ex) {
                    showError(ex);
                }
            }
        };
        // A new RequestProcessor named after this class is created for each generation and handed
        // to TaskExecutor with the localized task title.
        RequestProcessor rp = new RequestProcessor( GenerateKeyPairAction.class );
        String title = NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.taskDescription" ); //NOI18N
        TaskExecutor.scheduleExecution( rp, runnable, title );
    }
    
    private void showError( Exception e ) {
        showErrorMessage( e, false );
    }
    
    /**
     * Key size errors get a dedicated dialog built from GUIUtil's illegal-key-size text. Any other
     * error gets the generic message, which has the exception text appended only when details were
     * requested and the message is not null. The null check on e still lets the generic message
     * show without logging.
     */
    private void showErrorMessage( Exception e, 
                                   boolean processExceptionDetails ) {
        if ( KeyStoreUtils.isKeySizeError( e ) ) {
            GUIUtil.displayKeystoreIllegalKeySizeError( NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.illegalKeySize", GUIUtil.getKeystoreIllegalKeySizeMessage()) );
            logger.log( Level.INFO, e.getMessage(), e );
        } else {
            String errorMessage = NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.generationError" );
            if ( e != null ) {
                logger.log( Level.INFO, e.getMessage(), e );
                if ( processExceptionDetails ) {
                    String message = e.getMessage();
                    if ( message != null ) {
                        errorMessage += NbBundle.getMessage( GenerateKeyPairAction.class, "GenerateKeyPairAction.generationErrorDetails", message );
                    }
                }
            }
            NotifyDescriptor.Message message = new NotifyDescriptor.Message( errorMessage, NotifyDescriptor.ERROR_MESSAGE );
            DialogDisplayer.getDefault().notify( message );
        }
    }
    
    /**
     * The message is looked up in GenerateKeyPairPanel's bundle, not this class's, and the value
     * is passed as an Integer argument to fill the message pattern.
     */
    private void showKeySizeWarning( String messageKey, int value ) {
        NotifyDescriptor.Message message = new NotifyDescriptor.Message( 
                NbBundle.getMessage( GenerateKeyPairPanel.class, messageKey, Integer.valueOf( value ) ),                
                NotifyDescriptor.WARNING_MESSAGE );
        DialogDisplayer.getDefault().notify( message );
    }    
    
    /**
     * Undoable record of one added key store entry. The constructor captures the entry while it is
     * in the store, undo deletes it by alias, and redo writes the captured entry back.
     */
    public static class AddKeyStoreEntryEdit extends CustomAbstractUndoableEdit {
        
        private PropertiesNotifier propertiesNotifier = null;
        private String alias = null;
        private KeyStore.Entry entry = null;
        private String password = null;
        private KeyStore.PasswordProtection passwordProtection = null;
        
        /**
         * The protection used to read the entry is also the one used to write it back on redo. A
         * given password is used when present. A key entry without one is read with an empty
         * password, and other entries with null. If reading fails, the exception is logged and
         * entry stays null, which makes redo do nothing.
         */
        public AddKeyStoreEntryEdit( KeyStoreDataObject dataObject, PropertiesNotifier propertiesNotifier, String alias, String password ) {
            super( dataObject );
            this.propertiesNotifier = propertiesNotifier;
            this.alias = alias;
            this.password = password;
            KeyStore keyStore = dataObject.getKeyStore();
            passwordProtection = null;
            try {
                if ( password != null ) {
                    passwordProtection = new KeyStore.PasswordProtection( password.toCharArray() );
                } else if ( keyStore.isKeyEntry( alias ) ) {
                        passwordProtection = new KeyStore.PasswordProtection( "".toCharArray() );
                }
                entry = keyStore.getEntry( alias, passwordProtection );
            } catch( Exception e ) {
                logger.log( Level.INFO, e.getMessage(), e );
            }
        }
        
        public AddKeyStoreEntryEdit( KeyStorePanel keyStorePanel, String alias, String password ) {
            this( ( KeyStoreDataObject )keyStorePanel.getDataObject(), keyStorePanel.getKeystorePropertiesChangeNotifier(),
                    alias, password );
        }
        
        /**{@inheritDoc}*/
        @Override
        public void undo() throws CannotUndoException {
            // The superclass is called first so the edit's own undo state changes before the store
            // is modified. The delete and the password removal share one try, so a failed delete
            // also skips the password removal.
            super.undo();
            try {
                KeyStore keyStore = dataObject.getKeyStore();
                keyStore.deleteEntry( alias );
                if ( password != null ) {
                    KeyStorePasswordManager.removePassword( keyStore, alias );
                }
            } catch( Exception e ) {
                logger.log( Level.INFO, e.getMessage(), e );
            }
            // Listeners are notified even when the deletion failed, so the view is refreshed in
            // every case.
            propertiesNotifier.changed();
        }
        
        /**{@inheritDoc}*/
        @Override
        public void redo() throws CannotRedoException {
            // Restores the captured entry under the same alias and protection and records its
            // password again. The properties notifier fires after every redo, including when no
            // entry was captured.
            super.redo();
            try {
                if ( entry != null ) {
                    KeyStore keyStore = dataObject.getKeyStore();
                    keyStore.setEntry( alias, entry, passwordProtection ); 
                    if ( password != null ) {
                        KeyStorePasswordManager.addPassword( keyStore, alias, password );
                    }
                }
            } catch( Exception e ) {
                logger.log( Level.INFO, e.getMessage(), e );
            }
            propertiesNotifier.changed();
        }
        
        /**{@inheritDoc}*/
        @Override
        public String getPresentationName() {
            // The name is a fixed string and is not taken from a resource bundle.
            return "Add KeyStore Entry";
        }
    }    
    
}
