package ro.soldetix.keystore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.crypto.certificates.CertificateUtils.CertificateFormat;
import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.certs.DistinguishedNames;
import ro.soldetix.security.keys.KeyPairEntry;
import ro.soldetix.security.keys.PrivateKeys;
import ro.soldetix.security.keys.PrivateKeys.OpenSslCipher;
import ro.soldetix.security.keys.PrivateKeys.PbeAlgorithm;
import ro.soldetix.security.keys.PublicKeys;
import ro.soldetix.keystore.error.AliasAlreadyExistsException;
import ro.soldetix.keystore.error.AliasNotFoundException;
import ro.soldetix.keystore.error.KeyExportException;
import ro.soldetix.keystore.error.KeyPairEntryException;
import ro.soldetix.keystore.error.KeyRecoveryException;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.error.SecretKeyNotSupportedException;
import ro.soldetix.keystore.util.KeyStoreCapabilities;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;

/**
 * This class represents a keystore tool. It provides miscellaneous methods for
 * manipulating a java keystore for cryptographic purposes.
 * It allows the user to manipulate all the structures present in a keystore.
 * If changing the destination keystore is supported, the structures are translated
 * accordingly.
 * It makes use of the {@link ro.soldetix.keystore.util.KeyStoreUtils} and {@link ro.soldetix.crypto.certificates.CertificateUtils}
 * classes.
 *
 */
public class KeyStoreTool {

	/**
	 * This enum represents the types supported for exporting the head certificate.
	 *
	 */
	public enum HeadCertType {
		HEAD_CERT_DER, HEAD_CERT_PEM, HEAD_CERT_PKCS7, HEAD_CERT_PKCS7_PEM, HEAD_CERT_PKIPATH
	}
	
	/**
	 * This enum represents the types supported for exporting a non empty certificate chain.
	 *
	 */
	public enum CertChainType {
		CERT_CHAIN_PKCS7, CERT_CHAIN_PKCS7_PEM, CERT_CHAIN_PKIPATH
	}

	/** The path to the localisation resource bundle. */
	public static final String BUNDLE_PATH = KeyStoreTool.class.getPackage().getName() + "/keystore_resources";

	/** The internal resource bundle for this tool. */
	public static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_PATH);

	/** The general logger for this class. */
	private static final Logger logger = Logger.getLogger(KeyStoreTool.class.getName());

	/**
	 * Creates a new instance of this tool. This constructor is protected because all
	 * public members should be static so we have no need for instantiating.
	 */
	protected KeyStoreTool() {
	}

	/**
	 * This method copies a set of entries from a source keystore to a destination
	 * keystore. The copied entries must be specified as a mapping from alias to the
	 * corresponding value.
	 * This method fails when a requested entry can't be retrieved from the source
	 * keystore. Entries which can not be copied into the destination keystore are
	 * returned.
	 * 
	 * @param fromKeystore
	 *            The source keystore from which all the specified entries must be
	 *            retrieved.
	 * @param toKeystore
	 *            The destination keystore in which all the specified entries must
	 *            be copied.
	 * @param aliasPassMap
	 *            A map containing associations between aliases and passwords. The
	 *            key represents an alias from the source keystore and the value its
	 *            associated password. This parameter must not be {@code null} and
	 *            each key must not be {@code null}.
	 * @param ignoreExistentAliases
	 *            If {@code false}, a unique alias is generated in the destination
	 *            keystore for every copied entry; otherwise entries with the same
	 *            alias are overwritten.
	 * @return The {@link List} of aliases which didn't copied with success.
	 * @throws MissingParameterException
	 *             If some of the required parameters are {@code null}.
	 * @throws KeyStoreException
	 *             If the source keystore had not been initialized.
	 * @throws NoSuchAlgorithmException
	 *             If the algorithm associated with a keystore entry could not be
	 *             found when the source keystore is recovered.
	 * @throws UnrecoverableEntryException
	 *             If the source keystore entry could not be recovered because of
	 *             using another password than the one for entry protection.
	 * @throws AliasNotFoundException
	 *             If one of the searched entries could not be found in the
	 *             keystore.
	 * @throws UnsupportedOperationException
	 *             If one of the source keystore entries could not be retrieved.
	 */
	public static List<String> copyAliases(KeyStore fromKeystore, KeyStore toKeystore, Map<String, String> aliasPassMap, boolean ignoreExistentAliases)
			throws MissingParameterException, KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableEntryException, AliasNotFoundException, UnsupportedOperationException {
		// Collects the aliases whose copy failed. The method returns this list instead of
		// throwing.
		List<String> aliasExceptions = new ArrayList<String>();

		// parameters sanity check
		if (fromKeystore == null) {
			throw new MissingParameterException("fromKeystore parameter is required.");
		}
		if (toKeystore == null) {
			throw new MissingParameterException("toKeystore parameter is required.");
		}
		if (aliasPassMap == null) {
			throw new MissingParameterException("aliasPassMap parameter is required.");
		}

		// The entry set is walked twice, once to validate and once to copy. The map must not
		// change between the two passes.
		Set<Map.Entry<String, String>> mapSet = aliasPassMap.entrySet();
		// alias checks
		for (Map.Entry<String, String> entry : mapSet) {
			String entryAlias = entry.getKey();
			String entryPassword = entry.getValue();

			if (entryAlias == null) {
				throw new MissingParameterException("An alias may not be null!");
			}

			// First pass: every alias is resolved before anything is written. A missing alias or a
			// wrong password aborts the whole call while the destination is still untouched.
			KeyStore.Entry keystoreEntry = fromKeystore.getEntry(entryAlias, KeyStoreUtils.getProtectionParameterForAlias(fromKeystore, entryPassword, entryAlias));
			if (keystoreEntry == null) {
				throw new AliasNotFoundException("The entry for the alias \"" + entryAlias + "\" does not exist in the keystore");
			}
		}

		// entries copying
		for (Map.Entry<String, String> entry : mapSet) {
			String entryAlias = entry.getKey();
			String entryPassword = entry.getValue();
			try {
				copyEntry(fromKeystore, toKeystore, entryAlias, entryPassword, ignoreExistentAliases, null);
			} catch (NoSuchAlgorithmException ex) {
				aliasExceptions.add(entryAlias);
			} catch (UnrecoverableEntryException ex) {
				aliasExceptions.add(entryAlias);
			} catch (KeyStoreException ex) {
				aliasExceptions.add(entryAlias);
			} catch (UnsupportedOperationException ex) {
				aliasExceptions.add(entryAlias);
			} catch (AliasNotFoundException ex) {
				aliasExceptions.add(entryAlias);
			} catch (MissingParameterException ex) {
				aliasExceptions.add(entryAlias);
			} catch (CertificateEncodingException ex) {
				aliasExceptions.add(entryAlias);
			}
		}
		return aliasExceptions;
	}

	/**
	 * This method copies a single entry from a source keystore to a destination
	 * keystore.
	 * If {@code newAlias} is {@code null}, the entry is copied under its own alias.
	 * Otherwise {@code newAlias} is compared with the fingerprints of the
	 * certificates in the chain of the source key entry and the matching
	 * certificate is copied as a trusted certificate entry, named after its
	 * subject. If {@code ignoreExistentAliases} is {@code false}, a unique alias
	 * is generated for the destination keystore.
	 * 
	 * @param fromKeystore
	 *            The source keystore from which the specified entry must be
	 *            retrieved.
	 * @param toKeystore
	 *            The destination keystore in which the specified entry must be
	 *            copied.
	 * @param alias
	 *            The alias which identifies the entry from the source keystore
	 *            which needs to be copied. This can not be {@code null}.
	 * @param password
	 *            The password associated with the entry in the source keystore.
	 *            This
	 *            method also uses the password for saving the entry because of
	 *            convenience.
	 * @param ignoreExistentAliases
	 *            If {@code false}, a unique alias is generated in the destination
	 *            keystore; otherwise an entry with the same alias is overwritten.
	 * @param newAlias
	 *            The fingerprint of the certificate from the chain which should be
	 *            copied, or {@code null} to copy the whole entry.
	 * @return The alias after the operation was successfully executed.
	 * @throws MissingParameterException
	 *             If some of the required parameters are {@code null}.
	 * @throws KeyStoreException
	 *             If the destination keystore had not been initialized.
	 * @throws NoSuchAlgorithmException
	 *             If the algorithm associated with a keystore entry could not be
	 *             found when the source keystore is recovered.
	 * @throws UnrecoverableEntryException
	 *             If the source keystore entry could not be recovered because of
	 *             using another password than the one for entry protection.
	 * @throws AliasNotFoundException
	 *             If the searched entry can not be found in the keystore.
	 * @throws UnsupportedOperationException
	 *             If the key entry which should be copied is not supported by the
	 *             destination keystore type and it is more convenient to raise an
	 *             exception in this situation rather than quietly aborting the
	 *             operation like this method behaviour prescribes in general.
	 * @throws CertificateEncodingException
	 *             If by some chance the unsigned certificate cannot be encoded.
	 */
	public static String copyEntry(KeyStore fromKeystore, KeyStore toKeystore, String alias, String password, boolean ignoreExistentAliases, String newAlias)
			throws MissingParameterException, NoSuchAlgorithmException,
			UnrecoverableEntryException, KeyStoreException, AliasNotFoundException, UnsupportedOperationException, CertificateEncodingException {
		// parameters sanity check
		if (fromKeystore == null) {
			throw new MissingParameterException("sourceKeystore parameter is required.");
		}
		if (toKeystore == null) {
			throw new MissingParameterException("destKeystore parameter is required.");
		}
		if (alias == null) {
			throw new MissingParameterException("entryAlias parameter is required.");
		}
		// Checked up front so an unknown alias fails before any entry is read or written.
		if (!fromKeystore.containsAlias(alias)) {
			throw new AliasNotFoundException("The entry for the alias \"" + alias + "\" does not exist in the keystore");
		}

		String savedEntryAlias = null;
		KeyStore.Entry keystoreEntry = null;
		if (newAlias == null) {
			keystoreEntry = fromKeystore.getEntry(alias, KeyStoreUtils.getProtectionParameterForAlias(fromKeystore, password, alias));
			if (keystoreEntry == null) {
				throw new AliasNotFoundException("The entry for the alias \"" + alias + "\" does not exist in the keystore");
			}
			// Without newAlias the whole entry is copied under its original alias.
			savedEntryAlias = alias;
		} else {
			if (fromKeystore.isKeyEntry(alias)) {
				Certificate[] certChain = fromKeystore.getCertificateChain(alias);
				for (int i = 0; i < certChain.length; i++) {
					Certificate cert = certChain[i];
					// The target certificate is found by comparing its SHA-1 fingerprint with
					// newAlias. The loop does not stop at a match, so if several certificates
					// match, the last one in the chain decides the entry and the alias.
					if (newAlias.equals(CertificateUtils.getSha1Fingerprint(cert))) {
						// Only the matching certificate is copied, as a trusted certificate entry.
						// The private key of the source entry is not copied.
						keystoreEntry = new KeyStore.TrustedCertificateEntry(cert);
						if (!(cert instanceof X509Certificate)) {
							String subject = "";
						}
						// The alias is derived from the subject: CN first, then OU, then O, then
						// the full subject DN. For example, a subject with an empty CN and OU=Dev
						// gives the alias "Dev".
						Map<String, List<String>> components = DistinguishedNames.subjectComponents((X509Certificate) cert);
						String value = ro.soldetix.certs.CertificateUtils.getFirstValue(components, "CN", false);
						if (value == null || value.length() == 0) {
							value = ro.soldetix.certs.CertificateUtils.getFirstValue(components, "OU", true);
							if (value == null || value.length() == 0) {
								value = ro.soldetix.certs.CertificateUtils.getFirstValue(components, "O", true);
								if (value == null || value.length() == 0) {
									value = ((X509Certificate) cert).getSubjectDN().toString();
								}
							}
						}
						savedEntryAlias = value;
					}
				}
			}
		}

		if (keystoreEntry == null) {
			throw new AliasNotFoundException("No certificate matching \"" + newAlias + "\" was found in the entry for the alias \"" + alias + "\".");
		}

		// If we don't want to ignore existent aliases, then we need to create a unique
		// alias otherwise we will overwrite the one we already have.
		if (!ignoreExistentAliases) {
			// When aliases must not be overwritten, uniqueAlias picks a name that is free in the
			// destination keystore. The returned alias may therefore differ from the requested
			// one.
			savedEntryAlias = KeyStoreUtils.uniqueAlias(savedEntryAlias, toKeystore);
		}

		// The source entry password is reused to protect the copy in the destination keystore.
		toKeystore.setEntry(savedEntryAlias, keystoreEntry, KeyStoreUtils.getProtectionParameter(toKeystore, password, keystoreEntry));
		return savedEntryAlias;
	}

	/**
	 * This method deletes an entry from a given keystore.
	 *
	 * @param keystore
	 *            The keystore from which the entry should be deleted.
	 * @param alias
	 *            The alias which identifies the entry to be deleted.
	 * @throws MissingParameterException
	 *             If one of the parameters is {@code null}.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized.
	 */
	public static void deleteEntry(KeyStore keystore, String alias) throws MissingParameterException, KeyStoreException {
		// parameters sanity check
		if (keystore == null) {
			throw new MissingParameterException("keystore parameter is required.");
		}
		if (alias == null) {
			throw new MissingParameterException("entryAlias parameter is required.");
		}

		keystore.deleteEntry(alias);
	}

	/**
	 * This method stores the content of a keystore on a local disk file. The
	 * previous file is overwritten with the new one.
	 *
	 * @param keystore
	 *            The keystore which will be saved on the disk.
	 * @param keystoreFilePath
	 *            The local file path where the keystore content will be saved.
	 * @param keystorePassword
	 *            The password for protecting the keystore from unwanted changes.
	 * @throws MissingParameterException
	 *             If some of the parameters are {@code null}.
	 * @throws KeyStoreException
	 *             If the keystore has not been initialized.
	 * @throws NoSuchAlgorithmException
	 *             If an algorithm for encrypting the keystore content could not be
	 *             found.
	 * @throws CertificateException
	 *             If one of the certificates could not be stored properly.
	 * @throws IOException
	 *             If an input/output error appeared while saving the keystore
	 *             content on the disk.
	 */
	public static void saveKeyStore(KeyStore keystore, String keystoreFilePath, String keystorePassword)
			throws MissingParameterException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		if (keystore == null) {
			throw new MissingParameterException("keystore parameter is required.");
		}
		if (keystoreFilePath == null || keystoreFilePath.length() == 0) {
			throw new MissingParameterException("keystoreFilePath parameter is required.");
		}
		if (keystorePassword == null) {
			throw new MissingParameterException("newPassword parameter is required.");
		}

		// An existing file at this path is truncated and replaced.
		OutputStream fos = new FileOutputStream(keystoreFilePath);
		// The same password both protects and checks the integrity of the written store.
		keystore.store(fos, keystorePassword.toCharArray());
		fos.close();
	}

	/**
	 * This method changes the password for accessing the entry in the given
	 * keystore denoted by the parameter {@code alias}.
	 *
	 * @param keystore
	 *            The keystore where the entry password should be changed.
	 * @param alias
	 *            The alias of the entry to be changed.
	 * @param oldPassword
	 *            The old password for the entry.
	 * @param newPassword
	 *            The new password for the entry.
	 * @throws MissingParameterException
	 *             If one of the required parameters is {@code null}.
	 * @throws NoSuchAlgorithmException
	 *             If the algorithm associated with a keystore entry could not be
	 *             found when the keystore is recovered.
	 * @throws UnrecoverableEntryException
	 *             If the entry password is invalid.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized.
	 * @throws AliasNotFoundException
	 *             If the searched entry could not be found in the keystore.
	 * @throws UnsupportedOperationException
	 *             If the keystore entry could not be recovered.
	 */
	public static void changeEntryPassword(KeyStore keystore, String alias, String oldPassword, String newPassword)
			throws MissingParameterException, NoSuchAlgorithmException,
			UnrecoverableEntryException, KeyStoreException, AliasNotFoundException, UnsupportedOperationException {
		// parameters sanity check
		if (keystore == null) {
			throw new MissingParameterException("keystore parameter is required.");
		}
		if (alias == null) {
			throw new MissingParameterException("alias parameter is required.");
		}

		// The entry is read with the old password and written back under the same alias with a
		// protection parameter built from the new one.
		KeyStore.Entry keystoreEntry = keystore.getEntry(alias, KeyStoreUtils.getProtectionParameterForAlias(keystore, oldPassword, alias));
		if (keystoreEntry == null) {
			throw new AliasNotFoundException("The entry for the alias \"" + alias + "\" does not exist in the keystore");
		}

		keystore.setEntry(alias, keystoreEntry, KeyStoreUtils.getProtectionParameter(keystore, newPassword, keystoreEntry));
	}

	/**
	 * This method changes the alias of the entry in the given keystore denoted by
	 * the parameter {@code oldAlias}.
	 *
	 * @param keystore
	 *            The keystore where the entry alias should be changed.
	 * @param oldAlias
	 *            The old alias of the entry to be changed.
	 * @param newAlias
	 *            The new alias of the entry.
	 * @param entryPassword
	 *            The password for the associated entry.
	 * @throws MissingParameterException
	 *             If one of the required parameters is {@code null}.
	 * @throws NoSuchAlgorithmException
	 *             If the algorithm associated with a keystore entry could not be
	 *             found when the keystore is recovered.
	 * @throws UnrecoverableEntryException
	 *             If the entry password is invalid.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized.
	 * @throws AliasNotFoundException
	 *             If the searched entry could not be found in the keystore.
	 * @throws AliasAlreadyExistsException
	 *             If the alias already exists in the keystore.
	 */
	public static void renameEntry(KeyStore keystore, String oldAlias, String newAlias, String entryPassword)
			throws MissingParameterException, NoSuchAlgorithmException,
			UnrecoverableEntryException, KeyStoreException, AliasNotFoundException, AliasAlreadyExistsException {
		// parameters sanity check
		if (keystore == null) {
			throw new MissingParameterException("keystore parameter is required.");
		}
		if (oldAlias == null) {
			throw new MissingParameterException("old alias parameter is required.");
		}
		if (newAlias == null) {
			throw new MissingParameterException("new alias parameter is required.");
		}
		// The clash check comes before the entry is read. An existing target alias is never
		// overwritten by a rename.
		if (keystore.containsAlias(newAlias)) {
			throw new AliasAlreadyExistsException("The entry for the alias \"" + newAlias + "\" already exists in the keystore");
		}

		// The same protection parameter is reused for the write because the entry stays in the
		// same keystore under the same password.
		KeyStore.ProtectionParameter pp = KeyStoreUtils.getProtectionParameterForAlias(keystore, entryPassword, oldAlias);
		KeyStore.Entry keystoreEntry = keystore.getEntry(oldAlias, pp);
		if (keystoreEntry == null) {
			throw new AliasNotFoundException("The entry for the alias \"" + oldAlias + "\" does not exist in the keystore");
		}

		// The entry is written under the new alias before the old one is removed. If setEntry
		// throws, the original entry is still in place and nothing is lost.
		keystore.setEntry(newAlias, keystoreEntry, pp);
		keystore.deleteEntry(oldAlias);
	}

	/**
	 * This method imports a CA chain reply in the specified keystore.
	 * The CA reply is usually received from a certificate authority and contains
	 * the
	 * whole certification path to the trusted root. An example of reply structure
	 * is shown below:
	 * index - 0 : server side certificate
	 * index - 1 : intermediate CA certificate
	 * index - 2..n : other intermediate CA certificates if needed
	 * index - n+1 : trusted and self signed CA certificate
	 * 
	 * @param keystore
	 *            The keystore where the certificate chain should be imported.
	 * @param chainReply
	 *            A {@link java.security.cert.Certificate} array containing the full
	 *            certification path.
	 * @param alias
	 *            The alias of the entry where the certificate chain is kept
	 * @param entryPassword
	 *            The password for the associated entry
	 * @throws MissingParameterException
	 *             If one of the required parameters is {@code null}.
	 * @throws UnrecoverableKeyException
	 *             If the keystore entry could not be recovered because of using
	 *             another password than the one for entry protection.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized.
	 * @throws NoSuchAlgorithmException
	 *             If the algorithm associated with a keystore entry could not be
	 *             found when the keystore is recovered.
	 * @throws AliasNotFoundException
	 *             If no private key entry is found for the alias.
	 */
	public static void importCaReply(KeyStore keystore, Certificate[] chainReply, String alias, String entryPassword)
			throws MissingParameterException, UnrecoverableKeyException, KeyStoreException,
			NoSuchAlgorithmException, AliasNotFoundException {
		PrivateKey privateKey = null;
		char[] password;

		// parameters sanity check
		if (keystore == null) {
			throw new MissingParameterException("keystore parameter is required.");
		}
		if (chainReply == null) {
			throw new MissingParameterException("certificate parameter is required.");
		}
		if (alias == null) {
			throw new MissingParameterException("alias parameter is required.");
		}

		// The char[] password is taken from the protection parameter built for this alias, so the
		// lookup and the rewrite below use the same password.
		password = KeyStoreUtils.getPassword(KeyStoreUtils.getProtectionParameterForAlias(keystore, entryPassword, alias));

		// alias sanity check
		if (keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
			privateKey = (PrivateKey) keystore.getKey(alias, password);
		}
		if (privateKey == null) {
			throw new AliasNotFoundException("The private key entry denoted by the alias \"" + alias
					+ "\" was not found in the keystore. The CA reply import can not be performed.");
		}
		// This rewrites the entry under the same alias and password, keeping the existing private
		// key and replacing only its certificate chain with the reply. The reply is expected in
		// order: leaf certificate first, trusted root last.
		keystore.setKeyEntry(alias, privateKey, password, chainReply);
	}

	/**
	 * This method imports a plain {@link java.security.cert.Certificate} in the given keystore.
	 *
	 * @param keystore
	 *            The keystore where the certificate chain should be imported. It
	 *            needs to be initialized.
	 * @param cert
	 *            The {@link java.security.cert.Certificate} to be imported.
	 * @param alias
	 *            The alias of the certificate.
	 * @throws MissingParameterException
	 *             If one of the required parameters is {@code null}.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized or if the keystore entry
	 *             is not assignable to a certificate entry.
	 * @throws KeyStoreOperationException
	 *             If there is already an entry for the specified alias but it is
	 *             not a certificate entry. Overwriting is not possible that case.
	 */
	public static void importCertificate(KeyStore keystore, X509Certificate cert, String alias)
			throws MissingParameterException, KeyStoreException, KeyStoreOperationException {
		// parameters sanity check
		if (keystore == null) {
			throw new MissingParameterException("keystore parameter is required.");
		}
		if (cert == null) {
			throw new MissingParameterException("certificate parameter is required.");
		}
		if (alias == null) {
			throw new MissingParameterException("entryAlias parameter is required.");
		}

		// An existing alias may be overwritten only when it already holds a certificate entry. A
		// key entry under that alias is never replaced by a plain certificate.
		if (keystore.containsAlias(alias)) {
			if (!keystore.isCertificateEntry(alias)) {
				throw new KeyStoreOperationException("There alredy is an entry for the alias \"" + alias
						+ "\" in the keystore but it is not a certificate entry. Overwriting is not possible.");
			}
		}
		keystore.setCertificateEntry(alias, cert);
	}

	/**
	 * This method exports one of the certificates from a given entry from the
	 * keystore. The certificate is identified by its alias and it should contain a
	 * certificate. There are many supported formats from which the input stream
	 * must have been created.
	 *
	 * @param keystore
	 *            The keystore from which the trusted certificate should be
	 *            extracted.
	 * @param alias
	 *            The alias associated with the entry in the keystore.
	 * @param exportFilePath
	 *            The file path where the certificate should be exported.
	 * @param headType
	 *            One of the members of the enum
	 *            {@link ro.soldetix.keystore.KeyStoreTool.HeadCertType} . It
	 *            specifies the type of the certificate which should be created.
	 * @throws MissingParameterException
	 *             If one of the required parameters is {@code null}.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized.
	 * @throws InvalidCertificateException
	 *             If the certificate from the entry was not an X509
	 *             certificate.
	 * @throws KeyExportException
	 *             If no certificate could be found in the keystore entry or
	 *             if the export type can not be created.
	 * @throws IOException
	 *             If an I/O exception occurs while creating the export file.
	 */
	public static void exportCertificate(KeyStore keystore, String alias, String exportFilePath, HeadCertType headType)
			throws MissingParameterException, KeyStoreException,
			InvalidCertificateException, KeyExportException, IOException {
		// parameters sanity check
		if (keystore == null) {
			throw new MissingParameterException("fromKeystore parameter is required.");
		}
		if (alias == null) {
			throw new MissingParameterException("entryAlias parameter is required.");
		}
		if (exportFilePath == null || exportFilePath.length() == 0) {
			throw new MissingParameterException("exportFilePath parameter is required.");
		}

		if (!keystore.containsAlias(alias)) {
			throw new KeyExportException("The entry denoted by the alias \"" + alias + "\" was not found!");
		}
		Certificate cert = null;
		// For a key entry the exported certificate is the head of its chain, at index 0. For any
		// other entry it is the entry's own certificate.
		if (keystore.isKeyEntry(alias)) {
			Certificate[] certificateChain = keystore.getCertificateChain(alias);
			// A null or empty chain leaves cert null, which is reported just below.
			if (certificateChain != null && certificateChain.length > 0) {
				cert = certificateChain[0];
			}
		} else {
			cert = keystore.getCertificate(alias);
		}
		if (cert == null) {
			throw new KeyExportException("There was no certificate found for the entry denoted by the alias \"" + alias + "\".");
		}
		if (!(cert instanceof X509Certificate)) {
			throw new InvalidCertificateException("The certificate from the entry \"" + alias + "\" is not an X509Certificate.");
		}
		X509Certificate exportedCert = (X509Certificate) cert;

		CertificateFormat format;

		// Each HeadCertType maps one to one onto a CertificateFormat. A null headType throws
		// NullPointerException at the switch. The default branch is reached only if a constant is
		// added to the enum without a case here.
		switch (headType) {
		case HEAD_CERT_DER:
			format = CertificateFormat.HEAD_CERT_DER;
			break;
		case HEAD_CERT_PEM:
			format = CertificateFormat.HEAD_CERT_PEM;
			break;
		case HEAD_CERT_PKCS7:
			format = CertificateFormat.HEAD_CERT_PKCS7;
			break;
		case HEAD_CERT_PKCS7_PEM:
			format = CertificateFormat.HEAD_CERT_PKCS7_PEM;
			break;
		case HEAD_CERT_PKIPATH:
			format = CertificateFormat.HEAD_CERT_PKIPATH;
			break;
		default:
			throw new KeyExportException("The export type is not supported.");
		}

		// Export goes through the chain-saving routine, so the single certificate is wrapped in a
		// one-element array.
		X509Certificate certs[] = { exportedCert };
		try {
			CertificateUtils.saveCertificates(certs, exportFilePath, format);
		} catch (CertificateException e) {
			throw new KeyExportException("The export type is not supported.");
		}

	}

	/**
	 * This method exports a certificate chain from a given entry from the keystore.
	 * The certificate chain is identified by its alias and it should contain a non
	 * empty certificate chain. There are many supported formats
	 * into which the input stream must be translated.
	 *
	 * @param keystore
	 *            The keystore from which the certificate chain should be extracted.
	 * @param alias
	 *            The alias associated with the entry in the keystore.
	 * @param exportFilePath
	 *            The file path where the certificate should be exported.
	 * @param chainType
	 *            One of the members of the enum
	 *            {@link ro.soldetix.keystore.KeyStoreTool.CertChainType} . It
	 *            specifies the type of the certificate which should be created.
	 * @throws MissingParameterException
	 *             If one of the required parameters is {@code null}.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized.
	 * @throws KeyExportException
	 *             If no certificate chain could be found in the keystore entry
	 *             denoted by the specified alias or if the export type can not be
	 *             created.
	 * @throws InvalidCertificateException
	 *             If one of the certificates from the chain was not an X509
	 *             certificate.
	 * @throws IOException
	 *             If an I/O exception occurs while creating the export file.
	 */
	public static void exportCertificateChain(KeyStore keystore, String alias, String exportFilePath, CertChainType chainType)
			throws MissingParameterException, KeyStoreException,
			KeyExportException, InvalidCertificateException, IOException {
		// parameters sanity check
		if (keystore == null) {
			throw new MissingParameterException("fromKeystore parameter is required.");
		}
		if (alias == null) {
			throw new MissingParameterException("entryAlias parameter is required.");
		}
		if (exportFilePath == null || exportFilePath.length() == 0) {
			throw new MissingParameterException("exportFilePath parameter is required.");
		}
		if (!keystore.containsAlias(alias)) {
			throw new KeyExportException("The entry denoted by the alias \"" + alias + "\" was not found!");
		}

		Certificate[] certChainArray = keystore.getCertificateChain(alias);
		// Only a null chain is rejected here, which covers entries without a chain. An empty array
		// passes and is handed to the writer as is.
		if (certChainArray == null) {
			throw new KeyExportException("The entry denoted by the alias \"" + alias
					+ "\" does not contain any certificate chain.");
		}

		CertificateFormat format;

		// Same mapping rule as in exportCertificate: one format per CertChainType, and a null
		// chainType throws NullPointerException.
		switch (chainType) {
		case CERT_CHAIN_PKCS7:
			format = CertificateFormat.CERT_CHAIN_PKCS7;
			break;
		case CERT_CHAIN_PKCS7_PEM:
			format = CertificateFormat.CERT_CHAIN_PKCS7_PEM;
			break;
		case CERT_CHAIN_PKIPATH:
			format = CertificateFormat.CERT_CHAIN_PKIPATH;
			break;
		default:
			throw new KeyExportException("The export type is not supported.");
		}

		// Every element is type-checked before anything is written. One non-X509 certificate
		// aborts the export, and no partial file is produced by this step.
		X509Certificate certChain[] = new X509Certificate[certChainArray.length];
		for (int i = 0; i < certChainArray.length; i++) {
			if (!(certChainArray[i] instanceof X509Certificate)) {
				throw new InvalidCertificateException("At least one of the certificates from the entry \"" + alias
						+ "\" is not an X509Certificate.");
			}
			certChain[i] = (X509Certificate) certChainArray[i];
		}

		try {
			CertificateUtils.saveCertificates(certChain, exportFilePath, format);
		} catch (CertificateException e) {
			throw new KeyExportException("The export type of the chain is not supported.");
		}

	}

	/**
	 * This method exports the private key entry denoted by the given alias,
	 * together with its certificate chain, into a PKCS12 file protected by a
	 * password.
	 *
	 * @param keystore
	 *            The keystore from which the private key entry should be
	 *            extracted.
	 * @param alias
	 *            The alias associated with the entry in the keystore.
	 * @param password
	 *            The password associated with the entry in the keystore
	 * @param filePath
	 *            The file path where the PKCS12 file should be written.
	 * @param filePassword
	 *            The password protecting the exported PKCS12 file.
	 * @param keystoreType
	 *            The keystore type of the original entry
	 * @throws MissingParameterException
	 *             If some of the required parameters are {@code null}.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized.
	 * @throws KeyExportException
	 *             If the entry could not be found, does not contain a private key
	 *             or could not be written to the PKCS12 file.
	 * @throws KeyStoreOperationException
	 *             If the private key could not be recovered from the keystore.
	 * @throws FileNotFoundException
	 *             If the file for the exported keystore can not be saved.
	 * @throws NoSuchProviderException
	 *             If a PKCS12 security provider could not be found.
	 * @throws KeyStoreExportException
	 *             If the PKCS12 keystore could not be created.
	 */
	public static void exportKeyPairToPkcs12(KeyStore keystore, String alias, String password, String filePath,
			String filePassword, String keystoreType)
			throws MissingParameterException, KeyStoreException, KeyExportException,
			KeyStoreOperationException, FileNotFoundException, NoSuchProviderException, KeyStoreExportException {
		// parameters sanity check
		if (keystore == null) {
			throw new MissingParameterException("fromKeystore parameter required.");
		}
		if (alias == null) {
			throw new MissingParameterException("entryAlias parameter required.");
		}
		if (filePath == null || filePath.length() == 0) {
			throw new MissingParameterException("filePath parameter required.");
		}
		if (filePassword == null) {
			throw new MissingParameterException("filePassword parameter required.");
		}

		// Keystore types without per-entry passwords accept a null entry password. For the others
		// a password is mandatory.
		boolean entryPassword = KeyStoreUtils.supportsEntryPasswords(keystore);
		if (password == null && entryPassword) {
			throw new MissingParameterException("entryPassword parameter required.");
		}

		// Alias sanity check
		if (!keystore.containsAlias(alias)) {
			throw new KeyExportException("The entry denoted by the alias \"" + alias + "\" was not found.");
		}
		if (!keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
			throw new KeyExportException("The entry denoted by the alias \"" + alias
					+ "\" does not contain a Private Key");
		}

		PrivateKey privateKey = null;

		char[] passwordChars = null;
		// passwordChars stays null when the store has no entry passwords, and getKey is then
		// called with null.
		if (entryPassword) {
			passwordChars = password.toCharArray();
		}

		try {
			privateKey = (PrivateKey) keystore.getKey(alias, passwordChars);
		} catch (UnrecoverableKeyException ex) {
			throw new KeyStoreOperationException("There was an error decoding the entry denoted by the alias \"" + alias
					+ "\". Details: " + ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyStoreOperationException("There was an error decoding the entry denoted by the alias \"" + alias
					+ "\". Details: " + ex.getMessage());
		}
		Certificate[] certChain = keystore.getCertificateChain(alias);

		// The temporary PKCS12 store exists only to write the file. Nothing is added to the source
		// keystore.
		KeyStore tempKeystore = KeyStoreUtils.createKeyStore(keystoreType, KeyStoreType.PKCS12);
		// The key is stored with a null entry password. The only protection of the written file is
		// filePassword, applied when the store is saved.
		tempKeystore.setKeyEntry(alias, privateKey, null, certChain);
		try {
			// The file password is checked against the temporary store before the file is written.
			KeyStoreUtils.verifyPassword(tempKeystore, filePassword);
			KeyStoreUtils.saveKeyStore(tempKeystore, filePath, filePassword);
		} catch (CertificateException ex) {
			throw new KeyExportException("One of the certificates in the entry can not be stored. Details: " + ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyExportException("The appropriate data integrity algorithm could not be found. Details: " + ex.getMessage());
		} catch (IOException ex) {
			throw new KeyExportException("An error has occurred while writing to the output file. Details: " + ex.getMessage());
		}
	}

	/**
	 * This method imports a {@link ro.soldetix.security.keys.KeyPairEntry} in the
	 * given keystore.
	 *
	 * @param ks
	 *            The keystore into which the key pair will be imported.
	 * @param newAliasName
	 *            The new alias name for the imported key pair entry into the
	 *            previously given keystore.
	 * @param password
	 *            The password for the keystore entry is stored under.
	 * @param keyPairEntry
	 *            The {@link ro.soldetix.security.keys.KeyPairEntry} to be imported
	 *            into the given keystore.
	 * @throws MissingParameterException
	 *             If one of the required parameters is {@code null}.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized or if the entry could
	 *             not be stored.
	 * @throws KeyPairEntryException
	 *             If the private key or the certificate chain was {@code null} or
	 *             if a non RSA private key is imported into a Windows keystore.
	 */
	public static void importKeyPair(KeyStore ks, String newAliasName, String password, KeyPairEntry keyPairEntry)
			throws MissingParameterException, KeyStoreException, KeyPairEntryException {
		// parameters sanity check
		if (ks == null) {
			throw new MissingParameterException("toKeystore parameter required.");
		}
		if (newAliasName == null) {
			throw new MissingParameterException("newAliasName parameter required.");
		}
		// The entry password requirement comes from the provider's feature set. Stores without
		// ENTRY_PASSWORD accept a null password.
		boolean entryPassword = KeyStoreUtils.getKeyStoreProvider(ks).supports(KeyStoreFeature.ENTRY_PASSWORD);
		if (password == null && entryPassword) {
			throw new MissingParameterException("password parameter required.");
		}
		if (keyPairEntry == null) {
			throw new MissingParameterException("keyPairEntry parameter required.");
		}

		PrivateKey privateKey = keyPairEntry.getPrivateKey();
		if (privateKey == null) {
			throw new KeyPairEntryException("Private key is null.");
		}

		Certificate[] certChain = keyPairEntry.getCertificateChain();
		// Only a null chain is rejected. The length of the chain is not checked here.
		if (certChain == null) {
			throw new KeyPairEntryException("Certificate chain is null.");
		}

		KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(privateKey, certChain);

		// The protection parameter is built before the RSA check. A rejected key therefore fails
		// only after that call has run.
		KeyStore.ProtectionParameter pp = KeyStoreUtils.getProtectionParameter(ks, password, entry);
		// Keystore types recognised by KeyStoreProvider.isKnownName accept only RSA private keys.
		// Any other key type is refused before anything is stored.
		if (KeyStoreProvider.isKnownName(ks.getType()) && !(privateKey instanceof RSAPrivateKey)) {
			throw new KeyPairEntryException("Can not insert non RSA private key into Windows keystore.");
		}

		ks.setEntry(newAliasName, entry, pp);
	}

	/**
	 * This method import a {@link java.security.PrivateKey} and a self signed {@link java.security.cert.X509Certificate} into the given keystore. 
	 *
	 * @param privateKey
	 *            The {@link java.security.PrivateKey} to be imported into the
	 *            destination keystore.
	 * @param selfSignedCert
	 *            The {@link java.security.cert.X509Certificate} to be imported into the
	 *            destination keystore.
	 * @param keystore
	 *            The destination keystore. It will contain our new {@link java.security.PrivateKey} and the self signed {@link java.security.cert.X509Certificate}.
	 * @param entryAlias
	 *            The alias under which the new key pair entry will be stored.
	 * @param entryPassword
	 *            The {@link java.lang.String} containing the password for the new
	 *            entry.
	 * @param ignoreExistentAliases
	 *            If {@code false}, a unique alias is generated in the destination
	 *            keystore; otherwise an entry with the same alias is overwritten.
	 * @return The alias under which the key pair entry was stored.
	 * @throws MissingParameterException
	 *             If some of the required parameters are {@code null}.
	 * @throws KeyStoreException
	 *             If the destination keystore had not been initialized or if the
	 *             private key could not be stored into the keystore.
	 */
	public static String importPrivateKey(PrivateKey privateKey, X509Certificate selfSignedCert, KeyStore keystore, String entryAlias, String entryPassword, boolean ignoreExistentAliases)
			throws MissingParameterException, KeyStoreException {
		// parameters sanity check
		if (privateKey == null) {
			throw new MissingParameterException("privateKey parameter required.");
		}
		if (selfSignedCert == null) {
			throw new MissingParameterException("selfSignedCert parameter required.");
		}
		if (keystore == null) {
			throw new MissingParameterException("toKeystore parameter required.");
		}
		if (entryAlias == null) {
			throw new MissingParameterException("entryAlias parameter must not be null.");
		}

		String targetAlias = entryAlias;
		// As in copyEntry, uniqueAlias avoids overwriting an existing alias. The caller must use
		// the returned alias.
		if (!ignoreExistentAliases) {
			targetAlias = KeyStoreUtils.uniqueAlias(entryAlias, keystore);
		}

		// The chain stored with the key holds exactly one element: the given self-signed
		// certificate.
		X509Certificate[] certChain = { selfSignedCert };
		KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(privateKey, certChain);
		KeyStore.ProtectionParameter pp = KeyStoreUtils.getProtectionParameter(keystore, entryPassword, entry);
		keystore.setEntry(targetAlias, entry, pp);
		return targetAlias;
	}

	/**
	 * This method import a {@link javax.crypto.SecretKey} into the given keystore. 
	 * This method fails for keystore types that do not support {@link javax.crypto.SecretKey}s.
	 * @param secretKey
	 *            The {@link javax.crypto.SecretKey} to be imported into the
	 *            destination keystore.
	 * @param keystore
	 *            The destination keystore. It will contain our new {@link javax.crypto.SecretKey}.
	 * @param entryAlias
	 *            The alias under which the new secret key entry will be stored.
	 * @param entryPassword
	 *            The {@link java.lang.String} containing the password for the new
	 *            entry.
	 * @param ignoreExistentAliases
	 *            If {@code false}, a unique alias is generated in the destination
	 *            keystore; otherwise an entry with the same alias is overwritten.
	 * @return The alias under which the secret key entry was stored.
	 * @throws MissingParameterException
	 *             If some of the required parameters are {@code null}.
	 * @throws KeyStoreException
	 *             If the destination keystore had not been initialized or if the
	 *             secret key could not be stored into the keystore.
	 * @throws SecretKeyNotSupportedException 
	 * 				If the destination keystore does not support {@link javax.crypto.SecretKey}s. 
	 */
	public static String importSecretKey(SecretKey secretKey,KeyStore keystore, String entryAlias, String entryPassword, boolean ignoreExistentAliases)
			throws MissingParameterException, KeyStoreException, SecretKeyNotSupportedException {
		// Parameter validation
		if (secretKey == null) {
			throw new MissingParameterException("secretKey parameter required.");
		}
		if (keystore == null) {
			throw new MissingParameterException("toKeystore parameter required.");
		}
		if (entryAlias == null) {
			throw new MissingParameterException("entryAlias parameter must not be null.");
		}
		
		// Feature support validation
		KeyStoreCapabilities osType = KeyStoreUtils.getKeyStoreProvider(keystore);
		// Support for secret keys is checked before an alias is reserved or anything is written.
		if (!osType.supports(KeyStoreFeature.SECRET_KEYS)) {
			throw new SecretKeyNotSupportedException(osType.toString() + " keystore type not supported for importing secret keys.");
		}

		String targetAlias = entryAlias;
		if (!ignoreExistentAliases) {
			targetAlias = KeyStoreUtils.uniqueAlias(entryAlias, keystore);
		}

		KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(secretKey);
		KeyStore.ProtectionParameter pp = KeyStoreUtils.getProtectionParameter(keystore, entryPassword, entry);
		keystore.setEntry(targetAlias, entry, pp);
		return targetAlias;
	}
	
	/**
	 * This method translates a keystore expressed in a given format into another keystore expressed in another specified format.
	 * The input and output formats are chosen from the enum {@link ro.soldetix.keystore.util.KeyStoreType}.
	 * If the source keystore already has the requested type, it is returned as it is.
	 *
	 * @param fromKeystore
	 *            The source keystore from which all the specified entries must be
	 *            retrieved.
	 * @param keyPasswordMap
	 *            is a {@link java.util.Map} between aliases and passwords.
	 * @param newKeystoreType
	 *            The type of the new keystore.
	 * @param keystorePassword
	 *            The password for the new keystore.
	 * @return {@link java.security.KeyStore} - the translated keystore.
	 * @throws MissingParameterException
	 *            If some of the required parameters are {@code null}.
	 * @throws KeyStoreException 
	 * 			If the source keystore contains entries that could not be imported properly.
	 * @throws NoSuchProviderException 
	 * 			If there is no security provider associated with the new keystore type.
	 * @throws KeyRecoveryException 
	 * 			If the keystore entries could not be recovered.
	 * @throws KeyStoreOperationException 
	 * 			If something went wrong when trying to perform an operation on the keystore.
	 * @throws SecretKeyNotSupportedException 
	 * 			If the destination keystore does not support {@link javax.crypto.SecretKey}s. 
	 */
	public static KeyStore convertKeyStore(KeyStore fromKeystore,Map<String, String> keyPasswordMap,
			KeyStoreType newKeystoreType,String keystorePassword)
			throws MissingParameterException, KeyStoreException, NoSuchProviderException, KeyRecoveryException, KeyStoreOperationException, SecretKeyNotSupportedException {

		if (fromKeystore == null) {
			throw new MissingParameterException("fromKeystore parameter required.");
		}
		if (newKeystoreType == null) {
			throw new MissingParameterException("newKeystoreType parameter required.");
		}
		if (keyPasswordMap == null) {
			throw new MissingParameterException("keyPasswordMap parameter required.");
		}

		KeyStore toKeystore = null;

		KeyStoreCapabilities oldStoreType = KeyStoreUtils.getKeyStoreProvider(fromKeystore);
		// When the requested type equals the source store's type, no copy is made. The source
		// object itself is returned, so later changes to the result also change the source.
		if (newKeystoreType != oldStoreType) {
			
			// A store holding secret keys is rejected before the target is created if the new type
			// cannot hold them. A conversion never stops halfway for that reason.
			if( KeyStoreUtils.isSecretKeyStore(fromKeystore,newKeystoreType) ){
				throw new SecretKeyNotSupportedException("Selected keystore type does not support secret key entries.");
			}

			toKeystore = KeyStoreUtils.createKeyStore(keystorePassword, newKeystoreType);

			Enumeration<String> keystoreAliases = fromKeystore.aliases();
			while (keystoreAliases.hasMoreElements()) {
				String alias = keystoreAliases.nextElement();
				KeyStore.ProtectionParameter oldProtectionParameter = null;
				KeyStore.ProtectionParameter newProtectionParameter = null;

				String password = null;
				try {
					// Only key entries are looked up with a password. Certificate entries are read
					// and written with a null protection parameter.
					boolean privateKeyEntry = fromKeystore.isKeyEntry(alias);
					// There is no need for a password when copying unsecured entries (certificates).
					if (privateKeyEntry) {
						// An alias missing from keyPasswordMap yields a null password, which is
						// passed on unchanged.
						password = keyPasswordMap.get(alias);
						oldProtectionParameter = KeyStoreUtils.getProtectionParameterForAlias(fromKeystore, password, alias);
					}

					KeyStore.Entry objEntry = fromKeystore.getEntry(alias, oldProtectionParameter);
					if (objEntry == null) {
						throw new KeyRecoveryException("The entry for the alias \"" + alias + "\" was not found in the keystore.");
					}

					// There is no need for a password when copying unsecured entries (certificates).
					if (privateKeyEntry) {
						newProtectionParameter = KeyStoreUtils.getProtectionParameter(toKeystore, password, objEntry);
					}
					// Entries keep their original aliases. The target store is new, so no alias
					// clash can come from earlier contents.
					toKeystore.setEntry(alias, objEntry, newProtectionParameter);
				} catch (NoSuchAlgorithmException nsaex) {
					throw new KeyRecoveryException("The entry for the alias \"" + alias + "\" could not be recovered. Details: " + nsaex.getMessage(), nsaex.getCause());
				} catch (UnrecoverableEntryException uex) {
					throw new KeyRecoveryException("The entry for the alias \"" + alias + "\" could not be recovered. Details: " + uex.getMessage(), uex.getCause());
				} catch (UnsupportedOperationException uoex) {
					throw new KeyRecoveryException(
							"The entry for the alias \"" + alias + "\" could not be recovered. Details: " + uoex.getMessage(), uoex.getCause());
				} catch (AliasNotFoundException anfe) {
					throw new KeyRecoveryException("The entry for the alias \"" + alias + "\" was not found in the keystore.");
				}
			}
		} else {
			toKeystore = fromKeystore;
		}
		return toKeystore;
	}
	
	/**
	 * Exports a private key entry from a keystore to a PKCS#8 file.
	 * This is just a convenience method which passes {@code null} for the
	 * algorithm, the provider and the store type.
	 *
	 * @param keystore
	 *            is the keystore from which the key entry should be extracted.
	 * @param alias
	 *            the alias associated with the entry in the keystore.
	 * @param key_password
	 *            is the password associated with the entry in the keystore.
	 * @param exportFilePath
	 *            is the file path where the private key should be exported.
	 * @param protectKey
	 *            if the key should be protected or not.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized.
	 * @throws MissingParameterException
	 *             If the required parameters are {@code null}.
	 * @throws AliasNotFoundException
	 *             If the alias could not be found or does not point to a key pair
	 *             entry.
	 * @throws KeyRecoveryException
	 *             If the private entry could not be decrypted from the keystore.
	 * @throws IOException
	 *             If an I/O error occurred while trying to export the private key.
	 * @throws KeyExportException
	 *             If an error occurred while trying to export the private key.
	 */
	public static void exportPrivateKey(KeyStore keystore, String alias,
			String key_password, String exportFilePath, boolean protectKey)
			throws KeyStoreException,
			MissingParameterException, AliasNotFoundException, KeyRecoveryException, IOException,
			KeyExportException {
		
		// The casts pick the PbeAlgorithm overload and pass null for the algorithm, the provider
		// and the store type, leaving those choices to PrivateKeys.
		exportPrivateKeyWithOptions(keystore, alias, key_password, exportFilePath, protectKey, (PbeAlgorithm)null, (String)null, (String)null);
	}
	
	/**
	 * Exports a private key entry from a keystore to a PKCS#8 file.
	 *
	 * @param keystore
	 *            is the keystore from which the key entry should be extracted.
	 * @param alias
	 *            the alias associated with the entry in the keystore.
	 * @param key_password
	 *            is the password associated with the entry in the keystore.
	 * @param exportFilePath
	 *            is the file path where the private key should be exported.
	 * @param protectKey
	 *            if the key should be protected or not.
	 * @param algorithm
	 *            is the desired PBE algorithm to be used (see {@link ro.soldetix.security.keys.PrivateKeys.PbeAlgorithm}).
	 * @param encryptionProvider
	 *            is the desired provider to be used for encrypting the key file.
	 * @param storeType
	 *            is passed on to the private key export.
	 * @throws KeyStoreException
	 *             If the keystore had not been initialized.
	 * @throws MissingParameterException
	 *             If the required parameters are {@code null}.
	 * @throws AliasNotFoundException
	 *             If the alias could not be found or does not point to a key pair
	 *             entry.
	 * @throws KeyRecoveryException
	 *             If the private entry could not be decrypted from the keystore.
	 * @throws IOException
	 *             If an I/O error occurred while trying to export the private key.
	 * @throws KeyExportException
	 *             If an error occurred while trying to export the private key.
	 */
	public static void exportPrivateKeyWithOptions(KeyStore keystore, String alias,
			String key_password, String exportFilePath, boolean protectKey, PbeAlgorithm algorithm, String encryptionProvider, String storeType)
			throws MissingParameterException, KeyStoreException,
			AliasNotFoundException, KeyRecoveryException, IOException,
			KeyExportException {

		if (keystore == null) {
			throw new MissingParameterException("keystore parameter required.");
		}

		if (alias == null) {
			throw new MissingParameterException("entryAlias parameter required.");
		}

		// As in the PKCS12 export, a null entry password is allowed only for stores that have no
		// entry passwords.
		boolean entryPassword = KeyStoreUtils.supportsEntryPasswords(keystore);
		if (key_password == null && entryPassword) {
			throw new MissingParameterException("entryPassword parameter required.");
		}

		if (exportFilePath == null || exportFilePath.length() == 0) {
			throw new MissingParameterException("exportFilePath parameter required.");
		}

		if (!keystore.containsAlias(alias)) {
			// AliasNotFoundException is used both for an unknown alias and, below, for an alias
			// that holds no private key.
			throw new AliasNotFoundException("The private key denoted by the alias \"" + alias + "\" was not found in the keystore.");
		}
		// Aliases holding certificate or secret key entries are rejected here, so the cast to
		// PrivateKey below only sees private key entries.
		if (!keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
			throw new AliasNotFoundException("The entry denoted by the alias \"" + alias + "\" does not contain any private key.");
		}
		Key privKey = null;

		try {

			if (entryPassword) {
				char[] passwordChars = key_password.toCharArray();
				privKey = keystore.getKey(alias, passwordChars);
			} else {
				// Stores without entry passwords are read with a null password.
				privKey = keystore.getKey(alias, null);
			}

		} catch (UnrecoverableKeyException ex) {
			throw new KeyRecoveryException("The key denoted by the alias \"" + alias
					+ "\" could not be recovered. Details: " + ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyRecoveryException("The key denoted by the alias \"" + alias
					+ "\" could not be recovered. Details: " + ex.getMessage());
		}

		try {
			PrivateKeys.exportPkcs8PrivateKey((PrivateKey) privKey, exportFilePath, protectKey, algorithm, encryptionProvider, storeType);
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyExportException("There was an error while trying to export the private key to the file. Details: " + ex.getMessage());
		} catch (NoSuchProviderException ex) {
			throw new KeyExportException("There was an error while trying to export the private key to the file. Details: " + ex.getMessage());
		}
	}
	
	/**
	 * <p>
	 * Exports a private key contained into a {@link java.security.KeyStore} under
	 * specified alias in an encrypted(or not) file format. This is a convenience
	 * method which passes {@code null} for the cipher, the provider and the store
	 * type.
	 * </p>
	 *
	 * @param keystore
	 *            is the {@link java.security.KeyStore}.
	 * @param alias
	 *            is the key's alias.
	 * @param entryPassword
	 *            is the password associated with the entry in the keystore.
	 * @param outputFilePath
	 *            is the file path where the encrypted(or not) private key should be exported.
	 * @param protectKey
	 *            specifies if the private key should be encrypted(true) or not(false).
	 * @throws KeyStoreException
	 *             if the {@link java.security.KeyStore} had not been initialized.
	 * @throws MissingParameterException
	 *             if some of the required parameters are {@code null}.
	 * @throws AliasNotFoundException
	 *             if the specified alias is not found or it does not contain a
	 *             private key.
	 * @throws KeyRecoveryException
	 *             if the private key entry cannot be decrypted from the
	 *             {@link java.security.KeyStore}.
	 * @throws IOException
	 *             if an I/O error occurred when trying to write the file.
	 * @throws KeyExportException
	 *             if an exception occurred while trying to export the private key
	 *             from {@link java.security.KeyStore} under specified alias.
	 */
	public static void exportPrivateKeyDefault(KeyStore keystore, String alias, String entryPassword, String outputFilePath, boolean protectKey)
		throws KeyStoreException, MissingParameterException, AliasNotFoundException, KeyRecoveryException,
			   IOException, KeyExportException {
		
		// Convenience path: the casts select the OpenSslCipher overload, with null for the cipher,
		// the provider and the store type.
		exportPrivateKeyWithHandler(keystore, alias, entryPassword, outputFilePath, protectKey, (OpenSslCipher) null, (String) null, (String) null);
	}

	/**
	 * <p>
	 * Exports a private key contained into a {@link java.security.KeyStore} under
	 * specified alias in an encrypted(or not) file format.
	 * </p>
	 *
	 * @param keystore
	 *            is the {@link java.security.KeyStore}.
	 * @param alias
	 *            is the key's alias.
	 * @param entryPassword
	 *            is the password associated with the entry in the keystore.
	 * @param outputFilePath
	 *            is the file path where the encrypted(or not) private key should be exported.
	 * @param protectKey
	 *            specifies if the private key should be encrypted(true) or not(false).
	 * @param cipher
	 *            is the cipher to be used (can be null).
	 * @param provider
	 *            is the provider to be used (can be null).
	 * @param storeType
	 *            is passed on to the private key export.
	 * @throws KeyStoreException
	 *             if the {@link java.security.KeyStore} had not been initialized.
	 * @throws MissingParameterException
	 *             if some of the required parameters are {@code null}.
	 * @throws AliasNotFoundException
	 *             if the specified alias is not found or it does not contain a
	 *             private key.
	 * @throws KeyRecoveryException
	 *             if the private key entry cannot be decrypted from the
	 *             {@link java.security.KeyStore}.
	 * @throws IOException
	 *             if an I/O error occurred when trying to write the file.
	 * @throws KeyExportException
	 *             if an exception occurred while trying to export the private key
	 *             from {@link java.security.KeyStore} under specified alias.
	 */
	public static void exportPrivateKeyWithHandler(KeyStore keystore, String alias,
			String entryPassword, String outputFilePath, boolean protectKey, OpenSslCipher cipher, String provider, String storeType)
					throws MissingParameterException, KeyStoreException,
						   AliasNotFoundException, KeyRecoveryException,
						   IOException, KeyExportException {

		if (keystore == null) {
			throw new MissingParameterException("keystore parameter required.");
		}

		if (alias == null) {
			throw new MissingParameterException("entryAlias parameter required.");
		}

		// Same rule as the PKCS#8 export: a password is required only when the store uses entry
		// passwords.
		boolean isPasswordEntry = KeyStoreUtils.supportsEntryPasswords(keystore);
		if (entryPassword == null && isPasswordEntry) {
			throw new MissingParameterException("entryPassword parameter required.");
		}

		if (outputFilePath == null || outputFilePath.length() == 0) {
			throw new MissingParameterException("exportFilePath parameter required.");
		}

		if (!keystore.containsAlias(alias)) {
			throw new AliasNotFoundException("The private key denoted by the alias \"" + alias + "\" was not found in the keystore.");
		}
		if (!keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
			throw new AliasNotFoundException("The entry denoted by the alias \"" + alias + "\" does not contain any private key.");
		}
		Key privKey = null;

		try {

			if (isPasswordEntry) {
				char[] passwordChars = entryPassword.toCharArray();
				privKey = keystore.getKey(alias, passwordChars);
			} else {
				privKey = keystore.getKey(alias, null);
			}

		} catch (UnrecoverableKeyException ex) {
			throw new KeyRecoveryException("The key denoted by the alias \"" + alias
					+ "\" could not be recovered. Details: " + ex.getMessage());
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyRecoveryException("The key denoted by the alias \"" + alias
					+ "\" could not be recovered. Details: " + ex.getMessage());
		}

		try {
			// The export format is chosen by PrivateKeys.exportOpenSslPrivateKey. The cipher and
			// the provider may be null.
			PrivateKeys.exportOpenSslPrivateKey((PrivateKey) privKey, outputFilePath, protectKey, cipher, provider, storeType);
		} catch (NoSuchAlgorithmException ex) {
			throw new KeyExportException("There was an error while trying to export the private key to the file. Details: " + ex.getMessage());
		} catch (NoSuchProviderException ex) {
			throw new KeyExportException("There was an error while trying to export the private key to the file. Details: " + ex.getMessage());
		}
	}

	/**
	 * <p>This method allows public key exporting from certificate contained into a 
	 * {@link java.security.KeyStore} under specified alias.</p>
	 *
	 * @param keystore
	 *            is the {@link java.security.KeyStore}.
	 * @param alias
	 *            the alias associated with the entry in the {@link java.security.KeyStore}.
	 * @param outputFilePath
	 *            is the path where the public key will be exported.
	 * @param toPem
	 *            if the public key should be written in PEM format.
	 * @throws KeyStoreException
	 *             if the {@link java.security.KeyStore} had not been initialized.
	 * @throws MissingParameterException
	 *             if some of the required parameters are {@code null}.
	 * @throws AliasNotFoundException
	 *             if the alias could not be found.
	 * @throws KeyExportException
	 *             if the entry does not contain any certificate.
	 * @throws IOException
	 *             If an I/O error occurred while trying to export the public key.
	 */
	public static void exportPublicKey(KeyStore keystore, String alias, String outputFilePath, boolean toPem)
			throws MissingParameterException, KeyStoreException,
			AliasNotFoundException, KeyExportException, IOException {

		if (keystore == null) {
			throw new MissingParameterException("keystore parameter required.");
		}

		if (alias == null) {
			throw new MissingParameterException("entryAlias parameter required.");
		}

		if (outputFilePath == null || outputFilePath.length() == 0) {
			throw new MissingParameterException("exportFilePath parameter required.");
		}

		if (!keystore.containsAlias(alias)) {
			throw new AliasNotFoundException("The private key denoted by the alias \"" + alias + "\" was not found in the keystore.");
		}

		Certificate cert = null;
		// A trusted certificate entry gives its own certificate. Any other entry uses the head of
		// its chain, and an entry without certificates leaves cert null.
		if (keystore.isCertificateEntry(alias)) {
			cert = keystore.getCertificate(alias);
		} else {
			Certificate[] certs = keystore.getCertificateChain(alias);
			if (certs != null && certs.length > 0) {
				cert = certs[0];
			}
		}

		if (cert == null) {
			throw new KeyExportException("The alias \"" + alias
					+ "\" does not contain any certificates from which to extract the public key.");
		}

		// Only the public key of the certificate is exported. The certificate itself is not
		// written.
		PublicKey publicKey = cert.getPublicKey();
		PublicKeys.exportPublicKey(publicKey, outputFilePath, toPem);

	}

	/**
	 * Receives a KeyStore file path as input, and tries to open it with all
	 * available keystore types. If all existent types fail, it returns
	 * {@code null}.
	 *
	 * @param filePath
	 *            is the local path where the file is stored.
	 * @param password
	 *            is the password for accessing the file.
	 * @return the keystore content on succes, {@code null} otherwise
	 * @throws MissingParameterException
	 *             if some of the required parameters are {@code null}.
	 * @throws IOException
	 *             If an I/O exception occurs when trying to open the keystore.
	 * @throws KeyStoreExportException
	 *             If the keystore can not be loaded because of a key size error.
	 */
	public static KeyStore openKeyStore(String filePath, String password)
			throws MissingParameterException, IOException, KeyStoreExportException {
		KeyStore openedKeystore = null;
		// Parameter validation
		if (filePath == null || filePath.length() == 0) {
			throw new MissingParameterException("filePath parameter required.");
		}
		if (password == null) {
			throw new MissingParameterException("password parameter required.");
		}

		// Types are tried in the order valuesWithoutUnknown() returns them, and the first type that
		// loads wins. If a file could be read under more than one type, reordering that list
		// changes which KeyStore type the caller gets back.
		for (KeyStoreType keyStoreType : KeyStoreType.valuesWithoutUnknown()) {
			String provider = KeyStoreUtils.getProviderName(keyStoreType);
			try {
				openedKeystore = KeyStoreUtils.loadKeyStoreFromFile(filePath,password, 
						provider, keyStoreType);
				// Return on the first successful load, so later types are never tried.
				return openedKeystore;

			} catch (NoSuchProviderException ex) {
				// we are not interested in logging that the supported keystore type was not found
			} catch (KeyStoreException ex) {
				// not this type, try the next one
			} catch (IOException ex) {
				// A wrong store password shows up as an IOException whose cause is
				// UnrecoverableKeyException. It is rethrown at once because trying the other types
				// would fail the same way and would hide the real reason.
				if (ex.getCause() instanceof UnrecoverableKeyException) {
					throw ex;
				}
				// A missing or unreadable file fails identically for every type, so the loop stops
				// here instead of repeating the attempt for each remaining type.
				if( ex instanceof FileNotFoundException ){
					throw ex;
				}
				// A key size error is reported as KeyStoreExportException so callers can tell it
				// apart from a plain I/O failure. Any other IOException falls through and the next
				// type is tried.
				if( KeyStoreUtils.isKeySizeError(ex) ){
					throw new KeyStoreExportException(ex.getMessage(),ex.getCause());
				}
				
			} catch (NoSuchAlgorithmException ex) {
				// We don't care..we are just trying to see if we can load it
			} catch (CertificateException ex) {
				// not this type, try the next one
			} catch (Exception ex) {
				// Another exception type..not sure if it's a big deal
				logger.log(Level.INFO, ex.getMessage(), ex);
			}
		}

		// This is reached only when every type failed without a rethrow, so the value is still
		// null here.
		return openedKeystore;
	}

	/**
	 * Receives a KeyStore file as input, and tries to open it with all
	 * available keystore types. If all existent types fail, it returns
	 * {@code null}.
	 *
	 * @param file
	 *            is the local file where the keystore is stored.
	 * @param password
	 *            is the password for accessing the file.
	 * @return the keystore content
	 * @throws MissingParameterException
	 *             if some of the required parameters are {@code null}.
	 * @throws IOException
	 *             If an I/O exception occurs when trying to open the keystore.
	 * @throws KeyStoreExportException
	 *             If the keystore can not be loaded because of a key size error.
	 */
	public static KeyStore openKeyStoreFile(File file, String password) throws MissingParameterException, IOException,KeyStoreExportException {
		// Parameter validation
		if( file == null ){
			throw new MissingParameterException("keystoreFile parameter required.");
		}
		// Delegates to openKeyStore, which also rejects a null password.
		return openKeyStore(file.getPath(), password);
	}

	/**
	 * This method creates an empty keystore for a certain Windows
	 * compatibility or using default security provider.
	 *
	 * @param winKeystoreType
	 *              is the Windows compatibility type from enum {@link ro.soldetix.keystore.util.KeyStoreProvider}
	 * @param providerName
	 *            is the name of the JCA security provider. If this one is {@code
	 * null} or empty the default security provider is the one used
	 * @return An empty Windows type keystore.
	 * @throws MissingParameterException
	 *             If the Windows keystore type was not specified(is null)
	 * @throws KeyStoreException
	 *             If the requested Windows type could not be loaded from the
	 *             current operating system security providers.
	 * @throws NoSuchProviderException
	 *             If the requested provider could not be found in the security
	 *             providers list.
	 * @throws NoSuchAlgorithmException
	 *             If the algorithm associated with the keystore entry could not
	 *             be found in the classpath.
	 * @throws CertificateException
	 *             If some certificate can't be hold in the created keystore.
	 * @throws IOException
	 *             If an I/O error occurred when trying to read the certificates
	 *             from the keystore.
	 */
	public static KeyStore createKeyStore(KeyStoreProvider winKeystoreType,String providerName)
			throws MissingParameterException, KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore newWinKeystore = null;
		if( winKeystoreType == null ){
			throw new MissingParameterException("winKeystoreType parameter required.");
		}
		// A null or empty provider name falls back to the default provider lookup for the type.
		if (providerName != null && providerName.length() != 0) {
			newWinKeystore = KeyStore.getInstance(winKeystoreType.toString(), providerName);
		} else {
			newWinKeystore = KeyStore.getInstance(winKeystoreType.toString());
		}

		// Loading with a null stream initialises an empty keystore. Without this step any later
		// operation on it throws KeyStoreException.
		newWinKeystore.load(null, null);
		return newWinKeystore;
	}

}
