/*
 * Signs a certificate signing request with the private key and certificate chain of a key pair
 * node, and writes the CA reply as a PKCS#7 chain. The action first checks the license feature and
 * keystore type, then loads the key material into fields. Next it opens a file chooser with an
 * output-file accessory panel. When the user approves a file, SelectionValidator parses the CSR
 * and opens a certificate parameters dialog. On OK with a numeric serial number, the dialog starts
 * a background task that builds and saves the reply. The fields carry state between these steps,
 * so each step relies on the ones before it.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.windows.WindowManager;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.certificates.CertificateRequestContext;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.cert.error.CertTypeException;
import ro.soldetix.security.cert.error.InvalidDateException;
import ro.soldetix.certificates.CertParameters.CertParamVersion;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.csr.CsrProcessor;
import ro.soldetix.signing.error.ManifestIOException;
import ro.soldetix.signing.error.JarSigningException;
import ro.soldetix.certrequest.CertRequestInfo;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.actions.GenerateKeyPairAction;
import ro.soldetix.cm.keystore.actions.GenerateKeyPairPanel;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.KeyPairKey;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.TaskExecutor;

public class SignCSRAction extends AbstractAction {
	private static final String HELP_ID = "ro.soldetix.cm.signatures.sign.csr";

	private static final Logger logger = Logger.getLogger(SignCSRAction.class.getName());

	/**
	 * Shared static filter instances, so customValidations can tell the chosen CSR format by
	 * comparing the chooser's active filter against them with equals.
	 */
	private static final ExtensionsFileFilter PKCS10_FILTER = new ExtensionsFileFilter(new String[] { "p10", "csr" }, NbBundle.getMessage(
			SignCSRAction.class, "SignCSRAction.files-filter-PKCS10.description"));
	private static final ExtensionsFileFilter SPKAC_FILTER = new ExtensionsFileFilter(new String[] { "spkac" }, NbBundle.getMessage(SignCSRAction.class,
			"SignCSRAction.files-filter-SPKAC.description"));
	private static final String OK_OPTION = NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.newCertificateInfo.dialogOption.okOption");

	private static final String CANCEL_OPTION = NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.newCertificateInfo.dialogOption.cancelOption");

	/**
	 * Provider name passed to CsrProcessor.createCaReplyChain when the reply chain is built.
	 */
	private static final String PROVIDER = "BC";

	/**
	 * Resolved through ApplicationUtils as the chooser's starting directory; if resolving fails,
	 * the chooser is still created.
	 */
	private static final String SAMPLE_DIR = "doc/samples/csr";

	// Currently shown JFileChooser
	private JFileChooser fileChooser = null;

	// The panel which is added as accessory to the file chooser
	private SignCSRPanel csrPanel = null;

	/**
	 * Filled by loadKeyMaterial before the chooser opens, then read by the parameters panel and
	 * the signing task.
	 */
	private PrivateKey privateKey;
	private X509Certificate[] certificateChain;

	/**
	 * Set by customValidations when a CSR parses, and read later by the signing task on another
	 * thread.
	 */
	private CertRequestInfo csrRequest;

	// the keypair node from which the private key will be loaded,
	// passed at construction
	private KeyPairNode keyPairNode = null;

	/**
	 * Last directory pushed to the accessory panel, so the panel is updated only when the
	 * chooser's directory changes.
	 */
	private File currentDirectory;

	/**
	 * Kept in a field because the button holds it only through a WeakListeners wrapper; without
	 * this strong reference the listener could be garbage collected and Browse would stop syncing.
	 */
	private ActionListener directoryListener;

	public SignCSRAction(KeyPairNode keyPairNode) {
		this.keyPairNode = keyPairNode;
	}

	/**
	 * Builds a single-file chooser with PKCS#10 preselected, SelectionValidator as approver and
	 * the given panel as accessory, and wires the panel's Browse button to the chooser's state.
	 */
	private JFileChooser createFileChooser(final SignCSRPanel panel) {
		FileChooserBuilder builder = new FileChooserBuilder(SignCSRAction.class).setTitle(
				NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.fileChooser.title")).setFilesOnly(true);

		builder.setSelectionApprover(new SelectionValidator());

		// A missing sample directory is only logged at INFO, and the builder keeps its default
		// directory.
		try {
			builder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(SAMPLE_DIR));
		} catch (Exception e2) {
			logger.log(Level.INFO, e2.getMessage(), e2);
		}
		final JFileChooser chooser = builder.createFileChooser();
		HelpCtx.setHelpIDString(chooser, HELP_ID);
		chooser.setMultiSelectionEnabled(false);
		chooser.setApproveButtonText(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.fileChooser.approveButtonText"));

		chooser.addChoosableFileFilter(PKCS10_FILTER);
		chooser.addChoosableFileFilter(SPKAC_FILTER);
		chooser.setFileFilter(PKCS10_FILTER);
		chooser.setAccessory(panel);
		GUIUtil.adjustJFileChooserSize(chooser);

		// Attach a listener to the "Browse" button of the accessory panel, so that it
		// gets the chooser's current directory and selected file.
		directoryListener = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				File currentDirectory = chooser.getCurrentDirectory();
				// Compares against the outer field, not the local of the same name; the directory
				// is sent to the panel on the first click and after each change, while the
				// selected file is sent on every click.
				if (!currentDirectory.equals(SignCSRAction.this.currentDirectory)) {
					panel.setFileChooserDirectory(chooser.getCurrentDirectory());
					SignCSRAction.this.currentDirectory = currentDirectory;
				}
				panel.setFileToBeSigned(chooser.getSelectedFile());
			}
		};

		// The weak wrapper is tied to the Browse button as source, so the registration is removed
		// once the strong listener is gone.
		panel.getBrowseButton().addActionListener(WeakListeners.create(ActionListener.class, directoryListener, panel.getBrowseButton()));

		return chooser;
	}

	/**
	 * Runs only when the SIGN_CSR license feature is found and the entry's keystore exists and
	 * supports this action. Exceptions from loading the key material are each mapped to their own
	 * error message and logged.
	 */
	public void actionPerformed(ActionEvent e) {

		try {
			if (LicenseFeatureLookup.findFeature(Operation.SIGN_CSR.getCode()) != null) {

				EntryKey entryKey = keyPairNode.getEntryKey();

				KeyStore keyStore = entryKey.getKeyStore();
				if (keyStore == null || !KeyStoreTypeUtil.isKeyStoreSupportedForAction(SignCSRAction.class, keyStore.getType())) {
					KeyStoreTypeUtil.showUnsupportedActionNotice(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.actionNotSupported"));
					return;
				}

				// Providers with per-entry passwords load the key through the node key, which may
				// change node state, so the icons are refreshed after a successful load.
				boolean refreshIcons = KeyStoreUtils.getKeyStoreProvider(entryKey.getKeyStore()).supports(KeyStoreFeature.ENTRY_PASSWORD);

				if (loadKeyMaterial(entryKey, refreshIcons)) {
					if (refreshIcons) {
						// force a refresh of the icons
						keyPairNode.refreshNodesIcons();
					}

					// A new panel and chooser are built on each invocation, which replaces the
					// ones SelectionValidator and the signing task read from the fields.
					csrPanel = new SignCSRPanel();
					fileChooser = createFileChooser(csrPanel);
					// The return value is not used; parsing and the signing dialog are started by
					// SelectionValidator when the user approves a file.
					fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow());
				}

			} else {
				NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString(
						"featureNotAvailable"));
				DialogDisplayer.getDefault().notify(message);
			}

		} catch (ClassCastException e1) {
			showError(new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.generalSignError"), NotifyDescriptor.ERROR_MESSAGE),
					e1);
		} catch (KeyStoreException e1) {
			showError(new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.certificateLoadingError"),
					NotifyDescriptor.ERROR_MESSAGE), e1);
		} catch (CertTypeException f1) {
			showError(new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.certificateTypeError"),
					NotifyDescriptor.ERROR_MESSAGE), f1);
		} catch (NoSuchAlgorithmException e1) {
			showError(new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.noSuchAlgorithmException"),
					NotifyDescriptor.ERROR_MESSAGE), e1);
		} catch (UnrecoverableKeyException e1) {
			showError(new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.unrecoverableKeyException"),
					NotifyDescriptor.ERROR_MESSAGE), e1);
		}
	}

	/**
	 * Stores the private key and the alias's certificate chain as X509Certificates in fields. It
	 * returns false, with no chain loaded, when no private key is obtained. It throws
	 * ClassCastException when the entry is not a KeyPairKey.
	 */
	private boolean loadKeyMaterial(EntryKey key, boolean refreshIcons) throws ClassCastException, KeyStoreException, CertTypeException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		if (!(key instanceof KeyPairKey)) {
			throw new ClassCastException("The selected node is not a KeyPairKey!");
		}
		KeyPairKey key1 = (KeyPairKey) key;

		// With per-entry password support the key comes from the node's private key key; otherwise
		// the keystore is asked directly with a null password.
		if (refreshIcons) {
			this.privateKey = key1.getPrivateKeyNodeKey().getPrivateKey(true);
		} else {
			this.privateKey = (PrivateKey) key1.getKeyStore().getKey(key1.getAlias(), null);
		}
		if (privateKey == null) {
			return false;
		}

		String alias = key.getAlias();

		Certificate[] chain = key.getKeyStore().getCertificateChain(alias);
		// convert the chain to X509Certificate array
		this.certificateChain = ro.soldetix.certs.CertificateUtils.toX509Certificates(chain);

		return true;
	}

	/**
	 * Logs the exception at INFO when one is given, then shows the descriptor later on the Swing
	 * event thread, so it can be called from the background signing task.
	 */
	private void showError(final NotifyDescriptor descriptor, Exception e1) {
		if (e1 != null) {
			logger.log(Level.INFO, e1.getMessage(), e1);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DialogDisplayer.getDefault().notify(descriptor);
			}
		});

	}

	/**
	 * Same as the descriptor overload, but wraps the text in an error message on the event thread.
	 */
	private void showError(final String text, Exception e1) {
		if (e1 != null) {
			logger.log(Level.INFO, e1.getMessage(), e1);
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				NotifyDescriptor.Message message = new NotifyDescriptor.Message(text, NotifyDescriptor.ERROR_MESSAGE);
				DialogDisplayer.getDefault().notify(message);
			}
		});

	}

	/**
	 * Approver run by the chooser before it accepts a selection; rejecting keeps the chooser open
	 * so the user can correct the input.
	 */
	private class SelectionValidator implements FileChooserBuilder.SelectionApprover {
		public boolean approve(File[] selection) {
			if (!customValidations()) {
				return false;
			}

			return true;
		}

		/**
		 * Checks in order: the chooser exists, an input file is chosen and exists, and an output
		 * file is set in the panel. Each failure shows one message and returns false. Only after
		 * these checks does it parse the CSR and open the parameters dialog.
		 */
		protected boolean customValidations() {

			// Without a file chooser there is nothing to approve
			if (fileChooser == null) {
				return false;
			}

			// Check that the input file is set.
			File selectedFile = fileChooser.getSelectedFile();
			if (selectedFile == null) {
				showError(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.inputFileNotSet"), null);
				return false;
			}

			// Check that the input file exists.
			if (!selectedFile.exists()) {
				showError(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.fileNonExistentMessage", selectedFile.getAbsolutePath()), null);
				return false;
			}

			// Check that the output file is set.
			if (csrPanel.getNewSelectedOutputFile() == null) {
				showError(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.outputFileError"), null);
				return false;
			}

			File selectedInputFile = fileChooser.getSelectedFile();

			// The PKCS#10 filter forces PKCS#10 parsing and the SPKAC filter forces SPKAC; any
			// other filter, or none, leaves the type null so parseCsr works out the format itself.
			CertificateUtils.CsrType certificateFileType = null;
			FileFilter fileFilter = fileChooser.getFileFilter();
			if (fileFilter != null) {
				// check if known filter
				if (fileFilter.equals(PKCS10_FILTER)) {
					certificateFileType = CertificateUtils.CsrType.PKCS10;
				} else {
					if (fileFilter.equals(SPKAC_FILTER)) {
						certificateFileType = CertificateUtils.CsrType.SPKAC;
					}
				}
			}
			try {
				// Load the certificate signing request
				if (certificateFileType != null) {
					csrRequest = CsrProcessor.parseCsrOfType(selectedInputFile, certificateFileType);
				} else {
					csrRequest = CsrProcessor.parseCsr(selectedInputFile);
				}

				// show sign certificate dialog
				GenerateKeyPairPanel panel = new GenerateKeyPairPanel(csrRequest, privateKey);
				// The dialog is opened from inside the approval check; true is returned after
				// showGenerateDialog returns, which lets the chooser close.
				showGenerateDialog(panel);

				return true;

			} catch (ManifestIOException b2) {
				showError(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.csrFileParsingError"), b2);
			} catch (IOException e1) {
				showError(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.csrFileIOError"), e1);
			}

			return false;
		}

		/**
		 * Builds the parameters dialog with OK and Cancel options and OK as default, and connects
		 * the listener to it.
		 */
		private void showGenerateDialog(GenerateKeyPairPanel panel) {
			GenerateKeyPairPanel panel1 = panel;
			SignDialogListener listener = new SignDialogListener(panel1);

			Object[] options = new Object[] { OK_OPTION, CANCEL_OPTION };

			DialogDescriptor descriptor = new DialogDescriptor(panel1, NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.dialog.title"), enabled,
					options, options[0], DialogDescriptor.DEFAULT_ALIGN, null, listener);
			// Only Cancel closes the dialog on its own; OK keeps it open so SignDialogListener can
			// reject an invalid serial number.
			descriptor.setClosingOptions(new Object[] { CANCEL_OPTION });

			Dialog dialog = DialogDisplayer.getDefault().createDialog(descriptor);
			// The listener gets the dialog after creation, since the descriptor needs the listener
			// first.
			listener.setDialog(dialog);

			dialog.setResizable(false);

			dialog.setVisible(true);
		}
	}

	/**
	 * Handles dialog buttons. On OK with a valid serial number, it starts signing and hides and
	 * disposes the dialog; other commands fall through to the descriptor's default handling.
	 */
	private class SignDialogListener implements ActionListener {

		GenerateKeyPairPanel panel;

		Dialog dialog;

		public SignDialogListener(GenerateKeyPairPanel panel) {
			this.panel = panel;
		}

		public void setDialog(Dialog dialog) {
			this.dialog = dialog;
		}

		public void actionPerformed(ActionEvent e) {

			// Commands are compared with the localized option text, since the options are plain
			// strings.
			if (e.getActionCommand().equals(OK_OPTION)) {
				if (isValidSerialNumber(panel)) {
					// sign the certificate - create a task for that
					signCertificate(panel);

					if (dialog != null) {
						dialog.setVisible(false);
						dialog.dispose();
					}
				}
			}
			// default behavior (cancel and invisible buttons)
		}
	}

	/**
	 * Accepts any text the BigInteger constructor parses, such as "12345" or "-7"; text like "12a"
	 * or an empty string throws NumberFormatException, which shows the key pair generator's
	 * invalid serial message and returns false.
	 */
	private boolean isValidSerialNumber(GenerateKeyPairPanel panel) {
		String certificateSerialNumber = panel.getCertificateSerialNumber();
		try {
			new BigInteger(certificateSerialNumber);
			return true;
		} catch (NumberFormatException e1) {
			NotifyDescriptor.Message message = new NotifyDescriptor.Message(
					NbBundle.getMessage(GenerateKeyPairAction.class, "GenerateKeyPairAction.errorMessage.invalidSerialNumber"),
					NotifyDescriptor.ERROR_MESSAGE);
			DialogDisplayer.getDefault().notify(message);
		}
		return false;
	}

	/**
	 * Reads all parameters from the panel, sets not-before to now, and asks the panel for
	 * not-after from that start. It then creates the CA reply chain with the stored key, CSR and
	 * chain, and saves it as PKCS#7 to the output file in the chooser's accessory panel.
	 */
	private void signCertificate(final GenerateKeyPairPanel panel) {

		Runnable task = new Runnable() {

			public void run() {
				// Certificate version.
				CertParamVersion version = panel.getCertificateVersion();
				// Serial number of the certificate.
				BigInteger serialNumber = new BigInteger(panel.getCertificateSerialNumber());
				// Certificate not before validity.
				Date firstDate = new Date();

				// Certificate not after validity.
				Date lastDate = panel.getCertificateValidityPeriod(firstDate);
				// The algorithm used to sign the certificate.
				AlgorithmSpec signatureAlgorithm = panel.getCertificateSignatureAlgorithm();

				try {
					// Combines the parsed request, the chosen parameters and the issuer chain
					// loaded by loadKeyMaterial.
					CertificateRequestContext certificate = new CertificateRequestContext(csrRequest, version, serialNumber, firstDate, lastDate, certificateChain);

					// Save the generated PKCS#7 response
					CertificateUtils.saveCertificates(CsrProcessor.createCaReplyChain(privateKey, certificate, signatureAlgorithm, PROVIDER),
							((SignCSRPanel) fileChooser.getAccessory()).getNewSelectedOutputFile().getAbsolutePath(),
							CertificateUtils.CertificateFormat.CERT_CHAIN_PKCS7);

					NotifyDescriptor descriptor = new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.signSuccessful"),
							NotifyDescriptor.INFORMATION_MESSAGE);
					descriptor.setTitle(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.signSuccessfulTitle"));
					DialogDisplayer.getDefault().notify(descriptor);

				} catch (CertificateEncodingException e1) {
					// This catch must stay before the CertificateException one, because
					// CertificateEncodingException is its subclass and would otherwise never reach
					// its own message.
					NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class,
							"SignCSRAction.signCSR.certificateEncodingException"), NotifyDescriptor.ERROR_MESSAGE);
					showError(message, e1);
				} catch (CertificateException e1) {
					NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class,
							"SignCSRAction.signCSR.certificateException"), NotifyDescriptor.ERROR_MESSAGE);
					showError(message, e1);
				} catch (IOException e1) {
					NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class,
							"SignCSRAction.signCSR.ioException"), NotifyDescriptor.ERROR_MESSAGE);
					showError(message, e1);
				} catch (InvalidCertificateException e1) {
					NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class,
							"SignCSRAction.signCSR.certificateNotSupportedException"), NotifyDescriptor.ERROR_MESSAGE);
					showError(message, e1);
				} catch (InvalidDateException e1) {
					showError(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.generalSignError"), e1);
				} catch (JarSigningException e1) {
					NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(SignCSRAction.class,
							"SignCSRAction.signCSR.signingException"), NotifyDescriptor.ERROR_MESSAGE);
					showError(message, e1);
				} catch (MissingParameterException e1) {
					showError(NbBundle.getMessage(SignCSRAction.class, "SignCSRAction.generalSignError"), e1);
				}

			}
		};
		// The task runs on a new RequestProcessor through TaskExecutor with a localized
		// description, so signing and file writing do not block the dialog's event thread.
		TaskExecutor.scheduleExecution(new RequestProcessor(SignCSRAction.class), task, NbBundle.getMessage(SignCSRAction.class,
				"SignCSRAction.taskDescription"));

	}

}
