/*
 * Implements the "Export Key Pair" user action, which writes the key pair of the selected key
 * store entry to a PKCS#12 file. actionPerformed first checks the license feature and then
 * resolves the single selected entry node to its key store and alias. When the store type uses
 * per-entry passwords, it asks for the entry password. It then opens a save dialog whose accessory
 * panel collects the output password, and KeyPairFileApprover checks that panel before the dialog
 * may close. KeyStoreTool does the export with the provider named by PROVIDER, which the
 * constructor registers if it is missing.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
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
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.keystore.error.KeyExportException;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileOverwriteApprover;
import ro.soldetix.guiutil.GUIUtil;

/**
 * Class implementing and describing "Export Key Pair"
 * 
 * 
 */
public class ExportKeyPairAction extends AbstractAction {

	/**
     * The ID for the javaHelp help set
     */
    private static final String HELP_ID = "ro.soldetix.cm.export.keyPair";
    
	/**
	 * Shared with the nested approver; every failure caught in this class is logged here at INFO
	 * level.
	 */
	private static final Logger logger = Logger.getLogger(ExportKeyPairAction.class.getName());
	
	
	/**
	 *  Provider name
	 */
	public static String PROVIDER = "BC";
	
	/**
	 * The only filter the save dialog offers; it matches .pfx and .p12 and is built once per
	 * action instance.
	 */
	private ExtensionsFileFilter pkcs12Filter = new ExtensionsFileFilter(
			new String[] {"pfx", "p12"}, NbBundle.getMessage(ExportKeyPairAction.class, 
			"ExportKeyPairAction.files-filter-PKCS12.description")); 
	
	/**
	 * Default contructor
	 * 
	 */
	public ExportKeyPairAction() {
		GUIUtil.initAction(this);
		
		// add bouncy castle to use the all the algorithms supported by the package
        if (Security.getProvider(PROVIDER) == null) {
            // Registration happens only when no provider with that name is installed yet, so
            // creating several actions adds it once. If the class cannot be loaded or
            // instantiated, the error is only logged and construction still completes.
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
	 * Ends without any message when the selection is not exactly one node, or when the password
	 * prompt yields null, or when the save dialog is cancelled. The one selected node must be an
	 * EntryNode, or the cast throws. An unlicensed feature shows a notice instead.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (LicenseFeatureLookup.findFeature(Operation.EXPORT_KEY_PAIR.getCode()) != null) {		
			Node[] activatedNodes = TopComponent.getRegistry().getActivatedNodes();
		
			if (activatedNodes.length == 1) {
				EntryNode selectedNode = (EntryNode)activatedNodes[0];
			
				EntryKey entryKey = selectedNode.getEntryKey();
			
				KeyStore keystore = entryKey.getKeyStore();
				
				// A null key store, or a store type not enabled for this action, shows a notice
				// and ends the action before any password is requested.
				if (keystore == null
						|| !KeyStoreTypeUtil.isKeyStoreSupportedForAction(ExportKeyPairAction.class,
								keystore.getType())) {
					KeyStoreTypeUtil.showUnsupportedActionNotice(NbBundle.getMessage(ExportKeyPairAction.class, 
							"ExportKeyPairAction.actionNotSupported"));
	
					return;
				}
				
				//the key is encrypted
				String keyPassword = null;
				// Depends on the key store's provider, not on this entry: any store whose provider
				// supports entry passwords leads to a password prompt.
				boolean isEncrypted = KeyStoreUtils.getKeyStoreProvider(keystore).supports(KeyStoreFeature.ENTRY_PASSWORD);
				
				if (isEncrypted) {
					EntryPasswordRequester passwordRequester = new EntryPasswordRequester(
							entryKey.getKeyStore(), entryKey.getAlias());
					
					keyPassword = passwordRequester.requestPassword(entryKey.getAlias());
				}
				
				// isEncrypted XOR keyPassword 
				if ((!isEncrypted) ^ (keyPassword != null)) {
	
					// The XOR above lets the export go on in two cases: no entry passwords (true ^
					// false) or a password obtained (false ^ true). A store with entry passwords
					// and a null password gives false ^ false and stops. After a password is
					// obtained, the key pair node's icons are refreshed.
					if (isEncrypted) { // changes the look of locked nodes
						((KeyPairNode)selectedNode).refreshNodesIcons();
					}
					
					// The panel is the chooser's accessory, the approver's input and the source of
					// the PKCS#12 output password.
					ExportKeyPairPanel panel = new ExportKeyPairPanel();
			
					// Choose PKCS#12 file path 
					JFileChooser chooser = createFileChooser2(panel);
					
					HelpCtx.setHelpIDString(chooser, "ro.soldetix.cm.export.keyPair");
					
					// Blocks until the dialog closes; the approver keeps it open while the panel's
					// passwords fail to verify.
					int result = chooser.showSaveDialog(WindowManager.getDefault().getMainWindow());
					
					if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
						try {
							// keyPassword unlocks the entry in the source store and is null when
							// the store has no entry passwords; panel.getPassword() protects the
							// written PKCS#12 file.
							KeyStoreTool.exportKeyPairToPkcs12(entryKey.getKeyStore(), entryKey.getAlias(), keyPassword,
									chooser.getSelectedFile().getAbsolutePath(), panel.getPassword(), PROVIDER);
							
							NotifyDescriptor.Message message = new NotifyDescriptor.Message( 
									NbBundle.getMessage(ExportKeyPairAction.class, 
											"ExportKeyPairAction.exportSuccessful"),
									NotifyDescriptor.INFORMATION_MESSAGE);
							
							DialogDisplayer.getDefault().notify(message);		
						}  catch (KeyStoreExportException exception) {
							// This failure is shown as an illegal key size error rather than the
							// generic export error.
							GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage(ExportKeyPairAction.class,
									"ExportKeyPairAction.illegalKeySize")); 
												
							logger.log(Level.INFO, exception.getMessage(), exception);
							
						} catch (KeyExportException exception) {
							showExportError(exception);
						} catch (KeyStoreOperationException exception) {			
							showExportError(exception);
						} catch (FileNotFoundException exception) { 
							showExportError(exception);
						} catch (NoSuchProviderException exception) { 
							showExportError(exception);
						} catch (MissingParameterException exception) { 
							showExportError(exception);
						} catch (KeyStoreException exception) { 
							// Only logged; no dialog tells the user that the export did not
							// happen.
							logger.log(Level.INFO, exception.getMessage(), exception);
						}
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

	
	private void showExportError (Exception exception) {
		logger.log(Level.INFO, exception.getMessage(), exception);
		
		NotifyDescriptor.Message message  = new NotifyDescriptor.Message(
				NbBundle.getMessage(ExportKeyPairAction.class, 
						"ExportKeyPairAction.exportError"),
						NotifyDescriptor.ERROR_MESSAGE);
		
		DialogDisplayer.getDefault().notify(message);
	}
	
	
	/**
	 * The approver is created before the chooser, because the builder takes it, and it receives
	 * the chooser only afterwards.
	 */
	private JFileChooser createFileChooser2(ExportKeyPairPanel panel) {
		
		KeyPairFileApprover approver = new KeyPairFileApprover(panel);
		
		JFileChooser chooser = new FileChooserBuilder(ExportKeyPairAction.class).
								setTitle(NbBundle.getMessage(ExportKeyPairAction.class, 
										"ExportKeyPairAction.fileChooser.title")).
								setFilesOnly(true).
								setSelectionApprover(approver).
								createFileChooser();
		
		approver.setFileChooser(chooser);
		
		chooser.setMultiSelectionEnabled(false);
		
		// The PKCS#12 filter is made current before the accept-all filter is dropped, so the
		// dialog opens with it selected and offers no other filter.
		chooser.addChoosableFileFilter(pkcs12Filter);
		//disable AcceptAllFileFilter
		chooser.setFileFilter(pkcs12Filter);
		chooser.setAcceptAllFileFilterUsed(false);
		
		chooser.setAccessory(panel);
		chooser.setApproveButtonText(NbBundle.getMessage(ExportKeyPairAction.class, 
				"ExportKeyPairAction.fileChooser.approveButtonText")); 
		
		GUIUtil.adjustJFileChooserSize(chooser);
		
		return chooser;	
	}
	
	
	/**
	 * Extends {@link FileOverwriteApprover} enhancing it to have the syntactical
	 * validation of basic fields controlled by {@link ExportKeyPairPanel}
	 * 
	 * 
	 */
	static class KeyPairFileApprover extends FileOverwriteApprover {

	    ExportKeyPairPanel panel;
	    
	    public KeyPairFileApprover(ExportKeyPairPanel panel) {
            this.panel = panel;
        }
	    
		/**
		 * Returning false keeps the dialog open. When the panel's passwords verify, the
		 * superclass's overwrite check decides the result.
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
	        
            String message = NbBundle.getMessage(ExportKeyPairAction.class, 
                    "ExportKeyPairAction.icorrectPasswordInput");
            
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
                    message, NotifyDescriptor.ERROR_MESSAGE);
            
            DialogDisplayer.getDefault().notify(msg);
            
            logger.log(Level.INFO, message);
        }           
	}
}
