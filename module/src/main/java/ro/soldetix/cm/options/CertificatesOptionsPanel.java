package ro.soldetix.cm.options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * General options of the certificate manager: when certificates count as expiring, the memory
 * warning threshold, the log level, what is kept of opened key stores and the largest size offered
 * for a new secret key. The values are read from
 * the module preferences by the code that uses them.
 */
public class CertificatesOptionsPanel extends JPanel {

    /** Days before the end of validity from which a certificate is shown as expiring. */
    public static final int EXPIRY_DEFAULT_VALUE = 30;
    /** Percent of the maximum heap above which the memory warning is shown. */
    public static final int MEMORY_MAX_THRESHOLD_PERCENT_DEFAULT_VALUE = 90;
    /** The java.util.logging level value of the module loggers. */
    public static final int LOG_LEVEL_DEFAULT_VALUE = Level.INFO.intValue();
    /** The int value of {@link KeyStorePersistenceLevels#NAME_ONLY_PERSISTENCE}. */
    public static final int KEY_STORE_PERSISTENCE_LEVEL_DEFAULT_VALUE = 1;
    /** The largest size, in bits, offered for a new secret key: no limit. */
    public static final int SECRET_KEY_MAX_SIZE_DEFAULT_VALUE = Integer.MAX_VALUE;

    /**
     * Preference keys of the general options; a key is stored under the name of its constant.
     */
    public static enum PreferenceKey {

        /**
         * The constant names are the stored keys. Renaming one loses the saved value, and load()
         * then shows the default.
         */
        EXPIRY,
        MEMORY_MAX_THRESHOLD_PERCENT,
        LOG_LEVEL,
        KEY_STORE_PERSISTENCE_LEVEL,
        SECRET_KEY_MAX_SIZE
    }

    /** The log levels offered, from the fewest messages to the most. */
    private static final Level[] LOG_LEVELS = {Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST};

    private final CertificatesOptionsPanelController controller;
    /**
     * Expiry runs from 0 to 3650 days in steps of 1. A value of 0 counts a certificate as expiring
     * only from its end date.
     */
    private final JSpinner expirySpinner = new JSpinner(new SpinnerNumberModel(EXPIRY_DEFAULT_VALUE, 0, 3650, 1));
    /**
     * The threshold is a percentage from 0 to 100 of the maximum heap.
     */
    private final JSpinner memoryThresholdSpinner = new JSpinner(new SpinnerNumberModel(MEMORY_MAX_THRESHOLD_PERCENT_DEFAULT_VALUE, 0, 100, 1));
    /**
     * The items are Level objects, so store() can cast the selection back and keep its int value.
     */
    private final JComboBox logLevelCombo = new JComboBox(new DefaultComboBoxModel(LOG_LEVELS));
    private final JComboBox persistenceLevelCombo = new JComboBox(new DefaultComboBoxModel(KeyStorePersistenceLevels.values()));
    /**
     * The minimum is 1 bit and the maximum is Integer.MAX_VALUE. The default equals that maximum,
     * which is read as no limit.
     */
    private final JSpinner secretKeyMaxSizeSpinner = new JSpinner(new SpinnerNumberModel(SECRET_KEY_MAX_SIZE_DEFAULT_VALUE, 1, Integer.MAX_VALUE, 1));

    public CertificatesOptionsPanel(CertificatesOptionsPanelController controller) {
        this.controller = controller;
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        // Each row index is the gridy of that row. The glue added after the last row relies on
        // rows 0 to 4 being taken.
        addRow(this, 0, "CertificatesOptionsPanel.expiryLabel.text", expirySpinner, false);
        addRow(this, 1, "CertificatesOptionsPanel.memoryThresholdLabel.text", memoryThresholdSpinner, false);
        addRow(this, 2, "CertificatesOptionsPanel.logLevelLabel.text", logLevelCombo, false);
        addRow(this, 3, "CertificatesOptionsPanel.persistenceLevelLabel.text", persistenceLevelCombo, false);
        addRow(this, 4, "CertificatesOptionsPanel.secretKeyMaxSizeLabel.text", secretKeyMaxSizeSpinner, false);
        // RELATIVE: the glue goes below the last row
        add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1, 1, GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // The spinners report through change events and the combos through action events. Both
        // only mark the page as edited.
        ChangeListener changeListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                controller.changed();
            }
        };
        ActionListener actionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.changed();
            }
        };
        expirySpinner.addChangeListener(changeListener);
        memoryThresholdSpinner.addChangeListener(changeListener);
        secretKeyMaxSizeSpinner.addChangeListener(changeListener);
        logLevelCombo.addActionListener(actionListener);
        persistenceLevelCombo.addActionListener(actionListener);
    }

    /**
     * Adds a row of an options panel: the label, from the bundle of this package, and the field,
     * which takes the rest of the width if stretch is true.
     */
    static void addRow(JPanel panel, int row, String labelKey, JComponent field, boolean stretch) {
        JLabel label = new JLabel();
        // Mnemonics takes the mnemonic from the '&' in the bundle text and removes the marker from
        // the shown label.
        Mnemonics.setLocalizedText(label, NbBundle.getMessage(CertificatesOptionsPanel.class, labelKey));
        // Linking the label to the field makes the mnemonic move focus to the field.
        label.setLabelFor(field);
        panel.add(label, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(5, 10, 5, 5), 0, 0));
        // The field gets weightx 1 only when stretch is set. Otherwise it keeps its preferred
        // width and the spare width stays empty.
        panel.add(field, new GridBagConstraints(1, row, 1, 1, stretch ? 1 : 0, 0, GridBagConstraints.WEST,
                stretch ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, new Insets(5, 0, 5, 10), 0, 0));
    }

    /**
     * Shows the stored values, or the defaults where none is stored.
     */
    void load() {
        Preferences prefs = NbPreferences.forModule(CertificatesOptionsPanel.class);
        expirySpinner.setValue(prefs.getInt(PreferenceKey.EXPIRY.toString(), EXPIRY_DEFAULT_VALUE));
        memoryThresholdSpinner.setValue(prefs.getInt(PreferenceKey.MEMORY_MAX_THRESHOLD_PERCENT.toString(),
                MEMORY_MAX_THRESHOLD_PERCENT_DEFAULT_VALUE));
        // Level.equals compares int values, so a stored 800 selects the INFO entry. A stored value
        // not in LOG_LEVELS leaves the selection unchanged.
        logLevelCombo.setSelectedItem(Level.parse(Integer.toString(prefs.getInt(PreferenceKey.LOG_LEVEL.toString(), LOG_LEVEL_DEFAULT_VALUE))));
        // An unknown stored int maps to NO_PERSISTENCE, so the combo always receives one of its
        // own items.
        persistenceLevelCombo.setSelectedItem(KeyStorePersistenceLevels.getLevelForIntValue(
                prefs.getInt(PreferenceKey.KEY_STORE_PERSISTENCE_LEVEL.toString(), KEY_STORE_PERSISTENCE_LEVEL_DEFAULT_VALUE)));
        secretKeyMaxSizeSpinner.setValue(prefs.getInt(PreferenceKey.SECRET_KEY_MAX_SIZE.toString(), SECRET_KEY_MAX_SIZE_DEFAULT_VALUE));
    }

    /**
     * Writes the shown values to the module preferences; their readers listen to the changes.
     */
    void store() {
        Preferences prefs = NbPreferences.forModule(CertificatesOptionsPanel.class);
        // The spinner models hold Integer values. Casting through Number keeps this independent of
        // the exact boxed type.
        prefs.putInt(PreferenceKey.EXPIRY.toString(), ((Number) expirySpinner.getValue()).intValue());
        prefs.putInt(PreferenceKey.MEMORY_MAX_THRESHOLD_PERCENT.toString(), ((Number) memoryThresholdSpinner.getValue()).intValue());
        // The level is stored as its int value, the same form that LoggerUtil.setLogLevel takes.
        prefs.putInt(PreferenceKey.LOG_LEVEL.toString(), ((Level) logLevelCombo.getSelectedItem()).intValue());
        // The level is stored by getIntValue(), not by ordinal or name. Reordering the enum
        // therefore keeps saved settings.
        prefs.putInt(PreferenceKey.KEY_STORE_PERSISTENCE_LEVEL.toString(),
                ((KeyStorePersistenceLevels) persistenceLevelCombo.getSelectedItem()).getIntValue());
        prefs.putInt(PreferenceKey.SECRET_KEY_MAX_SIZE.toString(), ((Number) secretKeyMaxSizeSpinner.getValue()).intValue());
    }

    /**
     * The spinners and lists only offer valid values.
     */
    boolean valid() {
        return true;
    }
}
