/*
 * Shows the certificate's current expiry date above three text fields for year, month and day,
 * with a hidden error line below them. The caller reads the trimmed strings and does all parsing
 * and checking itself. When it refuses an input it can call resetMarkers and then the mark
 * methods, which turn field labels red or show the error line. The labels' original colour is
 * saved while the components are built, so resetMarkers can restore it.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;

import org.openide.util.NbBundle;

/**
 * Asks for the new expiry date (year, month, day) of a self-signed certificate. The fields start
 * with the current expiry date; the action marks the fields it refuses.
 */
public class ExtendValidityPeriodPanel extends javax.swing.JPanel {

    private javax.swing.JLabel currentDateLabel;
    private javax.swing.JLabel yearLabel;
    private javax.swing.JTextField yearField;
    private javax.swing.JLabel monthLabel;
    private javax.swing.JTextField monthField;
    private javax.swing.JLabel dayLabel;
    private javax.swing.JTextField dayField;
    private javax.swing.JLabel invalidDateLabel;

    /**
     * Foreground of the labels as first created; resetMarkers sets it back after a red mark.
     */
    private Color labelColor;

    /**
     * @param currentNotAfter the present expiry date of the certificate
     */
    public ExtendValidityPeriodPanel(Date currentNotAfter) {
        initComponents();

        // Calendar.getInstance uses the default time zone, so the fields show the expiry date in
        // local time; an expiry near midnight UTC can show as the day before or after.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentNotAfter);
        yearField.setText(String.valueOf(calendar.get(Calendar.YEAR)));
        // The month is shown 1-12, the way the action reads it back.
        monthField.setText(String.valueOf(calendar.get(Calendar.MONTH) + 1));
        dayField.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        // The date is a message argument, so the bundle's pattern decides how it is formatted.
        currentDateLabel.setText(NbBundle.getMessage(ExtendValidityPeriodPanel.class, "ExtendValidityPeriodPanel.currentDateLabel.text",
                currentNotAfter));
    }

    public String getDialogTitle() {
        return NbBundle.getMessage(ExtendValidityPeriodPanel.class, "ExtendValidityPeriodPanel.dialogTitle");
    }

    /**
     * An empty field gives an empty string; surrounding spaces are dropped, and nothing here
     * checks that the text is a number.
     */
    public String getYearAsString() {
        return yearField.getText().trim();
    }

    public String getMonthAsString() {
        return monthField.getText().trim();
    }

    public String getDayAsString() {
        return dayField.getText().trim();
    }

    /**
     * Clears the marks of a previous refused input.
     */
    public void resetMarkers() {
        yearLabel.setForeground(labelColor);
        monthLabel.setForeground(labelColor);
        dayLabel.setForeground(labelColor);
        invalidDateLabel.setVisible(false);
    }

    /**
     * Only the label turns red; the field keeps its text so the user can correct it.
     */
    public void markYearFieldInvalid() {
        yearLabel.setForeground(Color.RED);
    }

    public void markMonthFieldInvalid() {
        monthLabel.setForeground(Color.RED);
    }

    public void markDayFieldInvalid() {
        dayLabel.setForeground(Color.RED);
    }

    /**
     * Hidden again only by resetMarkers.
     */
    public void setInvalidDateVisible() {
        invalidDateLabel.setVisible(true);
    }

    private void initComponents() {
        currentDateLabel = new javax.swing.JLabel();
        yearLabel = new javax.swing.JLabel(NbBundle.getMessage(ExtendValidityPeriodPanel.class, "ExtendValidityPeriodPanel.yearLabel.text"));
        // The column counts of 4 and 2 set preferred widths only; they do not limit how much can
        // be typed.
        yearField = new javax.swing.JTextField(4);
        monthLabel = new javax.swing.JLabel(NbBundle.getMessage(ExtendValidityPeriodPanel.class, "ExtendValidityPeriodPanel.monthLabel.text"));
        monthField = new javax.swing.JTextField(2);
        dayLabel = new javax.swing.JLabel(NbBundle.getMessage(ExtendValidityPeriodPanel.class, "ExtendValidityPeriodPanel.dayLabel.text"));
        dayField = new javax.swing.JTextField(2);
        invalidDateLabel = new javax.swing.JLabel(NbBundle.getMessage(ExtendValidityPeriodPanel.class, "ExtendValidityPeriodPanel.invalidDateLabel.text"));
        // Red from the start and hidden until setInvalidDateVisible.
        invalidDateLabel.setForeground(Color.RED);
        invalidDateLabel.setVisible(false);
        // Read before any mark is set, so this is the look-and-feel colour.
        labelColor = yearLabel.getForeground();

        // Row 0 holds the current date across six columns, row 1 the three label and field pairs,
        // row 2 the error line across six columns.
        setLayout(new java.awt.GridBagLayout());
        java.awt.Insets insets = new java.awt.Insets(5, 5, 5, 5);
        add(currentDateLabel, new java.awt.GridBagConstraints(0, 0, 6, 1, 0.0, 0.0, java.awt.GridBagConstraints.LINE_START,
                java.awt.GridBagConstraints.NONE, insets, 0, 0));
        javax.swing.JComponent[] row = {yearLabel, yearField, monthLabel, monthField, dayLabel, dayField};
        // The index is the grid column, so the pairs sit at columns 0 to 5 in year, month, day
        // order.
        for (int i = 0; i < row.length; i++) {
            add(row[i], new java.awt.GridBagConstraints(i, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.LINE_START,
                    java.awt.GridBagConstraints.NONE, insets, 0, 0));
        }
        add(invalidDateLabel, new java.awt.GridBagConstraints(0, 2, 6, 1, 0.0, 0.0, java.awt.GridBagConstraints.LINE_START,
                java.awt.GridBagConstraints.NONE, insets, 0, 0));
    }
}
