/*
 * Renders any extension as a hex dump by reading its DER bytes in 16-byte chunks and formatting
 * each chunk as one dump line inside a pre block.
 */
package ro.soldetix.cert.extension;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encodable;

import ro.soldetix.certs.HtmlUtils;
import ro.soldetix.certs.SerialNumberFormatter;

public class HexDumpValue extends ExtensionValue {

  private static final int BUFFER_SIZE = 16; 

  public HexDumpValue(String extOid, ASN1Encodable ext, boolean critical) throws IllegalArgumentException {
    super(extOid, ext, critical);
  }
  
  @Override
  protected String renderHtml() throws IOException {
    StringBuilder sb = new StringBuilder();
    
    ByteArrayInputStream derStream = null;
    try {
      // The buffer is reused for every read, and only the first readBytes entries are valid each
      // time. For example, a 40-byte encoding is read as 16, 16 and 8 bytes, so the last line has
      // 8 bytes.
      byte[] buffer = new byte[BUFFER_SIZE];
      byte[] extensionValue = getDEREncoded();
      
      derStream = new ByteArrayInputStream(extensionValue);
      
      int readBytes = -1;
      sb.append("<pre>");
      while ((readBytes = derStream.read(buffer)) != -1) {
        String formattedHexValue = SerialNumberFormatter.hexDumpLine(buffer, readBytes);
        // Each dump line is escaped, because it may contain characters that are meaningful in
        // HTML.
        formattedHexValue = HtmlUtils.escapeHtml(formattedHexValue);
        sb.append(formattedHexValue);
      }
      sb.append("</pre>");
    } finally {
      if (derStream != null) {
        try {
          derStream.close();
        } catch (IOException ioe) {
          // ignored
        }
      }
    }
    
    return sb.toString();
  }

}
