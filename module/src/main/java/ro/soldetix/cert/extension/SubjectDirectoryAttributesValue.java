/*
 * Renders a subject directory attributes extension as one small list per attribute, each separated
 * by a line break. Every item shows the attribute's OID followed by an equals sign and its escaped
 * values, with the values taken in their stored order.
 */
package ro.soldetix.cert.extension;

import java.io.IOException;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;

import ro.soldetix.certs.HtmlUtils;

public class SubjectDirectoryAttributesValue extends ExtensionValue {

  public SubjectDirectoryAttributesValue(String extOid, ASN1Encodable ext, boolean critical)
    throws IllegalArgumentException {

    super(extOid, ext, critical);
  }

  @Override
  protected String renderHtml() throws IOException {
    StringBuilder htmlShow = new StringBuilder();
    SubjectDirectoryAttributes sdaSeq = SubjectDirectoryAttributes.getInstance(
      ASN1Object.fromByteArray(getDEREncoded()));
    
    Vector attributes = sdaSeq.getAttributes();
    if (attributes != null) {
      for (int i = 0, siz = attributes.size(); i < siz; i++) {
        Attribute attribute = (Attribute) attributes.get(i);
        // The break goes only before the second and later blocks, so there is none at the start.
        if (htmlShow.length() > 0) {
          htmlShow.append("<br>");
        }
        ASN1ObjectIdentifier objId = attribute.getAttrType();
        htmlShow.append("<ul>");
        htmlShow.append("<li>");
        htmlShow.append(objId);
        // If the attribute has no values array, only its OID is shown, with no equals sign.
        ASN1Encodable[] encodables = attribute.getAttributeValues();
        if (encodables != null) {
          htmlShow.append(EQUALS).append(" ");
          for (int j = 0; j < encodables.length; j++) {
            // The values are appended one after another with no separator, so an attribute with
            // several values shows them joined together.
            htmlShow.append(HtmlUtils.escapeHtml(encodables[j].toString()));
          }
        }
        htmlShow.append("</li>");
        htmlShow.append("</ul>");
      }
    }
    return htmlShow.toString();
  }
  
}
