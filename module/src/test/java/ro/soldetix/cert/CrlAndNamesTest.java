package ro.soldetix.cert;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ro.soldetix.TestKeys;
import ro.soldetix.cert.extension.CrlUtils;
import ro.soldetix.cert.extension.ExtensionValue;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.certs.DistinguishedNames;
import ro.soldetix.security.algorithm.KeyAlgorithm;

import static org.junit.Assert.*;

/**
 * Job 7: reading a CRL and its revoked entries; distinguished names and fingerprints.
 */
public class CrlAndNamesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void crlFromFileAndHttpListsRevokedEntries() throws Exception {
        KeyPair caPair = TestKeys.keyPair(KeyAlgorithm.Algorithm.RSA);
        Date now = new Date();
        X509v2CRLBuilder builder = new X509v2CRLBuilder(new X500Name("CN=Test CA"), now);
        builder.setNextUpdate(new Date(now.getTime() + TestKeys.DAY));
        builder.addCRLEntry(BigInteger.valueOf(1234), now, CRLReason.keyCompromise);
        builder.addExtension(X509Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(7)));
        final byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build(caPair.getPrivate())).getEncoded();
        File crlFile = tmp.newFile("list.crl");
        Files.write(crlFile.toPath(), encoded);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.crl", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, encoded.length);
                OutputStream body = exchange.getResponseBody();
                body.write(encoded);
                body.close();
            }
        });
        server.start();
        X509CRL fromHttp;
        try {
            fromHttp = (X509CRL) CrlUtils.loadCrl("http://127.0.0.1:" + server.getAddress().getPort() + "/list.crl");
        } finally {
            server.stop(0);
        }
        X509CRL crl = (X509CRL) CrlUtils.loadCrl(crlFile.toURI().toURL().toString());
        assertEquals(crl, fromHttp);

        // as CrlPanel builds its tree
        JcaX509CRLHolder holder = new JcaX509CRLHolder(crl);
        List<ExtensionValue> crlExtensions = CrlUtils.getExtensions(holder);
        assertEquals("CRL Number", crlExtensions.get(0).getName());
        assertEquals("7", crlExtensions.get(0).getHtmlValue());
        Collection<?> revoked = holder.getRevokedCertificates();
        assertEquals(1, revoked.size());
        X509CRLEntryHolder entry = (X509CRLEntryHolder) revoked.iterator().next();
        assertEquals(BigInteger.valueOf(1234), entry.getSerialNumber());
        assertEquals("Key compromise (1)", CrlUtils.getEntryExtensions(entry).get(0).getHtmlValue());
        assertTrue(CrlUtils.toAsn1Text(holder).length() > 0);

        File notACrl = tmp.newFile("not.crl");
        Files.write(notACrl.toPath(), "not a CRL".getBytes("US-ASCII"));
        try {
            CrlUtils.loadCrl(notACrl.toURI().toURL().toString());
            fail("text read as a CRL");
        } catch (CRLException expected) {
        }
    }

    @Test
    public void namesAndFingerprintsAreParsedAndFormatted() throws Exception {
        Map<String, List<String>> typed = DistinguishedNames.parseComponentsLenient("CN=Doe\\, John; OU=Unit, OU=\"Dept, East\", C=RO");
        assertEquals(Arrays.asList("Doe, John"), typed.get("CN"));
        assertEquals(Arrays.asList("Unit", "Dept, East"), typed.get("OU"));
        assertEquals(Arrays.asList("RO"), typed.get("C"));

        KeyPair keyPair = TestKeys.keyPair(KeyAlgorithm.Algorithm.RSA);
        X509Certificate cert = TestKeys.selfSigned(keyPair, "CN=Jane,OU=A,OU=B,O=Org");
        Map<String, List<String>> subject = DistinguishedNames.subjectComponents(cert);
        assertEquals(Arrays.asList("A", "B"), subject.get("OU"));
        assertEquals("O=Org", CertificateUtils.getFirstValue(subject, "O", true));
        assertEquals("Jane (Jane)", CertificateUtils.getDisplayName(cert));

        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        StringBuilder expected = new StringBuilder();
        for (byte b : sha1) {
            expected.append(expected.length() == 0 ? "" : ":").append(String.format("%02X", b));
        }
        assertEquals(expected.toString(), ro.soldetix.crypto.certificates.CertificateUtils.getSha1Fingerprint(cert));
    }
}
