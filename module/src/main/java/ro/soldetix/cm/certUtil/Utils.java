package ro.soldetix.cm.certUtil;

import java.util.List;

import ro.soldetix.cm.certificate.CertificateExtensionsPanel;

/**
 * Helpers shared by the certificate and CRL views.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @param extensions the extensions to be shown (ExtensionValue items)
     * @param crlEntryExtensions true for the extensions of a revoked-certificate entry
     * @return the table of the extensions, or null when there are none
     */
    @SuppressWarnings("unchecked")
    public static CertificateExtensionsPanel getExtensionsPanel(List extensions, boolean crlEntryExtensions) {
        if (extensions == null || extensions.isEmpty()) {
            return null;
        }
        return new CertificateExtensionsPanel(extensions, crlEntryExtensions);
    }
}
