/*
 * Gathers what is needed to issue a certificate from a request. The constructor checks the CA
 * chain and the request info, takes the first chain entry as the CA certificate, and builds a
 * CertParameters template. The template's issuer is that certificate's subject and its subject
 * comes from the request. The getters only return stored values, and the public key info is read
 * from the request on each call.
 */
package ro.soldetix.certificates;

import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

import ro.soldetix.certificates.CertParameters.CertParamVersion;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.certrequest.CertRequestInfo;

/** @exclude */
public class CertificateRequestContext {

	private CertParameters certTemplate;
	
	private X509Certificate[] caCertChain;
	
	private X509Certificate caCertificate;
	
	private CertRequestInfo csrInformation;
	
	public CertificateRequestContext(
			CertRequestInfo csrInformation,
			CertParamVersion certVersion,
			BigInteger serialNumber,
			Date notBefore,
			Date notAfter,
			X509Certificate[] caCertChain) throws MissingParameterException, CertificateEncodingException {
		
		// The null check must come before the length check, which would otherwise fail with a
		// NullPointerException.
		if (caCertChain == null)
			throw new MissingParameterException("caCertChain parameter required.");
		
		this.caCertChain = caCertChain;
		// An empty chain is rejected because element 0 is read on the next step.
		if (caCertChain.length == 0)
			throw new MissingParameterException("caCertChain must contain at least one certificate.");
		
		// Element 0 is taken as the issuing CA; the order of the remaining entries is not checked.
		caCertificate = caCertChain[0];		
		
		if (csrInformation == null)
			throw new MissingParameterException("csrInformation parameter required.");
		
		this.csrInformation = csrInformation;
		
		// the issuer of the new certificate is the subject of the CA certificate
		X500Name issuerDn = new JcaX509CertificateHolder(caCertificate).getSubject();		
		
		X500Name subjectDn = this.csrInformation.getSubject();
		
		// CertParameters checks its own inputs too, so a null certVersion or notAfter throws
		// MissingParameterException from here.
		certTemplate = 
    		new CertParameters(certVersion, 
    							subjectDn,
    							issuerDn,
    							serialNumber,
    							notBefore,
    							notAfter);
	}
	
	/**
	 * Returns the array that was passed in, not a copy.
	 */
	public X509Certificate[] getCaCertChain() {
		return caCertChain;
	}
	
	public X509Certificate getCaCertificate() {
		return caCertificate;
	}
	
	public CertParameters getCertTemplate() {
		return certTemplate;
	}
	
	public CertRequestInfo getCsrInformation() {
		return csrInformation;
	}
	
	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return csrInformation.getSubjectPublicKeyInfo();
	}
}
