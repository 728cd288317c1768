/*
 * Checked exception for signing failures, carrying a message and optionally the underlying cause.
 */
package ro.soldetix.security.algorithm.error;

/**
 * Exceptii generate de operatiile de signing
 */
public class SignatureOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public SignatureOperationException(String arg0) {
		super(arg0);
	}

	public SignatureOperationException(String arg0, Throwable arg1) {
		super(arg0, arg1);
	}
	
 

}
