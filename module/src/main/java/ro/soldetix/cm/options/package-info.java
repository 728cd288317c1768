/**
 * The option panels of the certificate manager, under Tools > Options > Certificates.
 */
@OptionsPanelController.ContainerRegistration(id = "Certificates", position = 1500,
        categoryName = "#OptionsCategory.Certificates.name", iconBase = "ro/soldetix/cm/options/certificates32.png",
        keywords = "#OptionsCategory.Certificates.keywords", keywordsCategory = "Certificates")
package ro.soldetix.cm.options;

import org.netbeans.spi.options.OptionsPanelController;
