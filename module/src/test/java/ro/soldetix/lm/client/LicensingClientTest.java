/*
 * Builds a LicensingClient from one options map that is fixed step by step, so each assert sees
 * the first option still wrong. The order of the asserts fixes the order of the checks: missing
 * company, slash in the company, version "v1", installation type "EVERYONE", missing folder, then
 * missing keystore file.
 */
package ro.soldetix.lm.client;

import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.soldetix.lm.api.LicensingOption;
import ro.soldetix.lm.common.exceptions.InvalidOptionException;
import ro.soldetix.lm.common.exceptions.MissingOptionException;

import static org.junit.Assert.*;

/**
 * The rules that the licensing client applies before the licence library is asked.
 */
public class LicensingClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void optionsAreRefusedBeforeTheLicenceLibraryIsAsked() throws Exception {
        LicensingOptionsMap options = new LicensingOptionsMap();
        assertRefused(options, MissingOptionException.class, "The company name is missing.");

        options.setOption(LicensingOption.COMPANY_NAME, "Company/Name");
        // A slash in the company name is refused with this exact message.
        assertRefused(options, InvalidOptionException.class, "The company name cannot contain \\ or / characters");

        options.setOption(LicensingOption.COMPANY_NAME, "Company");
        options.setOption(LicensingOption.PRODUCT_NAME, "Security");
        options.setOption(LicensingOption.PRODUCT_VERSION, "v1");
        // The version "v1" is refused; its message is not checked.
        assertRefused(options, InvalidOptionException.class, null);

        options.setOption(LicensingOption.PRODUCT_VERSION, "1.0");
        options.setOption(LicensingOption.INSTALLATION_TYPE, "EVERYONE");
        // "EVERYONE" is refused as an installation type, while "CURRENT_USER" below passes.
        assertRefused(options, InvalidOptionException.class, null);

        options.setOption(LicensingOption.INSTALLATION_TYPE, "CURRENT_USER");
        options.setOption(LicensingOption.INSTALLATION_FOLDER, folder.getRoot().getAbsolutePath() + "/missing");
        // A folder that does not exist is refused before the keystore is looked at.
        assertRefused(options, InvalidOptionException.class, "The application folder does not exist.");

        options.setOption(LicensingOption.INSTALLATION_FOLDER, folder.getRoot().getAbsolutePath());
        options.setOption(LicensingOption.KEYSTORE, folder.getRoot().getAbsolutePath() + "/missing.jks");
        // With a valid folder, the missing keystore file raises FileNotFoundException itself, not
        // a wrapped exception.
        assertRefused(options, FileNotFoundException.class, null);
    }

    /**
     * The class must match exactly, so a subclass fails the test, and a null message skips the
     * message check. The fail above throws AssertionError, an Error, so this catch never hides it.
     */
    private static void assertRefused(LicensingOptionsMap options, Class<? extends Exception> type, String message) {
        try {
            new LicensingClient(options);
            fail("accepted");
        } catch (Exception ex) {
            assertEquals(type, ex.getClass());
            if (message != null) {
                assertEquals(message, ex.getMessage());
            }
        }
    }
}
