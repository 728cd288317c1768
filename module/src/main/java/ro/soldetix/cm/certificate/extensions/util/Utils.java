package ro.soldetix.cm.certificate.extensions.util;

import java.security.PublicKey;
import java.util.Map;
import java.util.MissingResourceException;

import org.openide.util.NbBundle;

/**
 * Helpers of the extensions editor.
 * 
 */
public final class Utils {

	private Utils() {
	}



	/**
	 * Get the localized name for a key of the bundle beside the class.
	 * 
	 * @param clazz Class whose bundle holds the key.
	 * @param key Bundle key.
	 * @param defaultName Name returned when the bundle has no such key.
	 * @return Localized name, or the default name.
	 */
	public static String resolveName(Class clazz, String key, String defaultName) {
		try {
			return NbBundle.getMessage(clazz, key);
		} catch (MissingResourceException e) {
			return defaultName;
		}
	}



	/**
	 * Gives the public key that key identifier extensions are made from.
	 */
	public interface PublicKeyGenerationVerificationListener {

		PublicKey getPublicKey();
	}



	/**
	 * Gives the certificate fields that the extensions copy.
	 */
	public interface CertificateFieldsVerificationListener {

		/**
		 * @return Parts of the distinguished name, keyed by the name of their schema element.
		 */
		Map<String, String> getDn();

		/**
		 * @return Certificate serial number.
		 */
		String getSerial();
	}
}
