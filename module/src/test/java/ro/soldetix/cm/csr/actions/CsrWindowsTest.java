/*
 * Checks the CSR windows. The csr helper writes a request from a fresh RSA key pair and a
 * self-signed certificate, in PKCS #10 or SPKAC form, into the temporary folder. The open helper
 * hands files to OpenCsrAction in the given order within one event-thread task. The first test
 * opens a PKCS #10 file twice, an SPKAC file and an empty file, and expects two windows and one
 * error dialog. The second flips one bit of a signed request and expects its panel to report the
 * signature as not verified; fields in both tests are compared as the texts of every text
 * component in a panel.
 */
package ro.soldetix.cm.csr.actions;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.text.JTextComponent;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.soldetix.cm.TestPki;
import ro.soldetix.certs.SignatureOids;
import ro.soldetix.cm.certificate.csr.CsrPanel;
import ro.soldetix.cm.certificate.csr.CsrTopComponent;
import ro.soldetix.cm.certUtil.DNDetailsPanel;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.guiutil.RecordingDialogDisplayer;
import ro.soldetix.security.algorithm.KeyAlgorithm;

import static org.junit.Assert.*;
import static ro.soldetix.cm.TestPki.onEdt;
import static ro.soldetix.guiutil.RecordingDialogDisplayer.find;

/**
 * Job: open CSR files (PKCS#10 and SPKAC) in CSR windows.
 */
public class CsrWindowsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        // Closes the CSR windows after each test, so the window count checked in the first test
        // only sees windows it opened itself.
        ro.soldetix.cm.TestPki.closeAll(CsrTopComponent.class);
    }

    /**
     * Fails the test at once if writeCsr reports false, rather than letting a later open fail on a
     * missing file.
     */
    private File csr(String name, CertificateUtils.CsrType type) throws Exception {
        KeyPair pair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        // The subject "Requester" that the window is later expected to show is in this
        // certificate's name.
        X509Certificate cert = TestPki.selfSigned(pair, "CN=Requester,OU=Unit,O=Test");
        File file = new File(tmp.getRoot(), name);
        assertTrue(CertificateUtils.writeCsr(pair.getPrivate(), cert, SignatureOids.SignatureAlgorithm.SHA1WithRSA, "challenge", type,
                file.getPath()));
        return file;
    }

    /**
     * All files are opened in one event-thread task in argument order, duplicates included.
     */
    private static void open(final File... files) throws Exception {
        onEdt(new Callable<Void>() {
            @Override
            public Void call() {
                for (File file : files) {
                    new OpenCsrAction().openCsrFromFile(file);
                }
                return null;
            }
        });
    }

    @Test
    public void pkcs10AndSpkacFilesShowSubjectKeyAndSignature() throws Exception {
        File pkcs10 = csr("request.csr", CertificateUtils.CsrType.PKCS10);
        File spkac = csr("request.spkac", CertificateUtils.CsrType.SPKAC);
        // newFile creates an empty file, so this ".csr" holds no request at all.
        File text = tmp.newFile("notes.csr");
        // Clears earlier recordings so that exactly one dialog, the one for the empty file, is
        // counted below.
        RecordingDialogDisplayer.reset();
        // The PKCS #10 file comes twice; the assertion below expects two windows, so opening it
        // again adds no window.
        open(pkcs10, spkac, pkcs10, text);

        List<CsrTopComponent> windows = ro.soldetix.cm.TestPki.opened(CsrTopComponent.class);
        assertEquals(2, windows.size());
        for (CsrTopComponent window : windows) {
            CsrPanel panel = (CsrPanel) window.getTopPanel();
            assertEquals(panel.getFile().getName(), window.getDisplayName());
            assertTrue(texts(find(panel, DNDetailsPanel.class).get(0)).contains("Requester"));
            List<String> fields = texts(panel);
            // Chooses the expected format text according to which file this window shows.
            assertTrue(fields.contains(panel.getFile().equals(pkcs10) ? "PKCS #10" : "SPKAC"));
            assertTrue(fields.contains("RSA"));
            // Expected key size for the RSA pairs TestPki.keyPair makes; "Yes" below is the
            // verified-signature field.
            assertTrue(fields.contains("1024"));
            assertTrue(fields.contains("SHA1withRSA"));
            assertTrue(fields.contains("Yes"));
        }
        // Only the empty file produced a dialog, and its message carries the file's full path.
        assertEquals(1, RecordingDialogDisplayer.shown.size());
        assertEquals("The certificate signing request " + text.getPath() + " could not be loaded.",
                RecordingDialogDisplayer.shown.get(0).getMessage());
    }

    @Test
    public void pkcs10RequestWithAlteredSignatureIsShownAsNotVerified() throws Exception {
        File request = csr("request.csr", CertificateUtils.CsrType.PKCS10);
        PemReader reader = new PemReader(new FileReader(request));
        PemObject pem = reader.readPemObject();
        reader.close();
        // getContent gives the DER bytes inside the PEM armour, so changing one of them alters the
        // request itself.
        byte[] content = pem.getContent();
        // the last byte belongs to the signature bits
        content[content.length - 1] ^= 1;
        // Written back over the same file with the same PEM type, so only the one flipped bit
        // differs.
        PemWriter writer = new PemWriter(new FileWriter(request));
        writer.writeObject(new PemObject(pem.getType(), content));
        writer.close();

        // The panel is built straight from the file, with no window, to read its fields.
        List<String> fields = texts(new CsrPanel(request));
        assertTrue(fields.contains("SHA1withRSA"));
        // The algorithm is still read from the altered request, while the verification field turns
        // to "No".
        assertTrue(fields.contains("No"));
    }

    /**
     * Gathers the text of every text component in the container, in the order find returns them,
     * for contains checks.
     */
    private static List<String> texts(java.awt.Container container) {
        List<String> texts = new ArrayList<String>();
        for (JTextComponent field : find(container, JTextComponent.class)) {
            texts.add(field.getText());
        }
        return texts;
    }
}
