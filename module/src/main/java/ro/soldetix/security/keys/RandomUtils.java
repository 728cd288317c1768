package ro.soldetix.security.keys;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import ro.soldetix.security.cert.error.MissingParameterException;

/**
 * Utilitar pentru generarea numerelor random
 * 
 */
public class RandomUtils {

	// Default random bytes
	public static final int DEFAULT_RANDOM_BYTES = 20;

	/**
	 * Algoritmi de generare random
	 */
	public enum PrngAlgorithm {
		/**
		 * The name is passed unchanged to SecureRandom.getInstance.
		 */
		SHA1PRNG("SHA1PRNG");

		private String name;

		private PrngAlgorithm(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	protected RandomUtils() {
		;
	}

	/**
	 * 
	 * Creeaza un SecureRandom
	 * 
	 * @param algorithm
	 * @param byteNumber
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	public static SecureRandom createSecureRandom(PrngAlgorithm algorithm,
			int byteNumber) throws MissingParameterException,
			NoSuchAlgorithmException {
		byte[] seed = null;

		// Negative counts are rejected. Zero selects DEFAULT_RANDOM_BYTES, so 0 means 20 bytes.
		if (byteNumber < 0) {
			throw new MissingParameterException(
					"byteNumber parameter must be greater than or equal to 0");
		}

		if (algorithm == null) {
			throw new MissingParameterException("algorithm parameter required.");
		}

		if (byteNumber > 0) {
			// buffer with the required number of bytes
			seed = new byte[byteNumber];
		} else {
			// buffer with the default number of bytes
			seed = new byte[DEFAULT_RANDOM_BYTES];
		}

		// create random and generate pseudo-random data
		SecureRandom random = SecureRandom.getInstance(algorithm.toString());
		// The bytes are drawn into a local buffer once and are not returned. Only the generator is
		// handed back.
		random.nextBytes(seed);

		return random;
	}

	public static void main(String[] args) {
		
	}

}
