/*
 * Holds the product terms a licence carries. These are the edition and its features, the licence
 * and machine IDs, the covered versions, the type and trial length, seat counts, the support
 * period and free-form custom data. There are no setters, so the values are fixed once an instance
 * exists.
 */
package ro.soldetix.lm.common;

import java.io.Serializable;
import java.util.Date;

/**
 * The product data that a licence carries (the extra content of the licence).
 */
public class License implements Serializable {

    private static final long serialVersionUID = 1L;

    private Edition edition;

    private String licenseID;

    private String machineID;

    private Version version;

    private Version upgradeVersionTo;

    private LicenseType licenseType;

    /**
     * Trial length in days; it is 0 when not set, as with every int field here.
     */
    private int trialDays;

    private Object customData;

    /**
     * Machine seat count; 0 when not set.
     */
    private int validMachinesNumber;

    /**
     * User seat count, passed on by getValidUsersNumber of the client; 0 when not set.
     */
    private int validUsersNumber;

    private Date supportFrom;

    private Date supportTo;

    public Edition getEdition() {
        return edition;
    }

    public String getLicenseID() {
        return licenseID;
    }

    public String getMachineID() {
        return machineID;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * @return the first product version (exclusive) that this licence no longer covers, or null.
     */
    public Version getUpgradeVersionTo() {
        return upgradeVersionTo;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public int getTrialDays() {
        return trialDays;
    }

    public Object getCustomData() {
        return customData;
    }

    public int getValidMachinesNumber() {
        return validMachinesNumber;
    }

    public int getValidUsersNumber() {
        return validUsersNumber;
    }

    public Date getSupportFrom() {
        return supportFrom;
    }

    public Date getSupportTo() {
        return supportTo;
    }
}
