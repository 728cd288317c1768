package ro.soldetix.signing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.soldetix.TestKeys;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.csr.SignatureVerificationResult.SignatureStatus;
import ro.soldetix.jarsign.DigestAlgorithm;
import ro.soldetix.jarsign.JarVerifier;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.pdf.signature.PdfSignatureVerifier;
import ro.soldetix.pdf.signature.PdfSigner;
import ro.soldetix.pdf.signature.XmlElement;
import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.security.signing.jar.JarSigner;
import ro.soldetix.signing.xmldsig.XmlSigner;

import static org.junit.Assert.*;

/**
 * Job 5: signing and verifying a JAR, a PDF and an XML document, each also tampered.
 */
public class SigningJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KeyStore store;
    private X509Certificate cert;
    private KeyPair keyPair;

    @Before
    public void signerEntry() throws Exception {
        keyPair = TestKeys.keyPair(KeyAlgorithm.Algorithm.RSA);
        cert = TestKeys.selfSigned(keyPair, "CN=Signer,O=Test");
        store = KeyStoreUtils.createKeyStore(null, KeyStoreType.JKS);
        KeyStoreTool.importPrivateKey(keyPair.getPrivate(), cert, store, "signer", "pw", true);
    }

    private File jar(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        out.putNextEntry(new JarEntry("data/hello.txt"));
        out.write(content.getBytes(StandardCharsets.UTF_8));
        out.close();
        return file;
    }

    @Test
    public void jarIsSignedAndTamperingIsFound() throws Exception {
        File unsigned = jar("app.jar", "hello");
        assertEquals(SignatureStatus.NOT_SIGNED, JarSigner.verify(unsigned, store).getStatus());

        File signed = new File(tmp.getRoot(), "app-signed.jar");
        String output = JarSigner.signJar(unsigned, signed.getPath(), keyPair.getPrivate(), new Certificate[] {cert}, "SIGNER",
                DigestAlgorithm.SHA1, AlgorithmSpec.SHA1_WITH_RSA, false);
        assertEquals(signed.getAbsolutePath(), output);
        assertTrue(JarVerifier.verify(new JarFile(signed)).getStatus().isVerified());
        SignatureVerificationResult result = JarSigner.verify(signed, store);
        assertTrue(result.getReport() + result.getIssues(), result.getStatus().isVerified());

        // replace the signed entry's content, keep the signature files
        File tampered = tmp.newFile("app-tampered.jar");
        ZipFile in = new ZipFile(signed);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tampered));
        for (ZipEntry entry : java.util.Collections.list(in.entries())) {
            out.putNextEntry(new ZipEntry(entry.getName()));
            out.write(entry.getName().equals("data/hello.txt") ? "HELLO".getBytes(StandardCharsets.UTF_8) : in.getInputStream(entry).readAllBytes());
        }
        out.close();
        in.close();
        assertFalse(JarSigner.verify(tampered, store).getStatus().isVerified());
    }

    @Test
    public void pdfIsSignedAndTamperingIsFound() throws Exception {
        File pdf = tmp.newFile("doc.pdf");
        PDDocument blank = new PDDocument();
        blank.addPage(new PDPage());
        blank.save(pdf.getPath());
        blank.close();
        assertEquals(SignatureStatus.NOT_SIGNED, PdfSignatureVerifier.verifyDocument(pdf, "").getStatus());

        // what SignPDFAction has the PDF facade do: PDFBox 1.8 appends the signed increment to a
        // copy of the input
        File signed = new File(tmp.getRoot(), "doc-signed.pdf");
        FileOutputStream output = new FileOutputStream(signed);
        output.write(Files.readAllBytes(pdf.toPath()));
        PDDocument document = PDDocument.load(pdf);
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        signature.setName("Signer");
        signature.setSignDate(Calendar.getInstance());
        document.addSignature(signature, new PdfSigner(signature, store, "pw".toCharArray(), "signer",
                ro.soldetix.pdf.signature.DigestAlgorithm.SHA256));
        document.saveIncremental(new FileInputStream(signed), output);
        document.close();

        XmlElement result = PdfSignatureVerifier.verifyDocument(signed, "");
        assertTrue(result.getReport(), result.getStatus().isVerified());
        assertEquals(1, result.getSignatures().size());

        // flip one byte of the page content, which the signature covers
        File tampered = tmp.newFile("doc-tampered.pdf");
        byte[] bytes = Files.readAllBytes(signed.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        bytes[text.indexOf("/MediaBox") + 1] = 'm';
        Files.write(tampered.toPath(), bytes);
        assertEquals(SignatureStatus.NOT_VERIFIED, PdfSignatureVerifier.verifyDocument(tampered, "").getStatus());
    }

    @Test
    public void xmlIsSignedAndTamperingIsFound() throws Exception {
        File xml = tmp.newFile("doc.xml");
        Files.write(xml.toPath(), "<order><item>book</item></order>".getBytes(StandardCharsets.UTF_8));
        assertEquals(SignatureStatus.NOT_SIGNED, XmlSigner.verify(xml).getStatus());

        File signed = new File(tmp.getRoot(), "doc-signed.xml");
        XmlSigner.sign(store, "signer", "pw", xml, signed, XmlSigner.DigestAlgorithm.SHA256, XmlSigner.CanonicalizationMethod.INCLUSIVE,
                XmlSigner.SignatureType.ENVELOPED, null, true, true);
        assertTrue(XmlSigner.verify(signed).getStatus().isVerified());
        assertTrue(XmlSigner.verifyWithKey(signed, cert.getPublicKey()).getStatus().isVerified());

        File tampered = tmp.newFile("doc-tampered.xml");
        Files.write(tampered.toPath(), new String(Files.readAllBytes(signed.toPath()), StandardCharsets.UTF_8).replace(">book<", ">pen<")
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(SignatureStatus.NOT_VERIFIED, XmlSigner.verify(tampered).getStatus());
    }
}
