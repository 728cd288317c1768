package ro.soldetix.csr;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v1CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.netscape.NetscapeCertRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestHolder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.certificates.CertificateRequestContext;
import ro.soldetix.certificates.CertParameters;
import ro.soldetix.certificates.CertParameters.CertParamVersion;
import ro.soldetix.crypto.certificates.CertificateUtils.CertificateFormat;
import ro.soldetix.crypto.certificates.CertificateUtils.CsrType;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.security.cert.error.CertIssuerException;
import ro.soldetix.security.cert.error.CertTypeException;
import ro.soldetix.security.cert.error.CertificateCreationException;
import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.cert.error.InvalidDateException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.certrequest.CertRequestInfo;
import ro.soldetix.certrequest.NetscapeRequestReader;
import ro.soldetix.signing.error.JarSigningException;
import ro.soldetix.signing.error.ManifestIOException;
import ro.soldetix.signing.error.SignatureGenerationException;
import ro.soldetix.signing.error.SigningConfigurationException;

public class CsrProcessor {

	private static final Logger logger = Logger.getLogger(CsrProcessor.class.getName());
	
	/**
	 * Default serial number's length.
	 */
	public static final int DEFAULT_SERIAL_NUMBER_BITS = 160;

	
	/**
	 * Default (protected) constructor.
	 */
	protected CsrProcessor() {
	}


	/**
	 * Parses the input file and tries to build a {@link CertRequestInfo} object from its information.
	 * 
	 * @param input - the given PEM or SPKAC CSR from which we want to extract useful information
	 * @return {@link CertRequestInfo} - structure containing the information given in the file
	 * @throws ManifestIOException
	 * @throws IOException
	 */
	public static CertRequestInfo parseCsr(File input)
		throws ManifestIOException,
			   IOException {

		CertRequestInfo certRequest = null;

		if (input == null) {
			throw new ManifestIOException("input file can not be null!");
		}

		// Each CSR type is tried in enum order and the first one that parses wins; failures are
		// swallowed so the next type can be tried.
		for (CsrType csrType : CsrType.values()) {

			try {

				certRequest = parseCsrOfType(input, csrType);
				break;
			} catch (ManifestIOException ex) {
			} catch (IOException ex) {
			} catch (Exception ex) {
				// Only unexpected exceptions are logged; ordinary parse failures of a wrong type
				// stay silent.
				logger.log(Level.INFO, ex.getMessage(), ex);
			}
		}

		// Reached when no type parsed the file, so the last failure's detail is lost.
		if (certRequest == null) {
			throw new ManifestIOException("Invalid CSR type!");
		}

		return certRequest;
	}


	/**
	 * Parses the input file and tries to build a {@link CertRequestInfo} object from its information.
	 * 
	 * @param input - the given PEM or SPKAC CSR from which we want to extract useful information
	 * @param csrType - the CSR type
	 * @return {@link CertRequestInfo} - structure containing the information given in the file
	 * @throws IOException
	 * @throws ManifestIOException
	 */
	public static CertRequestInfo parseCsrOfType(File input,
												 CsrType csrType) 
		throws IOException,
			   ManifestIOException {

		CertRequestInfo certRequest = null;

		if (input == null) {
			throw new ManifestIOException("input file can not be null!");
		}
		if (csrType == null) {
			throw new ManifestIOException("CSR type can not be null!");
		}

		try {

			switch (csrType) {

			case PKCS10:
				certRequest = parsePemCsr(input);
				break;

			case SPKAC:
				certRequest = parseSpkacCsr(input);
				break;

			default:
				// Unknown types become SignatureException so they are rewrapped below as
				// ManifestIOException.
				throw new SignatureException("Invalid CSR type!");
			}

			return certRequest;
		} catch (SigningConfigurationException ex) {
			// Only the inner cause is kept, not the caught exception itself, so its stack is
			// dropped.
			throw new ManifestIOException(ex.getMessage(), ex.getCause());
		} catch (SignatureException ex) {
			throw new ManifestIOException(ex.getMessage(), ex.getCause());
		} catch (SignatureGenerationException ex) {
			throw new ManifestIOException(ex.getMessage(), ex.getCause());
		} catch (IOException ex) {
			// I/O errors pass through unwrapped so parseCsr can tell them apart from format
			// errors.
			throw ex;
		} catch (Exception ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
			throw new ManifestIOException(ex.getMessage(), ex.getCause());
		}
	}


	/**
	 * Creates the ca reply chain of certificates
	 * 
	 * @param privateKey - the private key associated with the issuer's public key
	 * @param caReplyCertParameters - the certificate parameters used for the certificate issuing
	 * @param digAlg - algorithm to use for signing
	 * @param provider - name of the JCE provider to use (can be <B>null</B>)
	 * @return <b>X509Certificate[]</b> - the freshly issued certificate chain
	 * @throws InvalidCertificateException
	 * @throws InvalidDateException
	 * @throws JarSigningException
	 */
	public static X509Certificate[] createCaReplyChain(PrivateKey privateKey,
													   CertificateRequestContext caReplyCertParameters,
													   AlgorithmSpec digAlg,
													   String provider) 
		throws InvalidCertificateException,
			   InvalidDateException,
			   JarSigningException {

		try {
			// The new certificate is built and signed first, then added to the CA chain from the
			// reply parameters.
			return CertificateUtils
										.addCertificateToChain(caReplyCertParameters.getCaCertChain(),
															   createSignedCertificate(privateKey,
																					   caReplyCertParameters,
																					   digAlg,
																					   provider),
															   provider);
		} catch (CertificateException ex) {
			// Every checked failure is reported as JarSigningException, keeping only the inner
			// cause.
			throw new JarSigningException(ex.getMessage(), ex.getCause());
		} catch (OperatorCreationException ex) {
			throw new JarSigningException(ex.getMessage(), ex.getCause());
		} catch (MissingParameterException ex) {
			throw new JarSigningException(ex.getMessage(), ex.getCause());
		} catch (CertificateCreationException ex) {
			throw new JarSigningException(ex.getMessage(), ex.getCause());
		} catch (CertIssuerException ex) {
			throw new JarSigningException(ex.getMessage(), ex.getCause());
		}
	}


	/**
	 * Creates a certificate for the entity specified in the input request, signed with the given
	 * private key.
	 *
	 * @param privateKey - the private key used for certificate signing
	 * @param caReplyCertParameters - the certificate parameters used for the certificate issuing
	 * @param digAlg - algorithm to use for signing
	 * @param provider - name of the JCE provider to use (can be <B>null</B>)
	 * @return <b>X509Certificate</b> - the freshly issued certificate
	 * @throws CertificateCreationException
	 * @throws InvalidCertificateException
	 * @throws OperatorCreationException
	 * @throws MissingParameterException
	 * @throws JarSigningException
	 * @throws InvalidDateException
	 */
	private static X509Certificate createSignedCertificate(PrivateKey privateKey,
														   CertificateRequestContext caReplyCertParameters,
														   AlgorithmSpec digAlg,
														   String provider)
		throws InvalidCertificateException,
			   MissingParameterException,
			   InvalidDateException,
			   OperatorCreationException,
			   CertificateCreationException,
			   JarSigningException {

		if (privateKey == null) {
			throw new MissingParameterException("privateKey parameter required.");
		}
		if (caReplyCertParameters == null) {
			throw new MissingParameterException("caReplyCertParameters parameter required.");
		}
		if (digAlg == null) {
			throw new MissingParameterException("signatureAlgorithm parameter required.");
		}

		ContentSigner sigGen;

		// The certificate's fields come from the reply's parameters, while the CA certificate is
		// used only to check the signature.
		CertParameters certParameters = caReplyCertParameters.getCertTemplate();
		X509Certificate caCertificate = caReplyCertParameters.getCaCertificate();

		Date startDate = certParameters.getNotBefore();
		// A missing start date means the certificate is valid from now.
		if (startDate == null) {
			startDate = new Date(System.currentTimeMillis());
		}

		Date endDate = certParameters.getNotAfter();

		// The end date must be strictly after the start; an equal date is rejected. A null end
		// date throws NullPointerException here.
		if (endDate.after(startDate) == false) {
			throw new InvalidDateException("The provided expiration date is not greater "
				+ "than the start date which means that the certificate will be "
				+ "already expired.");
		}

		BigInteger certSerialNumber = certParameters.getSerialNumber();

		// Without a given serial number a random prime of DEFAULT_SERIAL_NUMBER_BITS (160) bits is
		// used.
		if (certSerialNumber == null) {
			certSerialNumber = CertificateUtils.randomPrime(DEFAULT_SERIAL_NUMBER_BITS);
		}

		JcaContentSignerBuilder jcaContentSignerBuilder = new JcaContentSignerBuilder(digAlg.toString());
		// Null or empty provider leaves the builder on its default provider lookup.
		if ((provider != null) && (provider.length() > 0)) {
			jcaContentSignerBuilder.setProvider(provider);
		}

		sigGen = jcaContentSignerBuilder.build(privateKey);

		X509CertificateHolder createdCertificate = null;
		X509Certificate parsedCert = null;

		createdCertificate = buildCertificateHolder(certParameters.getVersion(),
													certSerialNumber,
													startDate,
													endDate,
													certParameters.getSubjectDn(),
													caReplyCertParameters.getSubjectPublicKeyInfo(),
													certParameters.getIssuerDn(),
													sigGen,
													provider);

		// The new certificate is checked against the CA certificate's public key, so a private key
		// that does not match that CA fails here rather than yielding a wrong chain.
		if (CertificateUtils.verifySignature(createdCertificate, caCertificate.getPublicKey(), provider) == false) {
			throw new JarSigningException("Signature not verified!");
		}

		try {
			parsedCert = toX509Certificate(createdCertificate);
		} catch (CertificateException ex) {
			throw new CertificateCreationException(ex.getMessage(), ex.getCause());
		}

		return parsedCert;
	}


	/**
	 * Converts the {@link X509CertificateHolder} to a {@link X509Certificate}.
	 *
	 * @param certificate - the certificate holder we wish to convert
	 * @return {@link X509Certificate} - unwrapped X509 certificate
	 * @throws CertificateException
	 */
	private static X509Certificate toX509Certificate(X509CertificateHolder certificate) 
		throws CertificateException {

		if (certificate == null) {
			return null;
		}

		// Default converter, so the JCA provider lookup follows its defaults.
		return new JcaX509CertificateConverter().getCertificate(certificate);
	}

	
	/**
	 * Builds a signed {@link X509CertificateHolder}.
	 *
	 * @param provider	- name of the JCE provider to use for certificate creation.
	 * @return {@link X509CertificateHolder} - signed X509 certificate holder
	 * @throws InvalidCertificateException
	 * @throws CertificateCreationException
	 */
	private static X509CertificateHolder buildCertificateHolder(CertParamVersion version,
																BigInteger serialNumber,
																Date startDate,
																Date endDate,
																X500Name subject,
																SubjectPublicKeyInfo publicKeyInfo,
																X500Name issuer,
																ContentSigner contentSigner,
																String provider) 
		throws InvalidCertificateException,
			   CertificateCreationException {

		X509CertificateHolder x509CertHolder = null;
		X509v1CertificateBuilder x509v1CertBuild = null;
		X509v3CertificateBuilder x509v3CertBuild = null;

		// Only V1 and V3 are built; the V3 builder adds no extensions here. A null version throws
		// NullPointerException at the switch.
		switch (version) {

		case V1:
			x509v1CertBuild = new X509v1CertificateBuilder(issuer,
														   serialNumber,
														   startDate,
														   endDate,
														   subject,
														   publicKeyInfo);

			x509CertHolder = x509v1CertBuild.build(contentSigner);
			break;

		case V3:
			x509v3CertBuild = new X509v3CertificateBuilder(issuer,
														   serialNumber,
														   startDate,
														   endDate,
														   subject,
														   publicKeyInfo);

			x509CertHolder = x509v3CertBuild.build(contentSigner);
			break;

		default:
			throw new InvalidCertificateException("The certificate version is not supported.");
		}

		// Kept as a guard; the builders shown return a holder or throw.
		if (x509CertHolder == null) {
			throw new CertificateCreationException("Failed to create the certificate.");
		}

		return x509CertHolder;
	}


	/**
	 * Translates PEM CSR into a {@link CertRequestInfo}.
	 *
	 * @param input - the given PEM CSR from which we want to extract useful information
	 * @return {@link CertRequestInfo} - structure containing the information given in the file
	 * @throws IOException
	 */
	private static CertRequestInfo parsePemCsr(File input) 
		throws IOException,
			   SigningConfigurationException {

		PKCS10CertificationRequest pkcs10 = null;

		PemReader pemReader = null;

		try {

			// Only the first PEM object in the file is read; later ones are ignored.
			pemReader = new PemReader(new FileReader(input));
			PemObject pemObject = pemReader.readPemObject();

			if (pemObject == null) {
				throw new SigningConfigurationException("Could not read PEM object from file.");
			}

			pkcs10 = new PKCS10CertificationRequest(pemObject.getContent());
			return new CertRequestInfo(new JcaPKCS10CertificationRequestHolder(pkcs10));
		} catch (IllegalArgumentException ex) {
			throw new SigningConfigurationException("Could not parse the CSR information. " + "Details: " + ex.getMessage(), ex.getCause());
		} finally {

			// The reader is closed on every path and close failures are ignored so they cannot
			// hide the parse result.
			if (pemReader != null) {

				try {
					pemReader.close();
				} catch (IOException ex) {
					// Nothing to do
				}
			}
		}
	}


	/**
	 * Translates the <B>S</B>igned <B>P</B>ublic <B>Key</B> and <b>C</B>hallenge
	 * into a {@link CertRequestInfo}.
	 *
	 * @param input - the SPKAC form we wish to read
	 * @return {@link CertRequestInfo} - structure containing the information given in the file
	 * @throws IOException
	 */
	private static CertRequestInfo parseSpkacCsr(File input) 
		throws IOException,
			   SignatureGenerationException,
			   SigningConfigurationException {

		// The subject is read from the reader along with the request and passed to CertRequestInfo
		// separately.
		NetscapeRequestReader requestReader = new NetscapeRequestReader(input);

		NetscapeCertRequest request = requestReader.getCertRequest();
		X500Name subject = requestReader.getSubject();

		return new CertRequestInfo(request, subject);
	}
	
	public static void main(String[] args) {
		
		// The provider is registered before any keystore or signing call so lookups by provider
		// name can succeed.
		Security.addProvider(new BouncyCastleProvider());
		
		String spkacFilePath = "d:\\Research\\Certificates Manager Research\\for tests\\csr\\signer3_spkac_csr.spkac";
		String pkcs10FilePath = "d:\\Research\\Certificates Manager Research\\for tests\\csr\\signer3_pkcs10_csr.csr";
		String testPkcs10FilePath = "d:\\Research\\Certificates Manager Research\\for tests\\csr\\test_pkcs10_csr.csr";
		String keystorePath = "d:\\Research\\Certificates Manager Research\\for tests\\testKeystore1(pass2).jks";
		File spkacFile = new File(spkacFilePath);
		
		try {
			
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date notAfter = dateFormat.parse("2012-08-10");
			
			KeyStore keystore = KeyStoreUtils.loadKeyStoreFromFile(keystorePath, "123", null, KeyStoreType.JKS);
			// The key is read with an empty password, apart from the password used to load the
			// keystore.
			PrivateKey privateKey = (PrivateKey) keystore.getKey("grand-child keypair", "".toCharArray());
			X509Certificate[] chain = CertificateUtils.toX509Certificates(keystore.getCertificateChain("grand-child keypair"));
			
			CertRequestInfo csrInfo = parseCsrOfType(spkacFile, CsrType.SPKAC);		
			CertificateRequestContext replyParams = new CertificateRequestContext(csrInfo, CertParamVersion.V3, new BigInteger("1312978036"), null, notAfter, chain);
			
			for (AlgorithmSpec alg : AlgorithmSpec.values()) {
				
				// Only signature algorithms that support RSA are tried, one CA reply file per
				// algorithm.
				if (alg.supportsFamily(KeyAlgorithm.Algorithm.RSA) == false) {
					continue;
				}
				X509Certificate[] caReply = createCaReplyChain(privateKey, replyParams, alg, null);
				String resultPath = "d:\\Research\\Certificates Manager Research\\for tests\\csr\\test\\RSA_algs\\from_SPKAC_v3\\caReply-" + alg.toString() + ".p7r";
				ro.soldetix.crypto.certificates.CertificateUtils.saveCertificates(caReply, resultPath, CertificateFormat.CERT_CHAIN_PKCS7);
				System.out.println(alg.toString());
			}
		} catch (IOException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (CertificateEncodingException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (MissingParameterException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (ParseException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (KeyStoreException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (NoSuchProviderException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (NoSuchAlgorithmException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (CertificateException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (UnrecoverableKeyException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (InvalidCertificateException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (InvalidDateException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (JarSigningException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		} catch (CertTypeException ex) {
			logger.log(Level.INFO, ex.getMessage(), ex);
		}
	}
}
