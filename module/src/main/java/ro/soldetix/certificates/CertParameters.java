package ro.soldetix.certificates;

import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;

import ro.soldetix.security.cert.error.MissingParameterException;

/**
 * Fields for a certificate to be issued. Version, subject and notAfter are required; the rest may
 * be null.
 */
public class CertParameters {

	public enum CertParamVersion {V1, V3};
	
	private CertParamVersion version = null;
	private X500Name subjectDn = null;
	private X500Name issuerDn = null;
	private BigInteger serialNumber = null;
	private Date notBefore = null;
	private Date notAfter = null;
	
	/**
	 * constructor for class CertParameters
	 * issuerDn can be optional; when it is missing the subjectDn is used
	 * @param certVersion certificate version
	 * @param subjectDn subject name
	 * @param issuerDn issuer name, optional
	 * @param serialNumber serial number, optional
	 * @param notBefore start of validity, optional
	 * @param notAfter end of validity
	 * @throws MissingParameterException if a required parameter is null
	 */
	public CertParameters(
			CertParamVersion certVersion,
			X500Name subjectDn,
			X500Name issuerDn,
			BigInteger serialNumber, 
			Date notBefore,
			Date notAfter)  throws MissingParameterException{
		
		// Checks run in the order version, subject, notAfter; only the first missing value is
		// reported.
		if (certVersion == null)
			throw new MissingParameterException("certVersion parameter required.");
		
		this.version = certVersion;
		
		if (subjectDn == null)
			throw new MissingParameterException("subjectDn parameter required.");
		
		this.subjectDn = subjectDn;
		
		if (notAfter == null)
			throw new MissingParameterException("endDate parameter required.");
		
		this.notAfter = notAfter;
		/**
		 *  for AutoSign certificates - the issuerDN will be the same with subjectDN
		 */
		this.issuerDn = issuerDn;
		// A null issuer makes the certificate self-issued, with the issuer equal to the subject.
		// So getIssuerDn never returns null.
		if (this.issuerDn == null) {
			this.issuerDn = this.subjectDn;
		}		
		
		/**
		 * optional parameters
		 */
		this.serialNumber = serialNumber;
		// Serial number and notBefore are stored without checks, so their getters may return null.
		this.notBefore = notBefore;
	}

	public CertParamVersion getVersion() {
		return version;
	}

	public X500Name getSubjectDn() {
		return subjectDn;
	}

	public X500Name getIssuerDn() {
		return issuerDn;
	}

	public BigInteger getSerialNumber() {
		return serialNumber;
	}

	public Date getNotBefore() {
		return notBefore;
	}

	public Date getNotAfter() {
		return notAfter;
	}
	
	public static void main(String[] args) {
	}
}
