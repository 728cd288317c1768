/*
 * Builds a read-only Swing view of one license's details and can turn those details into key =
 * value lines on the clipboard. The constructor first creates the labels with bundle default
 * texts, then overwrites or hides them depending on which values are present and whether the
 * license type is a trial. Labels show UTC dates, while separate string fields keep UTC
 * date-times, or "lifetime" where a period has no end, for the clipboard. copy reads those fields
 * together with the current label texts, so it reproduces whatever state the constructor left
 * behind.
 */
package ro.soldetix.commons.license;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

import ro.soldetix.lm.api.LicensingOption;
import ro.soldetix.lm.common.Entity;
import ro.soldetix.lm.common.LicenseType;

/**
 * Shows the details of the installed license and can copy them to the clipboard.
 */
public class ViewLicensePanel extends javax.swing.JPanel implements ClipboardOwner {

    /**
     * Clipboard-only versions of the four dates, holding date-time text written by the
     * constructor. expirationDateText is always set, either to a date or to lifetimeText. The
     * other three stay empty when their dates are null, except that supportUntilText becomes
     * lifetimeText when only a support start is known.
     */
    private String expirationDateText = "";
    private String startDateText = "";
    private String supportFromText = "";
    private String supportUntilText = "";
    /**
     * Shown and copied in place of an end date when the license or its support period has no end.
     */
    private final String lifetimeText = "lifetime";
    /**
     * Created in initComponents. The ...Value labels carry the data and the ...Label ones carry
     * their captions; the constructor shows or hides each caption together with its value.
     */
    private JLabel licenseTypeValue;
    private JLabel categoryNameLabel;
    private JLabel expirationDateLabel;
    private JLabel expirationDateValue;
    private JLabel holderCompanyValue;
    private JLabel holderEmailValue;
    private JLabel holderNameValue;
    private JPanel holderPanel;
    private JLabel categoryValue;
    private JLabel licenseIdLabel;
    private JLabel licenseIdValue;
    private JPanel detailsPanel;
    private JLabel licenseTypeLabel;
    private JLabel startDateLabel;
    private JLabel startDateValue;
    private JLabel supportFromLabel;
    private JLabel supportFromValue;
    private JLabel supportUntilLabel;
    private JLabel supportUntilValue;
    private JLabel trialDaysLabel;
    private JLabel trialDaysValue;
    private JLabel usersNumberLabel;
    private JLabel usersNumberValue;

    /**
     * Each optional value either overwrites the default bundle text of its label or leaves it in
     * place. Rows that depend on a value, such as expiration, trial days, users and support, also
     * toggle the visibility of their caption and value as a pair.
     */
    public ViewLicensePanel(LicenseType lt, String productName, String licenseID, String issuer, String categoryName,
            Date licenseDate, Date expirationDate, Date firstTrialDate, Date activationDate, int trialDays, Entity holder,
            Entity distributor, String HDDID, int usersNumber, Date startArticleProgramDate, Date endArticleProgramDate) {
        // Every label must exist before any of them is touched below.
        initComponents();

        // sdf gives a date plus zone for the labels, and sdf2 adds the time for the clipboard.
        // Both are forced to UTC, so a moment just after local midnight in a zone east of UTC
        // shows the previous calendar day, the same on every machine.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd z");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both support rows start hidden. Only the support-until row is made visible again,
        // further down, when a support date is given.
        supportUntilLabel.setVisible(false);
        supportUntilValue.setVisible(false);
        supportFromLabel.setVisible(false);
        supportFromValue.setVisible(false);

        // A null type leaves the bundle default text in the type value.
        if (lt != null) {
            licenseTypeValue.setText(lt.getLicenseTypeName());
        }

        // A null category leaves the bundle default text in place.
        if (categoryName != null) {
            categoryValue.setText(categoryName);
        }

        // The activation date serves as the start date. For a trial with a known first-trial date,
        // it is overwritten below, in both the label and the clipboard text.
        if (activationDate != null) {
            startDateValue.setText(sdf.format(activationDate));
            startDateText = sdf2.format(activationDate);
        }

        // The expiration caption and value are shown or hidden as a pair; the clipboard text is
        // set in both branches.
        if (expirationDate != null) {
            expirationDateLabel.setVisible(true);
            expirationDateValue.setVisible(true);
            expirationDateValue.setText(sdf.format(expirationDate));
            expirationDateText = sdf2.format(expirationDate);
        } else {
            expirationDateLabel.setVisible(false);
            expirationDateValue.setVisible(false);
            // No expiration date means a lifetime license.
            expirationDateText = lifetimeText;
        }

        // Trial licenses hide the category row and show the remaining trial days instead.
        // Non-trial licenses hide the trial-days row.
        if (lt.isTrial()) {
            categoryValue.setVisible(false);
            categoryNameLabel.setVisible(false);

            // When trialDays is non-zero but firstTrialDate is null, neither branch runs, and the
            // trial row keeps its bundle default text and visibility.
            if (trialDays == 0) {
                // the trial duration is unlimited.
                setTrialDays("", false);
            } else if (firstTrialDate != null) {
                // Remaining days are the trial length minus the whole days elapsed since first
                // use. For example, 30 trial days with a first trial 12.5 days ago gives 30 - 12 =
                // 18. Once the trial has run out, the value becomes zero or negative.
                startDateValue.setText(sdf.format(firstTrialDate));
                startDateText = sdf2.format(firstTrialDate);
                setTrialDays(String.valueOf(trialDays - daysSince(firstTrialDate)), true);
            }
        } else {
            setTrialDays("", false);
        }

        // A missing holder field is blanked and hidden, so the titled box shows no bundle default
        // text. With no holder at all, all three labels keep their default texts, and copy
        // includes those texts.
        if (holder != null) {
            if (holder.getName() != null) {
                holderNameValue.setText(holder.getName());
            } else {
                holderNameValue.setText("");
                holderNameValue.setVisible(false);
            }
            if (holder.getOrganization() != null) {
                holderCompanyValue.setText(holder.getOrganization());
            } else {
                holderCompanyValue.setText("");
                holderCompanyValue.setVisible(false);
            }
            if (holder.getEmail() != null) {
                holderEmailValue.setText(holder.getEmail());
            } else {
                holderEmailValue.setText("");
                holderEmailValue.setVisible(false);
            }
        }

        // A user count of zero or less hides the row, but the value label keeps its bundle default
        // text, which copy still includes.
        if (usersNumber > 0) {
            usersNumberValue.setText(String.valueOf(usersNumber));
        } else {
            usersNumberLabel.setVisible(false);
            usersNumberValue.setVisible(false);
        }

        // The license id row shows the HDDID argument, which the action fills from getLicenseID,
        // not from getLicenseNumber.
        if (HDDID != null) {
            licenseIdValue.setText(HDDID);
        }

        // The support start fills both the label and the clipboard text. The visibility of the
        // support-until row is decided next.
        if (startArticleProgramDate != null) {
            supportFromValue.setText(sdf.format(startArticleProgramDate));
            supportFromText = sdf2.format(startArticleProgramDate);
        }

        // An end date shows the support-until row with that date, and a start without an end shows
        // lifetimeText. With neither date, the row stays hidden and supportUntilText stays empty.
        if (endArticleProgramDate != null) {
            supportUntilLabel.setVisible(true);
            supportUntilValue.setVisible(true);
            supportUntilValue.setText(sdf.format(endArticleProgramDate));
            supportUntilText = sdf2.format(endArticleProgramDate);
        } else if (startArticleProgramDate != null) {
            supportUntilLabel.setVisible(true);
            supportUntilValue.setVisible(true);
            supportUntilValue.setText(lifetimeText);
            supportUntilText = lifetimeText;
        }
    }

    /**
     * The important flag is the visibility of both the trial caption and its value; the text is
     * set even when they are hidden.
     */
    private void setTrialDays(String value, boolean important) {
        trialDaysValue.setText(value);
        trialDaysValue.setVisible(important);
        trialDaysLabel.setVisible(important);
    }

    public String getDialogTitle() {
        return NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.dialogTitle");
    }

    /**
     * Counts whole days from firstTrialDate to now: the millisecond difference is divided by
     * 86,400,000 and floored. A difference of 2.9 days gives 2, and a date in the future gives a
     * negative count, for example -0.5 days gives -1. The Calendar round trip returns the same
     * milliseconds as the Date values.
     */
    private int daysSince(Date firstTrialDate) {
        Date today = new Date();
        Calendar t = Calendar.getInstance();
        t.setTime(today);
        long ms_today = t.getTimeInMillis();
        t.setTime(firstTrialDate);
        long ms_ds = t.getTimeInMillis();
        return (int) Math.floor((ms_today - ms_ds) / 1000.0 / 60.0 / 60.0 / 24.0);
    }

    /**
     * Builds thirteen key = value lines in a fixed order and puts them on the system clipboard
     * with this panel as owner. The four date keys use the UTC date-time strings kept by the
     * constructor. All other keys use the current label texts, so hidden labels still contribute
     * their blank or default text.
     */
    public void copy() {
        String headerProductName = "productName = ";
        String headerHolderName = "holderName = ";
        String headerHolderCompanyName = "holderCompany = ";
        String headerHolderEmail = "holderEmail = ";
        String headerLicenseTypeName = "licenseType = ";
        String headerCategoryName = "categoryName = ";

        String headerStartDate = "startDate = ";
        String headerExpirationDate = "expirationDate = ";
        String headerUsersNumber = "licensedUsersNumber = ";
        String headerLicenseId = "licenseId = ";
        String headerTrialDays = "trialDays = ";
        String headerSupportFrom = "supportFrom = ";
        String headerSupportTo = "supportTo = ";

        String newLine = System.getProperty("line.separator");

        // The product name comes from the LicensingConfigurationProvider found in the default
        // Lookup, not from the constructor argument, and its option value is converted with
        // toString.
        LicensingConfigurationProvider licensingConfigurationProvider = Lookup.getDefault().lookup(LicensingConfigurationProvider.class);
        String msg = headerProductName + licensingConfigurationProvider.getOption(LicensingOption.PRODUCT_NAME).toString() + newLine;
        msg += headerHolderName + holderNameValue.getText() + newLine;
        msg += headerHolderCompanyName + holderCompanyValue.getText() + newLine;
        msg += headerHolderEmail + holderEmailValue.getText() + newLine;
        msg += headerLicenseTypeName + licenseTypeValue.getText() + newLine;
        msg += headerCategoryName + categoryValue.getText() + newLine;
        // The dates come from the string fields rather than the labels, so they keep the time of
        // day that the labels leave out.
        msg += headerStartDate + startDateText + newLine;
        msg += headerExpirationDate + expirationDateText + newLine;
        msg += headerSupportFrom + supportFromText + newLine;
        msg += headerSupportTo + supportUntilText + newLine;
        msg += headerTrialDays + trialDaysValue.getText() + newLine;
        msg += headerUsersNumber + usersNumberValue.getText() + newLine;
        // The last line has no trailing separator.
        msg += headerLicenseId + licenseIdValue.getText();

        StringSelection stringSelection = new StringSelection(msg);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, this);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Creates every label before any layout is done; the constructor depends on all of them
        // being non-null.
        holderPanel = new javax.swing.JPanel();
        holderNameValue = new javax.swing.JLabel();
        holderCompanyValue = new javax.swing.JLabel();
        holderEmailValue = new javax.swing.JLabel();
        detailsPanel = new javax.swing.JPanel();
        licenseTypeLabel = new javax.swing.JLabel();
        categoryNameLabel = new javax.swing.JLabel();
        expirationDateLabel = new javax.swing.JLabel();
        startDateLabel = new javax.swing.JLabel();
        trialDaysLabel = new javax.swing.JLabel();
        usersNumberLabel = new javax.swing.JLabel();
        licenseIdLabel = new javax.swing.JLabel();
        licenseTypeValue = new javax.swing.JLabel();
        categoryValue = new javax.swing.JLabel();
        startDateValue = new javax.swing.JLabel();
        expirationDateValue = new javax.swing.JLabel();
        trialDaysValue = new javax.swing.JLabel();
        usersNumberValue = new javax.swing.JLabel();
        licenseIdValue = new javax.swing.JLabel();
        supportUntilLabel = new javax.swing.JLabel();
        supportUntilValue = new javax.swing.JLabel();
        supportFromLabel = new javax.swing.JLabel();
        supportFromValue = new javax.swing.JLabel();

        // Fixed 390x300 size. The holder box (370x100) and the details grid (370x190) are sized to
        // fit one above the other inside it.
        setMinimumSize(new java.awt.Dimension(390, 300));
        setPreferredSize(new java.awt.Dimension(390, 300));
        setLayout(new java.awt.GridBagLayout());

        // Holder name, company and email are stacked in one column of the titled box, in rows 0 to
        // 2.
        holderPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.holderPanel.border.title"))); // NOI18N
        holderPanel.setMinimumSize(new java.awt.Dimension(370, 100));
        holderPanel.setPreferredSize(new java.awt.Dimension(370, 100));
        holderPanel.setLayout(new java.awt.GridBagLayout());

        holderNameValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.holderName.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        holderPanel.add(holderNameValue, gridBagConstraints);

        holderCompanyValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.holderCompanyName.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        holderPanel.add(holderCompanyValue, gridBagConstraints);

        holderEmailValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.holderEmail.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        holderPanel.add(holderEmailValue, gridBagConstraints);

        // The holder box sits at outer cell (1,0) and the details grid at (1,1), so both share
        // column 1, and column 0, holding nothing, takes no width.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        add(holderPanel, gridBagConstraints);

        // Details grid layout: captions in column 0 are anchored east and values in column 1 are
        // anchored west. The rows are type 0, category 1, start 2, expiration 3, trial days 4,
        // support from 5, support until 6, users 7 and license id 8.
        detailsPanel.setMinimumSize(new java.awt.Dimension(370, 190));
        detailsPanel.setPreferredSize(new java.awt.Dimension(370, 190));
        detailsPanel.setLayout(new java.awt.GridBagLayout());

        // Every details cell uses weightx 1.0, which splits spare width between the two columns,
        // and insets that put 5 pixels above and to the left of each cell.
        licenseTypeLabel.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.licenseTypeLabel.text", new Object[0])); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(licenseTypeLabel, gridBagConstraints);

        categoryNameLabel.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.categoryNameLabel.text", new Object[0])); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(categoryNameLabel, gridBagConstraints);

        expirationDateLabel.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.expirationDateLabel.text", new Object[0])); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Expiration goes in row 3, below the start date in row 2, even though its caption is
        // created first; the gridy values, not the order of the add calls, decide the row.
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(expirationDateLabel, gridBagConstraints);

        startDateLabel.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.startDateLabel.text", new Object[0])); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(startDateLabel, gridBagConstraints);

        trialDaysLabel.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.trialDaysLabel.text", new Object[0])); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(trialDaysLabel, gridBagConstraints);

        usersNumberLabel.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.usersNumberLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(usersNumberLabel, gridBagConstraints);

        licenseIdLabel.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.licenseIDLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(licenseIdLabel, gridBagConstraints);

        // Value labels start with bundle default texts, and the constructor overwrites them only
        // when it has data.
        licenseTypeValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.LicenseTypeValue.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(licenseTypeValue, gridBagConstraints);

        categoryValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.licenseCategoryValue.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(categoryValue, gridBagConstraints);

        startDateValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.starteDateValue.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(startDateValue, gridBagConstraints);

        expirationDateValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.expirationDateValue.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(expirationDateValue, gridBagConstraints);

        trialDaysValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.trialDaysValue.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(trialDaysValue, gridBagConstraints);

        usersNumberValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.usersNumberValue.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(usersNumberValue, gridBagConstraints);

        licenseIdValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.licenseIDValue.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(licenseIdValue, gridBagConstraints);

        // Support rows 5 and 6 are built here like the others, then hidden by the constructor
        // right after this method returns.
        supportUntilLabel.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.supportUntilLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(supportUntilLabel, gridBagConstraints);

        supportUntilValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.supportUntilValue.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(supportUntilValue, gridBagConstraints);

        supportFromLabel.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.supportFromLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(supportFromLabel, gridBagConstraints);

        supportFromValue.setText(org.openide.util.NbBundle.getMessage(ViewLicensePanel.class, "ViewLicensePanel.supportFromValue.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        detailsPanel.add(supportFromValue, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        add(detailsPanel, gridBagConstraints);
    }

    /**
     * Required by ClipboardOwner; the panel keeps nothing that would need releasing when another
     * owner takes the clipboard.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
