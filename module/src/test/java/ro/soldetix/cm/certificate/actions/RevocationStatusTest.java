/*
 * Serves a CRL from a local HttpServer that lists serial 2 as revoked for key compromise. It
 * issues two certificates whose distribution point is that URL: serial 1, which stays good, and
 * serial 2, which is revoked. Clicking the revocation action on a CertificatePanel only records
 * the licence notice, so the lookup itself is checked directly with
 * CertificateUtils.checkRevocation. The server is stopped in finally whatever the outcome.
 */
package ro.soldetix.cm.certificate.actions;

import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;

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
        // The arrays run in parallel: serial 2 is paired with the reason keyCompromise.
        HttpServer server = TestPki.serve(pki.crl(new long[] {2}, new int[] {CRLReason.keyCompromise}));
        try {
            // Both certificates name this URL, so checkRevocation must fetch the CRL from the
            // local server.
            String url = TestPki.url(server, "/ca.crl");
            final X509Certificate good = pki.issue("CN=Good,O=Test", 1, url);
            X509Certificate revoked = pki.issue("CN=Revoked,O=Test", 2, url);

            // the certificate window's toolbar holds the action; the licence check refuses here
            RecordingDialogDisplayer.reset();
            TestPki.onEdt(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Every button whose action is GetRevocationStatusAction is clicked; other
                    // toolbar buttons are left alone.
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
            // stop(0) closes the server at once without waiting for exchanges to finish.
            server.stop(0);
        }
    }
}
