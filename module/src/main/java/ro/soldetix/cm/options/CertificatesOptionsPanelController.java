/*
 * Registers the general page first in the Certificates options container, at position 100. The
 * shared base makes the panel once and passes update, apply and validity on to the panel's load,
 * store and valid.
 */
package ro.soldetix.cm.options;

import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the general certificate manager options.
 */
@OptionsPanelController.SubRegistration(location = "Certificates", id = "General", position = 100,
        displayName = "#CertificatesOptionsPanelController.displayName",
        keywords = "#CertificatesOptionsPanelController.keywords", keywordsCategory = "Certificates/General")
public final class CertificatesOptionsPanelController extends OptionsPanelControllerSupport<CertificatesOptionsPanel> {

    @Override
    protected CertificatesOptionsPanel createPanel() {
        // Given this controller, the panel calls changed() on each edit.
        return new CertificatesOptionsPanel(this);
    }

    @Override
    protected void load(CertificatesOptionsPanel panel) {
        panel.load();
    }

    @Override
    protected void store(CertificatesOptionsPanel panel) {
        panel.store();
    }

    @Override
    protected boolean valid(CertificatesOptionsPanel panel) {
        return panel.valid();
    }
}
