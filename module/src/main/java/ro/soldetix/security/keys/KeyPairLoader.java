package ro.soldetix.security.keys;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.error.KeyPairEntryException;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;

/**
 * Utilitar care descarca un keypair dintr-un PKCS12 keystore.
 * 
 */
public class KeyPairLoader {

	/**
	 * 
	 * @param keyPairFilePath
	 *            : Calea absoluta catre fisierul de tip PCKS12 in urma citirii
	 *            caruia vom obtine entry-ul de tip perche de chei
	 * @param keyPairFilePassword
	 *            : parola cu care se initializeaza key store-ul
	 * @param providerName
	 *            : numele providerului care incarca fisierul PKCS12
	 * @return KeyPairEntry
	 * @throws MissingParameterException
	 * @throws KeyStoreException
	 * @throws KeyPairEntryException
	 * @throws NoSuchProviderException
	 * @throws IOException
	 * @throws UnrecoverableKeyException
	 */
	public static KeyPairEntry loadKeyPair(String keyPairFilePath,
			String keyPairFilePassword, String providerName)
			throws MissingParameterException, KeyStoreException,
			KeyPairEntryException, NoSuchProviderException, IOException,
			UnrecoverableKeyException {
		// Only the path is checked here. The password and the provider name go to the keystore loader unchecked.
		KeyStore keyPairStore = null;

		String entryAlias = null;
		Key entryKey = null;
		Certificate[] entryCert = null;

		if (keyPairFilePath == null || keyPairFilePath.length() == 0) {
			throw new MissingParameterException(
					"keyPairFilePath parameter required.");
		}

		try {
			keyPairStore = KeyStoreUtils.loadKeyStoreFromFile(keyPairFilePath,
					keyPairFilePassword, providerName,
					KeyStoreType.PKCS12);
		} catch (NoSuchAlgorithmException e) {
			// Algorithm and certificate errors become KeyPairEntryException. Only the message is
			// kept, not the cause.
			throw new KeyPairEntryException(
					"There was an error while importing the file. Details: "
							+ e.getMessage());
		} catch (CertificateException e) {
			throw new KeyPairEntryException(
					"There was an error loading one of the certificates from the keypair file. Details: "
							+ e.getMessage());
		}

		// cautam cheia din keystore-ul creat
		for (Enumeration<String> e = keyPairStore.aliases(); e
				.hasMoreElements();) {
			// The first alias holding a PrivateKeyEntry wins, in the keystore's enumeration order.
			// Other entries are ignored.
			String currentAlias = e.nextElement();

			// it's a key pair
			if (keyPairStore.entryInstanceOf(currentAlias,
					KeyStore.PrivateKeyEntry.class)) {
				entryAlias = currentAlias;
				break;
			}
		}

		if (entryAlias == null)
			throw new KeyPairEntryException(
					"No key pair was found in the input file.");

		try {
			entryKey = keyPairStore.getKey(entryAlias,
					(char[]) null);
		} catch (UnrecoverableKeyException e) {
			throw new KeyPairEntryException(
					"There was an error while importing the file. Details: "
							+ e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new KeyPairEntryException(
					"There was an error while importing the file. Details: "
							+ e.getMessage());
		}

		// A key that is missing or is not a private key is rejected before the chain is read.
		if (entryKey == null || !(entryKey instanceof PrivateKey)) {
			throw new KeyPairEntryException(
					"The private key could not be loaded from the key pair file!");
		}

		entryCert = keyPairStore.getCertificateChain(entryAlias);

		// Only a null chain is rejected. An empty chain passes through to the entry.
		if (entryCert == null) {
			throw new KeyPairEntryException(
					"The certificate chain could not be loaded from the key pair file!");
		}

		return new KeyPairEntry((PrivateKey) entryKey, entryCert);
	}

}
