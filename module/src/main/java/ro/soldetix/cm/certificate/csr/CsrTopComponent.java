package ro.soldetix.cm.certificate.csr;

import ro.soldetix.guiutil.SplitTopComponent;

/**
 * The window of a certificate signing request opened from a file.
 */
public class CsrTopComponent extends SplitTopComponent {

    public CsrTopComponent(CsrPanel csrPanel) {
        // The window's content is the given CSR panel.
        super(csrPanel);
    }
}
