package ro.soldetix.crypto.certificates;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v1CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

import ro.soldetix.security.Provider2;
import ro.soldetix.security.cert.error.CertificateCreationException;
import ro.soldetix.security.cert.error.CertificateVerificationException;
import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.cert.error.InvalidDateException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.security.cert.error.SignatureMismatchException;
import ro.soldetix.certificates.CertParameters;
import ro.soldetix.cert.extension.CrlUtils;
import ro.soldetix.cert.extension.ExtensionValue;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.certs.DistinguishedNames;
import ro.soldetix.certs.Fingerprints;
import ro.soldetix.certs.Fingerprints.DigestAlgorithm;
import ro.soldetix.certs.SerialNumberFormatter;
import ro.soldetix.certs.SignatureOids;
import ro.soldetix.certs.SignatureOids.SignatureAlgorithm;

/**
 * Class that provides utility methods for creating, saving, managing and
 * validating X509 certificates.
 */
public class CertificateUtils {

	/**
	 * HEAD_* formats write only certs[0]; CERT_CHAIN_* formats write the whole array in the given
	 * order.
	 */
	public static enum CertificateFormat {
		HEAD_CERT_DER,
		HEAD_CERT_PEM,
		HEAD_CERT_PKCS7,		
		HEAD_CERT_PKCS7_PEM,
		HEAD_CERT_PKIPATH,
		CERT_CHAIN_PKCS7,		
		CERT_CHAIN_PKCS7_PEM,
		CERT_CHAIN_PKIPATH};
			
	public static enum CsrType {		
		PKCS10,
		SPKAC};

	public static enum CertVersion { 
		V1,
		V2,
		V3;
		
		/**
		 * Returns null for any number other than 1, 2 or 3; for example, fromInt(0) is null.
		 */
		public static CertVersion fromInt(int version) {
			CertVersion certVersion = null;
			switch (version) {
			case 1:
				certVersion = V1;
				break;
			case 2:
				certVersion = V2;
				break;
			case 3:
				certVersion = V3;
				break;
			}
			return certVersion;
		}
	};

	/**
	 * The bundle loads when the class initializes; a missing bundle makes the class fail to
	 * initialize.
	 */
	public static final String resourceBundleName = CertificateUtils.class.getPackage().getName() + "/certificates_resources";
	public static final ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceBundleName);
	public static final String csrVerificationFailedMessage = "The CSR verification failled!";
	public static final String invalidSignatureMessage = "The signature of the certificate is not valid!";
	public static final String unsupportedCertTypeMessage = "The certificate type is not supported: ";
	/**
	 * Bit length of the random prime serial that createSelfSigned uses when no serial is given;
	 * 160 bits is 20 bytes.
	 */
	public static final int serialNumberBits = 160;
	public static final byte defaultTag = 30;

	public static enum RevocationStatus {
		REVOKED,
		NOT_REVOKED,
		INVALID_REVOCATION_INFO,
		NO_REVOCATION_INFO_FOUND};

	private static SSLSocketFactory sslSocketFactory = null;
	
	/**
	 * Protected so the class can be extended; it has no instance state.
	 */
	protected CertificateUtils() {
	}

	
	/**
	 * Initializes the JCA context by registering the BouncyCastle Security Provider provider.
     */
	public static void main(String[] args) 
	throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		
		/* Register the Bouncy Castle Provider. */

		if (Security.getProvider("BC") == null) {
			// The lookup by name keeps repeated calls from registering a second BC instance.
			Security.addProvider((Provider)Class
					.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
					.newInstance());
		}
	}	
	
	/**
	 * Loads X509 certificates from a file.
	 * @param certsFilePath path to the file containing certificates
	 * @return An array containing the loaded certificates, in the order of their 
	 *         appearance in the certsFile.
	 * @throws CertificateException if certificates cannot be loaded from the file.
	 * @throws IOException if the file access generates an IOException.
	 * @throws FileNotFoundException if the file containing the certificates was not found.
	 */
	public static X509Certificate[] loadCertificates(String certsFilePath)
	throws FileNotFoundException, CertificateException, IOException {
		
		FileInputStream in = new FileInputStream(certsFilePath);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Collection<? extends Certificate> certs = null;
		boolean found = false;

		try {
			// Reads anything the X.509 factory accepts as a certificate sequence. A failure leaves
			// certs null and falls through to the cert path encodings.
			certs = cf.generateCertificates(in);
			found = true;
		} catch (CertificateException e) {
		} finally {
			in.close();
		}
		
		// Only a failed first attempt retries. An empty collection from the first attempt is
		// returned as an empty array without trying the path encodings.
		if (certs == null) {
			in = new FileInputStream(certsFilePath);
			// A fresh stream is needed because the first attempt consumed the old one. Encodings
			// are tried in the factory's order, and the first that parses wins.
			Iterator<String> it = cf.getCertPathEncodings();
			while (it.hasNext()) {
				String encoding = it.next();
				try {
					certs = cf.generateCertPath(in, encoding).getCertificates();
					found = true;
					break;
				} catch (CertificateParsingException cpe) {
				} catch (CertificateException ce) {
				}
			}//while			
			in.close();
			
			// The factory exceptions above are swallowed; only this generic exception reports that
			// every format failed.
			if (! found)
				throw new CertificateException("Could not load certificate(s) from specified file.");
		}

		return certs.toArray(new X509Certificate[certs.size()]);
	}

	/**
	 * Retrieves an X509 certificate by its serial number, from a collection of certificates.
	 * @param certChain the collection of certificates
	 * @param serialNumber serial number the certificate with this serial number will be returned
	 * @param hexaSerial true if the serial number is provided in hexadecimal format
	 * @return the certificate having the specified serial number, if found ; null otherwise
	 * @throws MissingParameterException if certChain collection is null or empty, or if certificate serial number is not specified
	 */
	public static X509Certificate 
	findCertificateBySerial(X509Certificate[] certChain, String serialNumber, boolean hexaSerial) 
	throws MissingParameterException {
		
		X509Certificate result = null;
		
		if (certChain == null || certChain.length == 0)
			throw new MissingParameterException("certChain parameter is required.");
		
		if (serialNumber == null || serialNumber.length() == 0)
			throw new MissingParameterException("serialNumber parameter is required.");
		
		BigInteger serial = null;
		for (int i = 0; i < certChain.length; i++) {
			serial = certChain[i].getSerialNumber();
			String serialString = null;
			// A hex serial must carry the "0x" prefix. Because the match ignores case, "0xAB" and
			// "0xab" both match. A decimal serial 255 must be given as "255".
			if (hexaSerial)
				serialString = "0x" + SerialNumberFormatter.format(serial);
			else
				serialString = serial.toString(); //decimal format
			if (serialNumber.equalsIgnoreCase(serialString)) {
				result = certChain[i];
				// The first match in array order wins; null is returned when nothing matches.
				break;
			}
		}
		return result;
	}

	/**
	 * Saves X509 certificates to a file.  
	 * @param certs certificates to be written
	 * @param certsFilePath path to the file in which certificates will be written
	 * @param outputFormat format for the certificates in the output file 
	 * One of the constants HEAD_CERT_DER , HEAD_CERT_PEM , HEAD_CERT_PKCS7, HEAD_CERT_PKCS7_PEM, 
	 * HEAD_CERT_PKIPATH, CERT_CHAIN_PKCS7, CERT_CHAIN_PKCS7_PEM, CERT_CHAIN_PKIPATH
	 * 
	 * @return true if the certificates were saved into the specified file.
	 * @throws CertificateException if the certificates cannot be encoded or the format is not supported
	 * @throws IOException if the certificate cannot be written to the output stream
	 */	
	public static boolean saveCertificates(
			X509Certificate[] certs, 
			String certsFilePath, 
			CertificateFormat outputFormat) 
	throws CertificateException, IOException {
		
		byte[] result = null;
		FileOutputStream fos = null;
		PEMWriter pemw = null;
		boolean success = false;

		File certsFile = new File(certsFilePath);
		
		try {
			switch(outputFormat) {
	
				case HEAD_CERT_DER:
					fos = new FileOutputStream(certsFile);
					// Every format needs at least one certificate, since certs[0] is read without
					// a check.
					fos.write(certs[0].getEncoded());
					success = true;
					break;
	
				case HEAD_CERT_PEM:
					// Closing the PEMWriter in the finally block also closes this FileWriter.
					pemw = new PEMWriter(new FileWriter(certsFile));
					pemw.writeObject(certs[0]);
					success = true;
					break;
	
				case HEAD_CERT_PKCS7:
					CertificateFactory certFact = CertificateFactory.getInstance("X.509");
					// A one-certificate cert path, encoded as PKCS#7.
					result = certFact.generateCertPath(Arrays.asList(new X509Certificate[] {certs[0]}))
						.getEncoded("PKCS7");
					fos = new FileOutputStream(certsFile);
					fos.write(result);
					success = true;
					break;
					
				case HEAD_CERT_PKCS7_PEM:
					certFact = CertificateFactory.getInstance("X.509");
					result = certFact.generateCertPath(Arrays.asList(new X509Certificate[] {certs[0]}))
						.getEncoded("PKCS7");
					// No stream is opened here, so the finally block has nothing to close for this
					// case.
					ro.soldetix.certs.CertificateUtils.writePkcs7File(result, certsFile);
					success = true;
					break;
	
				case HEAD_CERT_PKIPATH:
					certFact = CertificateFactory.getInstance("X.509");
					result = certFact.generateCertPath(Arrays.asList(new X509Certificate[] {certs[0]}))
						.getEncoded("PkiPath");
					fos = new FileOutputStream(certsFile);
					fos.write(result);
					success = true;
					break;
					
				case CERT_CHAIN_PKCS7:
					certFact = CertificateFactory.getInstance("X.509");
					// The chain is encoded in array order, without sorting or checking.
					result = certFact.generateCertPath(Arrays.asList(certs)).getEncoded("PKCS7");
					fos = new FileOutputStream(certsFile);
					fos.write(result);
					success = true;
					break;
					
				case CERT_CHAIN_PKCS7_PEM:
					certFact = CertificateFactory.getInstance("X.509");
					result = certFact.generateCertPath(Arrays.asList(certs)).getEncoded("PKCS7");
					ro.soldetix.certs.CertificateUtils.writePkcs7File(result, certsFile);
					success = true;
					break;
					
				case CERT_CHAIN_PKIPATH:
					certFact = CertificateFactory.getInstance("X.509");
					result = certFact.generateCertPath(Arrays.asList(certs)).getEncoded("PkiPath");
					fos = new FileOutputStream(certsFile);
					fos.write(result);
					success = true;
					break;
	
				// Reached only by a constant added to CertificateFormat without a case here.
				default:
					throw new CertificateException("Certificate type not supported.");
			} //switch
			
		} finally {
			// Close errors are ignored so they cannot replace an exception thrown in the switch.
			try {
				if (fos != null)
					fos.close();
			} catch (IOException e) {}
			
			try {
				if (pemw != null)
					pemw.close();
			} catch (IOException e) {}
		}
		// Every case that completes sets success, so the method returns true or throws.
		return success;
	}	

	/**
	 * Creates a Certificate Signing Request (CSR) - Certificate Request.
	 * @param privateKey the private key from a key pair
	 * @param cert  X509 Certificate for the public key from the key pair
	 * @param signatureAlgorithm signature algorithm to be used
	 * @param passwd challenge password (optional)
	 * @param csrType The format of the request to be created - For SPKAC type challenge password is required
	 * @param outputFilePath path to the file where the CSR will be saved
	 * @return if the CSR was created return true ; otherwise return false.
	 * @throws InvalidKeyException if If the key is corrupted or the used algorithm is different
	 * @throws NoSuchAlgorithmException if the algorithm required to create the CSR is not found
	 * @throws NoSuchProviderException if the JCA provider that provides the algorithm for creating the CSR cannot be found
	 * @throws SignatureException if the signature of the CSR could not be created
	 * @throws CertificateVerificationException if the result CSR signature is not valid
	 * @throws IOException if the CSR cannot be written to the output stream
	 * @throws InvalidKeySpecException if When the specified key specification is inappropriate for the key factory to generate a private key
	 * @throws CertificateEncodingException if the subject distinguished name is null
	 * @throws MissingParameterException if parameters privateKey, signatureAlgorithm or outputFilePath are missing
	 */
	public static boolean writeCsr( 
		PrivateKey privateKey, 
		X509Certificate cert, 
		SignatureAlgorithm signatureAlgorithm, 
		String passwd,
		CsrType csrType,
		String outputFilePath)
	throws  MissingParameterException, 
			InvalidKeyException, 
			NoSuchAlgorithmException,
			NoSuchProviderException, 
			SignatureException, 
			CertificateVerificationException, 
			IOException,
			InvalidKeySpecException, 
			CertificateEncodingException {
	
		PKCS10CertificationRequest csrPKCS10 = null;
		NetscapeCertRequest csrSPKAC = null;
		
		if (privateKey == null)
			throw new MissingParameterException("privateKey parameter is required.");

		if (signatureAlgorithm == null)
			throw new MissingParameterException("signatureAlgorithm parameter is required.");

		// Done before the cert check, so an unknown algorithm fails before the other parameters
		// are looked at.
		ASN1ObjectIdentifier identifier = SignatureOids.getOid(signatureAlgorithm);

		if (cert == null)
			throw new MissingParameterException("certificate parameter is required.");
		
		if (outputFilePath == null || outputFilePath.length() == 0)
			throw new MissingParameterException("outputFilePath parameter is required.");

		/* Retrieve the public key  */
		PublicKey pk = cert.getPublicKey();
		
		switch (csrType) {
			case PKCS10:
				
				// Retrieve the subject distinguished name
				X509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);
				X500Name certX500Name = certHolder.getSubject();
				if (certX500Name == null)
					throw new CertificateEncodingException("Certificate subject can not be obtained.");
				
				// The subject goes in as its DER encoding, so the request names the same subject
				// as the certificate.
				byte[] certx500NameRawBytes = certX500Name.toASN1Object().getDEREncoded();
				if (certx500NameRawBytes == null)
					throw new CertificateEncodingException("Certificate subject can not be obtained.");
				
		    	X500Principal subjectName = new X500Principal(certx500NameRawBytes);
		    	
		    	DERSet attributes = null;
		    	// An empty or null password adds no attributes. Otherwise the attribute is SET {
		    	// SEQUENCE { challengePassword OID, SET { UTF8String password } } }.
		    	if (passwd != null && passwd.length() > 0) {
			    	ASN1EncodableVector aVector =  new ASN1EncodableVector();
			    	aVector.add(PKCSObjectIdentifiers.pkcs_9_at_challengePassword); 
		
			    	ASN1EncodableVector v = new ASN1EncodableVector();
			    	v.add(new DERUTF8String(passwd));
		
			    	aVector.add(new DERSet(v)); 
		
			    	ASN1EncodableVector vsub = new ASN1EncodableVector();
			    	vsub.add(new DERSequence(aVector));
			    	attributes = new DERSet(vsub);
		    	}

				csrPKCS10 = new PKCS10CertificationRequest(
		            identifier.getId(),
		            subjectName,
		            pk,
		            attributes,
		            privateKey);
				// The request is signed with privateKey but holds the certificate's public key, so
				// a key that does not pair with the certificate fails here.
				if (! csrPKCS10.verify())
					throw new CertificateVerificationException(csrVerificationFailedMessage);
				
		        FileWriter fw = new FileWriter(new File(outputFilePath));
				PEMWriter pemw = new PEMWriter(fw);				
				pemw.writeObject(csrPKCS10);
				pemw.close();
				fw.close();
				break;
				
				
			case SPKAC:
				// for SPKAC requires a challengePassword
				
				if (passwd == null || passwd.length() == 0)
					throw new MissingParameterException("challengePassword parameter is required for SPKAC type.");
				
				// Generate the SPKAC request
				AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(identifier);		    	
				// The challenge is signed into the SPKAC structure and checked again just below
				// with the same password.
				csrSPKAC = new NetscapeCertRequest(passwd, sigAlg, pk);
				csrSPKAC.sign(privateKey);			
				if (! csrSPKAC.verify(passwd))
					throw new CertificateVerificationException(csrVerificationFailedMessage);
				
				// Retrieve the subject DN components
				String spkacDER = new String(Base64.encode(csrSPKAC.getDEREncoded()));
				// The certificate subject is written after the SPKAC line, one key=value line per
				// value.
				Map<String, List<String>> subjectComponents = DistinguishedNames.subjectComponents(cert);

				FileWriter fw2 = new FileWriter(new File(outputFilePath));
				BufferedWriter bw = new BufferedWriter(fw2);
				
				//beginning with the signed spkac
				bw.write("SPKAC=" + spkacDER);
				// The SPKAC line always comes first, followed by the subject components.
				bw.newLine();

				String shortName = null;
				List<String> components = null;
				// Lines follow the iteration order of the map that DistinguishedNames returns.
				// Types with an empty or null list are skipped.
				for (Map.Entry<String, List<String>> e : subjectComponents.entrySet()) {
					shortName = e.getKey();
					components = e.getValue();
						
					if (components != null && components.size() > 0) {
						// Repeated types get an index prefix: two OU values "A" and "B" give
						// "0.OU=A" and "1.OU=B", while a single value gives "OU=A".
						if (components.size() > 1) {
							for (int i = 0; i < components.size(); i++) {
								bw.write(i + "." + shortName + "=" + components.get(i));
								bw.newLine();
							}
						} else {
							bw.write(shortName + "=" + components.get(0));
							bw.newLine();
						}
					}					
				}
				bw.close();
				fw2.close();
				break;

			default:
				// Reached only by a CsrType constant without a case here.
				return false;
		}//switch
		
		return true;
	}


	/**
	 * Verifies whether a certificate is currently valid.
	 * A certificate is valid if the current date (date at invocation time) is inclusively within 
	 * the certificate validity period (between notBefore and notAfter).
	 * @param cert certificate to be verified
	 * @return true if the certificate is valid ; false otherwise
	 * @throws InvalidCertificateException if a X509 certificate is not supported 
	*/
	public static boolean isCurrentlyValid(Certificate cert)
	throws InvalidCertificateException  {

		// Only expiry and not-yet-valid map to false; a non-X.509 certificate still throws.
		Date currentDate = new Date(System.currentTimeMillis());
		try {
			return isValidAt(cert, currentDate);
		} catch (CertificateExpiredException ce) {
			return false;			
		} catch (CertificateNotYetValidException cyv) {
			return false;			
		}
	}


	/**
	 * Verifies whether a certificate is valid at a certain date.
	 * A certificate is valid if the date is inclusively within 
	 * the certificate validity period (between notBefore and notAfter).
	 * @param cert certificate to be verified
	 * @param date the date at which the validity of the certificate will be checked
	 * @return true if the certificate is valid at the provided date
	 * @throws CertificateExpiredException if the certificate is expired at the provided date
	 * @throws CertificateNotYetValidException if the certificate is not yet valid at the provided date
	 * @throws InvalidCertificateException if a X509 certificate is not supported
	*/	
	public static boolean isValidAt(Certificate cert, Date date)
	throws CertificateExpiredException, CertificateNotYetValidException, InvalidCertificateException {

		// checkValidity throws instead of returning false, so reaching the return means the date
		// is within both bounds, inclusive.
		if (cert instanceof X509Certificate) {
			((X509Certificate)cert).checkValidity(date);
			// no exception thrown?
			return true;
		} else {
			throw new InvalidCertificateException(unsupportedCertTypeMessage + cert.getType());
		}
	}

	/**
	 * Verifies whether a certificate will no longer be valid after a specified number of days, starting with the current date.
	 * @param cert
	 * @param numberOfDays
	 * @return true if the certificate will not be valid after a number of days from now ; otherwise false.
	 */
	public static boolean isExpiringWithin(Certificate cert, int numberOfDays) {
		
		boolean result = false;
		Calendar calendar = Calendar.getInstance();
		
		// The check is made at now plus the given number of calendar days, in the default time
		// zone. For example, 30 days with a notAfter 10 days away gives true, and a negative
		// number looks back.
		calendar.add(Calendar.DATE, numberOfDays);

		try {
			// Any exception leaves result false, so a not-yet-valid or non-X.509 certificate also
			// counts as expiring.
			result = isValidAt(cert, calendar.getTime());
		} catch (CertificateExpiredException e) {
		} catch (CertificateNotYetValidException e) {
		} catch (InvalidCertificateException e) {
		}

		return ! result;
	}

	/**
	 * Creates an X509 certificate by extending its validity period.
	 * Each available provider is tried until one of them succeeds.
	 * @param privateKey the private key of the original certificate
	 * @param cert original X509 certificate 
	 * @param extendUntilDate date for the new validity (notAfter)
	 * @param version the version of the certificate to be created
	 * @return a certificate with the same properties and extensions but new validity.
	 * @throws MissingParameterException if parameters are not provided.
	 * @throws InvalidDateException if the provided date is not after the expiration date of the certificate.
	 * @throws OperatorCreationException if the content signer or verifier cannot be created
	 * @throws CertificateEncodingException  if cannot retrieve certificate DER encoded value
	 * @throws CertificateVerificationException if the signature of the certificate is not valid
	 * @throws InvalidCertificateException if a X509 certificate is not supported
	 * @throws CertException if the signature of the certificate cannot be checked
	 * @throws SignatureMismatchException if no provider could create the certificate with the original signature algorithm
	 */
	public static X509Certificate extendValidity(
		PrivateKey privateKey, 
		X509Certificate cert, 
		Date extendUntilDate,
		CertVersion version) 
	throws 	OperatorCreationException, 
			CertificateException, 
			MissingParameterException,
			InvalidDateException, 
			CertException, 
			CertificateVerificationException,
			InvalidCertificateException,
			SignatureMismatchException {
	
		boolean success = false;
		X509Certificate newCert = null;
		// Providers are tried in Provider2.values() order, and the first usable result is kept.
		for (Provider2 p : Provider2.values()) {
			String provider = p.toString();
			try {
				newCert = extendValidityWithProvider(privateKey,
						cert,
						extendUntilDate,
						version,
						provider);
				success = true;
				// A result whose signature algorithm name or OID differs from the original is
				// rejected, and the next provider is tried.
				if ((! newCert.getSigAlgName().equals(cert.getSigAlgName())) ||
					(! newCert.getSigAlgOID().equals(cert.getSigAlgOID()))) 
					throw new SignatureMismatchException("Signature algorithm name mismatch");
				
			} catch (Exception e) {
				// Parameter, date, certificate and verification errors are rethrown at once, since
				// another provider would not change them. A missing provider or algorithm moves on
				// to the next provider. Any other exception is dropped, and the loop also moves
				// on.
				success = false;
				if (e instanceof MissingParameterException) {
					throw (MissingParameterException)e;
					
				} else if (e instanceof InvalidDateException) {
					throw (InvalidDateException)e;
					
				} else if (e instanceof InvalidCertificateException) {
					throw (InvalidCertificateException)e;
					
				} else if (e instanceof CertificateException) {
					throw (CertificateException)e;
					
				} else if (e instanceof CertException) {
					throw (CertException)e;
					
				} else if (e instanceof CertificateVerificationException) {
					throw (CertificateVerificationException)e;
					
				} else if (e instanceof OperatorCreationException) {
					if (e.getCause() instanceof NoSuchProviderException) {
						continue;
					} else if (e.getCause() instanceof NoSuchAlgorithmException) {
						continue;
					}
					throw (OperatorCreationException)e ;
				} else if (e instanceof SignatureMismatchException) {
					continue;
				}				
			} //catch
			
			// Stops at the first provider whose certificate passed the algorithm check.
			if (success)
				break;
				
		} //for
		
		// Reached when every provider failed with a skipped error, or when there are no providers.
		if (! success)
			throw new SignatureMismatchException ("The validity of the certificate could not be extended."
					+ " The available providers do not support parts of this operation, or the providers are not set.");
		
		return newCert;
	}
	
	/**
	 * Creates an X509 certificate by extending its validity period with a specific provider.
	 * @param privateKey the private key of the original certificate
	 * @param cert original X509 certificate 
	 * @param extendUntilDate date for the new validity (notAfter)
	 * @param version the version of the certificate to be created
	 * @param provider JCE provider for underlying crypto algorithms
	 * @return a certificate with the same properties and extensions but new validity.
	 * @throws MissingParameterException if parameters are not provided.
	 * @throws InvalidDateException if the provided date is not after the expiration date of the certificate.
	 * @throws OperatorCreationException if the content signer or verifier cannot be created
	 * @throws CertificateEncodingException  if cannot retrieve certificate DER encoded value
	 * @throws CertificateVerificationException if the signature of the certificate is not valid
	 * @throws InvalidCertificateException if the certificate version is not supported
	 * @throws CertException if the signature of the certificate cannot be checked
	 */
	private static X509Certificate extendValidityWithProvider(
		PrivateKey privateKey, 
		X509Certificate cert, 
		Date extendUntilDate, 
		CertVersion version, 
		String provider) 
	throws 	MissingParameterException,
			InvalidDateException, 
			OperatorCreationException, 
			CertificateException, 
			CertException, 
			CertificateVerificationException,
			InvalidCertificateException {

		if (privateKey == null)
			throw new MissingParameterException("privateKey parameter is required.");

		if (cert == null)
			throw new MissingParameterException("certificate parameter is required.");
		
		if (extendUntilDate == null)
			throw new MissingParameterException("extendUntilDate parameter is required");
		
		// Extract signature algorithm name
		String sigAlgoritmName = cert.getSigAlgName();
		
		// Extract X509CertificateHolder from the param certificate
		X509CertificateHolder certHolder = new JcaX509CertificateHolder(cert);

		// Extract values from the original certificate
		X500Name issuer = certHolder.getIssuer();
		// Issuer, subject, serial number and public key are copied, so the new certificate has the
		// same serial as the old one.
		X500Name subject = certHolder.getSubject();
		BigInteger serialNumber = certHolder.getSerialNumber();

		Date startDate = certHolder.getNotBefore();
		// Only notAfter changes; notBefore is kept. A date equal to the current notAfter is
		// rejected, since it must be strictly later.
		Date endDate =  extendUntilDate;
		
		// Check if the extension date is greater than certificate's expiration date
		if (! extendUntilDate.after(cert.getNotAfter()))
			throw new InvalidDateException("The provided date is not after the expiration date of the certificate.");

		SubjectPublicKeyInfo subjectPublicKeyInfo = certHolder.getSubjectPublicKeyInfo();

		// With provider BC, a bare DSA name (in any case) is replaced by SHA1WithDSA; with other
		// providers the name passes unchanged.
		X509CertificateHolder newCertHolder = null;
		
		/* Check again signature algorithm name */
		if (sigAlgoritmName.toUpperCase().equals("DSA") &&
			provider != null && provider.toUpperCase().equals("BC")) {
			// support SHA1withDSA
			sigAlgoritmName = "SHA1WithDSA";			
		}
		
		// Create the content signer
		ContentSigner sigGen = null;
		// A null or empty provider leaves provider choice to the JCA defaults.
		JcaContentSignerBuilder certGeneratorBuilder = new JcaContentSignerBuilder(sigAlgoritmName);
		if (provider != null && provider.length() > 0)
			certGeneratorBuilder.setProvider(provider);
		sigGen = certGeneratorBuilder.build(privateKey);
		
		// V2 reaches the default branch and is rejected.
		switch (version) {

		// A version 1 certificate carries no extensions, so the original extensions are dropped.
		case V1:
			X509v1CertificateBuilder certV1Builder =  new X509v1CertificateBuilder(
			issuer, serialNumber, startDate, endDate, subject, subjectPublicKeyInfo);
			newCertHolder = certV1Builder.build(sigGen);
			break;

		case V3:
			// Create the builder for v3 certificate
			X509v3CertificateBuilder certV3Builder =  new X509v3CertificateBuilder(
					issuer, serialNumber, startDate, endDate, subject, subjectPublicKeyInfo);
			// Carry over the original extensions
			List<ASN1ObjectIdentifier> extensionOids = certHolder.getExtensionOIDs();
			// Each extension is copied from the original holder with its own critical flag.
			if (extensionOids != null) {
				ASN1ObjectIdentifier oid;
				for (int i = 0; i < extensionOids.size(); i++) {
					oid = extensionOids.get(i);
					certV3Builder.copyAndAddExtension(oid, certHolder.getExtension(oid).isCritical(), certHolder);
				}
			}
			newCertHolder = certV3Builder.build(sigGen);
			break;
		
		default:
			throw new InvalidCertificateException("The certificate version is not supported.");
		}
		
		// Verify the validity of the signature of the new certificate
		JcaContentVerifierProviderBuilder verifyBuilder = new JcaContentVerifierProviderBuilder();

		if (provider != null && provider.length() > 0)
			verifyBuilder.setProvider(provider);
		// The check uses the certificate's own public key, so privateKey must be the certificate's
		// subject key.
		if (! newCertHolder.isSignatureValid(verifyBuilder.build(cert.getPublicKey())))
			throw new CertificateVerificationException(invalidSignatureMessage);
		
		// Convert from certificate holder to the X509Certificate
		JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
		// The same provider that signed and verified also builds the returned certificate.
		if (provider != null && provider.length() > 0)
			certConverter.setProvider(provider);
		// If certificate holder has the signature valid then return
		// the associated Java Certificate object
		return certConverter.getCertificate(newCertHolder);
	}
	
	/**
	 * Provides a DER dump of the certificate
	 * @param certificate the X509 certificate to be dumped
	 * @return a dump of the certificate
	 * @throws IOException if the certificate cannot be read
	 * @throws CertificateEncodingException if the certificate cannot be encoded in ASN1 format
	 */
    public static String dumpCertificate(X509Certificate certificate) 
    throws CertificateEncodingException, IOException {
    	
    	ASN1Sequence sequence = null;
    	// The cast holds for any DER certificate, whose outer structure is a SEQUENCE.
    	sequence = (ASN1Sequence) ASN1Sequence.fromByteArray(certificate.getEncoded());
        // true requests the verbose dump, which shows the full content of binary values.
        return ASN1Dump.dumpAsString(sequence, true);
    }    

    /**
     * Obtains the type of the certificate
     * @param cert certificate whose type will be returned
     * @return the type of the certificate
     */
	public static String getCertType(Certificate cert) {
		// A null certificate gives null rather than an exception.
		if (cert == null)
			return null;
		
		return cert.getType();
	}

	/**
	 * Returns the version number specified in this X509 certificate.
	 * @param cert the X509 certificate that will be processed.
	 */
	public static String getVersion2(Certificate cert) throws InvalidCertificateException {
		if (cert instanceof X509Certificate) {
			// X509Certificate numbers versions from 1, so a v3 certificate gives "3".
			return String.valueOf(((X509Certificate)cert).getVersion());
		} else {
			throw new InvalidCertificateException(unsupportedCertTypeMessage + cert.getType());
		}
	}

	/**
	 * Retrieve the serial number of the X509 certificate in decimal or hexadecimal format.
	 * @param cert the X509 certificate that will be processed.
	 * @param hexaSerial true if the serial number is returned in hexadecimal ; false if in decimal format
	 * @return serial number from the certificate
	 */
	public static String getSerialNumber2(Certificate cert, boolean hexaSerial) throws InvalidCertificateException {
		if (cert instanceof X509Certificate) {
			
			BigInteger serial = ((X509Certificate)cert).getSerialNumber();
			String serialString = null;
			// Same format as findCertificateBySerial expects, so the string can be passed back to
			// it.
			if (hexaSerial)
				serialString = "0x" + SerialNumberFormatter.format(serial);
			else
				serialString = String.valueOf(((X509Certificate)cert).getSerialNumber());
			return serialString;
			
		} else {
			throw new InvalidCertificateException(unsupportedCertTypeMessage + cert.getType());
		}
	}

	/**
	 * Retrieve the date from which validity of the certificate begins
	 * @param cert the X509 certificate that will be processed
	 * @param dateFormat the format of the generated date string
	 * @return the formatted date, or null if the certificate is null
	 * @throws InvalidCertificateException if a X509 certificate is not supported
	 */
	public static String getNotBeforeFormatted(Certificate cert, String dateFormat) 
	throws InvalidCertificateException {
		X509Certificate x509;
		
		if (cert != null) {
			x509 = null;
			if (cert instanceof X509Certificate) {
				x509 = (X509Certificate)cert;
			} else {
				throw new InvalidCertificateException(unsupportedCertTypeMessage + cert.getType());
			}
			return ro.soldetix.certs.CertificateUtils.formatDate(x509.getNotBefore(), dateFormat);
		} else {
			return null;
		}
	}

	/**
	 * Retrieve the date after which certificate is not valid
	 * @param cert the X509 certificate that will be processed
	 * @param dateFormat the format of the generated date string
	 * @return the formatted date, or null if the certificate is null
	 * @throws InvalidCertificateException if a X509 certificate is not supported
	 */
	public static String getNotAfterFormatted(Certificate cert, String dateFormat) 
	throws InvalidCertificateException {

		if (cert != null) {
			X509Certificate x509 = null;			
			if (cert instanceof X509Certificate) {
				x509 = (X509Certificate)cert;
			} else {
				throw new InvalidCertificateException(unsupportedCertTypeMessage + cert.getType());
			}
			return ro.soldetix.certs.CertificateUtils.formatDate(x509.getNotAfter(), dateFormat);
		} else {
			return null;
		}
	}
	
	/**
	 * Retrieve the human readable name of the signature algorithm used by the issuer to sign the certificate.
	 * @param cert the X509 certificate that will be processed
	 * @return the signature algorithm name
	 * @throws InvalidCertificateException if a X509 certificate is not supported
	 */
	public static String getSigAlgName2(Certificate cert)
	throws InvalidCertificateException {
		if (cert instanceof X509Certificate) {
			return ((X509Certificate)cert).getSigAlgName();
		} else {
			throw new InvalidCertificateException(unsupportedCertTypeMessage + cert.getType());
		}
	}	
	
	/**
	 * Calculates the MD5 fingerprint of the DER encoding of a certificate.
	 * @param cert the X509 certificate that will be processed. Must be DER encoded
	 * @return the MD5 fingerprint of the certificate
	 * @throws CertificateEncodingException if the certificate cannot be DER-encoded.
	 */
	public static String getMd5Fingerprint(Certificate cert) 
	throws CertificateEncodingException {
		String md5Fp = null;
		try {
			// An unavailable digest yields null instead of an exception.
			md5Fp = getFingerprint(cert, DigestAlgorithm.MD5);
		} catch (NoSuchAlgorithmException e){}
		return md5Fp;
	}

	/**
	 * Calculates the SHA-1 fingerprint of the DER encoding of a certificate.
	 * @param cert the X509 certificate that will be processed, must be DER encoded
	 * @return the SHA-1 fingerprint of the certificate
	 * @throws CertificateEncodingException if the certificate cannot be DER-encoded.
	 */	
	public static String getSha1Fingerprint(Certificate cert) 
	throws CertificateEncodingException {
		String sha1Fp = null;
		try {
			sha1Fp = getFingerprint(cert, DigestAlgorithm.SHA1);
		} catch (NoSuchAlgorithmException e){}
		return sha1Fp;
	}

	/**
	 * Computes the fingerprint of an X509 certificate.
	 * The fingerprint is a secure hash of the DER encoding of the certificate.
	 * @param cert the certificate to compute the fingerprint for
	 * @param algorithm algorithm to be used in computing the fingerprint
	 * @return the hash of the DER encoding of the certificate, in hex string format.
	 * @throws CertificateEncodingException if the X509 certificate cannot be DER encoded
	 * @throws NoSuchAlgorithmException if the digest algorithm is not provided by the current security provider
	 */	
	private static String getFingerprint(Certificate cert, DigestAlgorithm algorithm) 
	throws CertificateEncodingException, NoSuchAlgorithmException {
		
		byte[] der = cert.getEncoded();
		byte[] fingerprint = Fingerprints.digest(der, algorithm);
		String fp = Fingerprints.fingerprint(fingerprint, ":" , 2);
		return fp;
	}

	/**
	 * Generates a PEM string representation of a X509Certificate object.
	 * @param x509 the certificate object
	 * @return the PEM string that represents that certificate.
	 * @throws IOException if a certificate encoding error occurs
	 */	
	public static String toPem(X509Certificate x509) 
	throws IOException {
		
		if (x509 == null)
			return null;
		
		StringWriter sw = new StringWriter();
		PEMWriter pem = new PEMWriter(sw);
		pem.writeObject(x509);
		// PEMWriter buffers its output, so it is flushed before the buffer is read.
		pem.flush();
		String result = sw.getBuffer().toString();
		pem.close();
		return result;
	}
	
	/**
	 * Returns the CRL distribution point values of a certificate.
	 * @param cert the X509 certificate to be processed
	 * @return list of values to access certificate revocation lists
	 * @throws CertificateEncodingException if the x509 certificate cannot be DER encoded
	 */
	public static List<ExtensionValue> getCrlUrls(X509Certificate cert)
	throws CertificateEncodingException {
		return CrlUtils.extractExtensions(cert);
	}

	/**
	 * Creates a self-signed certificate.
	 * Will not add extensions.
	 * @param keyPair asymmetric key pair, which includes both private and public keys to be used by the certificate
	 * @param certParameters describes the parameters to be used for the certificate
	 * @param signatureAlgorithm signature algorithm to be used in signing the certificate
	 * @param providerName JCA provider
	 * @return the self-signed certificate
	 * @throws MissingParameterException if needed parameters are not specified, such as keyPair, certParameters or signatureAlgorithm
	 * @throws InvalidDateException if the specified expiration date is not after the start date
	 * @throws OperatorCreationException if the content signer or verifier cannot be created
	 * @throws CertException if the signature of the certificate cannot be checked
	 * @throws CertificateVerificationException if the signature of the certificate is not valid
	 * @throws CertificateCreationException if the certificate could not be created
	 * @throws NoSuchProviderException if the JCA provider cannot be found
	 */
	public static X509Certificate createSelfSigned(
			KeyPair keyPair, 
			CertParameters certParameters,
			AlgorithmSpec signatureAlgorithm,
			String providerName) 
	throws MissingParameterException, 
	InvalidDateException, 
	OperatorCreationException, 
	CertException, 
	CertificateVerificationException, 
	CertificateException, 
	CertificateCreationException,
	NoSuchProviderException {
				
		X509CertificateHolder x509CertHolder = null;
		
		if (keyPair == null)
			throw new MissingParameterException("keyPair parameter required.");

		if (certParameters == null)
			throw new MissingParameterException("certParameters parameter required.");
		
		if (signatureAlgorithm == null)
			throw new MissingParameterException("signatureAlgorithm parameter required.");
		
		// A null notBefore means the certificate starts now.
		Date startDate = certParameters.getNotBefore();
		if (startDate == null)
			startDate = new Date(System.currentTimeMillis());

		Date endDate = certParameters.getNotAfter();
		// notAfter must be strictly after the start date; an equal date is rejected.
		if (! endDate.after(startDate))
			throw new InvalidDateException("The provided expiration date is not greater than the start date "
					+ "which means that the certificate will be already expired.");

		BigInteger certSerialNumber = certParameters.getSerialNumber();
		// Without a given serial, a random prime of serialNumberBits bits is used, so two calls
		// give different serials.
		if (certSerialNumber == null)
			certSerialNumber = ro.soldetix.certs.CertificateUtils.randomPrime(serialNumberBits);
		
		PrivateKey privateKey = keyPair.getPrivate();
		PublicKey publicKey = keyPair.getPublic();
		ContentSigner sigGen = null;
		
		// The AlgorithmSpec text is used directly as the JCA signature algorithm name.
		JcaContentSignerBuilder certGeneratorBuilder = new JcaContentSignerBuilder(signatureAlgorithm.toString());
		if (providerName != null && providerName.length() > 0)
			certGeneratorBuilder.setProvider(providerName);
		
		sigGen = certGeneratorBuilder.build(privateKey);
		
		CertParameters.CertParamVersion version = certParameters.getVersion();
		switch (version) {
			case V1:
				// The subject DN is also the issuer, which makes the certificate self-signed.
				JcaX509v1CertificateBuilder certV1Builder = 
						new JcaX509v1CertificateBuilder(
								certParameters.getSubjectDn(), 
								certSerialNumber,
								startDate, 
								endDate, 
								certParameters.getSubjectDn(),
								publicKey);
				x509CertHolder = certV1Builder.build(sigGen);
				break;

			case V3:
				// Built without extensions, as the method documentation says.
				JcaX509v3CertificateBuilder certV3Builder = new JcaX509v3CertificateBuilder(
								certParameters.getSubjectDn(), 
								certSerialNumber, 
								startDate, 
								endDate, 
								certParameters.getSubjectDn(),
								publicKey);
				x509CertHolder = certV3Builder.build(sigGen);
				break;
				
			// Any other CertParamVersion is rejected.
			default:
				throw new CertificateCreationException("Failed to create the certificate. The certificate type is not supported.");
		}
		
        if (x509CertHolder == null)
        	throw new CertificateCreationException("Failed to create the certificate.");

        JcaContentVerifierProviderBuilder verifyBuilder = new JcaContentVerifierProviderBuilder();
        
		if (providerName != null && providerName.length() > 0)
			verifyBuilder.setProvider(providerName);
		// Verifying with the pair's public key catches a key pair whose halves do not match.
		if (! x509CertHolder.isSignatureValid(verifyBuilder.build(publicKey)))
			throw new CertificateVerificationException(invalidSignatureMessage);
		
		JcaX509CertificateConverter certConverter = new JcaX509CertificateConverter();
		if (providerName != null && providerName.length() > 0)
			certConverter.setProvider(providerName);
		
		X509Certificate x509Cert = certConverter.getCertificate(x509CertHolder);
		if (x509Cert == null)
			throw new CertificateCreationException("Failed to create the certificate.");
		
		return x509Cert;
	}

	/**
	 * Retrieves CRLs for a certificate from its distribution points and determines if the certificate is revoked.
	 * @param x509Cert X509 certificate 
	 * @return the revocation status
	 * @throws IOException if there was an error accessing at least one distribution point
	 * @throws MissingParameterException if x509Cert is null
	 */
	public static RevocationStatus checkRevocation(X509Certificate x509Cert)
	throws CertificateException, 
	IOException, 
	MissingParameterException {
		
		if (x509Cert == null)
			throw new MissingParameterException("certificate parameter required.");
		
		return checkRevocationOnline(x509Cert, ro.soldetix.certs.CertificateUtils.getCrlDistributionUrls(x509Cert));
	}

	/**
	 * Retrieves CRLs for a certificate from distribution points, via LDAP or HTTP(S) ; 
	 * determines if the certificate is revoked.
	 * @param x509Cert X509 certificate 
	 * @param crlDistributionPoints URLs of the CRL distribution points
	 * @return the revocation status
	 * @throws IOException if there was an error accessing at least one distribution point
	 * @throws MissingParameterException if x509Cert is null
	 */	
	public static RevocationStatus checkRevocationOnline(X509Certificate x509Cert, List<String> crlDistributionPoints)
	throws CertificateException, 
	IOException, 
	MissingParameterException {

		if (x509Cert == null)
			throw new MissingParameterException("certificate parameter required.");
		
		// The first CRL that lists the certificate returns REVOKED at once. Otherwise any access
		// error throws, even if another point answered. Next, any decode error gives
		// INVALID_REVOCATION_INFO. Failing those, the result is NOT_REVOKED if a CRL was read, or
		// NO_REVOCATION_INFO_FOUND.
		RevocationStatus revocationStatus = RevocationStatus.NO_REVOCATION_INFO_FOUND;
		if (crlDistributionPoints == null || crlDistributionPoints.isEmpty())
			return revocationStatus;
		
		InitialDirContext ictx = null;
		CertificateFactory factY509 = CertificateFactory.getInstance("X.509");
		X509CRL crl = null;
		DataInputStream dis = null;
		boolean ioError = false;
		boolean crlDecErr = false;
		InputStream inputStream = null;
		
		String protocol = null;
		for (String crlDistributionPoint : crlDistributionPoints) {
			protocol = ro.soldetix.certs.CertificateUtils.extractScheme(crlDistributionPoint);			
			// A point with no recognisable scheme counts as an access error.
			if (protocol == null){
				ioError = true;
				continue;
			}
			
			if (protocol.equalsIgnoreCase("ldap")) {
				Hashtable<String, String> env = new Hashtable<String, String>();
				// The LDAP point is read with an anonymous bind, and the attributes come from the
				// entry that the URL names.
				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
				env.put(Context.PROVIDER_URL, crlDistributionPoint);
				env.put(Context.SECURITY_AUTHENTICATION, "none");
				try {
					ictx = new InitialDirContext( env );
					Attributes attrs = ictx.getAttributes( "" );
					Attribute certRevoList = attrs.get( "certificateRevocationList;binary" );
					// An entry without a CRL attribute, or with an empty one, is skipped and not
					// counted as an error.
					if (certRevoList == null)
						continue;

					byte[] certRevoListBytes = (byte[])certRevoList.get();
					if (certRevoListBytes == null || certRevoListBytes.length == 0)
						continue;
					
					inputStream = new ByteArrayInputStream(certRevoListBytes);
					
					crl = (X509CRL) factY509.generateCRL(inputStream);
					if (crl.isRevoked(x509Cert)) {
						revocationStatus = RevocationStatus.REVOKED;
						return revocationStatus;
					} else {
						revocationStatus = RevocationStatus.NOT_REVOKED;						
					}
					
				} catch(CRLException ce) {
					crlDecErr = true;					
				} catch (NamingException ne) { 
					ioError = true;					
				} finally {
					if (inputStream != null)
						inputStream.close();
				}
								
			} else  {
				//http or https
				try {
					// Every scheme other than ldap goes through URL. A scheme URL cannot open
					// fails with an IOException and counts as an access error.
					URLConnection connection = new URL(crlDistributionPoint).openConnection();
					connection.setDoInput(true);
					// Caching is turned off so a cached copy of the CRL is not reused.
					connection.setUseCaches(false);			
					dis = new DataInputStream(connection.getInputStream());
					crl = (X509CRL) factY509.generateCRL(dis);
					if (crl.isRevoked(x509Cert)) {
						revocationStatus = RevocationStatus.REVOKED;
						return revocationStatus;
					} else {
						revocationStatus = RevocationStatus.NOT_REVOKED;
					}
				} catch (CRLException ce) {
					crlDecErr = true;
				} catch (IOException e) {					
					ioError = true;
					
				} finally {
					if (dis != null)
						dis.close();
				}
			} //if protocol
		} //for
		
		// An access error on any point wins over NOT_REVOKED from another point.
		if (ioError)
			throw new IOException("unable to access CRL resource." );

		if (crlDecErr)
			revocationStatus = RevocationStatus.INVALID_REVOCATION_INFO;
		
		return revocationStatus;
	}
	
	
	/**
	 * Retrieves CRLs for a certificate from a file ; 
	 * determines if the certificate is revoked.
	 * @param x509Cert X509 certificate 
	 * @param crlRevocationListFile the revocation list file 
	 * @return the revocation status
	 * @throws IOException if the revocation list file cannot be read
	 * @throws MissingParameterException if x509Cert or crlRevocationListFile is null
	 */
	public static RevocationStatus checkRevocationFile(X509Certificate x509Cert, File crlRevocationListFile)
	throws CertificateException, 
	IOException, 
	MissingParameterException {
		
		if (x509Cert == null)
			throw new MissingParameterException("certificate parameter required.");
		
		if (crlRevocationListFile == null)
			throw new MissingParameterException("crlRevocationListFile parameter required.");
		
		RevocationStatus revocationStatus = RevocationStatus.NO_REVOCATION_INFO_FOUND;
		CertificateFactory factY509 = CertificateFactory.getInstance("X.509");
		X509CRL crl = null;
		InputStream inputStream = null;
		
		try {
			inputStream = new FileInputStream(crlRevocationListFile);			
			// Only the first CRL in the file is read. This method never returns
			// NO_REVOCATION_INFO_FOUND: it reaches a status or throws, and a missing file throws
			// FileNotFoundException.
			crl = (X509CRL) factY509.generateCRL(inputStream);
			if (crl.isRevoked(x509Cert)) 
				revocationStatus = RevocationStatus.REVOKED;
			else 
				revocationStatus = RevocationStatus.NOT_REVOKED;
			 
		} catch(CRLException ce) {
			revocationStatus = RevocationStatus.INVALID_REVOCATION_INFO;
						
		} finally {
			if (inputStream != null)
				inputStream.close();
		}
		
		return revocationStatus;
	}
		
}//class
