package ro.soldetix.cert.extension;

import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREnumerated;

/**
 * This class renders the CRL reason code extension as text.
 */
public class CrlReasonRenderer extends ExtensionValue {

	private final static String reasonKeyPrefix = "CrlReason.";
	
	private final static String unrecognisedReasonKey = "UnrecognisedCrlReasonString";

	/**
	 * Constructor.
	 * 
	 * @param oid OID for the extension
	 * @param value extension value
	 * @param critical <code>true</code> if this extension is a critical extension
	 */
	public CrlReasonRenderer(
		final String oid, 
		final ASN1Encodable value,
		final boolean critical)
			throws IllegalArgumentException{
		super(oid, value, critical);
	}

	/**
	 * Returns the text of the CRL reason, looked up by its code. Unknown codes
	 * use the text for an unrecognised reason.
	 *  
	 * @return the reason text
	 * @throws IOException if the DER encoded value cannot be parsed into its 
	 * internal value object
	 */
	@Override
	protected String renderHtml() throws IOException {
		// The cast throws ClassCastException when the value is not an ENUMERATED, and that
		// exception is not caught here.
		final DEREnumerated der = (DEREnumerated) ASN1Object.fromByteArray(getDEREncoded());
		final BigInteger i = der.getValue();
		
		// intValue keeps only the low 32 bits, so a very large code is looked up under a different
		// number.
		final int reason = i.intValue();
		
		String reasonText = lookupText(reasonKeyPrefix + reason);
		
		// Null or empty text means no entry exists for this code, such as an unassigned number.
		// The unrecognised-reason text is used instead.
		if (reasonText == null || reasonText.length() == 0) {
			reasonText = lookupText(unrecognisedReasonKey);
		}
		
		// The code is passed as {0}, so the fallback text can show the numeric value.
		return MessageFormat.format(reasonText, reason);
	}
}
