package ro.soldetix.cm.certificate.crl;

import ro.soldetix.guiutil.SplitTopComponent;

/**
 * The window of one CRL.
 */
public class CrlTopComponent extends SplitTopComponent {

    /**
     * The given panel is passed unchanged to the split window base class.
     */
    public CrlTopComponent(CrlPanel crlPanel) {
        super(crlPanel);
    }
}
