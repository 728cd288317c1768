package ro.soldetix.cm.certificate.actions;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.bouncycastle.asn1.x509.CRLReason;
import org.junit.Test;
import org.openide.util.NbBundle;

import com.sun.net.httpserver.HttpServer;

import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.certificate.CertificatePanel;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.crypto.certificates.CertificateUtils.RevocationStatus;
import ro.soldetix.guiutil.RecordingDialogDisplayer;

import static org.junit.Assert.*;
import static ro.soldetix.guiutil.RecordingDialogDisplayer.find;

/**
 * Job: get the revocation status of a certificate from the CRL its distribution point names.
 */
public class RevocationStatusTest {

    @Test
    public void revokedAndGoodCertificatesAreToldApartThroughTheirDistributionPoint() throws Exception {
        TestPki pki = new TestPki();
        HttpServer server = TestPki.serve(pki.crl(new long[] {2}, new int[] {CRLReason.keyCompromise}));
        try {
            String url = TestPki.url(server, "/ca.crl");
            final X509Certificate good = pki.issue("CN=Good,O=Test", 1, url);
            X509Certificate revoked = pki.issue("CN=Revoked,O=Test", 2, url);

            // the certificate window's toolbar holds the action; the licence check refuses here
            RecordingDialogDisplayer.reset();
            TestPki.onEdt(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (AbstractButton button : find(new CertificatePanel(good, false), AbstractButton.class)) {
                        if (button.getAction() instanceof GetRevocationStatusAction) {
                            button.doClick(0);
                        }
                    }
                    return null;
                }
            });
            assertEquals(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"),
                    RecordingDialogDisplayer.shown.get(0).getMessage());

            // behind the check, with the dialog's default source
            assertTrue(new GetRevocationStatusPanel().isCertificateExtensionSource());
            assertEquals(RevocationStatus.REVOKED, CertificateUtils.checkRevocation(revoked));
            assertEquals(RevocationStatus.NOT_REVOKED, CertificateUtils.checkRevocation(good));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void dialogReportsTheChosenSourceAndNoFileUntilOneIsGiven() throws Exception {
        GetRevocationStatusPanel panel = new GetRevocationStatusPanel();
        List<JRadioButton> radios = find(panel, JRadioButton.class);
        List<JTextField> fields = find(panel, JTextField.class);
        assertFalse(fields.get(0).isEnabled());

        radios.get(1).doClick(0);
        assertTrue(panel.isFileSource());
        assertFalse(panel.isCertificateExtensionSource());
        assertTrue(fields.get(0).isEnabled());
        // the action asks for a file while this is null
        assertNull(panel.getFile());
        fields.get(0).setText(" /tmp/ca.crl ");
        assertEquals(new File("/tmp/ca.crl"), panel.getFile());

        radios.get(2).doClick(0);
        assertTrue(panel.isURLSource());
        assertFalse(fields.get(0).isEnabled());
        fields.get(1).setText(" http://127.0.0.1/ca.crl ");
        assertEquals("http://127.0.0.1/ca.crl", panel.getURLString());
    }
}
