/*
 * Declares what a licence manager calls on the licensing client. installFromFile and verify report
 * problems through a boolean result or through the licence exceptions they declare. Every other
 * method reads one value of the installed licence. Each of those readers declares
 * LicenseStateException, which marks a value asked for before a licence was installed or verified,
 * so install or verify comes first.
 */
package ro.soldetix.lm.api;

import java.util.Date;

import ro.soldetix.lm.common.Entity;
import ro.soldetix.lm.common.LicenseFeature;
import ro.soldetix.lm.common.LicenseType;
import ro.soldetix.lm.common.exceptions.LicenseStateException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.exceptions.LicenseContentException;
import ro.soldetix.lm.exceptions.LicenseNotInstalledException;
import ro.soldetix.lm.exceptions.LicenseVerificationException;
import ro.soldetix.lm.exceptions.LicenseVersionException;
import ro.soldetix.lm.exceptions.SystemDateException;
import ro.soldetix.lm.exceptions.TrialExpiredException;

/**
 * What the licence manager asks of the licensing client: install and verify a licence, and read
 * the installed licence.
 */
public interface LicensingClientApi {

    /**
     * Besides the boolean result, failure can come as a general licensing error, invalid content,
     * a licence for another product version, or a failed verification.
     */
    boolean installFromFile(String licFileName) throws LicensingException, LicenseContentException, LicenseVersionException, LicenseVerificationException;

    /**
     * Adds three failures to those of installFromFile: no licence installed, a system date set
     * back, and an expired trial.
     */
    boolean verify() throws LicenseContentException, LicenseNotInstalledException, LicensingException, SystemDateException, TrialExpiredException, LicenseVersionException, LicenseVerificationException;

    LicenseType getLicenseType() throws LicenseStateException;

    LicenseFeature getFeature(String featureName) throws MissingOptionException, LicenseStateException;

    String getProductNameFromLicense2() throws LicenseStateException;

    String getLicenseID() throws LicenseStateException;

    String getMachineIDFromLicense2() throws LicenseStateException;

    Entity getIssuer2() throws LicenseStateException;

    Entity getHolder2() throws LicenseStateException;

    String getEditionName2() throws LicenseStateException;

    Date getIssuedDate2() throws LicenseStateException;

    Date getExpirationDate2() throws LicenseStateException;

    Date getLicenseInstallationDate2() throws LicenseStateException;

    Date getStartDate() throws LicenseStateException;

    int getLicenseTrialDays2() throws LicenseStateException;

    Date getSupportFrom() throws LicenseStateException;

    Date getSupportTo() throws LicenseStateException;

    int getValidUsersNumber() throws LicenseStateException;
}
