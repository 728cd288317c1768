package ro.soldetix.certs;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.security.cert.error.CertIssuerException;
import ro.soldetix.security.cert.error.CertTypeException;
import ro.soldetix.signing.error.JarSigningException;

/**
 * General certificate utilities.
 */
@SuppressWarnings("deprecation")
public class CertificateUtils {
    
    /**
     * Passed to CertPathValidator.getInstance as the algorithm name, with BC_PROVIDER as the
     * provider.
     */
    public static final String PKIX_PROVIDER = "PKIX";
    public static final String BC_PROVIDER = "BC";
    /** Placeholder to show when a certificate name cannot be parsed. */
    public static final String UNPARSABLE_NAME = "<UNPARSABLE NAME>";
    /** The default date format used to format a date. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Number of Base64 characters per line between the PEM markers.
     */
    private final static int LINE_LENGTH = 64;
    private final static String PEM_BEGIN = "-----BEGIN PKCS7-----";
    private final static String PEM_END = "-----END PKCS7-----";
    
    protected CertificateUtils() {
    }

    /**
     * Orders a chain to have look like : user - chain - root
     * @param input the chain, in random order.
     * @return the chain in the desired order.
     */
    public static X509Certificate[] orderChain(X509Certificate[] input) {
        // The result is filled from the end: the root goes last, then each certificate issued by
        // the one after it.
        X509Certificate[] chain = new X509Certificate[input.length];
        X509Certificate root = null;
        // Find root
        for (X509Certificate cert : input) {
            // Root detection compares DNs only; no signature is checked. The first self-issued
            // certificate wins.
            if (cert.getIssuerDN().equals(cert.getSubjectDN())) {
                root = cert;
                break;
            }
        }
        if (root == null) {
            // No self-signed certificate: take the one whose issuer
            // is not part of the input.
            for (X509Certificate cert : input) {
                if (CertificateUtils.findIssuer(cert, input) == null) {
                    root = cert;
                    break;
                }
            }
        }
        // No root found (e.g. a cycle)
        if (root == null) {
            // The caller gets the very array that was passed in, not a copy.
            return input; // return unmodified
        }

        // E.g. [root, user, intermediate] gives [user, intermediate, root]. Every slot must be
        // filled, so an extra certificate outside the path makes the method return the input
        // unchanged.
        chain[chain.length - 1] = root;
        for (int i = chain.length - 2; i >= 0; i--) {
            // If several certificates are issued by the same subject, the first one in the input
            // is taken.
            X509Certificate signer = CertificateUtils.findSubjectOf(chain[i + 1], input);
            // Bad chain. (Missing certificate in chain)
            if (signer == null) {
                return input;
            }
            chain[i] = signer;
        }
        return chain;

    }

    /** Return the certificate that has as subjectDN the current
     * certificate's issuerDN.
     *
     * @param certificate the current certificate.
     * @param chain the chain that contains the certificate.
     * @return the found certificate. 
     */
    private static X509Certificate findIssuer(X509Certificate certificate, X509Certificate[] chain) {
        for (X509Certificate ch : chain) {
            // The identity check keeps a self-issued certificate from matching itself.
            if (ch != certificate && ch.getSubjectDN().equals(certificate.getIssuerDN())) {
               return ch;
            }
        }
        return null;
    }

    private static X509Certificate findSubjectOf(X509Certificate certificate, X509Certificate[] chain) {
        for (X509Certificate ch : chain) {
            if (ch != certificate && ch.getIssuerDN().equals(certificate.getSubjectDN())) {
               return ch;
            }
        }
        return null;
    }

    public static void writePkcs7File(byte[] pkcs7Data, File targetFile) throws IOException {

        char[] buf = new char[LINE_LENGTH];
        BufferedWriter writer = new BufferedWriter(new FileWriter(targetFile));
        writer.write(CertificateUtils.PEM_BEGIN);
        writer.newLine();
        // do not delimit lines in input. It is handled here.
        byte[] encoded = Base64.encode(pkcs7Data);
        // E.g. 100 Base64 characters are written as a line of 64 and a line of 36. Empty input
        // gives the begin and end markers only.
        for (int i = 0; i < encoded.length; i += buf.length) {
            int idx = 0;
            for (; (idx != buf.length) && (i + idx < encoded.length); idx++) {
                buf[idx] = (char) encoded[i + idx];
            }
            writer.write(buf, 0, idx);
            writer.newLine();
        }
        // The end marker is written without a trailing line break.
        writer.write(CertificateUtils.PEM_END);
        writer.close();
    }

    /**
     * Determines whether a given certificate is self-signed or not.
     *
     * @param certificate the certificate.
     * @return whether the certificate is self-signed or not.
     */
    public static boolean isSelfSigned(X509Certificate certificate) {
        // This compares DNs only; the signature is not verified.
        return certificate.getSubjectDN().equals(certificate.getIssuerDN());
    }

    /**
     * Collect within the given vector the chain of the given certificate.
     * The chain vector will contain the given certificate at the end of it.
     *
     * @param child the starting certificate.
     * @param chain the chain vector to receive the chain.
     * @param index the certificates grouped by their subject.
     * @return whether the chain is a successfully collected one or not.
     */
    public static boolean collectChain(X509Certificate child, Vector<X509Certificate> chain, Map<Principal, Vector<X509Certificate>> index) {
        // The self-issued test below compares this certificate's subject DN with its issuer DN.
        Principal issuer = child.getSubjectDN();
        Principal signedBy = child.getIssuerDN();
        if (issuer.equals(signedBy)) {
            // the self signed certificate is the trust anchor
            chain.addElement(child);
            return true;
        } else {
            // The index is keyed by subject, so the candidates are the certificates whose subject
            // is this certificate's issuer.
            Vector<X509Certificate> possibleIssuers = index.get(signedBy);
            if (possibleIssuers == null) {
                return false;
            }
            Enumeration<X509Certificate> ps = possibleIssuers.elements();
            while (ps.hasMoreElements()) {
                X509Certificate possibleIssuer = ps.nextElement();
                // Null entries in the index are skipped.
                if (possibleIssuer != null) {
                    PublicKey issuerKey = possibleIssuer.getPublicKey();
                    try {
                        // is possibleIssuer the signer of child?
                        child.verify(issuerKey);
                    } catch (NoSuchAlgorithmException | InvalidKeyException | CertificateException | NoSuchProviderException | SignatureException ex) {
                        // A candidate whose key does not verify the signature is skipped, and the
                        // next one is tried.
                        continue;
                    }
                    // Depth-first: a certificate is added only after its issuer's chain succeeded.
                    // The vector therefore ends up root first and starting certificate last, and a
                    // failed branch adds nothing.
                    if (collectChain(possibleIssuer, chain, index)) {
                        chain.addElement(child);
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Makes sure that the given chain ends with the specified root certificate.
     *
     * @param chain the currently completed chain. Must not be <code>null</code>.
     * @param root the root certificate.Must not be <code>null</code>.
     * @param rootAsExplicit forces adding the root certificate to the chain certificates.
     * @return a chain ending with the given root certificate. The chain may be the same as the original
     *         chain if it already contains the root certificate.
     * @throws MissingParameterException if a parameter is missing.
     */
    public static X509Certificate[] appendRootIfMissing(X509Certificate[] chain, X509Certificate root, boolean rootAsExplicit) throws MissingParameterException {

        if (chain == null) {
            throw new MissingParameterException("chain parameter required");
        }
        if (root == null) {
            throw new MissingParameterException("root parameter required");
        }

        boolean rootMissing = true;
        X509Certificate[] completeChain = chain;

        // check whether last certificate from the chain is self-signed
        if (chain.length > 0 && CertificateUtils.isSelfSigned(chain[chain.length - 1])) {
            rootMissing = false;
        }

        // adding root cert explicitly if missing
        if (rootMissing || rootAsExplicit) {
            // With rootAsExplicit the root is appended even after an existing self-signed
            // certificate. When nothing is appended, the same array is returned.
            completeChain = new X509Certificate[chain.length + 1];
            System.arraycopy(chain, 0, completeChain, 0, chain.length);
            completeChain[completeChain.length - 1] = root;
        }

        return completeChain;
    }
    
    /**
     * Verifies that the signature on each certificate in the certificate chain 
     * can be verified from the previous certificate and if every issuer DN matches
     * the subject of the previous certificate. 
     * Keep in mind that this method doesn't make any other verification.
     * Also, the chain has to be already ordered.
     * @param chain the ordered chain, user certificate first.
     */
    public static boolean verifyChain(X509Certificate[] chain) throws MissingParameterException {
        boolean verifySignatureResult = true;
        
        if (chain == null) {
            throw new MissingParameterException("chain parameter required");
        }
        
        if(chain.length == 0) {
            throw new MissingParameterException("chain parameter is empty! The chain verification can not be performed on an empty chain!");
        }
            
        //verify the signatures. 
        for(int i = 0; i<chain.length-1; i++) {
            // Each certificate is verified with the key of the one after it, and the last one is
            // never verified. A chain of one certificate passes without any check.
            PublicKey prevPublicKey = chain[i+1].getPublicKey();
            try {
                //verify that the signature of currentCert is signed using prevPublicKey
                chain[i].verify(prevPublicKey);
            } catch (NoSuchAlgorithmException | InvalidKeyException | CertificateException | NoSuchProviderException | SignatureException e) {
                verifySignatureResult = false;
                break;
            }
        }
        
        if(verifySignatureResult) {
            //verify that every issuer DN matches the subject of the previous certificate
            verifySignatureResult = true;
            // The DN check runs only if every signature verified.
            for(int i = 0; i<chain.length-1; i++) {
                if(! chain[i].getIssuerDN().equals(chain[i+1].getSubjectDN())){
                    verifySignatureResult = false;
                    break;
                }
            }
            return verifySignatureResult;
        }else {
            return verifySignatureResult;
        }
    }

    /**
     * Checks whether a chain of certificates is trusted or not.
     *
     * @ return whether the chain is trusted or not.
     */
    public static boolean validateChain(X509Certificate[] chain, KeyStore trustedCertificates) throws MissingParameterException, CertificateException, KeyStoreException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertPathValidatorException {
        // PKIXParameters throws InvalidAlgorithmParameterException if the key store holds no
        // trusted certificate entries. It also enables revocation checking by default.
        return CertificateUtils.validateChainWithParams(chain, new PKIXParameters(trustedCertificates), CertificateUtils.PKIX_PROVIDER, CertificateUtils.BC_PROVIDER);
    }

    /**
     * Checks whether a chain of certificates is trusted or not.
     *
     * @ return whether the chain is trusted or not.
     */
    public static boolean validateChainWithParams(X509Certificate[] chain, PKIXParameters params, String algorithm_name, String provider) throws MissingParameterException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, CertPathValidatorException, InvalidAlgorithmParameterException {
        if (chain == null) {
            throw new MissingParameterException("chain parameter required");
        }
        if(chain.length == 0) {
            throw new MissingParameterException("chain parameter is empty! The chain verification can not be performed on an empty chain!");
        }
        if(params == null) {
            throw new MissingParameterException("PXIXParameters parameter required");
        }
        if(algorithm_name == null) {
            // A null algorithm falls back to PKIX, and a null provider to BC.
            algorithm_name = PKIX_PROVIDER;
        }
        if(provider == null) {
            provider = BC_PROVIDER;
        }

        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        // The CertPath keeps the array order, so the chain must start with the target certificate.
        CertPath cp = cf.generateCertPath(Arrays.asList(chain));
        CertPathValidator cpv = CertPathValidator.getInstance(algorithm_name, provider);
        cpv.validate(cp, params);
        // validate throws CertPathValidatorException on failure, so this method never returns
        // false.
        return true;
    }

    /**
     * Converts a vector of certificates from the order user-root1ChainCert-root2ChainCert-...rootNCert to 
     * the order rootNCert-rootN-1Cert-...-root1ChainCert-userCert.
     *
     * @param certChain the certificates chain.
     * @return an array with the certificates of the vector in reverse order.
     * @throws MissingParameterException if the vector is missing.
     */
    public static X509Certificate[] vectorToChain(Vector<X509Certificate> certChain) throws MissingParameterException{
        X509Certificate[] chain = null;

        if (certChain == null) {
            throw new MissingParameterException("certChain parameter is required");
        }

        int certNo = certChain.size();

        // Only the order is reversed: [a, b, c] gives [c, b, a]. A vector filled by collectChain,
        // root first, comes out user first; an empty vector gives an empty array.
        chain = new X509Certificate[certNo];
        for (int i = 0; i < certNo; i++) {
            chain[i] = certChain.elementAt(certNo - i - 1);
        }
        return chain;

    }

    /**
     * Clones an array of X509 Certificates, if is provided a valid array, and adds
     * the new certificate at the beginning of this array.
     * 
     * @param x509Chain the current chain, user certificate first.
     * @param newCert the certificate to add, issued by the current user certificate.
     * @param providerName the provider used to verify the signature, may be empty.
     * @return the array of certificates containing also the new certificate, at the beginning of the array.
     * @throws CertificateEncodingException
     * @throws CertIssuerException if the new certificate was not issued by the current user certificate.
     */
    public static X509Certificate[] addCertificateToChain(X509Certificate[] x509Chain, X509Certificate newCert, String providerName) throws CertificateEncodingException, CertIssuerException {
        if (x509Chain == null && newCert == null) {
            // Both null gives null; a null newCert alone gives a copy of the chain.
            return null;
        }
        X509Certificate[] x509CertChain = null;
        if (newCert == null) {
            //clone array
            x509CertChain = new X509Certificate[x509Chain.length];
            System.arraycopy(x509Chain, 0, x509CertChain, 0, x509Chain.length);
            return x509CertChain;
        } else {
            //we will check the issuer DN of the new certificate and if it's OK we will add the new Certificate 
            //in front of the current user certificate
            if (x509Chain == null || x509Chain.length == 0) {
                // With no existing chain, the certificate is taken without any issuer or signature
                // check.
                x509CertChain = new X509Certificate[1];
                x509CertChain[0] = newCert;
                return x509CertChain;
            }

            //get the user certificate Subject
            X509Certificate rootCertificate = x509Chain[0];

            X509CertificateHolder currentUserCertificate = new JcaX509CertificateHolder(rootCertificate);
            X500Name currentUserCertificateSubject = currentUserCertificate.getSubject();

            //get the new certificate Issuer DN
            X509CertificateHolder newUserCertificate = new JcaX509CertificateHolder(newCert);
            X500Name newCertificateIssuer = newUserCertificate.getIssuer();

            // areEqual compares the names attribute by attribute as BCStyle defines, not as raw
            // strings.
            if (BCStyle.INSTANCE.areEqual(currentUserCertificateSubject, newCertificateIssuer) == false) {
                //the subject from the old certificate is not the same as the issuer from the new certificate
                throw new CertIssuerException("New certificate issuerDN does not match the current user certificate subject!");
            } else {

                //check the signature. The new certificate should be signed with the current user certificate's key
                PublicKey rootCertPubKey = rootCertificate.getPublicKey();

                boolean verifyResult = false;

                try {
                    verifyResult =  CertificateUtils.verifySignature(newUserCertificate, rootCertPubKey, providerName); 
                } catch (JarSigningException ex) {
                    // A failure to set up or run the verifier is reported as the same issuer error
                    // as a bad signature.
                    throw new CertIssuerException("New certificate signature is not verified using the public key of the current user certificate!");
                }
                
                if (verifyResult) {
                    //the new certificate is OK. Add it before the original chain
                    X509Certificate[] finalX509CertChain = new X509Certificate[x509Chain.length + 1];
                    finalX509CertChain[0] = newCert;
                    // The new certificate goes first, and the existing chain follows unchanged.
                    System.arraycopy(x509Chain, 0, finalX509CertChain, 1, x509Chain.length);
                    
                    return finalX509CertChain;
                } else {
                    throw new CertIssuerException("New certificate signature is not verified using the public key of the current user certificate!");
                }
            }
        }
    }   
    
    public static boolean verifySignature(X509CertificateHolder certificate, PublicKey publicKey, String providerName) throws JarSigningException {
        boolean verifySignatureResult = false;
        
        if(certificate == null || publicKey == null) {
            // A missing certificate or key gives false rather than an exception.
            return verifySignatureResult;
        }
        
        try {
            JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();
            // With no provider name, the verifier uses the default provider lookup.
            if(providerName != null && providerName.length()>0) {
                builder.setProvider(providerName);
            }
            if(certificate.isSignatureValid(builder.build(publicKey))) {
                verifySignatureResult = true;
            }else {
                verifySignatureResult = false;
            }
        } catch (OperatorCreationException ex) {
            // The wrapped cause is ex's own cause, which may be null, not ex itself.
            throw new JarSigningException(ex.getMessage(), ex.getCause());
        } catch (CertException ex) {
            throw new JarSigningException(ex.getMessage(), ex.getCause());
        }
        
        return verifySignatureResult;
    }


    /**
     * Converts an array of Certificates to an array of X509Certificate.
     * @param certificates array of certificates 
     * @return array of X509Certificates
     * @throws CertTypeException if a certificate is not X.509.
     */
    public static X509Certificate[] toX509Certificates(Certificate[] certificates) throws CertTypeException {
        if (certificates == null) {
            // A null array gives null; an empty array gives an empty array.
            return null;
        }
        X509Certificate[] x509Certificates = new X509Certificate[certificates.length];
        for (int i = 0; i < x509Certificates.length; i++) {
            // A null element fails instanceof and is reported as non-X.509.
            if (!(certificates[i] instanceof X509Certificate)) {
                throw new CertTypeException("At least a certificate is not X.509 type!");
            }
            x509Certificates[i] = (X509Certificate) certificates[i];
        }
        return x509Certificates;
    }
    
    /**
     * Returns a random number prime.
     * @param bitLength the maximum bit length of the prime
     * @return a prime of 2 to bitLength bits, or zero if bitLength is below 2
     */
    public static BigInteger randomPrime(int bitLength) {
        BigInteger b = BigInteger.ZERO;
        if (bitLength < 2) {
            return b;
        }
        // The bit length is drawn from 2 to bitLength inclusive; e.g. bitLength 8 gives nextInt(7)
        // + 2, a value from 2 to 8. probablePrime returns a prime of exactly that length.
        return BigInteger.probablePrime((new Random()).nextInt(bitLength - 1) + 2, new Random());
    }

    /**
     * Create a SSLSocketFactory that does not validate the certificate chain - completly insecure.
     * @return the SSLSocketFactory
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.KeyManagementException
     */
    public static SSLSocketFactory createTrustAllSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(
                        X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(
                        X509Certificate[] certs, String authType) {
                }
            }
        };

        // Install the all-trusting trust manager
        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(null, trustAllCerts, null);
        return sc.getSocketFactory();

    }

    /**
     * Extract the scheme of an URL
     * @param url the url to extract scheme from
     * @return the extracted scheme without trailing "://"
     */
    public static String extractScheme(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        int colSlashSlash = url.indexOf("://");
        if (colSlashSlash == -1) {
            return null;
        }
        String potscheme = url.substring(0, colSlashSlash);
        for (int i = 0; i < potscheme.length(); i++) {
            if (!Character.isLetter(potscheme.charAt(i))) {
                return null;
            } 
        }
        return potscheme;
    }

    /**
     * Get the CRL URIs for a specific certificate.
     * 
     * <strong>Note: the following implementation uses DERObject type, and so
     * it is directly influenced by the BouncyCastle implementations</strong>
     * 
     * @param certificate the certificate to find the CRL URIs for.
     * @return all the CRL URIs for the specified certificate.
     */
    public static List<String> getCrlDistributionUrls(X509Certificate certificate) throws CertificateParsingException {
        try {
            byte[] extValue = certificate.getExtensionValue(X509Extension.cRLDistributionPoints.getId());
            // The result is null, not an empty list, when the certificate has no distribution
            // points extension.
            if (extValue == null) {
                return null;
            }
            // Octet string
            byte[] firstValue = ((DEROctetString) new ASN1InputStream(new ByteArrayInputStream(extValue)).
                    readObject()).getOctets();
            // The octet string's content is itself DER: the distribution points structure.
            DERObject dp = new ASN1InputStream(new ByteArrayInputStream(firstValue)).readObject();
            return CertificateUtils.extractUrls(dp);
        } catch (IOException e) {
            // Only the message is carried over into the parsing exception.
            throw new CertificateParsingException(e.getMessage());
        }
    }

    /**
     * Recursively collects the URIs found in sequences and tagged objects.
     * 
     * @param obj the DERObject to extract the urls from.
     * @return the extracted CRL URIs, null if the object holds none.
     */
    private static List<String> extractUrls(DERObject obj) {
        if (obj instanceof DERSequence) {
            List<String> result = new ArrayList<String>();
            Enumeration<?> objs = ((DERSequence) obj).getObjects();
            while (objs.hasMoreElements()) {
                DERObject subobj = (DERObject) objs.nextElement();
                List<String> processed = extractUrls(subobj);
                if (processed != null) {
                    result.addAll(processed);
                }
            }
            return result;
        } else if (obj instanceof DERTaggedObject) {
            DERTaggedObject top = (DERTaggedObject) obj;
            // An explicit tag with content is unwrapped and searched further.
            if (top.isExplicit() && !top.isEmpty()) {
                DERObject subdp = top.getObject();
                return CertificateUtils.extractUrls(subdp);
            } else {

                DERObject subobj = top.getObject();
                // An implicitly tagged primitive, such as a URI general name, comes back as an
                // octet string holding the raw text. Any implicitly tagged primitive here is
                // collected, not only URIs.
                if (subobj instanceof DEROctetString) {
                    DEROctetString dpn = (DEROctetString) subobj;
                    // The bytes are decoded with the platform default charset.
                    String dpnS = new String(dpn.getOctets());
                    List<String> result = new ArrayList<String>();
                    result.add(dpnS);
                    return result;
                }
                if (subobj instanceof DERSequence) {
                    return extractUrls(subobj);
                }
                // A null from this branch is skipped by the sequence case, so it contributes
                // nothing.
                return null;
            }
        }
        return null;
    }

    public static String getDisplayName(Certificate cert) throws MissingParameterException {
        if (cert == null) {
            throw new MissingParameterException("certificate parameter is required");
        }

        String certDisplayName = "";
        // A certificate that is not X.509 gives an empty string.
        if (cert instanceof X509Certificate) {
            X509Certificate x509Cert = (X509Certificate) cert;
            // Extract desired display parameters from certificate.
            String subjectCN = "";
            // An encoding failure is treated like a missing CN, and only the first CN of each name
            // is used.
            try {
                Map<String, List<String>> subjectComponetMap = DistinguishedNames.subjectComponents(x509Cert);
                List<String> commonNameList = subjectComponetMap.get("CN");
                if (commonNameList != null && commonNameList.size() > 0) {
                    subjectCN = commonNameList.get(0);
                }
            } catch (CertificateEncodingException e) {
                //ignore
            }
            String issuerCN = "";
            try {
                Map<String, List<String>> issuerComponetMap = DistinguishedNames.issuerComponents(x509Cert);
                List<String> commonNameList = issuerComponetMap.get("CN");
                if (commonNameList != null && commonNameList.size() > 0) {
                    issuerCN = commonNameList.get(0);
                }
            } catch (CertificateEncodingException e) {
                //ignore
            }

            // Choose what parameters to display.
            if (subjectCN.length() == 0 && issuerCN.length() == 0) {
                certDisplayName = CertificateUtils.UNPARSABLE_NAME;
            } else {
                // Set the subject CN
                if (subjectCN.length() != 0) {
                    certDisplayName = subjectCN;
                }

                // Append the issuer if possible.
                if (issuerCN.length() != 0) {
                    // E.g. subject CN "Server A" and issuer CN "Root CA" give "Server A (Root
                    // CA)"; with no subject CN the result is " (Root CA)", with a leading space.
                    certDisplayName += " (" + issuerCN + ")";
                }
            }
        }
        return certDisplayName;
    }

    /**
     * A helper method to extract the first value from a map of lists.
     * @param map the map to extract the first value for a given key from
     * @param key the key to extract the first value for
     * @param prependKey whether to prepend the key in the format key=... to the value (with an = symbol)
     * @return the first value for thekey or null if there is no element
     */
    public static String getFirstValue(Map<String, List<String>> map, String key, boolean prependKey) {
        String value = null;
        if (map != null && key != null) {
            List<String> l = map.get(key);
            if (l != null && l.size() > 0) {
                value = l.get(0);
                if (prependKey && value != null && value.length() > 0) {
                    // E.g. key "CN" and value "Example" give "CN=Example"; an empty value is
                    // returned as is, without the key.
                    value = key + "=" + value;
                }
            }
        }
        return value;
    }

    /**
     * Returns a display string of the date in the provided format.
     *
     * @param date The date to get a display string for. Can be <code>null</code>.
     * @return A string representing the formated date otherwise <code>null</code>.
     */
    public static String formatDate(Date date, String dateFormat) {
        String d = CertificateUtils.DATE_FORMAT;
        // A null date gives null, whatever the format.
        if (date != null) {
            // A null or blank format keeps the default pattern.
            if (dateFormat != null && dateFormat.trim().length() > 0) {
                d = dateFormat;
            }
            SimpleDateFormat simpleDateFormat = null;
            try {
                // A new formatter is made on each call because SimpleDateFormat is not
                // thread-safe; it uses the JVM's default time zone.
                simpleDateFormat = new SimpleDateFormat(d);
            } catch (IllegalArgumentException e) {
                // Revert to the default date format.
                simpleDateFormat = new SimpleDateFormat(CertificateUtils.DATE_FORMAT);
            }
            return simpleDateFormat.format(date);
        }
        return null;
    }
}
