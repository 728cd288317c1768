package ro.soldetix.pdf.signature;

import java.util.ArrayList;
import java.util.List;

import ro.soldetix.csr.SignatureVerificationResult;

/**
 * The verification result of a whole PDF document: the overall status, detail and report, and
 * the signatures found, in document order.
 */
public class XmlElement extends SignatureVerificationResult {

  private final List<PdfSignatureInfo> signatures = new ArrayList<PdfSignatureInfo>();

  public void addChild(PdfSignatureInfo signature) {
    signatures.add(signature);
  }

  public List<PdfSignatureInfo> getSignatures() {
    // Returns the live list, so changes made by callers show in this result.
    return signatures;
  }
}
