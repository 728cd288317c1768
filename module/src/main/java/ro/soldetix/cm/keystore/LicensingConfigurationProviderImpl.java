/*
 * Answers licensing queries by LicensingOption. Product, company and installation texts come from
 * the resource bundle. The keystore alias, password and cipher are rebuilt from encoded constants
 * through EncodedText.
 */
package ro.soldetix.cm.keystore;

import org.openide.util.NbBundle;

import ro.soldetix.commons.license.LicensingConfigurationProvider;
import ro.soldetix.lm.api.InstallationType;
import ro.soldetix.lm.api.LicensingOption;
import ro.soldetix.lm.common.util.EncodedText;

/**
 * Supplies licensing settings by LicensingOption; options not in the switch give null.
 */
public class LicensingConfigurationProviderImpl implements LicensingConfigurationProvider {

    /**
     * Encoded values are turned into text by EncodedText only when the matching option is
     * requested.
     */
    String KEYSTORE_ALIAS_OFUSCATED = "4FA9444D6358D4A421D5B1E5B4737AF8338BEA9DE2DA0110";
    String KEYSTORE_PASSWORD_OFUSCATED = "F667CA7895F44007919352F6B20FB99C1FE0B7705BFC3CED353663C2C235549C";
    String CIPHER_OFUSCATED = "582CDD24A9B1947BD36E0CB45B7E677673081CC92746C7530F6D381D88F231BF";

    /**
     * Any option without a case here falls through to return null.
     */
    public Object getOption(LicensingOption option) {
        switch (option) {
            case PRODUCT_NAME:
                return NbBundle.getMessage(LicensingConfigurationProviderImpl.class, "PRODUCT_NAME");

            case PRODUCT_VERSION:
                return NbBundle.getMessage(LicensingConfigurationProviderImpl.class, "PRODUCT_VERSION");

            case KEYSTORE_ALIAS:
                return new EncodedText(this.KEYSTORE_ALIAS_OFUSCATED).toString();

            case KEYSTORE_PASSWORD:
                return new EncodedText(this.KEYSTORE_PASSWORD_OFUSCATED).toString();

            case CIPHER:
                return new EncodedText(this.CIPHER_OFUSCATED).toString();

            case INSTALLATION_TYPE:
                String type = NbBundle.getMessage(LicensingConfigurationProviderImpl.class, "INSTALLATION_TYPE");
                // valueOf throws IllegalArgumentException if the bundle text does not match a
                // constant name exactly; name() then returns that same name.
                InstallationType inst = InstallationType.valueOf(type);
                return inst.name();

            case COMPANY_NAME:
                return NbBundle.getMessage(LicensingConfigurationProviderImpl.class, "COMPANY_NAME");

        }
        return null;
    }

    public String getInstallBase() {
        return NbBundle.getMessage(LicensingConfigurationProviderImpl.class, "EXTERNAL_FILES_MODULE");
    }
}
