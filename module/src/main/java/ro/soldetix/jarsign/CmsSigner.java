package ro.soldetix.jarsign;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.signing.error.SignatureBlockException;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.security.algorithm.KeyAlgorithm;

/**
 * Uses Bouncy Castle to create a detached CMS (PKCS7) signature over the input bytes.
 */
public class CmsSigner {
	
	/** Signature file extension for RSA signature*/
	public static final String RSA_EXTENSION = ".RSA";
	
	/** Signature file extension for DSA signature*/
	public static final String DSA_EXTENSION = ".DSA";
	
	/** MD5 with RSA signature algorithm name */
	public static final String MD5_WITH_RSA = "MD5WithRSA";
	
	/** SHA1 with DSA signature algorithm name */
	public static final String SHA1_WITH_DSA = "SHA1WithDSA";
		
	/** Bouncy Castle provider name */
	private static final String PROVIDER_NAME = "BC";
	
	/** The private key to use during the signing process */
	private PrivateKey privateKey = null;
	
	/** The signer certificate chain */
	private Certificate[] certChain = null;
	
	/** Used for adding the certificate chain to the CMS data*/
	private JcaCertStore certStore = null;
	
	/** The signing certificate added to the CMS data*/
	private X509CertificateHolder signerCertHolder = null;
	
	/** RSA or DSA signature file extension (depending on the private key type)*/
	private String fileExtension = null;
	
	/** The signature algorithm to use during signing*/
	private String signatureAlgorithm = null;
	
	/** The selected signature algorithm settings */
	private AlgorithmSpec settings;
	
	/**
	 * Creates a new CmsSigner instance
	 * @param privateKey
	 *        The private key
	 * @param certChain
	 * 		The certificate chain
	 * @param settings
	 * 		The signature algorithm to use
	 * @throws MissingParameterException
	 * @throws SignatureBlockException 
	 */
	public CmsSigner(PrivateKey privateKey,Certificate[] certChain,AlgorithmSpec settings)
	throws MissingParameterException,SignatureBlockException {

		if(privateKey == null) {
			throw new MissingParameterException("private key parameter required.");
		}

		if((certChain == null)||(certChain.length == 0)) {
			throw new MissingParameterException("certChain parameter required.");
		}
		
		if(settings == null) {
			throw new MissingParameterException("genSigAlgorithm parameter required.");
		}
		
		this.privateKey = privateKey;


		this.certChain = certChain;
		this.settings = settings;
		try {
			init();
		} catch (CertificateEncodingException e) {

			throw new SignatureBlockException("The signing certificate could not be decoded. Details: " + e.getMessage(), e.getCause());
		}
	}
	
	/**
	 * Signs the input bytes, producing CMS (PKCS7) signed data
	 * that does not include the content.
	 * @param signatureFileBytes
	 */
	public byte[] sign(byte[] signatureFileBytes) 
		throws SignatureBlockException,IOException {
		
		byte[] signed = null;

		if((signatureFileBytes == null) || (signatureFileBytes.length == 0)) {
			throw new SignatureBlockException("the input signature file byte array is null or empty.");
		}
		
		try {
			
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
					
			// The JCA name from the settings picks the signature algorithm; init has already
			// checked that it fits the key type.
			JcaContentSignerBuilder b = new JcaContentSignerBuilder(signatureAlgorithm);
			// The "BC" provider must already be registered with the JCA, otherwise building the
			// signer fails with OperatorCreationException.
			b.setProvider(PROVIDER_NAME);
			ContentSigner sha1Signer = b.build(this.privateKey);
		    JcaDigestCalculatorProviderBuilder jcaBuilder = new JcaDigestCalculatorProviderBuilder();
		    jcaBuilder.setProvider(PROVIDER_NAME);
		    DigestCalculatorProvider digestCalculatorProvider = jcaBuilder.build();
			gen.addSignerInfoGenerator(
		    		  new JcaSignerInfoGeneratorBuilder(digestCalculatorProvider).build(sha1Signer,this.signerCertHolder));

			//add all the certificates to the CMS data
			gen.addCertificates(this.certStore);
			
			CMSProcessableByteArray content = new CMSProcessableByteArray(signatureFileBytes);

			
			// Passing false leaves the content out of the CMS structure, so a verifier has to
			// supply the signature file bytes itself.
			CMSSignedData signedData = gen.generate(content, false);
			
			signed = signedData.getEncoded();
			
		} catch(OperatorCreationException e) {
			throw new SignatureBlockException("There was an error while performing an operation. Details: " + e.getMessage(),e.getCause());
		} catch(CMSException cmse) {
			throw new SignatureBlockException("There was an error while signing the input bytes. Details: " + cmse.getMessage(),cmse.getCause());
		}
		
		return signed;
	}
	
	/**
	 * Returns the signature file extension (depending on which algorithm is used)
	 * @return
	 * 		A String containing either .RSA or .DSA or null if no signature algorithm
	 * 		is chosen/detected.
	 */
	public String getFileExtension() {
		return fileExtension;
	}
	
	
	private void init()
		throws SignatureBlockException,CertificateEncodingException {
		
		//check if the signature algorithm matches the private key type
		boolean algorithmMatch = false;
		
		// The extension comes from the key type, even when the settings do not match it; in that
		// case the constructor throws right after.
		if(privateKey instanceof DSAPrivateKey) {
			fileExtension = DSA_EXTENSION;
			
			if(settings.supportsFamily(KeyAlgorithm.Algorithm.DSA)) {
				algorithmMatch = true;
			}
		} else if(privateKey instanceof RSAPrivateKey) {
			fileExtension = RSA_EXTENSION;
			
			if(settings.supportsFamily(KeyAlgorithm.Algorithm.RSA)) {
				algorithmMatch = true;
			}
		}
		
		// Taken before the match check, but it is only used after that check has passed, because a
		// mismatch throws.
		signatureAlgorithm = this.settings.toString();
			
		if(!algorithmMatch) {
			throw new SignatureBlockException("The selected signature algorithm is not for the used private key type.");
		}
		
		//add signer certificate and certificates
		List<Certificate> certificates = new ArrayList<Certificate>();
		Collections.addAll(certificates, certChain);
		
		if(certificates.size() > 0) {
			
			// The first certificate in the chain is treated as the signer's own certificate, so
			// the chain must start with the end-entity certificate.
			Certificate signingCert = certificates.get(0);
			
			//the signing certificate identifies the signer in the SignerInfo
			if(signingCert instanceof X509Certificate) {
				this.signerCertHolder = new JcaX509CertificateHolder((X509Certificate)signingCert);
			} else {
				throw new SignatureBlockException("The signing certificate is not an X509Certificate.");
			}

		}
		
		//store certificate chain
		this.certStore = new JcaCertStore(certificates);

	}
	
	/**
	 * An empty entry point with no effect.
	 */
	public static void main(String argv[]) {
	}
	
}
