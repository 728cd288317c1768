package ro.soldetix.cm.certificate.extensions.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Collects the errors found when the extensions XML is validated against the extensions schema.
 * 
 */
public class ValidationErrorsHandler implements ErrorHandler {

	private List<SAXParseException> errors = new ArrayList<SAXParseException>();



	/**
	 * Asked to validate the extensions XML after each change of it.
	 */
	public interface ValidationRequestListener {

		void requestValidation();
	}



	@Override
	public void warning(SAXParseException exception) throws SAXException {
	}



	@Override
	public void error(SAXParseException exception) throws SAXException {
		errors.add(exception);
	}



	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		errors.add(exception);
		throw exception;
	}



	/**
	 * Get the validation errors found.
	 * 
	 * @return Validation errors, in the order they were found.
	 */
	public List<SAXParseException> getErrors() {
		return errors;
	}
}
