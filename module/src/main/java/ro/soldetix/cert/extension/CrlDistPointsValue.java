/*
 * Renders a certificate's CRL distribution points extension as a nested HTML list. The stored DER
 * bytes are parsed back into distribution points. For each point, an item is added for its name,
 * its reason flags and its CRL issuer, and only the parts that are present are shown. Labels come
 * from the shared resource lookup, and general names are formatted by the base class helpers.
 */
package ro.soldetix.cert.extension;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;

public class CrlDistPointsValue extends ExtensionValue {

  private static final String CRL_NAME_FULL_KEY = "CrlDistributionPoint.0.0";
  private static final String CRL_NAME_RDN_KEY = "CrlDistributionPoint.0.1";
  private static final String CRL_REASONS_KEY = "CrlDistributionPoint.1";
  private static final String CRL_ISSUER_KEY = "CrlDistributionPoint.2";

  private static final String UNKNOWN_CRL_NAME_KEY = "UnknownCrlDistributionPointName";

  private static final String REASON_FLAG_KEY = "ReasonFlag";

  /**
   * Single-bit masks, tested from the highest to the lowest; the label for each set bit is looked
   * up under "ReasonFlag." plus the mask, for example "ReasonFlag.64".
   */
  private static final int[] REASON_FLAG_BITS = { 128, 64, 32, 16, 8, 4, 2 };

  
  public CrlDistPointsValue(String extOid, ASN1Encodable ext, boolean critical)
    throws IllegalArgumentException {

    super(extOid, ext, critical);
  }

  @Override
  protected String renderHtml() throws IOException {
    StringBuilder htmlShow = new StringBuilder();

    String nameStr = null;
    String valStr = null;
    
    // The extension is rebuilt from its cached DER encoding rather than from the held encodable,
    // so any encodable that serializes to a CRLDistPoint structure is accepted.
    CRLDistPoint crlDist = CRLDistPoint.getInstance(
      ASN1Object.fromByteArray(getDEREncoded()));
    DistributionPoint[] distPoints = crlDist.getDistributionPoints();
    

    htmlShow.append("<ul>");
    // nameStr and valStr are shared across iterations but are always reassigned before they are
    // appended, so no value leaks from one point into the next.
    for (DistributionPoint distributionPoint : distPoints) {

      DistributionPointName distPointName = distributionPoint.getDistributionPoint();
      // A point without a name adds no name item, but its reasons and issuer are still listed.
      if (distPointName != null) {

        htmlShow.append("<li>");

        switch (distPointName.getType()) {

          case DistributionPointName.FULL_NAME:
            nameStr = lookupText(CRL_NAME_FULL_KEY);
            // A full name holds a GeneralNames, so it gets its own nested list; the relative form
            // and any other type fall back to the generic value formatter.
            valStr = formatGeneralNames((GeneralNames) distPointName.getName());
            break;

          case DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER:
            nameStr = lookupText(CRL_NAME_RDN_KEY);
            valStr = formatValue(distPointName.getName());
            break;

          default:
            nameStr = lookupText(UNKNOWN_CRL_NAME_KEY);
            valStr = formatValue(distPointName.getName());
        }

        htmlShow.append(nameStr);
        htmlShow.append(COLON_DELIMITER).append(SPACE);
        htmlShow.append(valStr);

        htmlShow.append("</li>");
      }

      ReasonFlags reasonFlags = distributionPoint.getReasons();
      if (reasonFlags != null) {
        nameStr = lookupText(CRL_REASONS_KEY);
        valStr = formatReasonFlags(reasonFlags);

        htmlShow.append("<li>");

        htmlShow.append(nameStr);
        htmlShow.append(COLON_DELIMITER).append(SPACE);
        htmlShow.append(valStr);

        htmlShow.append("</li>");
      }

      GeneralNames crlIssuer = distributionPoint.getCRLIssuer();
      if (crlIssuer != null) {
        nameStr = lookupText(CRL_ISSUER_KEY);
        valStr = formatGeneralNames(crlIssuer);

        htmlShow.append("<li>");

        htmlShow.append(nameStr);
        htmlShow.append(COLON_DELIMITER).append(SPACE);
        htmlShow.append(valStr);

        htmlShow.append("</li>");
      }
    }
    htmlShow.append("</ul>");

    return htmlShow.toString();
  }
  
  /**
   * Builds a comma-separated list of labels from the set bits, in the order of REASON_FLAG_BITS.
   */
  private static String formatReasonFlags(ReasonFlags nReasonFlags) {
    StringBuilder htmlShow = new StringBuilder();

    int reasonInt = nReasonFlags.intValue();

    // For example, intValue 96 has masks 64 and 32 set, giving "<text of ReasonFlag.64>, <text of
    // ReasonFlag.32>". Bits that are not in the array are never shown, and a value with none of
    // the listed bits set yields an empty string.
    for (int reasonBit : REASON_FLAG_BITS) {

      if ((reasonInt & reasonBit) == reasonBit) {
        // The separator is added only once the builder already holds a label, which avoids a
        // leading comma.
        if (htmlShow.length() > 0) {
          htmlShow.append(COMMA_SPACE);
        }

        String flagKey = REASON_FLAG_KEY + DOT + reasonBit;
        String flagValue = lookupText(flagKey);
        htmlShow.append(flagValue);
      }
    }

    return htmlShow.toString();
  }

}
