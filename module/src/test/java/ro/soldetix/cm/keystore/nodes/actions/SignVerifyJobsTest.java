/*
 * Signs a JAR, a PDF and an XML document with an RSA key pair held under "signer" in a JKS store
 * built for each test. The signing panels supply the choices, and the same library calls that the
 * signing actions make do the work. Results are read back through the verification panels
 * VerificationResults and VerifyPDFPanel, and through the JDK's jarsigner. For the file choosers,
 * each action's own chooser is built by reflection, and approving a file returns the validator
 * message that RecordingDialogDisplayer recorded. Widgets are found by type and index with
 * RecordingDialogDisplayer.find, so the tests depend on the order of components in each panel.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.cm.TestPki;
import ro.soldetix.core.pdf.signing.PdfSigning;
import ro.soldetix.core.pdf.signing.PdfSubFilter;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.csr.SignatureVerificationResult.SignatureStatus;
import ro.soldetix.guiutil.RecordingDialogDisplayer;
import ro.soldetix.jarsign.DigestAlgorithm;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.pdf.signature.PdfSignatureVerifier;
import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.security.signing.jar.JarSigner;
import ro.soldetix.signing.xmldsig.XmlSigner;

import static org.junit.Assert.*;
import static ro.soldetix.cm.TestPki.choose;

/**
 * Signing a JAR, a PDF and an XML document with a key pair, from the signing panels, and
 * verifying them as the Tools > Signatures actions show it. Each test runs what the action runs
 * after its licence check: the panel is built and read as the action reads it, and the file
 * chooser's approval goes through the action's own validator.
 */
public class SignVerifyJobsTest {

    /**
     * Holds every input and output file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KeyStore store;
    private KeyPair keyPair;
    private X509Certificate cert;

    /**
     * A new RSA key pair and self-signed certificate are made for each test and stored under
     * "signer" with password "pw".
     */
    @Before
    public void signerEntry() throws Exception {
        keyPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        cert = TestPki.selfSigned(keyPair, "CN=Signer,O=Test");
        store = KeyStoreUtils.createKeyStore(null, KeyStoreType.JKS);
        KeyStoreTool.importPrivateKey(keyPair.getPrivate(), cert, store, "signer", "pw", true);
    }

    @Test
    public void jarIsSignedWithThePanelChoicesAndJarsignerAcceptsIt() throws Exception {
        File jar = jar("app.jar", "hello");
        // what SignJARAction.initSigningState offers for an RSA key
        SignJARPanel panel = new SignJARPanel("signer", DigestAlgorithm.values(), AlgorithmSpec.getRsaAlgorithms());
        // Combo 0 holds the signature algorithms and combo 1 the digests.
        List<JComboBox> combos = RecordingDialogDisplayer.find(panel, JComboBox.class);
        combos.get(0).setSelectedItem(AlgorithmSpec.SHA1_WITH_RSA);
        combos.get(1).setSelectedItem(DigestAlgorithm.SHA1);
        // overwrite the original: the action then passes the input JAR as the output file
        RecordingDialogDisplayer.find(panel, JCheckBox.class).get(1).doClick();
        assertTrue(panel.getFileOverwriteSetting());
        assertEquals(Arrays.asList(AlgorithmSpec.getRsaAlgorithms()), items(combos.get(0)));

        // signJar returns the path it wrote; with overwrite chosen this is the input JAR's own
        // path.
        String output = JarSigner.signJar(jar, jar.getAbsolutePath(), keyPair.getPrivate(), new Certificate[]{cert},
                panel.getSigFileName(), panel.getSelectedDigestAlgorithm(), panel.getSelectedSignatureAlgorithm(),
                panel.getAddFullManifestDigest());
        assertEquals(jar.getAbsolutePath(), new File(output).getAbsolutePath());

        // the JDK's jarsigner, with the security settings the program is launched with
        File jarsigner = new File(System.getProperty("java.home"), "bin/jarsigner");
        Process process = new ProcessBuilder(jarsigner.getPath(),
                "-J-Djava.security.properties=" + new File("src/main/release/etc/signatures.security").getAbsolutePath(),
                "-verify", "-verbose", jar.getPath()).redirectErrorStream(true).start();
        String out = read(process.getInputStream());
        assertEquals(out, 0, process.waitFor());
        assertTrue(out, out.contains("jar verified."));
        // jarsigner prints the signer's name with its attributes in reverse order.
        assertTrue(out, out.contains("Signed by \"O=Test, CN=Signer\""));
    }

    @Test
    public void signedTamperedAndUnsignedJarsGetTheirFindings() throws Exception {
        File unsigned = jar("plain.jar", "hello");
        File signed = new File(tmp.getRoot(), "signed.jar");
        // "SIGNER" is the signature file name, and true asks for the full manifest digest.
        JarSigner.signJar(unsigned, signed.getPath(), keyPair.getPrivate(), new Certificate[]{cert}, "SIGNER",
                DigestAlgorithm.SHA1, AlgorithmSpec.SHA1_WITH_RSA, true);
        File tampered = tmp.newFile("tampered.jar");
        // Each entry is copied under a new ZipEntry, so sizes and checksums are worked out again,
        // and only hello.txt gets other content, which no longer matches its digest in the
        // manifest.
        ZipFile in = new ZipFile(signed);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(tampered));
        for (ZipEntry entry : Collections.list(in.entries())) {
            zip.putNextEntry(new ZipEntry(entry.getName()));
            zip.write(entry.getName().equals("data/hello.txt") ? "HELLO".getBytes(StandardCharsets.UTF_8) : read(in, entry));
        }
        zip.close();
        in.close();

        // VerifyJARAction with the active keystore ticked in its panel
        VerifyJARPanel verifyPanel = new VerifyJARPanel(store, "signers.jks");
        RecordingDialogDisplayer.find(verifyPanel, JCheckBox.class).get(0).doClick();
        assertSame(store, verifyPanel.getUsedKeystore());

        VerificationResults results = new VerificationResults(JarSigner.verify(signed, verifyPanel.getUsedKeystore()));
        // The self-signed signer is verified but not trusted.
        assertEquals(message(VerificationResults.class, "VerificationResults.statusLabel.verifiedNoTrustedCerts.text"), status(results));
        JList signers = RecordingDialogDisplayer.find(results, JList.class).get(0);
        assertEquals(1, signers.getModel().getSize());
        assertEquals(CertificateUtils.getDisplayName(cert), signers.getModel().getElementAt(0).toString());
        String notInKeystore = message(VerificationResults.class, "VerifyJARResults.warnings.certificateNotInKeystore", "Signer");
        // The signer's certificate is in the active store, so the "not in keystore" warning is
        // absent; with an empty store it is listed.
        assertFalse(areas(results).contains(notInKeystore));
        // a keystore without the signer: the finding is listed
        KeyStore other = KeyStoreUtils.createKeyStore(null, KeyStoreType.JKS);
        assertTrue(areas(new VerificationResults(JarSigner.verify(signed, other))).contains(notInKeystore));

        // Verified without a keystore, the tampered JAR fails and the unsigned one is reported as
        // not signed.
        assertEquals(message(VerificationResults.class, "VerificationResults.statusLabel.signatureNotVerified.text"),
                status(new VerificationResults(JarSigner.verify(tampered, null))));
        assertEquals(message(VerificationResults.class, "VerificationResults.statusLabel.fileNotSigned.text"),
                status(new VerificationResults(JarSigner.verify(unsigned, null))));
    }

    @Test
    public void pdfIsSignedAndItsCopyWithAChangedPageIsNotValid() throws Exception {
        File pdf = pdf("doc.pdf");
        // The unsigned PDF is shown as not signed before anything is signed; "" is passed as the
        // password.
        assertTrue(texts(new VerifyPDFPanel(pdf, PdfSignatureVerifier.verifyDocument(pdf, "")))
                .contains(message(VerifyPDFPanel.class, "VerifyPDFPanel.document.statusLabel.fileNotSigned")));
        // what SignPDFAction offers for an RSA key, and the digest the chooser dialog offers first
        SignPDFPanel panel = new SignPDFPanel(PdfSubFilter.getRsaSubFilters());
        // Field 0 of the panel holds the signer name and field 1 the location.
        RecordingDialogDisplayer.find(panel, JComboBox.class).get(0).setSelectedItem(PdfSubFilter.ADBE_PKCS7_DETACHED);
        List<JTextField> fields = RecordingDialogDisplayer.find(panel, JTextField.class);
        fields.get(0).setText("Signer");
        fields.get(1).setText("Bucharest");
        // findDigests lists the digests usable for this file, subfilter and key; the first is the
        // default and is used below.
        List<ro.soldetix.pdf.signature.DigestAlgorithm> digests = PdfSigning.findDigests(pdf, panel.getSignatureSubfilter(), keyPair.getPrivate());

        File signed = new File(tmp.getRoot(), "doc-signed.pdf");
        PDDocument document = PdfSigning.loadDocument(pdf);
        // The PDF is signed with the store's "signer" entry and its password "pw".
        PdfSigning.sign(document, pdf, signed, panel.getSignerName(), panel.getSignerLocation(), panel.getSignerReason(),
                "pw", store, "signer", panel.getSignatureSubfilter(), digests.get(0));
        document.close();

        // VerifyPDFAction's result dialog
        List<String> shown = texts(new VerifyPDFPanel(signed, PdfSignatureVerifier.verifyDocument(signed, "")));
        assertTrue(shown.toString(), shown.contains(message(VerifyPDFPanel.class, "VerifyPDFPanel.document.statusLabel.verifiedNoTrustedCerts")));
        assertTrue(shown.toString(), shown.contains("Signer"));
        assertTrue(shown.toString(), shown.contains("Bucharest"));

        File tampered = tmp.newFile("doc-tampered.pdf");
        byte[] bytes = Files.readAllBytes(signed.toPath());
        // indexOf finds the "/" of "/MediaBox", so +1 turns its "M" into "m"; the file keeps its
        // length, so offsets stay valid while the content changes.
        bytes[new String(bytes, StandardCharsets.ISO_8859_1).indexOf("/MediaBox") + 1] = 'm';
        Files.write(tampered.toPath(), bytes);
        shown = texts(new VerifyPDFPanel(tampered, PdfSignatureVerifier.verifyDocument(tampered, "")));
        assertTrue(shown.toString(), shown.contains(message(VerifyPDFPanel.class, "VerifyPDFPanel.document.statusLabel.signatureNotVerified")));

        // a signature without the optional signing date (/M) is still reported
        File undated = tmp.newFile("doc-undated.pdf");
        bytes = Files.readAllBytes(signed.toPath());
        // The first "/M " entry is blanked with spaces up to its closing parenthesis, which
        // removes the signing date without changing the file length.
        int date = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("/M ");
        Arrays.fill(bytes, date, new String(bytes, StandardCharsets.ISO_8859_1).indexOf(')', date) + 1, (byte) ' ');
        Files.write(undated.toPath(), bytes);
        shown = texts(new VerifyPDFPanel(undated, PdfSignatureVerifier.verifyDocument(undated, "")));
        assertTrue(shown.toString(), shown.contains("Signer"));
    }

    @Test
    public void xmlIsSignedEnvelopedAndItsChangedCopyIsNotValid() throws Exception {
        File xml = tmp.newFile("order.xml");
        Files.write(xml.toPath(), "<order><item>book</item></order>".getBytes(StandardCharsets.UTF_8));
        // The unsigned document is reported as not signed.
        assertEquals(message(VerificationResults.class, "VerificationResults.statusLabel.fileNotSigned.text"),
                status(new VerificationResults(XmlSigner.verifyWithKey(xml, null))));
        SignXMLPanel panel = new SignXMLPanel();
        // The panel's default signature type is enveloped.
        assertEquals(XmlSigner.SignatureType.ENVELOPED, panel.getSignatureType());
        File signed = new File(tmp.getRoot(), "order-signed.xml");
        // SignXMLAction's task, with the panel's values
        XmlSigner.sign(store, "signer", "pw", xml, signed, panel.getDigestAlgorithm(), panel.getCanonicalizationAlgorithm(),
                panel.getSignatureType(), new java.net.URI(null, null, panel.getEnvelopingObjectID()),
                panel.getAttachKeyInformation(), panel.getAttachCertificateInformation());
        // The signed output starts with an XML declaration.
        assertTrue(new String(Files.readAllBytes(signed.toPath()), StandardCharsets.UTF_8).startsWith("<?xml"));

        // VerifyXMLSignatureAction: the key in the signature, then its results dialog
        SignatureVerificationResult result = XmlSigner.verifyWithKey(signed, null);
        VerificationResults results = new VerificationResults(result);
        // startsWith is used because the status text may carry more after the status.
        assertTrue(status(results), status(results).startsWith(message(VerificationResults.class, "VerificationResults.statusLabel.verifiedNoTrustedCerts.text")));
        assertEquals(CertificateUtils.getDisplayName(cert), RecordingDialogDisplayer.find(results, JList.class).get(0).getModel().getElementAt(0).toString());
        // with the key of a store alias: one that holds no certificate gives a result, not an exception
        assertEquals(SignatureStatus.NOT_VERIFIED, XmlSigner.verifyWithStoreAlias(signed, store, "missing").getStatus());

        File tampered = tmp.newFile("order-tampered.xml");
        // Changing the item's text alters signed content while the signature is left unchanged.
        Files.write(tampered.toPath(), new String(Files.readAllBytes(signed.toPath()), StandardCharsets.UTF_8)
                .replace(">book<", ">pen<").getBytes(StandardCharsets.UTF_8));
        assertEquals(message(VerificationResults.class, "VerificationResults.statusLabel.signatureNotVerified.text"),
                status(new VerificationResults(XmlSigner.verifyWithKey(tampered, null))));
    }

    @Test
    public void xmlSignedWithRsaSha256ElsewhereIsVerified() throws Exception {
        // Namespace awareness is required when a DOM is signed with the JDK's XML signature API.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream("<order><item>book</item></order>".getBytes(StandardCharsets.UTF_8)));
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The empty URI refers to the whole document, and the enveloped transform leaves the
        // signature out of its digest.
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo info = fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
        KeyInfoFactory keys = fac.getKeyInfoFactory();
        // The certificate goes into KeyInfo as X509Data, from which verifyWithKey takes the key.
        fac.newXMLSignature(info, keys.newKeyInfo(Collections.singletonList(keys.newX509Data(Collections.singletonList(cert)))))
                .sign(new DOMSignContext(keyPair.getPrivate(), doc.getDocumentElement()));
        File signed = tmp.newFile("order-sha256.xml");
        // An identity transform writes the signed DOM to the file unchanged.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signed));

        VerificationResults results = new VerificationResults(XmlSigner.verifyWithKey(signed, null));
        assertTrue(status(results), status(results).startsWith(message(VerificationResults.class, "VerificationResults.statusLabel.verifiedNoTrustedCerts.text")));
    }

    @Test
    public void eachSignerWantsAnExistingInputAndAnOutputOrOverwrite() throws Exception {
        File existing = tmp.newFile("in.bin");
        File missing = new File(tmp.getRoot(), "missing.bin");
        // The PDF action's chooser factory is named buildFileChooser; the other two are named
        // createFileChooser.
        JFileChooser[] choosers = {
            chooser(new SignJARAction(null), "createFileChooser", new SignJARPanel("signer", DigestAlgorithm.values(), AlgorithmSpec.getRsaAlgorithms())),
            chooser(new SignPDFAction(null), "buildFileChooser", new SignPDFPanel(PdfSubFilter.getRsaSubFilters())),
            chooser(new SignXMLAction(null), "createFileChooser", new SignXMLPanel())};
        for (JFileChooser chooser : choosers) {
            String signer = chooser.getAccessory().getClass().getSimpleName();
            // A missing input file is refused with a message naming its absolute path.
            assertEquals(signer, message(SignatureParametersValidator.class, "SignatureParametersValidator.fileNonExistentMessage", missing.getAbsolutePath()),
                    approve(chooser, missing));
            // An existing input without an output file or overwrite is refused.
            assertEquals(signer, message(SignatureParametersValidator.class, "SignatureParametersValidator.outputFileNotSet"),
                    approve(chooser, existing));
            // The first check box of the file saving options panel chooses overwrite, after which
            // approval succeeds with no dialog.
            RecordingDialogDisplayer.find(((SignatureParametersPanel) chooser.getAccessory()).getFileSavingOptionsPanel(), JCheckBox.class).get(0).doClick();
            assertNull(signer, approve(chooser, existing));
        }
    }

    @Test
    public void pdfDigestsFollowTheVersionTheSubFilterAndTheKey() throws Exception {
        File pdf14 = pdf("v14.pdf");
        File pdf17 = tmp.newFile("v17.pdf");
        // The header is rewritten from 1.4 to 1.7 so that the digests offered can be compared by
        // PDF version.
        Files.write(pdf17.toPath(), new String(Files.readAllBytes(pdf14.toPath()), StandardCharsets.ISO_8859_1)
                .replaceFirst("%PDF-1.4", "%PDF-1.7").getBytes(StandardCharsets.ISO_8859_1));
        KeyPair dsa = TestPki.keyPair(KeyAlgorithm.Algorithm.DSA);
        // Version 1.4 with the detached PKCS#7 subfilter offers SHA-1 only, while 1.7 with the RSA
        // subfilter offers five digests.
        assertEquals("[SHA1]", PdfSigning.findDigests(pdf14, PdfSubFilter.ADBE_PKCS7_DETACHED, keyPair.getPrivate()).toString());
        assertEquals("[SHA1, SHA256, SHA384, SHA512, RIPEMD160]",
                PdfSigning.findDigests(pdf17, PdfSubFilter.ADBE_X509_RSA_SHA1, keyPair.getPrivate()).toString());
        assertEquals("[SHA1]", PdfSigning.findDigests(pdf17, PdfSubFilter.ADBE_PKCS7_SHA1, dsa.getPrivate()).toString());
        // A DSA key with an RSA-only subfilter gets no digest, and that subfilter is not offered
        // for DSA keys.
        assertTrue(PdfSigning.findDigests(pdf17, PdfSubFilter.ADBE_X509_RSA_SHA1, dsa.getPrivate()).isEmpty());
        assertFalse(Arrays.asList(PdfSubFilter.getDsaSubFilters()).contains(PdfSubFilter.ADBE_X509_RSA_SHA1));
    }

    @Test
    public void xmlAndJarValidatorsCheckTheirOwnFields() throws Exception {
        File existing = tmp.newFile("in.xml");
        SignXMLPanel xmlPanel = new SignXMLPanel();
        JFileChooser xmlChooser = chooser(new SignXMLAction(null), "createFileChooser", xmlPanel);
        // The third check box of the XML panel is overwrite.
        RecordingDialogDisplayer.find(xmlPanel, JCheckBox.class).get(2).doClick(); // overwrite
        RecordingDialogDisplayer.find(xmlPanel, JComboBox.class).get(0).setSelectedItem(XmlSigner.SignatureType.ENVELOPING);
        JTextField objectId = RecordingDialogDisplayer.find(xmlPanel, JTextField.class).get(0);
        // Choosing the enveloping type enables the object id field.
        assertTrue(objectId.isEnabled());
        objectId.setText("");
        // An empty object id is refused, and "data" is accepted.
        assertEquals(message(SignXMLAction.class, "SignXMLAction.incorrectEnvelopingObjectIDInput"), approve(xmlChooser, existing));
        objectId.setText("data");
        assertNull(approve(xmlChooser, existing));

        SignJARPanel jarPanel = new SignJARPanel("signer", DigestAlgorithm.values(), AlgorithmSpec.getRsaAlgorithms());
        JFileChooser jarChooser = chooser(new SignJARAction(null), "createFileChooser", jarPanel);
        RecordingDialogDisplayer.find(jarPanel, JCheckBox.class).get(1).doClick(); // overwrite
        // An empty signature file name is refused.
        RecordingDialogDisplayer.find(jarPanel, JTextField.class).get(0).setText("");
        assertEquals(message(SignJARAction.class, "SignJARAction.signatureFileName"), approve(jarChooser, existing));
    }

    // ---- helpers

    /** The action's own chooser, with its validator and the panel as accessory. */
    private static JFileChooser chooser(Object action, String factory, Object panel) throws Exception {
        // The factory is looked up by the panel's exact runtime class as its parameter type.
        Method method = action.getClass().getDeclaredMethod(factory, panel.getClass());
        method.setAccessible(true);
        return (JFileChooser) method.invoke(action, panel);
    }

    /** Approves the file in the chooser; returns the message shown, or null if it was approved. */
    private static String approve(JFileChooser chooser, File file) throws Exception {
        RecordingDialogDisplayer.reset();
        final boolean[] approved = {false};
        // Approval is detected as the chooser firing APPROVE_SELECTION to its listeners.
        java.awt.event.ActionListener listener = e -> approved[0] |= JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand());
        chooser.addActionListener(listener);
        choose(chooser, file);
        chooser.approveSelection();
        chooser.removeActionListener(listener);
        // Approved means no dialog was shown; otherwise exactly one message dialog must have been
        // recorded.
        if (approved[0]) {
            assertTrue(RecordingDialogDisplayer.shown.isEmpty());
            return null;
        }
        assertEquals(1, RecordingDialogDisplayer.shown.size());
        return (String) RecordingDialogDisplayer.shown.get(0).getMessage();
    }

    private File jar(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        // The JAR holds a manifest and the single entry data/hello.txt, which the tampering test
        // rewrites.
        out.putNextEntry(new JarEntry("data/hello.txt"));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    private File pdf(String name) throws Exception {
        File file = tmp.newFile(name);
        // A one-page document written by PDFBox; the digest test rewrites its header from 1.4 to
        // 1.7.
        PDDocument blank = new PDDocument();
        blank.addPage(new PDPage());
        blank.save(file.getPath());
        blank.close();
        return file;
    }

    private static String status(VerificationResults results) {
        // The status is the first text field of the results panel.
        return RecordingDialogDisplayer.find(results, JTextField.class).get(0).getText();
    }

    /** The text of the results' text areas (signature details, warnings). */
    private static String areas(VerificationResults results) {
        StringBuilder text = new StringBuilder();
        for (JTextArea area : RecordingDialogDisplayer.find(results, JTextArea.class)) {
            text.append(area.getText()).append('\n');
        }
        return text.toString();
    }

    private static List<String> texts(Object panel) {
        List<String> texts = new ArrayList<String>();
        for (JTextField field : RecordingDialogDisplayer.find(panel, JTextField.class)) {
            texts.add(field.getText());
        }
        return texts;
    }

    private static List<Object> items(JComboBox combo) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < combo.getItemCount(); i++) {
            items.add(combo.getItemAt(i));
        }
        return items;
    }

    private static String message(Class<?> owner, String key, Object... args) {
        // With no arguments the key is looked up without formatting arguments.
        return args.length == 0 ? NbBundle.getMessage(owner, key) : NbBundle.getMessage(owner, key, args);
    }

    private static byte[] read(ZipFile zip, ZipEntry entry) throws Exception {
        // ISO-8859-1 maps each byte to one character and back, so the entry's bytes come back
        // unchanged.
        return read(zip.getInputStream(entry)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole stream is copied into memory before it is turned into text.
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }
}
