/*
 * Lists each certificate of a chain by a readable subject name in a single-selection list, and
 * lets the user open the selected one. The constructor stores the array, builds the Swing form,
 * then fills the list. populateList replaces the form's placeholder model and hands the same array
 * and list to OpenCertificateAction, which maps the selected row back to the array by index. Row i
 * always shows certificates[i], because every certificate adds exactly one row on either path
 * through the loop.
 */
package ro.soldetix.cm.certificateschain;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;

import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.certs.DistinguishedNames;
import ro.soldetix.guiutil.SplitChildPanel;

public class CertificatesChainPanel
		extends SplitChildPanel {

	/**
	 * Chain in display order; row i of certificatesList names certificates[i]. It is not copied
	 * here, so populateList passes this same array to OpenCertificateAction.
	 */
	private Certificate[] certificates;

	/** Creates new form CertificatesChainPanel */
	public CertificatesChainPanel(Certificate[] pCertificatesChain) {
		certificates = pCertificatesChain;
		// initComponents must run first: it creates certificatesList and openCertificateButton,
		// which populateList dereferences.
		initComponents();
		populateList();
	}

	private void populateList() {
		// A fresh model is filled completely and only then swapped in, so the list never shows a
		// partly filled model.
		DefaultListModel vListModel = new DefaultListModel();
		for (Certificate vCertificate : certificates) {
			String vStringToBeDisplayed = "";
			X509Certificate vX509Certificate = null;
			try {
				vX509Certificate = (X509Certificate) vCertificate;
				Map vDescriptorMap = DistinguishedNames.subjectComponents(vX509Certificate);
				String vCommonName = CertificateUtils.getFirstValue(vDescriptorMap, "CN", false);

				// Falls back to the organizational unit, the organization and finally the whole subject DN
				if (vCommonName == null || vCommonName.length() == 0) {
					vCommonName = CertificateUtils.getFirstValue(vDescriptorMap, "OU", true);
					if (vCommonName == null || vCommonName.length() == 0) {
						vCommonName = CertificateUtils.getFirstValue(vDescriptorMap, "O", true);
						if (vCommonName == null || vCommonName.length() == 0) {
							// When the CN, OU and O lookups all give null or an empty string, the
							// row shows the whole subject DN string, so a certificate without
							// those names still gets a row.
							vCommonName = (vX509Certificate).getSubjectDN().toString();
						}
					}
				}
				vStringToBeDisplayed = vCommonName;
				vListModel.addElement(vStringToBeDisplayed);
			} catch (CertificateEncodingException ex) {
				// The failure is only printed; the certificate is listed by its subject DN, so
				// every row keeps the index of its certificate in the array.
				Exceptions.printStackTrace(ex);
				vListModel.addElement(vX509Certificate.getSubjectDN().toString());
			}
		}
		// Replaces the placeholder model with items "Item 1" to "Item 5" that initComponents
		// installed.
		certificatesList.setModel(vListModel);
		// setAction also takes the button's text and enabled state from the action, so the button
		// starts disabled until a row is selected. This panel is passed so the action can reach
		// its split top component when a certificate is opened.
		openCertificateButton.setAction(new OpenCertificateAction(certificatesList, certificates,
				CertificatesChainPanel.this));
	}

	/**
	 * @return a display name of this panel
	 */
	public String getDisplayName() {
		// Reads the localized name from this package's resource bundle under the key
		// CertificatesChainPanel.displayName.
		return NbBundle.getMessage(CertificatesChainPanel.class, "CertificatesChainPanel.displayName");
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        toolBar = new JToolBar();
        scrollPane = new JScrollPane();
        certificatesPanel = new JPanel();
        certificatesScrollPane = new JScrollPane();
        certificatesList = new JList();
        certificatesLabel = new JLabel();
        openCertificateButton = new JButton();
        spacerPanel = new JPanel();

        // Two rows: a toolbar at the top with nothing added to it, and below it a scroll pane that
        // takes all extra space.
        setLayout(new GridBagLayout());

        toolBar.setBorder(null);
        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        add(toolBar, gridBagConstraints);

        scrollPane.setBorder(null);

        certificatesPanel.setLayout(new GridBagLayout());

        // The list area keeps a 200-pixel width; longer chains scroll inside the 130-pixel
        // preferred height.
        certificatesScrollPane.setMinimumSize(new Dimension(200, 23));
        certificatesScrollPane.setPreferredSize(new Dimension(200, 130));

        // Placeholder for the form designer; the constructor replaces it right after, in
        // populateList.
        certificatesList.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        // Single selection keeps getSelectedIndex unambiguous for OpenCertificateAction.
        certificatesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        certificatesScrollPane.setViewportView(certificatesList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // The 20-pixel left inset lines the list up under the label, which has the same left
        // inset.
        gridBagConstraints.insets = new Insets(0, 20, 0, 0);
        certificatesPanel.add(certificatesScrollPane, gridBagConstraints);

        certificatesLabel.setText(NbBundle.getMessage(CertificatesChainPanel.class, "CertificatesChainPanel.certificatesLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(20, 20, 10, 0);
        certificatesPanel.add(certificatesLabel, gridBagConstraints);

        openCertificateButton.setText(NbBundle.getMessage(CertificatesChainPanel.class, "CertificatesChainPanel.openCertificateButton.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        // The button sits right of the list in column 1, anchored to the top-left of its cell so
        // it lines up with the list's top edge.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 20, 0, 0);
        certificatesPanel.add(openCertificateButton, gridBagConstraints);

        spacerPanel.setMinimumSize(new Dimension(1, 1));
        spacerPanel.setPreferredSize(new Dimension(1, 1));

        GroupLayout spacerPanelLayout = new GroupLayout(spacerPanel);
        spacerPanel.setLayout(spacerPanelLayout);
        spacerPanelLayout.setHorizontalGroup(
            spacerPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 400, Short.MAX_VALUE)
        );
        spacerPanelLayout.setVerticalGroup(
            spacerPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGap(0, 126, Short.MAX_VALUE)
        );

        // The spacer in row 2 spans both columns and takes all extra width and height (weights
        // 1.0). This pushes the label, list and button to the top-left instead of centering them.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        certificatesPanel.add(spacerPanel, gridBagConstraints);

        // Wrapping the content in a scroll pane lets it scroll when the area is smaller than its
        // preferred size.
        scrollPane.setViewportView(certificatesPanel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(scrollPane, gridBagConstraints);
    }
    // </editor-fold>//GEN-END:initComponents

		// Variables declaration//GEN-BEGIN:variables
		private javax.swing.JPanel spacerPanel;
		private javax.swing.JLabel certificatesLabel;
		private javax.swing.JList certificatesList;
		private javax.swing.JScrollPane certificatesScrollPane;
		private javax.swing.JPanel certificatesPanel;
		private javax.swing.JButton openCertificateButton;
		private javax.swing.JScrollPane scrollPane;
		private javax.swing.JToolBar toolBar;
		// End of variables declaration//GEN-END:variables
}
