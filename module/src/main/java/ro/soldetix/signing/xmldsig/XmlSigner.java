/*
 * Signs XML files with the private key of a key store entry in enveloped, enveloping or detached
 * XMLDSig form, and verifies signed files against a given public key, a key store certificate or
 * the key found through the signature's KeyInfo. sign checks its arguments, fills in defaults,
 * loads the private key entry, creates the shared JSR 105 provider on first use and dispatches to
 * one of three private methods. Each of these builds a Reference, a SignedInfo and an optional
 * KeyInfo, signs into a DOM and writes the result through FileSaver. verifyWithKey parses the
 * file, validates the first ds:Signature element and turns the outcome into a
 * SignatureVerificationResult holding a status and messages from the class resource bundle. Most
 * checked failures reach callers wrapped in XMLSignatureException.
 */
package ro.soldetix.signing.xmldsig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.csr.SignatureVerificationResult.SignatureStatus;
import ro.soldetix.certrequest.FileSaver;
import ro.soldetix.certrequest.IoUtils;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;

/**
 * XmlSigner utility xmldsig signature tool for signing and verifying xml
 */
public class XmlSigner {

    /**
     * The base name is the package name followed by "/xml_signer_resources", for example
     * "ro.soldetix.signing.xmldsig/xml_signer_resources"; only the initializer of resources below
     * reads it.
     */
    public static final String bundleName = XmlSigner.class.getPackage().getName() + "/xml_signer_resources";
    /**
     * Loaded once when the class initializes; if the bundle is missing, getBundle throws
     * MissingResourceException and the class fails to load. The verification messages are looked
     * up here by key through IoUtils.getBundleStringOrEmpty.
     */
    public static final ResourceBundle resources = ResourceBundle.getBundle(bundleName);
    /**
     * Fallback Id for the enveloping ds:Object and its "#" reference when sign gets no usable URI
     * fragment.
     */
    private static final String defaultReferenceId = "signedData";
    /**
     * Bound to the XMLDSig namespace in every sign context, so output elements are written as
     * ds:Signature, ds:SignedInfo and so on rather than in a default namespace.
     */
    private static final String dsPrefix = "ds";
    /**
     * Shared by all calls: it starts null, is created by the first sign or verifyWithKey call and
     * is reused after that. The private sign methods read it without a null check, which works
     * because sign sets it before dispatching to them.
     */
    private static Provider provider;

    /**
     * The Signature Type enumerator indicates the type of signature to create.
     */
    public enum SignatureType {

        /**
         * Default
         */
        ENVELOPED("Enveloped"),
        ENVELOPING("Enveloping"),
        DETACHED("Detached");
        /**
         * Display label returned by toString; it plays no part in signing.
         */
        private String name;

        private SignatureType(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The Digest Algorithm enumerator
     */
    public enum DigestAlgorithm {

        /**
         * Default
         */
        SHA1("SHA1", "http://www.w3.org/2000/09/xmldsig#sha1"),
        SHA256("SHA256", "http://www.w3.org/2001/04/xmlenc#sha256"),
        SHA512("SHA512", "http://www.w3.org/2001/04/xmlenc#sha512");
        /**
         * name is only the toString label; algorithm is the DigestMethod URI handed to
         * newDigestMethod for the reference.
         */
        private String name, algorithm;

        private DigestAlgorithm(String name, String algorithm) {
            this.name = name;
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The Canonicalization Method enumerator
     */
    public enum CanonicalizationMethod {

        INCLUSIVE("Inclusive", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"),
        /**
         * Default
         */
        INCLUSIVE_WITH_COMMENTS("Inclusive with comments", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"),
        /**
         * The exclusive forms are created with a null parameter spec, so an InclusiveNamespaces
         * prefix list is never set.
         */
        EXCLUSIVE("Exclusive", "http://www.w3.org/2001/10/xml-exc-c14n#"),
        EXCLUSIVE_WITH_COMMENTS("Exclusive with comments", "http://www.w3.org/2001/10/xml-exc-c14n#WithComments");
        /**
         * algorithm is the URI passed to newCanonicalizationMethod; the chosen method
         * canonicalizes SignedInfo before the signature value is computed. name is only the
         * display label.
         */
        private String name, algorithm;

        private CanonicalizationMethod(String name, String algorithm) {
            this.name = name;
            this.algorithm = algorithm;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Prevents instantiation
     */
    private XmlSigner() {
    }

    /**
     * Loads the class named by the system property jsr105Provider, or the JDK's built-in XMLDSigRI
     * class when the property is unset, and creates it through its public no-argument constructor.
     * Reflection failures propagate unchanged, and both callers wrap them in
     * XMLSignatureException.
     */
    private static Provider createProvider() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return (Provider) Class.forName(System.getProperty("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI")).newInstance();
    }

    /**
     * Signs an xml file with the private key of a key store entry.
     */
    public static void sign(KeyStore keyStore, String entryAlias, String entryAliasPassword, File inputFile, File outputFile,
            DigestAlgorithm digest, CanonicalizationMethod canonicalizationMethod, SignatureType signatureType, URI referenceURI, boolean keyValue, boolean x509) throws SAXException, IOException, XMLSignatureException, MissingParameterException {

        if (keyStore == null) {
            throw new MissingParameterException("keyStore parameter is required.");
        }
        if (entryAlias == null) {
            throw new MissingParameterException("entryAlias parameter is required.");
        }
        // The key store's provider wrapper reports whether entries carry their own password; only
        // in that case is entryAliasPassword required and used.
        boolean entryWithPassword = KeyStoreUtils.getKeyStoreProvider(keyStore).supports(KeyStoreFeature.ENTRY_PASSWORD);
        // When entries have no password of their own, a null entryAliasPassword is accepted and
        // never read.
        if (entryAliasPassword == null && entryWithPassword) {
            throw new MissingParameterException("entryAliasPassword parameter required.");
        }
        if (inputFile == null) {
            throw new MissingParameterException("inputFile parameter is required.");
        }
        if (outputFile == null) {
            throw new MissingParameterException("outputFile parameter is required.");
        }

        // Null options fall back to the defaults: SHA1 digest, inclusive canonicalization with
        // comments and the enveloped type.
        if (digest == null) {
            digest = DigestAlgorithm.SHA1;
        }

        if (canonicalizationMethod == null) {
            canonicalizationMethod = CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS;
        }

        if (signatureType == null) {
            signatureType = SignatureType.ENVELOPED;
        }

        // Only the raw fragment of referenceURI is kept. "#invoice" yields "invoice", while a null
        // URI, an empty URI or a URI without a fragment such as "data.xml" all end as
        // "signedData". Only enveloping mode uses the result.
        String referenceId = null;
        if (referenceURI != null && referenceURI.toString().length() > 0) {
            referenceId = referenceURI.getRawFragment();
        }
        if (referenceId == null) {
            referenceId = defaultReferenceId;
        }

        try {
            // Lazy creation; a reflection failure here is wrapped by the catch blocks below.
            if (provider == null) {
                provider = createProvider();
            }
            // The cast needs a private key entry, and the sign methods also read its certificate,
            // so entryAlias must name a key pair that has a certificate.
            KeyStore.PrivateKeyEntry keyEntry = null;
            if (entryWithPassword) {
                keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(entryAlias, new KeyStore.PasswordProtection(entryAliasPassword.toCharArray()));
            } else {
                // Stores without per-entry passwords get a PasswordProtection holding a null
                // password rather than a null protection parameter.
                keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(entryAlias, new KeyStore.PasswordProtection(null));
            }

            // Only the chosen mode's method runs; signatureType was given a default above, so it
            // is not null here.
            switch (signatureType) {
                case ENVELOPED:
                    signEnveloped(keyEntry, inputFile, outputFile, digest, canonicalizationMethod, keyValue, x509);
                    break;
                case ENVELOPING:
                    signEnveloping(keyEntry, inputFile, outputFile, digest, canonicalizationMethod, referenceId, keyValue, x509);
                    break;
                case DETACHED:
                    signDetached(keyEntry, inputFile, outputFile, digest, canonicalizationMethod, keyValue, x509);
                    break;
                default:
                    break;
            }

        } catch (UnrecoverableEntryException ex) {
            // Key store and reflection failures are rethrown as XMLSignatureException, so callers
            // deal only with the exception types that sign declares.
            throw new XMLSignatureException(ex);
        } catch (KeyStoreException ex) {
            throw new XMLSignatureException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new XMLSignatureException(ex);
        } catch (ClassNotFoundException ex) {
            throw new XMLSignatureException(ex);
        } catch (InstantiationException ex) {
            throw new XMLSignatureException(ex);
        } catch (IllegalAccessException ex) {
            throw new XMLSignatureException(ex);
        }
    }

    /**
     * Signs a document, enveloped signature mode
     */
    private static void signEnveloped(KeyStore.PrivateKeyEntry keyEntry, File inputFile, File outputFile,
            DigestAlgorithm digest, CanonicalizationMethod canonicalizationMethod, boolean keyValue, boolean x509) throws SAXException, IOException, XMLSignatureException {

        // All three handles start null so that the finally block can tell how far the method got
        // before an exception.
        FileInputStream inStream = null;
        FileSaver fileSaver = null;
        OutputStream outStream = null;
        try {
            // Create a DOM XMLSignatureFactory that will be used to generate the
            // enveloped signature
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", provider);
            // The empty URI references the whole input document, and the enveloped-signature
            // transform removes the Signature element itself from what is digested, so appending
            // the signature to the document afterwards leaves the digest unchanged.
            Reference ref = fac.newReference("", fac.newDigestMethod(digest.getAlgorithm(), null),
                    Collections.singletonList(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                    (TransformParameterSpec) null)), null, null);
            // step 2: create the signature method according to the key type
            PrivateKey privateKey = keyEntry.getPrivateKey();
            // The signature method depends only on the key type and is SHA-1 based for both RSA
            // and DSA; the digest parameter affects only the reference's DigestMethod. Keys of any
            // other type are rejected before the input file is opened.
            String signatureAlgorithm = null;
            if (privateKey instanceof RSAKey) {
                signatureAlgorithm = SignatureMethod.RSA_SHA1;
            } else if (privateKey instanceof DSAKey) {
                signatureAlgorithm = SignatureMethod.DSA_SHA1;
            } else {
                throw new NoSuchAlgorithmException("No suitable Signature Method algorithm found for the provided key. Only RSA and DSA keys supported.");
            }

            // Create the SignedInfo, with the canonicalization method according to the input parameter
            SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(canonicalizationMethod.getAlgorithm(), (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(signatureAlgorithm, null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            inStream = new FileInputStream(inputFile);

            // The signature is later appended as the last child of this document's root element,
            // inside the same DOM.
            org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(inStream);

            // prepare KeyInfo structures
            // create the KeyInfo containing the KeyValue and / or the X509Data.
            Certificate cert = keyEntry.getCertificate();
            PublicKey pubKey = cert.getPublicKey();
            // KeyInfo children are added in a fixed order: KeyValue first, then X509Data.
            List keyInfoStructures = new ArrayList();
            if (keyValue) {
                keyInfoStructures.add(kif.newKeyValue(pubKey));
            }
            if (x509) {
                // x509 requires the entry's certificate to be X.509; any other certificate type
                // fails this cast with ClassCastException.
                X509Certificate x509Cert = (X509Certificate) cert;
                // X509Data receives the subject name as a String, which the factory turns into
                // X509SubjectName, followed by the certificate itself.
                List x509Content = new ArrayList();
                x509Content.add(x509Cert.getSubjectX500Principal().getName());
                x509Content.add(x509Cert);
                keyInfoStructures.add(kif.newX509Data(x509Content));
            }
            // With both flags false, ki stays null and the signature is written without a KeyInfo
            // element.
            KeyInfo ki = null;
            if (!keyInfoStructures.isEmpty()) {
                ki = kif.newKeyInfo(keyInfoStructures);
            }

            // Create the signature.
            XMLSignature signature = fac.newXMLSignature(si, ki);

            // Create a DOMSignContext and specify the PrivateKey and
            // location of the resulting XMLSignature's parent element
            DOMSignContext dsc = new DOMSignContext(privateKey, doc.getDocumentElement());

            dsc.putNamespacePrefix(XMLSignature.XMLNS, dsPrefix);

            // Sign the document
            signature.sign(dsc);
            // Output the resulting document (enveloped mode)
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();
            // FileSaver is created only after signing has succeeded, so a failure before this
            // point leaves fileSaver null and the finally block leaves the output file alone.
            fileSaver = new FileSaver(outputFile);
            outStream = fileSaver.getOutputStream();
            trans.transform(new DOMSource(doc), new StreamResult(outStream));
        } catch (ParserConfigurationException ex) {
            throw new XMLSignatureException(ex);
        } catch (TransformerConfigurationException ex) {
            throw new XMLSignatureException(ex);
        } catch (TransformerException ex) {
            throw new XMLSignatureException(ex);
        } catch (MarshalException ex) {
            throw new XMLSignatureException(ex);

        } catch (XMLSignatureException ex) {
            throw new XMLSignatureException(ex);
        } catch (KeyException ex) {
            throw new XMLSignatureException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new XMLSignatureException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new XMLSignatureException(ex);
        } finally {
            // The input stream is closed first. The output stream is closed before finish is
            // called, and finish runs only when a stream was opened, including when transform
            // threw after opening it.
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
                if (fileSaver != null) {
                    fileSaver.finish();
                }
            }

            // The backup is deleted only when outputFile has a different absolute path from
            // inputFile; when both are the same path it is kept.
            if (fileSaver != null && !inputFile.getAbsolutePath().equals(outputFile.getAbsolutePath())) {
                fileSaver.deleteBackup();
            }
        }
    }

    /**
     * Signs a document, enveloping signature mode
     */
    private static void signEnveloping(KeyStore.PrivateKeyEntry keyEntry, File inputFile, File outputFile,
            DigestAlgorithm digest, CanonicalizationMethod canonicalizationMethod, String referenceId, boolean keyValue, boolean x509) throws SAXException, IOException, XMLSignatureException {

        FileInputStream inStream = null;
        FileSaver fileSaver = null;
        OutputStream outStream = null;
        try {
            // Create a DOM XMLSignatureFactory that will be used to generate the
            // enveloping signature
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", provider);
            // The reference "#" + referenceId points at the ds:Object created below with the same
            // Id; for example referenceId "invoice" gives URI "#invoice" and Object Id="invoice".
            // The reference carries no transforms.
            Reference ref = fac.newReference("#" + referenceId, fac.newDigestMethod(digest.getAlgorithm(), null));
            // step 2: create the signature method according to the key type
            PrivateKey privateKey = keyEntry.getPrivateKey();
            String signatureAlgorithm = null;
            if (privateKey instanceof RSAKey) {
                signatureAlgorithm = SignatureMethod.RSA_SHA1;
            } else if (privateKey instanceof DSAKey) {
                signatureAlgorithm = SignatureMethod.DSA_SHA1;
            } else {
                throw new NoSuchAlgorithmException("No suitable Signature Method algorithm found for the provided key. Only RSA and DSA keys supported.");
            }

            // Create the SignedInfo, with the canonicalization method according to the input parameter
            SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(canonicalizationMethod.getAlgorithm(), (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(signatureAlgorithm, null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            inStream = new FileInputStream(inputFile);

            org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(inStream);

            // The input's root element becomes the single content of a ds:Object whose Id is
            // referenceId, so the signed data travels inside the signature.
            Element el = doc.getDocumentElement();
            XMLObject obj = fac.newXMLObject(Collections.singletonList(new DOMStructure(el)), referenceId, null, null);

            // prepare KeyInfo structures
            // create the KeyInfo containing the KeyValue and / or the X509Data.
            Certificate cert = keyEntry.getCertificate();
            PublicKey pubKey = cert.getPublicKey();
            List keyInfoStructures = new ArrayList();
            if (keyValue) {
                keyInfoStructures.add(kif.newKeyValue(pubKey));
            }
            if (x509) {
                X509Certificate x509Cert = (X509Certificate) cert;
                List x509Content = new ArrayList();
                x509Content.add(x509Cert.getSubjectX500Principal().getName());
                x509Content.add(x509Cert);
                keyInfoStructures.add(kif.newX509Data(x509Content));
            }
            KeyInfo ki = null;
            if (!keyInfoStructures.isEmpty()) {
                ki = kif.newKeyInfo(keyInfoStructures);
            }

            // Create the signature.
            XMLSignature signature = fac.newXMLSignature(si, ki, Collections.singletonList(obj), null, null);

            // Create a DOMSignContext and specify the PrivateKey and
            // the new document that will hold the XMLSignature
            org.w3c.dom.Document docSignature = dbf.newDocumentBuilder().newDocument();
            // The signature is marshalled into a fresh empty document, so ds:Signature becomes the
            // root of the output and the input root appears nested in its Object.
            DOMSignContext dsc = new DOMSignContext(privateKey, docSignature);
            dsc.putNamespacePrefix(XMLSignature.XMLNS, dsPrefix);
            // Sign the document
            signature.sign(dsc);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();
            fileSaver = new FileSaver(outputFile);
            outStream = fileSaver.getOutputStream();
            //Write output document(enveloping mode)
            trans.transform(new DOMSource(docSignature), new StreamResult(outStream));
        } catch (ParserConfigurationException ex) {
            throw new XMLSignatureException(ex);
        } catch (TransformerConfigurationException ex) {
            throw new XMLSignatureException(ex);
        } catch (TransformerException ex) {
            throw new XMLSignatureException(ex);
        } catch (MarshalException ex) {
            throw new XMLSignatureException(ex);

        } catch (XMLSignatureException ex) {
            throw new XMLSignatureException(ex);
        } catch (KeyException ex) {
            throw new XMLSignatureException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new XMLSignatureException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new XMLSignatureException(ex);
        } catch (IllegalArgumentException ex) {
            // IllegalArgumentException is caught only in this mode and wrapped like the other
            // failures.
            throw new XMLSignatureException(ex);

        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
                if (fileSaver != null) {
                    fileSaver.finish();
                }
            }
            // Same cleanup rules as in signEnveloped: the backup stays only when input and output
            // share an absolute path.
            if (fileSaver != null && !inputFile.getAbsolutePath().equals(outputFile.getAbsolutePath())) {
                fileSaver.deleteBackup();
            }
        }
    }

    /**
     * Signs a document, detached mode
     */
    private static void signDetached(KeyStore.PrivateKeyEntry keyEntry, File inputFile, File outputFile,
            DigestAlgorithm digest, CanonicalizationMethod canonicalizationMethod, boolean keyValue, boolean x509) throws SAXException, IOException, XMLSignatureException {

        FileInputStream inStream = null;
        FileSaver fileSaver = null;
        OutputStream outStream = null;
        try {
            // The input is never parsed in this mode; the signing engine reads the file only
            // through the reference, so its existence is checked before anything else is done.
            if (inputFile == null) {
                throw new IOException("null input file.");
            }
            if (!inputFile.exists() || !inputFile.isFile()) {
                throw new IOException("the input file path does not exist or does not denote a file.");
            }
            // The file URI is used twice: its last path segment becomes the reference URI, and its
            // directory becomes the base URI of the sign context, so the reference resolves
            // against the input file's directory.
            java.net.URI inputUri = inputFile.toURI();

            // Create a DOM XMLSignatureFactory that will be used to generate the
            // detached signature
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", provider);
            // the reference points to the input file, relative to the base uri
            Reference ref = fac.newReference(
                    IoUtils.getLastPathSegment(inputUri),
                    fac.newDigestMethod(digest.getAlgorithm(), null));
            // step 2: create the signature method according to the key type
            PrivateKey privateKey = keyEntry.getPrivateKey();
            String signatureAlgorithm = null;
            if (privateKey instanceof RSAKey) {
                signatureAlgorithm = SignatureMethod.RSA_SHA1;
            } else if (privateKey instanceof DSAKey) {
                signatureAlgorithm = SignatureMethod.DSA_SHA1;
            } else {
                throw new NoSuchAlgorithmException("No suitable Signature Method algorithm found for the provided key. Only RSA and DSA keys supported.");
            }
            // Create the SignedInfo, with the canonicalization method according to the input parameter
            SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(canonicalizationMethod.getAlgorithm(), (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(signatureAlgorithm, null), Collections.singletonList(ref));
            KeyInfoFactory kif = fac.getKeyInfoFactory();

            // This factory only creates the empty output document; nothing is parsed, so no entity
            // features are set.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);

            // prepare KeyInfo structures
            // create the KeyInfo containing the KeyValue and / or the X509Data.
            Certificate cert = keyEntry.getCertificate();
            PublicKey pubKey = cert.getPublicKey();
            List keyInfoStructures = new ArrayList();
            if (keyValue) {
                keyInfoStructures.add(kif.newKeyValue(pubKey));
            }
            if (x509) {
                X509Certificate x509Cert = (X509Certificate) cert;
                List x509Content = new ArrayList();
                x509Content.add(x509Cert.getSubjectX500Principal().getName());
                x509Content.add(x509Cert);
                keyInfoStructures.add(kif.newX509Data(x509Content));
            }
            KeyInfo ki = null;
            if (!keyInfoStructures.isEmpty()) {
                ki = kif.newKeyInfo(keyInfoStructures);
            }

            // Create the signature.
            XMLSignature signature = fac.newXMLSignature(si, ki);

            // Create a DOMSignContext and specify the PrivateKey and
            // the new document that will hold the XMLSignature
            org.w3c.dom.Document docSignature = dbf.newDocumentBuilder().newDocument();
            // The signature is the root of its own document; the signed file stays where it is and
            // only its digest is stored in the output.
            DOMSignContext dsc = new DOMSignContext(privateKey, docSignature);

            dsc.putNamespacePrefix(XMLSignature.XMLNS, dsPrefix);

            // set the base uri for detached signatures
            dsc.setBaseURI(IoUtils.getUriDirectory(inputUri));

            // Sign the document
            signature.sign(dsc);
            // Output the resulting document (detached mode)
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer trans = tf.newTransformer();

            // Output is written only after signing, so when outputFile is the same path as
            // inputFile the input has already been read through the reference.
            fileSaver = new FileSaver(outputFile);
            outStream = fileSaver.getOutputStream();
            trans.transform(new DOMSource(docSignature), new StreamResult(outStream));
        } catch (ParserConfigurationException ex) {
            throw new XMLSignatureException(ex);
        } catch (TransformerConfigurationException ex) {
            throw new XMLSignatureException(ex);
        } catch (TransformerException ex) {
            throw new XMLSignatureException(ex);
        } catch (MarshalException ex) {
            throw new XMLSignatureException(ex);
        } catch (XMLSignatureException ex) {
            throw new XMLSignatureException(ex);
        } catch (KeyException ex) {
            throw new XMLSignatureException(ex);
        } catch (NoSuchAlgorithmException ex) {
            throw new XMLSignatureException(ex);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new XMLSignatureException(ex);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.close();
                if (fileSaver != null) {
                    fileSaver.finish();
                }
            }
            // Same cleanup rules as in the other two modes.
            if (fileSaver != null && !inputFile.getAbsolutePath().equals(outputFile.getAbsolutePath())) {
                fileSaver.deleteBackup();
            }
        }
    }

    /**
     * Verifies signed xml data with the public key of the certificate stored under the given alias.
     * @param inputFile the signed xml file
     * @param keyStore the key store holding the certificate
     * @param alias the alias of the certificate
     * @return the verification result; not verified when the alias holds no certificate
     */
    public static SignatureVerificationResult verifyWithStoreAlias(File inputFile, KeyStore keyStore, String alias) throws SAXException, IOException, XMLSignatureException {
        try {
            // An alias that does not exist or holds no certificate gives null, and a NOT_VERIFIED
            // result is returned without opening inputFile.
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                SignatureVerificationResult report = new SignatureVerificationResult();
                report.appendReport(IoUtils.getBundleStringOrEmpty("validationResult.signatureNotVerified", resources), true);
                report.setStatus(SignatureStatus.NOT_VERIFIED);
                return report;
            }
            // Only the certificate's public key is passed on; on this path verifyWithKey adds no
            // certificate to the report.
            return verifyWithKey(inputFile, certificate.getPublicKey());
        } catch (KeyStoreException ex) {
            throw new XMLSignatureException(ex);
        }
    }

    /**
     * Verifies signed xml data, taking the key from the KeyInfo structure of the signature.
     * @param inputFile the signed xml file
     * @return the verification result
     */
    public static SignatureVerificationResult verify(File inputFile) throws SAXException, IOException, XMLSignatureException {
        // A null key makes verifyWithKey take the key through XmlKeySelector from the signature's
        // KeyInfo.
        return verifyWithKey(inputFile, null);
    }

    /**
     * Verifies signed xml data. If publicKey param is unknown set it to null.
     */
    public static SignatureVerificationResult verifyWithKey(File inputFile, PublicKey publicKey) throws SAXException, IOException, XMLSignatureException {
        FileInputStream inStream = null;
        // Stays false unless validate succeeds; every exception that is turned into a report
        // message leaves it false, and that decides the final status.
        boolean validSignature = false;
        int trustLevel = 0;
        SignatureVerificationResult report = new SignatureVerificationResult();
        // Set only when no publicKey is given; its certificate is added to the report at the end.
        XmlKeySelector keySelector = null;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // getElementsByTagNameNS below depends on namespace awareness; without it no
            // ds:Signature would be found and every file would be reported NOT_SIGNED.
            dbf.setNamespaceAware(true);
            // do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            inStream = new FileInputStream(inputFile);
            org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(inStream);

            // Find Signature element
            NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            // With no Signature element in the XMLDSig namespace, NOT_SIGNED is returned at once,
            // before the provider is created; the finally block still closes the stream.
            if (nl.getLength() == 0) {
                report.setStatus(SignatureStatus.NOT_SIGNED);
                return report;
            }

            // Create a DOM XMLSignatureFactory that will be used to unmarshal the document containing the XMLSignature
            if (provider == null) {
                // Created here as well, so verification works even when sign was never called in
                // this process.
                provider = createProvider();
            }
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", provider);

            // Create a DOMValidateContext and specify a key or a key selector
            // and the document's signature node.
            DOMValidateContext valContext = null;

            // Only the first ds:Signature in document order is validated, and any later ones are
            // ignored. The base URI is set to the input file's directory, so a detached reference
            // resolves to a file next to the signed one.
            if (publicKey != null) {
                // Validation using the known key value.
                valContext = new DOMValidateContext(publicKey, nl.item(0));
            } else {
                // get the public key from the key selector
                keySelector = new XmlKeySelector();
                // The selector chooses the key while validate runs, instead of a key fixed in
                // advance.
                valContext = new DOMValidateContext(keySelector, nl.item(0));
            }

            // set the base uri for detached signatures
            valContext.setBaseURI(IoUtils.getUriDirectory(inputFile.toURI()));

            // unmarshal the XMLSignature
            XMLSignature signature = fac.unmarshalXMLSignature(valContext);
            // Validate the XMLSignature
            validSignature = signature.validate(valContext);

            // On failure the report tells the causes apart: a bad SignatureValue gives a single
            // signatureNotVerified message; otherwise each reference is checked and reported on
            // its own.
            if (!validSignature) {
                // Check the signature value first, then the digest of every reference.
                if (!signature.getSignatureValue().validate(valContext)) {
                    report.appendReport(IoUtils.getBundleStringOrEmpty("validationResult.signatureNotVerified", resources), true);
                } else {
                    // Check digest validation for every document reference
                    Iterator iReferences = signature.getSignedInfo().getReferences().iterator();
                    // refc counts from zero and the message gets refc + 1; with three references
                    // where only the second fails, one referenceDigestError message formatted with
                    // 2 is appended.
                    int refc = 0;
                    while (iReferences.hasNext()) {
                        boolean refValid = ((Reference) iReferences.next()).validate(valContext);
                        if (!refValid) {
                            // Build some report message
                            report.appendReport(MessageFormat.format(IoUtils.getBundleStringOrEmpty("validationResult.referenceDigestError", resources), refc + 1), true);
                        }
                        // The counter advances for every reference, valid or not, so the numbers
                        // match the order of references in SignedInfo.
                        ++refc;
                    }
                }
            }
        } catch (ParserConfigurationException ex) {
            throw new XMLSignatureException(ex);
        } catch (XMLSignatureException ex) {
            // An XMLSignatureException whose cause is InvalidKeyException becomes a
            // signatureNotVerified message instead of an exception; any other cause is rethrown
            // unchanged.
            if (ex.getCause() instanceof InvalidKeyException) {
                report.appendReport(IoUtils.getBundleStringOrEmpty("validationResult.signatureNotVerified", resources), true);
            } else {
                throw ex;
            }
        } catch (MarshalException ex) {
            // the signature could not be unmarshalled
            report.appendReport(IoUtils.getBundleStringOrEmpty("validationResult.signatureNotVerified", resources), true);

        } catch (ClassNotFoundException ex) {
            // Provider reflection failures surface as XMLSignatureException, as they do in sign.
            throw new XMLSignatureException(ex);
        } catch (InstantiationException ex) {
            throw new XMLSignatureException(ex);
        } catch (IllegalAccessException ex) {
            throw new XMLSignatureException(ex);
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }

        // Any path that reaches this point without a successful validate, including reported key
        // or unmarshalling errors, ends as NOT_VERIFIED.
        if (!validSignature) {
            report.setStatus(SignatureStatus.NOT_VERIFIED);
        } else if (trustLevel != 0) {
            report.setStatus(SignatureStatus.VERIFIED_CERTS_TRUSTED);
        } else {
            report.setStatus(SignatureStatus.VERIFIED_CERTS_NOT_TRUSTED);
        }

        // Only the selector path records a certificate, and it does so even when validation
        // failed; with a key supplied by the caller the report holds none.
        if (keySelector != null) {
            report.addCertificate(keySelector.getCertificate());
        }

        return report;
    }

    /**
     * Gets a java.util.ResourceBundle holding resource strings specific to this class.
     * @return the resource bundle for this class
     */
    static public ResourceBundle getResourceBundle() {
        // Returns the same instance as the public resources field.
        return resources;
    }
}
