/*
 * Builds the manifest and signature-file attribute names for each digest algorithm by appending a
 * fixed suffix to the algorithm's name; for example, SHA1 gives "SHA1-Digest".
 */
package ro.soldetix.jarsign;

public enum DigestAlgorithm {

	MD2 ("MD2"),
	MD5 ("MD5"),
	SHA1 ("SHA1");
	
	private String name;
	private static final String digestSuffix = "-Digest";
	private static final String mainAttributesSuffix = "-Digest-Manifest-Main-Attributes";
	private String manifestSuffix = "-Digest-Manifest";
	
	private DigestAlgorithm(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return this.name;
	}
	
	public String getDigestName() {
		return this.name + digestSuffix;
	}
	
	/**
	 * For SHA1, this returns "SHA1-Digest-Manifest-Main-Attributes".
	 */
	public String getMainAttributesDigestName() {
		return this.name + mainAttributesSuffix;
	}
	
	public String getManifestDigestName() {
		return this.name + manifestSuffix;
	}
}
