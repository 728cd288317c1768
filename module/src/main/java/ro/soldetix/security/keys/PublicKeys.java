package ro.soldetix.security.keys;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;

import javax.crypto.interfaces.DHKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.openssl.MiscPEMGenerator;
import org.bouncycastle.openssl.PEMWriter;

import ro.soldetix.security.cert.error.MissingParameterException;

/**
 * Public keys are used in the verification and encryption processes.
 * This class provides operations with public keys.
 */
public class PublicKeys
{
    /**
     * Sentinel from getKeySize for keys that are neither RSA, DSA nor DH. Callers must check it
     * before using the value as a bit count.
     */
    public static final int UNKNOWN_SIZE = -1;
    
    /**
     * Protected constructor to avoid class instantiation.
     */
    protected PublicKeys()
    {
    }
    
    /**
     * Export the public key to the local file system, to the given path.
     * 
     * @param publicKey The public key to export
     * @param exportFilePath The file path to export to
     * @param pemFormat If the public key is exported in PEM format 
     * @throws MissingParameterException In case of missing parameter
     * @throws IOException In case of file exceptions
     */
    public static void exportPublicKey(final PublicKey publicKey, final String exportFilePath, boolean pemFormat)
                                                                                                                 throws MissingParameterException, IOException
    {
        if (publicKey==null) {
            throw new MissingParameterException("publicKey parameter required.");
        }
        if (exportFilePath==null || exportFilePath.length()==0) {
            throw new MissingParameterException("exportFilePath parameter required.");
        }
        // PEM output is text through a writer. The other branch writes the raw encoded bytes
        // through a binary stream.
        if (pemFormat==true) {
            MiscPEMGenerator miscPEMGenerator = new MiscPEMGenerator(publicKey);
            PEMWriter pemWriter =  null;
            try {
                pemWriter = new PEMWriter(new FileWriter(exportFilePath));
                pemWriter.writeObject(miscPEMGenerator); 
            } finally {
                if (pemWriter!=null) {
                    try { pemWriter.close(); } catch (IOException ioe) {/*ignore*/}
                }
            }
        }
        else {
            OutputStream os = null;
            try {
                // The file is created or truncated before the encoding is checked, so a key
                // without an encoding leaves an empty file.
                os = new FileOutputStream(exportFilePath);
                byte[] encoded = publicKey.getEncoded();
                if (encoded==null) {
                    throw new IOException("Public key encoding not" +
                        " supported!(Null byte array when obtaining public" +
                        " key encoded bytes)");
                }
                os.write(encoded);
            }
            finally {
                if (os!=null) {
                    // The close failure is ignored so that an earlier write or encoding exception
                    // is the one that propagates.
                    try {os.close(); } catch (IOException ioe) {/*ignore*/}
                }
            }
        }
    }

    /** Return the size (in bits) of the given key.*/
    public static int getKeySize(final PublicKey key)
    {
        // RSA uses the modulus bit length, and DSA and DH use the bit length of prime p. For
        // example, a DSA key with a 1024-bit p gives 1024. A null key gives UNKNOWN_SIZE.
        if(key instanceof RSAKey) return ((RSAKey)key).getModulus().bitLength();
        else if(key instanceof DSAKey) return ((DSAKey)key).getParams().getP().bitLength();
        else if(key instanceof DHKey) return ((DHKey)key).getParams().getP().bitLength();
        else return UNKNOWN_SIZE;
    }
    
    /** Get the ASN.1 format content for the given public key. */
    public static String dumpKeyAsString(final PublicKey key) throws IOException
    {
        // key must be non-null. A null encoding is reported as an IOException instead of being
        // parsed.
        byte[] encoded = key.getEncoded();
        if (encoded==null) {
            throw new IOException("Public key encoding not" +
                " supported!(Null byte array when obtaining public key encoded bytes)");
        }
        ASN1Object asn1Object = ASN1Object.fromByteArray(encoded);
        if (asn1Object==null) {
            throw new IOException("Public key encoding not supported!");
        }
        // true asks for the verbose dump, including octet string contents.
        return ASN1Dump.dumpAsString(asn1Object, true);
    }

}
