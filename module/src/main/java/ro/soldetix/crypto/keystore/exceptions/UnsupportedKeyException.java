package ro.soldetix.crypto.keystore.exceptions;

/**
 * Thrown when a key type is not supported by the target keystore, e.g. DSA keys in Windows keystores.
 * Extends Exception directly, so the keystore and security exception catches do not take it.
 */
public class UnsupportedKeyException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is stored; this constructor takes no cause to chain.
	 */
	public UnsupportedKeyException(String message) {
		super(message);
	}
}
