/*
 * Opens one issued leaf certificate through OpenCertificateAction from a PEM file and from a DER
 * file, reopens the PEM file, and tries a text file, all on the event dispatch thread. A temporary
 * log handler on the action's logger collects the failure message for the text file. Each
 * resulting window is then searched for its text fields, name panels, extensions table, editor
 * pane and PEM area, and these are compared with values computed from the certificate. Finally the
 * ASN.1 button is clicked, its notice recorded, and the private dump method called by reflection.
 * The @After method closes every certificate window so later tests start with none.
 */
package ro.soldetix.cm.certificate;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.certUtil.DNDetailsPanel;
import ro.soldetix.cm.certificate.actions.OpenCertificateAction;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.guiutil.RecordingDialogDisplayer;

import static org.junit.Assert.*;
import static ro.soldetix.guiutil.RecordingDialogDisplayer.find;

/**
 * Job: open certificate files (File menu) in certificate windows.
 */
public class CertificateViewsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        TestPki.closeAll(CertificateTopComponent.class);
    }

    @Test
    public void pemAndDerFilesOpenWithTheirFieldsAndOtherFilesOpenNothing() throws Exception {
        TestPki pki = new TestPki();
        // The serial 0x1234ab is expected back as the field "0x1234AB"; the CRL URL only has to
        // appear as an extension here.
        X509Certificate leaf = pki.issue("CN=Leaf,O=Test", 0x1234abL, "http://127.0.0.1:9/ca.crl");
        final File pem = tmp.newFile("leaf.pem");
        Files.write(pem.toPath(), CertificateUtils.toPem(leaf).getBytes("US-ASCII"));
        final File der = tmp.newFile("leaf.cer");
        Files.write(der.toPath(), leaf.getEncoded());
        final File text = tmp.newFile("notes.crt");
        Files.write(text.toPath(), "not a certificate".getBytes("US-ASCII"));
        final List<String> logged = new ArrayList<String>();
        // Collects only the raw message of each record, without formatting, so the list compares
        // against plain text.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is attached only for this run and removed in finally, so it cannot collect
        // records for later tests.
        Logger.getLogger(OpenCertificateAction.class.getName()).addHandler(handler);
        try {
            // Swing components are created and driven on the event dispatch thread.
            TestPki.onEdt(new Callable<Void>() {
                @Override
                public Void call() {
                    OpenCertificateAction action = new OpenCertificateAction();
                    action.openCertificateFromFile(pem);
                    action.openCertificateFromFile(der);
                    // a file already open is brought to front, not opened twice
                    action.openCertificateFromFile(pem);
                    action.openCertificateFromFile(text);
                    return null;
                }
            });
        } finally {
            Logger.getLogger(OpenCertificateAction.class.getName()).removeHandler(handler);
        }
        List<CertificateTopComponent> windows = TestPki.opened(CertificateTopComponent.class);
        // Two windows: the PEM and the DER file; the repeated PEM open and the text file add none.
        assertEquals(2, windows.size());
        // Only the text file logs, and it logs once.
        assertEquals("[Could not load certificate(s) from specified file.]", logged.toString());

        for (CertificateTopComponent window : windows) {
            CertificatePanel panel = (CertificatePanel) window.getTopPanel();
            // Each window is titled with the name of the file it shows.
            assertEquals(panel.getFile().getName(), window.getDisplayName());
            List<String> fields = texts(panel);
            assertTrue(fields.contains("0x1234AB"));
            assertTrue(fields.contains(ro.soldetix.certs.CertificateUtils.formatDate(leaf.getNotAfter(), ro.soldetix.certs.CertificateUtils.DATE_FORMAT)));
            // SHA-1 over the DER encoding as 40 hex digits. Sign 1 keeps the value positive, and
            // the zero padding keeps a leading 0x0a byte as "0a".
            String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(leaf.getEncoded())));
            boolean fingerprintShown = false;
            for (String field : fields) {
                // Colons and spaces are stripped and case ignored, so a shown "AB:CD ..." matches
                // "abcd...".
                fingerprintShown |= field.replaceAll("[: ]", "").equalsIgnoreCase(sha1);
            }
            assertTrue(fingerprintShown);
            // The first name panel holds the subject and the second the issuer.
            List<DNDetailsPanel> names = find(panel, DNDetailsPanel.class);
            assertTrue(texts(names.get(0)).contains("Leaf"));
            assertTrue(texts(names.get(1)).contains("Test CA"));

            JTable extensions = find(find(panel, CertificateExtensionsPanel.class).get(0), JTable.class).get(0);
            // Rows follow the extension order: alternative names first, distribution points
            // second.
            assertEquals("Subject Alternative Name", extensions.getValueAt(0, 0));
            assertEquals("CRL Distribution Points", extensions.getValueAt(1, 0));
            assertTrue(find(panel, JEditorPane.class).get(0).getText().contains("leaf.example"));
            String pemShown = find(panel, JTextArea.class).get(0).getText();
            // The PEM area must hold exactly what toPem produces, with no extra whitespace.
            assertEquals(CertificateUtils.toPem(leaf), pemShown);
        }

        // The first window's panel is enough here; final lets the anonymous Callable use it.
        final CertificatePanel panel = (CertificatePanel) windows.get(0).getTopPanel();
        RecordingDialogDisplayer.reset();
        TestPki.onEdt(new Callable<Void>() {
            @Override
            public Void call() {
                // doClick(0) presses without holding the button down, so the EDT is not delayed.
                button(panel, "View ASN.1...").doClick(0);
                return null;
            }
        });
        // the ASN.1 view's licence check refuses here: only its notice is shown
        NotifyDescriptor asn1 = RecordingDialogDisplayer.shown.get(0);
        assertEquals(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"), asn1.getMessage());
        // behind it, the dump of the certificate
        Method dump = CertificatePanel.class.getDeclaredMethod("getAsn1Dump");
        dump.setAccessible(true);
        assertEquals(CertificateUtils.dumpCertificate(leaf), dump.invoke(panel));
    }

    /**
     * Gathers the text of every text component under the container, in the order find returns
     * them.
     */
    private static List<String> texts(java.awt.Container container) {
        List<String> texts = new ArrayList<String>();
        for (JTextComponent field : find(container, JTextComponent.class)) {
            texts.add(field.getText());
        }
        return texts;
    }

    /**
     * Returns the first button whose text matches exactly, and fails the test if none does.
     */
    private static AbstractButton button(java.awt.Container container, String text) {
        for (AbstractButton button : find(container, AbstractButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + text);
    }
}
