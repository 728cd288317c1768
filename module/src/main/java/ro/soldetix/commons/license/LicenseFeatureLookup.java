/*
 * Asks the license manager obtained from LicensingFactory for a feature by name and returns it. If
 * the lookup throws any of the six caught exception types, it returns null instead.
 */
package ro.soldetix.commons.license;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import ro.soldetix.lm.common.LicenseFeature;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.LicenseStateException;

public final class LicenseFeatureLookup {

    private static final Logger logger = Logger.getLogger(Installer.class.getName());

    /**
     * Each caught exception is logged at INFO level with its stack trace and then swallowed.
     * Callers therefore get null on any of these failures and cannot tell which one occurred.
     */
    public static LicenseFeature findFeature(String featureName) {

        LicenseFeature feature = null;
        try {
            feature = ro.soldetix.lm.api.LicensingFactory.getLicenseManager().getFeature(featureName);
        } catch (LicenseStateException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (MissingOptionException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (LicensingException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (ro.soldetix.lm.exceptions.InvalidPasswordException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (ro.soldetix.lm.common.exceptions.InvalidOptionException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return feature;
    }
}
