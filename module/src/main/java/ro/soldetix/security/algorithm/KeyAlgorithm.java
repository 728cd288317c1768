/*
 * Creates asymmetric key pairs (RSA or DSA) and symmetric secret keys through the standard Java
 * Cryptography Architecture generators. Each public method checks its arguments first: a null
 * algorithm or an unsupported key size throws before any generator is looked up. It then picks the
 * default or the named provider, initialises the generator with the size and an optional random
 * source, and generates the key. Because of that order, a bad size surfaces as KeySizeException
 * rather than as a provider error.
 */
package ro.soldetix.security.algorithm;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.security.algorithm.error.KeySizeException;
import ro.soldetix.security.keys.CryptoAlgorithms;

/**
 * Algoritmi pentru chei
 * 
 * 
 */
public class KeyAlgorithm {	
	
	/**
	 * Each constant's toString returns the standard algorithm name that is passed to
	 * KeyPairGenerator.getInstance.
	 */
	public enum Algorithm{
		RSA("RSA"),
		DSA("DSA");
		
		private String name;
		
		private Algorithm(String name){
			this.name = name;
		}
		
		@Override
		public String toString(){
			return name;
		}
	}
	
	/**
	 * DSA sizes must lie in the range 512 to 1024 and be a multiple of 64. For example, 768
	 * passes, while 700 fails because 700 % 64 = 60. RSA is checked only against its lower bound.
	 */
	private static final int minDsaKeySize = 512;
	private static final int maxDsaKeySize = 1024;
	private static final int dsaKeySizeMultiple = 64;
	private static final int minRsaKeySize = 512;
	
	protected KeyAlgorithm() {
		;
	}

	/**
	 * 
	 * Genereaza secret(private/public) key
	 * 
	 * @param algorithm
	 * @param keySize
	 * @param random
	 * @param provider
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	 public static KeyPair generateSecretKey (Algorithm algorithm, 
		int keySize, SecureRandom random, String provider) throws 
		MissingParameterException, NoSuchAlgorithmException, 
		NoSuchProviderException, KeySizeException {
		KeyPairGenerator keyGen = null;
		
		 if(algorithm == null){
			throw new MissingParameterException( "algorithm parameter required." );
		}

		 switch(algorithm){
		 	
			case DSA:
				// The range is checked before the multiple, so 448 fails the range test even
				// though it is a multiple of 64.
				if(keySize < minDsaKeySize || keySize > maxDsaKeySize){
					throw new KeySizeException( "The size of a DSA key must be from " +
														minDsaKeySize + " to " + maxDsaKeySize +"." );
				}

				if(keySize % dsaKeySizeMultiple != 0){
					throw new KeySizeException("The size of a DSA key must be a multiple of " +
								dsaKeySizeMultiple + ".");
				}
				break;
				
		   case RSA:
		   		// RSA has no upper bound or step here; any size of 512 or more reaches the
		   		// generator.
		   		if(keySize < minRsaKeySize){
		   			throw new KeySizeException("The minimum zise of a RSA key is " + minRsaKeySize + ".");
		   		}
		   		break;
		   		
		   // None of the current enum constants reaches this branch; it rejects any constant that
		   // has no case above.
		   default:
			   throw new MissingParameterException("algorithm parameter not identified.");
	       
		 }
		 
		// A null or empty provider name means the default provider lookup is used instead of a
		// named one.
		if(provider == null || provider.length() == 0){
			keyGen = KeyPairGenerator.getInstance(algorithm.toString());
		} else {
			keyGen = KeyPairGenerator.getInstance(algorithm.toString(),
					provider);
		}

		// Without a caller-supplied random source, the generator uses its own default randomness.
		if (random == null) {
			keyGen.initialize(keySize);
		} else {
			keyGen.initialize(keySize, random);
		}
	
		return keyGen.genKeyPair();		
	
	}

	public static SecretKey generateKey(CryptoAlgorithms.CryptoAlgorithm algorithm, int keySize,
			SecureRandom random, String provider)
			throws MissingParameterException, KeySizeException,
			NoSuchAlgorithmException, NoSuchProviderException {
		KeyGenerator keyGen = null;
		
		if(algorithm == null){
			throw new MissingParameterException( "algorithm parameter required." );			
		}
		
		// Zero and negative sizes are rejected here. Any other size is accepted only if the
		// algorithm's own isValidKeySize approves it.
		if(keySize <= 0 || !algorithm.isValidKeySize(keySize) ){
			throw new KeySizeException( "The key size is not supported for this algorithm!" );
		}

		if (provider == null || provider.length() == 0) {
			keyGen = KeyGenerator.getInstance(algorithm.toString());
		} else {
			keyGen = KeyGenerator.getInstance(algorithm.toString(), provider);
		}

		if (random == null) {
			keyGen.init(keySize);
		} else {
			keyGen.init(keySize, random);
		}

		return keyGen.generateKey();

	}

	public static void main(String[] args) {
				
	}
	
	
	
	
	
}
