package ro.soldetix.cm.certificate;

import ro.soldetix.guiutil.SplitTopComponent;

/**
 * The window of a certificate opened from a file.
 */
public class CertificateTopComponent extends SplitTopComponent {

    /**
     * The certificate view is handed to the split window unchanged.
     */
    public CertificateTopComponent(CertificatePanel certificatePanel) {
        super(certificatePanel);
    }
}
