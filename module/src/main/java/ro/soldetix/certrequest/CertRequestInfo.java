package ro.soldetix.certrequest;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestHolder;

/**
 * A parsed certificate signing request, PKCS#10 or SPKAC: the subject and the public key that the
 * new certificate is issued for.
 */
public class CertRequestInfo {

	private final X500Name subject;

	private final SubjectPublicKeyInfo subjectPublicKeyInfo;

	/**
	 * A PKCS#10 request.
	 */
	public CertRequestInfo(JcaPKCS10CertificationRequestHolder request) {
		// Subject and key are taken exactly as the PKCS#10 request holds them.
		this.subject = request.getSubject();
		this.subjectPublicKeyInfo = request.getSubjectPublicKeyInfo();
	}

	/**
	 * An SPKAC request, with the subject read from the same file.
	 */
	public CertRequestInfo(NetscapeCertRequest request, X500Name subject) {
		// An SPKAC carries no subject, so the caller supplies it.
		this.subject = subject;
		// The standard encoding of a public key is a SubjectPublicKeyInfo, so it is parsed back
		// into that form to match the PKCS#10 case.
		this.subjectPublicKeyInfo = SubjectPublicKeyInfo.getInstance(request.getPublicKey().getEncoded());
	}

	public X500Name getSubject() {
		return subject;
	}

	public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {
		return subjectPublicKeyInfo;
	}
}
