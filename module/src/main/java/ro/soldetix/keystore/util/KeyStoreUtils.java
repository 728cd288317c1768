/*
 * Static helpers over java.security.KeyStore: loading, creating, saving and password-checking
 * stores, generating collision-free aliases, choosing entry protection parameters, and building
 * and trusting certificate chains against a list of stores. Chain work starts in buildChain, which
 * merges every non-empty store into one subject index via indexBySubject and hands that index to
 * the external collectChain. buildImportChain and verifyTrust then check signatures and anchor the
 * chain's last certificate through isInKeyStores or findIssuer. Feature questions resolve
 * capabilities through getKeyStoreProvider, which tries KeyStoreType first and falls back to
 * KeyStoreProvider.
 */
package ro.soldetix.keystore.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Vector;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.cert.error.CertificateValidationException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.AliasNotFoundException;
import ro.soldetix.keystore.error.CaReplyChainException;
import ro.soldetix.keystore.error.EmptyKeyStoreException;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.error.KeyStoreOperationException;

public class KeyStoreUtils {

    /**
     * Provider name that getProviderName returns for the PKCS12, BKS and UBER types. loadKeyStore
     * passes any non-empty provider name to KeyStore.getInstance.
     */
    public static final String PROVIDER_NAME = "BC";

    /**
     * Resource keys read through getLocalizedString. The first is a MessageFormat pattern that
     * receives the copy number in uniqueAlias; the second is used when the first resolves to an
     * empty string.
     */
    private static final String COPY_NO_KEYWORD_KEY = "CopyNoKeyword";
    private static final String UNKNOWN_RESOURCE_KEYWORD_KEY = "UnknownResourceKeyword";

    private static final String SPACE = " ";

    /**
     * The protected constructor limits instance creation to this package and subclasses; every
     * member is static.
     */
    protected KeyStoreUtils() {
    }

    /**
     * Returns alias unchanged when the store lacks it. Otherwise it appends a space and the
     * formatted copy number, counting from 1 until the store has no such alias. With a pattern
     * such as "copy {0}" and "key" plus "key copy 1" already taken, the result is "key copy 2".
     * Collisions are judged by the store's own containsAlias.
     */
    public static String uniqueAlias(String alias, KeyStore store) throws KeyStoreException {
        StringBuilder result = null;

        if (store.containsAlias(alias)) {

            int i = 1;
            String format = getLocalizedString(COPY_NO_KEYWORD_KEY);
            if (format.length() == 0) {
                // fall back to the generic keyword
                format = getLocalizedString(UNKNOWN_RESOURCE_KEYWORD_KEY);
            }

            do {
                // The counter is passed as a String so MessageFormat inserts it verbatim. A Number
                // argument would get locale grouping, turning 1000 into "1,000".
                String iterStr = String.valueOf(i);
                // Each candidate is rebuilt from the original alias, so suffixes never pile up as
                // "key copy 1 copy 2".
                result = new StringBuilder();
                result.append(alias);
                result.append(SPACE);
                result.append(MessageFormat.format(format, iterStr));
                i++;
            } while (store.containsAlias(result.toString()));
        } else {
            result = new StringBuilder(alias);
        }

        return result.toString();
    }

    /**
     * Merges the certificates of every non-null, non-empty store into one subject index, then asks
     * the external collectChain to assemble a path for certToVerify into a vector. Returns that
     * path as an array, or null when collectChain reports failure. Null or empty stores are
     * skipped. EmptyKeyStoreException is thrown only when every store was skipped, which includes
     * an empty list.
     */
    public static X509Certificate[] buildChain(List<KeyStore> keystores, X509Certificate certToVerify) throws MissingParameterException,
            KeyStoreException, EmptyKeyStoreException {

        X509Certificate[] result = null;

        if (certToVerify == null) {
            throw new MissingParameterException("certToVerify parameter required.");
        }

        if (keystores == null) {
            throw new MissingParameterException("keystores parameter required.");
        }

        Map<Principal, Vector<X509Certificate>> idxIssuers = null;
        for (int i = 0; i < keystores.size(); i++) {
            KeyStore trustedKeystore = keystores.get(i);
            if (trustedKeystore != null && trustedKeystore.size() > 0) {
                if (idxIssuers == null) {
                    // in case we have at least one non-null keystore with at
                    // least one entry in it
                    // set up the idxIssuers HashMap
                    idxIssuers = new HashMap<>();
                }

                // indexBySubject adds into the map it is given and returns that same map, so
                // certificates from later stores join the lists built from earlier ones.
                idxIssuers = indexBySubject(trustedKeystore, idxIssuers);
            }
        }
        // A null map here means no store contributed, because the map is created only on the first
        // store with entries.
        if (idxIssuers == null) {
            throw new EmptyKeyStoreException("The provided keystore(s) do not contain any entries.");
        }

        Vector<X509Certificate> chain = new Vector<>();
        // Fully qualified because the imported CertificateUtils is a different class with the same
        // simple name.
        if (ro.soldetix.certs.CertificateUtils.collectChain(certToVerify, chain, idxIssuers)) {
            result = ro.soldetix.certs.CertificateUtils.vectorToChain(chain);
        }
        return result;
    }

    /**
     * Adds each distinct X.509 certificate of keyStore to the list keyed by its subject DN. It
     * creates the map when idxMap is null and otherwise mutates and returns idxMap itself. Several
     * certificates with one subject, such as a reissued CA, all stay in that subject's list.
     */
    private static Map<Principal, Vector<X509Certificate>> indexBySubject(KeyStore keyStore,
            Map<Principal, Vector<X509Certificate>> idxMap) throws KeyStoreException, MissingParameterException {

        Map<Principal, Vector<X509Certificate>> map = null;

        if (keyStore == null) {
            throw new MissingParameterException("keystore parameter is required.");
        }

        Enumeration<String> aliases;
        X509Certificate oldCert;
        Certificate cert;
        Vector<X509Certificate> certList;
        Principal subject;

        // get the map that we're going to build onto
        if (idxMap != null) {
            map = idxMap;
        } else {
            map = new HashMap<>();
        }

        aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {

            cert = keyStore.getCertificate(aliases.nextElement());
            if (cert == null) {

                // no certificate associated with this alias
                // e.g. this is a SecretKey entry
                continue;
            }

            // Only X.509 certificates carry the subject DN used as the key, so other certificate
            // kinds are skipped.
            if (!(cert instanceof X509Certificate)) {
                continue;
            }

            oldCert = (X509Certificate) cert;
            subject = oldCert.getSubjectDN();
            certList = map.get(subject);

            if (certList == null) {
                certList = new Vector<>();
            }

            // Vector.contains uses equals, so the same certificate stored under two aliases or in
            // two stores is indexed once.
            if (!certList.contains(cert)) {
                certList.addElement((X509Certificate) cert);
            }

            // Needed for lists created just above; for an existing list it stores the same
            // reference again.
            map.put(subject, certList);
        }

        return map;
    }

    /**
     * Decides whether a chain belongs to the entry under entryAlias by comparing the public key of
     * chain[0] with the public key of the entry's certificate. Returns false when chain[0] is null
     * or the alias yields no certificate, as with a missing alias or a secret key entry. Issuer
     * and subject names play no part, so any certificate carrying the entry's key matches.
     */
    public static boolean matchesEntry(X509Certificate[] chain, KeyStore keystore, String entryAlias)
            throws MissingParameterException, UnrecoverableKeyException, KeyStoreException {

        boolean result = false;

        if (chain == null) {
            throw new MissingParameterException("chain parameter required");
        }

        if (chain.length == 0) {
            throw new MissingParameterException(
                    "chain parameter is empty! The chain verification can not be performed on an empty chain!");
        }

        if (keystore == null) {
            throw new MissingParameterException("keystore parameter required");
        }

        if (entryAlias == null) {
            throw new MissingParameterException("entryAlias parameter required");
        }

        X509Certificate topCert = chain[0];

        Certificate entryCert = keystore.getCertificate(entryAlias);

        if (topCert == null) {

        } else if (entryCert == null) {

        } else if (topCert.getPublicKey().equals(entryCert.getPublicKey())) {
            // the entry matches when both hold the same public key
            result = true;
        }

        return result;
    }

    /**
     * Returns the first certificate, in list order and then alias order, whose public key verifies
     * subjectCert's signature, or null when none does. Each verification failure moves on to the
     * next candidate, and null stores and certificate-less aliases are skipped. A self-signed
     * subjectCert stored in one of the stores can be returned as its own issuer.
     */
    public static Certificate findIssuer(List<KeyStore> keystores, Certificate subjectCert) throws MissingParameterException,
            KeyStoreException {

        Certificate issuerCert = null;

        if (keystores == null) {
            throw new MissingParameterException("keystores parameter is required.");
        }

        if (subjectCert == null) {
            throw new MissingParameterException("certificate parameter is required.");
        }

        Enumeration<String> aliases;
        Certificate keyStoreCert;

        for (KeyStore keyStore : keystores) {
            // Stops scanning further stores once the inner loop has found an issuer; the inner
            // break only leaves the alias loop.
            if (issuerCert != null) {
                break;
            } else {
                if (keyStore == null) {
                    continue;
                }
                aliases = keyStore.aliases();

                while (aliases.hasMoreElements()) {

                    keyStoreCert = keyStore.getCertificate(aliases.nextElement());

                    if (keyStoreCert == null) {

                        continue;
                    }

                    try {
                        subjectCert.verify(keyStoreCert.getPublicKey());
                    } catch (NoSuchAlgorithmException nsae) {

                        continue;
                    } catch (InvalidKeyException ike) {

                        continue;
                    } catch (CertificateException ce) {

                        continue;
                    } catch (NoSuchProviderException nspe) {

                        continue;
                    } catch (SignatureException sige) {

                        continue;
                    }
                    issuerCert = keyStoreCert;

                    break;
                }
            }
        }

        return issuerCert;
    }

    /**
     * Returns true as soon as any non-null store reports an alias for certificate through
     * getCertificateAlias. Null arguments give false.
     */
    public static boolean isInKeyStores(List<KeyStore> keyStores, X509Certificate certificate) {
        boolean result = false;
        if (keyStores == null || certificate == null) {
            return false;
        }
        for (KeyStore keyStore : keyStores) {
            if (result) {
                return result;
            }
            try {
                if (keyStore != null) {
                    if (keyStore.getCertificateAlias(certificate) != null) {
                        result = true;
                        return result;
                    }
                }
            } catch (KeyStoreException kse) {

                // A store that throws, for example because it was never loaded, is passed over so
                // the remaining stores are still checked.
                continue;
            }
        }
        return result;
    }

    /**
     * Prepares a CA reply for import under alias. A single certificate is first extended with
     * buildChain from keystoresToVerify; a longer chain is used as given. The chain must then
     * verify and must match the entry's public key, or CaReplyChainException is thrown. Its last
     * certificate must either be in the stores or have an issuer there, and that issuer is
     * appended through appendRootIfMissing. A failed trust step gives null rather than an
     * exception, and keystore errors are rethrown as KeyStoreOperationException.
     */
    public static X509Certificate[] buildImportChain(X509Certificate[] chain, List<KeyStore> keystoresToVerify, KeyStore keystoreForImport,
            String alias) throws MissingParameterException, CaReplyChainException, KeyStoreOperationException {

        X509Certificate[] resultChain = chain;

        // verify all of the parameters are provided

        if (chain == null) {
            throw new MissingParameterException("chain parameter required");
        }

        if (chain.length == 0) {
            throw new MissingParameterException(
                    "chain parameter is empty! The chain verification can not be performed on an empty chain!");
        }

        if (keystoresToVerify == null) {
            throw new MissingParameterException("keystoresToVerify parameter required");
        }

        if (keystoreForImport == null) {
            throw new MissingParameterException("keystoreForImport parameter required");
        }

        if (alias == null) {
            throw new MissingParameterException("alias parameter required");
        }

        // Only a lone certificate is completed from the stores. When buildChain finds no path it
        // returns null, which the next check turns into a null result.
        if (chain.length == 1) {
            try {
                // build the trust chain for the single certificate
                resultChain = KeyStoreUtils.buildChain(keystoresToVerify, chain[0]);
            } catch (KeyStoreException kse) {
                throw new KeyStoreOperationException("One of the keystores from the list was not initialized or properly loaded", kse.getCause());
            } catch (EmptyKeyStoreException eke) {
                throw new KeyStoreOperationException("The keystores from the list do not have any certificates.", eke.getCause());
            } catch (MissingParameterException mpe) {
                throw new MissingParameterException("The trust chain could not be established "
                        + "because either \"keystoreToVerify\" or \"certificates\" parameters may be missing");
            }
        }

        if (resultChain != null && resultChain.length != 0) {
            // need to check signatures first before certificate trust
            if (ro.soldetix.certs.CertificateUtils.verifyChain(resultChain)) {
                try {
                    // A mismatch throws instead of yielding null, which separates a reply for a
                    // different key from a chain that merely lacks trust.
                    if (!KeyStoreUtils.matchesEntry(resultChain, keystoreForImport, alias)) {
                        throw new CaReplyChainException("The CA reply chain is not for the given entry alias in the given keystore.");
                    }
                } catch (UnrecoverableKeyException uke) {
                    throw new KeyStoreOperationException("There was an error decoding the entry denoted by the given alias in the given keystore.");
                } catch (KeyStoreException kse) {
                    throw new KeyStoreOperationException("The keystore in which the import should be made was not initialized or not loaded.");
                }
                // certificate can self-signed so we verify against keystore
                if (!KeyStoreUtils.isInKeyStores(keystoresToVerify, resultChain[resultChain.length - 1])) {
                    // since we are not in keystore, look up the issuer
                    Certificate keyStoreCert = null;
                    try {
                        keyStoreCert = KeyStoreUtils.findIssuer(keystoresToVerify, (Certificate) resultChain[resultChain.length - 1]);
                    } catch (KeyStoreException kse) {
                        throw new KeyStoreOperationException("One of the keystores from the list was not initialized or properly loaded",
                                kse.getCause());
                    }
                    if (keyStoreCert != null) {
                        if (keyStoreCert instanceof X509Certificate) {
                            // append the issuer to the chain if it is missing
                            resultChain = ro.soldetix.certs.CertificateUtils.appendRootIfMissing(resultChain, (X509Certificate) keyStoreCert, false);
                        }
                    } else {
                        // No store holds an issuer for the top certificate, so the chain cannot be
                        // anchored and nothing is returned for import.
                        resultChain = null;
                    }
                }
            } else {
                // certification path verification failed
                resultChain = null;
            }
        } else {
            resultChain = null;
        }
        return resultChain;
    }

    /**
     * Decides whether certToVerify is trusted by the stores. A self-signed certificate must first
     * verify against its own key; any failure throws CertificateValidationException. The
     * certificate is trusted when a store holds it directly. Otherwise buildChain assembles a path
     * whose signatures must verify and whose last certificate must be in a store or have an issuer
     * there. Failing these checks gives false, while keystore problems and a null store list
     * surface as exceptions.
     */
    public static boolean verifyTrust(X509Certificate certToVerify, List<KeyStore> keystoresToVerify) throws MissingParameterException,
            CertificateValidationException, KeyStoreOperationException {
        boolean result = false;

        if (certToVerify == null) {
            throw new MissingParameterException("certToVerify parameter required");
        }

        // a self-signed certificate must verify with its own public key
        if (ro.soldetix.certs.CertificateUtils.isSelfSigned(certToVerify)) {
            try {
                // Runs before the store lookup, so a self-signed certificate with a broken
                // signature is rejected even when a store holds it.
                certToVerify.verify(certToVerify.getPublicKey());
            } catch (InvalidKeyException ike) {
                throw new CertificateValidationException("The certificate is self-signed, but the public key does not verify.");
            } catch (CertificateException ce) {
                throw new CertificateValidationException("The certificate could not be decoded.");
            } catch (NoSuchAlgorithmException nsae) {
                throw new CertificateValidationException("The signature algorithm for the certificate is not supported.");
            } catch (NoSuchProviderException nspe) {
                throw new CertificateValidationException("The provider is invalid or missing.");
            } catch (SignatureException sige) {
                throw new CertificateValidationException("There was a signature error.");
            }
        }

        if (KeyStoreUtils.isInKeyStores(keystoresToVerify, certToVerify)) {
            result = true;
        }

        if (!result) {
            try {
                X509Certificate[] resultArray = KeyStoreUtils.buildChain(keystoresToVerify, certToVerify);
                if (resultArray != null && resultArray.length > 0) {
                    // need to check signatures first
                    if (ro.soldetix.certs.CertificateUtils.verifyChain(resultArray)) {
                        // certificate can self-signed so we verify against
                        // keystore
                        if (KeyStoreUtils.isInKeyStores(keystoresToVerify, resultArray[resultArray.length - 1])) {
                            result = true;
                        } else {
                            // The top certificate is not stored, but a stored certificate whose
                            // key verifies its signature is enough to count the chain as trusted.
                            Certificate keyStoreCert = KeyStoreUtils.findIssuer(keystoresToVerify,
                                    (Certificate) resultArray[resultArray.length - 1]);
                            if (keyStoreCert != null) {
                                result = true;
                            }
                        }
                    }
                }
            } catch (KeyStoreException kse) {
                throw new KeyStoreOperationException("One of the keystores from the list was not initialized or properly loaded", kse.getCause());
            } catch (EmptyKeyStoreException eke) {
                throw new KeyStoreOperationException("The keystores from the list do not have any certificates.", eke.getCause());
            } catch (MissingParameterException mpe) {
                throw new MissingParameterException("The trust chain could not be established "
                        + "because either \"keystoreToVerify\" or \"certToVerify\" parameters may be missing");
            }
        }

        return result;
    }

    /**
     * Opens the file, loads it through loadKeyStore with the given provider and type, and closes
     * the stream in finally whenever it was opened. Close errors are ignored so they cannot
     * replace a load failure. The path must be non-empty and the password non-null, though an
     * empty password is passed through unchanged.
     */
    public static KeyStore loadKeyStoreFromFile(String inputKeyStoreFilePath, String keystorePassword, String providerName, KeyStoreType keyStoreType)
            throws MissingParameterException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException,
            IOException {

        InputStream inputKeyStoreStream = null;
        KeyStore result = null;

        if (inputKeyStoreFilePath != null && inputKeyStoreFilePath.length() != 0) {

            if (keystorePassword == null) {
                throw new MissingParameterException("keystorePassword parameter must not be null.");
            }

            try {
                inputKeyStoreStream = new FileInputStream(inputKeyStoreFilePath);
                result = KeyStoreUtils.loadKeyStore(providerName, keyStoreType, inputKeyStoreStream, keystorePassword.toCharArray());
            } finally {
                if (inputKeyStoreStream != null) {
                    try {
                        inputKeyStoreStream.close();
                    } catch (IOException ioex) {

                    }
                }
            }
        } else {
            throw new MissingParameterException("filePath parameter required.");
        }

        return result;
    }

    /**
     * Writes the whole store with KeyStore.store, protected by keyStorePassword. FileOutputStream
     * replaces an existing file's contents, and the file is opened only after all three arguments
     * pass their checks.
     */
    public static void saveKeyStore(KeyStore keyStore, String outputKeyStoreFilePath, String keyStorePassword) throws MissingParameterException,
            KeyStoreException, CertificateException, IOException, NoSuchAlgorithmException {

        FileOutputStream outputKeyStoreStream = null;
        if (keyStore == null) {
            throw new MissingParameterException("keystore parameter required.");
        }
        if (outputKeyStoreFilePath == null || outputKeyStoreFilePath.length() == 0) {
            throw new MissingParameterException("filePath parameter required.");
        }
        if (keyStorePassword == null) {
            throw new MissingParameterException("keystorePassword parameter required.");
        }
        try {
            outputKeyStoreStream = new FileOutputStream(outputKeyStoreFilePath);
            keyStore.store(outputKeyStoreStream, keyStorePassword.toCharArray());
        } finally {
            if (outputKeyStoreStream != null) {
                try {
                    outputKeyStoreStream.close();
                } catch (IOException ioex) {

                }
            }
        }
    }

    /**
     * Creates an empty store: loadKeyStore with a null stream and password initializes the
     * KeyStore without reading data. Checked load failures are rethrown as
     * KeyStoreOperationException carrying the original message.
     */
    public static KeyStore createKeyStore(String keystoreProvider, KeyStoreType keystoreType) throws MissingParameterException, KeyStoreException,
            NoSuchProviderException, KeyStoreOperationException {

        KeyStore result = null;
        try {
            result = loadKeyStore(keystoreProvider, keystoreType, null, null);
        } catch (NoSuchAlgorithmException nsaex) {
            throw new KeyStoreOperationException(nsaex.getMessage(), nsaex.getCause());
        } catch (CertificateException ceex) {
            throw new KeyStoreOperationException(ceex.getMessage(), ceex.getCause());
        } catch (IOException ioex) {
            throw new KeyStoreOperationException(ioex.getMessage(), ioex.getCause());
        }

        return result;
    }

    /**
     * Gets the KeyStore for the type's toString name, through the named provider when one is given
     * and through the default provider lookup otherwise. It then always calls load, since KeyStore
     * operations fail on a store that was never loaded.
     */
    private static KeyStore loadKeyStore(String providerName, KeyStoreType keyStoreType, InputStream inputStream, char[] password)
            throws MissingParameterException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore result = null;

        if (keyStoreType == null) {
            throw new MissingParameterException("keystoreType parameter required.");
        }

        if (providerName == null || providerName.length() == 0) {
            result = KeyStore.getInstance(keyStoreType.toString());
        } else {
            result = KeyStore.getInstance(keyStoreType.toString(), providerName);
        }

        result.load(inputStream, password);

        return result;

    }

    /**
     * Returns null when the bundle itself is absent. Returns an empty string when the key is null,
     * missing or maps to a non-string value, the cases in which ResourceBundle.getString throws
     * the exceptions caught below.
     */
    private static String getLocalizedString(String s) {
        String returnVal = null;

        if (KeyStoreTool.RESOURCE_BUNDLE == null) {
            return returnVal;
        }

        try {
            returnVal = KeyStoreTool.RESOURCE_BUNDLE.getString(s);
        } catch (NullPointerException npe) {
            returnVal = "";
        } catch (MissingResourceException mre) {
            returnVal = "";
        } catch (ClassCastException cce) {
            returnVal = "";
        }

        return returnVal;
    }

    /**
     * Maps a type to the provider to request. PKCS12, BKS and UBER use PROVIDER_NAME; JKS, JCEKS,
     * any other type and null give null, so loadKeyStore falls back to KeyStore.getInstance
     * without a provider.
     */
    public static String getProviderName(KeyStoreType keyStoreType) {
        if (keyStoreType == null) {
            return null;
        }

        String result = null;
        switch (keyStoreType) {
        case PKCS12:
        case BKS:
        case UBER:
            result = PROVIDER_NAME;
            break;
        // JKS and JCEKS are listed with no body and fall through to default.
        case JKS:
        case JCEKS:

        default:
            result = null;
            break;
        }
        return result;
    }

    public static boolean storeSupportsSecretKeys(KeyStore keyStore) {
        return typeSupportsSecretKeys(getKeyStoreProvider(keyStore));
    }

    /**
     * Stops at the first secret key entry; a null store gives false without reading aliases.
     */
    public static boolean hasSecretKeyEntries(KeyStore keyStore) throws KeyStoreException {
        boolean done = false;

        if (keyStore == null) {
            return false;
        }

        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
                done = true;
                break;
            }
        }
        return done;
    }

    /**
     * Returns true only when keyStoreType lacks SECRET_KEYS, the store's own resolved capabilities
     * include it, and the store holds at least one secret key entry. A null type gives false.
     */
    public static boolean isSecretKeyStore(KeyStore keyStore, KeyStoreCapabilities keyStoreType) throws KeyStoreException {
        boolean done = false;

        if (keyStoreType == null) {
            return false;
        }

        if (!typeSupportsSecretKeys(keyStoreType)) {
            if (KeyStoreUtils.storeSupportsSecretKeys(keyStore)) {
                if (KeyStoreUtils.hasSecretKeyEntries(keyStore)) {
                    done = true;
                }
            }
        }

        return done;
    }

    /**
     * The three case checks differ only in the features passed and the mode. The first two require
     * their single feature; supportsAnyCaseFeature accepts either one.
     */
    public static boolean supportsCaseSensitiveAliases(KeyStore keyStore) {
        return checkFeatures(keyStore, new KeyStoreFeature[] { KeyStoreFeature.CASE_SENSITIVE_ALIAS }, true);
    }

    public static boolean supportsCaseAwareAliases(KeyStore keyStore) {
        return checkFeatures(keyStore, new KeyStoreFeature[] { KeyStoreFeature.CASE_AWARE_ALIAS }, true);
    }

    public static boolean supportsAnyCaseFeature(KeyStore keyStore) {
        return checkFeatures(keyStore, new KeyStoreFeature[] { KeyStoreFeature.CASE_SENSITIVE_ALIAS, KeyStoreFeature.CASE_AWARE_ALIAS }, false);
    }

    /**
     * With checkAll every listed feature must be supported; otherwise one suffices. For features
     * {A, B} where only A is supported, checkAll gives false because B is missing, and the any
     * mode gives true. A null or empty array gives false in both modes.
     */
    private static boolean checkFeatures(KeyStore keyStore, KeyStoreFeature features[], boolean checkAll) {
        boolean foundFeature = false;
        boolean foundFeatureMiss = false;
        if (features != null) {
            KeyStoreCapabilities keyStoreCapabilities = getKeyStoreProvider(keyStore);
            for (KeyStoreFeature feature : features) {
                if (keyStoreCapabilities.supports(feature)) {
                    foundFeature = true;
                } else {
                    foundFeatureMiss = true;
                }
            }
        }
        return checkAll ? (foundFeature && !foundFeatureMiss) : (foundFeature);
    }

    /**
     * Returns true when any non-empty alias differs from its lower-case form in the default
     * locale. So "MyKey" and "KEY" count, while "mykey" and "" do not.
     */
    public static boolean hasMixedCaseAliases(List<String> aliases) {
        boolean done = false;

        if (aliases == null) {
            return false;
        }

        for (String alias : aliases) {
            if ((alias.length() != 0) && (!alias.equals(alias.toLowerCase()))) {
                done = true;
                break;
            }
        }
        return done;
    }

    public static boolean typeSupportsSecretKeys(KeyStoreCapabilities keyStoreType) {
        return ((keyStoreType != null) && keyStoreType.supports(KeyStoreFeature.SECRET_KEYS));
    }

    /**
     * Returns the KeyStoreType match when there is one. Otherwise it returns
     * KeyStoreProvider.fromKeyStore, which yields KeyStoreProvider.UNKNOWN rather than null when
     * nothing matches, so callers can call supports on the result.
     */
    public static KeyStoreCapabilities getKeyStoreProvider(KeyStore keyStore) {
        // attempt using keystore type first
        KeyStoreCapabilities typeToReturn = KeyStoreType.typeOf(keyStore);
        // if we can not match keystore type, attempt checking against provider (Windows Keystores)
        if (typeToReturn == KeyStoreType.UNKNOWN) {
            typeToReturn = KeyStoreProvider.fromKeyStore(keyStore);
        }
        return typeToReturn;
    }

    /**
     * Reads the key with a null password, so it succeeds only for entries the store returns
     * without one. A missing alias, an entry that holds no key, or any caught failure gives null.
     */
    public static Key recoverKey(KeyStore keyStore, String keyEntryAlias) {
        Key done = null;
        if (keyStore == null || keyEntryAlias == null) {
            return null;
        }

        try {
            done = (keyStore.getKey(keyEntryAlias, null));
        } catch (KeyStoreException kse) {
            done = null;
        } catch (NoSuchAlgorithmException nsae) {
            done = null;
        } catch (UnrecoverableKeyException uke) {
            done = null;
        }
        return done;
    }

    /**
     * Returns the password held by a PasswordProtection; any other protection kind, or null, gives
     * null.
     */
    public static char[] getPassword(KeyStore.ProtectionParameter protParam) {

        if (protParam != null) {
            if (protParam instanceof KeyStore.PasswordProtection) {
                return ((KeyStore.PasswordProtection) protParam).getPassword();
            }
        }
        return null;
    }

    /**
     * Builds the protection for an entry according to the entry's runtime class. The store's
     * entry-password support is resolved first, so a null keyStore raises
     * MissingParameterException before entry is checked.
     */
    public static KeyStore.ProtectionParameter getProtectionParameter(KeyStore keyStore, String entryPassword, KeyStore.Entry entry)
            throws MissingParameterException {
        // first determine if this keyStore supports entry protection or
        // not (PKCS)
        boolean keyStoreSupportsEntryPasswords = KeyStoreUtils.supportsEntryPasswords(keyStore);

        if (entry == null) {
            throw new MissingParameterException("entry parameter required.");
        }

        return createProtection(entryPassword, keyStoreSupportsEntryPasswords, entry.getClass());
    }

    /**
     * Works like getProtectionParameter but takes the entry kind from the existing entry under
     * keyEntryAlias. Checks run in order: null store, null alias, then an absent alias, which
     * throws AliasNotFoundException.
     */
    public static KeyStore.ProtectionParameter getProtectionParameterForAlias(KeyStore keyStore, String entryPassword, String keyEntryAlias)
            throws MissingParameterException, AliasNotFoundException, KeyStoreException {
        // first determine if this keyStore supports entry protection or
        // not (PKCS)
        boolean keyStoreSupportsEntryPasswords = KeyStoreUtils.supportsEntryPasswords(keyStore);

        if (keyEntryAlias == null) {
            throw new MissingParameterException("alias parameter required.");
        }

        if (!keyStore.containsAlias(keyEntryAlias)) {
            throw new AliasNotFoundException("the entry denoted by the alias \"" + keyEntryAlias + "\" can not be found in the given keystore.");
        }

        return createProtection(entryPassword, keyStoreSupportsEntryPasswords, getEntryClass(keyStore, keyEntryAlias));
    }

    /**
     * Stores whose capabilities cannot be resolved fall back to KeyStoreProvider.UNKNOWN, which
     * includes ENTRY_PASSWORD, so they are treated as needing entry passwords.
     */
    public static boolean supportsEntryPasswords(KeyStore keyStore) throws MissingParameterException {

        if (keyStore == null) {
            throw new MissingParameterException("keystore parameter required.");
        }
        
        return getKeyStoreProvider(keyStore).supports(KeyStoreFeature.ENTRY_PASSWORD);
    }

    /**
     * Trusted certificate entries get null protection. Private and secret key entries get the
     * given password when the store supports entry passwords, and a null password is then refused;
     * otherwise they get a PasswordProtection with an empty password. Any other class, including
     * the KeyStore.Entry placeholder from getEntryClass, gets null.
     */
    private static KeyStore.ProtectionParameter createProtection(String entryPassword, boolean keyStoreSupportsEntryPasswords, Class entryClass)
            throws MissingParameterException {
        KeyStore.ProtectionParameter protParam = null;
        if (entryClass == KeyStore.TrustedCertificateEntry.class) {
            protParam = null;
        } else if (entryClass == KeyStore.PrivateKeyEntry.class || entryClass == KeyStore.SecretKeyEntry.class) {
            if (keyStoreSupportsEntryPasswords) {
                if (entryPassword != null) {
                    protParam = new KeyStore.PasswordProtection(entryPassword.toCharArray());
                } else {
                    throw new MissingParameterException("password parameter must not be null as the keystore type does not support null entry passwords.");
                }
            } else {
                protParam = new KeyStore.PasswordProtection("".toCharArray());
            }
        }
        return protParam;
    }

    /**
     * Probes the alias with entryInstanceOf in a fixed order: private key, then secret key, then
     * trusted certificate. Returns KeyStore.Entry.class as a placeholder when none fits.
     */
    private static Class getEntryClass(KeyStore keyStore, String keyEntryAlias) throws MissingParameterException, KeyStoreException {
        Class entryClass;
        Class UNKNOWN = KeyStore.Entry.class;

        if (keyStore == null) {
            throw new MissingParameterException("keystore parameter required.");
        }

        if (keyEntryAlias == null) {
            throw new MissingParameterException("alias parameter required.");
        }

        if (keyStore.entryInstanceOf(keyEntryAlias, KeyStore.PrivateKeyEntry.class)) {
            entryClass = KeyStore.PrivateKeyEntry.class;
        } else if (keyStore.entryInstanceOf(keyEntryAlias, KeyStore.SecretKeyEntry.class)) {
            entryClass = KeyStore.SecretKeyEntry.class;
        } else if (keyStore.entryInstanceOf(keyEntryAlias, KeyStore.TrustedCertificateEntry.class)) {
            entryClass = KeyStore.TrustedCertificateEntry.class;
        } else {
            // this can happen if we call this against an
            // empty or inexistent alias
            entryClass = UNKNOWN;
        }

        return entryClass;
    }

    /**
     * Matches by SHA-1 fingerprint, so an equal certificate stored under any alias counts. A null
     * store or certificate gives false. A given certificate whose fingerprint is null throws
     * CertificateEncodingException, while stored certificates whose fingerprint throws are
     * skipped.
     */
    public static boolean containsCertificate(Certificate certificate, KeyStore keyStore) throws KeyStoreException, CertificateEncodingException {

        boolean match;

        if ((keyStore == null) || (certificate == null)) {
            return false;
        }

        String sha1Fingerprint = CertificateUtils.getSha1Fingerprint(certificate);

        if (sha1Fingerprint == null) {
            throw new CertificateEncodingException("Could not determine the SHA1 fingerprint.");
        }

        match = false;
        Enumeration<String> enumeration = keyStore.aliases();
        while (enumeration.hasMoreElements()) {
            Certificate keyStoreCert = keyStore.getCertificate(enumeration.nextElement());
            if (keyStoreCert == null) {
                continue;
            }

            try {
                if (CertificateUtils.getSha1Fingerprint(keyStoreCert).equals(sha1Fingerprint)) {
                    match = true;
                    break;
                }
            } catch (CertificateEncodingException ex) {
                /*
                 * ignore, it might be the wrong kind of certificate
                 */
            }
        }

        return (match);
    }

    /**
     * Classifies an exception by its own message only, not by its cause. Returns true when the
     * message names both java.security.InvalidKeyException and "Illegal key size", or both
     * java.lang.SecurityException and "Unsupported keysize or algorithm parameters". A message
     * holding only one string of a pair gives false.
     */
    public static boolean isKeySizeError(Exception eex) {
        boolean keySizeError = false;
        if (eex == null) {
            return false;
        }
        String message = eex.getMessage();
        if (message == null) {
            return false;
        }
        if (message.indexOf("java.security.InvalidKeyException") != -1 && message.indexOf("Illegal key size") != -1) {
            keySizeError = true;
        } else if (message.indexOf("java.lang.SecurityException") != -1 && message.indexOf("Unsupported keysize or algorithm parameters") != -1) {
            keySizeError = true;
        }
        return keySizeError;
    }

    /**
     * Serializes the whole store with the given password into an in-memory buffer that is then
     * discarded, so nothing reaches disk. Each failure is rethrown as KeyStoreExportException when
     * isKeySizeError matches its message, and as KeyStoreOperationException otherwise.
     */
    public static void verifyPassword(KeyStore keyStore, String keyStorePassword) throws KeyStoreExportException, KeyStoreOperationException {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            keyStore.store(out, keyStorePassword.toCharArray());
        } catch (IOException ioex) {
            if (isKeySizeError(ioex)) {
                throw new KeyStoreExportException(ioex.getMessage(), ioex.getCause());
            } else {
                throw new KeyStoreOperationException(ioex.getMessage(), ioex.getCause());
            }
        } catch (KeyStoreException kse) {
            if (isKeySizeError(kse)) {
                throw new KeyStoreExportException(kse.getMessage(), kse.getCause());
            } else {
                throw new KeyStoreOperationException(kse.getMessage(), kse.getCause());
            }
        } catch (NoSuchAlgorithmException nsaex) {
            if (isKeySizeError(nsaex)) {
                throw new KeyStoreExportException(nsaex.getMessage(), nsaex.getCause());
            } else {
                throw new KeyStoreOperationException(nsaex.getMessage(), nsaex.getCause());
            }
        } catch (CertificateException cex) {
            if (isKeySizeError(cex)) {
                throw new KeyStoreExportException(cex.getMessage(), cex.getCause());
            } else {
                throw new KeyStoreOperationException(cex.getMessage(), cex.getCause());
            }
        }finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ioex) {

                }
            }
        }
    }
    
    /**
     * Reads the entry under alias with protection from getProtectionParameterForAlias. Returns
     * true only for a private key entry holding a DSAPrivateKey. Secret and trusted certificate
     * entries, a missing alias and every caught failure give false.
     */
    public static boolean isDsaKeyEntry(String alias, String password, KeyStore keyStore) {
        boolean done = false;
        if (alias == null || keyStore == null) {
            return false;
        }
        try {
            KeyStore.Entry keyEntry = keyStore.getEntry(alias, getProtectionParameterForAlias(keyStore, password, alias));
            if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
                if (((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey() instanceof DSAPrivateKey) {
                    done = true;
                }
            }
        } catch (NoSuchAlgorithmException nsae) {


        } catch (UnrecoverableEntryException uee) {


        } catch (KeyStoreException kse) {


        } catch (MissingParameterException mpe) {


        } catch (AliasNotFoundException anfe) {
        }

        return done;

    }
}
