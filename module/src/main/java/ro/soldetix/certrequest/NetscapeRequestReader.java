/*
 * Reads an SPKAC request file in one pass in the constructor, which is the only place the fields
 * are set. A request must be present and its signature must verify before the subject is built, so
 * a constructed reader always holds both a request and a subject. Input and checking failures are
 * raised as SigningConfigurationException or SignatureGenerationException.
 */
package ro.soldetix.certrequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.util.encoders.Base64;

import ro.soldetix.signing.error.SignatureGenerationException;
import ro.soldetix.signing.error.SigningConfigurationException;

/**
 * Reads an SPKAC request in the OpenSSL text form: a line <code>SPKAC=&lt;base64 DER&gt;</code>
 * followed by <code>NAME=value</code> lines (<code>i.NAME=value</code> for repeated names), which
 * make up the subject in file order.
 */
public class NetscapeRequestReader {

	private static final String SPKAC_PREFIX = "SPKAC=";

	private NetscapeCertRequest certRequest;

	private X500Name subject;

	public NetscapeRequestReader(File input) throws IOException, SigningConfigurationException, SignatureGenerationException {
		X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
		BufferedReader reader = new BufferedReader(new FileReader(input));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int eq = line.indexOf('=');
				// eq <= 0 skips blank lines, lines without '=' and lines starting with '=', such
				// as "=x".
				if (eq <= 0) {
					continue;
				}
				if (line.startsWith(SPKAC_PREFIX)) {
					try {
						// A later SPKAC line replaces an earlier one; any decoding failure,
						// including bad Base64, becomes a SigningConfigurationException.
						certRequest = new NetscapeCertRequest(Base64.decode(line.substring(SPKAC_PREFIX.length())));
					} catch (Exception ex) {
						throw new SigningConfigurationException("Could not decode the SPKAC request. Details: " + ex.getMessage(), ex);
					}
					continue;
				}
				String name = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				// "0.OU", "1.OU": the index only tells repeated names apart
				if (name.matches("\\d+\\.[A-Za-z].*")) {
					name = name.substring(name.indexOf('.') + 1);
				}
				ASN1ObjectIdentifier oid;
				try {
					oid = BCStyle.INSTANCE.attrNameToOID(name);
				} catch (IllegalArgumentException ex) {
					throw new SigningConfigurationException("Unknown subject attribute: " + name, ex);
				}
				nameBuilder.addRDN(oid, value);
			}
		} finally {
			reader.close();
		}

		if (certRequest == null) {
			throw new SigningConfigurationException("The file does not contain an SPKAC request.");
		}
		try {
			// The signature is checked against the challenge carried in the request itself; no
			// outside challenge is compared.
			if (!certRequest.verify(certRequest.getChallenge())) {
				throw new SignatureGenerationException("The signature of the SPKAC request is not valid.");
			}
		} catch (GeneralSecurityException ex) {
			throw new SignatureGenerationException("The signature of the SPKAC request could not be verified. Details: " + ex.getMessage(), ex);
		}
		// A file with no NAME=value lines yields an empty subject.
		subject = nameBuilder.build();
	}

	public NetscapeCertRequest getCertRequest() {
		return certRequest;
	}

	public X500Name getSubject() {
		return subject;
	}
}
