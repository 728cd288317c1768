/*
 * Supports password-based decryption of encrypted private keys. It sorts encryption algorithm OIDs
 * into legacy PKCS#5, PBES2/cipher and PKCS#12 groups, and maps PBES2 cipher OIDs to key sizes in
 * bits. deriveKey runs PKCS#5 scheme-2 derivation from password, salt and iteration count,
 * producing a key whose length is taken from that map.
 */
package ro.soldetix.security.keys;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public class PbeKeys {

	protected PbeKeys() {
		;
	}

  /**
   * Keyed by dotted OID string rather than by OID object, because callers pass the cipher's
   * getId() value.
   */
  private static final Map<String, Integer>  keySizes = new HashMap<String, Integer>();

  /**
   * These OIDs represent the original PKCS 5 algorithms.
   */
  private static final Set<ASN1ObjectIdentifier>  legacyPbeOids = new HashSet<ASN1ObjectIdentifier>();

  /**
   * These OIDs represent the PBES2 scheme and its supported ciphers.
   */
  private static final Set<ASN1ObjectIdentifier>  cipherOids = new HashSet<ASN1ObjectIdentifier>();

  /**
   * Runs once at class load, so the sets and the map are filled before any lookup.
   */
  static
    {
      legacyPbeOids.add(PKCSObjectIdentifiers.pbeWithMD2AndDES_CBC);
      legacyPbeOids.add(PKCSObjectIdentifiers.pbeWithMD2AndRC2_CBC);
      legacyPbeOids.add(PKCSObjectIdentifiers.pbeWithMD5AndDES_CBC);
      legacyPbeOids.add(PKCSObjectIdentifiers.pbeWithMD5AndRC2_CBC);
      legacyPbeOids.add(PKCSObjectIdentifiers.pbeWithSHA1AndDES_CBC);
      legacyPbeOids.add(PKCSObjectIdentifiers.pbeWithSHA1AndRC2_CBC);

      cipherOids.add(PKCSObjectIdentifiers.id_PBES2);
      cipherOids.add(PKCSObjectIdentifiers.des_EDE3_CBC);
      cipherOids.add(NISTObjectIdentifiers.id_aes128_CBC);
      cipherOids.add(NISTObjectIdentifiers.id_aes192_CBC);
      cipherOids.add(NISTObjectIdentifiers.id_aes256_CBC);

      keySizes.put(PKCSObjectIdentifiers.des_EDE3_CBC.getId(), 192);
      keySizes.put(NISTObjectIdentifiers.id_aes128_CBC.getId(), 128);
      keySizes.put(NISTObjectIdentifiers.id_aes192_CBC.getId(), 192);
      keySizes.put(NISTObjectIdentifiers.id_aes256_CBC.getId(), 256);
    }

  /**
   * An OID with no size entry throws here, including id_PBES2 itself, since it is in cipherOids
   * but not in keySizes.
   */
  static int keySizeFor(String algorithm)
  { 
      if (!keySizes.containsKey(algorithm))
      {
          throw new IllegalStateException("no key size for algorithm: " + algorithm);
      }

      return keySizes.get(algorithm).intValue();
  }

  static boolean isLegacyPbeOid(DERObjectIdentifier id)
  {
      return legacyPbeOids.contains(id);
  }

  static boolean isCipherOid(DERObjectIdentifier id)
  {
      return cipherOids.contains(id);
  }

  /**
   * Matches by prefix of the dotted string, so any OID under the PKCS#12 PBE arc is accepted
   * without listing each one.
   */
  static boolean isPkcs12PbeOid(DERObjectIdentifier id)
  {
		return id.getId().startsWith(
				PKCSObjectIdentifiers.pkcs_12PbeIds.getId());
  }

	/**
	 * The derived key's algorithm name is the dotted OID string itself. For example, the
	 * AES-256-CBC OID yields 256 bits, giving a 32-byte key.
	 */
	static SecretKey deriveKey(String algorithm, char[] password, byte[] salt,
			int iterCount) {
		PBEParametersGenerator pGen = new PKCS5S2ParametersGenerator();

		pGen.init(PBEParametersGenerator.PKCS5PasswordToBytes(password), salt,
				iterCount);

		// generateDerivedParameters takes the size in bits, which keySizeFor supplies.
		KeyParameter kParam = (KeyParameter) pGen.generateDerivedParameters(keySizeFor(algorithm));

		return new SecretKeySpec(kParam.getKey(), algorithm);
	}
}
