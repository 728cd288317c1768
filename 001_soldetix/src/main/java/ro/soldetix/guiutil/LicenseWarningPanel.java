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
        add(new JLabel(NbBundle.getMessage(LicenseWarningPanel.class, "LicenseWarningPanel.text"),
                UIManager.getIcon("OptionPane.warningIcon"), JLabel.LEFT));
    }
}
