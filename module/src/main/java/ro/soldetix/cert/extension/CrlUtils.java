package ro.soldetix.cert.extension;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CRLEntryHolder;
import org.bouncycastle.cert.X509CRLHolder;

import ro.soldetix.security.cert.error.MissingParameterException;

/**
 * Loads CRLs and turns certificate, CRL and CRL entry extensions into their display values.
 */
public final class CrlUtils {

	/**
	 * OIDs of the CRL distribution points and freshest CRL extensions; extractExtensions looks
	 * both up and createValue matches them again.
	 */
	private static final String CRL_DISTRIBUTION_POINTS = "2.5.29.31";
	private static final String FRESHEST_CRL = "2.5.29.46";
	/**
	 * The ";binary" option asks the directory for the attribute's raw bytes; the value is cast to
	 * byte[] below.
	 */
	private static final String LDAP_CRL_ATTRIBUTE = "certificateRevocationList;binary";

	private CrlUtils() {
	}

	/**
	 * @return the certificate's CRL-locating extensions (CRL distribution points, freshest CRL);
	 * empty if it has none
	 * @throws CertificateEncodingException if an extension value cannot be decoded
	 */
	public static List<ExtensionValue> extractExtensions(X509Certificate cert) throws CertificateEncodingException {
		List<ExtensionValue> result = new ArrayList<ExtensionValue>();
		// Distribution points always come before the freshest CRL in the result; a certificate
		// with neither gives an empty list.
		for (String oid : new String[] {CRL_DISTRIBUTION_POINTS, FRESHEST_CRL}) {
			byte[] extValue = cert.getExtensionValue(oid);
			if (extValue == null) {
				continue;
			}
			try {
				// getExtensionValue returns the value still wrapped in a DER OCTET STRING, so it
				// is decoded twice: first the wrapper, then the extension content it holds.
				ASN1Object octets = ASN1Object.fromByteArray(extValue);
				ASN1Object value = ASN1Object.fromByteArray(((org.bouncycastle.asn1.ASN1OctetString) octets).getOctets());
				// getCriticalExtensionOIDs returns null when the certificate has no extensions,
				// hence the null check before contains.
				boolean critical = cert.getCriticalExtensionOIDs() != null && cert.getCriticalExtensionOIDs().contains(oid);
				result.add(new CrlDistPointsValue(oid, value, critical));
			} catch (IOException e) {
				// Decoding errors are rethrown as a certificate exception, so callers handle a
				// single checked type.
				throw new CertificateEncodingException(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * Fetches a CRL from a file:, http(s): or ldap: URL.
	 * @return the CRL, or null if the location held nothing
	 */
	public static CRL loadCrl(String url) throws MissingParameterException, IOException, CertificateException, CRLException {
		if (url == null) {
			throw new MissingParameterException("url parameter required.");
		}
		byte[] crlBytes = null;
		if (url.regionMatches(true, 0, "ldap", 0, 4)) {
			Hashtable<String, String> env = new Hashtable<String, String>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, url);
			// Anonymous bind: no credentials are sent.
			env.put(Context.SECURITY_AUTHENTICATION, "none");
			try {
				InitialDirContext ictx = new InitialDirContext(env);
				try {
					// The empty name reads the attributes of the entry named by the provider URL
					// itself.
					Attributes attrs = ictx.getAttributes("");
					Attribute crlAttribute = attrs.get(LDAP_CRL_ATTRIBUTE);
					if (crlAttribute != null) {
						crlBytes = (byte[]) crlAttribute.get();
					}
				} finally {
					// Closed in finally, so a failed lookup does not leave the directory
					// connection open.
					ictx.close();
				}
			} catch (NamingException e) {
				// Wrapped so that both the directory route and the URL route fail with
				// IOException.
				throw new IOException(e.getMessage(), e);
			}
		} else {
			URLConnection connection = new URL(url).openConnection();
			connection.setDoInput(true);
			// Caching is off, so a repeated load fetches the current CRL instead of a stored copy.
			connection.setUseCaches(false);
			InputStream in = connection.getInputStream();
			try {
				crlBytes = IOUtils.toByteArray(in);
			} finally {
				in.close();
			}
		}
		// Null covers an LDAP entry without the CRL attribute. An empty body would not parse, so
		// both cases give null instead of an exception.
		if (crlBytes == null || crlBytes.length == 0) {
			return null;
		}
		return CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crlBytes));
	}

	/**
	 * @return the CRL extensions, in order
	 */
	public static List<ExtensionValue> getExtensions(X509CRLHolder crl) {
		List<ExtensionValue> result = new ArrayList<ExtensionValue>();
		// The casts rely on the holder returning ASN1ObjectIdentifier elements; the list keeps
		// their iteration order.
		for (Object oid : crl.getExtensionOIDs()) {
			result.add(createValue(crl.getExtension((ASN1ObjectIdentifier) oid), ((ASN1ObjectIdentifier) oid).getId()));
		}
		return result;
	}

	/**
	 * @return the extensions of one revoked entry; empty if it has none
	 */
	public static List<ExtensionValue> getEntryExtensions(X509CRLEntryHolder entry) {
		List<ExtensionValue> result = new ArrayList<ExtensionValue>();
		for (Object oid : entry.getExtensionOIDs()) {
			result.add(createValue(entry.getExtension((ASN1ObjectIdentifier) oid), ((ASN1ObjectIdentifier) oid).getId()));
		}
		return result;
	}

	/**
	 * @return the ASN.1 dump of the whole CRL
	 */
	public static String toAsn1Text(X509CRLHolder crl) throws IOException {
		// The true flag asks for a verbose dump, which also shows the contents of octet and bit
		// strings.
		return ASN1Dump.dumpAsString(ASN1Object.fromByteArray(crl.getEncoded()), true);
	}

	/**
	 * The display value for one certificate, CRL or CRL entry extension, chosen by its OID; unknown
	 * ones are shown as a hex dump.
	 */
	public static ExtensionValue createValue(X509Extension ext, String oid) {
		ASN1Encodable value = ext.getParsedValue();
		boolean critical = ext.isCritical();
		// The OID checks run in order and the first match wins; any OID not listed falls through
		// to the hex dump at the end.
		if ("2.5.29.9".equals(oid)) {
			return new SubjectDirectoryAttributesValue(oid, value, critical);
		} else if ("2.5.29.14".equals(oid)) {
			return new SubjectKeyIdentifierValue(oid, value, critical);
		} else if ("2.5.29.16".equals(oid)) {
			return new PrivateKeyUsagePeriodRenderer(oid, value, critical);
		} else if ("2.5.29.17".equals(oid)) {
			return new SubjectAltNameValue(oid, value, critical);
		} else if ("2.5.29.20".equals(oid) || "2.5.29.27".equals(oid)) {
			// CRL number, delta CRL indicator
			return new IntegerValue(oid, value, critical);
		} else if ("2.5.29.21".equals(oid)) {
			return new CrlReasonRenderer(oid, value, critical);
		} else if ("2.5.29.18".equals(oid) || "2.5.29.29".equals(oid)) {
			// issuer alternative name, certificate issuer
			return new IssuerAltNameValue(oid, value, critical);
		} else if (CRL_DISTRIBUTION_POINTS.equals(oid) || FRESHEST_CRL.equals(oid)) {
			// This is the same class extractExtensions uses, so both paths render these two
			// extensions alike.
			return new CrlDistPointsValue(oid, value, critical);
		} else if ("2.5.29.35".equals(oid) || "2.5.29.28".equals(oid) || "2.5.29.23".equals(oid) || "2.5.29.24".equals(oid)
				|| "2.5.29.15".equals(oid) || "2.5.29.19".equals(oid) || "2.5.29.32".equals(oid) || "2.5.29.37".equals(oid)
				|| "1.3.6.1.5.5.7.1.1".equals(oid)) {
			// authority key identifier, issuing distribution point, hold instruction, invalidity date;
			// key usage, basic constraints, certificate policies, extended key usage, authority info access
			return new ObjectValue(oid, value, critical);
		}
		return new HexDumpValue(oid, value, critical);
	}
}
