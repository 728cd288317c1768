package ro.soldetix.lm.security;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Encrypts the security values kept in the preferences, with a key made from the cipher
 * password of the licensing options.
 */
public class LicenseCipher {

    private static final String ALGORITHM = "PBEWithMD5AndDES";

    private static final byte[] SALT = {0x4c, 0x69, 0x63, 0x65, 0x6e, 0x73, 0x65, 0x21};

    private static final int ITERATIONS = 1000;

    private final char[] password;

    private LicenseCipher(String password) {
        // password must not be null; it is kept as characters for the key spec.
        this.password = password.toCharArray();
    }

    public static LicenseCipher getInstance(String password) {
        return new LicenseCipher(password);
    }

    /**
     * @return the encrypted text, or null if it cannot be encrypted.
     */
    public byte[] encrypt(String text) {
        try {
            // Any failure, including a null text, gives null rather than an exception.
            return cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * @return the decrypted text, or null if there is nothing to decrypt or it cannot be
     *         decrypted.
     */
    public String decrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // A wrong password or damaged data also gives null, so callers cannot tell that apart
            // from missing data.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    private Cipher cipher(int mode) throws Exception {
        // A new key and cipher are made on every call, so the instance keeps no cipher state
        // between calls.
        SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(password));
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(mode, key, new PBEParameterSpec(SALT, ITERATIONS));
        return cipher;
    }
}
