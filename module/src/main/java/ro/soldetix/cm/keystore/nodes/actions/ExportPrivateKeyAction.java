/*
 * Implements the "Export Private Key" user action, which writes the private key of the selected
 * entry to a file in PKCS#8 or OpenSSL format, optionally encrypted and PEM encoded.
 * actionPerformed checks the license and resolves the selected node to its entry, asking for the
 * entry password when the store type uses one. It then opens a save dialog with an
 * ExportPrivateKeyPanel accessory. A radio button listener swaps the chooser's file filters when
 * the format changes. After approval, exportPrivateKey reads the format, the encryption choice and
 * the current filter to pick one of four KeyStoreTool export calls.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.security.keys.PrivateKeys.OpenSslCipher;
import ro.soldetix.security.keys.PrivateKeys.PbeAlgorithm;
import ro.soldetix.security.keys.PrivateKeys.KeyFormat;
import ro.soldetix.keystore.error.KeyRecoveryException;
import ro.soldetix.keystore.error.KeyExportException;
import ro.soldetix.keystore.error.AliasNotFoundException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.cm.keystore.nodes.PrivateKeyNode;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileOverwriteApprover;
import ro.soldetix.guiutil.GUIUtil;

/**
 * Class implementing and describing "Export Private Key" action.
 * 
 * 
 */
public class ExportPrivateKeyAction extends AbstractAction {

	/**
     * The ID for the javaHelp help set
     */
    private static final String HELP_ID = "ro.soldetix.cm.export.privateKey";
    
	private static final Logger logger = Logger.getLogger(ExportPrivateKeyAction.class.getName());
	
	
	/**
	 *  Provider name
	 */
	public static String PROVIDER = "BC";
	
	/**
	 * Both PKCS#8 filters match the same "pkcs8" extension; exportPrivateKey tells them apart only
	 * by object identity, which decides PEM encoding.
	 */
	private ExtensionsFileFilter pkcs8Filter = new ExtensionsFileFilter(
			new String[] {"pkcs8"}, NbBundle.getMessage(ExportPrivateKeyAction.class, 
			"ExportPrivateKeyAction.files-filter-PKCS8.description")); 
	
	private ExtensionsFileFilter pkcs8PemFilter = new ExtensionsFileFilter(
			new String[] {"pkcs8"}, NbBundle.getMessage(ExportPrivateKeyAction.class, 
			"ExportPrivateKeyAction.files-filter-PKCS8-PEM.description")); 
	
	/**
	 * The only filter offered for the OpenSSL format, so an OpenSSL export always has isEncoded
	 * true.
	 */
	private ExtensionsFileFilter opensslPemFilter = new ExtensionsFileFilter(
			new String[] {"openssl"}, NbBundle.getMessage(ExportPrivateKeyAction.class, 
			"ExportPrivateKeyAction.files-filter-OPENSSL-PEM.description")); 
	
	private ExtensionsFileFilter opensslFilter = new ExtensionsFileFilter(
			new String[] {"openssl"}, NbBundle.getMessage(ExportPrivateKeyAction.class, 
			"ExportPrivateKeyAction.files-filter-OPENSSL.description")); 
	
	/**
	 * Strong reference to the format listener. The radio button holds the listener only through a
	 * weak wrapper, so this field keeps it alive while the action lives; each createFileChooser3
	 * call replaces it.
	 */
	private ItemListener radioItemListener;
	
	/**
	 * Default constructor
	 * 
	 */
	public ExportPrivateKeyAction() {
		GUIUtil.initAction(this);
		
		// add bouncy castle to use the all the algorithms supported by the package
        if (Security.getProvider(PROVIDER) == null) {
            // Loaded by reflection, so if BouncyCastle cannot be loaded or instantiated the error
            // is only logged and the action is still created.
            try {
                Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").
                        newInstance());				
			} catch (ClassNotFoundException e1) {
				logger.log(Level.INFO, e1.getMessage(), e1);
			} catch (InstantiationException e1) {
				logger.log(Level.INFO, e1.getMessage(), e1);
			} catch (IllegalAccessException e1) {
				logger.log(Level.INFO, e1.getMessage(), e1);
			}
		}		
	}

	/**
	 * Ends without any message when the selection is not exactly one node, when the password
	 * prompt yields null, or when the dialog is cancelled. An unlicensed feature shows a notice
	 * and is logged instead.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (LicenseFeatureLookup.findFeature(Operation.EXPORT_PRIVATE_KEY.getCode()) != null) {		
			Node[] activatedNodes = TopComponent.getRegistry().getActivatedNodes();
		
			if (activatedNodes.length == 1) {
				
				Node selectedNode = activatedNodes[0];
			
				// A selected private key node is replaced by its parent, so the parent must be an
				// EntryNode and both nodes export the same entry.
				if (selectedNode instanceof PrivateKeyNode) {
					selectedNode = (EntryNode)selectedNode.getParentNode();
				}
				
				EntryKey entryKey = ((EntryNode)selectedNode).getEntryKey();
			
				KeyStore keystore = entryKey.getKeyStore();
				
				// A null store, or an unsupported store type, shows a notice and ends the action
				// before any password prompt.
				if (keystore == null
						|| !KeyStoreTypeUtil.isKeyStoreSupportedForAction(ExportPrivateKeyAction.class,
								keystore.getType())) {
					KeyStoreTypeUtil.showUnsupportedActionNotice(NbBundle.getMessage(ExportPrivateKeyAction.class, 
							"ExportPrivateKeyAction.actionNotSupported"));
	
					return;
				}
				
				//the key is encrypted
				String keyPassword = null;
				// Set from the store's provider, not from this entry: true whenever that provider
				// supports entry passwords.
				boolean isEncrypted = KeyStoreUtils.getKeyStoreProvider(keystore).supports(KeyStoreFeature.ENTRY_PASSWORD);
				
				if (isEncrypted) {
					EntryPasswordRequester passwordRequester = new EntryPasswordRequester(
							entryKey.getKeyStore(), entryKey.getAlias());
					
					keyPassword = passwordRequester.requestPassword(entryKey.getAlias());
				}
				
				// isEncrypted XOR keyPassword 
				if ((!isEncrypted) ^ (keyPassword != null)) {
	
					// The XOR above lets the export go on only when there are no entry passwords
					// (true ^ false) or a password was obtained (false ^ true). After a password
					// is obtained, the node, which may be the parent set earlier, is cast to
					// KeyPairNode so its icons can be refreshed.
					if (isEncrypted) { // changes the look of locked nodes
						((KeyPairNode)selectedNode).refreshNodesIcons();
					}
					
					ExportPrivateKeyPanel panel = new ExportPrivateKeyPanel();
			
					// Choose DER/PEM file path 
					JFileChooser chooser = createFileChooser3(panel);
					
					int result = chooser.showSaveDialog(WindowManager.getDefault().getMainWindow());
					
					if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
					
						    // Runs only after approval and a non-null selection; all results and
						    // errors are reported inside.
						    exportPrivateKey(chooser, panel, entryKey, keyPassword);
					}
				}		
			}
		} else {
            NotifyDescriptor.Message message = new NotifyDescriptor.Message( 
                    NbBundle.getBundle("ro.soldetix.commons.license.Bundle").
                    getString("featureNotAvailable"));
            
            DialogDisplayer.getDefault().notify(message);       
            
            logger.log(Level.INFO, NbBundle.getBundle("ro.soldetix.commons.license.Bundle").
                    getString("featureNotAvailable") );
        }
	}

	
	private JFileChooser createFileChooser3(ExportPrivateKeyPanel panel) {

		PrivateKeyFileApprover approver = new PrivateKeyFileApprover(panel);
		
		JFileChooser chooser = new FileChooserBuilder(ExportPrivateKeyAction.class).
								setTitle(NbBundle.getMessage(ExportPrivateKeyAction.class, 
										"ExportPrivateKeyAction.fileChooser.title")).
								setFilesOnly(true).
								setSelectionApprover(approver).
								createFileChooser();

		HelpCtx.setHelpIDString(chooser, "ro.soldetix.cm.export.privateKey");
		
		approver.setFileChooser(chooser);
		
		chooser.setMultiSelectionEnabled(false);
		
		// Must come before applyFileFilters, because resetChoosableFileFilters adds the accept-all
		// filter back whenever it is still enabled.
		chooser.setAcceptAllFileFilterUsed(false);
		
		chooser.setAccessory(panel);
		chooser.setApproveButtonText(NbBundle.getMessage(ExportPrivateKeyAction.class, 
				"ExportPrivateKeyAction.fileChooser.approveButtonText")); 
		
		// The dialog opens with the PKCS#8 filter set, with the plain filter current.
		applyFileFilters(chooser,
				KeyFormat.PKCS8);
		
		GUIUtil.adjustJFileChooserSize(chooser);
		
		
		// Fires on both selection and deselection of the PKCS#8 button and rebuilds the filters
		// from its current state: the PKCS#8 set if it is selected, the OpenSSL set otherwise.
		radioItemListener = new java.awt.event.ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
            	if (panel.getPKCS8RadioButton().isSelected()) {
            		applyFileFilters(chooser, KeyFormat.PKCS8);
            	} else {
            		applyFileFilters(chooser, KeyFormat.OPEN_SSL);
            	}        	
            }
        };
        //panel should be deleted if the action component is deleted or no longer used
        panel.getPKCS8RadioButton().addItemListener(
        		WeakListeners.create(ItemListener.class, radioItemListener, 
        				panel.getPKCS8RadioButton()));
		
		return chooser;	
	}
	
	/**
	 * Replaces the chooser's filters with one format's set and selects the first. PKCS#8 gives the
	 * plain and PEM filters with the plain one current; OpenSSL gives only the PEM filter. Any
	 * other format leaves the filters unchanged.
	 */
	private void applyFileFilters(JFileChooser chooser,
			KeyFormat keyType) {
		
		if (keyType == KeyFormat.PKCS8) {
			chooser.resetChoosableFileFilters();
			
			chooser.addChoosableFileFilter(pkcs8Filter);
			chooser.addChoosableFileFilter(pkcs8PemFilter);
			
			chooser.setFileFilter(pkcs8Filter);
		} else if (keyType == KeyFormat.OPEN_SSL){	
			chooser.resetChoosableFileFilters();
			
			chooser.addChoosableFileFilter(opensslPemFilter);
			
			chooser.setFileFilter(opensslPemFilter);
		}
	}
	
	
	/**
	 * Reads every choice after the dialog has closed. keyPassword unlocks the entry in the store,
	 * while the panel's password protects the output file.
	 */
	private void exportPrivateKey(JFileChooser chooser, ExportPrivateKeyPanel panel, 
			EntryKey entryKey, String keyPassword) {
		
		try {				
			KeyFormat keyType = panel.getPrivateKeyType();
			// The panel's encryption choice for the output file, not the store's entry-password
			// flag used in actionPerformed.
			boolean isEncrypted = panel.getEncrypted();
			// Decided by which filter object is current. For example, PKCS#8 with the PEM filter
			// and encryption on calls exportPrivateKeyWithOptions with isEncoded true and the
			// panel's PBE algorithm.
			boolean isEncoded = chooser.getFileFilter() == pkcs8PemFilter ||
									chooser.getFileFilter() == opensslPemFilter;
			
			String outputFileName = chooser.getSelectedFile().getAbsolutePath();
			
			String password = panel.getPassword();
			
			if (keyType == KeyFormat.PKCS8) {
				if (isEncrypted) {								
					// When PKCS#8 is chosen, the panel's algorithm must be a PbeAlgorithm; with
					// OpenSSL it must be an OpenSslCipher. A mismatched type throws
					// ClassCastException, which none of the catches below handle.
					PbeAlgorithm pkcsEncryptionAlgorithm = (PbeAlgorithm)panel.getAlgorithm();
							
					KeyStoreTool.exportPrivateKeyWithOptions(entryKey.getKeyStore(), entryKey.getAlias(), keyPassword,
							outputFileName, isEncoded, pkcsEncryptionAlgorithm, 
							password, PROVIDER);
								
				} else {
					KeyStoreTool.exportPrivateKey(entryKey.getKeyStore(), entryKey.getAlias(), keyPassword,
							outputFileName, isEncoded);							
				}
						
			} else if (keyType == KeyFormat.OPEN_SSL) {
				if (isEncrypted) {																			
					OpenSslCipher openSslEncryptionAlgorithm = (OpenSslCipher)panel.getAlgorithm();
						
					KeyStoreTool.exportPrivateKeyWithHandler(entryKey.getKeyStore(), entryKey.getAlias(), keyPassword,
							outputFileName, isEncoded, openSslEncryptionAlgorithm, 
							password, PROVIDER);				
								
				} else {
					KeyStoreTool.exportPrivateKeyDefault(entryKey.getKeyStore(), entryKey.getAlias(), keyPassword,
							outputFileName, isEncoded);														
				}
			}							
			
			// Reached only when no listed exception was thrown; it follows whichever branch ran.
			NotifyDescriptor.Message message = new NotifyDescriptor.Message( 
					NbBundle.getMessage(ExportPrivateKeyAction.class, 
							"ExportPrivateKeyAction.exportSuccessful"),
					NotifyDescriptor.INFORMATION_MESSAGE);
			
			DialogDisplayer.getDefault().notify(message);		
		}  catch (AliasNotFoundException exception) {
			showExportError(exception);
		} catch (KeyStoreException exception) {
			showExportError(exception);
		} catch (KeyExportException exception) {
			showExportError(exception);
		} catch (KeyRecoveryException exception) { 
			showExportError(exception);	
		} catch (IOException exception) { 
			GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage(ExportKeyPairAction.class,
					"ExportPrivateKeyAction.illegalKeySize")); 

			logger.log(Level.INFO, exception.getMessage(), exception);
		} catch (MissingParameterException exception) { 
			showExportError(exception);	
		}
	}	
	
	/**
	 * Logs the cause with its stack trace but shows the user only the generic export error text.
	 */
	private void showExportError (Exception exception) {
		logger.log(Level.INFO, exception.getMessage(), exception);
		
		NotifyDescriptor.Message message  = new NotifyDescriptor.Message(
				NbBundle.getMessage(ExportPrivateKeyAction.class, 
						"ExportPrivateKeyAction.exportError"),
						NotifyDescriptor.ERROR_MESSAGE);
		
		DialogDisplayer.getDefault().notify(message);
	}
	
	/**
	 * Extends {@link FileOverwriteApprover} enhancing it to have the syntactical
	 * validation of basic fields controlled by {@link ExportPrivateKeyPanel}
	 * 
	 * 
	 */
	static class PrivateKeyFileApprover extends FileOverwriteApprover {

	    ExportPrivateKeyPanel panel;
	    
	    public PrivateKeyFileApprover(ExportPrivateKeyPanel panel) {
            this.panel = panel;
        }
	    
		/**
		 * Returning false keeps the dialog open and shows an error. When the panel's passwords
		 * verify, the superclass's overwrite check decides the result.
		 */
		@Override
		public boolean approve(File[] selection) {

            if (panel.verifyPasswords()) {
                return super.approve(selection);   // may ask for overwriting of files
            }
            
            showIncorrectPasswordMessage();		                
            return false;
        }
		
	    
	    private void showIncorrectPasswordMessage() {
	        
            String message = NbBundle.getMessage(ExportPrivateKeyAction.class, 
                    "ExportPrivateKeyAction.icorrectPasswordInput");
            
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
                    message, NotifyDescriptor.ERROR_MESSAGE);
            
            DialogDisplayer.getDefault().notify(msg);
            
            logger.log(Level.INFO, message);
        }           
	}
}
