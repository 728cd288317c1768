/*
 * Wraps a lazily created licensing client. verify and installLicense build the client from the
 * stored options on first use, and every getter afterwards reads from that same client. While no
 * client exists, each getter fails with a LicenseStateException naming it. Creation errors become
 * LicensingExceptions carrying the operation's code: 200 for verify and 100 for install. A missing
 * option is wrapped by verify but passed on by install.
 */
package ro.soldetix.lm.api;

import java.io.IOException;
import java.util.Date;

import ro.soldetix.lm.client.LicensingClient;
import ro.soldetix.lm.common.Entity;
import ro.soldetix.lm.common.LicenseFeature;
import ro.soldetix.lm.common.LicenseType;
import ro.soldetix.lm.common.exceptions.InvalidOptionException;
import ro.soldetix.lm.common.exceptions.LicenseStateException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.exceptions.InvalidPasswordException;
import ro.soldetix.lm.exceptions.LicenseContentException;
import ro.soldetix.lm.exceptions.LicenseNotInstalledException;
import ro.soldetix.lm.exceptions.LicenseVerificationException;
import ro.soldetix.lm.exceptions.LicenseVersionException;
import ro.soldetix.lm.exceptions.SystemDateException;
import ro.soldetix.lm.exceptions.TrialExpiredException;

/**
 * The licence of the product: verifies and installs it through the licensing client, and reads
 * the verified or installed licence. The client is created with the licensing options at the
 * first verify or install.
 */
public class LicenseManager {

    private final LicensingOptions options;

    /**
     * Null until a verify or install call creates it; a failed creation leaves it null, so the
     * next call tries again.
     */
    private LicensingClientApi client = null;

    /**
     * Package-private, so instances come only from code in this package.
     */
    LicenseManager(LicensingOptions options) {
        this.options = options;
    }

    /**
     * @return true: the installed licence is verified (no development licence is installed).
     */
    public boolean isProductionMode() {
        // Returns true whatever the state of the client, without calling it.
        return true;
    }

    /**
     * Verifies the installed licence.
     *
     * @throws LicenseNotInstalledException if no licence is installed or the licence is not
     *         verified.
     */
    public boolean verify() throws LicenseContentException, LicenseNotInstalledException, LicensingException, SystemDateException, TrialExpiredException, LicenseVersionException, LicenseVerificationException {
        try {
            // A false result from the client, not only an exception, becomes
            // LicenseNotInstalledException, so on return the result is always true.
            if (!getClient(200, "ERROR_BASE_VERIFY").verify()) {
                throw new LicenseNotInstalledException("No license is installed.");
            }
        } catch (MissingOptionException ex) {
            // A missing option, from creating the client or from its verify, becomes a
            // LicensingException with code 200, so callers of verify never see
            // MissingOptionException.
            throw new LicensingException(ex.getMessage(), ex, 200, "ERROR_BASE_VERIFY");
        }
        return true;
    }

    /**
     * Installs the licence file.
     */
    public boolean installLicense(String path) throws MissingOptionException, LicensingException, LicenseContentException, LicenseVersionException, LicenseVerificationException {
        // Unlike verify, the result of installFromFile is returned as is, and
        // MissingOptionException reaches the caller.
        return getClient(100, "ERROR_BASE_INSTALL").installFromFile(path);
    }

    /**
     * The client; a missing option is passed on, the other errors of its creation are given as
     * a LicensingException with the code of the operation.
     */
    private LicensingClientApi getClient(int code, String codeName) throws MissingOptionException, LicensingException {
        if (client == null) {
            try {
                // Once set, the client is reused by every later call, so a second verify or
                // install does not rebuild it from the options.
                client = new LicensingClient(options);
            } catch (InvalidPasswordException ex) {
                throw new LicensingException(ex.getMessage(), ex, code, codeName);
            } catch (InvalidOptionException ex) {
                throw new LicensingException(ex.getMessage(), ex, code, codeName);
            } catch (IOException ex) {
                throw new LicensingException(ex.getMessage(), ex, code, codeName);
            }
        }
        return client;
    }

    /**
     * @return true if a licence was verified or installed.
     */
    public boolean hasLicense() {
        if (client == null) {
            return false;
        }
        try {
            // The client's getLicenseType is called only as a probe; a LicenseStateException from
            // it is taken as no licence and gives false.
            client.getLicenseType();
            return true;
        } catch (LicenseStateException ex) {
            return false;
        }
    }

    /**
     * The method name only goes into the exception message.
     */
    private LicensingClientApi client(String method) throws LicenseStateException {
        if (client == null) {
            throw new LicenseStateException("LicenseManager.installLicense(String) or LicenseManager.verify() must be "
                    + "called before you can use the " + method + "() method.");
        }
        return client;
    }

    public LicenseType getLicenseType() throws LicenseStateException {
        return client("getLicenseType").getLicenseType();
    }

    public LicenseFeature getFeature(String featureName) throws MissingOptionException, LicenseStateException {
        return client("getFeature").getFeature(featureName);
    }

    public String getProductName() throws LicenseStateException {
        return client("getProductName").getProductNameFromLicense2();
    }

    public String getLicenseNumber() throws LicenseStateException {
        // The licence number is read from the client's getLicenseID, while getLicenseID below
        // returns the machine identifier.
        return client("getLicenseNumber").getLicenseID();
    }

    /**
     * @return the machine identifier of the licence.
     */
    public String getLicenseID() throws LicenseStateException {
        return client("getLicenseID").getMachineIDFromLicense2();
    }

    public String getIssuer() throws LicenseStateException {
        // getIssuer and getDistributor both read getIssuer2: the former returns only its name, the
        // latter the whole entity.
        return client("getIssuer").getIssuer2().getName();
    }

    public Entity getDistributor() throws LicenseStateException {
        return client("getDistributor").getIssuer2();
    }

    public Entity getHolder() throws LicenseStateException {
        return client("getHolder").getHolder2();
    }

    public String getCategoryName() throws LicenseStateException {
        return client("getCategoryName").getEditionName2();
    }

    public Date getLicenseDate() throws LicenseStateException {
        return client("getLicenseDate").getIssuedDate2();
    }

    public Date getExpirationDate() throws LicenseStateException {
        return client("getExpirationDate").getExpirationDate2();
    }

    public Date getFirstTrialDate() throws LicenseStateException {
        // The first trial date is taken from the client's installation date.
        return client("getFirstTrialDate").getLicenseInstallationDate2();
    }

    public Date getActivationDate() throws LicenseStateException {
        return client("getActivationDate").getStartDate();
    }

    public int getTrialDays() throws LicenseStateException {
        return client("getTrialDays").getLicenseTrialDays2();
    }

    public Date getStartArticleProgramDate() throws LicenseStateException {
        // The article program span comes from the client's support-from and support-to dates.
        return client("getStartArticleProgramDate").getSupportFrom();
    }

    public Date getEndArticleProgramDate() throws LicenseStateException {
        return client("getEndArticleProgramDate").getSupportTo();
    }

    public int getUsersNumber() throws LicenseStateException {
        return client("getUsersNumber").getValidUsersNumber();
    }
}
