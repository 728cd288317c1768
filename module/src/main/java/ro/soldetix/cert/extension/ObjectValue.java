/*
 * Renders an extension by parsing its DER bytes into a generic ASN.1 object and showing that
 * object's escaped toString text.
 */
package ro.soldetix.cert.extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;

import ro.soldetix.certs.HtmlUtils;

public class ObjectValue extends ExtensionValue {

  public ObjectValue(String extOid, ASN1Encodable ext, boolean critical)
    throws IllegalArgumentException {

    super(extOid, ext, critical);
  }

  @Override
  protected String renderHtml() throws IOException {
    ASN1Object value = null;
    value = ASN1Object.fromByteArray(getDEREncoded());
    return HtmlUtils.escapeHtml(value.toString());
  }

}
