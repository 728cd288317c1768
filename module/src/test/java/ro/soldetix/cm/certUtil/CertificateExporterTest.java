/*
 * Exports a self-signed RSA certificate twice through CertificateExporter, once with each file
 * filter its chooser offers, and checks both files. The DER file is parsed back with the JDK's
 * X.509 CertificateFactory and must equal the original. The PEM file is read by the openssl
 * command line, so the test needs openssl on the PATH. RecordingDialogDisplayer captures the
 * notices the exports show.
 */
package ro.soldetix.cm.certUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;

import ro.soldetix.cm.TestPki;
import ro.soldetix.guiutil.RecordingDialogDisplayer;
import ro.soldetix.security.algorithm.KeyAlgorithm;

import static org.junit.Assert.*;

/**
 * Export of one certificate (entry nodes, certificate views, server retrieval): the encoding
 * follows the filter chosen in the save dialog.
 */
public class CertificateExporterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void certificateIsWrittenInTheChosenEncoding() throws Exception {
        X509Certificate cert = TestPki.selfSigned(TestPki.keyPair(KeyAlgorithm.Algorithm.RSA), "CN=Exported,O=Test");
        JFileChooser chooser = CertificateExporter.createFileChooser();
        FileFilter[] filters = chooser.getChoosableFileFilters();
        // Filter order matters below: index 0 is used for DER and index 1 for PEM.
        assertEquals("DER and PEM only", 2, filters.length);

        File der = new File(tmp.getRoot(), "cert.cer");
        File pem = new File(tmp.getRoot(), "cert.pem");
        RecordingDialogDisplayer.reset();
        CertificateExporter.exportCertificate(cert, der, filters[0]);
        CertificateExporter.exportCertificate(cert, pem, filters[1]);
        // With one notice per export, index 1 is the PEM export's notice.
        assertEquals(NotifyDescriptor.INFORMATION_MESSAGE, RecordingDialogDisplayer.shown.get(1).getMessageType());

        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        byte[] derBytes = Files.readAllBytes(der.toPath());
        // DER starts with the SEQUENCE tag 0x30, while a PEM file would start with '-', so this
        // byte tells the encodings apart.
        assertEquals(0x30, derBytes[0]);
        assertEquals(cert, factory.generateCertificate(new ByteArrayInputStream(derBytes)));
        // Errors are merged into standard output so a failing openssl run shows its message in the
        // assertion text.
        Process openssl = new ProcessBuilder("openssl", "x509", "-in", pem.getPath(), "-noout", "-subject").redirectErrorStream(true).start();
        String subject = new String(openssl.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(subject, 0, openssl.waitFor());
        // The match depends on openssl printing names with spaces around '='.
        assertTrue(subject, subject.contains("CN = Exported"));
    }
}
