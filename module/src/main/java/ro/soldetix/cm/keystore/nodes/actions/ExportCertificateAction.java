package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.swing.AbstractAction;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.certUtil.CertificateExporter;
import ro.soldetix.cm.keystore.nodes.CertificateKey;
import ro.soldetix.cm.keystore.nodes.CertificateNode;
import ro.soldetix.cm.keystore.nodes.CertificatesChainItemNode;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.GUIUtil;

/**
 * The <code>ExportCertificateAction</code> class is the action responsible for exporting the selected certificate
 * in a file.
 */
public class ExportCertificateAction extends AbstractAction {
    public ExportCertificateAction() {
        super();
        GUIUtil.initAction(this);
    }
    /**
     * Exports the selected certificate in this action in a file
     * @param e an <code>ActionEvent</code> that triggered the export operation.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
       // Export runs only when the license check returns a non-null result.
       if (LicenseFeatureLookup.findFeature(Operation.EXPORT_CERTIFICATE.getCode()) != null) {
        Certificate certificate = null;
        try {
            // A KeyStoreException while reading the certificate shows an error and stops the
            // export.
            certificate = getSelectedCertificate();
           } catch (KeyStoreException ex) {
           //Could not read the certificate from the keystore
            NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(ExportCertificateAction.class, "ExportCertificateAction.exportErrorKeystoreException") , NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(message);
           return;
           }
        
        // A null certificate, meaning the selection is not a single supported node, shows the same
        // error message.
        if (certificate != null) {
            //Got the certificate
            if (certificate instanceof X509Certificate) {
               //Obtained a x509 certificate
               CertificateExporter.exportCertificateToFile((X509Certificate) certificate);
              }
            else {
                //Not obtained a x509 certificate
                NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(ExportCertificateAction.class, "ExportCertificateAction.exportErrorKeystoreException") , NotifyDescriptor.ERROR_MESSAGE);
                // A certificate that is not X.509 is reported with the same keystore error
                // message.
                DialogDisplayer.getDefault().notify(message);
               return;
                }
        }
        else {
            //Could not obtain a certificate
            NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(ExportCertificateAction.class, "ExportCertificateAction.exportErrorKeystoreException") , NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(message);
           return;
        }
           } else {
                NotifyDescriptor.Message message = new NotifyDescriptor.Message(
                        NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
                DialogDisplayer.getDefault().notify(message);
            }

    }
    /**
     * Gets the selected certificate
     * @return selected certificate
     * @throws java.security.KeyStoreException
     */
    private Certificate getSelectedCertificate() throws KeyStoreException {
        Certificate cert = null;
        Node topNode[] = TopComponent.getRegistry().getActivatedNodes();
        // Only a single activated node is used. Any other count, or a node that is neither a chain
        // item nor a certificate node, yields null.
        if ((topNode.length == 1)) {
            //Selected a single node
            if (topNode[0] instanceof CertificatesChainItemNode) {
               //The selected node is a  certificate item from certificates chain node
               cert = ((CertificatesChainItemNode)topNode[0]).getCertificate();
              }
            else if (topNode[0] instanceof CertificateNode){
                //The selected node is a certificate node
                cert= ((CertificateKey)((CertificateNode)topNode[0]).getEntryKey()).getCertificate();
               }
        }
        return cert;
    }
}
