/*
 * Builds a tabbed, read-only view of a single X.509 certificate, given directly or loaded as the
 * first certificate of a file. Construction runs in a fixed order: the type check and cast, then
 * initComponents to place the toolbar and tab pane, then populate to fill the General, Extensions
 * and PEM tabs and either an ASN.1 tab or an ASN.1 toolbar button. Populate wraps the certificate
 * in a Bouncy Castle holder for the subject, issuer and extensions; if encoding fails those parts
 * are left out. The display name comes from the file when there is one, otherwise from the
 * certificate, falling back to the dialog title.
 */
package ro.soldetix.cm.certificate;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

import ro.soldetix.cert.extension.CrlUtils;
import ro.soldetix.cert.extension.ExtensionValue;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.cm.certUtil.DNDetailsPanel;
import ro.soldetix.cm.certUtil.Utils;
import ro.soldetix.cm.certificate.actions.GetRevocationStatusAction;
import ro.soldetix.cm.certificate.actions.ViewAssociatedCRLAction;
import ro.soldetix.cm.certificate.crl.Asn1DisplayPanel;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.InformationDialog;
import ro.soldetix.guiutil.SplitChildPanel;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.security.keys.PublicKeys;

/**
 * Read-only view of one X.509 certificate: general fields and fingerprints, subject and issuer,
 * extensions, PEM and ASN.1, with a toolbar for its CRL and its revocation status.
 */
public class CertificatePanel extends SplitChildPanel {

    private static final Logger logger = Logger.getLogger(CertificatePanel.class.getName());

    /** The help ID of the ASN.1 dialog, the same as the private key view's. */
    private static final String ASN1_HELP_ID = "ro.soldetix.cm.certificate.asn";

    /**
     * The certificate shown by every tab and handed to the toolbar actions; fixed once the
     * constructor has checked and cast it.
     */
    private final X509Certificate certificate;
    /**
     * Set only by the file constructor after the delegated constructor returns, so it is still
     * null while populate runs.
     */
    private File file;
    private final JToolBar toolBar = new JToolBar();
    private final JTabbedPane tabbedPane = new JTabbedPane();
    private final JPanel generalPanel = new JPanel(new GridBagLayout());

    /**
     * @param showASN1Dump true shows the ASN.1 dump in a tab, false through a toolbar button
     * @throws InvalidCertificateException if the certificate is not an X.509 one
     */
    public CertificatePanel(Certificate certificate, boolean showASN1Dump) throws InvalidCertificateException {
        // The instanceof check also rejects null; the message then ends in "null" because getType
        // is not called.
        if (!(certificate instanceof X509Certificate)) {
            throw new InvalidCertificateException(ro.soldetix.crypto.certificates.CertificateUtils.unsupportedCertTypeMessage
                    + (certificate == null ? null : certificate.getType()));
        }
        this.certificate = (X509Certificate) certificate;
        // initComponents must run before populate: populate adds tabs to the pane and may append
        // the ASN.1 button to the toolbar that initComponents has already placed.
        initComponents();
        populate(showASN1Dump);
    }

    /**
     * Shows the first certificate of a certificate or chain file (DER, PEM, PKCS#7, PkiPath).
     */
    public CertificatePanel(File file, boolean showASN1Dump)
            throws FileNotFoundException, IOException, InvalidCertificateException, CertificateException {
        // The file is loaded inside the delegated constructor call; the field and tooltip are set
        // only after the panel is fully built.
        this(loadCertificate(file), showASN1Dump);
        this.file = file;
        setToolTipText(file.getAbsolutePath());
    }

    private static X509Certificate loadCertificate(File file) throws FileNotFoundException, IOException, CertificateException {
        X509Certificate[] certificates = ro.soldetix.crypto.certificates.CertificateUtils.loadCertificates(file.getPath());
        // An empty result becomes a CertificateException so the constructor never receives null;
        // any further certificates in a chain file are ignored.
        if (certificates.length == 0) {
            throw new CertificateException("Could not load certificate(s) from specified file.");
        }
        return certificates[0];
    }

    /**
     * @return the file the certificate was read from, null when it was given as a certificate
     */
    public File getFile() {
        return file;
    }

    public String getDialogTitle() {
        return NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.dialogTitle");
    }

    /**
     * @return the file name, or the subject's common name for a certificate not read from a file
     */
    @Override
    public String getDisplayName() {
        if (file != null) {
            return file.getName();
        }
        try {
            return CertificateUtils.getDisplayName(certificate);
        } catch (MissingParameterException ex) {
            return getDialogTitle();
        }
    }

    private void populate(boolean showASN1Dump) throws InvalidCertificateException {
        // Stays null if the certificate cannot be encoded; the subject, issuer and extensions are
        // then left out while the plain fields still show.
        JcaX509CertificateHolder holder = null;
        try {
            holder = new JcaX509CertificateHolder(certificate);
        } catch (CertificateEncodingException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        // Grid row counter of the general panel, advanced once per row: with no failures, the
        // version takes row 0, the SHA-1 fingerprint row 8, the subject 9, the issuer 10 and the
        // filler 11.
        int row = 0;
        addField(row++, "CertificatePanel.version", ro.soldetix.crypto.certificates.CertificateUtils.getVersion2(certificate));
        addField(row++, "CertificatePanel.serialNumber", ro.soldetix.crypto.certificates.CertificateUtils.getSerialNumber2(certificate, true));
        addField(row++, "CertificatePanel.notBefore", ro.soldetix.crypto.certificates.CertificateUtils.getNotBeforeFormatted(certificate, CertificateUtils.DATE_FORMAT));
        addField(row++, "CertificatePanel.notAfter", ro.soldetix.crypto.certificates.CertificateUtils.getNotAfterFormatted(certificate, CertificateUtils.DATE_FORMAT));
        addField(row++, "CertificatePanel.signatureAlgorithm", ro.soldetix.crypto.certificates.CertificateUtils.getSigAlgName2(certificate));
        addField(row++, "CertificatePanel.publicKeyAlgorithm", certificate.getPublicKey().getAlgorithm());
        int keySize = PublicKeys.getKeySize(certificate.getPublicKey());
        // An unknown key size is shown as an empty field rather than as the sentinel number.
        addField(row++, "CertificatePanel.keySize", keySize == PublicKeys.UNKNOWN_SIZE ? "" : String.valueOf(keySize));
        // Both fingerprints share one try, so an MD5 failure skips the SHA-1 row too; row was
        // already advanced for MD5, leaving an empty grid row, which GridBagLayout gives no
        // height.
        try {
            addField(row++, "CertificatePanel.md5Fingerprint", ro.soldetix.crypto.certificates.CertificateUtils.getMd5Fingerprint(certificate));
            addField(row++, "CertificatePanel.sha1Fingerprint", ro.soldetix.crypto.certificates.CertificateUtils.getSha1Fingerprint(certificate));
        } catch (CertificateEncodingException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        if (holder != null) {
            generalPanel.add(new DNDetailsPanel(holder.getSubject(), NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.subject")),
                    new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                            new Insets(5, 5, 5, 5), 0, 0));
            generalPanel.add(new DNDetailsPanel(holder.getIssuer(), NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.issuer")),
                    new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                            new Insets(5, 5, 5, 5), 0, 0));
        }
        // keeps the rows at the top
        generalPanel.add(new JPanel(), new GridBagConstraints(0, row, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Wrapped in a scroll pane so every field row and both name panels stay reachable when the
        // window is shorter than they are.
        tabbedPane.addTab(NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.generalTab"), new JScrollPane(generalPanel));

        CertificateExtensionsPanel extensionsPanel = null;
        if (holder != null) {
            // getExtensionsPanel returns null for an empty list, so a certificate without
            // extensions, like one whose holder failed, gets a plain label tab below.
            extensionsPanel = Utils.getExtensionsPanel(getExtensions(holder), false);
        }
        if (extensionsPanel != null) {
            tabbedPane.addTab(NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.extensionsTab"), extensionsPanel);
        } else {
            tabbedPane.addTab(NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.extensionsTab"),
                    new JLabel(NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.noExtensions")));
        }

        String pem;
        try {
            // If PEM encoding fails, the tab shows the not-available text rather than being left
            // out.
            pem = ro.soldetix.crypto.certificates.CertificateUtils.toPem(certificate);
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            pem = NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.contentNotAvailable");
        }
        JTextArea pemArea = new JTextArea(pem);
        pemArea.setEditable(false);
        // A monospaced font at the area's default size keeps the base64 lines aligned; the caret
        // is then set to 0 so the view opens at the header.
        pemArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, pemArea.getFont().getSize()));
        pemArea.setCaretPosition(0);
        tabbedPane.addTab(NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.pemTab"), new JScrollPane(pemArea));

        // as in the private key view, the dump is shown only with the ASN.1 view licence
        if (showASN1Dump) {
            // The licence is checked once, when the tab is built; without the feature the tab
            // holds the not-available text instead of the dump.
            tabbedPane.addTab(NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.asn1Tab"), new Asn1DisplayPanel(
                    LicenseFeatureLookup.findFeature(Operation.VIEW_ASN.getCode()) != null ? getAsn1Dump() : getFeatureNotAvailableText()));
        } else {
            toolBar.add(new AbstractAction(NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.asn1Button.text")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Here the licence is checked on each click, so the outcome follows the
                    // licence state at that moment, not at construction.
                    if (LicenseFeatureLookup.findFeature(Operation.VIEW_ASN.getCode()) != null) {
                        new InformationDialog(NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.asn1DialogTitle"), getAsn1Dump(),
                                ASN1_HELP_ID).showDialog();
                    } else {
                        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(getFeatureNotAvailableText()));
                    }
                }
            });
        }
    }

    private static String getFeatureNotAvailableText() {
        // Read from the licence module's bundle by its bundle name, not relative to this class, so
        // the text matches the one used elsewhere for the same feature.
        return NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable");
    }

    /**
     * Encoding and I/O failures are both logged and give the same not-available text, so callers
     * always get a string to display.
     */
    private String getAsn1Dump() {
        try {
            return ro.soldetix.crypto.certificates.CertificateUtils.dumpCertificate(certificate);
        } catch (CertificateEncodingException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return NbBundle.getMessage(CertificatePanel.class, "CertificatePanel.contentNotAvailable");
    }

    /**
     * The certificate's extensions in their order, each with the display value that fits its OID.
     */
    private static List<ExtensionValue> getExtensions(JcaX509CertificateHolder holder) {
        List<ExtensionValue> extensions = new ArrayList<ExtensionValue>();
        // getExtensionOIDs yields untyped objects, each cast to an OID; the dotted string form of
        // the OID is passed along with the extension.
        for (Object oid : holder.getExtensionOIDs()) {
            extensions.add(CrlUtils.createValue(holder.getExtension((ASN1ObjectIdentifier) oid), ((ASN1ObjectIdentifier) oid).getId()));
        }
        return extensions;
    }

    /**
     * Adds one label/value pair on the given grid row: the label in column 0 with no stretch, and
     * a read-only field in column 1 that takes all extra width.
     */
    private void addField(int row, String labelKey, String value) {
        generalPanel.add(new JLabel(NbBundle.getMessage(CertificatePanel.class, labelKey)), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));
        JTextField field = new JTextField(value);
        field.setEditable(false);
        // Caret at 0 so long values such as fingerprints show their start rather than their end.
        field.setCaretPosition(0);
        generalPanel.add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(5, 0, 5, 5), 0, 0));
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        setPreferredSize(new Dimension(600, 450));

        toolBar.setFloatable(false);
        toolBar.setRollover(true);
        // Both actions receive the certificate now, before populate runs; they come before the
        // ASN.1 button that populate may append later.
        toolBar.add(new ViewAssociatedCRLAction(certificate));
        toolBar.add(new GetRevocationStatusAction(certificate));
        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Row 1 takes all extra space (weight 1.0) while the toolbar row keeps its own height.
        add(tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(5, 5, 5, 5), 0, 0));
    }
}
