package ro.soldetix.guiutil;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.UIManager;

import org.openide.util.NbBundle;

/**
 * Shown in place of a view that the current license does not cover.
 */
public class LicenseWarningPanel extends javax.swing.JPanel {

    public LicenseWarningPanel() {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        // The text comes from another module's bundle, looked up by its full name. A missing key
        // throws MissingResourceException.
        add(new JLabel(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"),
                UIManager.getIcon("OptionPane.warningIcon"), JLabel.LEFT));
    }
}
