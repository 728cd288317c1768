package ro.soldetix.cm.certificate.extensions.util;

/**
 * Holds the listener through which the extensions editor asks its host to validate the extensions
 * XML against the extensions schema.
 * 
 */
public class ValidationErrorsHandler {

	/**
	 * Asked to validate the extensions XML after each change of it.
	 */
	public interface ValidationRequestListener {

		/**
		 * Called by the popup menu actions once nodes have been added.
		 */
		void requestValidation();
	}
}
