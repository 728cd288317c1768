package ro.soldetix.security.algorithm.error;

/**
 * Exceptie in caz ca formatul cheilor nu este bun
 */
public class KeyFormatException extends Exception {

	/**
	 * Signals a key whose format is not accepted; cause is optional.
	 */
	private static final long serialVersionUID = 1L;

	public KeyFormatException(String arg0) {
		super(arg0);
	}

	public KeyFormatException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}

}
