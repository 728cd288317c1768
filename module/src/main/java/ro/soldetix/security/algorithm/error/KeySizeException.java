package ro.soldetix.security.algorithm.error;

/**
 * Exceptie in cazul cheilor de dimensiune incorecta
 */
public class KeySizeException extends Exception {

	/**
	 * Thrown by KeyAlgorithm when a requested key size is not accepted.
	 */
	private static final long serialVersionUID = 1L;

	public KeySizeException(String arg0) {
		super(arg0);
	}

	public KeySizeException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
}
