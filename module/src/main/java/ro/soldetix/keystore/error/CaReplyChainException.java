/*
 * Checked exception holding only a message, for a problem with a CA reply chain.
 */
package ro.soldetix.keystore.error;

public class CaReplyChainException extends Exception {
	private static final long serialVersionUID = 1L;
	public CaReplyChainException(String message) {
		super(message);
	}
}
