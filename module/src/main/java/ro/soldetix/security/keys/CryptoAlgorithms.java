package ro.soldetix.security.keys;

import ro.soldetix.security.Provider2;

/**
 * This class provides a number of enumeration types representing crypto algorithms.
 * 
 */
public class CryptoAlgorithms
{
    /** Enumeration with the symmetric crypto algorithms. */
    public static enum CryptoAlgorithm
    {
        /** AES algorithm. */
        AES ("AES", 128, 256, 64, new Provider2[]{Provider2.DEFAULT, Provider2.BC}),
        /** ARCFOUR algorithm. */
        ARCFOUR ("ARCFOUR", 40, 1024, 1, new Provider2[]{Provider2.DEFAULT}), 
        /** Blow fish algorithm. */
        BLOWFISH ("Blowfish", 32, 448, 8, new Provider2[]{Provider2.DEFAULT, Provider2.BC}),
        /** DES algorithm. */
        DES ("DES", 64, 64, 1, new Provider2[]{Provider2.BC}),
        /** Triple DES algorithm. */
        DES_EDE ("DESede", 128, 192, 64, new Provider2[]{Provider2.BC}),
        /** MD5 HMAC algorithm. */
        HMAC_MD5 ("HmacMD5", 1, Integer.MAX_VALUE, 1, new Provider2[]{Provider2.DEFAULT, Provider2.BC}),
        /** SHA1 HMAC algorithm. */
        HMAC_SHA1 ("HmacSHA1", 1, Integer.MAX_VALUE, 1, new Provider2[]{Provider2.DEFAULT, Provider2.BC}),
        /** SHA - 256 HMAC algorithm. */
        HMAC_SHA256 ("HmacSHA256", 40, Integer.MAX_VALUE, 1, new Provider2[]{Provider2.DEFAULT, Provider2.BC}),
        /** SHA - 384 HMAC algorithm. */
        HMAC_SHA384 ("HmacSHA384", 40, Integer.MAX_VALUE, 1, new Provider2[]{Provider2.DEFAULT, Provider2.BC}),
        /** SHA - 512 HMAC algorithm. */
        HMAC_SHA512 ("HmacSHA512", 40, Integer.MAX_VALUE, 1, new Provider2[]{Provider2.DEFAULT, Provider2.BC}),
        /** RC2 algorithm. */
        RC2 ("RC2", 40, 1024, 1, new Provider2[]{Provider2.DEFAULT, Provider2.BC});
        
        private final String name;
        /**
         * Not final, but nothing shown assigns it after construction. The bounds are fixed per
         * constant.
         */
        private int minKeySize;
        private int maxKeySize;
        /**
         * Used as a divisor in isValidKeySize, so it must never be 0. Every constant uses 1, 8 or
         * 64.
         */
        private final int keySizeStep;
        /**
         * This array is shared by all calls of supportsProvider and is only read, never modified.
         */
        private final Provider2[] providers;
         
        /**
         * Private constructor to set the crypto algorithm name.
         * @param algorithmName the crypto algorithm name.
         * @param minKeySize the secret key minimum size, in bits
         * @param maxKeySize the secret key maximum size, in bits
         * @param keySizeStep the secret key size step
         * @param providers the accepted cryptographic providers names
         */
        private CryptoAlgorithm(String algorithmName, int minKeySize, int maxKeySize, 
                                int keySizeStep, final Provider2[] providers)
        {
            this.name = algorithmName;
            this.minKeySize = minKeySize;
            this.maxKeySize = maxKeySize;
            this.keySizeStep = keySizeStep;
            this.providers = providers;
        }

        /** Returns the standard name of this crypto algorithm. */
        @Override
        public String toString()
        {
            return name;
        }

        /** Returns the minimum size (in bits) of this crypto algorithm secret keys. */
        public int getMinKeySize()
        {
            return minKeySize;
        }

        /** Returns the maximum size (in bits) of this crypto algorithm secret keys. */
        public int getMaxKeySize()
        {
            return maxKeySize;
        }

        /** 
         * Returns the step of this crypto algorithm keys sizes. 
         * For example the step of this crypto algorithm ranges is 64 it means that,
         * the key sizes are minKeySize, minKeySize + 64, minKeySize + 128, ...
         */
        public int getKeySizeStep()
        {
            return keySizeStep;
        }
        
        /**
         * Checks if the given key size (in bits) is enclosed in the key size range of the actual
         * crypto algorithm.
         * 
         * @param keySize the key size (in bits) to be checked 
         * @return <code>true</code> iff the key size pass the validation check 
         */
        public boolean isValidKeySize(final int keySize) 
        {
            // The value must lie within both bounds and be a multiple of the step. For AES, 192
            // passes (128 ≤ 192 ≤ 256 and 192 % 64 == 0), but 200 fails the step test and 512
            // fails the upper bound.
            if (keySize >= minKeySize && keySize <= maxKeySize && (keySize % keySizeStep == 0))
                return true;
            else
                return false;
        }
        
        /**
         * Indicates whether or not this crypto algorithm supports the given
         * JCE provider.
         * 
         * @param provider 
         *            provider to check against this crypto algorithm; <code>null</code> yields <code>false</code>.
         * 
         * @return <code>true</code> iff this crypto algoritm supports the given
         *         JCE provider.
         */
        public boolean supportsProvider(final Provider2 provider)
        {
            // A null provider gives false rather than scanning the list.
            if (provider == null)
                return false;
            
            boolean result = false;            
            for (Provider2 providerToCheck : providers) {
                // The comparison is by reference, so only the identical Provider2 instance listed
                // in the constant matches.
                if (provider == providerToCheck) {
                    result = true;
                    break;
                }
            }
            
            return result;
        }        
    }
  
}
