/*
 * Turns encrypted or plain PEM and DER private-key data into JCA key objects using two named
 * providers. The symmetric provider serves ciphers, secret-key factories and algorithm parameters;
 * the asymmetric provider builds the final private key. decryptPrivateKey parses an
 * EncryptedPrivateKeyInfo, selects one of three decryption schemes from its algorithm OID,
 * decrypts to a PKCS#8 structure, and rebuilds the key from the OID inside it. readPemObject hands
 * a file to the library's PEM reader with the same providers and password.
 */
package ro.soldetix.security.keys;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.EncryptionScheme;
import org.bouncycastle.asn1.pkcs.KeyDerivationFunc;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMReader;

import ro.soldetix.security.cert.error.MissingParameterException;

public class PemKeyReader {

	private String symmetricProvider = null;
	private String asymmetricProvider = null;
	
	/**
	 * Both provider names are required up front, because every decryption path looks algorithms up
	 * by provider name rather than through default lookup.
	 */
	public PemKeyReader(String symmetricProvider,String asymmetricProvider){
		if (symmetricProvider == null || symmetricProvider.length()== 0){
			throw new IllegalArgumentException("The symmetric provider parameter"
					+ " may not be null or empty!");
		}
		if (asymmetricProvider == null || asymmetricProvider.length()== 0){
			throw new IllegalArgumentException("The asymmetric provider parameter"
					+ " may not be null or empty!");
		}
		this.symmetricProvider = symmetricProvider;
		this.asymmetricProvider = asymmetricProvider;
	}
	
	/**
	 * 
	 * Citeste o cheie encriptata
	 * 
	 * @param keyContent
	 * @param password
	 * @return
	 * @throws IOException
	 */
	public  PrivateKey decryptPrivateKey(byte[] keyContent, String password)
			throws IOException,MissingParameterException {
		try {
			if(keyContent == null){
				throw new MissingParameterException("keyContent can not be null.");
			}
			
			// The password reaches each decryption branch through this finder's getPassword.
			PrivateKeys.FixedPasswordFinder pFinder = new PrivateKeys.FixedPasswordFinder(password);

			EncryptedPrivateKeyInfo encInfo = EncryptedPrivateKeyInfo.getInstance(
					ASN1Object.fromByteArray(keyContent));
			AlgorithmIdentifier algId = encInfo.getEncryptionAlgorithm();

			// Branch order matters: PBES2 is tried first, then the PKCS#12 prefix match, then the
			// legacy PKCS#5 list. The first group that matches the OID decides how the key is
			// derived.
			if (PbeKeys.isCipherOid(algId.getAlgorithm())) {
				PBES2Parameters alg = PBES2Parameters.getInstance(algId.getParameters());
				KeyDerivationFunc func = alg.getKeyDerivationFunc();
				EncryptionScheme scheme = alg.getEncryptionScheme();
				PBKDF2Params defParams = (PBKDF2Params) func.getParameters();
				int iterationCount = defParams.getIterationCount().intValue();
				byte[] salt = defParams.getSalt();
				// In PBES2 the cipher is named by the encryption scheme's OID, not the outer
				// algorithm. That string selects the derived key size, the Cipher and the
				// AlgorithmParameters.
				String algorithm = scheme.getAlgorithm().getId();
					
				SecretKey sKey = PbeKeys.deriveKey(algorithm, pFinder.getPassword(), salt, iterationCount);

				Cipher c = Cipher.getInstance(algorithm, this.symmetricProvider);
				AlgorithmParameters algParams = AlgorithmParameters.getInstance(algorithm, this.symmetricProvider);

				// The scheme's parameters are re-encoded to DER and loaded as cipher parameters,
				// for example the CBC initialisation vector.
				algParams.init(scheme.getParameters().getDERObject().getEncoded());

				c.init(Cipher.DECRYPT_MODE, sKey, algParams);

				// The decrypted bytes must form a PKCS#8 PrivateKeyInfo; the key algorithm OID
				// inside it then picks the KeyFactory.
				PrivateKeyInfo privInfo = PrivateKeyInfo.getInstance(
						ASN1Object.fromByteArray(c.doFinal(encInfo.getEncryptedData())));

				PKCS8EncodedKeySpec pkSpec = new PKCS8EncodedKeySpec(privInfo.getEncoded());

				return KeyFactory.getInstance(privInfo.getAlgorithmId().getAlgorithm().getId(),
						this.asymmetricProvider).generatePrivate(pkSpec);
			} else if (PbeKeys.isPkcs12PbeOid(algId.getAlgorithm())) {
				// Here the outer OID itself names a complete PBE cipher, so the provider's
				// secret-key factory derives the key from the password. The PKCS#12 salt is read
				// through getIV.
				PKCS12PBEParams defParams = PKCS12PBEParams.getInstance(algId.getParameters());
				
				String algorithm = algId.getAlgorithm().getId();
				PBEKeySpec pbeSpec = new PBEKeySpec(pFinder.getPassword());
				SecretKeyFactory fact = SecretKeyFactory.getInstance(algorithm, this.symmetricProvider);
					
				PBEParameterSpec defParSpec = new PBEParameterSpec(defParams.getIV(),
						defParams.getIterations().intValue());
				Cipher c = Cipher.getInstance(algorithm, this.symmetricProvider);

				c.init(Cipher.DECRYPT_MODE, fact.generateSecret(pbeSpec),
						defParSpec);

				PrivateKeyInfo privInfo = PrivateKeyInfo.getInstance(
						ASN1Object.fromByteArray(c.doFinal(encInfo.getEncryptedData())));

				PKCS8EncodedKeySpec pkSpec = new PKCS8EncodedKeySpec(privInfo.getEncoded());
				
				return KeyFactory.getInstance(privInfo.getAlgorithmId().getAlgorithm().getId(),
						this.asymmetricProvider).generatePrivate(pkSpec);
			} else if (PbeKeys.isLegacyPbeOid(algId.getAlgorithm())) {
				// Same steps as the PKCS#12 branch, but the salt and iteration count come from a
				// PKCS#5 PBEParameter.
				PBEParameter defParams = PBEParameter.getInstance(algId.getParameters());
				

				String algorithm = algId.getAlgorithm().getId();
				PBEKeySpec pbeSpec = new PBEKeySpec(pFinder.getPassword());
				SecretKeyFactory fact = SecretKeyFactory.getInstance(algorithm, this.symmetricProvider);
					
				PBEParameterSpec defParSpec = new PBEParameterSpec(defParams.getSalt(),
						defParams.getIterationCount().intValue());
				Cipher c = Cipher.getInstance(algorithm, this.symmetricProvider);

				c.init(Cipher.DECRYPT_MODE, fact.generateSecret(pbeSpec),
						defParSpec);

				PrivateKeyInfo privInfo = PrivateKeyInfo.getInstance(
						ASN1Object.fromByteArray(c.doFinal(
						encInfo.getEncryptedData())));

				PKCS8EncodedKeySpec pkSpec = new PKCS8EncodedKeySpec(privInfo.getEncoded());

				return KeyFactory.getInstance(privInfo.getAlgorithmId().getAlgorithm().getId(),
						this.asymmetricProvider).generatePrivate(pkSpec);
			} else {
				// An OID outside all three groups is reported with its value so the caller can see
				// which scheme was unrecognised.
				throw new PEMException("Unknown algorithm: "
						+ algId.getAlgorithm());
			}
		} catch (IOException e) {
			// IOExceptions, including PEMException which extends IOException, pass through
			// unchanged. Other failures, such as missing providers or cipher errors, are wrapped
			// below with the original as cause.
			throw e;
		} catch (Exception e) {
			throw new PEMException("problem parsing ENCRYPTED PRIVATE KEY: "+ e.toString(), e);
		}
	}
	
	/**
	 * 
	 * Citeste un obiect din fisierul PEM
	 * 
	 * 
	 * @param keyFile
	 * @param password
	 * @return
	 * @throws IOException
	 */
	public  Object readPemObject(File keyFile,
			String password) throws IOException,MissingParameterException{
		PEMReader pemRead = null;
		Object object = null;
		
		if(keyFile == null){
			throw new MissingParameterException("keyFile parameter required.");
		}
		
		PrivateKeys.FixedPasswordFinder passwordFinder = new PrivateKeys.FixedPasswordFinder(password);
		try {
			// The file reader is wrapped by the PEM reader, and closing the PEM reader in the
			// finally block also closes it.
			FileReader fileReader = new FileReader(keyFile); 
			
			pemRead = new PEMReader(fileReader, passwordFinder,
					this.symmetricProvider,this.asymmetricProvider);
			
			// Only the first PEM object in the file is read. A null result means the reader found
			// no object.
			object = pemRead.readObject();
			if(object == null) {
				return null;
			}
			
		} finally {
			// Errors while closing are ignored, so a failure at close time never hides the result
			// or the original exception.
			if (pemRead != null) {
				try {
					pemRead.close();
				} catch (IOException e) {
					;
				}
			}
		}

		
		return object;
	}


}
