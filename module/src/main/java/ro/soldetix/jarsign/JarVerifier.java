package ro.soldetix.jarsign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.encoders.Base64;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.csr.JarVerificationIssue;
import ro.soldetix.csr.JarVerificationIssue.IssueType;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.csr.SignatureVerificationResult.SignatureStatus;
import ro.soldetix.security.signing.jar.JarSigner;
import ro.soldetix.certrequest.IoUtils;

/**
 * Contains static methods for verifying Jar file signatures and determining
 * if a signature block corresponds to a certain certificate.
 */
public class JarVerifier {

	/**
	 * Entry names are compared to this without regard to case. The trailing slash stops a name
	 * such as "META-INFO.SF" from matching.
	 */
	public static final String MANIFEST_DIR = "META-INF/";
	
	public static final String DSA_EXTENSION = ".DSA";
	
	public static final String RSA_EXTENSION = ".RSA";
	
	public static final String SIGNATURE_FILE_EXTENSION = ".SF";
	
	/**
	 * This provider name is passed to the CMS and CertStore calls. The Bouncy Castle provider must
	 * be registered under it, or those calls throw NoSuchProviderException.
	 */
	public static final String BC_PROVIDER = "BC";
	
	public static final String KEY_USAGE_OID = "2.5.29.15";
	
	public static final String EXTENDED_KEY_USAGE_OID = "2.5.29.37";

	public static final String NETSCAPE_CERT_TYPE_OID = "2.16.840.1.113730.1.1";
	
	/** 
	 * Default encoding used in validation.
	 */
	private static final String DEFAULT_ENCODING = "UTF8";
	
	/**
	 * A CertStore backed by an in-memory collection, here the certificates carried inside one
	 * signature block.
	 */
	private static final String COLLECTION_STORE_TYPE = "Collection";
	
	/**
	 * Default buffer length to be used when copying bytes between files.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	
	/**
	 * Scratch buffer for draining entries. Its size affects speed only, not the result.
	 */
	private static final int LARGE_BUFFER_SIZE = 8192;
	
	/**
	 * Matched against the dotted strings that getExtendedKeyUsage returns.
	 */
	private static final String CODE_SIGNING_OID = "1.3.6.1.5.5.7.3.3";

	protected JarVerifier() {}
	
	/**
	 * Checks if the current JarEntry's contents can be read without
	 * a SecurityException.
	 * @param owner The Jar file containing the entry.
	 * @param entry The current JarEntry for which the check is done.
	 * @return True if the entry passes validation, false if not.
	 */
	public static boolean isEntryReadable(JarFile owner, ZipEntry entry) throws IOException {
		
		// A null jar or entry is reported as unreadable rather than throwing.
		if (owner == null || entry == null) {
			return false;
		}
		
		boolean usable = true;
		
		InputStream inputStream = null;
		byte[] buf = new byte[LARGE_BUFFER_SIZE];
		int bytesRead = -1;
		try {
			inputStream = owner.getInputStream(entry);
            // The entry must be read to its end. JarFile checks a signed entry's digest only once
            // its stream is exhausted, and throws SecurityException on a mismatch. The bytes
            // themselves are discarded.
            while ((bytesRead = inputStream.read(buf)) != -1) {
                //do nothing
            }
		} catch (SecurityException ex) {
			// Only a digest mismatch marks the entry unusable. Other IOExceptions reach the
			// caller.
			usable = false;		
		} finally {
			// A failed close is ignored so it cannot replace the result or an exception already in
			// flight.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {}
			}
		}
		return usable;
	}
	
	/**
	 * Determines if a certificate with a given alias exists in the supplied KeyStore.
	 * @param c The certificate to find in the supplied store.
	 * @param keyStore The KeyStore in which to search for the certificate.
	 * @param alias The alias of the certificate in the KeyStore.
	 * @return If the certificate was found in the supplied KeyStore under the specified alias.
	 * @throws KeyStoreException If the KeyStore was not initialized. 
	 */
	public static boolean isCertificateInStore(Certificate c, 
			KeyStore keyStore, String alias) throws KeyStoreException {
		// A null certificate or store means "not found", not an error.
		if (c == null) {
			return false;
		}
		
		if (keyStore == null) {
			return false;
		}
		
		boolean inStore = false;
		String foundAlias = null;
		//find the alias of the supplied certificate
		foundAlias = keyStore.getCertificateAlias(c);
		//the KeyStore returns null if the certificate could not be found
		if (foundAlias != null) {
			inStore = true;
			//if the original alias was specified, verify that it corresponds to the found alias
			if (alias != null) {
				// The alias is compared without regard to case, and a null alias accepts any
				// alias. getCertificateAlias gives only the first alias holding the certificate,
				// so the result depends on which alias that is.
				if (!alias.equalsIgnoreCase(foundAlias)) {
					inStore = false;
				}
			}
		}
		return inStore;
	}
	
	/**
	 * Verifies that the supplied Jar file is signed, and if so verifies the signature and returns
	 * the signer info structure.
	 * @param jarFile The Jar file to be verified. If it is null an exception will be thrown.
	 * @return A SignatureVerificationResult, which contains the status of the signature (either not 
	 * signed, verified but not trusted or not verified). If the Jar file
	 * is not signed, the result will have the status NOT_SIGNED, and the method will not fail.
	 * @throws MissingParameterException If the supplied Jar file is null.
	 * @throws CMSException If the signature could not be validated.
	 * @throws NoSuchProviderException 
	 * @throws NoSuchAlgorithmException 
	 * @throws CertStoreException 
	 */
	public static SignatureVerificationResult verify(JarFile jarFile) 
			throws MissingParameterException, CertStoreException, 
			NoSuchAlgorithmException, NoSuchProviderException, IOException, 
			CMSException {

		//keep a collection of all certificates used to sign the jar file
		Set<Certificate> certificates = new HashSet<Certificate>();
		
		// Keyed by the entry name without its extension, path included, e.g. "META-INF/CERT" for
		// META-INF/CERT.SF. Extensions are compared ignoring case but keys keep theirs, so a file
		// and a block pair only on an exact base-name match. A later entry with the same base name
		// replaces an earlier one.
		Map<String, JarEntry> signatureFiles = new HashMap<String, JarEntry>();
		Map<String, JarEntry> signatureBlocks = new HashMap<String, JarEntry>();
				
		SignatureVerificationResult result = null;
		ResourceBundle rb = JarSigner.getResourceBundle();
		
		//check the parameters
		if (jarFile == null) {
			throw new MissingParameterException("jarFile parameter required.");
		}

		//obtain the signature files
		Enumeration<JarEntry> jarEntries = jarFile.entries();
		while (jarEntries.hasMoreElements()) {
			
			JarEntry tempEntry = jarEntries.nextElement();
			
			// Only the prefix is tested, so entries in subdirectories of META-INF are scanned too.
			if (!startsWithIgnoreCase(tempEntry.getName(), MANIFEST_DIR)) {
				continue;
			}
			
			//get the file's extension
			String fileName = tempEntry.getName();
			String fileExtension = null;
			// The last dot marks the extension. A name with no dot is skipped.
			int extensionPointLocation = fileName.lastIndexOf(".");
			if (extensionPointLocation == -1) {
				//invalid extension location - skip the file
				continue;
			}
			
			String fileNameBase = null;
			fileExtension = fileName.substring(extensionPointLocation);
			fileNameBase = fileName.substring(0, extensionPointLocation);
			
			if (fileExtension.equalsIgnoreCase(SIGNATURE_FILE_EXTENSION)) {
				//this is a signature file -- add it to the list of signature files
				signatureFiles.put(fileNameBase, tempEntry);
			} else if (fileExtension.equalsIgnoreCase(DSA_EXTENSION) || 
					 fileExtension.equalsIgnoreCase(RSA_EXTENSION)) {
				//this is a signature block file -- add it to the list of signature blocks
				signatureBlocks.put(fileNameBase, tempEntry);
			}
		}
		
		//no signature files were found
		if (signatureFiles.isEmpty() && signatureBlocks.isEmpty()) {
			// Reached only when there is no .SF, .DSA or .RSA entry at all. A lone .SF or a lone
			// block falls through and ends as NOT_VERIFIED.
			return new SignatureVerificationResult(SignatureStatus.NOT_SIGNED);
		}
		
		//check the obtained signature files
		List<SignaturePair> pairList = pairSignatureFiles(signatureFiles, signatureBlocks);
		
		// Counts pairs with at least one verifying signer. A pair that throws SecurityException
		// counts as failed; any other exception leaves the method.
		int numValidPairs = 0;
		for (SignaturePair pair : pairList) {
			try {
				List<SignerDetails> sigList = readSignatures(jarFile, pair);
				// Certificates are collected from every pair that could be read, including pairs
				// whose signatures then fail to verify.
				for (SignerDetails sigObject : sigList) {
					//add the certificates of the current signer to the collection of signers
					Collections.addAll(certificates, sigObject.getCertificateArray());
				}
				
				//any valid signature is ok to sign the jar file
				if (anySignatureValid(sigList)) {
					numValidPairs++;
				}
			} catch (SecurityException ex) {
				//the signature does not match the contents of the jar file
			}
		}
		
		// Every pair must verify. numValidPairs never exceeds the pair count, so the four branches
		// cover all cases and result is set below. No trust check on the certificates is made
		// here.
		if (!pairList.isEmpty() && numValidPairs >= pairList.size()) {
			result = new SignatureVerificationResult(
					SignatureVerificationResult.SignatureStatus.VERIFIED_CERTS_NOT_TRUSTED);
		} else if (pairList.isEmpty()) {
			// Signature files or blocks exist, but none share a base name, e.g. META-INF/A.SF next
			// to META-INF/B.RSA.
			result = new SignatureVerificationResult(SignatureStatus.NOT_VERIFIED);
			result.appendReport(IoUtils.getBundleStringOrEmpty(
					"validationResult.noValidSignatureFiles", rb), true);
		} else if (pairList.size() == 1 && numValidPairs == 0) {
			result = new SignatureVerificationResult(SignatureStatus.NOT_VERIFIED);
			result.appendReport(IoUtils.getBundleStringOrEmpty(
					"validationResult.signatureNotVerified", rb), 
					true);
		} else if (pairList.size() > 1 && numValidPairs < pairList.size()) {
			result = new SignatureVerificationResult(SignatureStatus.NOT_VERIFIED);
			result.appendReport(IoUtils.getBundleStringOrEmpty(
					"validationResult.oneSignatureNotVerified", rb), 
					true);
		}
		
		//add all the certificates used to sign the jar file to the result 
		for (Certificate certificate : certificates) {
			result.addCertificate(certificate);
		}
		
		return result;
	}
	
	/**
	 * Checks whether the first string starts with the second, disregarding the first string's case.
	 */
	public static boolean startsWithIgnoreCase(String s, String startsWith) {
		// A null argument gives false. An empty prefix gives true.
		if (s == null || startsWith == null) {
			return false;
		}
		// The length check keeps substring in range.
		if (s.length() >= startsWith.length()) {
			String substr = s.substring(0, startsWith.length());
			if (substr.equalsIgnoreCase(startsWith)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether the first string ends with the second, disregarding the first string's case.
	 */
	public static boolean endsWithIgnoreCase(String s, String endsWith) {
		if (s == null || endsWith == null) {
			return false;
		}
		if (s.length() >= endsWith.length()) {
			// For example, "A.sf" with ".SF" takes substring(1), ".sf", which matches.
			String substr = s.substring(s.length() - endsWith.length());
			if (substr.equalsIgnoreCase(endsWith)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks if the Jar entry is a part of the signature process or not:
	 * entries directly inside the META-INF directory named MANIFEST.MF, 
	 * starting with SIG- or ending with .SF, .DSA or .RSA (case-insensitive).
	 */
	public static boolean isSignatureRelated(String entryName) {
		
		// A null name gives false through startsWithIgnoreCase.
		if (startsWithIgnoreCase(entryName, MANIFEST_DIR)) {
			String relativePath = entryName.substring(MANIFEST_DIR.length());
			// Only direct children count: META-INF/A.SF does, META-INF/x/A.SF does not, unlike the
			// scan in verify. "META-INF/" alone leaves an empty relative path and gives false.
			if (!relativePath.contains("/")) {
				if (relativePath.equalsIgnoreCase(ManifestValidator.MANIFEST_FILE_NAME)) {
					return true;
				}
				if (startsWithIgnoreCase(relativePath, ManifestValidator.SIG_PREFIX)) {	
					return true;
				}
				if (endsWithIgnoreCase(relativePath, SIGNATURE_FILE_EXTENSION) || 
					endsWithIgnoreCase(relativePath, DSA_EXTENSION) || 
					endsWithIgnoreCase(relativePath, RSA_EXTENSION)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Pairs signature files and signature blocks.
	 * @param sigFileMap A map containing all the signature files and their corresponding file base names.
	 * @param sigBlockMap A map containing all the signature blocks and their corresponding file base names.
	 * @return A list of the signature files paired with the signature block files that have the 
	 * same base name.
	 */
	private static List<SignaturePair> pairSignatureFiles (
			Map<String, JarEntry> sigFileMap, Map<String, JarEntry> sigBlockMap) {
		
		// Returns an empty list, never null, when either side is missing or empty.
		List<SignaturePair> pairList = new ArrayList<SignaturePair>();
		if (sigFileMap == null || sigFileMap.isEmpty() || 
			sigBlockMap == null || sigBlockMap.isEmpty()) {
			return pairList;
		}
		
		// The loop runs over the smaller map and looks names up in the larger. Both branches yield
		// the same pairs: only names present in both maps. The order follows HashMap iteration and
		// is unspecified.
		if (sigFileMap.size() <= sigBlockMap.size()) {
			//loop through the signature file names and try to find a signature block file with which to pair it
			for (Map.Entry<String, JarEntry> fileEntry : sigFileMap.entrySet()) {
				
				String rootName = fileEntry.getKey();
				JarEntry sigFileEntry = fileEntry.getValue();
				JarEntry sigBlockEntry = sigBlockMap.get(rootName);
				
				if (rootName == null || sigBlockEntry == null || sigFileEntry == null) {
					//one of the entries is not in the other map
					continue;
				}
				// Null names and entries are skipped above, so the constructor's
				// IllegalArgumentException does not arise here.
				try {
					pairList.add(new SignaturePair(rootName, sigFileEntry, sigBlockEntry));
				} catch (IllegalArgumentException ex) {
					//this shouldn't happen
				}
			}
		} else {
			//loop through the signature block names and try to find a signature file with which to pair it
			for (Map.Entry<String, JarEntry> blockEntry : sigBlockMap.entrySet()) {
				
				String rootName = blockEntry.getKey();
				JarEntry sigBlockEntry = blockEntry.getValue();
				JarEntry sigFileEntry = sigFileMap.get(rootName);

				if (rootName == null || sigBlockEntry == null || sigFileEntry == null) {
					//one of the entries is not in the other map
					continue;
				}
				try {
					pairList.add(new SignaturePair(rootName, sigFileEntry, sigBlockEntry));
				} catch (IllegalArgumentException ex) {
					//this shouldn't happen
				}
			}
		}
		return pairList;
	}
	
	/**
	 * Verifies that any of the signatures supplied are valid.
	 * @param sigList The signers read from a signature block.
	 * @return True if at least one signer's signature verifies with its first certificate.
	 * @throws CMSException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	private static boolean anySignatureValid(List<SignerDetails> sigList) throws CMSException, NoSuchAlgorithmException, NoSuchProviderException {
		//try to validate as many signatures as possible
		if (sigList == null) {
			return false;
		}
		
		boolean valid = false;
		
		// Every signer is tried, with no early exit. An exception from a later signer therefore
		// propagates even after an earlier one verified.
		for (SignerDetails sigDetails : sigList) {
			
			//verify that the signer info attached to the signature block matches the certificate used to sign it
			SignerInformation si = sigDetails.getSignerInformation();
			Collection<? extends Certificate> certs = sigDetails.getCertificates();
			// A signer whose SignerId matched no certificate in the block is skipped and counts as
			// unverified.
			if (certs.isEmpty()) {
				continue;
			}

			//validate the signature
			Certificate signerCert = certs.iterator().next();
			if (si.verify(signerCert.getPublicKey(), BC_PROVIDER)) {
				valid = true;
			} 
		}
		return valid;
	}
	
	/**
	 * Reads the signers of a signature block, together with their certificates.
	 * @param jarFile The Jar file containing the signature files.
	 * @param spPair The signature file and signature block to read.
	 * @return The details of every signer in the signature block.
	 * @throws MissingParameterException
	 * @throws IOException
	 * @throws CMSException
	 * @throws CertStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	private static List<SignerDetails> readSignatures(JarFile jarFile, SignaturePair spPair) 
			throws MissingParameterException, IOException, CMSException, CertStoreException, 
			NoSuchAlgorithmException, NoSuchProviderException {
		
		List<SignerDetails> sigList = new LinkedList<SignerDetails>();

		//initialize the source streams
		InputStream sigFileStream = null;
		InputStream sigBlockStream = null;

		try {
			//open the signature file
			sigFileStream = jarFile.getInputStream(spPair.getSignatureFileEntry());
			
			//open the signature block
			sigBlockStream = jarFile.getInputStream(spPair.getSignatureBlockEntry());

			// The whole .SF is read into memory. It is the content the block signs.
			byte[] sigFileBytes = IoUtils.getBytes(sigFileStream);

			//initialize a CMSSignedData object using data from the signature file
			//constructor without signature - get signature from signature block
			CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(sigFileBytes), sigBlockStream);

			//get a CertStore 
			CertStore certStore = signedData.getCertificatesAndCRLs(
				COLLECTION_STORE_TYPE,
				BC_PROVIDER);
			
			//get all the signer information in this signature
			//there is a SignerInformation structure for each signer
			SignerInformationStore sis = signedData.getSignerInfos();
			
			//loop through the SignerInformation structures
			for (Object siObj : sis.getSigners()) {
				// getSigners returns an untyped collection here, hence the cast.
				SignerInformation si = (SignerInformation)siObj;
				
				//get the SignerId of this signer
				SignerId sid = si.getSID();
				
				//obtain the matching certificates from the CertStore
				Collection<? extends Certificate> matches = certStore.getCertificates(sid);
				
				// create a wrapper object for the signer details (signer information plus signer certificates)
				sigList.add(new SignerDetails(si, matches));
			}
			return sigList;
		}  finally {
			// Both streams are closed on every path. Close failures are ignored so they do not
			// mask an exception from parsing.
			if (sigFileStream != null) {
				try {
					sigFileStream.close();
				} catch (IOException ex) {}
			}
			if (sigBlockStream != null) {
				try {
					sigBlockStream.close();
				} catch (IOException ex) {}
			}
		}
	}
	
	/**
	 * Checks if the usage flags in the X.509 certificate's key usage extension 
	 * has the digital signature key usage flag.
	 * @see X509Certificate#getKeyUsage()
	 * @param x509Cert The certificate which will have its usage checked.
	 * @return True if the first usage flag is set (it corresponds to digital
	 * signature), false otherwise.
	 * @throws MissingParameterException If x509Cert is null.
	 */
	public static boolean hasDigitalSignatureUsage(X509Certificate x509Cert) throws MissingParameterException {
		if (x509Cert == null) {
			throw new MissingParameterException("x509Cert parameter required.");
		}
		boolean returnTrue = false;
		
		// Bit 0 of KeyUsage is digitalSignature. getKeyUsage returns null when the extension is
		// absent, so a missing extension gives false.
		boolean keyUsageArray[] = x509Cert.getKeyUsage();
		if (keyUsageArray != null && keyUsageArray.length > 0 && 
				keyUsageArray[0]) {
			returnTrue = true;
		}
		return returnTrue;
	}
	
	/**
	 * Checks if the extended key usage flags in the X.509 certificate's 
	 * extended key usage extension have code signing flag. 
	 * @see X509Certificate#getExtendedKeyUsage()
	 * @param x509Cert The certificate which will have its extended usage checked.
	 * @return True if the appropriate usage flag is set (code signing).
	 * @throws MissingParameterException If x509Cert is null.
	 */
	public static boolean hasCodeSigningExtKeyUsage(X509Certificate x509Cert) 
			throws MissingParameterException {
		if (x509Cert == null) {
			throw new MissingParameterException("x509Cert parameter required.");
		}
		
		boolean returnTrue = false;
		try {
			// Null when the extension is absent.
			List<String> extendedKeyUsageList = x509Cert.getExtendedKeyUsage();
			if (extendedKeyUsageList != null && extendedKeyUsageList.size() > 0) {
				if (extendedKeyUsageList.contains(CODE_SIGNING_OID)) {
					returnTrue = true;
				}
			}
			
		} catch (CertificateParsingException ex) {
			// An unparsable extension counts as lacking code signing.
			returnTrue = false;
		}
		return returnTrue;
	}
	
	/**
	 * If the Netscape certificate type extension has the object signing
	 * or object signing CA flag.
	 * @param x509Cert The certificate which will have its type checked.
	 * @throws MissingParameterException If x509Cert is null.
	 */
	public static boolean hasNetscapeCodeSigning(X509Certificate x509Cert) 
			throws MissingParameterException {
		if (x509Cert == null) {
			throw new MissingParameterException("x509Cert parameter required.");
		}
		
		boolean returnTrue = false;
		try {
			// This literal equals NETSCAPE_CERT_TYPE_OID. getExtensionValue returns the value
			// still wrapped in its DER OCTET STRING, so the first parse normally yields a
			// DEROctetString and the second the bit string.
			byte[] extValue = x509Cert.getExtensionValue("2.16.840.1.113730.1.1");
			DERObject derObj = null;
			if (extValue != null) {
				derObj = parseDerObject(extValue);
				if (derObj != null) {
					
					//for this, the DERObject has to be a DERBitString; if it is not 
					//extract the DERBitString from its wrapping DER object
					if (derObj instanceof DEROctetString) {
						derObj = parseDerObject(((DEROctetString)derObj).getOctets());
					}
					
					//extract the bit string
					if (derObj instanceof DERBitString) {
						NetscapeCertType nsct = new NetscapeCertType((DERBitString)derObj);
						int bStrLong = nsct.intValue();
						// Either flag is enough. Each mask is a single bit, so each test equals a
						// non-zero check.
						if ((bStrLong & NetscapeCertType.objectSigning) == NetscapeCertType.objectSigning || 
								(bStrLong & NetscapeCertType.objectSigningCA) == NetscapeCertType.objectSigningCA) {
							returnTrue = true;
						}
					}
				}
			}
		} catch (IOException ex) {
			// A malformed extension gives false.
			returnTrue = false;
		}
		return returnTrue;
	}
	
	/**
	 * Checks if an X.509 extension is present in the certificate.
	 */
	public static boolean hasExtension(X509Certificate x509Cert, String extensionOid) {
		boolean returnTrue = false;
		// A null or empty OID gives false without querying the certificate.
		if (x509Cert != null && extensionOid != null && extensionOid.length() > 0 && 
				x509Cert.getExtensionValue(extensionOid) != null) {
			returnTrue = true;
		}
		return returnTrue;
	}

	/**
	 * Parses DER-encoded bytes into a DERObject.
	 * @throws IOException 
	 */
	private static DERObject parseDerObject(byte[] derBytes) throws IOException {
		ByteArrayInputStream inStream = new ByteArrayInputStream(derBytes);
	    ASN1InputStream aIn = new ASN1InputStream(inStream);
	    // Only the first object is read, and any trailing bytes are ignored. readObject yields
	    // null on empty input, which the caller checks.
	    return aIn.readObject();
	}
	
	/**
	 * Reads the contents of an InputStream and performs an algorithm over them.
	 * @param is The InputStream whose contents will be read and over which the digest algorithm will be performed.
	 * @param algo The name of the digest algorithm to perform.
	 * @return The base64-encoded result of the digest operation, or null if is is null.
	 * @throws NoSuchAlgorithmException If the algorithm name supplied to the method does not correspond to an
	 * existing algorithm. 
	 * @throws IOException If there was an error reading the input stream.
	 */
	public static String digestBase64(InputStream is, String algo) 
			throws NoSuchAlgorithmException, IOException {
		if (is == null) {
			return null;
		}
		// An empty name is reported as NoSuchAlgorithmException, the same as an unknown one.
		if (algo == null || algo.length() == 0) {
			throw new NoSuchAlgorithmException("algorithmName required.");
		}

		//get the digest from the MessageDigest object
		MessageDigest md = MessageDigest.getInstance(algo);
		try {
			//read the file
			byte[] buff = new byte[DEFAULT_BUFFER_SIZE];
			int bytesRead = -1;
			while ((bytesRead = is.read(buff)) != -1) {
				md.update(buff, 0, bytesRead);
			}
			
			//base64 encode the digest bytes
			byte[] digestBase64Bytes = Base64.encode(md.digest());
			
			//construct a string from the encoded digest bytes
			return new String(digestBase64Bytes, DEFAULT_ENCODING);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {}
			}
		}
	}
	
	/**
	 * Searches the list of verification issues for the first issue
	 * of the given issue type.
	 * @param issueList The list of JarVerificationIssues to be searched.
	 * @param issueType The issueType to be searched in the list.
	 * @return The index of the first issue of the supplied issueType, 
	 * or -1 if there is none.
	 */
	public static int indexOfSignerInfo(List<JarVerificationIssue> issueList, IssueType issueType) {
		int x = -1;
		if (issueList == null || issueType == null) {
			return x;
		}
		int listSize = issueList.size();
		for (int i = 0; i < listSize; i++) {
			// Only the first match is returned.
			if (issueList.get(i).getIssueType() == issueType) {
				x = i;
				return x;
			}
		}
		return x;
	}
	
	/** 
	 * Represents a successful pairing of a signature file with a signature block
	 * strictly according to the names of the files.
	 */
	private static class SignaturePair {
		
		/** The JarEntry corresponding to the signature file (.SF). */
		private JarEntry signatureFileEntry;
		
		/** The JarEntry corresponding to the signature block file (.RSA or .DSA). */
		private JarEntry signatureBlockEntry;
		
		/** The root filename, i.e. the name of the entry without its extension.*/
		private String rootName;
		
		public SignaturePair(String rootName, JarEntry signatureFileEntry, 
				JarEntry signatureBlockEntry) throws IllegalArgumentException {
			
			// Null parts are rejected, so the getters never return null.
			if (rootName == null || signatureFileEntry == null || signatureBlockEntry == null) {
				throw new IllegalArgumentException("Input parameters may not be null.");
			}
			
			this.rootName = rootName;
			this.signatureFileEntry = signatureFileEntry;
			this.signatureBlockEntry = signatureBlockEntry;
		}
		
		/**
		 * Returns the root filename, i.e. the name of the files without
		 * their extension.
		 */
		public String getRootName() {
			return this.rootName;
		}
		
		public JarEntry getSignatureFileEntry() {
			return this.signatureFileEntry;
		}
		
		public JarEntry getSignatureBlockEntry() {
			return this.signatureBlockEntry;
		}
	}

	public static void main(String[] args) {}
}
