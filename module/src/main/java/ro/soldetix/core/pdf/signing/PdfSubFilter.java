package ro.soldetix.core.pdf.signing;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

/**
 * The SubFilter of a PDF signature, which names the format of the signature value.
 */
public enum PdfSubFilter {

    /** A raw RSA signature; the signer certificates go into /Cert. */
    ADBE_X509_RSA_SHA1(PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1),
    /** PKCS#7 signed data that encapsulates the SHA-1 hash of the signed bytes. */
    ADBE_PKCS7_SHA1(PDSignature.SUBFILTER_ADBE_PKCS7_SHA1),
    /** Detached PKCS#7 signed data over the signed bytes. */
    ADBE_PKCS7_DETACHED(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);

    /**
     * The PDF name object written as /SubFilter.
     */
    private final COSName name;

    private PdfSubFilter(COSName name) {
        this.name = name;
    }

    public COSName getName() {
        return name;
    }

    /** The sub-filters that an RSA key can sign with. */
    public static PdfSubFilter[] getRsaSubFilters() {
        // All three sub-filters; values() returns a fresh array on each call, so callers may
        // change it.
        return values();
    }

    /** The sub-filters that a DSA key can sign with: x509.rsa_sha1 needs an RSA key. */
    public static PdfSubFilter[] getDsaSubFilters() {
        // A fresh array on each call, so callers may change it.
        return new PdfSubFilter[]{ADBE_PKCS7_SHA1, ADBE_PKCS7_DETACHED};
    }

    /** The PDF name, e.g. "adbe.pkcs7.detached". */
    @Override
    public String toString() {
        // String concatenation and lists show the PDF name, not the constant name.
        return name.getName();
    }
}
