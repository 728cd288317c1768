/*
 * Builds the Swing panel that collects the extra data for a PDF signature: signer name, location
 * and reason as free text, a subfilter picked from the array given to the constructor, and a
 * file-saving options panel that says where the signed output goes. The constructor has to run
 * initComponents first, because filling the combo box and adding the file-saving panel both use
 * components that method creates. Callers read the entries back through the getters once the user
 * is done. The output-file and overwrite getters forward to the file-saving panel, and fall back
 * to null and false when there is none.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;

import javax.swing.DefaultComboBoxModel;

import ro.soldetix.core.pdf.signing.PdfSubFilter;
import ro.soldetix.guiutil.ExtensionsFileFilter;

/**
 * Panelul corespunzator actiunii de semnare PDF care ajuta utilizatorul sa
 * introduca informatiile aditionale necesare.
 *
 */
public class SignPDFPanel extends javax.swing.JPanel implements SignatureParametersPanel {

	public SignPDFPanel(PdfSubFilter[] subfilters) {
		initComponents();
		// The combo box lists the subfilters in array order and starts with the first one
		// selected; an empty array leaves nothing selected, so getSignatureSubfilter then returns
		// null.
		subFilterComboBox.setModel(new DefaultComboBoxModel<PdfSubFilter>(subfilters));

		// Must come after initComponents, because it adds its panel to mainPanel, which only
		// exists once that method has run.
		initFileSavingOptions();
	}

	/**
	 * Pentru partea de setari privitoare la alegerea locatiei de salvare a
	 * documentului semnat, initializam componentele necesare
	 * 
	 * 
	 */
	private void initFileSavingOptions() {
		// Limits the output-file chooser to names ending in pdf; the description shown in the
		// chooser comes from the resource bundle.
		ExtensionsFileFilter filterForFileChooser = new ExtensionsFileFilter(new String[] { "pdf" },
				org.openide.util.NbBundle.getMessage(SignPDFAction.class, "SignPDFAction.files-filter-PDF.description"));
		String title = org.openide.util.NbBundle.getMessage(SignJARAction.class, "SignPDFAction.fileChooser2.title");

		GridBagConstraints gridBagConstraints;

		// Created here rather than in initComponents and stored in the field that the output-file
		// and overwrite getters read.
		fileSavingOptionsPanel = new FileSavingOptionsPanel(filterForFileChooser, title);
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		// RELATIVE puts this panel in the row after the last one added to mainPanel;
		// subFilterPanel sits in row 1, so it lands in row 2.
		gridBagConstraints.gridy = GridBagConstraints.RELATIVE;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		// The only component in mainPanel with vertical weight, so it takes all extra height, and
		// the signature and subfilter sections stay packed at the top.
		gridBagConstraints.weighty = 1.0;
		mainPanel.add(fileSavingOptionsPanel, gridBagConstraints);
	}

	public String getSignerName() {
		return signerNameField.getText();
	}

	public String getSignerLocation() {
		return signerLocationField.getText();
	}

	public String getSignerReason() {
		return signerReasonField.getText();
	}

	public PdfSubFilter getSignatureSubfilter() {
		// The cast matches the combo box's typed model; the result is null when nothing is
		// selected.
		return (PdfSubFilter) subFilterComboBox.getSelectedItem();
	}

	@Override
	public File getNewSelectedOutputFile() {
		// Stays null when there is no file-saving panel; otherwise it is whatever that panel
		// reports as the chosen output file.
		File newSelectedOutputFile = null;

		if (fileSavingOptionsPanel != null)
			newSelectedOutputFile = fileSavingOptionsPanel.getNewSelectedOutputFile();

		return newSelectedOutputFile;
	}

	@Override
	public boolean getFileOverwriteSetting() {
		// Defaults to false, meaning do not overwrite, when there is no file-saving panel to ask.
		boolean fileOverwriteSetting = false;

		if (fileSavingOptionsPanel != null)
			fileOverwriteSetting = fileSavingOptionsPanel.getOverwriteStatus();

		return fileOverwriteSetting;
	}

	@Override
	public FileSavingOptionsPanel getFileSavingOptionsPanel() {
		return fileSavingOptionsPanel;
	}

	// care sunt partile de GUI pentru care vrem sa oferim optiuni customizate
	FileSavingOptionsPanel fileSavingOptionsPanel = null;

	/**
	 * Lays out mainPanel in the centre of a BorderLayout. Inside it, signaturePanel sits in row 0
	 * and subFilterPanel in row 1; in each of them the labels take column 0 and the inputs column
	 * 1.
	 */
	private void initComponents() { // GEN-BEGIN:initComponents
		buttonGroup = new javax.swing.ButtonGroup();
		mainPanel = new javax.swing.JPanel();
		signaturePanel = new javax.swing.JPanel();
		signerNameLabel = new javax.swing.JLabel();
		signerNameField = new javax.swing.JTextField();
		signerLocationLabel = new javax.swing.JLabel();
		signerLocationField = new javax.swing.JTextField();
		signerReasonLabel = new javax.swing.JLabel();
		signerReasonField = new javax.swing.JTextField();
		subFilterPanel = new javax.swing.JPanel();
		subFilterLabel = new javax.swing.JLabel();
		subFilterComboBox = new javax.swing.JComboBox<PdfSubFilter>();

		setLayout(new java.awt.BorderLayout());

		mainPanel.setLayout(new java.awt.GridBagLayout());

		signaturePanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle
				.getMessage(SignPDFPanel.class, "SignPDFPanel.signatureInformationPanel.border.title")));
		signaturePanel.setLayout(new java.awt.GridBagLayout());

		signerNameLabel.setText(org.openide.util.NbBundle.getMessage(SignPDFPanel.class,
				"SignPDFPanel.signerNameLabel.text"));
		java.awt.GridBagConstraints gridBagConstraints;
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
		signaturePanel.add(signerNameLabel, gridBagConstraints);

		signerNameField.setColumns(20);
		// The field starts out holding the bundle text, so whatever that key holds is returned by
		// getSignerName if the user does not edit it.
		signerNameField.setText(org.openide.util.NbBundle.getMessage(SignPDFPanel.class,
				"SignPDFPanel.signerNameTextField.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		// In a GridBagLayout a column takes the largest weightx of its cells, so this weight also
		// lets the location and reason fields stretch with their HORIZONTAL fill.
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
		signaturePanel.add(signerNameField, gridBagConstraints);

		signerLocationLabel.setText(org.openide.util.NbBundle.getMessage(SignPDFPanel.class,
				"SignPDFPanel.signerLocationLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
		signaturePanel.add(signerLocationLabel, gridBagConstraints);

		signerLocationField.setColumns(20);
		signerLocationField.setText(org.openide.util.NbBundle.getMessage(SignPDFPanel.class,
				"SignPDFPanel.signerLocationTextField.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
		signaturePanel.add(signerLocationField, gridBagConstraints);

		signerReasonLabel.setText(org.openide.util.NbBundle.getMessage(SignPDFPanel.class,
				"SignPDFPanel.signerReasonLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		// The bottom inset of 5 on the last row, here and for the reason field, leaves a gap above
		// the titled border's lower edge.
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
		signaturePanel.add(signerReasonLabel, gridBagConstraints);

		signerReasonField.setColumns(20);
		signerReasonField.setText(org.openide.util.NbBundle.getMessage(SignPDFPanel.class,
				"SignPDFPanel.signerReasonTextField.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 0);
		signaturePanel.add(signerReasonField, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		// Only a left inset, so the titled border lines up with the edge of mainPanel and the
		// subfilter row below it adds the vertical spacing.
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		mainPanel.add(signaturePanel, gridBagConstraints);

		subFilterPanel.setLayout(new java.awt.GridBagLayout());

		subFilterLabel.setText(org.openide.util.NbBundle.getMessage(SignPDFPanel.class,
				"SignPDFPanel.subFilterLabel.text"));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
		subFilterPanel.add(subFilterLabel, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		// The combo box fills the rest of the row, because its column alone carries horizontal
		// weight in subFilterPanel.
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
		subFilterPanel.add(subFilterComboBox, gridBagConstraints);

		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
		mainPanel.add(subFilterPanel, gridBagConstraints);

		// mainPanel is the only child of this BorderLayout panel, so it takes the whole area the
		// panel is given.
		add(mainPanel, java.awt.BorderLayout.CENTER);
	} // GEN-END:initComponents

	private javax.swing.ButtonGroup buttonGroup;
	private javax.swing.JPanel mainPanel;
	private javax.swing.JPanel signaturePanel;
	private javax.swing.JLabel signerLocationLabel;
	private javax.swing.JTextField signerLocationField;
	private javax.swing.JLabel signerNameLabel;
	private javax.swing.JTextField signerNameField;
	private javax.swing.JLabel signerReasonLabel;
	private javax.swing.JTextField signerReasonField;
	private javax.swing.JComboBox<PdfSubFilter> subFilterComboBox;
	private javax.swing.JLabel subFilterLabel;
	private javax.swing.JPanel subFilterPanel;
}
