package ro.soldetix.cert.extension;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod;

import ro.soldetix.certs.HtmlUtils;

/**
 * This class provides a basic representation of an extension in HTML.
 */
public class PrivateKeyUsagePeriodRenderer extends ExtensionValue {

	private final static String notBeforeKey = "PrivateKeyUsagePeriodNotBefore";
	
	private final static String notAfterKey = "PrivateKeyUsagePeriodNotAfter";
	
	private final static String parseErrorKey = "PrivateKeyUsagePeriodParseError";

	/**
	 * Constructor.
	 * 
	 * @param oid OID for the extension
	 * @param value extension value
	 * @param critical <code>true</code> if this extension is a critical extension
	 */
	public PrivateKeyUsagePeriodRenderer(
		final String oid, 
		final ASN1Encodable value,
		final boolean critical) throws IllegalArgumentException {
		super(oid, value, critical);
	}

	/**
	 * Returns the HTML representation of the extension. The rendering is always based
	 * on the original DER encoded value, parsed into a {@link PrivateKeyUsagePeriod} object.
	 *  
	 * @return non-<code>null</code> String, which may be a zero-length string
	 * @throws IOException if the DER encoded value cannot be parsed into its 
	 * internal value object
	 */
	@Override
	protected String renderHtml() throws IOException {
		final StringBuilder sb = new StringBuilder();
		
		final PrivateKeyUsagePeriod pkup  = 
			PrivateKeyUsagePeriod.getInstance(
				ASN1Object.fromByteArray(getDEREncoded()));
		
		final DERGeneralizedTime dgt1 = pkup.getNotBefore();
		
		// Both bounds are optional in this extension. Each part renders only when present, so the
		// result may be empty.
		if (dgt1 != null) {
			String time;
			
			try {
				time = GeneralizedTimeFormatter.format(dgt1);
			} 
			catch (ParseException e) {
				// A malformed time is shown as the localized error text instead of failing the
				// whole rendering.
				time = lookupText(parseErrorKey);
			}
			
			// Escaping after the fallback also covers the error text before it is inserted into
			// HTML.
			time = HtmlUtils.escapeHtml(time);
			
			final String formatString = lookupText(notBeforeKey);
			
			// MessageFormat places the time at the {0} placeholder of the localized pattern.
			sb.append(MessageFormat.format(formatString, time));
		}

		final DERGeneralizedTime dgt2 = pkup.getNotAfter();

		if (dgt2 != null) {
			// The separator is added only between the two parts, so a lone notAfter has no leading
			// break.
			if (sb.length() > 0) {
				sb.append("<br><br>");
			}

			String time;
			
			try {
				time = GeneralizedTimeFormatter.format(dgt2);
			} 
			catch (ParseException e) {
				time = lookupText(parseErrorKey);
			}
			
			time = HtmlUtils.escapeHtml(time);
			
			final String formatString = lookupText(notAfterKey);
			
			sb.append(MessageFormat.format(formatString, time));
		}
		
		return sb.toString();
	}
}
