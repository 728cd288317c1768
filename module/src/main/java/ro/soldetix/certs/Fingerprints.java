package ro.soldetix.certs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Fingerprints {

    /**
     * Space character.
     */
    public static final String SPACE = " ";
    /**
     * Colon delimiter character.
     */
    public static final String COLON_DELIMITER = ":";
    /**
     * Number of hexadecimal digits per byte.
     */
    public static final int HEX_DIGITS_PER_BYTE = 2;
    /**
     * Group size used when pretty printing a hexadecimal digest.
     */
    public static final int BYTES_PER_GROUP = 4;

    /**
     * The supported digest algorithms used for computing certificate
     * fingerprints.
     */
    public static enum DigestAlgorithm {
        /**
         * MD5 algorithm (MD5 message digest algorithm as defined in RFC 1321).
         */
        MD5,
        /**
         * SHA1 algorithm (An NSA specification for the Secure Hash Algorithm
         * (SHA-1), a 160-bit hash function).
         */
        SHA1;
    }

    /**
     * Protected empty constructor to prevent instantiation of this utility
     * class.
     */
    protected Fingerprints() {
    }

    /**
     * Gets the digest of the given message, computed using the given digest
     * algorithm.
     *
     * @param providedMessage The message whose digest value must be computed.
     * @param providedDigestAlgorithm An enumeration value specifying the digest
     * algorithm that must be used to compute the digest of the given message.
     * @return the digest of the given message, computed using the given digest
     * algorithm or null if the given message is null.
     * @throws NoSuchAlgorithmException if the given digest algorithm is not
     * supported.
     */
    public static byte[] digest(final byte[] providedMessage, final DigestAlgorithm providedDigestAlgorithm)
            throws NoSuchAlgorithmException {
        byte[] digest = null;
        if (providedMessage != null) {
            // The enum names double as JCA algorithm names, so renaming a constant changes the
            // algorithm looked up and may make it unsupported.
            MessageDigest md = MessageDigest.getInstance(providedDigestAlgorithm.name());
            // A fresh instance is obtained per call, so the reset only guards against provider
            // state; the digest is computed over the whole message at once.
            md.reset();
            md.update(providedMessage);
            digest = md.digest();
        }
        return digest;
    }

    /**
     * Formats the given bytes as hexadecimal text split into groups by the
     * given delimiter.
     */
    public static String fingerprint(final byte[] providedMessage, final String providedDelimiter, final int providedGroupSize) {
        // Hex first, then padded to whole groups, then split with the delimiter; the group size
        // must match between the last two steps or the grouping will not line up.
        String digest = SerialNumberFormatter.toHex(providedMessage);
        digest = SerialNumberFormatter.alignGroups(digest, providedGroupSize);
        digest = SerialNumberFormatter.groupCharacters(digest, providedDelimiter, providedGroupSize, true);
        return digest;
    }

}
