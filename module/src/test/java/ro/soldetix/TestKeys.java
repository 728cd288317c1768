package ro.soldetix;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ro.soldetix.certificates.CertParameters;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.algorithm.KeyAlgorithm;

/**
 * Test data made the way the program makes it: key pairs and self-signed certificates from the
 * core classes, with the BouncyCastle provider registered as the program does at start.
 */
public final class TestKeys {

    public static final long DAY = 24L * 60 * 60 * 1000;

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private TestKeys() {
    }

    public static KeyPair keyPair(KeyAlgorithm.Algorithm algorithm) throws Exception {
        return KeyAlgorithm.generateSecretKey(algorithm, algorithm == KeyAlgorithm.Algorithm.RSA ? 1024 : 512, null, null);
    }

    public static X509Certificate selfSigned(KeyPair keyPair, String dn) throws Exception {
        AlgorithmSpec alg = keyPair.getPublic().getAlgorithm().equals("DSA") ? AlgorithmSpec.SHA1_WITH_DSA : AlgorithmSpec.SHA1_WITH_RSA;
        Date now = new Date();
        return CertificateUtils.createSelfSigned(keyPair,
                new CertParameters(CertParameters.CertParamVersion.V3, new X500Name(dn), null, BigInteger.valueOf(now.getTime()), now,
                        new Date(now.getTime() + 365 * DAY)), alg, null);
    }
}
