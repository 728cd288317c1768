/*
 * Renders an issuer alternative name extension by parsing its DER bytes as GeneralNames and
 * listing each name through the base class formatter.
 */
package ro.soldetix.cert.extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.GeneralNames;

public class IssuerAltNameValue extends ExtensionValue {

  public IssuerAltNameValue(String extOid, ASN1Encodable ext, boolean critical)
    throws IllegalArgumentException {

    super(extOid, ext, critical);
  }

  @Override
  protected String renderHtml() throws IOException {
    
    GeneralNames generalNames = GeneralNames.getInstance(ASN1Object.fromByteArray(getDEREncoded()));
    return formatGeneralNames(generalNames); 
  }

}
