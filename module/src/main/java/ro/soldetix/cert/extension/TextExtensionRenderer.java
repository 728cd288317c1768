package ro.soldetix.cert.extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;

import ro.soldetix.certs.HtmlUtils;

/**
 * This class provides a basic representation of an extension in HTML
 * when there is no more sophisticated rendering type available.
 */
public class TextExtensionRenderer extends ExtensionValue {

	/**
	 * Constructor.
	 * 
	 * @param oid OID for the extension
	 * @param value extension value
	 * @param critical <code>true</code> if this extension is a critical extension
	 */
	public TextExtensionRenderer(
		final String oid, 
		final ASN1Encodable value,
		final boolean critical)
			throws IllegalArgumentException{
		super(oid, value, critical);
	}

	/**
	 * Returns the HTML representation of the extension. The rendering is always based
	 * on the original DER encoded value.
	 *  
	 * @return the HTML text of the extension
	 * @throws IOException if the DER encoded value cannot be parsed into its 
	 * internal value object
	 */
	@Override
	protected String renderHtml() throws IOException {
		final String textString;
		{
			// In order to render the extension, this method parses the DER encoded
			// value into its internal representation, and then uses the toString() 
			// method to get a text representation.
			final ASN1Object derObject = ASN1Object.fromByteArray(getDEREncoded());
			// The text is whatever the parsed ASN.1 object's toString produces, so its format
			// follows the library.
			textString = derObject.toString();
		}
		
		// The value text may contain characters such as < or &, so it is escaped before being
		// shown. The unescaped text is passed separately.
		final String textHtml = HtmlUtils.escapeHtml(textString);
		
		return HtmlUtils.link(textString, textHtml);
	}
}
