package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.security.keys.PublicKeys;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.cm.keystore.nodes.CertificatesChainItemNode;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.PublicKeyNode;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileOverwriteApprover;
import ro.soldetix.guiutil.GUIUtil;

/**
 * Acţiunea pentru exportul unei chei publice<br>
 *
 * 
 */
public class ExportPublicKeyAction extends AbstractAction {

	private static final String HELP_ID = "ro.soldetix.cm.export.publicKey"; // NOI18N
	/**
	 * Logger-ul clasei
	 */
	private static final Logger logger = Logger.getLogger(ExportPublicKeyAction.class.getName());
	/**
	 * The filter object identity, not its extension, is what exportKey checks to choose the output
	 * format.
	 */
	private ExtensionsFileFilter opensslFilter = new ExtensionsFileFilter(new String[]{"openssl"}, NbBundle.getMessage(ExportPublicKeyAction.class,
						"ExportPublicKeyAction.files-filter-OPENSSL.description"));
	/**
	 * Both filters accept the same extension; only the chosen filter decides whether PEM is
	 * written.
	 */
	private ExtensionsFileFilter pemFilter = new ExtensionsFileFilter(new String[]{"openssl"}, NbBundle.getMessage(ExportPublicKeyAction.class,
						"ExportPublicKeyAction.files-filter-OPENSSL-PEM.description"));

	/** 
	 * Creates a new instance of ExportPublicKeyAction 
	 */
	public ExportPublicKeyAction() {
		// Sets up the action's properties through the shared GUI helper.
		GUIUtil.initAction(this);
	}//end ExportPublicKeyAction()

	/**
	 * Implementează acţiunea
	 */
	@Override
	public void actionPerformed(ActionEvent event) {

		JFileChooser fc;

		// The selection approver is wired to the chooser it guards before the chooser is shown.
		fc = createFileChooser4();

		HelpCtx.setHelpIDString(fc, HELP_ID);
		// Cancel or closing the dialog exports nothing.
		if (fc.showSaveDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();

			if (file != null) {
				exportKey(file.getAbsolutePath(), fc.getFileFilter());
			}//end if 
		}//end if
	}//end actionPerformed()

	/*
	 * Creează dialogul de salvare a fişierelor
	 */
	private JFileChooser createFileChooser4() {
		FileOverwriteApprover selectionApprover = new FileOverwriteApprover();
		JFileChooser fc = new FileChooserBuilder(ExportPublicKeyAction.class).
						setTitle(NbBundle.getMessage(ExportPublicKeyAction.class, "ExportPublicKeyAction.fileChooser.title")).
						setFilesOnly(true).setSelectionApprover(selectionApprover).createFileChooser();

		// The approver needs the chooser reference, which exists only after the builder creates
		// it, hence the two-step setup.
		selectionApprover.setFileChooser(fc);

		fc.setMultiSelectionEnabled(false);
		fc.addChoosableFileFilter(opensslFilter);
		fc.addChoosableFileFilter(pemFilter);
		// The plain OpenSSL filter is the default, so export is not PEM unless the user switches
		// filters.
		fc.setFileFilter(opensslFilter);
		// With no "all files" filter the selected filter is always one of the two, so the PEM
		// check is meaningful.
		fc.setAcceptAllFileFilterUsed(false);
		fc.setApproveButtonText(NbBundle.getMessage(ExportPublicKeyAction.class,
							"ExportPublicKeyAction.fileChooser.approveButtonText"));

		return fc;
	}//end createFileChooser4()

	/*
	 * Realizează exportul cheii publice
	 * @param fileName - numele fişierului în care se exportă cheia
	 */
	private void exportKey(String fileName, javax.swing.filechooser.FileFilter selectedFilter) {

		// The key comes from the currently activated node, not from the action event.
		Node[] activatedNodes = TopComponent.getRegistry().getActivatedNodes();

		// With none or several nodes active nothing is exported and no message is shown.
		if (activatedNodes.length == 1) {

			try {

				boolean exportPEM = false;

				// Trebuie tipul pemFilter ca sa se realizeze exportul PEM
				if (selectedFilter == pemFilter) {
					exportPEM = true;
				}//end if

				Node pn = activatedNodes[0];

				// daca traversăm din nodul fiu in nodul pentru cheie publica
				// navigăm pana la parinte
				if (pn instanceof PublicKeyNode) {
					// A public key node is a child; its parent holds the certificate or keystore
					// entry to export from.
					pn = pn.getParentNode();
				}//end if

				// daca nodul este CertificatesChainItemNode, se exportă cheia publică a certificatului

				if (pn instanceof CertificatesChainItemNode) {

					// Exports the key taken from the certificate itself, without touching the
					// keystore.
					PublicKeys.exportPublicKey(((CertificatesChainItemNode) pn).getCertificate().getPublicKey(), fileName, exportPEM);

				} else {

					// Se preia entryKey-ul
					EntryKey entryKey = ((EntryNode) pn).getEntryKey();

					KeyStoreTool.exportPublicKey(entryKey.getKeyStore(), entryKey.getAlias(),
										fileName, exportPEM);
				}

				// Se anunţă realizarea cu succes a exportului
				NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
										NbBundle.getMessage(ExportPublicKeyAction.class,
										"ExportPublicKeyAction.exportSuccessful"),
										NotifyDescriptor.INFORMATION_MESSAGE);

				DialogDisplayer.getDefault().notify(msg);
			} catch (Exception e) {
				// Se anunţă erorile apărute în timpul exportului
				NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
										NbBundle.getMessage(ExportPublicKeyAction.class,
										"ExportPublicKeyAction.exportError"),
										NotifyDescriptor.ERROR_MESSAGE);
				DialogDisplayer.getDefault().notify(msg);
				// Logged at INFO with the stack trace; the user only sees the generic error
				// message.
				logger.log(Level.INFO, e.getMessage(), e);
			}//end try-catch
		}//end if
	}//end exportKey()
}//end class ExportPublicKeyAction
