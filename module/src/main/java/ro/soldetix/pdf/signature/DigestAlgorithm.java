/*
 * Enumerates the digest algorithms offered for PDF signing, each carrying the CMS digest
 * identifier that PdfSigner passes to its generator, a minimum version number and two flags.
 */
package ro.soldetix.pdf.signature;

import org.bouncycastle.cms.CMSSignedGenerator;

public enum DigestAlgorithm
{
  /**
   * Only SHA1 is marked legacy, and every constant is marked allowed.
   */
  SHA1(CMSSignedGenerator.DIGEST_SHA1, 1.3F, true, true),  SHA256(CMSSignedGenerator.DIGEST_SHA256, 1.6F, false, true),  SHA384(CMSSignedGenerator.DIGEST_SHA384, 1.7F, false, true),  SHA512(CMSSignedGenerator.DIGEST_SHA512, 1.7F, false, true),  RIPEMD160(CMSSignedGenerator.DIGEST_RIPEMD160, 1.7F, false, true);
  
  private float minVersion;
  private String digestName;
  private boolean legacy;
  private boolean allowed;
  
  private DigestAlgorithm(String digestName, float minVersion, boolean legacy, boolean allowed)
  {
    this.digestName = digestName;
    this.minVersion = minVersion;
    this.legacy = legacy;
    this.allowed = allowed;
  }
  
  public float getMinVersion()
  {
    return minVersion;
  }
  
  public String getDigestName()
  {
    return digestName;
  }
  
  public boolean isLegacy()
  {
    return legacy;
  }
  
  public boolean isAllowed()
  {
    return allowed;
  }
}
