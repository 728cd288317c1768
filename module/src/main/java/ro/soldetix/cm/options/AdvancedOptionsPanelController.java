/*
 * Registers the advanced page in the Certificates options container at position 300, after the
 * general (100) and trust path validation (200) pages. The shared base creates the panel once and
 * routes update, apply and validity to the panel's load, store and valid.
 */
package ro.soldetix.cm.options;

import org.netbeans.spi.options.OptionsPanelController;

/**
 * Controller of the advanced options: where the unlimited strength policy files are downloaded.
 */
@OptionsPanelController.SubRegistration(location = "Certificates", id = "Advanced", position = 300,
        displayName = "#AdvancedOptionsPanelController.displayName",
        keywords = "#AdvancedOptionsPanelController.keywords", keywordsCategory = "Certificates/Advanced")
public final class AdvancedOptionsPanelController extends OptionsPanelControllerSupport<AdvancedOptionsPanel> {

    @Override
    protected AdvancedOptionsPanel createPanel() {
        // The panel keeps this controller to report each edit.
        return new AdvancedOptionsPanel(this);
    }

    @Override
    protected void load(AdvancedOptionsPanel panel) {
        panel.load();
    }

    @Override
    protected void store(AdvancedOptionsPanel panel) {
        panel.store();
    }

    @Override
    protected boolean valid(AdvancedOptionsPanel panel) {
        return panel.valid();
    }
}
