/*
 * Holds the details read from one PDF signature (signer name, location, reason, date, algorithm
 * and verification result) and derives a display name from them for toString. The setters fill the
 * fields; toString builds the display name on first use and caches it, so it reflects only the
 * values set before that first call.
 */
package ro.soldetix.pdf.signature;

import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.certrequest.IoUtils;

public class PdfSignatureInfo
{
  public static final String resourceBaseName = PdfSignatureInfo.class.getPackage().getName() + "/pdf_signature_info_resources";
  /**
   * Loaded once at class initialization; if the bundle cannot be found, getBundle throws
   * MissingResourceException and the class fails to initialize.
   */
  public static final ResourceBundle resourceBundle = ResourceBundle.getBundle(resourceBaseName);
  private String name;
  private String location;
  private String reason;
  private Date signingDate;
  private SignatureVerificationResult validationResult;
  private String signatureAlgorithm;
  /**
   * Cached result of computeDisplayName; null until toString first runs, and no setter clears it.
   */
  private String displayName;
  
  public String getName()
  {
    return name;
  }
  
  public String getLocation()
  {
    return location;
  }
  
  public String getReason()
  {
    return reason;
  }
  
  public Date getDate()
  {
    return signingDate;
  }
  
  public SignatureVerificationResult getValidationResult()
  {
    return validationResult;
  }
  
  public String getSignatureAlgorithm()
  {
    return signatureAlgorithm;
  }
  
  /**
   * The parsing error text of this signature; the verifier collects it under the signature
   * algorithm name, which holds nothing else. Empty or null if there was none.
   */
  public String getErrorMessage()
  {
    // Returns the same field as getSignatureAlgorithm; there is no separate field behind this
    // getter.
    return signatureAlgorithm;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setLocation(String location)
  {
    this.location = location;
  }
  
  public void setReason(String reason)
  {
    this.reason = reason;
  }
  
  public void setDate(Date signingDate)
  {
    this.signingDate = signingDate;
  }
  
  public void setValidationResult(SignatureVerificationResult validationResult)
  {
    this.validationResult = validationResult;
  }
  
  public void setSignatureAlgorithm(String signatureAlgorithm)
  {
    this.signatureAlgorithm = signatureAlgorithm;
  }
  
  @Override
  public String toString()
  {
    if (displayName == null) {
      computeDisplayName();
    }
    return displayName;
  }
  
  private void computeDisplayName()
  {
    // Starts from the signer name, or the bundle's default text when no name was set; a first
    // certificate in the verification result then overrides it, so a set name survives only when
    // there is no certificate.
    displayName = (this.name != null ? this.name : IoUtils.getBundleStringOrEmpty("computeDisplayName.defaultSignatureDisplayName", resourceBundle));
    if (validationResult != null)
    {
      List certificates = validationResult.getCertificates();
      if ((certificates != null) && (!certificates.isEmpty()))
      {
        try
        {
          // A MissingParameterException leaves the value from the previous step in place.
          displayName = CertificateUtils.getDisplayName((Certificate)certificates.get(0));
        }
        catch (MissingParameterException ex) {}
      }
    }
  }
}
