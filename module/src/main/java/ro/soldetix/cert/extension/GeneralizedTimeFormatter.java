package ro.soldetix.cert.extension;

import java.text.ParseException;

import org.bouncycastle.asn1.DERGeneralizedTime;

import ro.soldetix.certs.CertificateUtils;

/**
 * Display text of an ASN.1 GeneralizedTime, in the date format the certificate views use.
 */
final class GeneralizedTimeFormatter {

	/**
	 * Same pattern as CertificateUtils.DATE_FORMAT; Z prints the zone as an offset such as +0200.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

	private GeneralizedTimeFormatter() {
	}

	/**
	 * @throws ParseException if the time is malformed
	 */
	static String format(DERGeneralizedTime time) throws ParseException {
		// getDate does the parsing and throws ParseException on a malformed time.
		return CertificateUtils.formatDate(time.getDate(), DATE_FORMAT);
	}
}
