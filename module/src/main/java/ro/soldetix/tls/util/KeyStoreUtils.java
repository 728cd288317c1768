package ro.soldetix.tls.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.tls.exception.OutputException;

public class KeyStoreUtils {

	/**
	 * Protected constructor.
	 */
	protected KeyStoreUtils() {
	}

	/**
	 * Creates a keystore containing the specified certificate under the specified alias.
	 *
	 * @param certificate - the certificate to include in the keystore
	 * @param certificateAlias - the alias to use for the certificate in the keystore
	 * @param provider - name of the JCE provider to use
	 * @param keyStoreType - type of the keystore which will be built
	 * @return {@link KeyStore} - keystore containing the specified certificate
	 */
	public static KeyStore createCertificateKeyStore(Certificate certificate,
													 String certificateAlias,
													 String provider,
													 KeyStoreType keyStoreType)
		throws MissingParameterException,
			   KeyStoreException,
			   NoSuchProviderException,
			   KeyStoreOperationException {

		if (certificate == null) {
			throw new MissingParameterException("certificate " + "parameter required.");
		}
		if (certificateAlias == null) {
			throw new MissingParameterException("The parameter alias is required.");
		}

		// The new keystore comes from the core helper with the given provider and type; only the
		// certificate entry is added.
		final KeyStore keyStore = ro.soldetix.keystore.util.KeyStoreUtils.createKeyStore(provider, keyStoreType);

		keyStore.setCertificateEntry(certificateAlias, certificate);
		return keyStore;
	}


	/**
	 * Copies an entry with a private key dynamically fetched from the provided keystore to a new keystore.
	 *
	 * @param sourceKeyStore - the keystore where the desired private key is located
	 * @param alias - the alias of the key which will be fetched from the keystore
	 * @param pass - the password protecting the desired key in both keystores
	 * @param provider - name of the JCE provider to use
	 * @param keyStoreType - type of the keystore which will be created
	 * @return {@link KeyStore} - keystore containing the same entry information as the fetched one
	 * @throws KeyStoreException
	 * @throws NoSuchProviderException
	 * @throws KeyStoreOperationException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableEntryException
	 * @throws KeyManagementException
	 */
	public static KeyStore copyPrivateKeyEntry(KeyStore sourceKeyStore,
											   String alias,
											   String pass,
											   String provider,
											   KeyStoreType keyStoreType)
		throws MissingParameterException,
			   KeyStoreException,
			   NoSuchProviderException,
			   KeyStoreOperationException,
			   NoSuchAlgorithmException,
			   UnrecoverableEntryException,
			   KeyManagementException {

		if (alias == null) {
			throw new MissingParameterException("The parameter alias is required.");
		}

		KeyStore keyStore = ro.soldetix.keystore.util.KeyStoreUtils.createKeyStore(provider, keyStoreType);

		// A null password gives a null protection parameter, which only works for entries that
		// need none.
		ProtectionParameter protectionParam = null;
		if (pass != null) {
			protectionParam = new PasswordProtection(pass.toCharArray());
		}

		Entry entry = null;

		// Both checks run before getEntry so a missing alias or a certificate-only alias gets its
		// own message.
		if (sourceKeyStore.containsAlias(alias) == false) {
			throw new KeyManagementException("The given alias could not be found in " + "the keystore.");
		}
		if (sourceKeyStore.isKeyEntry(alias) == false) {
			throw new KeyManagementException("The alias is not denoting a key pair, " + "but a certificate.");
		}

		// The same protection parameter reads the source entry and protects the copy, so both
		// keystores share the password.
		entry = sourceKeyStore.getEntry(alias, protectionParam);

		// instanceof is false for null, so a null entry also fails here and the later else branch
		// is never reached.
		if (entry instanceof PrivateKeyEntry == false) {
			throw new KeyManagementException("The alias is not denoting a key pair, " + "but a secret key.");
		}
		if (entry != null) {
			keyStore.setEntry(alias, entry, protectionParam);
		} else {
			throw new KeyManagementException("The given alias is not present in the " + "keystore.");
		}

		return keyStore;
	}

	/**
	 * Writes a <u>String</u> to an <u>OutputStream</u> using the given encoding.
	 *
	 * @param outputStream - output stream we wish to write to
	 * @param str - string we wish to write
	 * @param charset - encoding we wish to use
	 * @throws OutputException
	 * @throws IOException
	 */
	public static void writeString(OutputStream outputStream,
								   String str,
								   Charset charset)
		throws OutputException,
		IOException {

		if (outputStream == null) {
			throw new OutputException("output stream is null.");
		}
		if (str == null) {
			throw new OutputException("output message is null.");
		}

		// A null charset falls back to the platform default encoding.
		if (charset != null) {
			outputStream.write(str.getBytes(charset));
		} else {
			outputStream.write(str.getBytes());
		}
	}
}
