/*
 * Opens the certificate selected in a chain list in the bottom panel of the enclosing split view,
 * and stays enabled only while a row is selected.
 */
package ro.soldetix.cm.certificateschain;

import java.awt.event.ActionEvent;
import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.util.NbBundle;

import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.cm.certificate.CertificatePanel;
import ro.soldetix.guiutil.SplitChildPanel;

public class OpenCertificateAction
		extends AbstractAction {

	private static final Logger logger = Logger.getLogger(OpenCertificateAction.class.getName());
	private final JList certificatesList;
	private final Certificate[] certificates;
	private final SplitChildPanel parentPanel;

	public OpenCertificateAction(JList pCertificatesList,
								 Certificate[] pCertificates,
								 SplitChildPanel pParentPanel) {
		super();
		// Same bundle key as the button text in CertificatesChainPanel, so the label stays the
		// same after setAction.
		putValue(NAME,
				NbBundle.getMessage(getClass(), "CertificatesChainPanel.openCertificateButton.text"));
		certificatesList = pCertificatesList;
		setEnabled(false);
		// Enabled only while a certificate is selected
		certificatesList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent pE) {
				setEnabled(certificatesList.getSelectedIndex() != -1);
			}
		});
		certificates = pCertificates;
		parentPanel = pParentPanel;
	}

	@Override
	public void actionPerformed(ActionEvent pE) {
		try {
			// The button fires only while enabled, that is with a row selected, so the index is at
			// least 0. Row i names certificates[i]. parentPanel must already hold its split top
			// component.
			SplitChildPanel vCertificatePanel = new CertificatePanel(certificates[certificatesList.getSelectedIndex()],
					false);
			parentPanel.getSplitTopComponent().setBottomPanel(vCertificatePanel);
		} catch (InvalidCertificateException vException) {
			// For an invalid certificate only a log entry is written, and the bottom panel keeps
			// its content.
			logger.log(Level.INFO, vException.getMessage(), vException);
		}
	}

}
