package ro.soldetix.certs;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Utility class which provides ASN1 Object identifiers for signature algorithms.
 */
public final class SignatureOids {

    /**
     * Enum class that specifies the algorithm identifiers.
     */
    public static enum SignatureAlgorithm {
        MD2WithRSA,
        MD5WithRSA,
        SHA1WithRSA,
        SHA1WithDSA
    }

    protected SignatureOids() {
    }

    /**
     * Returns the Object identifier of the given signature algorithm.
     *
     * @param algorithm the signature algorithm enum entry.
     * @return the Object identifier object.
     *
     * @throws NoSuchAlgorithmException if the algorithm has no known identifier.
     */
    @SuppressWarnings("deprecation")
    public static ASN1ObjectIdentifier getOid(SignatureAlgorithm algorithm) throws NoSuchAlgorithmException {
        // A null algorithm makes this switch throw NullPointerException before any case is
        // checked, rather than NoSuchAlgorithmException.
        switch (algorithm) {
            case MD2WithRSA: return PKCSObjectIdentifiers.md2WithRSAEncryption;
            case MD5WithRSA: return PKCSObjectIdentifiers.md5WithRSAEncryption;
            case SHA1WithRSA: return PKCSObjectIdentifiers.sha1WithRSAEncryption;
            case SHA1WithDSA:
                // DSA with SHA1 identifier, built from its dotted form
                return new ASN1ObjectIdentifier("1.2.840.10040.4.3");
            // None of the four current constants reach this branch; a constant added to
            // SignatureAlgorithm without its own case lands here, with its name as the message.
            default:
                throw new NoSuchAlgorithmException(algorithm.toString());
        }
    }

}
