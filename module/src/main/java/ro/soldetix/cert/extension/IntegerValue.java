/*
 * Renders an extension whose value is a single ASN.1 INTEGER as its plain decimal text.
 */
package ro.soldetix.cert.extension;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;

public class IntegerValue extends ExtensionValue {

  public IntegerValue(String extOid, ASN1Encodable ext, boolean critical)
    throws IllegalArgumentException {

    super(extOid, ext, critical);
  }

  @Override
  protected String renderHtml() throws IOException {
	  // The parsed object is cast directly, so an encoding that is not an INTEGER fails with a
	  // ClassCastException.
	  DERInteger sequenceValue = (DERInteger) ASN1Object.fromByteArray(getDEREncoded());
	  BigInteger bigIntValue = sequenceValue.getValue();
	  return bigIntValue.toString();
  }

}
