/*
 * Builds a read-only Swing panel that shows the outcome of verifying a signed JAR from a
 * SignatureVerificationResult. The constructor first lays out the widget tree in initComponents
 * and then fills it: a localized status line, the report text, one list entry per signer
 * certificate and one formatted paragraph per issue. Certificates are wrapped in CertificateEntry
 * objects, so the list shows a display name while the View button, the Export button and a double
 * click still reach the Certificate itself. Both text areas are filled through appendText, which
 * keeps the last line in view. getDialogTitle supplies a localized title for a dialog hosting the
 * panel.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.text.BadLocationException;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.util.NbBundle;

import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.csr.JarVerificationIssue;
import ro.soldetix.cm.certUtil.CertificateExporter;
import ro.soldetix.cm.certificate.CertificatePanel;

/**
 * This component displays the result of a JAR
 * verification operation.
 *
 */
public class VerificationResults extends JPanel {

    /**
     * Shared by the outer class and CertificateEntry; a failure to build a display name or to open
     * a certificate is logged at INFO and otherwise ignored.
     */
    private static final Logger logger = Logger.getLogger(VerificationResults.class.getName());
    private JPanel certificateButtonPanel;
    /**
     * Holds CertificateEntry items only; viewCertificate and exportCertificate check the selected
     * value's type before casting it.
     */
    private JList certificateList;
    private JPanel certificatesPanel;
    private JTextArea warningsArea;
    private JButton exportButton;
    private JPanel detailsPanel;
    private JPanel mainPanel;
    private JScrollPane warningsScrollPane;
    private JScrollPane certificatesScrollPane;
    private JScrollPane signatureScrollPane;
    private JPanel signatureDetailsPanel;
    private JPanel statusPanel;
    /**
     * Read-only; it starts with a localized placeholder from initComponents, which the constructor
     * replaces only when a result is supplied.
     */
    private JTextField statusTextField;
    private JPanel statusFieldPanel;
    private JTextArea signatureDetailsArea;
    private JButton viewCertificateButton;
    /**
     * Hidden by the constructor when there are no issues or the status is not verified; the
     * certificates column then takes the whole width of detailsPanel.
     */
    private JPanel warningsPanel;

    /**
     * Accepts null: the panel then stays as laid out, with the placeholder status, empty text
     * areas, an empty list and enabled buttons. A non-null result must return a non-null issue
     * list, since isEmpty and iterator are called on it unchecked.
     */
    public VerificationResults(SignatureVerificationResult validationResult) {
        // Must run first: every widget field is created there, and everything below dereferences
        // them.
        initComponents();

        // set the model for the certificates list
        DefaultListModel model = new DefaultListModel();
        // The same model is filled further down; the list shows each element through its toString.
        certificateList.setModel(model);

        // update the dialog with the values from the validation result
        if (validationResult != null) {

            // status of the validation process
            SignatureVerificationResult.SignatureStatus status = validationResult.getStatus();

            // certificates
            List certs = validationResult.getCertificates();

            // warnings
            List warnings = validationResult.getIssues();

            // Issues are shown only when the list is non-empty and status.isVerified() is true;
            // they are still appended below into the area even when it is hidden.
            if (warnings.isEmpty() || !status.isVerified()) {
                warningsPanel.setVisible(false);
            }

            String strStatus = "";
            // Maps each status to a localized message; a status without a case leaves strStatus
            // empty, so only the bracketed detail, if any, is shown.
            switch (status) {
                case NOT_SIGNED:
                    strStatus = NbBundle.getMessage(VerificationResults.class, "VerificationResults.statusLabel.fileNotSigned.text");
                    break;
                case NOT_VERIFIED:
                    strStatus = NbBundle.getMessage(VerificationResults.class, "VerificationResults.statusLabel.signatureNotVerified.text");
                    break;
                case VERIFIED_CERTS_NOT_TRUSTED:
                    strStatus = NbBundle.getMessage(VerificationResults.class, "VerificationResults.statusLabel.verifiedNoTrustedCerts.text");
                    break;
                case VERIFIED_CERTS_TRUSTED:
                    strStatus = NbBundle.getMessage(VerificationResults.class, "VerificationResults.statusLabel.verifiedTrustedCerts.text");
                    break;
            }


            // if the status has additional info append it between brackets
            String statusDetail = validationResult.getStatusDetail();
            // Example: status message M with detail "x" yields "M [x]"; a null or empty detail
            // yields M alone.
            if (statusDetail != null && statusDetail.length() > 0) {
                statusDetail = " [" + statusDetail + "]";
                statusTextField.setText(strStatus + statusDetail);
            } else {
                statusTextField.setText(strStatus);
            }

            // extract signature details if present
            String sigDetails = validationResult.getReport();
            if (sigDetails != null && sigDetails.length() > 0) {
                // appendText rather than setText, so the caret moves to the last line and the
                // scroll pane shows the end of the report.
                appendText(signatureDetailsArea, sigDetails);
            }

            // format certificates for the List
            if (certs != null && !certs.isEmpty()) {
                // Raw List: each element is cast to Certificate, so the result must hold
                // Certificate objects only, or a ClassCastException ends construction.
                for (Iterator iter = certs.iterator(); iter.hasNext();) {
                    Certificate certificate = (Certificate) iter.next();
                    // The entry keeps the Certificate for the buttons and computes its display
                    // name once, here.
                    CertificateEntry entry = new CertificateEntry(certificate);
                    model.addElement(entry);
                }
            } else {
                // no certificates were found in the result
                viewCertificateButton.setEnabled(false);
                // With no certificates both buttons are disabled, as there is nothing to select;
                // with a non-empty list they stay enabled before any selection, and their handlers
                // then do nothing.
                exportButton.setEnabled(false);
            }

            // format warnings for the text area
            for (Iterator iter = warnings.iterator(); iter.hasNext();) {
                // Each issue becomes its own paragraph, appended in list order; formatJarWarning
                // ends every paragraph with a blank line to separate it from the next.
                JarVerificationIssue warning = (JarVerificationIssue) iter.next();
                List entries = warning.getEntries();
                appendText(warningsArea, formatJarWarning(warning.getIssueType(), entries));
            }
        }
    }

    /**
     * Formats a JAR entry warning for display.
     */
    private String formatJarWarning(JarVerificationIssue.IssueType warningType, List warningEntries) {
        // Built as a header line, a newline, a type-specific line that receives the joined entries
        // as its {0} argument, then two newlines.
        String message = null;

        // create one string with all entries delimited by a coma
        Iterator iter = warningEntries.iterator();
        // Requires at least one entry: with none, entries stays empty, lastIndexOf returns -1 and
        // substring throws StringIndexOutOfBoundsException.
        String entries = "";
        while (iter.hasNext()) {
            // Entries are cast to String, so the issue's entry list must hold strings only.
            String entry = (String) iter.next();
            // Example: entries ["a.class", "b.class"] build "a.class, b.class, "; cutting at the
            // last comma gives "a.class, b.class". An entry that contains a comma is kept whole,
            // since the trailing separator is always the last comma.
            entries += entry + ", ";

        }

        // trim the ", " out of the entries
        String entry = entries.substring(0, entries.lastIndexOf(","));

        // The header is the same for every issue type; only the line after it depends on
        // warningType.
        message = NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.warnings.JAREntryWarning");
        message += "\n";

        // An issue type without a case here yields only the header line and the trailing blank
        // line.
        switch (warningType) {
            case JAR_ENTRY_NOT_IN_MANIFEST:
                message += NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.warnings.jarEntryNotInManifest", entry);
                break;
            case JAR_ENTRY_NOT_SIGNED:
                message += NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.warnings.jarEntryNotSigned", entry);
                break;
            case CERTIFICATE_NOT_IN_KEYSTORE:
                message += NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.warnings.certificateNotInKeystore", entry);
                break;
            case CERTIFICATE_BAD_USAGE:
                message += NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.warnings.certificateBadUsage", entry);
                break;
            case CERTIFICATE_PERIOD_INVALID:
                message += NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.warnings.certificatePeriodInvalid", entry);
                break;
            case CERTIFICATE_NOT_SUPPORTED:
                message += NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.warnings.certificateNotSupported", entry);
                break;
        }

        // The blank line separates this paragraph from the next one appended to the warnings area.
        message += "\n\n";

        return message;
    }

    /**
     * Appends text to the TextArea and scrolls it to display the last line.
     *
     * @param area The text area to append the text to
     * @param text The text to append
     */
    private void appendText(JTextArea area, String text) {
        area.append(text);
        // getLineCount is at least 1, so lines is the zero-based index of the last line, for
        // example 4 for text spanning five lines; when the text ends with a newline, as warning
        // paragraphs do, that last line is the empty one after it.
        int lines = area.getLineCount() - 1;
        int start = 0;
        try {
            start = area.getLineStartOffset(lines);
            // Moving the caret to the start of the last line is what scrolls the enclosing scroll
            // pane down to it.
            area.setCaretPosition(start);
        } catch (BadLocationException e) {
        }
    }

    /**
     * Returnează titlul dialogului.
     * 
     * @return Titlul
     */
    public String getDialogTitle() {
        // The panel sets no title itself; this gives a host dialog a localized one from the same
        // bundle as the labels.
        return NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.title");
    }

    /**
     * Entry in the certificate list.
     * It contains the certificate and the string used when 
     * displaying in the list.
     *
     */
    private class CertificateEntry {

        private Certificate certificate;
        private String name;

        public CertificateEntry(Certificate cert) {
            this.certificate = cert;

            // If getDisplayName throws MissingParameterException, the error is logged and name
            // stays null, so toString returns null for this entry.
            try {
                name = CertificateUtils.getDisplayName(certificate);
            } catch (MissingParameterException e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }

        public Certificate getCertificate() {
            return certificate;
        }

        @Override
        public String toString() {
            // The JList shows this string for the entry.
            return name;
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Builds two rows in mainPanel: row 0 holds the status field above the signature report,
        // row 1 holds the certificate column beside the warnings column; mainPanel then fills the
        // CENTER of this panel.
        mainPanel = new JPanel();
        statusPanel = new JPanel();
        statusFieldPanel = new JPanel();
        statusTextField = new JTextField();
        signatureDetailsPanel = new JPanel();
        signatureScrollPane = new JScrollPane();
        signatureDetailsArea = new JTextArea();
        detailsPanel = new JPanel();
        certificatesPanel = new JPanel();
        certificatesScrollPane = new JScrollPane();
        certificateList = new JList();
        certificateButtonPanel = new JPanel();
        viewCertificateButton = new JButton();
        exportButton = new JButton();
        warningsPanel = new JPanel();
        warningsScrollPane = new JScrollPane();
        warningsArea = new JTextArea();

        //======== this ========
        setLayout(new BorderLayout());

        //======== mainPanel ========
        {
            mainPanel.setLayout(new GridBagLayout());

            //======== statusPanel ========
            {
                statusPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.statusPanel.title")));
                statusPanel.setLayout(new GridBagLayout());

                //======== statusFieldPanel ========
                {
                    statusFieldPanel.setLayout(new GridBagLayout());

                    //---- statusTextField ----
                    statusTextField.setEditable(false);
                    // Placeholder text; the constructor overwrites it whenever a result is given.
                    statusTextField.setText(NbBundle.getMessage(VerificationResults.class, "VerificationResults.statusTextField.text"));
                    GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
                    gridBagConstraints6.gridx = 0;
                    gridBagConstraints6.gridy = 0;
                    gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
                    gridBagConstraints6.anchor = GridBagConstraints.WEST;
                    gridBagConstraints6.weightx = 1.0;
                    statusFieldPanel.add(statusTextField, gridBagConstraints6);
                }
                GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
                gridBagConstraints5.gridx = 0;
                gridBagConstraints5.gridy = 0;
                gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
                gridBagConstraints5.weightx = 1.0;
                statusPanel.add(statusFieldPanel, gridBagConstraints5);

                //======== signatureDetailsPanel ========
                {
                    signatureDetailsPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(VerificationResults.class, "VerificationResults.signatureDetailsPanel.title")));
                    // Fixed at 182x96 for minimum and preferred size; its constraints below give
                    // weightx 1.0 and no weighty, so it widens with the panel but does not grow
                    // taller.
                    signatureDetailsPanel.setMinimumSize(new Dimension(182, 96));
                    signatureDetailsPanel.setPreferredSize(new Dimension(182, 96));
                    signatureDetailsPanel.setLayout(new GridBagLayout());

                    //---- signatureDetailsArea ----
                    signatureDetailsArea.setColumns(20);
                    signatureDetailsArea.setEditable(false);
                    signatureDetailsArea.setRows(3);
                    signatureScrollPane.setViewportView(signatureDetailsArea);
                    GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
                    gridBagConstraints7.gridx = 0;
                    gridBagConstraints7.gridy = 1;
                    gridBagConstraints7.fill = GridBagConstraints.BOTH;
                    gridBagConstraints7.anchor = GridBagConstraints.NORTHWEST;
                    gridBagConstraints7.weightx = 1.0;
                    gridBagConstraints7.weighty = 1.0;
                    signatureDetailsPanel.add(signatureScrollPane, gridBagConstraints7);
                }
                GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
                gridBagConstraints4.gridx = 0;
                gridBagConstraints4.gridy = 1;
                gridBagConstraints4.fill = GridBagConstraints.BOTH;
                gridBagConstraints4.anchor = GridBagConstraints.NORTHWEST;
                gridBagConstraints4.weightx = 1.0;
                // Five pixels above and below keep the report box apart from the status field and
                // from the row below.
                gridBagConstraints4.insets = new Insets(5, 0, 5, 0);
                statusPanel.add(signatureDetailsPanel, gridBagConstraints4);
            }
            GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
            gridBagConstraints3.gridx = 0;
            gridBagConstraints3.gridy = 0;
            gridBagConstraints3.fill = GridBagConstraints.BOTH;
            gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints3.weightx = 1.0;
            mainPanel.add(statusPanel, gridBagConstraints3);

            //======== detailsPanel ========
            {
                detailsPanel.setLayout(new GridBagLayout());

                //======== certificatesPanel ========
                {
                    certificatesPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.certificatesPanel.title")));
                    certificatesPanel.setLayout(new GridBagLayout());

                    //======== certificatesScrollPane ========
                    {
                        certificatesScrollPane.setMinimumSize(new Dimension(240, 130));
                        certificatesScrollPane.setPreferredSize(new Dimension(240, 130));

                        //---- certificateList ----
                        certificateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                        // A double click opens the same viewer as the View button; see
                        // onCertificateListClicked.
                        certificateList.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent e) {
                                onCertificateListClicked(e);
                            }
                        });
                        certificatesScrollPane.setViewportView(certificateList);
                    }
                    GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
                    gridBagConstraints10.gridx = 0;
                    gridBagConstraints10.gridy = 0;
                    gridBagConstraints10.fill = GridBagConstraints.BOTH;
                    gridBagConstraints10.anchor = GridBagConstraints.NORTHWEST;
                    gridBagConstraints10.weightx = 1.0;
                    gridBagConstraints10.weighty = 1.0;
                    gridBagConstraints10.insets = new Insets(0, 0, 5, 0);
                    certificatesPanel.add(certificatesScrollPane, gridBagConstraints10);

                    //======== certificateButtonPanel ========
                    {
                        certificateButtonPanel.setLayout(new GridBagLayout());

                        //---- viewCertificateButton ----
                        viewCertificateButton.setText(NbBundle.getMessage(VerificationResults.class, "VerificationResults.viewCertificateButton.text"));
                        viewCertificateButton.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                viewCertificate(e);
                            }
                        });
                        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
                        gridBagConstraints11.gridx = 0;
                        gridBagConstraints11.gridy = 0;
                        gridBagConstraints11.anchor = GridBagConstraints.WEST;
                        gridBagConstraints11.insets = new Insets(0, 0, 0, 5);
                        certificateButtonPanel.add(viewCertificateButton, gridBagConstraints11);

                        //---- exportButton ----
                        exportButton.setText(NbBundle.getMessage(VerificationResults.class, "VerificationResults.exportCertificateButton.text", new Object[0]));
                        exportButton.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                exportCertificate(e);
                            }
                        });
                        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
                        gridBagConstraints12.gridx = 1;
                        gridBagConstraints12.gridy = 0;
                        gridBagConstraints12.anchor = GridBagConstraints.EAST;
                        gridBagConstraints12.insets = new Insets(0, 5, 0, 0);
                        certificateButtonPanel.add(exportButton, gridBagConstraints12);
                    }
                    GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
                    gridBagConstraints8.gridx = 0;
                    gridBagConstraints8.gridy = 1;
                    gridBagConstraints8.fill = GridBagConstraints.BOTH;
                    gridBagConstraints8.anchor = GridBagConstraints.EAST;
                    gridBagConstraints8.weightx = 1.0;
                    certificatesPanel.add(certificateButtonPanel, gridBagConstraints8);
                }
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.gridx = 0;
                gridBagConstraints2.gridy = 0;
                gridBagConstraints2.fill = GridBagConstraints.BOTH;
                // With weightx 0.1 here and 0.9 for the warnings column, extra width is split one
                // part to nine and both columns take all extra height; when warningsPanel is
                // hidden, this column alone gets the extra width.
                gridBagConstraints2.weightx = 0.1;
                gridBagConstraints2.weighty = 1.0;
                detailsPanel.add(certificatesPanel, gridBagConstraints2);

                //======== warningsPanel ========
                {
                    warningsPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(VerificationResults.class, "VerifyJARResults.warningsPanel.title")));
                    // At 500x300 against 240x130 for the certificate list, the warnings column is
                    // the widest part of the default layout.
                    warningsPanel.setMinimumSize(new Dimension(500, 300));
                    warningsPanel.setPreferredSize(new Dimension(500, 300));
                    warningsPanel.setLayout(new BorderLayout());

                    //======== warningsScrollPane ========
                    {

                        //---- warningsArea ----
                        warningsArea.setColumns(20);
                        warningsArea.setEditable(false);
                        // Wrapping at word boundaries keeps long comma-separated entry lists
                        // readable without horizontal scrolling.
                        warningsArea.setLineWrap(true);
                        warningsArea.setRows(5);
                        warningsArea.setWrapStyleWord(true);
                        warningsScrollPane.setViewportView(warningsArea);
                    }
                    warningsPanel.add(warningsScrollPane, BorderLayout.CENTER);
                }
                GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
                gridBagConstraints9.gridx = 1;
                gridBagConstraints9.gridy = 0;
                gridBagConstraints9.fill = GridBagConstraints.BOTH;
                gridBagConstraints9.anchor = GridBagConstraints.NORTHWEST;
                gridBagConstraints9.weightx = 0.9;
                gridBagConstraints9.weighty = 1.0;
                detailsPanel.add(warningsPanel, gridBagConstraints9);
            }
            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 0;
            gridBagConstraints1.gridy = 1;
            gridBagConstraints1.fill = GridBagConstraints.BOTH;
            gridBagConstraints1.weightx = 1.0;
            gridBagConstraints1.weighty = 1.0;
            mainPanel.add(detailsPanel, gridBagConstraints1);
        }
        add(mainPanel, BorderLayout.CENTER);
    }

    /**
     * Allows to view the detailed content of a certificate.
     */
    private void viewCertificate(ActionEvent evt) {
        // Works only from the list selection, so evt is ignored and may be null, as it is from a
        // double click.
        Object selection =  certificateList.getSelectedValue();

        // Nothing happens when no entry is selected.
        if (selection != null && selection instanceof CertificateEntry) {
            try {
                Certificate cert = ((CertificateEntry)selection).getCertificate();
                CertificatePanel certPanel = new CertificatePanel(cert, false);
                // A modal dialog whose only option is Closed, which is also its default; no help
                // context or button listener is given.
                DialogDescriptor dd = new DialogDescriptor(certPanel,
                        certPanel.getDialogTitle(),
                        true,
                        new Object[]{DialogDescriptor.CLOSED_OPTION},
                        DialogDescriptor.CLOSED_OPTION,
                        0,
                        null, null, false);

                // Blocks until the user closes the modal dialog.
                DialogDisplayer.getDefault().notify(dd);
            } catch (InvalidCertificateException e) {
                // If building the CertificatePanel or its title throws
                // InvalidCertificateException, the error is only logged and no dialog appears.
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * Called when the user does a double click on one of
     * the element in the certificate list.
     */
    private void onCertificateListClicked(MouseEvent e) {
        // JList selects an item on press, so by the second click of a double click the item under
        // the pointer is already selected and viewCertificate opens it.
        if (e.getClickCount() == 2) {
           viewCertificate(null);
        }
    }

    /**
     * Exports the selected certificate to a file.
     */
    private void exportCertificate(ActionEvent evt) {
        Object selection =  certificateList.getSelectedValue();

        if (selection != null && selection instanceof CertificateEntry) {
            Certificate cert = ((CertificateEntry)selection).getCertificate();

            // getCertificate returns null only if the result's list held a null element.
            if (cert != null) {
                // The cast assumes an X.509 certificate; any other Certificate type throws
                // ClassCastException here.
                CertificateExporter.exportCertificateToFile((X509Certificate)cert);
            }
        }
    }
}
