/*
 * Exports the certificate chain of one selected keystore entry to a file the user picks, in a
 * format chosen through the file filter. actionPerformed checks the license feature and finds the
 * entry node, createFileChooser builds the save dialog with its three format filters, and
 * exportChain maps the chosen filter back to a chain type before writing the file. The result is
 * reported by a success or error dialog.
 */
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

import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.nodes.CertificatesChainNode;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileOverwriteApprover;
import ro.soldetix.guiutil.GUIUtil;

/**
 * The <code>ExportCertificatesChainAction</code> class is the action responsible for exporting the certificates chain.
 */
public class ExportCertificatesChainAction extends AbstractAction {
    
    private final static String HELP_ID = "ro.soldetix.cm.export.certificateChain"; //NOI18N
    private static final Logger logger = Logger.getLogger(ExportCertificatesChainAction.class.getName());
    /**
     * The two PKCS7 filters accept the same extensions and differ only in description. exportChain
     * tells them apart by object identity, so these exact instances must be the ones added to the
     * chooser.
     */
    private ExtensionsFileFilter pkcs7Filter = new ExtensionsFileFilter(new String[]{"p7b", "p7c"},//NOI18N
            NbBundle.getMessage(ExportCertificatesChainAction.class, "ExportCertificatesChainAction.files-filter-PKCS7.description"));
    private ExtensionsFileFilter pkcs7PemFilter = new ExtensionsFileFilter(new String[]{"p7b", "p7c"},//NOI18N
            NbBundle.getMessage(ExportCertificatesChainAction.class, "ExportCertificatesChainAction.files-filter-PKCS7-PEM.description"));
    private ExtensionsFileFilter pkiPathFilter = new ExtensionsFileFilter(new String[]{"pkipath"},//NOI18N
            NbBundle.getMessage(ExportCertificatesChainAction.class, "ExportCertificatesChainAction.files-filter-PKIPATH.description"));
    
    /**
     * Creates a new <code>ExportCertificatesChainAction</code> object
     */
    public ExportCertificatesChainAction() {
        super();
        GUIUtil.initAction(this);
    }
    
    /**
     * Exports the certificates chain for the selected certificate
     * @param e an <code>ActionEvent</code> that triggered the export operation.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Without the licensed export feature, only a "feature not available" message is shown and
        // nothing is exported.
        if (LicenseFeatureLookup.findFeature(Operation.EXPORT_CERTIFICATE_CHAIN.getCode()) != null) {
            Node[] nodes = TopComponent.getRegistry().getActivatedNodes();
            // The export runs only when exactly one node is activated; with zero or several nodes
            // the action does nothing, without any message.
            if (nodes.length == 1) {
                EntryNode entryNode = null;
                Node node = nodes[0];
                
                // When the chain node itself is selected, its parent entry node is used, because
                // the entry key holds the keystore and alias. Any other selected node is cast
                // directly to EntryNode.
                entryNode = node instanceof CertificatesChainNode ? (EntryNode) node.getParentNode() : (EntryNode) node;
                
                JFileChooser chooser = createFileChooser();
                
                //show type and select dialog
                int returnVal = chooser.showSaveDialog(WindowManager.getDefault().getMainWindow());
                
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = chooser.getSelectedFile();
                    
                    // A null file, even after approval, skips the export silently.
                    if (file != null) {
                        exportChain(entryNode.getEntryKey(), file.getAbsolutePath(), chooser.getFileFilter());
                    }
                }
            }
        } else {
            NotifyDescriptor.Message message = new NotifyDescriptor.Message(
                    NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(message);
        }
        
    }
    
    /**
     * Creates the <code>JFileChooser</code> object used to select the export details
     * @return the file chooser used for selecting the export details
     */
    private JFileChooser createFileChooser() {
        // The approver must exist before the builder can take it, but it needs the finished
        // chooser. It is therefore linked afterwards with setFileChooser.
        FileOverwriteApprover approver = new FileOverwriteApprover();
        JFileChooser chooser = new FileChooserBuilder(ExportCertificatesChainAction.class).setTitle(NbBundle.
                getMessage(ExportCertificatesChainAction.class, "ExportCertificatesChainAction.fileChooser.title")).setFilesOnly(true).
                setSelectionApprover(approver).createFileChooser();
        // Attaches the help ID to the dialog so it opens the help page for exporting a certificate
        // chain.
        HelpCtx.setHelpIDString(chooser, HELP_ID);
        approver.setFileChooser(chooser);
        
        chooser.setMultiSelectionEnabled(false);
        
        // Disabling the accept-all filter means the active filter is normally one of the three
        // added below. That is what lets exportChain resolve a format.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setApproveButtonText(NbBundle.getMessage(ExportCertificatesChainAction.class,
                "ExportCertificatesChainAction.fileChooser.approveButtonText"));
        
        chooser.addChoosableFileFilter(pkcs7Filter);
        chooser.addChoosableFileFilter(pkcs7PemFilter);
        chooser.addChoosableFileFilter(pkiPathFilter);
        // PKCS7 (binary) is the preselected format when the dialog opens.
        chooser.setFileFilter(pkcs7Filter);
        
        return chooser;
    }
    
    /**
     * Exports the chain of the given entry in the output format matching the selected file filter
     * @param key the entry key holding the keystore and the alias of the chain
     * @param exportFilePath path to the output file
     * @param format the file filter selecting the format of the output file
     */
    private void exportChain(EntryKey key, String exportFilePath, FileFilter format) {
        try {
            KeyStoreTool.CertChainType chainFormat = null;
            // Filters are matched with == against this action's own fields. For example, choosing
            // the PEM filter yields CERT_CHAIN_PKCS7_PEM, and an unknown filter leaves chainFormat
            // null.
            if (format == pkcs7Filter) {
                chainFormat = KeyStoreTool.CertChainType.CERT_CHAIN_PKCS7;
            } else if (format == pkcs7PemFilter) {
                chainFormat = KeyStoreTool.CertChainType.CERT_CHAIN_PKCS7_PEM;
            } else if (format == pkiPathFilter) {
                chainFormat = KeyStoreTool.CertChainType.CERT_CHAIN_PKIPATH;
            }
            if (chainFormat != null) {
                // The chain is read from the entry's own keystore by its alias and written to the
                // absolute path. The success dialog is shown only if this call returns normally.
                KeyStoreTool.exportCertificateChain(key.getKeyStore(), key.getAlias(), exportFilePath, chainFormat);
                NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(ExportCertificatesChainAction.class, "ExportCertificatesChainAction.exportSuccessful"), NotifyDescriptor.INFORMATION_MESSAGE);
                DialogDisplayer.getDefault().notify(message);
            } else {
                // A null chainFormat means the filter matched none of the three fields. The user
                // sees the generic export error and the same text is logged.
                NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(ExportCertificatesChainAction.class, "ExportCertificatesChainAction.exportError"), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(message);
                logger.log(Level.INFO, NbBundle.getMessage(ExportCertificatesChainAction.class, "ExportCertificatesChainAction.exportError"));
            }
        } catch (Exception ex) {
            // Any exception from the export produces the same generic error dialog. The details go
            // only to the log, at INFO level.
            NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(ExportCertificatesChainAction.class, "ExportCertificatesChainAction.exportError"), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(message);
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }
}
