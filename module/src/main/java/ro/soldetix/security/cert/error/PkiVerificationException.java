/*
 * Checked exception taking a message, plus an optional cause in its second constructor.
 */
package ro.soldetix.security.cert.error;

public class PkiVerificationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public PkiVerificationException (String message){
		super(message);
	}
	public PkiVerificationException (String message, final Throwable cause){
		super(message, cause);
	}
}
