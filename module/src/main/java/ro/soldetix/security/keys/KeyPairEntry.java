/*
 * Holds a private key together with its certificate chain. The array is stored and returned as
 * given, so callers share the same instance.
 */
package ro.soldetix.security.keys;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class KeyPairEntry {

	private PrivateKey privateKey;
	private Certificate[] certificateChain;

	public KeyPairEntry(PrivateKey privateKey, Certificate[] certificateChain) {
		this.privateKey = privateKey;
		this.certificateChain = certificateChain;

	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getCertificateChain() {
		return certificateChain;
	}

}
