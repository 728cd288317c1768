/*
 * Serves as the base for every extension renderer. It holds an extension's OID, encodable and
 * criticality, and lazily caches the derived name, OID object, DER bytes and HTML. Subclasses
 * supply renderHtml, which is normally driven through getHtmlValue, and most of them parse
 * getDEREncoded back into a typed structure. The shared static helpers turn ASN.1 values and
 * general names into escaped HTML fragments. Their labels come from
 * CertificateUtils.resourceBundle, and lookups return null when no bundle is set.
 */
package ro.soldetix.cert.extension;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.MissingResourceException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERString;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.certs.HtmlUtils;
import ro.soldetix.certs.SerialNumberFormatter;

public abstract class ExtensionValue {

  public static final String UNKNOWN_EXTENSION_KEY = "UnknownExtension";

  protected static final String OPEN_BRACKET = "[";
  protected static final String CLOSE_BRACKET = "]";
  protected static final String OPEN_PAREN = "(";
  protected static final String CLOSE_PAREN = ")";
  protected static final String COMMA = ",";
  protected static final String COMMA_SPACE = ", ";
  protected static final String SPACE = " ";
  protected static final String COLON_DELIMITER = ":";
  protected static final String DOT = ".";
  protected static final String EQUALS = "=";
  
  protected static final String GENERAL_NAME_PREFIX = "GeneralName.";
  protected static final String UNRECOGNIZED_NAME_TYPE_KEY = "UnrecognizedGeneralNameType";
  
  private static final int MASK_BYTE = 0xFF; 
  
  /**
   * These fields start as null and are each filled on first use by their getter. Later calls
   * return the same instance, so the encodable should not change after construction.
   */
  private DERObjectIdentifier derOid = null;
  private ASN1Encodable encodable = null;
  private String oid = null;
  private String name = null;
  private byte[] encodedBytes = null;
  private String value = null;

  private boolean critical;
  
  /**
   * The OID and encodable are both required; a null for either throws before the object is usable,
   * so the getters can rely on them being set.
   */
  public ExtensionValue(String extOid, ASN1Encodable ext, boolean critical) 
    throws IllegalArgumentException {
    
    oid = extOid;
    if (oid == null) {
      throw new IllegalArgumentException("The parameter extOid can not be null!");
    }
    
    encodable = ext;
    if (encodable == null) {
      throw new IllegalArgumentException("The parameter ext can not be null!");
    }
    
    this.critical = critical;
  }
  
  public String getOid() {
    return oid;
  }
  
  /**
   * The extension's display name is found by using the OID string itself as the resource key.
   */
  public String getName() {
    if (name == null) {
      name = lookupName(oid);
    }
    return name;
  }
  
  public DERObjectIdentifier getDERObjectIdentifier() {
    if (derOid == null) {
      derOid = new DERObjectIdentifier(oid);
    }
    return derOid;
  }
  
  public ASN1Encodable getEncodable() {
    return encodable;
  }

  /**
   * The cached array is returned directly, so every subclass that parses it and every caller
   * shares the same bytes.
   */
  public byte[] getDEREncoded() {
    if (encodedBytes == null) {
      encodedBytes = encodable.getDEREncoded();
    }
    return encodedBytes;
  }

  public boolean isCritical() {
    return critical;
  }
  
  /**
   * Renders the extension once through <code>renderHtml</code> and caches the result.
   * @return the HTML-formatted X.509 certificate extension
   * @throws IOException
   */
  public String getHtmlValue() throws IOException {
    if (value == null) {
      value = renderHtml();
    }
    return value;
  }
  
  protected abstract String renderHtml() throws IOException;

  /**
   * A key that is missing, empty or maps to a non-string falls back to the text under
   * UnknownExtension; with no bundle at all it returns null.
   */
  protected String lookupName(String key) {
    if (CertificateUtils.resourceBundle == null) {
      return null;
    }
    try {
      String extensionName = CertificateUtils.resourceBundle.getString(key);
      if (extensionName == null || extensionName.length() == 0) {
        return CertificateUtils.resourceBundle.getString(UNKNOWN_EXTENSION_KEY);
      }
      return extensionName;
    } catch (NullPointerException npe) {
      return CertificateUtils.resourceBundle.getString(UNKNOWN_EXTENSION_KEY);
    } catch (MissingResourceException mre) {
      return CertificateUtils.resourceBundle.getString(UNKNOWN_EXTENSION_KEY);
    } catch (ClassCastException cce) {
      return CertificateUtils.resourceBundle.getString(UNKNOWN_EXTENSION_KEY);
    }
  }

  /**
   * Unlike lookupName, a missing or non-string key yields an empty string with no fallback label,
   * which callers such as formatGeneralName test for.
   */
  protected static String lookupText(String key) {
    if (CertificateUtils.resourceBundle == null) {
      return null;
    }
    try {
      String extensionText = CertificateUtils.resourceBundle.getString(key);
      return extensionText;
    } catch (NullPointerException npe) {
      return "";
    } catch (MissingResourceException mre) {
      return "";
    } catch (ClassCastException cce) {
      return "";
    }
  }

  /**
   * Turns an arbitrary ASN.1 value into HTML text by checking types in a fixed order. Raw bytes
   * become hex, integers use the serial number formatter, strings are escaped, and tagged objects
   * and sequences recurse.
   */
  protected static String formatValue(Object value) {
    if (value instanceof byte[]) {
      return SerialNumberFormatter.toHexString((byte[]) value);
    }
    if (value instanceof DERInteger) {
      return SerialNumberFormatter.formatInteger((DERInteger) value);
    }
    if (value instanceof DERString) {
      return HtmlUtils.escapeHtml(((DERString) value).getString());
    }
    if (value instanceof ASN1TaggedObject) {
      ASN1TaggedObject aTag = (ASN1TaggedObject) value;
      // A tagged object is shown as its tag number in brackets followed by its formatted content,
      // for example "[0]" plus the inner value.
      String tag = OPEN_BRACKET + aTag.getTagNo() + CLOSE_BRACKET;  
       
      return tag + formatValue(aTag.getObject());
    }
    
    if (value instanceof ASN1Sequence) {
      ASN1Sequence asnSeq = (ASN1Sequence) value;
      StringBuilder seqBuffer = new StringBuilder();
      seqBuffer.append(OPEN_BRACKET);
      
      // i is kept outside the loop so the last element can be appended without a trailing
      // separator. Three elements give "[a, b, c]", while an empty sequence leaves i at 0, which
      // is not equal to -1, so the result is "[]".
      int i = 0;
      int siz = asnSeq.size();
      for (; i < siz - 1; i++) {
        Object currObj = asnSeq.getObjectAt(i);
        seqBuffer.append(formatValue(currObj));
        seqBuffer.append(COMMA_SPACE);
      }
      if (i == siz - 1) {
        Object currObj = asnSeq.getObjectAt(i);
        seqBuffer.append(formatValue(currObj));
      }
      
      seqBuffer.append(CLOSE_BRACKET);
      
      return seqBuffer.toString();
    }
    
    String strVal = null;
    try {
      // objects exposing octets (e.g. octet or bit strings) are shown as hex
      Method getOctetsMethod = value.getClass().getMethod("getOctets", (Class<?>[]) null);
      Object[] arguments = null;
      
      byte[] valBytes = (byte[]) getOctetsMethod.invoke(value, arguments);
      strVal = SerialNumberFormatter.toHexString(valBytes);
    } catch (NoSuchMethodError e) {
      // ignored
    } catch (SecurityException e) {
      // ignored
    } catch (NoSuchMethodException e) {
      // ignored
    } catch (IllegalArgumentException e) {
      // ignored
    } catch (IllegalAccessException e) {
      // ignored
    } catch (InvocationTargetException e) {
      // ignored
    }
    // When reflection fails, the value's escaped toString is used instead, and a null value yields
    // null.
    if (strVal == null && value != null) {
      strVal = value.toString();
      strVal = HtmlUtils.escapeHtml(strVal);
    }
    return strVal;
  }

  /**
   * Each name becomes its own list item, so an empty GeneralNames gives "<ul></ul>".
   */
  protected static String formatGeneralNames(GeneralNames generalNames) throws IOException {
    StringBuilder htmlShow = new StringBuilder();
    
    GeneralName[] names = generalNames.getNames();
    htmlShow.append("<ul>");
    for (int i = 0; i < names.length; i++) {
      htmlShow.append("<li>");
      String formattedName = formatGeneralName(names[i]);
      htmlShow.append(formattedName);
      htmlShow.append("</li>");
    }
    htmlShow.append("</ul>");
    
    return htmlShow.toString();
  }

  /**
   * Produces "label: value" for a single general name, with the label chosen by its tag number
   * from the "GeneralName." keys.
   */
  protected static String formatGeneralName(GeneralName generalName) throws IOException {
    StringBuilder nameBuf = new StringBuilder();
    
    String value = null;
    int tag = generalName.getTagNo();
    switch (tag) {
      // otherName [ 0 ]
      case 0:
        // An otherName is read as a sequence of an OID and a value. A known OID uses its own
        // resource text as the label. Otherwise the GeneralName.0 pattern is filled with the OID
        // as argument {0}.
        ASN1Sequence aSeq = (ASN1Sequence) generalName.getName();
        String oid = ((DERObjectIdentifier) aSeq.getObjectAt(0)).getId();
        value = formatValue(aSeq.getObjectAt(1));
        
        // check if the OID is an expected one, otherwise use a generic name for the OID type
        String oidName = lookupText(oid);
        if (oidName == null || oidName.length() == 0) {
          oidName = MessageFormat.format(lookupText(GENERAL_NAME_PREFIX + tag), oid);
        }
        nameBuf.append(oidName).append(COLON_DELIMITER).append(SPACE).append(value);
        break;
        
      // rfc822Name [ 1 ]
      case 1:
        value = generalName.getName().toString();
        nameBuf.append(lookupText(GENERAL_NAME_PREFIX + tag)).append(COLON_DELIMITER).append(SPACE).append(
          HtmlUtils.escapeHtml(value));
        break;
        
      // dNSName [ 2 ]
      case 2:
      // x400Address [ 3 ]
      case 3:
      // ediPartyName [ 5 ]
      case 5:
      // registeredID [ 8 ]  
      case 8:
        nameBuf.append(lookupText(GENERAL_NAME_PREFIX + tag)).append(COLON_DELIMITER).append(SPACE).append(
          HtmlUtils.escapeHtml(String.valueOf(generalName.getName())));
        break;
        
      // directoryName [ 4 ]  
      case 4:
        value = generalName.getName().toString();
        nameBuf.append(lookupText(GENERAL_NAME_PREFIX + tag)).append(COLON_DELIMITER).append(SPACE).append(
          HtmlUtils.escapeHtml(value));
        break;
        
      // uniformResourceIdentifier [ 6 ]
      case 6:
        value = generalName.getName().toString();
        String label = lookupText(GENERAL_NAME_PREFIX + tag);
        // The URI string is passed as both the link target and the link text.
        String toShowFromUri = HtmlUtils.link(value, value);
        nameBuf.append(label).append(COLON_DELIMITER).append(SPACE).append(toShowFromUri);
        break;
        
      // iPAddress [ 7 ]  
      case 7:
        ASN1OctetString addressString = (ASN1OctetString) generalName.getName();
        byte[] addressArray = addressString.getOctets();
        
        StringBuilder octets = new StringBuilder();
        int i = 0;
        for (; i < addressArray.length - 1; i++) {
          octets.append(addressArray[i] & MASK_BYTE);
          octets.append(DOT);
        }
        // This guard keeps an empty octet string from indexing element 0; such a string produces
        // an empty value.
        if (addressArray.length > 0) {
          octets.append(addressArray[i] & MASK_BYTE);
        }
        nameBuf.append(lookupText(GENERAL_NAME_PREFIX + tag)).append(COLON_DELIMITER).append(SPACE).append(octets);
        break;
        
      default:
        tag = generalName.getTagNo();
        value = generalName.getName().toString();
        String message = UNRECOGNIZED_NAME_TYPE_KEY;
        // For any other tag, the UnrecognizedGeneralNameType pattern receives the tag number as
        // argument {0}.
        String strTag = MessageFormat.format(lookupText(message), tag);
        nameBuf.append(strTag).append(COLON_DELIMITER).append(SPACE).append(HtmlUtils.escapeHtml(value));
        break;
    }
    
    return nameBuf.toString();
  }
  
}
