package ro.soldetix.csr;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.soldetix.TestKeys;
import ro.soldetix.certificates.CertParameters;
import ro.soldetix.certificates.CertificateRequestContext;
import ro.soldetix.certrequest.CertRequestInfo;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.certs.SignatureOids;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.CaReplyChainException;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.signing.error.ManifestIOException;

import static org.junit.Assert.*;

/**
 * Job 4: CSR out and in, signing it as a CA, importing the CA reply, extending a self-signed
 * certificate.
 */
public class CsrJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KeyStore store;
    private KeyPair caPair;
    private X509Certificate caCert;
    private KeyPair subjectPair;
    private X509Certificate subjectCert;

    @Before
    public void caAndSubjectEntries() throws Exception {
        store = KeyStoreUtils.createKeyStore(null, KeyStoreType.JKS);
        caPair = TestKeys.keyPair(KeyAlgorithm.Algorithm.RSA);
        caCert = TestKeys.selfSigned(caPair, "CN=Test CA,O=Test");
        KeyStoreTool.importPrivateKey(caPair.getPrivate(), caCert, store, "ca", "pw", true);
        subjectPair = TestKeys.keyPair(KeyAlgorithm.Algorithm.RSA);
        subjectCert = TestKeys.selfSigned(subjectPair, "CN=Subject,OU=Unit,O=Test");
        KeyStoreTool.importPrivateKey(subjectPair.getPrivate(), subjectCert, store, "subject", "pw", true);
    }

    private File writeCsr(CertificateUtils.CsrType type, String challenge) throws Exception {
        File csr = tmp.newFile("request." + type);
        assertTrue(CertificateUtils.writeCsr(subjectPair.getPrivate(), subjectCert, SignatureOids.SignatureAlgorithm.SHA1WithRSA, challenge, type,
                csr.getPath()));
        return csr;
    }

    @Test
    public void csrOfEitherTypeIsReadBackWithSubjectAndKey() throws Exception {
        SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(subjectPair.getPublic().getEncoded());
        CertRequestInfo pkcs10 = CsrProcessor.parseCsr(writeCsr(CertificateUtils.CsrType.PKCS10, null));
        assertEquals(new X500Name("CN=Subject,OU=Unit,O=Test"), pkcs10.getSubject());
        assertEquals(key, pkcs10.getSubjectPublicKeyInfo());

        CertRequestInfo spkac = CsrProcessor.parseCsrOfType(writeCsr(CertificateUtils.CsrType.SPKAC, "challenge"), CertificateUtils.CsrType.SPKAC);
        assertEquals(new X500Name("CN=Subject,OU=Unit,O=Test"), spkac.getSubject());
        assertEquals(key, spkac.getSubjectPublicKeyInfo());

        try {
            CsrProcessor.parseCsr(tmp.newFile("empty.csr"));
            fail("an empty file was read as a CSR");
        } catch (ManifestIOException expected) {
        }
    }

    @Test
    public void signedCsrIsImportedAsCaReplyOfItsOwnEntryOnly() throws Exception {
        CertRequestInfo csr = CsrProcessor.parseCsr(writeCsr(CertificateUtils.CsrType.PKCS10, null));
        Date now = new Date();
        CertificateRequestContext context = new CertificateRequestContext(csr, CertParameters.CertParamVersion.V3, BigInteger.TEN, now,
                new Date(now.getTime() + 30 * TestKeys.DAY), new X509Certificate[] {caCert});
        X509Certificate[] reply = CsrProcessor.createCaReplyChain(caPair.getPrivate(), context, AlgorithmSpec.SHA1_WITH_RSA, "BC");
        reply[0].verify(caPair.getPublic());
        assertEquals(caCert, reply[1]);

        File replyFile = tmp.newFile("reply.p7b");
        CertificateUtils.saveCertificates(reply, replyFile.getPath(), CertificateUtils.CertificateFormat.CERT_CHAIN_PKCS7);

        // as ImportCAReplyAction
        X509Certificate[] loaded = ro.soldetix.certs.CertificateUtils.orderChain(CertificateUtils.loadCertificates(replyFile.getPath()));
        List<KeyStore> stores = Collections.singletonList(store);
        try {
            KeyStoreUtils.buildImportChain(loaded, stores, store, "ca");
            fail("reply imported into an entry with another key");
        } catch (CaReplyChainException expected) {
        }
        X509Certificate[] chain = KeyStoreUtils.buildImportChain(loaded, stores, store, "subject");
        KeyStoreTool.importCaReply(store, chain, "subject", "pw");
        Certificate[] stored = store.getCertificateChain("subject");
        assertEquals(2, stored.length);
        assertEquals(reply[0], stored[0]);
    }

    @Test
    public void selfSignedCertificateValidityIsExtended() throws Exception {
        Date until = new Date(caCert.getNotAfter().getTime() + 365 * TestKeys.DAY);
        X509Certificate extended = CertificateUtils.extendValidity(caPair.getPrivate(), caCert, until, CertificateUtils.CertVersion.V3);
        extended.verify(caPair.getPublic());
        assertEquals(until.getTime() / 1000, extended.getNotAfter().getTime() / 1000);
        assertEquals(caCert.getSubjectX500Principal(), extended.getSubjectX500Principal());

        KeyStoreTool.importCaReply(store, new Certificate[] {extended}, "ca", "pw");
        assertEquals(extended, store.getCertificate("ca"));
    }
}
