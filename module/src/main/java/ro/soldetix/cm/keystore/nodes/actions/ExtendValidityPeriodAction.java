/*
 * Extends the expiry date of a self-signed certificate in a key store entry's chain and records
 * the change as an undoable edit. actionPerformed takes exactly one EntryNode, gets the chain from
 * its CertificatesChainNode child, picks the first self-signed X.509 certificate and recovers the
 * private key, asking for the entry password only when the store supports one. A background task
 * then checks the key against the certificate by signing and verifying, asks for a new date until
 * it is later than the current one or the dialog is cancelled, and builds the extended
 * certificate. It then stores the rebuilt chain and registers a ReplaceChainEdit with the active
 * component's undo manager.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.bouncycastle.cert.CertException;
import org.bouncycastle.operator.OperatorCreationException;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.TopComponent;

import ro.soldetix.security.Provider2;
import ro.soldetix.security.cert.error.CertificateVerificationException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.security.cert.error.InvalidDateException;
import ro.soldetix.security.cert.error.SignatureMismatchException;
import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.keys.RandomUtils;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.AliasNotFoundException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.CertificatesChainNode;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.cm.keystore.nodes.KeyStoreNode;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * This class represents the Extend Validity action, that can operate on the selected certificate. Only entries whose
 * certificate chain contains a self-signed certificate can be extended.
 * For the extended version to be valid, a corresponding private key (matching the public key from the selected certificate)
 * must be provided.
 */
public class ExtendValidityPeriodAction extends AbstractAction {
    private static final Logger logger = Logger.getLogger(ExtendValidityPeriodAction.class.getName());

    // the list of nodes provided by the action
    private List<Node> selectedNodes = null;

    /**
     * Leaves selectedNodes null, so each call of actionPerformed reads the activated nodes from
     * the registry again.
     */
    public ExtendValidityPeriodAction() {
	GUIUtil.initAction(this);
    }

    /**
     * Constructor for internal use (nodes are already selected).
     */
    public ExtendValidityPeriodAction(List<Node> nodes) {
	// A non-null list given here takes precedence over the registry in every later actionPerformed
	// call.
	this.selectedNodes = nodes;
    }

    public void actionPerformed(ActionEvent e) {
	// recovers the nodes from the registry
	List<Node> selectedNodes = this.selectedNodes;
	// The local copy shadows the field and the field is never overwritten, so a registry lookup
	// does not stick to the action.
	if (selectedNodes == null)
	    selectedNodes = Arrays.asList(TopComponent.getRegistry().getActivatedNodes());
	
	// only a single selected node is handled
	if (selectedNodes.size() != 1)
	    return;

	// Besides the explicit check below, this catch also receives the KeyPairNode cast and a
	// non-PrivateKey cast in getPrivateKey, all reported as generalError.
	try {
	    // check action is supported
	    TopComponent tc = TopComponent.getRegistry().getActivated();
	    Node selectedNode = selectedNodes.get(0);
	    if (!(selectedNode instanceof EntryNode))
		throw new ClassCastException("The selected node is not an EntryNode!");
	    EntryKey entryKey = ((EntryNode)selectedNode).getEntryKey();
	    KeyStore keyStore = entryKey.getKeyStore();
	    // A missing key store is treated the same as an unsupported store type.
	    if (keyStore == null || !KeyStoreTypeUtil.isKeyStoreSupportedForAction(ExtendValidityPeriodAction.class, keyStore.getType())) {
		KeyStoreTypeUtil.showUnsupportedActionNotice(NbBundle.getMessage(ExtendValidityPeriodAction.class, "ExtendValidityPeriodAction.actionNotSupported"));
		return;
	    }
	    
	    // look up the certificates chain of the entry
	    Node[] children = selectedNode.getChildren().getNodes();
	    // Stays null when no child is a CertificatesChainNode; findSelfSignedIndex then returns
	    // -1, so the error below covers that case too.
	    Certificate[] chain = null;
	    for (Node child : children) {
		// find the chain
		if (child instanceof CertificatesChainNode) {
		    chain = ((CertificatesChainNode) child).getCertificatesChain();
		    break;
		}
	    }

	    // make sure there is a self-signed certificate
	    final int selfSignedIndex = findSelfSignedIndex(chain);
	    if (selfSignedIndex == -1) {
		GUIUtil.showErrorMessage(ExtendValidityPeriodAction.class, "ExtendValidityPeriodAction.certificateTypeNotSupportedError");
		return;
	    }

	    // The cast holds because findSelfSignedIndex only returns indexes of X509Certificate
	    // elements.
	    final X509Certificate selfSignedCert = (X509Certificate)chain[selfSignedIndex];

	    // get the expiration date and certificate version of the self-signed certificate
	    final Date notAfter = selfSignedCert.getNotAfter();
	    // Kept so that the extended certificate is built with the same version as the one it
	    // replaces.
	    final CertificateUtils.CertVersion certificateVersion = CertificateUtils.CertVersion.fromInt(selfSignedCert.getVersion());

	    // get current key and password
	    final String alias = entryKey.getAlias();
	    String keyPassword = null;
	    final EntryPasswordRequester requester;
	    // When the provider does not support entry passwords, requester stays null and keyPassword
	    // stays null.
	    boolean isKeyPasswordMandatory = KeyStoreUtils.getKeyStoreProvider(keyStore).supports(KeyStoreFeature.ENTRY_PASSWORD);
	    if (isKeyPasswordMandatory) {
		requester = new EntryPasswordRequester(keyStore, alias);
		keyPassword = requester.requestPassword(alias);
	    } else {
		requester = null;
	    }
	    // Proceeds in two cases: password required and supplied (false ^ true), or password not
	    // required (true ^ false, since keyPassword is only set in the required branch). A
	    // required password left null, as when the request is dismissed, gives false ^ false and
	    // the action does nothing.
	    if (!isKeyPasswordMandatory ^ keyPassword != null) {
		PrivateKey myPrivateKey;
		// This branch assumes the node is a KeyPairNode; any other EntryNode ends in the outer
		// ClassCastException handler.
		if (isKeyPasswordMandatory) {
		    ((KeyPairNode) selectedNode).refreshNodesIcons();
		    // KeyStore requires a password for key recovery
		    myPrivateKey = (PrivateKey) requester.getKey(keyPassword);
		}else{
		    // keyPassword is always null on this branch, so the key is read with a null password.
		    myPrivateKey = getPrivateKey(keyStore, alias, keyPassword);
		}
		
		if (myPrivateKey == null) {
		    GUIUtil.showErrorMessage(ExtendValidityPeriodAction.class, "ExtendValidityPeriodAction.unparsablePrivateKeyError");
		    return;
		}

		// Final copies so that the anonymous Runnable below can capture them.
		final PrivateKey finalKey = myPrivateKey;
		final String finalPassword = keyPassword;
		final Certificate[] finalChain = chain;
		final EntryNode finalSelectedNode = (EntryNode) selectedNodes.get(0);
		final TopComponent finalTc = tc;
		final KeyStore finalKeyStore = keyStore;

		// Runs through TaskExecutor on a RequestProcessor; most error messages raised inside it
		// are posted to the event thread through showErrorLater.
		Runnable task = new Runnable() {
		    public void run() {

			try {
			    // A key of a different algorithm, or one that fails the sign and verify round
			    // trip, stops the task here.
			    if (!verifyKeyMatchesCertificate(finalKey, selfSignedCert)) {
				showErrorLater("ExtendValidityPeriodAction.certificateTypeNotSupportedError3");
				return;
			    }

			    ExtendValidityPeriodPanel myPanel = new ExtendValidityPeriodPanel(notAfter);
			    // The same descriptor and panel are reused on every retry, so entered values and
			    // invalid markers stay visible between attempts.
			    NotifyDescriptor  myDialog = new NotifyDescriptor(myPanel, myPanel.getDialogTitle(), NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.PLAIN_MESSAGE, null, NotifyDescriptor.OK_OPTION);
			    boolean retry;
			    Object option = null;
			    Date newDate = null;

			    // Loops only while OK was chosen and a check set retry; Cancel or closing the
			    // dialog exits with newDate null.
			    do {
				// present the dialog and get the date back
				option = DialogDisplayer.getDefault().notify(myDialog);
				retry = false;
				// Reset on each pass so that a cancel after a rejected date still leaves newDate
				// null and ends the task below.
				newDate = null;
				// check that OK was clicked
				if (option == NotifyDescriptor.OK_OPTION) {
				    // Clears markers from the previous attempt before the fields are checked
				    // again.
				    myPanel.resetMarkers();
				    String year = myPanel.getYearAsString();
				    String month = myPanel.getMonthAsString();
				    String day = myPanel.getDayAsString();

				    // check all the date elements are present
				    if (year == null || year.length() == 0) {
					myPanel.markYearFieldInvalid();
					retry = true;
				    }
				    if (month == null || month.length() == 0) {
					myPanel.markMonthFieldInvalid();
					retry = true;
				    }
				    if (day == null || day.length() == 0) {
					myPanel.markDayFieldInvalid();
					retry = true;
				    }

				    // the new date must be valid and after the present expiration date, otherwise it is requested again
				    if (!retry) {
					try {
					    // Starting from notAfter keeps its time of day; only year, month and day
					    // are replaced, and the panel's month is 1-based while Calendar's is
					    // 0-based (entering 3 sets March). The default Calendar is lenient, so
					    // 2030-02-31 rolls over to 2030-03-03 instead of failing.
					    Calendar cal = Calendar.getInstance();
					    // set the present expiration date
					    cal.setTime(notAfter);
					    // update only the date elements with new values
					    cal.set(Calendar.YEAR, Integer.parseInt(year));
					    cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);
					    cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));
					    newDate = cal.getTime();
					    // Strictly later is required: if notAfter is 2030-05-10 14:00 and the user
					    // enters 2030-05-10, the result equals notAfter and the date is asked for
					    // again.
					    if (!newDate.after(notAfter)) {
						GUIUtil.showErrorMessage(ExtendValidityPeriodAction.class, "ExtendValidityPeriodAction.invalidDateError2");
						retry = true;
						myPanel.setInvalidDateVisible();
					    }
					} catch (NumberFormatException e) {
					    // we were provided with a date that makes no sense
					    retry = true;
					    // Non-numeric text in any field lands here and the dialog is shown again.
					    myPanel.setInvalidDateVisible();
					}
				    }
				}
			    } while (option == NotifyDescriptor.OK_OPTION && retry);

			    // return if the cancel option was clicked
			    if (newDate == null)
				return;

			    // Signs the new certificate with the entry's own key; a null result ends the task
			    // with no message.
			    X509Certificate extendedVersion = CertificateUtils.extendValidity(finalKey, selfSignedCert, newDate, certificateVersion);
			    if (extendedVersion != null) {
				// Swaps only the self-signed element; the other certificates keep their positions.
				Certificate[] newChain = replaceCertificate(finalChain, selfSignedIndex, extendedVersion);
				KeyStorePanel kp = (KeyStorePanel) ((KeyStoreTopComponent) finalTc).getTopPanel();
				// Built before importCaReply because its constructor reads the chain still stored
				// under the alias as the chain to restore on undo.
				ReplaceChainEdit ue = new ReplaceChainEdit(kp, alias, finalPassword, newChain, "Extend Validity");
				// The new chain is stored for the alias with the same entry password; the parent
				// KeyStoreNode's notifier is then fired and the edit registered.
				KeyStoreTool.importCaReply(finalKeyStore, newChain, alias, finalPassword);
				((KeyStoreNode) finalSelectedNode.getParentNode()).getPropertiesNotifier().changed();
				((UndoRedo.Manager) finalTc.getUndoRedo()).undoableEditHappened(new UndoableEditEvent(finalTc, ue));
				// Shown through invokeLater because this code runs off the event thread.
				final NotifyDescriptor d = new NotifyDescriptor.Message(NbBundle.getMessage(ExtendValidityPeriodAction.class, "ExtendValidityPeriodAction.operationSuccessful"), NotifyDescriptor.INFORMATION_MESSAGE);
				SwingUtilities.invokeLater(new Runnable() {
				    @Override
				    public void run() {
					DialogDisplayer.getDefault().notify(d);
				    }
				});
			    }			    
			} catch (KeyStoreException kse) {
			    logger.log(Level.INFO, kse.getMessage(), kse);
			    showErrorLater("ExtendValidityPeriodAction.certificateLoadingError");
			} catch (OperatorCreationException oce) {
			    logger.log(Level.INFO, oce.getMessage(), oce);
			    showErrorLater("ExtendValidityPeriodAction.operatorCreationError");
			} catch (CertificateException ce) {
			    logger.log(Level.INFO, ce.getMessage(), ce);
			    showErrorLater("ExtendValidityPeriodAction.certificateError");
			} catch (MissingParameterException cne) {
			    logger.log(Level.INFO, cne.getMessage(), cne);
			    showErrorLater("ExtendValidityPeriodAction.generalError");
			} catch (InvalidDateException kge) {
			    logger.log(Level.INFO, kge.getMessage(), kge);
			    showErrorLater("ExtendValidityPeriodAction.invalidDateError");
			} catch (CertException ce) {
			    logger.log(Level.INFO, ce.getMessage(), ce);
			    showErrorLater("ExtendValidityPeriodAction.certError");
			} catch (CertificateVerificationException cge) {
			    logger.log(Level.INFO, cge.getMessage(), cge);
			    showErrorLater("ExtendValidityPeriodAction.cryptoError");
			} catch (SignatureMismatchException oe) {
			    logger.log(Level.INFO, oe.getMessage(), oe);
			    showErrorLater("ExtendValidityPeriodAction.operationError");
			} catch (InvalidCertificateException uce) {
			    logger.log(Level.INFO, uce.getMessage(), uce);
			    showErrorLater("ExtendValidityPeriodAction.certificateTypeNotSupportedError2");
			} catch (UnrecoverableKeyException uke) {
			    logger.log(Level.INFO, uke.getMessage(), uke);
			} catch (NoSuchAlgorithmException nsae) {
			    logger.log(Level.INFO, nsae.getMessage(), nsae);
			} catch (AliasNotFoundException kfe) {
			    logger.log(Level.INFO, kfe.getMessage(), kfe);
			} catch (ArrayIndexOutOfBoundsException aiob) {
			    // Reported with the same message as a key that does not match the certificate.
			    showErrorLater("ExtendValidityPeriodAction.certificateTypeNotSupportedError3");
			}
		    }
		};
		TaskExecutor.scheduleExecution(new RequestProcessor(ExtendValidityPeriodAction.class), task, NbBundle.getMessage(ExtendValidityPeriodAction.class, "ExtendValidityPeriodAction.taskDescription"));
	    }
	} catch (ClassCastException cce) {
	    logger.log(Level.INFO, cce.getMessage(), cce);
	    GUIUtil.showErrorMessage(ExtendValidityPeriodAction.class, "ExtendValidityPeriodAction.generalError");
	    return;
	}
    }

    /**
     * This method returns the index of the self-signed certificate in the chain, or -1 if there is none.
     */
    private int findSelfSignedIndex(Certificate[] chain) {
	// Returns the first self-signed element: for a chain of leaf, intermediate and self-signed
	// root, the result is 2.
	if (chain == null)
	    return -1;
	for (int i = 0; i < chain.length; i++)
	    if (chain[i] instanceof X509Certificate && ro.soldetix.certs.CertificateUtils.isSelfSigned((X509Certificate) chain[i]))
		return i;
	return -1;
    }

    /**
     * Returns true only if a signature made with key over random data verifies with the
     * certificate's public key under the certificate's signature algorithm name.
     */
    private boolean verifyKeyMatchesCertificate(PrivateKey key, X509Certificate cert) {
	if (key == null || cert == null)
	    return false;
	// Comparing algorithm names first rejects, for example, an RSA private key against an EC
	// certificate before any signing is tried.
	PublicKey publKey = cert.getPublicKey();
	
	//check algorithm
	if (!key.getAlgorithm().equals(publKey.getAlgorithm()))
	    return false;

	String signatureAlgorithm = cert.getSigAlgName();
	// check that the private key works with the certificate public key
	byte[] bytesToBeSigned = generateRandomBytes(128);
	Signature sig = null;
	// Each Provider2 value is tried in turn: an empty name means the default provider lookup,
	// otherwise the named provider is asked. The first successful round trip returns true; a
	// failed verify or any caught exception moves on to the next value.
	for (Provider2 sp : Provider2.values()) {
	    // try signature-creation with every provider
	    try {
		sig = sp.toString().length() == 0 ? Signature.getInstance(signatureAlgorithm) : Signature.getInstance(signatureAlgorithm, sp.toString());
		sig.initSign(key);
		sig.update(bytesToBeSigned);
		// key is correct for signing
		byte[] signature = sig.sign();
		// verify the signature
		sig = sp.toString().length() == 0 ? Signature.getInstance(signatureAlgorithm) : Signature.getInstance(signatureAlgorithm, sp.toString());
		sig.initVerify(publKey);
		sig.update(bytesToBeSigned);
		if (sig.verify(signature))
		    return true;
		// the signature does not match the certificate public key
	    } catch (SignatureException sce) {
		logger.log(Level.INFO, sce.getMessage(), sce);
	    } catch (InvalidKeyException ie) {
		logger.log(Level.INFO, ie.getMessage(), ie);
	    } catch (NoSuchAlgorithmException nsa) {
		logger.log(Level.INFO, nsa.getMessage(), nsa);
	    } catch (NoSuchProviderException np) {
		logger.log(Level.INFO, np.getMessage(), np);
	    }
	}
	return false;
    }

    /**
     * Returns howMany bytes from a SHA1PRNG instance, or an empty array when howMany is zero or
     * negative or the algorithm is unavailable.
     */
    private byte[] generateRandomBytes(int howMany) {
	byte[] generatedKey = null;
	try {
	    if (howMany <= 0)
		throw new MissingParameterException("invalid array size");
	    generatedKey = new byte[howMany];
	    RandomUtils.createSecureRandom(RandomUtils.PrngAlgorithm.SHA1PRNG, 0).nextBytes(generatedKey);
	} catch (MissingParameterException cne) {
	    generatedKey = new byte[0];
	} catch (NoSuchAlgorithmException nsae) {
	    generatedKey = new byte[0];
	}
	return generatedKey;
    }

    private Certificate[] replaceCertificate(Certificate[] chain, int position, Certificate newCertificate) throws ArrayIndexOutOfBoundsException {
	// Invalid input returns the given chain itself, unchanged; otherwise a new array is built and
	// the input is left untouched.
	if (chain == null || newCertificate == null || position < 0 || position >= chain.length)
	    return chain;

	Certificate[] newChain = new Certificate[chain.length];
	// With length 3 and position 2, elements 0 and 1 are copied, index 2 gets the new certificate
	// and the tail copy below is skipped.
	System.arraycopy(chain, 0, newChain, 0, position);
	newChain[position] = newCertificate;
	if (position + 1 < chain.length)
	    System.arraycopy(chain, position + 1, newChain, position + 1, chain.length - position - 1);
	return newChain;
    }

    /**
     * Posts the message to the event thread so it can be called from the background task.
     */
    private void showErrorLater(final String errorMessageKey) {
	SwingUtilities.invokeLater(new Runnable() {
	    public void run() {
		GUIUtil.showErrorMessage(ExtendValidityPeriodAction.class, errorMessageKey);
	    }
	});
    }

    /**
     * This method returns the PrivateKey for the specified alias inside a KeyStore, or null if it is not possible to return the
     * key.
     */
    private PrivateKey getPrivateKey(KeyStore keyStore, String alias, String password) {
	// Any of the caught exceptions, or a null store or alias, leaves the result null; a
	// non-PrivateKey entry throws ClassCastException to the caller.
	PrivateKey returnedKey = null;
	if (keyStore != null && alias != null) {
	    try {
		if (password == null)
		    returnedKey = (PrivateKey) keyStore.getKey(alias, null);
		else
		    returnedKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
	    } catch (NoSuchAlgorithmException nsae) {
		logger.log(Level.INFO, nsae.getMessage(), nsae);
	    } catch (UnrecoverableKeyException uke) {
		logger.log(Level.INFO, uke.getMessage(), uke);
	    } catch (KeyStoreException kse) {
		logger.log(Level.INFO, kse.getMessage(), kse);
	    }
	}
	return returnedKey;
    }

    /**
     * This class represents the undoable edit that replaces the certificate chain of an entry.
     */
    public static class ReplaceChainEdit extends AbstractUndoableEdit {

	/**
	 * Source of the key store for undo and redo, and of the notifier fired after each.
	 */
	KeyStorePanel panel = null;
	// the alias of the entry modified by the action
	private String alias = null;
	/**
	 * Used both to restore the old chain and to reapply the new one, since the entry password is
	 * not changed by the edit.
	 */
	private String password = null;
	// old chain (before the modification)
	private Certificate[] oldChain = null;
	// new chain (after the modification)
	private Certificate[] newChain = null;
	// the name of the edit
	private String name = null;

	public ReplaceChainEdit(KeyStorePanel panel, String alias, String oldPassword, Certificate[] newChain, String name) throws KeyStoreException {
	    this.panel = panel;
	    this.alias = alias;
	    this.password = oldPassword;
	    this.newChain = newChain;
	    this.name = name;
	    // Must run before the new chain is stored, otherwise oldChain would already hold the
	    // replacement.
	    this.oldChain = ((KeyStoreDataObject) panel.getDataObject()).getKeyStore().getCertificateChain(alias);
	}

	public void undo() throws CannotUndoException {
	    // Calling super first lets AbstractUndoableEdit throw CannotUndoException when the edit is
	    // not in an undoable state.
	    super.undo();
	    try {
		// undo
		KeyStoreTool.importCaReply(((KeyStoreDataObject) panel.getDataObject()).getKeyStore(), oldChain, alias, password);
	    } catch (Exception e) {
		// A failed restore is only logged; the notifier below still fires.
		logger.log(Level.INFO, e.getMessage(), e);
	    }
	    panel.getKeystorePropertiesChangeNotifier().changed();
	}

	public void redo() throws CannotRedoException {
	    // As in undo, super checks and flips the edit's state before the store is written.
	    super.redo();
	    try {
		// redo
		KeyStoreTool.importCaReply(((KeyStoreDataObject) panel.getDataObject()).getKeyStore(), newChain, alias, password);
	    } catch (Exception e) {
		logger.log(Level.INFO, e.getMessage(), e);
	    }
	    panel.getKeystorePropertiesChangeNotifier().changed();
	}

	/**
	 * This gets the presentation name for this undoable operation.
	 */
	public String getPresentationName() {
	    // Falls back to the same name the action passes in.
	    if (name == null)
		return "Extend Validity";
	    return name;
	}

    }

}
