/*
 * Builds a read-only form for one certificate signing request file. The constructor takes the
 * subject and public key from CsrProcessor's parse. Then showSignature reads the file again to
 * tell PEM-encoded PKCS#10 from SPKAC and to get the signature algorithm, the verification result
 * and an ASN.1 dump. Every step appends rows to contentPanel through the shared row counter, so
 * rows appear in call order, and a last filler row keeps them at the top.
 */
package ro.soldetix.cm.certificate.csr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.openide.util.NbBundle;

import ro.soldetix.certrequest.CertRequestInfo;
import ro.soldetix.certrequest.NetscapeRequestReader;
import ro.soldetix.cm.certUtil.DNDetailsPanel;
import ro.soldetix.cm.certificate.crl.Asn1DisplayPanel;
import ro.soldetix.csr.CsrProcessor;
import ro.soldetix.guiutil.SplitChildPanel;
import ro.soldetix.security.keys.PublicKeys;
import ro.soldetix.signing.error.ManifestIOException;
import ro.soldetix.signing.error.SignatureGenerationException;
import ro.soldetix.signing.error.SigningConfigurationException;

/**
 * Read-only view of a certificate signing request file, PKCS#10 (PEM) or SPKAC: the subject, the
 * public key, the signature and the ASN.1 structure.
 */
public class CsrPanel extends SplitChildPanel {

    private static final Logger logger = Logger.getLogger(CsrPanel.class.getName());

    private final File file;
    private final JPanel contentPanel = new JPanel(new GridBagLayout());
    /**
     * Next free GridBag row of contentPanel; every add that takes a row must post-increment it, or
     * two components would land in the same cell.
     */
    private int row = 0;

    /**
     * @throws ManifestIOException if the file holds no CSR of a known type
     * @throws IOException if the file cannot be read
     */
    public CsrPanel(File file) throws ManifestIOException, IOException {
        this.file = file;
        // Parsing comes before any component is built, so a file that is no known CSR fails the
        // constructor with nothing added to the panel.
        CertRequestInfo request = CsrProcessor.parseCsr(file);
        initComponents();
        setToolTipText(file.getAbsolutePath());

        // The subject takes row 0 across both columns, above the label and value columns that
        // addField fills.
        contentPanel.add(new DNDetailsPanel(request.getSubject(), NbBundle.getMessage(CsrPanel.class, "CsrPanel.subject")),
                new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(5, 5, 5, 5), 0, 0));
        showPublicKey(request.getSubjectPublicKeyInfo());
        showSignature();
        // keeps the rows at the top
        contentPanel.add(new JPanel(), new GridBagConstraints(0, row, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    public File getFile() {
        return file;
    }

    @Override
    public String getDisplayName() {
        return file.getName();
    }

    private void showPublicKey(SubjectPublicKeyInfo keyInfo) {
        String algorithmOid = keyInfo.getAlgorithmId().getAlgorithm().getId();
        String algorithm = algorithmOid;
        // Stays empty when the key cannot be rebuilt or its size is unknown, so the key size field
        // then shows nothing.
        String keySize = "";
        try {
            // The OID string serves as the KeyFactory algorithm name, and the DER form of
            // SubjectPublicKeyInfo is the encoding X509EncodedKeySpec takes. On success the key's
            // own algorithm name replaces the OID.
            PublicKey key = KeyFactory.getInstance(algorithmOid).generatePublic(new X509EncodedKeySpec(keyInfo.getDEREncoded()));
            algorithm = key.getAlgorithm();
            int size = PublicKeys.getKeySize(key);
            if (size != PublicKeys.UNKNOWN_SIZE) {
                keySize = String.valueOf(size);
            }
        } catch (GeneralSecurityException ex) {
            // an algorithm no provider knows: its OID is shown
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        addField("CsrPanel.publicKeyAlgorithm", algorithm);
        addField("CsrPanel.keySize", keySize);
    }

    /**
     * Reads the request's signature: a PEM file holds a PKCS#10 request, any other an SPKAC one,
     * whose signature the reader has already checked.
     */
    private void showSignature() throws IOException {
        String type;
        AlgorithmIdentifier signatureAlgorithm;
        boolean verified;
        String asn1;
        // Only the first PEM object is read, and readPemObject gives null when there is no PEM
        // block; the finally closes the reader even when reading fails.
        PemReader pemReader = new PemReader(new FileReader(file));
        PemObject pemObject;
        try {
            pemObject = pemReader.readPemObject();
        } finally {
            pemReader.close();
        }
        if (pemObject != null) {
            PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(pemObject.getContent());
            type = NbBundle.getMessage(CsrPanel.class, "CsrPanel.type.pkcs10");
            signatureAlgorithm = pkcs10.getSignatureAlgorithm();
            try {
                // A verification that throws counts as an unverified signature rather than
                // aborting the view.
                verified = pkcs10.verify();
            } catch (GeneralSecurityException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
                verified = false;
            }
            // The PEM content is parsed again as a generic ASN.1 object for the dump; true selects
            // the verbose dump.
            asn1 = ASN1Dump.dumpAsString(ASN1Object.fromByteArray(pemObject.getContent()), true);
        } else {
            NetscapeCertRequest spkac;
            try {
                // Both reader exceptions are rethrown as ManifestIOException, which keeps this
                // method within the constructor's declared exceptions.
                spkac = new NetscapeRequestReader(file).getCertRequest();
            } catch (SigningConfigurationException ex) {
                // parseCsr has read this file as an SPKAC request already
                throw new ManifestIOException(ex.getMessage(), ex);
            } catch (SignatureGenerationException ex) {
                throw new ManifestIOException(ex.getMessage(), ex);
            }
            type = NbBundle.getMessage(CsrPanel.class, "CsrPanel.type.spkac");
            signatureAlgorithm = spkac.getSigningAlgorithm();
            verified = true;
            asn1 = ASN1Dump.dumpAsString(spkac.toASN1Object(), true);
        }
        addField("CsrPanel.type", type);
        addField("CsrPanel.signatureAlgorithm", getSignatureAlgorithmName(signatureAlgorithm.getAlgorithm().getId()));
        addField("CsrPanel.signatureVerified",
                NbBundle.getMessage(CsrPanel.class, verified ? "CsrPanel.signatureVerified.yes" : "CsrPanel.signatureVerified.no"));
        JLabel asn1Label = new JLabel(NbBundle.getMessage(CsrPanel.class, "CsrPanel.asn1"));
        // The ASN.1 label and dump each take a full-width row; the dump has no vertical weight, so
        // its height comes from its preferred size and leftover height goes to the filler row.
        contentPanel.add(asn1Label, new GridBagConstraints(0, row++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(10, 5, 0, 5), 0, 0));
        contentPanel.add(new Asn1DisplayPanel(asn1), new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    }

    /**
     * @return the standard name of the signature algorithm with that OID, or the OID itself when no
     * provider knows it
     */
    private static String getSignatureAlgorithmName(String oid) {
        for (Provider provider : Security.getProviders()) {
            Provider.Service service = provider.getService("Signature", oid);
            if (service != null) {
                return service.getAlgorithm();
            }
        }
        return oid;
    }

    private void addField(String labelKey, String value) {
        // The label sits in column 0 with no weight and the value in column 1 with full horizontal
        // weight, so values stretch with the window; row advances only after the value is added.
        contentPanel.add(new JLabel(NbBundle.getMessage(CsrPanel.class, labelKey)), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 10), 0, 0));
        JTextField field = new JTextField(value);
        field.setEditable(false);
        field.setCaretPosition(0);
        contentPanel.add(field, new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        // contentPanel scrolls as a whole inside a borderless scroll pane with a 10-pixel margin
        // around it.
        JScrollPane scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(null);
        add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(10, 10, 10, 10), 0, 0));
    }
}
