/*
 * Opens a modal dialog that hosts a CertRetriever, the component for fetching certificates from a
 * server into the key store of the selected tab. The action runs only when the license grants the
 * import-from-server operation, and otherwise shows a feature-not-available message. After the
 * dialog closes, focus returns to the key store tree and retrieval is stopped.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.certRetriever.CertRetriever;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.commons.license.LicenseFeatureLookup;

/**
 * Retrieves certificates from a server, as requested by user.
 */
public final class ImportFromServerAction extends AbstractAction {

    private KeyStoreTopComponent topComponent;


    /**
     * Constructor.
     *
     * @param topComponent  top component for the currently selected tab
     */
    public ImportFromServerAction(KeyStoreTopComponent topComponent) {
        this.topComponent = topComponent;
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        if (LicenseFeatureLookup.findFeature(Operation.IMPORT_CERTIFICATE_FROM_SERVER.getCode()) != null) {
            CertRetriever cr = new CertRetriever(topComponent);
            // The only button is CLOSED_OPTION, so the retriever panel performs the actual work
            // and the dialog just closes.
            DialogDescriptor desc =
                new DialogDescriptor(cr, cr.getDialogTitle(), true, new Object[] {
                                         DialogDescriptor.CLOSED_OPTION }, cr.getDefaultButton(),
                                     DialogDescriptor.DEFAULT_ALIGN, null, null, false);

            // notify blocks until the dialog closes, so the focus and stop steps run only
            // afterwards.
            DialogDisplayer.getDefault().notify(desc);

            // The check fails only when topComponent is null.
            if (topComponent instanceof KeyStoreTopComponent)
                ((KeyStorePanel) topComponent.getTopPanel()).getTree()
                    .requestFocus();

            // Called after the dialog closes so that a retrieval still in progress ends with it.
            cr.stopRetrieving();
        } else {
            NotifyDescriptor.Message d = new NotifyDescriptor.Message(
                NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(d);
        }
    }
}
