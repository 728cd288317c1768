/*
 * Renders a subject key identifier extension as a labelled hex string. The key identifier bytes
 * are converted to hex digits and then grouped for readability.
 */
package ro.soldetix.cert.extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

import ro.soldetix.certs.SerialNumberFormatter;

public class SubjectKeyIdentifierValue extends ExtensionValue {

  private static final String SUBJECT_KEY_ID_KEY = "SubjectKeyIdentifier";

  
  public SubjectKeyIdentifierValue(String extOid, ASN1Encodable ext, boolean critical)
    throws IllegalArgumentException {

    super(extOid, ext, critical);
  }

  @Override
  protected String renderHtml() throws IOException {
    
    SubjectKeyIdentifier subjectKeyId = SubjectKeyIdentifier.getInstance(
      ASN1Object.fromByteArray(getDEREncoded()));
    
    byte[] keyBytes = subjectKeyId.getKeyIdentifier();
    
    String keyBytesString = SerialNumberFormatter.toHexString(keyBytes);
    // A space separator, a group size of 4 and a true flag are passed to groupCharacters, and that
    // method decides the exact grouping.
    String formattedSubjectId = SerialNumberFormatter.groupCharacters(keyBytesString, SPACE, 4, true);
      
    // The result is the SubjectKeyIdentifier label, then one space, then the grouped hex; a
    // missing label key leaves the text starting with that space.
    String htmlShow = lookupText(SUBJECT_KEY_ID_KEY) + " " + formattedSubjectId;
    
    return htmlShow;
  }

}
