package ro.soldetix.security.keys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.interfaces.DHKey;

import org.apache.commons.ssl.PKCS8Key;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.openssl.MiscPEMGenerator;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.PasswordFinder;
import org.bouncycastle.util.io.pem.PemObject;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.error.KeyLoadException;
import ro.soldetix.keystore.error.KeyPairEntryException;
import ro.soldetix.keystore.error.KeyExportException;

/**
 * Private keys are used in the signature or encryption process.
 * This class provides operations with PKCS#8 and OpenSSL private keys.
 */
public class PrivateKeys
{
    /** DSA algorithm name. */
    private static final String DSA_ALGORITHM = "DSA";
    /** RSA algorithm name. */
    private static final String RSA_ALGORITHM = "RSA"; 

    /**
     * Sentinel from getKeySize for keys that are neither RSA, DSA nor DH. Callers must check for
     * it before treating the result as a bit count.
     */
    public static final int UNKNOWN_SIZE = -1;
    
    /** Password finder that always returns the same password. */
    static class FixedPasswordFinder implements PasswordFinder
    {
        private String password = null;

        /**
         * Constructor.
         * 
         * @param password the password that the finder returns.
         */
        public FixedPasswordFinder(final String password)
        {
            this.password = password;
        }

        /**
         * Get the string password.
         * 
         * @return the password in char array.
         */
        public char[] getPassword()
        {
            // A null password yields an empty array rather than null, so this finder never returns
            // null to the PEM reader.
            if (password == null)
            {
                return (new char[0]);
            }
            // A new array is built on every call, so a caller that wipes the returned chars does
            // not alter the stored password.
            return password.toCharArray();
        }

    }

    /**
     * Options for export of PKCS8 private keys using the PBE password based encryption.
     */
    public static enum PbeAlgorithm
    {
        /** PBE password based encryption cipher. The algorithm SHA-1 and 2-key triple DES is used for encryption of the private key. */
        PBE_SHA1_2DES,
        /** PBE password based encryption cipher. The algorithm SHA-1 and 3-key triple DES is used for encryption of the private key. */
        PBE_SHA1_3DES,
        /** PBE password based encryption cipher. The algorithm SHA-1 and RC2 40-bit is used for encryption of the private key. */
        PBE_SHA1_RC2_40,
        /** PBE password based encryption cipher. The algorithm SHA-1 and RC2 128-bit is used for encryption of the private key. */
        PBE_SHA1_RC2_128,
        /** PBE password based encryption cipher. The algorithm SHA-1 and RC4 40-bit is used for encryption of the private key. */
        PBE_SHA1_RC4_40,
        /** PBE password based encryption cipher. The algorithm SHA-1 and RC4 128-bit is used for encryption of the private key. */
        PBE_SHA1_RC4_128
    }

    /**
     * Option for encrypting and exporting of private keys in various formats.
     */
    public static enum OpenSslCipher
    {
        /** AES-128 cipher in CBC mode. */
        AES_128_CBC ("AES-128-CBC"),
        /** AES-128 cipher in CFB mode. */
        AES_128_CFB ("AES-128-CFB"),
        /** AES-128 cipher in ECB mode. */
        AES_128_ECB ("AES-128-ECB"),
        /** AES-128 cipher in OFB mode. */
        AES_128_OFB ("AES-128-OFB"),
        /** Blowfish cipher in CBC mode. */
        BF_CBC ("BF-CBC"),
        /** Blowfish cipher in CFB mode. */
        BF_CFB ("BF-CFB"),
        /** Blowfish cipher in ECB mode. */
        BF_ECB ("BF-ECB"),
        /** Blowfish cipher in OFB mode. */
        BF_OFB ("BF-OFB"),
        /** DES cipher in CBC mode. */
        DES_CBC ("DES-CBC"),
        /** DES cipher in CFB mode. */
        DES_CFB ("DES-CFB"),
        /** DES cipher in ECB mode. */
        DES_ECB ("DES-ECB"),
        /** DES cipher in OFB mode. */
        DES_OFB ("DES-OFB"),
        /** Two-key triple DES cipher. */
        DES_EDE ("DES-EDE"),
        /** Two-key triple DES cipher in CBC mode. */
        DES_EDE_CBC ("DES-EDE-CBC"),
        /** Two-key triple DES cipher in CFB mode. */
        DES_EDE_CFB ("DES-EDE-CFB"),
        /** Two-key triple DES cipher in ECB mode. */
        DES_EDE_ECB ("DES-EDE-ECB"),
        /** Two-key triple DES cipher in OFB mode. */
        DES_EDE_OFB ("DES-EDE-OFB"),
        /** Three-key triple DES cipher. */
        DES_EDE3 ("DES-EDE3"),
        /** Three-key triple DES cipher in CBC mode. */
        DES_EDE3_CBC ("DES-EDE3-CBC"),
        /** Three-key triple DES cipher in CFB mode. */
        DES_EDE3_CFB ("DES-EDE3-CFB"),
        /** Three-key triple DES cipher in ECB mode. */
        DES_EDE3_ECB ("DES-EDE3-ECB"),
        /** Three-key triple DES cipher in OFB mode. */
        DES_EDE3_OFB ("DES-EDE3-OFB"),
        /** RC2 cipher in CBC mode. */
        RC2_CBC ("RC2-CBC"),
        /** RC2 cipher in CFB mode. */
        RC2_CFB ("RC2-CFB"),
        /** RC2 cipher in ECB mode. */
        RC2_ECB ("RC2-ECB"),
        /** RC2 cipher in OFB mode. */
        RC2_OFB ("RC2-OFB"),
        /** RC2 cipher using 40-bit keys and in CBC mode. */
        RC2_40_CBC ("RC2-40-CBC"),
        /** RC2 cipher using 64-bit keys and in CBC mode. */
        RC2_64_CBC ("RC2-64-CBC");

        /**
         * OpenSSL-style cipher name, such as "DES-EDE3-CBC". writeEncryptedOpenSsl passes it to
         * MiscPEMGenerator as the algorithm, so changing a value changes the cipher requested at
         * export.
         */
        private final String name;

        /**
         * Constructor used to define the name of this OpenSSL cipher.
         * @param name name of the cipher
         */
        private OpenSslCipher (String name)
        {
            this.name = name;
        }

        /**
         * Override of the string conversion method.
         * @return the name of the cipher.
         */
        @Override
        public String toString()
        {
            // writeEncryptedOpenSsl gets the algorithm name through toString. This must return the
            // OpenSSL form, for example "AES-128-CBC", not the constant name AES_128_CBC.
            return name;
        }
    }

    /**
     * Formats for loading and exporting private keys. 
     */
    public static enum KeyFormat
    {
        /** PKCS8 encoded private keys. */
        PKCS8,
        /** OpenSSL private keys. */
        OPEN_SSL
    }

    /**
     * Protected constructor to avoid class instantiation.
     */
    protected PrivateKeys()
    {
    }
    
    /**
     * Read a PKCS8 encoded private key file (no password protection).
     * The private key is returned as an java.security.PrivateKey instance.
     *
     * @param filePath The private key file path
     * @param provider provider name. If this parameter is null, then will be used the default provider from java security.Security
     * @return The private key extracted from the given file
     * @throws MissingParameterException In case of missing parameter
     * @throws KeyLoadException In case the private key could not be loaded
     * @throws IOException In case of a file exception
     * @throws GeneralSecurityException In case of any cryptographic exception
     */
    public static PrivateKey readPkcs8PrivateKey(String filePath, String provider) throws MissingParameterException, KeyLoadException,
                                                                                         IOException, GeneralSecurityException
    {
        PrivateKey privateKey = null;
        // An empty path is rejected like null, before any file is opened.
        if (filePath==null || filePath.length()==0) {
            throw new MissingParameterException("privateKeyFilePath parameter required.");
        }

        FileInputStream fis = new FileInputStream(filePath);
        // An empty password array means the file is read as an unprotected key.
        PKCS8Key key = new PKCS8Key(fis, new char[0]);
        byte[] decryptedKey = key.getDecryptedBytes();
        // The decrypted bytes are the plain PKCS#8 DER encoding, which is the input
        // PKCS8EncodedKeySpec expects.
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decryptedKey);
        
        //detecting the algorithm
        String algorithm = null;
        // Only DSA and RSA are mapped. Any other key type leaves algorithm null and ends in the
        // KeyLoadException below.
        if (key.isDSA()) algorithm = DSA_ALGORITHM;
        else if (key.isRSA()) algorithm = RSA_ALGORITHM;
        if (algorithm==null) {
            throw new KeyLoadException("The private key could not be loaded. " +
                "Details: The private key does not seem to be of a recognized type algorithm (DSA or RSA)");
        }
        
        KeyFactory kf = null;
        // Only null selects the default provider lookup. An empty string is passed on to
        // getInstance as a provider name.
        if (provider != null ) {
            kf = KeyFactory.getInstance(algorithm, provider);
        }
        else 
        {
            kf = KeyFactory.getInstance(algorithm);
        }        
        privateKey = kf.generatePrivate(spec);
        
        return privateKey;
    }

    /**
     * Read a PKCS8 encoded private key file protected by password.
     * The private key is returned as an java.security.PrivateKey instance. 
     *
     * @param filePath The private key file path
     * @param password The password used to unlock the private key
     * @param provider The name of the crypto provider aimed to be used to read the private key
     * @param bouncyCastleProviderName the name of the BouncyCastle crypto provider 
     * @return The private key extracted from the given file
     * @throws MissingParameterException In case of missing parameter
     * @throws KeyLoadException In case the private key could not be loaded
     * @throws IOException In case of a file exception
     * @throws GeneralSecurityException In case of any cryptographic exception
     */
    public static PrivateKey readPemPrivateKey(final String filePath, final String password, final String provider,
                                               final String bouncyCastleProviderName) throws MissingParameterException,
                                                                                                              KeyLoadException, IOException, GeneralSecurityException
    {
        PrivateKey key = null;
        Object toKey = null;
        if (filePath==null || filePath.length()==0) {
            throw new MissingParameterException("privateKeyFilePath parameter required.");
        }

        // Unlike readPkcs8PrivateKey, both provider names are mandatory here, and empty strings
        // count as missing.
        if (provider==null || provider.length()==0) {
            throw new MissingParameterException("provider parameter required.");
        }
                // This check reports the same message as the provider check above, so the message
                // alone does not tell the two apart.
                if (bouncyCastleProviderName==null || bouncyCastleProviderName.length()==0) {
                    throw new MissingParameterException("provider parameter required.");
                }

                File pcks8File = new File(filePath);
                // File.length is 0 for a nonexistent path too, so a missing file is reported here
                // as an empty key file rather than as an IOException.
                if (pcks8File.length() <= 0)
                {
                    throw new KeyLoadException("The private key file is empty");
                }
                PemKeyReader keyPairEntry =
                    new PemKeyReader(provider, bouncyCastleProviderName);
                    
                toKey = keyPairEntry.readPemObject(pcks8File, password);
                
                // A null result from readPemObject is not yet an error. It leaves key null, which
                // triggers the raw-bytes fallback below.
                if (toKey == null)
                {
                    key = null;
                }
                else
                {
                    // Content that is not a PrivateKey, for example a KeyPair, is rejected here
                    // and never reaches the fallback.
                    if (!(toKey instanceof PrivateKey))
                    {
                        throw new KeyLoadException("The private key file does not contain a " +
                            "private key. The content is an instance of \"" + toKey.getClass().getName() +
                            "\" class");
                    }
                    key = (PrivateKey)toKey;
                }
                
                // This is reached only when readPemObject returned null. The whole file is then
                // decoded directly with the same password.
                if (key == null)
                {
                    // Fall back to decoding the raw file content
                    byte[] privateKeyBytes = getBytesFromFile(pcks8File);
                    
                    if (privateKeyBytes == null)
                        throw new KeyLoadException("The content of the private key could not be retrieved.");
                    key = keyPairEntry.decryptPrivateKey(privateKeyBytes, password);
                }

                // Both the PEM read and the raw decode produced nothing.
                if (key == null)
                {
                    throw new KeyLoadException("The content of the given private " +
                        "key input file could not be parsed as a PCKS#8 private key.");
                }
        return key;
    }
    
    /**
     * Read an OpenSSL encoded private key file protected by password.
     * The private key is returned as an java.security.PrivateKey instance.
     * 
     * @param filePath The private key file path
     * @param password The password used to unlock the private key
     * @param provider The crypto provider name
     * @param sunJceProviderName The name of the additional crypto provider
     * @return The private key extracted from the given file
     * @throws MissingParameterException In case of missing parameter
     * @throws KeyLoadException In case the private key could not be loaded
     * @throws IOException In case of a file exception
     * @throws GeneralSecurityException In case of any cryptographic exception
     */
    public static PrivateKey readOpenSslPrivateKey(final String filePath, final String password, final String provider,
                                                   final String sunJceProviderName) throws MissingParameterException,
                                                                                                              KeyLoadException, IOException, GeneralSecurityException
    {
        PrivateKey key = null;
        Object toKey = null;
        KeyPair keyPair = null;
        
        if (filePath==null || filePath.length()==0) {
            throw new MissingParameterException("privateKeyFilePath parameter required.");
        }

        if (provider==null || provider.length()==0) {
            throw new MissingParameterException("provider parameter required.");
        }

        if (sunJceProviderName==null || sunJceProviderName.length()==0) {
            throw new MissingParameterException("provider parameter required.");
        }

        File opensslFile = new File(filePath);
        // As in readPemPrivateKey, a nonexistent path also has length 0 and is reported as an
        // empty file.
        if (opensslFile.length() <= 0)
        {
            throw new KeyLoadException("The private key file is empty");
        }

            PemKeyReader keyPairEntry =
                new PemKeyReader(provider, sunJceProviderName);
                
            toKey = keyPairEntry.readPemObject(opensslFile, password);

        // A null result skips the checks below and ends as a KeyLoadException at the final null
        // check.
        if (toKey != null)
        {
            // This OpenSSL path requires a KeyPair, whereas readPemPrivateKey requires a bare
            // PrivateKey. Swapping the readers makes both reject valid files.
            if (!(toKey instanceof KeyPair))
            {
                throw new KeyLoadException("The openssl private key file should have " +
                    "contained a KeyPair object. But, the content is an " +
                    "instance of \"" + toKey.getClass().getName() +
                    "\" class");
            }
            keyPair = (KeyPair)toKey;
            key = keyPair.getPrivate();
        }
        
        if (key == null)
        {
            throw new KeyLoadException("The content of the given private " +
                "key input file could not be parsed as an OpenSSL private key.");
        }
        return key;
    }

    /**
     * Export the private key to the local file system using the PKCS#8 ASN.1 data structure format.
     * PKCS#8 describes a format for the storage of private key information. It also describes an
     * optional encryption method for storing encrypted private keys, based on a password input.
     * 
     * @param privateKey The private key
     * @param exportFilePath The file path to export to
     * @param pemFormat If the private key is exported in PEM format 
     * @param pbeAlgorithm The password based encryption (PBE) algorithm to use for private key exporting (can be <code>null</code>)
     * @param password The password to use for the encryption of the private key
     * @param providerString The JCE provider to be used for encryption cipher initialization
     * @throws MissingParameterException In case of missing parameter
     * @throws IOException In case of a file exception
     * @throws NoSuchProviderException In case the requested crypto provider is not available
     * @throws NoSuchAlgorithmException In case of any cryptographic exception
     */
    public static void exportPkcs8PrivateKey(final PrivateKey privateKey, final String exportFilePath, boolean pemFormat,
                                              final PbeAlgorithm pbeAlgorithm, final String password, final String providerString)
                                                                                                               throws MissingParameterException, IOException, NoSuchProviderException, NoSuchAlgorithmException
    {
        if (privateKey==null) {
            throw new MissingParameterException("privateKey parameter is required.");
        }
        if (exportFilePath==null || exportFilePath.length()==0) {
            throw new MissingParameterException("exportFilePath parameter is required.");
        }
        File exportFile = new File(exportFilePath);
        // pbeAlgorithm decides whether the key is encrypted, and pemFormat decides PEM or binary
        // output. The four branches cover every combination, so exactly one runs.
        if (pemFormat==true && pbeAlgorithm!=null) {
            writeEncryptedPkcs8Pem(privateKey, exportFile, pbeAlgorithm, password, providerString);
        }
        else if (pemFormat==true && pbeAlgorithm==null) {
            writePkcs8Pem(privateKey, exportFile);
        }
        else if (pemFormat==false && pbeAlgorithm!=null) {
            writeEncryptedPkcs8(privateKey, exportFile, pbeAlgorithm, password, providerString);
        }
        else if (pemFormat==false && pbeAlgorithm==null) {
            // On the unencrypted branches, password and providerString are not used.
            writeRawPrivateKey(privateKey, exportFile);
        }
    }

    /**
     * Writes the encoded private key bytes, without a PEM wrapper.
     * 
     * @param privateKey The private key
     * @param exportFile The file to export to
     * @throws MissingParameterException In case of missing parameter
     * @throws IOException In case of a file exception
     */
    private static void writeRawPrivateKey(final PrivateKey privateKey, final File exportFile)
                                                                                               throws MissingParameterException, IOException
    {
        if (privateKey==null) {
            throw new MissingParameterException("privateKey parameter is required.");
        }
        if (exportFile==null) {
            throw new MissingParameterException("exportFile parameter is required.");
        }
        FileOutputStream fos = null;
        try {
            // The file is created or truncated before the encoding is checked. A key with no
            // encoding therefore leaves an empty file behind.
            fos = new FileOutputStream(exportFile);
            byte[] encoded = privateKey.getEncoded();
            if (encoded==null) {
                throw new IOException("Private key encoding not" +
                    " supported!(Null byte array when obtaining private" +
                    " key encoded bytes)");
            }
            fos.write(encoded);
        } finally {
            if (fos!=null) {
                // Close failures are swallowed so that an exception from the write, if any, is the
                // one that propagates.
                try { fos.close(); } catch (IOException ioe) {/*ignore*/}
            }
        }
    }

    /**
     * Writes the encrypted PKCS#8 ASN.1 data structure to the file system.
     * 
     * @param privateKey The private key
     * @param exportFile The file to export to
     * @param pbeAlgorithm The password based encryption algorithm
     * @param password The password used for key ciphering
     * @param providerString The JCE crypto provider to be used for the initialization of the cipher object
     * @throws MissingParameterException In case of missing parameter
     * @throws IOException In case of a file exception
     * @throws NoSuchProviderException In case the requested crypto provider is not available
     * @throws NoSuchAlgorithmException In case of any cryptographic exception
     */
    private static void writeEncryptedPkcs8(final PrivateKey privateKey, final File exportFile, final PbeAlgorithm pbeAlgorithm,
                                             final String password, final String providerString) throws MissingParameterException,
                                                                                                        IOException, NoSuchProviderException, NoSuchAlgorithmException
    {
        if (privateKey==null) {
            throw new MissingParameterException("privateKey parameter is required.");
        }
        if (exportFile==null) {
            throw new MissingParameterException("exportFile parameter is required.");
        }
        if (password==null) {
            throw new MissingParameterException("password parameter is required.");
        }
        if (providerString==null || providerString.length()==0) {
            throw new MissingParameterException("providerString parameter is required.");
        }

        //mapping with PKCS8 algorithm names
        String algorithm = null;
        // pbeAlgorithm must be non-null, because a switch on a null enum throws
        // NullPointerException. The public caller only routes here when it is non-null.
        switch(pbeAlgorithm) {
            case PBE_SHA1_2DES:
                algorithm = PKCS8Generator.PBE_SHA1_2DES;
                break;
            case PBE_SHA1_3DES:
                algorithm = PKCS8Generator.PBE_SHA1_3DES;
                break;
            case PBE_SHA1_RC2_40:
                algorithm = PKCS8Generator.PBE_SHA1_RC2_40;
                break;
            case PBE_SHA1_RC2_128:
                algorithm = PKCS8Generator.PBE_SHA1_RC2_128;
                break;
            case PBE_SHA1_RC4_40:
                algorithm = PKCS8Generator.PBE_SHA1_RC4_40;
                break;
            case PBE_SHA1_RC4_128:
                algorithm = PKCS8Generator.PBE_SHA1_RC4_128;
                break;
            // Not reachable with the current constants. It guards against a constant added to
            // PbeAlgorithm without a mapping here.
            default:
                throw new NoSuchAlgorithmException("The given encoding algorithm is not supported.");
        }

        PemObject encryptedPem = null;
        FileOutputStream fos = null;
        // Encryption happens in generate before the file is opened. A bad algorithm, provider or
        // password therefore leaves any existing file untouched.
        PKCS8Generator generator = new PKCS8Generator(privateKey, algorithm, providerString);
        generator.setPassword(password.toCharArray());
        encryptedPem = generator.generate();
        try {
            fos = new FileOutputStream(exportFile);
            // getContent writes only the DER body without the PEM header and footer, so the output
            // is the binary encrypted PKCS#8 structure.
            fos.write(encryptedPem.getContent());
        } finally {
            if (fos!=null) {
                try { fos.close(); } catch (IOException ioe) {/*ignore*/}
            }
        }
    }

    /**
     * Writes a PEM format of the PKCS#8 private key data structure.
     * 
     * @param privateKey The private key
     * @param exportFile The file to export to
     * @throws MissingParameterException In case of missing parameter
     * @throws IOException In case of a file exception
     */
    private static void writePkcs8Pem(final PrivateKey privateKey, final File exportFile)
                                                                                         throws MissingParameterException, IOException
    {
        if (privateKey==null) {
            throw new MissingParameterException("privateKey parameter is required.");
        }
        if (exportFile==null) {
            throw new MissingParameterException("exportFile parameter is required.");
        }
        
        PEMWriter pemWriter = null;
        try {
            pemWriter = new PEMWriter(new FileWriter(exportFile)); 
            // Without an algorithm, the generator emits the unencrypted PKCS#8 form, wrapped in
            // PEM by the writer.
            PKCS8Generator pkcs8Generator = new PKCS8Generator(privateKey);
            pemWriter.writeObject(pkcs8Generator);
        } finally {
            if (pemWriter!=null) {
                try { pemWriter.close(); } catch (IOException ioe) {/*ignore*/}
            }
        }
    }

    /**
     * Writes a PEM format of the encrypted PKCS8 ASN.1 data structure
     * 
     * @param privateKey The private key
     * @param exportFile The file to export to
     * @param pbeAlgorithm The password based encryption algorithm used for key ciphering
     * @param password The password used for key ciphering
     * @param providerString The JCE crypto provider to be used for the initialization of the cipher object
     * @throws MissingParameterException In case of missing parameter
     * @throws IOException In case of a file exception
     * @throws NoSuchProviderException In case the requested crypto provider is not available
     * @throws NoSuchAlgorithmException In case of any cryptographic exception
     */
    private static void writeEncryptedPkcs8Pem(final PrivateKey privateKey, final File exportFile,
                                               final PbeAlgorithm pbeAlgorithm, final String password, final String providerString) throws MissingParameterException,
                                                                                                                                                                     IOException, NoSuchProviderException, NoSuchAlgorithmException
    {
        if (privateKey==null) {
            throw new MissingParameterException("privateKey parameter is required.");
        }
        if (exportFile==null) {
            throw new MissingParameterException("exportFile parameter is required.");
        }
        if (password==null) {
            throw new MissingParameterException("password parameter is required.");
        }
        if (providerString==null || providerString.length()==0) {
            throw new MissingParameterException("providerString parameter is required.");
        }
        
        //mapping with PKCS8 algorithm names
        String algorithm = null;
        switch(pbeAlgorithm) {
            case PBE_SHA1_2DES:
                algorithm = PKCS8Generator.PBE_SHA1_2DES;
                break;
            case PBE_SHA1_3DES:
                algorithm = PKCS8Generator.PBE_SHA1_3DES;
                break;
            case PBE_SHA1_RC2_40:
                algorithm = PKCS8Generator.PBE_SHA1_RC2_40;
                break;
            case PBE_SHA1_RC2_128:
                algorithm = PKCS8Generator.PBE_SHA1_RC2_128;
                break;
            case PBE_SHA1_RC4_40:
                algorithm = PKCS8Generator.PBE_SHA1_RC4_40;
                break;
            case PBE_SHA1_RC4_128:
                algorithm = PKCS8Generator.PBE_SHA1_RC4_128;
                break;
            default:
                throw new NoSuchAlgorithmException("The given encoding algorithm is not supported.");
        }
        
        PEMWriter pemWriter = null;
        try {
            // Here the file is opened before the generator is built. A failing algorithm or
            // provider lookup therefore leaves a truncated file.
            pemWriter = new PEMWriter(new FileWriter(exportFile)); 
            PKCS8Generator pkcs8Generator = new PKCS8Generator(privateKey, algorithm, providerString);
            pkcs8Generator.setPassword(password.toCharArray());
            pemWriter.writeObject(pkcs8Generator);
        } finally {
            if (pemWriter!=null) {
                try { pemWriter.close(); } catch (IOException ioe) {/*ignore*/}
            }
        }
    }

    /**
     * Export the private key to the local file system using the OpenSSL private key PEM data structure.
     * 
     * @param privateKey The private key
     * @param exportFilePath The file path to export to
     * @param pemFormat If the private key is exported in PEM format; only PEM is supported
     * @param opensslCipher The OpenSsl cipher to use in the generation of the private key (can be <code>null</code>)
     * @param password The password to use in the generation of the private key (can be <code>null</code>)
     * @param providerString The JCE provider to be used for the export of the private key
     * @throws MissingParameterException In case of missing parameter
     * @throws IOException In case of a file exception
     * @throws NoSuchProviderException In case the requested crypto provider is not available
     * @throws NoSuchAlgorithmException In case of any cryptographic exception
     * @throws KeyExportException In case the private key could not be exported
     */
    public static void exportOpenSslPrivateKey(final PrivateKey privateKey, final String exportFilePath, boolean pemFormat,
                                               final OpenSslCipher opensslCipher, final String password, final String providerString) throws MissingParameterException,
                                                                                                                                                                     IOException, NoSuchProviderException, NoSuchAlgorithmException, KeyExportException
    {
        if (privateKey==null) {
            throw new MissingParameterException("privateKey parameter is required.");
        }
        if (exportFilePath==null || exportFilePath.length()==0) {
            throw new MissingParameterException("exportFilePath parameter is required.");
        }
        File exportFile = new File(exportFilePath);
        // Only PEM output is supported. A non-PEM request fails with KeyExportException whether or
        // not a cipher is given, and nothing is written.
        if (opensslCipher!=null && pemFormat==true) {
            writeEncryptedOpenSsl(privateKey, exportFile, opensslCipher, password, providerString);
        }
        else if (opensslCipher!=null && pemFormat==false) {
            throw new KeyExportException("Cannot export OpenSSL encrypted private key in other format then PEM");
        }
        else if (opensslCipher==null && pemFormat==true) {
            writeOpenSslPem(privateKey, exportFile);
        }
        else if (opensslCipher==null && pemFormat==false) {
            throw new KeyExportException("Cannot export OpenSSL unencrypted private key in other format then PEM");
        }
    }

    /**
     * Writes the unencrypted OpenSSL data structure to the file system.
     * 
     * @param privateKey The private key
     * @param exportFile The file to export to
     * @throws MissingParameterException In case of missing parameter
     * @throws IOException In case of a file exception
     */
    private static void writeOpenSslPem(final PrivateKey privateKey, final File exportFile)
                                                                                           throws MissingParameterException, IOException
    {
        if (privateKey==null) {
            throw new MissingParameterException("privateKey parameter is required.");
        }
        if (exportFile==null) {
            throw new MissingParameterException("exportFile parameter is required.");
        }
        PEMWriter pemWriter = null;
        try {
            // Given only the key, the generator produces an unencrypted PEM object in the key's
            // own format.
            MiscPEMGenerator miscPEMGenerator = new MiscPEMGenerator(privateKey);
            pemWriter = new PEMWriter(new FileWriter(exportFile));
            pemWriter.writeObject(miscPEMGenerator);
        } finally {
            if (pemWriter!=null) {
                try { pemWriter.close(); } catch (IOException ioe) {/*ignore*/}
            }
        }
    }

    /**
     * Writes the encrypted OpenSSL data structure to the file system.
     * 
     * @param privateKey The private key
     * @param exportFile The file to export to
     * @param opensslCipher The OpenSSL cipher to be used for the generation of the OpenSSL PEM data structure
     * @param password The password to be used for key ciphering
     * @param providerString The JCE crypto provider to be used for the initialization of the cipher
     * @throws MissingParameterException In case of missing parameter
     * @throws NoSuchAlgorithmException In case of a missing cryptographic algorithm
     * @throws IOException In case of a file system exception
     * @throws NoSuchProviderException In case of a JCE crypto provider missing
     */
    private static void writeEncryptedOpenSsl(final PrivateKey privateKey, final File exportFile, final OpenSslCipher opensslCipher,
                                              final String password, final String providerString) throws MissingParameterException,
                                                                                                         NoSuchAlgorithmException, IOException, NoSuchProviderException
    {
        if (privateKey==null) {
            throw new MissingParameterException("privateKey parameter is required.");
        }
        if (exportFile==null) {
            throw new MissingParameterException("exportFile parameter is required.");
        }
        if (password==null) {
            throw new MissingParameterException("password parameter is required.");
        }
        if (providerString==null || providerString.length()==0) {
            throw new MissingParameterException("providerString parameter is required.");
        }
        //mapping with supported algorithm names
        String algorithm = null;
        // The OpenSSL name comes from toString, for example DES_EDE3_CBC gives "DES-EDE3-CBC".
        algorithm = opensslCipher.toString();
            
        PEMWriter pemWriter = null;
        try {
            // The same provider is given to both the writer and the generator, so both look up the
            // cipher in that provider.
            pemWriter = new PEMWriter(new FileWriter(exportFile), providerString);
            MiscPEMGenerator miscPEMGenerator = null;
            // A fresh random source is created per export and handed to the generator for the
            // encryption it performs.
            SecureRandom rand = new SecureRandom();
            miscPEMGenerator = new MiscPEMGenerator(privateKey, algorithm, password.toCharArray(), rand, providerString);
            pemWriter.writeObject(miscPEMGenerator);
        } finally {
            if (pemWriter!=null) {
                try { pemWriter.close(); } catch (IOException ioe) {/*ignore*/}
            }
        }
    }

    private static byte[] getBytesFromFile(File keyFile) throws IOException
    {
        if (keyFile == null)
            throw new IllegalArgumentException("keyFile parameter required.");
        byte[] keyContent = null;
        // Java arrays are indexed by int, so a file longer than Integer.MAX_VALUE bytes cannot be
        // held in one array.
        if (keyFile.length()>Integer.MAX_VALUE)
        {
            throw new IOException("Input file is too large! File: " + keyFile.getAbsolutePath());
        }
        FileInputStream is =null;
        // now create an array of bytes from the file
        try
        {
            // The array is sized from the file length read before opening, so the buffer size
            // follows the length at that moment.
            keyContent = new byte[(int)keyFile.length()];
            is = new FileInputStream(keyFile);
            // read in the bytes
            if (is.read(keyContent) == -1)
            {
                throw new IOException("The content of the input file \"" + 
                    keyFile.getAbsolutePath() + "\" could not be retrieved.");
            }

        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException ioe)
                {
                    //nothing to do
                }
            }
        }
        return keyContent;
    }

    /** Return the size (in bits) of the given key.*/
    public static int getKeySize(final PrivateKey key)
    {
        // RSA size is the modulus bit length, and DSA and DH size is the bit length of prime p.
        // For example, a 2048-bit RSA modulus gives 2048. A null key matches no instanceof test
        // and gives UNKNOWN_SIZE.
        if(key instanceof RSAKey) return ((RSAKey)key).getModulus().bitLength();
        else if(key instanceof DSAKey) return ((DSAKey)key).getParams().getP().bitLength();
        else if(key instanceof DHKey) return ((DHKey)key).getParams().getP().bitLength();
        else return UNKNOWN_SIZE;
    }
    
    /** Get the ASN.1 format content for the given private key. */
    public static String dumpKeyAsString(final PrivateKey key) throws IOException
    {
        // key must be non-null. getEncoded returns null for keys that have no encoding, which is
        // turned into an IOException.
        byte[] encoded = key.getEncoded();
        if (encoded==null) {
            throw new IOException("Private key encoding not" +
                " supported!(Null byte array when obtaining private key encoded bytes)");
        }
        ASN1Object asn1Object = ASN1Object.fromByteArray(encoded);
        if (asn1Object==null) {
            throw new IOException("Private key encoding not supported!");
        }
        // true asks ASN1Dump for verbose output, which includes the contents of octet strings.
        return ASN1Dump.dumpAsString(asn1Object, true);
    }

    /**
     * Loads a private key from the local file system (PKCS#8 or OpenSSL).
     * 
     * @param keyFilePath the file path for the key to be imported
     * @param privateKeyPass the password used to protect the private key. In case of an unprotected PKCS#8
     * private key this parameter has to be <code>null</code>
     * @param providerString the crypto provider name to be used for the loading of the private key
     * @param keyFormat the format of the private key file, used when a password is given
     * @return the loaded private key. In case of errors a KeyPairEntryException is thrown 
     * @throws KeyPairEntryException missing key format, unsupported key format or key not loaded
     * @throws MissingParameterException missing parameter fault
     * @throws KeyLoadException in case the private key could not be loaded
     * @throws IOException in case of an input-output exception
     * @throws GeneralSecurityException in case of any security exception
     */
    public static PrivateKey readPrivateKey(final String keyFilePath, final String privateKeyPass,
                                            final String providerString, final KeyFormat keyFormat) throws MissingParameterException, KeyLoadException, IOException,
                                                                                                            GeneralSecurityException, KeyPairEntryException
    {
        PrivateKey privateKey = null;

        // A null password alone selects the unprotected PKCS#8 reader, and keyFormat is then
        // ignored. An empty string counts as a password and goes to the format switch.
        if (privateKeyPass==null) {
            privateKey = readPkcs8PrivateKey(keyFilePath, providerString);
        }
        else {
            if (keyFormat==null) {
                throw new KeyPairEntryException("Null private key type.");
            }
            switch (keyFormat) {
                case PKCS8:
                    // The one provider name fills both provider parameters of the format-specific
                    // readers.
                    privateKey = readPemPrivateKey(keyFilePath, privateKeyPass, providerString, providerString);
                    break;
                case OPEN_SSL:
                    privateKey = readOpenSslPrivateKey(keyFilePath, privateKeyPass, providerString, providerString);
                    break;
                default:
                    throw new KeyPairEntryException("The requested type of private key is not available.");
            }
        }
        
        // The readers above throw rather than return null, so this is a final guard that keeps the
        // result non-null for callers.
        if(privateKey == null) throw new KeyPairEntryException("The private key could not be loaded from " +
            "the file due to an error. Import canceled.");
        
        return privateKey;
    }
}
