/*
 * Builds a Swing form that shows the outcome of verifying a signed PDF: the document name and
 * overall status at the top, details of one selected signature in the middle, and a collapsible
 * verbose report at the bottom. The constructor creates the widgets in initComponents, fills them
 * in populate, then hides the report panel. The combo box holds the signature objects, and its
 * selection drives updateSignatureDetails and the view and export buttons, which each read the
 * first certificate of the selected signature's own result. Toggling the report resizes the
 * enclosing dialog by a fixed height, so panel visibility and dialog height change together.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.pdf.signature.PdfSignatureInfo;
import ro.soldetix.pdf.signature.XmlElement;
import ro.soldetix.cm.certUtil.CertificateExporter;
import ro.soldetix.cm.certificate.CertificatePanel;

/**
 * The panel used to display all the necessary information after a PDF verification.
 * 
 */
public class VerifyPDFPanel extends JPanel {

    /**
     * Used only by onViewCertificate, which logs InvalidCertificateException at INFO level instead
     * of showing it to the user.
     */
    private static final Logger logger = Logger.getLogger(VerifyPDFPanel.class.getName());

    /** The height to add/subtract to the parent dialog when hiding/showing details */
    private static final int DETAILS_HEIGHT_DELTA = 155;
    /**
     * Help topic attached to the descriptor of the certificate viewer dialog opened from
     * onViewCertificate.
     */
    private static final String HELP_TOPIC_ID = "ro.soldetix.cm.signatures.verify.pdf";

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel buttonPanel;
    private JLabel certificateLabel;
    private JTextField certificateField;
    private JLabel dateLabel;
    private JTextField dateField;
    /**
     * Its label switches between the bundle keys detailsButton.text and detailsButton.textLess
     * each time onToggleDetails shows or hides the report.
     */
    private JButton detailsButton;
    private JLabel documentNameLabel;
    private JTextField documentNameField;
    private JButton exportCertificateButton;
    private JScrollPane scrollPane;
    private JLabel locationLabel;
    private JTextField locationField;
    private JLabel nameLabel;
    private JTextField nameField;
    private JTextField overallDetailsField;
    private JLabel overallInfoLabel;
    private JLabel overallStatusLabel;
    private JTextField overallStatusField;
    private JLabel reasonLabel;
    private JTextField reasonField;
    /**
     * Holds the signature objects taken from the validation result; every reader of the selection
     * casts or checks it as PdfSignatureInfo, so the model must contain only that type.
     */
    private JComboBox signatureComboBox;
    private JPanel signaturesPanel;
    private JPanel statusPanel;
    /**
     * Starts hidden; onToggleDetails reads its visibility to decide whether to grow or shrink the
     * owning dialog, so its state and the dialog height must stay paired.
     */
    private JPanel verboseDetailsPanel;
    /**
     * Receives the full verification report text from populate; it is reached only through the
     * scroll pane inside the collapsible panel.
     */
    private JTextArea verboseDetailsArea;
    private JTextField verificationDetailsField;
    private JLabel verificationInfoLabel;
    private JLabel verificationStatusLabel;
    private JTextField verificationStatusField;
    private JButton viewCertificateButton;
    // End of variables declaration//GEN-END:variables
    
    /**
     * Creates new form VerifyPDFPanel
     */
    public VerifyPDFPanel(File inputFile, XmlElement validationResult) {
        // initComponents must run first, because populate writes into fields that stay null until
        // the widgets are created there.
        initComponents();
        // Overwrites the placeholder bundle texts set by initComponents with the real file name
        // and verification data.
        populate(inputFile, validationResult);
        // Hidden after populate, so the first press of the details button takes the show branch
        // and adds DETAILS_HEIGHT_DELTA to the dialog height.
        verboseDetailsPanel.setVisible(false);
        // Measured after populate has loaded the signature entries, so the minimum width matches
        // the rendered items; GridBagLayout falls back to minimum sizes when space is short, and
        // this keeps the combo from shrinking below its content.
        signatureComboBox.setMinimumSize(signatureComboBox.getPreferredSize());
    }

    /**
     * Looks the title up in the resource bundle of this class's package; the panel never applies
     * it to a dialog itself, so a caller has to.
     */
    public String getDialogTitle() {
        return NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.dialog.title");
    }

    /**
     * Fills every field from one validation result. The file name is set first and needs a
     * non-null file; when the result is null only that name changes and every other field keeps
     * the placeholder text assigned in initComponents.
     */
    private void populate(File file, XmlElement validationResult) {
        documentNameField.setText(file.getName());
        if (validationResult != null) {
            // Populate document level info
            String s = documentStatusText(validationResult.getStatus());
            // Uses the document-level wording of the status, which is looked up under different
            // bundle keys from the per-signature wording.
            overallStatusField.setText(s);

            String s1 = validationResult.getStatusDetail();
            // A null detail leaves the placeholder text from initComponents in the field instead
            // of clearing it.
            if (s1 != null) {
                overallDetailsField.setText(s1);
            }

            //Populate signatures info
            List signatures = validationResult.getSignatures();
            // The list is raw; its elements must be PdfSignatureInfo because
            // updateSignatureDetails casts the selected item to that type.
            if (signatures != null && !signatures.isEmpty()) {
                // DefaultComboBoxModel built from a non-empty array preselects its first element,
                // and the default renderer shows each entry by its toString text.
                signatureComboBox.setModel(new DefaultComboBoxModel(signatures.toArray()));
                // Fills the signature fields for the item the new model preselected, so the first
                // signature is shown as soon as the panel opens.
                updateSignatureDetails();
            } else {
                // Disable the signature controls
                signatureComboBox.setEnabled(false);
                // In this branch updateSignatureDetails is never called, so the name, location,
                // reason, date and status fields keep their placeholder texts.
                viewCertificateButton.setEnabled(false);
                exportCertificateButton.setEnabled(false);
            }

            //Populate the verbose details info
            String verificationDetails = validationResult.getReport();
            // JTextComponent.setText with null or an empty string just clears the area, so a
            // result without a report leaves the verbose panel empty.
            verboseDetailsArea.setText(verificationDetails);
        }
    }

    /**
     * Copies the selected signature's data into the middle section. It is called once from
     * populate and again on each combo action; with no selection nothing changes, so the fields
     * keep the values of the previously shown signature.
     */
    private void updateSignatureDetails() {
        PdfSignatureInfo signature = (PdfSignatureInfo) signatureComboBox.getSelectedItem();
        if (signature != null) {
            nameField.setText(signature.getName());
            // After setText the caret sits at the end of the new text, so a long value would
            // scroll to its tail; moving it to 0 shows each value from its start, and every field
            // below repeats this.
            nameField.setCaretPosition(0);
            
            locationField.setText(signature.getLocation());
            locationField.setCaretPosition(0);
            
            reasonField.setText(signature.getReason());
            reasonField.setCaretPosition(0);
            
            // The pattern gives a four-digit year, month and day, a literal T, 24-hour hours,
            // minutes and seconds, then a numeric zone offset such as +0200.
            dateField.setText(CertificateUtils.formatDate(signature.getDate(), "yyyy-MM-dd'T'HH:mm:ssZ"));
            dateField.setCaretPosition(0);
            
            // Each signature carries its own verification result, separate from the document-level
            // result shown in the status panel above.
            SignatureVerificationResult signatureResult = signature.getValidationResult();
            // Maps the status through the signature-level bundle keys, so the same enum value can
            // read differently here and in the overall status field.
            String s = signatureStatusText(signatureResult.getStatus());
            verificationStatusField.setText(s);
            verificationStatusField.setCaretPosition(0);

            // Load the verification details
            String verificationDetails = signatureResult.getStatusDetail();
            String errorMsg = signature.getErrorMessage();

            // Chooses the detail text in order: the result's status detail, then the parsing error
            // message, then an empty string. For example, a null detail with error message "bad"
            // shows "bad", while an empty detail with no error message shows "". Setting "" also
            // clears text left over from the previously selected signature.
            if (verificationDetails == null || verificationDetails.isEmpty()) { // Use the parsing error message as the details
                if (errorMsg != null && !errorMsg.isEmpty()) {
                    verificationDetails = errorMsg;
                } else {
                    verificationDetails = "";
                }
            }
            verificationDetailsField.setText(verificationDetails);
            verificationDetailsField.setCaretPosition(0);

            // Only the element at index 0 is displayed here, and the view and export handlers read
            // the same index; any further certificates in the list are not used by this panel.
            List certificates = signatureResult.getCertificates();
            if (certificates != null && !certificates.isEmpty()) { // There are some certificates in this signature
                java.security.cert.Certificate cert = (java.security.cert.Certificate) certificates.get(0);
                // A null first element is handled like an empty list: the field is cleared and
                // both certificate buttons are disabled.
                if (cert == null) {
                    certificateField.setText("");
                    viewCertificateButton.setEnabled(false);
                    exportCertificateButton.setEnabled(false);
                } else {
                    // The buttons are enabled before the display name is computed; if
                    // getDisplayName throws, they stay enabled and the certificate field keeps
                    // whatever text it had.
                    try {
                        // Populate the Certificate field
                        viewCertificateButton.setEnabled(true);
                        exportCertificateButton.setEnabled(true);
                        certificateField.setText(CertificateUtils.getDisplayName(cert));
                        certificateField.setCaretPosition(0);
                    } catch (MissingParameterException ex) {
                        // Passes the exception to the NetBeans Exceptions utility, which reports
                        // it through the platform's exception handling rather than through this
                        // panel.
                        Exceptions.printStackTrace(ex);
                    }
                }
            } else { // No certificates attached with the signature
                // Clearing the field matters when switching signatures, otherwise the previous
                // signature's certificate name would remain; the handlers still recheck the list
                // themselves.
                certificateField.setText("");
                viewCertificateButton.setEnabled(false);
                exportCertificateButton.setEnabled(false);
            }
        }
    }
    
    /**
     * Turns a per-signature status into text from the bundle. VerificationResults sits in this
     * same package, so NbBundle resolves these keys from the same package bundle as this class's
     * own keys. An enum value not listed here returns the empty string, and a null status throws
     * NullPointerException at the switch.
     */
    private String signatureStatusText(SignatureVerificationResult.SignatureStatus status) {
        String s = "";
        switch(status) {
            case NOT_SIGNED:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.signature.statusLabel.fileNotSigned");
                break;
            case NOT_VERIFIED:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.signature.statusLabel.signatureNotVerified");
                break;
            case VERIFIED_CERTS_NOT_TRUSTED:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.signature.statusLabel.verifiedNoTrustedCerts");
                break;
            case VERIFIED_CERTS_TRUSTED:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.signature.statusLabel.verifiedTrustedCerts");
                break;
            case UNKNOWN:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.signature.statusLabel.unknown");
                break;
            } 
        return s;
    }

    /**
     * Same mapping as signatureStatusText but using the document key prefix, so the top panel can
     * phrase a status for the whole file. For example, NOT_SIGNED reads the key
     * VerifyPDFPanel.document.statusLabel.fileNotSigned here and
     * VerifyPDFPanel.signature.statusLabel.fileNotSigned there.
     */
    private String documentStatusText(SignatureVerificationResult.SignatureStatus status) {
        String s = "";
        switch(status) {
            case NOT_SIGNED:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.document.statusLabel.fileNotSigned");
                break;
            case NOT_VERIFIED:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.document.statusLabel.signatureNotVerified");
                break;
            case VERIFIED_CERTS_NOT_TRUSTED:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.document.statusLabel.verifiedNoTrustedCerts");
                break;
            case VERIFIED_CERTS_TRUSTED:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.document.statusLabel.verifiedTrustedCerts");
                break;
            case UNKNOWN:
                s = NbBundle.getMessage(VerificationResults.class, "VerifyPDFPanel.document.statusLabel.unknown");
                break;
            }
        return s;
    }

    
    
    /**
     * Creates every widget and lays out the panel in four outer rows: status panel, signatures
     * panel, details button and report panel. Texts set here come from the bundle and mostly act
     * as placeholders that populate and updateSignatureDetails overwrite.
     */
    private void initComponents() {
        statusPanel = new JPanel();
        documentNameField = new JTextField();
        documentNameLabel = new JLabel();
        overallStatusField = new JTextField();
        overallStatusLabel = new JLabel();
        overallInfoLabel = new JLabel();
        overallDetailsField = new JTextField();
        signaturesPanel = new JPanel();
        signatureComboBox = new JComboBox();
        nameLabel = new JLabel();
        nameField = new JTextField();
        locationLabel = new JLabel();
        locationField = new JTextField();
        reasonLabel = new JLabel();
        reasonField = new JTextField();
        dateLabel = new JLabel();
        dateField = new JTextField();
        certificateLabel = new JLabel();
        certificateField = new JTextField();
        verificationStatusLabel = new JLabel();
        verificationStatusField = new JTextField();
        verificationInfoLabel = new JLabel();
        verificationDetailsField = new JTextField();
        buttonPanel = new JPanel();
        viewCertificateButton = new JButton();
        exportCertificateButton = new JButton();
        detailsButton = new JButton();
        verboseDetailsPanel = new JPanel();
        scrollPane = new JScrollPane();
        verboseDetailsArea = new JTextArea();

        // Outer grid; only the report panel row gets weighty, so it alone takes extra vertical
        // space when the dialog grows.
        setLayout(new GridBagLayout());

        statusPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.statusPanel.border.title"))); // NOI18N
        statusPanel.setLayout(new GridBagLayout());

        documentNameField.setEditable(false);
        // Placeholder only; populate replaces it with the name of the verified file.
        documentNameField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.documentNameTextField.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_7 = new GridBagConstraints();
        gridBagConstraints_7.gridx = 1;
        gridBagConstraints_7.gridy = 0;
        gridBagConstraints_7.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_7.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_7.weightx = 1.0;
        gridBagConstraints_7.insets = new Insets(0, 5, 0, 0);
        statusPanel.add(documentNameField, gridBagConstraints_7);

        documentNameLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.documentNameLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_6 = new GridBagConstraints();
        gridBagConstraints_6.gridx = 0;
        gridBagConstraints_6.gridy = 0;
        gridBagConstraints_6.anchor = GridBagConstraints.EAST;
        statusPanel.add(documentNameLabel, gridBagConstraints_6);

        overallStatusField.setEditable(false);
        overallStatusField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.overallStatusTextField.text")); // NOI18N
        GridBagConstraints gridBagConstraints_12 = new GridBagConstraints();
        gridBagConstraints_12.gridx = 1;
        gridBagConstraints_12.gridy = 1;
        gridBagConstraints_12.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_12.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_12.weightx = 1.0;
        gridBagConstraints_12.insets = new Insets(5, 5, 0, 0);
        statusPanel.add(overallStatusField, gridBagConstraints_12);

        overallStatusLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.overallStatusLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_5 = new GridBagConstraints();
        gridBagConstraints_5.gridx = 0;
        gridBagConstraints_5.gridy = 1;
        gridBagConstraints_5.anchor = GridBagConstraints.EAST;
        gridBagConstraints_5.insets = new Insets(5, 0, 0, 0);
        statusPanel.add(overallStatusLabel, gridBagConstraints_5);

        overallInfoLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.overallInfoLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_10 = new GridBagConstraints();
        gridBagConstraints_10.gridx = 0;
        // Row 7 in a grid whose only other rows are 0 and 1; GridBagLayout gives empty rows zero
        // height, so this label appears directly under the overall status row.
        gridBagConstraints_10.gridy = 7;
        gridBagConstraints_10.anchor = GridBagConstraints.EAST;
        gridBagConstraints_10.insets = new Insets(5, 0, 0, 0);
        statusPanel.add(overallInfoLabel, gridBagConstraints_10);

        overallDetailsField.setEditable(false);
        overallDetailsField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.overallDetailsTextField.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_11 = new GridBagConstraints();
        gridBagConstraints_11.gridx = 1;
        gridBagConstraints_11.gridy = 7;
        gridBagConstraints_11.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_11.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_11.weightx = 1.0;
        gridBagConstraints_11.insets = new Insets(5, 5, 0, 0);
        statusPanel.add(overallDetailsField, gridBagConstraints_11);

        GridBagConstraints gridBagConstraints_9 = new GridBagConstraints();
        gridBagConstraints_9.gridx = 0;
        gridBagConstraints_9.gridy = 0;
        gridBagConstraints_9.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_9.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_9.weightx = 1.0;
        gridBagConstraints_9.insets = new Insets(5, 5, 5, 5);
        add(statusPanel, gridBagConstraints_9);

        signaturesPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.signaturesPanel.border.title", new Object[] {}))); // NOI18N
        signaturesPanel.setLayout(new GridBagLayout());

        // JComboBox fires this action when the user picks an entry, which refreshes the signature
        // fields for the new selection.
        signatureComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onSignatureSelected(evt);
            }
        });
        GridBagConstraints gridBagConstraints_8 = new GridBagConstraints();
        gridBagConstraints_8.gridx = 0;
        gridBagConstraints_8.gridy = 0;
        // Spans all three columns so the combo lines up with both the labels and the fields below
        // it.
        gridBagConstraints_8.gridwidth = 3;
        gridBagConstraints_8.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_8.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_8.insets = new Insets(0, 0, 10, 0);
        signaturesPanel.add(signatureComboBox, gridBagConstraints_8);

        nameLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.nameLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
        gridBagConstraints_2.gridx = 0;
        gridBagConstraints_2.gridy = 1;
        gridBagConstraints_2.anchor = GridBagConstraints.EAST;
        signaturesPanel.add(nameLabel, gridBagConstraints_2);

        nameField.setEditable(false);
        nameField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.nameTextField.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_13 = new GridBagConstraints();
        gridBagConstraints_13.gridx = 1;
        gridBagConstraints_13.gridy = 1;
        gridBagConstraints_13.gridwidth = 2;
        gridBagConstraints_13.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_13.anchor = GridBagConstraints.WEST;
        // The fields below share this column and use horizontal fill, so this weight is what lets
        // all of them stretch when the dialog widens.
        gridBagConstraints_13.weightx = 1.0;
        gridBagConstraints_13.insets = new Insets(0, 5, 0, 0);
        signaturesPanel.add(nameField, gridBagConstraints_13);

        locationLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.locationLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
        gridBagConstraints_1.gridx = 0;
        gridBagConstraints_1.gridy = 2;
        gridBagConstraints_1.anchor = GridBagConstraints.EAST;
        gridBagConstraints_1.insets = new Insets(5, 0, 0, 0);
        signaturesPanel.add(locationLabel, gridBagConstraints_1);

        locationField.setEditable(false);
        locationField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.locationTextField.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
        gridBagConstraints_3.gridx = 1;
        gridBagConstraints_3.gridy = 2;
        gridBagConstraints_3.gridwidth = 2;
        gridBagConstraints_3.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_3.anchor = GridBagConstraints.WEST;
        gridBagConstraints_3.insets = new Insets(5, 5, 0, 0);
        signaturesPanel.add(locationField, gridBagConstraints_3);

        reasonLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.reasonLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_14 = new GridBagConstraints();
        gridBagConstraints_14.gridx = 0;
        gridBagConstraints_14.gridy = 3;
        gridBagConstraints_14.anchor = GridBagConstraints.EAST;
        gridBagConstraints_14.insets = new Insets(5, 0, 0, 0);
        signaturesPanel.add(reasonLabel, gridBagConstraints_14);

        reasonField.setEditable(false);
        reasonField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.reasonTextField.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_15 = new GridBagConstraints();
        gridBagConstraints_15.gridx = 1;
        gridBagConstraints_15.gridy = 3;
        gridBagConstraints_15.gridwidth = 2;
        gridBagConstraints_15.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_15.anchor = GridBagConstraints.WEST;
        gridBagConstraints_15.insets = new Insets(5, 5, 0, 0);
        signaturesPanel.add(reasonField, gridBagConstraints_15);

        dateLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.dateLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_16 = new GridBagConstraints();
        gridBagConstraints_16.gridx = 0;
        gridBagConstraints_16.gridy = 4;
        gridBagConstraints_16.anchor = GridBagConstraints.EAST;
        gridBagConstraints_16.insets = new Insets(5, 0, 0, 0);
        signaturesPanel.add(dateLabel, gridBagConstraints_16);

        dateField.setEditable(false);
        dateField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.dateTextField.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_18 = new GridBagConstraints();
        gridBagConstraints_18.gridx = 1;
        gridBagConstraints_18.gridy = 4;
        gridBagConstraints_18.gridwidth = 2;
        gridBagConstraints_18.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_18.anchor = GridBagConstraints.WEST;
        gridBagConstraints_18.insets = new Insets(5, 5, 0, 0);
        signaturesPanel.add(dateField, gridBagConstraints_18);

        certificateLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.certificateLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_17 = new GridBagConstraints();
        gridBagConstraints_17.gridx = 0;
        gridBagConstraints_17.gridy = 5;
        gridBagConstraints_17.anchor = GridBagConstraints.EAST;
        gridBagConstraints_17.insets = new Insets(5, 0, 0, 0);
        signaturesPanel.add(certificateLabel, gridBagConstraints_17);

        certificateField.setEditable(false);
        certificateField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.certificateTextField.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_19 = new GridBagConstraints();
        gridBagConstraints_19.gridx = 1;
        gridBagConstraints_19.gridy = 5;
        gridBagConstraints_19.gridwidth = 2;
        gridBagConstraints_19.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_19.anchor = GridBagConstraints.WEST;
        gridBagConstraints_19.insets = new Insets(5, 5, 0, 0);
        signaturesPanel.add(certificateField, gridBagConstraints_19);

        verificationStatusLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.verificationStatusLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_20 = new GridBagConstraints();
        gridBagConstraints_20.gridx = 0;
        gridBagConstraints_20.gridy = 6;
        gridBagConstraints_20.anchor = GridBagConstraints.EAST;
        gridBagConstraints_20.insets = new Insets(5, 0, 0, 0);
        signaturesPanel.add(verificationStatusLabel, gridBagConstraints_20);

        verificationStatusField.setEditable(false);
        verificationStatusField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.verificationStatusTextField.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_21 = new GridBagConstraints();
        gridBagConstraints_21.gridx = 1;
        gridBagConstraints_21.gridy = 6;
        gridBagConstraints_21.gridwidth = 2;
        gridBagConstraints_21.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_21.anchor = GridBagConstraints.WEST;
        gridBagConstraints_21.insets = new Insets(5, 5, 0, 0);
        signaturesPanel.add(verificationStatusField, gridBagConstraints_21);

        verificationInfoLabel.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.verificationInfoLabel.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_22 = new GridBagConstraints();
        gridBagConstraints_22.gridx = 0;
        gridBagConstraints_22.gridy = 7;
        gridBagConstraints_22.anchor = GridBagConstraints.EAST;
        gridBagConstraints_22.insets = new Insets(5, 0, 0, 0);
        signaturesPanel.add(verificationInfoLabel, gridBagConstraints_22);

        verificationDetailsField.setEditable(false);
        verificationDetailsField.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.verificationDetailsTextField.text", new Object[] {})); // NOI18N
        GridBagConstraints gridBagConstraints_23 = new GridBagConstraints();
        gridBagConstraints_23.gridx = 1;
        gridBagConstraints_23.gridy = 7;
        gridBagConstraints_23.gridwidth = 2;
        gridBagConstraints_23.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_23.anchor = GridBagConstraints.WEST;
        gridBagConstraints_23.insets = new Insets(5, 5, 0, 0);
        signaturesPanel.add(verificationDetailsField, gridBagConstraints_23);

        // The 5-pixel horizontal gap separates the two buttons: view fills the centre and export
        // sits at the line end.
        buttonPanel.setLayout(new BorderLayout(5, 0));

        viewCertificateButton.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.viewCertificateButton.text", new Object[] {})); // NOI18N
        viewCertificateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onViewCertificate(evt);
            }
        });
        buttonPanel.add(viewCertificateButton, BorderLayout.CENTER);

        exportCertificateButton.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.exportCertificateButton.text", new Object[] {})); // NOI18N
        exportCertificateButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onExportCertificate(evt);
            }
        });
        buttonPanel.add(exportCertificateButton, BorderLayout.LINE_END);

        GridBagConstraints gridBagConstraints_24 = new GridBagConstraints();
        gridBagConstraints_24.gridx = 0;
        gridBagConstraints_24.gridy = 8;
        gridBagConstraints_24.gridwidth = 3;
        // No fill with a north-east anchor keeps the button pair at its preferred size against the
        // right edge of the signatures panel.
        gridBagConstraints_24.anchor = GridBagConstraints.NORTHEAST;
        gridBagConstraints_24.insets = new Insets(10, 0, 0, 0);
        signaturesPanel.add(buttonPanel, gridBagConstraints_24);

        GridBagConstraints gridBagConstraints_25 = new GridBagConstraints();
        gridBagConstraints_25.gridx = 0;
        gridBagConstraints_25.gridy = 1;
        gridBagConstraints_25.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints_25.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_25.weightx = 1.0;
        gridBagConstraints_25.insets = new Insets(5, 5, 5, 5);
        add(signaturesPanel, gridBagConstraints_25);

        detailsButton.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.detailsButton.text", new Object[] {})); // NOI18N
        detailsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                onToggleDetails(evt);
            }
        });
        GridBagConstraints gridBagConstraints_26 = new GridBagConstraints();
        gridBagConstraints_26.gridx = 0;
        gridBagConstraints_26.gridy = 2;
        gridBagConstraints_26.anchor = GridBagConstraints.WEST;
        gridBagConstraints_26.insets = new Insets(0, 5, 5, 5);
        add(detailsButton, gridBagConstraints_26);

        verboseDetailsPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.verboseDetailsPanel.border.title", new Object[] {}))); // NOI18N
        // Minimum and preferred size are both fixed at 400 by 150, so the report keeps that size
        // in layout whether or not the dialog has spare room.
        verboseDetailsPanel.setMinimumSize(new Dimension(400, 150));
        verboseDetailsPanel.setPreferredSize(new Dimension(400, 150));
        verboseDetailsPanel.setLayout(new GridBagLayout());

        verboseDetailsArea.setFont(verboseDetailsArea.getFont());
        scrollPane.setViewportView(verboseDetailsArea);

        GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();
        gridBagConstraints_4.gridx = 0;
        gridBagConstraints_4.gridy = 0;
        gridBagConstraints_4.fill = GridBagConstraints.BOTH;
        gridBagConstraints_4.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_4.weightx = 1.0;
        gridBagConstraints_4.weighty = 1.0;
        // Fill BOTH with full weights lets the scroll pane occupy the whole report panel, so the
        // text area scrolls rather than growing the panel.
        verboseDetailsPanel.add(scrollPane, gridBagConstraints_4);

        GridBagConstraints gridBagConstraints_27 = new GridBagConstraints();
        gridBagConstraints_27.gridx = 0;
        gridBagConstraints_27.gridy = 3;
        gridBagConstraints_27.fill = GridBagConstraints.BOTH;
        gridBagConstraints_27.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints_27.weightx = 1.0;
        // The only component in the outer grid with vertical weight, so extra height added by
        // onToggleDetails goes to the report panel.
        gridBagConstraints_27.weighty = 1.0;
        gridBagConstraints_27.insets = new Insets(0, 5, 5, 5);
        add(verboseDetailsPanel, gridBagConstraints_27);
        
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Delegates to updateSignatureDetails, which reads the current combo selection itself rather
     * than anything in the event.
     */
    private void onSignatureSelected(ActionEvent evt) {//GEN-FIRST:event_onSignatureSelected
        updateSignatureDetails();
    }//GEN-LAST:event_onSignatureSelected

    /**
     * Rechecks the selection and its first certificate instead of relying on the button's enabled
     * state. The dialog is modal, so notify blocks until the user closes the certificate viewer.
     */
    private void onViewCertificate(ActionEvent evt) {//GEN-FIRST:event_onViewCertificate
        Object selected = signatureComboBox.getSelectedItem();
        if (selected != null && selected instanceof PdfSignatureInfo) {
            try {
                PdfSignatureInfo signature = (PdfSignatureInfo) selected;
                SignatureVerificationResult signatureResult = signature.getValidationResult();
                List certificates = signatureResult.getCertificates();
                if (certificates != null && !certificates.isEmpty()) { // There are some certificates in this signature
                    java.security.cert.Certificate cert = (java.security.cert.Certificate) certificates.get(0);
                    if (cert != null) {
                        // Builds the certificate viewer from the same first certificate that
                        // updateSignatureDetails showed in the certificate field.
                        CertificatePanel panel = new CertificatePanel(cert, false);
                        // The descriptor is modal, offers only the Closed option, which is also
                        // its initial value, uses default option alignment, and passes no help
                        // context and no button listener.
                        DialogDescriptor descriptor = new DialogDescriptor(
                                panel,
                                panel.getDialogTitle(),
                                true,
                                new Object[]{DialogDescriptor.CLOSED_OPTION},
                                DialogDescriptor.CLOSED_OPTION,
                                DialogDescriptor.DEFAULT_ALIGN,
                                null,
                                null,
                                false);
                        DialogDisplayer.getDefault().notify(descriptor);
                        descriptor.setHelpCtx(new HelpCtx(HELP_TOPIC_ID));
                    }
                }
            } catch (InvalidCertificateException ex) {
                // If anything in the try block raises InvalidCertificateException, no viewer opens
                // and the error is only logged at INFO, with no message shown to the user.
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
    }//GEN-LAST:event_onViewCertificate

    /**
     * Search for the cointainer Dialog if this Panel.
     * If this Panel is not inside a dialog, then return null.
     * @return The cointainer Dialog if it exists, or null if there isn't a parent Dialog for this Panel.
     */
    private Dialog findOwnerDialog() {
        // Walks up the parent chain starting from the panel itself and stops at the first Dialog
        // found. For example, a chain of panel, wrapper panels, root pane and then a dialog
        // returns that dialog; if the chain ends without one, owner becomes null and the cast
        // returns null.
        Component owner = this;
        while(owner != null) {
            if (owner instanceof Dialog) {
                break;
            }
            owner = owner.getParent();
        }
        return (Dialog) owner;
    }

    /**
     * Toggle visibility of the panel containing the detailed information of the verbose parsing detaill.
     */
    private void onToggleDetails(ActionEvent evt) {//GEN-FIRST:event_onToggleDetails
        // Find the owner dialog (if any)
        Dialog dialog = findOwnerDialog();
        // With no owning dialog the click has no effect: visibility, height and button label all
        // stay unchanged.
        if (dialog != null) {
            int height = dialog.getHeight();
            if (verboseDetailsPanel.isVisible()) {
                // Hide the verboseDetailsPanel - reduce the height
                int h = dialog.getHeight() - DETAILS_HEIGHT_DELTA;
                // Shrinks by the same fixed amount that showing adds, so a round trip restores the
                // height; for example, 600 becomes 445 when hiding and 445 returns to 600 when
                // showing again.
                dialog.setSize(dialog.getWidth(), h);
                verboseDetailsPanel.setVisible(false);
                // Restores the original label from the key used in initComponents, so the button
                // text stays in step with the hidden state.
                detailsButton.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.detailsButton.text"));
            } else {
                // Show the verboseDetailsPanel - increase the height
                int h = dialog.getHeight() + DETAILS_HEIGHT_DELTA;
                // The window height grows before the panel becomes visible, so the next layout has
                // room for the report's fixed 150-pixel preferred height.
                dialog.setSize(dialog.getWidth(), h);
                verboseDetailsPanel.setVisible(true);
                // The textLess key marks the expanded state, and the next click takes the hide
                // branch.
                detailsButton.setText(NbBundle.getMessage(VerifyPDFPanel.class, "VerifyPDFPanel.detailsButton.textLess"));
            }
        }
    }//GEN-LAST:event_onToggleDetails

    /**
     * Exports the first certificate of the selected signature. It casts that certificate to
     * X509Certificate, so a certificate of another type throws ClassCastException; a missing
     * selection, empty list or null first element does nothing.
     */
    private void onExportCertificate(ActionEvent evt) {//GEN-FIRST:event_onExportCertificate
        Object selected = signatureComboBox.getSelectedItem();
        if (selected != null && selected instanceof PdfSignatureInfo) {
            PdfSignatureInfo signature = (PdfSignatureInfo) selected;
            SignatureVerificationResult signatureResult = signature.getValidationResult();
            List certificates = signatureResult.getCertificates();
            if (certificates != null && !certificates.isEmpty()) { // There are some certificates in this signature
                Certificate cert = (java.security.cert.Certificate) certificates.get(0);
                if (cert != null) {
                    // The actual export is handed entirely to CertificateExporter, and no
                    // exception is caught around the call here.
                    CertificateExporter.exportCertificateToFile((X509Certificate)cert);
                }
            }
        }
    }//GEN-LAST:event_onExportCertificate

}
