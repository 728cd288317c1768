/*
 * Registers the trust path validation page at position 200 in the Certificates container, between
 * the general and advanced pages. Each hook only delegates: the shared base creates the panel on
 * first use and calls these methods on update, apply and validity checks, so the loading and
 * storing happen in the panel itself.
 */
package ro.soldetix.cm.options;

import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the trust path validation options: the trust stores and the checks used when a
 * certificate path is validated.
 */
@OptionsPanelController.SubRegistration(location = "Certificates", id = "TrustPathValidation", position = 200,
        displayName = "#TrustPathValidationOptionsPanelController.displayName",
        keywords = "#TrustPathValidationOptionsPanelController.keywords", keywordsCategory = "Certificates/TrustPathValidation")
public final class TrustPathValidationOptionsPanelController extends OptionsPanelControllerSupport<TrustPathValidationOptionsPanel> {

    @Override
    protected TrustPathValidationOptionsPanel createPanel() {
        return new TrustPathValidationOptionsPanel(this);
    }

    @Override
    protected void load(TrustPathValidationOptionsPanel panel) {
        panel.load();
    }

    @Override
    protected void store(TrustPathValidationOptionsPanel panel) {
        panel.store();
    }

    @Override
    protected boolean valid(TrustPathValidationOptionsPanel panel) {
        return panel.valid();
    }
}
