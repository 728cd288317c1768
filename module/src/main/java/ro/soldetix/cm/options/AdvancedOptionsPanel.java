/*
 * Edits three module preferences used to find the unlimited strength policy files: the download
 * page URL, the ';'-separated substrings of the link and the AND/OR operator that combines them.
 * The controller calls load to fill the fields from the preferences, using the defaults above
 * where nothing is stored, and calls store to write them back. Every edit of a text field or of
 * the operator calls controller.changed(), which marks the page as changed. The rows are laid out
 * with the row helper of the general options panel.
 */
package ro.soldetix.cm.options;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.util.NbPreferences;

/**
 * Advanced options: the page the unlimited strength policy files are downloaded from, and how the
 * download link on it is recognized (substrings of the link, all or any of which must match).
 */
public class AdvancedOptionsPanel extends JPanel {

    /** The download page of the unlimited strength policy files. */
    public static final String JCE_FILES_DOWNLOAD_URL_DEFAULT_VALUE =
            "https://www.oracle.com/java/technologies/javase-jce8-downloads.html";
    /** Substrings, separated by ';', that the download link must contain. */
    public static final String JCE_FILES_DOWNLOAD_DOWNLOAD_PATTERN_DEFAULT_VALUE = "jce_policy;.zip";
    /** "AND": the link must contain all substrings; "OR": any of them. */
    static final String JCE_FILES_DOWNLOAD_PATTERN_OPERATOR_DEFAULT_VALUE = "AND";

    /**
     * Preference keys of the advanced options; a key is stored under the name of its constant.
     */
    public static enum PreferenceKey {

        JCE_FILES_DOWNLOAD_URL,
        JCE_FILES_DOWNLOAD_PATTERN,
        JCE_FILES_DOWNLOAD_PATTERN_OPERATOR
    }

    private final AdvancedOptionsPanelController controller;
    private final JTextField downloadUrlField = new JTextField(40);
    private final JTextField downloadPatternField = new JTextField(40);
    /**
     * The items are the same strings that are stored for the operator, so a stored value selects
     * its item directly; since the combo is not editable, a stored value other than these two
     * leaves the current selection as it is.
     */
    private final JComboBox patternOperatorCombo = new JComboBox(new String[]{"AND", "OR"});

    public AdvancedOptionsPanel(AdvancedOptionsPanelController controller) {
        this.controller = controller;
        initComponents();
    }

    private void initComponents() {
        setLayout(new GridBagLayout());
        CertificatesOptionsPanel.addRow(this, 0, "AdvancedOptionsPanel.downloadUrlLabel.text", downloadUrlField, true);
        CertificatesOptionsPanel.addRow(this, 1, "AdvancedOptionsPanel.downloadPatternLabel.text", downloadPatternField, true);
        CertificatesOptionsPanel.addRow(this, 2, "AdvancedOptionsPanel.patternOperatorLabel.text", patternOperatorCombo, true);
        // Glue in row 3 with both weights 1 takes all spare space, which keeps the three rows at
        // the top left.
        add(Box.createGlue(), new GridBagConstraints(0, 3, 2, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        // One listener serves both text fields, and every kind of document change counts as an
        // edit.
        DocumentListener documentListener = new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent e) {
                controller.changed();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                controller.changed();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                controller.changed();
            }
        };
        downloadUrlField.getDocument().addDocumentListener(documentListener);
        downloadPatternField.getDocument().addDocumentListener(documentListener);
        patternOperatorCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                controller.changed();
            }
        });
    }

    void load() {
        Preferences prefs = NbPreferences.forModule(AdvancedOptionsPanel.class);
        // setText fires the document listeners, so loading also calls controller.changed(); the
        // controller's update clears its changed flag only after load returns, so the page does
        // not stay marked as changed.
        downloadUrlField.setText(prefs.get(PreferenceKey.JCE_FILES_DOWNLOAD_URL.toString(), JCE_FILES_DOWNLOAD_URL_DEFAULT_VALUE));
        downloadPatternField.setText(prefs.get(PreferenceKey.JCE_FILES_DOWNLOAD_PATTERN.toString(),
                JCE_FILES_DOWNLOAD_DOWNLOAD_PATTERN_DEFAULT_VALUE));
        patternOperatorCombo.setSelectedItem(prefs.get(PreferenceKey.JCE_FILES_DOWNLOAD_PATTERN_OPERATOR.toString(),
                JCE_FILES_DOWNLOAD_PATTERN_OPERATOR_DEFAULT_VALUE));
    }

    void store() {
        Preferences prefs = NbPreferences.forModule(AdvancedOptionsPanel.class);
        // The text is trimmed, so surrounding spaces are not stored; the cast of the operator
        // holds because the combo contains only Strings.
        prefs.put(PreferenceKey.JCE_FILES_DOWNLOAD_URL.toString(), downloadUrlField.getText().trim());
        prefs.put(PreferenceKey.JCE_FILES_DOWNLOAD_PATTERN.toString(), downloadPatternField.getText().trim());
        prefs.put(PreferenceKey.JCE_FILES_DOWNLOAD_PATTERN_OPERATOR.toString(), (String) patternOperatorCombo.getSelectedItem());
    }

    /**
     * The fields are not checked.
     */
    boolean valid() {
        return true;
    }
}
