package ro.soldetix.keystore;

import java.io.File;
import java.io.FileReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.PEMReader;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.soldetix.TestKeys;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.keystore.KeyStoreTool.CertChainType;
import ro.soldetix.keystore.KeyStoreTool.HeadCertType;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.security.keys.KeyPairEntry;
import ro.soldetix.security.keys.KeyPairLoader;
import ro.soldetix.security.keys.PrivateKeys;

import static org.junit.Assert.*;

/**
 * Job 3: key pairs in and out of a keystore, as the import and export actions call the core.
 */
public class KeyImportExportTest {

    private static final String PROVIDER = "BC";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KeyPair keyPair;
    private X509Certificate cert;
    private KeyStore store;

    @Before
    public void keyPairEntry() throws Exception {
        keyPair = TestKeys.keyPair(KeyAlgorithm.Algorithm.RSA);
        cert = TestKeys.selfSigned(keyPair, "CN=Export Test,O=Test");
        store = KeyStoreUtils.createKeyStore(null, KeyStoreType.JKS);
        KeyStoreTool.importPrivateKey(keyPair.getPrivate(), cert, store, "pair", "entry", true);
    }

    private String file(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    @Test
    public void pkcs12RoundTrip() throws Exception {
        String p12 = file("pair.p12");
        KeyStoreTool.exportKeyPairToPkcs12(store, "pair", "entry", p12, "filepw", PROVIDER);

        KeyPairEntry entry = KeyPairLoader.loadKeyPair(p12, "filepw", PROVIDER);
        KeyStore target = KeyStoreUtils.createKeyStore(KeyStoreUtils.getProviderName(KeyStoreType.BKS), KeyStoreType.BKS);
        KeyStoreTool.importKeyPair(target, "imported", "pw", entry);
        assertEquals(keyPair.getPrivate(), target.getKey("imported", "pw".toCharArray()));
        assertEquals(cert, target.getCertificate("imported"));
    }

    @Test
    public void privateKeyRoundTripsInEachFormat() throws Exception {
        String plain = file("plain.pem");
        KeyStoreTool.exportPrivateKey(store, "pair", "entry", plain, true);
        assertEquals(keyPair.getPrivate(), PrivateKeys.readPrivateKey(plain, null, PROVIDER, PrivateKeys.KeyFormat.PKCS8));

        String der = file("plain.der");
        KeyStoreTool.exportPrivateKey(store, "pair", "entry", der, false);
        assertEquals(keyPair.getPrivate(), PrivateKeys.readPrivateKey(der, null, PROVIDER, PrivateKeys.KeyFormat.PKCS8));

        String pkcs8 = file("encrypted.p8");
        KeyStoreTool.exportPrivateKeyWithOptions(store, "pair", "entry", pkcs8, true, PrivateKeys.PbeAlgorithm.PBE_SHA1_3DES, "filepw", PROVIDER);
        assertEquals(keyPair.getPrivate(), PrivateKeys.readPrivateKey(pkcs8, "filepw", PROVIDER, PrivateKeys.KeyFormat.PKCS8));

        String openSsl = file("openssl.pem");
        KeyStoreTool.exportPrivateKeyWithHandler(store, "pair", "entry", openSsl, true, PrivateKeys.OpenSslCipher.AES_128_CBC, "filepw", PROVIDER);
        assertEquals(keyPair.getPrivate(), PrivateKeys.readPrivateKey(openSsl, "filepw", PROVIDER, PrivateKeys.KeyFormat.OPEN_SSL));
    }

    @Test
    public void publicKeyCertificateAndChainExports() throws Exception {
        String pub = file("public.pem");
        KeyStoreTool.exportPublicKey(store, "pair", pub, true);
        PEMReader reader = new PEMReader(new FileReader(pub));
        assertEquals(keyPair.getPublic(), (PublicKey) reader.readObject());
        reader.close();

        for (HeadCertType type : HeadCertType.values()) {
            String path = file(type + ".cer");
            KeyStoreTool.exportCertificate(store, "pair", path, type);
            assertArrayEquals(type.toString(), new X509Certificate[] {cert}, CertificateUtils.loadCertificates(path));
        }
        for (CertChainType type : CertChainType.values()) {
            String path = file(type + ".p7b");
            KeyStoreTool.exportCertificateChain(store, "pair", path, type);
            assertArrayEquals(type.toString(), new X509Certificate[] {cert}, CertificateUtils.loadCertificates(path));
        }
    }
}
