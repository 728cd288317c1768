/*
 * Checked exception that passes its message and optional cause to Exception unchanged, adding no
 * prefix.
 */
package ro.soldetix.tls.exception;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public ConfigurationException(String message) {
		super(message);
	}
	
	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
