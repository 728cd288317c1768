/*
 * Signs an XML document with the private key of the key pair behind a tree node. When the action
 * runs, it checks the licence feature and that the key store type supports the action, asks for
 * the entry password when the store's provider uses one, and then shows a file chooser whose
 * accessory is a SignXMLPanel holding the signature settings. A SignXMLValidator, set as the
 * chooser's selection approver, checks those settings before the chooser closes. After approval, a
 * background task reads the panel, calls XmlSigner.sign and reports success or the failure in a
 * dialog. The action and the callbacks it creates share the notifyDescriptor, lastDirectory and
 * directoryChangeListener fields.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.windows.WindowManager;
import org.xml.sax.SAXException;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.signing.xmldsig.XmlSigner;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

public class SignXMLAction extends AbstractAction {

  private final static Logger logger = Logger.getLogger(SignXMLAction.class.getName());

  /**
   * Help ID attached to the file chooser, so help opened from the dialog points at XML signing.
   */
  private final static String HELP_ID = "ro.soldetix.cm.signatures.sign.xml";
  /**
   * A relative path that ApplicationUtils.getDirectory resolves into the chooser's default folder;
   * if resolving fails, the error is only logged and the builder keeps its own default.
   */
  private final static String xmlSamplesDirectory = "doc/samples/xml";

  /**
   * Holds the last message built. The success path writes it on the worker thread and reads it
   * back inside the invokeLater runnable, so that runnable shows whatever the field holds when it
   * runs.
   */
  private NotifyDescriptor notifyDescriptor = null;
  private KeyPairNode keyPairNode = null;

  public SignXMLAction(KeyPairNode keyPairNode) {
    this.keyPairNode = keyPairNode;
  }

  @SuppressWarnings("deprecation")
	@Override
  public void actionPerformed(ActionEvent e) {
    // Signing goes ahead only when the licence lookup finds a feature for the SIGN_XML operation
    // code; otherwise the else branch shows and logs the feature-not-available text.
    if( LicenseFeatureLookup.findFeature(Operation.SIGN_XML.getCode()) != null ) {
      final EntryKey entryKey = keyPairNode.getEntryKey();
  
      final KeyStore keyStore = entryKey.getKeyStore();
      // A missing key store or an unsupported store type stops the action here, before any
      // password prompt or file chooser is shown.
      if (keyStore == null ||
           !KeyStoreTypeUtil.isKeyStoreSupportedForAction(SignXMLAction.class,
                                                          keyStore.getType())) {
        KeyStoreTypeUtil.showUnsupportedActionNotice(
              NbBundle.getMessage(SignXMLAction.class,
                                  "SignXMLAction.actionNotSupported"));
        return;
      }
      
      final String alias = entryKey.getAlias();
  
      String password = null;
      // Only providers that support entry passwords trigger a prompt; for the others, password
      // stays null and signing goes on with null.
      final boolean passwordRequired = KeyStoreUtils.getKeyStoreProvider(keyStore).supports(KeyStoreFeature.ENTRY_PASSWORD);          
      if (passwordRequired) {
        final EntryPasswordRequester requester = new EntryPasswordRequester(keyStore, 
                                                                            alias);
        password = requester.requestPassword(alias);
      }         
  
      // Cases: a password is required and the requester gave null, so nothing else happens; a
      // password is required and one was given, so signing proceeds; no password is required, so
      // signing proceeds with null.
      final boolean signWithNoPassword = (password == null) && (passwordRequired);
      if (!signWithNoPassword) {
        final String passwordCopy = password;
  
        if (passwordRequired) {
          // Runs after a password was supplied, presumably so the node icons show the key's new
          // state.
          keyPairNode.refreshNodesIcons();
        }
  
        final SignXMLPanel signPanel = new SignXMLPanel();
        final JFileChooser chooser   = this.createFileChooser(signPanel);
        
        HelpCtx.setHelpIDString(chooser, HELP_ID);
  
        // Blocks until the dialog closes; by the time APPROVE_OPTION comes back, the validator has
        // already accepted the panel settings.
        final int returnVal = chooser.showOpenDialog(WindowManager.getDefault().getMainWindow());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          final File selectedFile = chooser.getSelectedFile();
          if (selectedFile != null) {
            Runnable task = new Runnable() {
  
              @Override
              public void run() {
                try {
                  // These settings are read when the background task runs, not when the dialog
                  // closes, so they reflect the panel's state at that moment.
                  boolean fileOverwriteSetting      = signPanel.getFileOverwriteSetting();                  
                  XmlSigner.SignatureType signatureType                = signPanel.getSignatureType();
                  XmlSigner.DigestAlgorithm digestAlgorithm            = signPanel.getDigestAlgorithm();
                  XmlSigner.CanonicalizationMethod canonicalization = signPanel.getCanonicalizationAlgorithm();
                  // The three-argument URI constructor with scheme and part set to null builds a
                  // fragment-only URI, for example "obj1" becomes "#obj1". A URISyntaxException
                  // here is caught by the outer try.
                  URI envelopingObjectID                               = new URI(null, null, signPanel.getEnvelopingObjectID());
                  boolean attachKeyInformation                         = signPanel.getAttachKeyInformation();                  
                  boolean attachCertInformation                        = signPanel.getAttachCertificateInformation();
                  
                  File newSelectedOutputFile = null;
                  
                  try {
                		// With overwrite set, the output is the input file itself, so a.xml is
                		// signed in place; otherwise the file chosen in the saving options is
                		// used.
                		if(fileOverwriteSetting == true)
                			newSelectedOutputFile = selectedFile;
                		else
                			newSelectedOutputFile = signPanel.getNewSelectedOutputFile();
                			
                	  XmlSigner.sign(keyStore, alias, passwordCopy, selectedFile, newSelectedOutputFile, digestAlgorithm, canonicalization, signatureType,
  	                           envelopingObjectID, attachKeyInformation, attachCertInformation);
  
                    // notify success
                    notifyDescriptor = new NotifyDescriptor.Message(NbBundle.getMessage(SignXMLAction.class,
                                                                                        "SignXMLAction.signSuccessful",
                                                                                        selectedFile.getName()),
                                                                    NotifyDescriptor.INFORMATION_MESSAGE);
                    // The success dialog is posted to the event dispatch thread, while the error
                    // paths below call notifyError straight from the worker thread.
                    SwingUtilities.invokeLater(new Runnable() {
  
                      @Override
                      public void run() {
                        DialogDisplayer.getDefault().notify(notifyDescriptor);
                      }
                    });
  
                  } catch (MissingParameterException l1) {
                    // Each catch maps one failure type of XmlSigner.sign to its own bundle
                    // message, with the input file name filled in.
                    notifyError(l1,
                                NbBundle.getMessage(SignXMLAction.class,
                                                    "SignXMLAction.missingParameterException",
                                                    selectedFile.getName()));
                  } catch (SAXException e1) {
                    notifyError(e1,
                                NbBundle.getMessage(SignXMLAction.class,
                                                    "SignXMLAction.saxException",
                                                    selectedFile.getName()));
                  } catch (XMLSignatureException e1) {
                    notifyError(e1, NbBundle.getMessage(SignXMLAction.class,
                                                        "SignXMLAction.xmlSignatureException",
                                                        selectedFile.getName()));
                  } catch (IOException e1) {
                    notifyError(e1, NbBundle.getMessage(SignXMLAction.class,
                                                        "SignXMLAction.ioException",
                                                        selectedFile.getName()));
                  }
                } catch (URISyntaxException e1) {
                  // Only the building of the enveloping URI reaches this outer catch; its message
                  // carries no file name.
                  notifyError(e1, NbBundle.getMessage(SignXMLAction.class,
                                                      "SignXMLAction.invalidEnvelopingObjectIDValue"));
                }
              }
            };
            // Each run creates a new RequestProcessor and hands the task to TaskExecutor along
            // with a description from the bundle.
            TaskExecutor.scheduleExecution(new RequestProcessor(SignXMLAction.class), task,
                                           NbBundle.getMessage(SignXMLAction.class,
                                                               "SignXMLAction.taskDescription"));
          }
        }
      }
    }  
    else {
        // The same bundle text is shown to the user and written to the log.
        final NotifyDescriptor.Message message =
            new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
        DialogDisplayer.getDefault().notify(message);
        logger.log(Level.INFO, 
               NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
        
    }
  }

  /**
   * Starts as null, so the first Browse click always passes the directory to the options panel.
   */
  private File lastDirectory;
  /**
   * Keeps a strong reference to the listener. WeakListeners only holds it weakly, so without this
   * field it could be collected and the Browse button would stop syncing the directory.
   */
  private ActionListener directoryChangeListener;

  /**
   * Construieste un file chooser pentru selectia documentelor XML ce urmeaza a
   * fi semnate.
   * 
   * @param signPanel - panelul cu setarile necesare asocierii unei semnaturi
   *          (digital) documentului
   * @return file chooser-ul pentru selectia documentelor XML
   */
  private JFileChooser createFileChooser(final SignXMLPanel signPanel) {
    // The builder is keyed by this class and is limited to files, so folders cannot be approved as
    // the document to sign.
    FileChooserBuilder builder = new FileChooserBuilder(SignXMLAction.class)
            .setTitle(NbBundle.getMessage(SignXMLAction.class,
                                          "SignXMLAction.fileChooser.title"))
            .setFilesOnly(true);

    SignXMLValidator validator = new SignXMLValidator();
    // The validator runs when the user approves, and can veto the selection before the dialog
    // closes.
    builder.setSelectionApprover(validator);

    try {
      builder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(xmlSamplesDirectory));
    } catch (Exception e) {        
      logger.log(Level.INFO, e.getMessage(), e);
    }

    JFileChooser chooser = builder.createFileChooser();
    // customValidations reads the panel back through getAccessory, so the panel has to stay the
    // chooser's accessory.
    chooser.setAccessory(signPanel);
    chooser.setMultiSelectionEnabled(false);
    chooser.
        setApproveButtonText(NbBundle.getMessage(SignXMLAction.class,
                                                 "SignXMLAction.fileChooser.approveButtonText"));
    
    FileFilter xmlFilter = new ExtensionsFileFilter(new String[]{ "xml" }, 
        NbBundle.getMessage(SignXMLAction.class, "SignXMLAction.files-filter-XML.description"));
    
    chooser.addChoosableFileFilter(xmlFilter);
    
    // Must come after createFileChooser, because the validator reads its chooser field when it
    // validates.
    validator.setChooser(chooser);
    GUIUtil.adjustJFileChooserSize(chooser);
    
		// When there is no saving options panel, no Browse listener is attached and the chooser
		// works without directory syncing.
		final FileSavingOptionsPanel optionsPanel = signPanel.getFileSavingOptionsPanel();
    if (optionsPanel != null)
  	{
  		directoryChangeListener = new ActionListener() {
  			@Override
  			public void actionPerformed(ActionEvent evt)
  			{
  				if (optionsPanel != null)
  				{
  					File currentDirectory = chooser.getCurrentDirectory();
  					// Example: the first click finds lastDirectory null, so equals is false and
  					// the directory is passed on. A later click from the same folder skips this
  					// step, but the selected file is still updated.
  					if (!currentDirectory.equals(lastDirectory))
  					{
  						optionsPanel.setFileChooserDirectory(chooser.getCurrentDirectory());
  						lastDirectory = currentDirectory;
  					}

  					// setam unealta fisierul curent
  					optionsPanel.setFileToBeSigned(chooser.getSelectedFile());
  				}
  			}// actionPerformed
  		};// ActionListener

  		// Adaugam acest ActionListener la butonul de Browse
  		optionsPanel.getBrowseButton().addActionListener(WeakListeners.create(ActionListener.class, directoryChangeListener, optionsPanel
  				.getBrowseButton()));
  	}// if optionsPanel...

    return chooser;
  }

  /**
   * Afiseaza un dialog cu eroare.
   * 
   * @param e - exceptia care a produs eroarea
   * @param message - mesajul corespunzator erorii respective
   */
  private void notifyError(Exception e, String message) {
    // Logs the exception at INFO, then shows the given message as an error dialog; the descriptor
    // is also kept in the shared field.
    logger.log(Level.INFO, e.getMessage(), e);
    notifyDescriptor = new NotifyDescriptor.Message(message,
                                                    NotifyDescriptor.ERROR_MESSAGE);
    DialogDisplayer.getDefault().notify(notifyDescriptor);
  }

  /**
   * O implementare customizata a {@link SignatureParametersValidator}
   * adaptata la necesitatile clasei curente.
   * 
   */
  private static class SignXMLValidator extends SignatureParametersValidator {

    @Override
    protected boolean customValidations() {
      // The cast depends on createFileChooser having set a SignXMLPanel as the accessory.
      SignXMLPanel signPanel = (SignXMLPanel) chooser.getAccessory();

      XmlSigner.SignatureType type = signPanel.getSignatureType();
      // Enveloping signatures need an object ID that is non-empty and can be turned into a URI
      // fragment, because the sign task builds that URI again.
      if (type == XmlSigner.SignatureType.ENVELOPING) { // pentru semnaturile de tip Enveloping ...
        String envelopingObjectID = signPanel.getEnvelopingObjectID();

        // The empty case is handled first with its own message, separate from the invalid-value
        // message.
        if (envelopingObjectID.length() == 0) {
          showMessageDialog(NbBundle.getMessage(SignXMLAction.class,
                                                "SignXMLAction.incorrectEnvelopingObjectIDInput"));
          return false;
        }
        try {
          new URI(null, null, envelopingObjectID);
        } catch (URISyntaxException e) {
          logger.log(Level.INFO, e.getMessage(), e);
          showMessageDialog(NbBundle.getMessage(SignXMLAction.class,
                                                "SignXMLAction.invalidEnvelopingObjectIDValue"));
          return false;
        }
      } else if (type == XmlSigner.SignatureType.DETACHED) { // pentru semnaturile de tip Detached ...
        // For a detached signature, the document and the chosen output file are checked for being
        // in the same folder.
        File f1 = chooser.getSelectedFile();
        File f2 = signPanel.getNewSelectedOutputFile();
        
        if (f1 != null && f2 != null) {
          
          File f1Parent = f1.getParentFile();
          File f2Parent = f2.getParentFile();
          
          // Example: /docs/a.xml signed to /out/a.xml has different parents, so the user's yes or
          // no answer decides. If either file or either parent is null, the check is skipped and
          // the selection is accepted.
          if (f1Parent != null && f2Parent != null && !f1Parent.equals(f2Parent)) {
            return showYesNoQuestion(NbBundle.getMessage(SignXMLAction.class, "SignXMLAction.detachedSignatureFileNotInSameDir"), 
                NbBundle.getMessage(SignXMLAction.class, "SignXMLAction.detachedSignatureFileNotInSameDir.title"));
          }
        }
      }
      // Reached for other signature types and for every check that passed, so the chooser may
      // close.
      return true;
    }
  }
}
