/*
 * Builds a Swing panel for choosing a licence file. The panel shows a title, a description label
 * sized to fit its text, and a path field that the user can type into or fill from a file chooser
 * that lists only .lic files. Both constructors create the components through initComponents and
 * then apply the unregistered wording. Callers may switch to the registered wording with
 * showRegisteredMessage, get the dialog title from getDialogTitle, and read the chosen path with
 * getPath after the dialog's Install button is pressed.
 */
package ro.soldetix.commons.license;

import java.awt.Font;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileFilter;

import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.NbBundle;

public class InstallLicensePanel extends javax.swing.JPanel {

    /**
     * The product name and version are used only to fill the title message.
     */
    private String productName;

    private String productVersion;
    
    /**
     * The extension is stored without its dot. The file filter adds the dot itself, and the filter
     * description receives the extension as a message argument.
     */
    public static final String LICENSE_EXTENSION = "lic";
    
    /**
     * initComponents must run before titleLabel is set, because it creates that label. The name
     * and version are passed as arguments to the UnRegisteredProduct message.
     */
    public InstallLicensePanel(String productName, String productVersion) {
        this.productName = productName;

        this.productVersion = productVersion;

        initComponents();

        titleLabel.setText(NbBundle.getMessage(InstallLicensePanel.class, "UnRegisteredProduct", this.productName, 
                this.productVersion));

        showUnregisteredMessage();
    }

    public InstallLicensePanel() {
        initComponents();
        titleLabel.setText(NbBundle.getMessage(InstallLicensePanel.class, "UnRegisteredProduct2"));
        showUnregisteredMessage();
    }
    
    /**
     * The description label gets an explicit preferred size so that its height matches the number
     * of lines the text is estimated to need at the content panel's width.
     */
    private void showUnregisteredMessage() {
        String description = NbBundle.getMessage(InstallLicensePanel.class,
                "InstallLicensePanel.installLabel.text");

        // The width is measured from the content panel while the label is still empty, so it comes
        // from the other components, such as the widened path field, minus a 10 pixel margin.
        int width = contentPanel.getPreferredSize().width - 10;
        
        // The height is estimated with the label's current font, before the text is set on the
        // label.
        int height = computeLabelHeight(installLabel, description, width);

        
        
        installLabel.setPreferredSize(new java.awt.Dimension(width, height));
        installLabel.setText(NbBundle.getMessage(InstallLicensePanel.class,
                "InstallLicensePanel.installLabel.text"));
        
        installLabel.setVisible(true);
    }

    public String getDialogTitle() {
        return NbBundle.getMessage(InstallLicensePanel.class, "InstallLicensePanel.dialog.title");
    }

    /**
     * This switches an already built panel to the registered wording. It resizes the label for the
     * new description in the same way as showUnregisteredMessage. Visibility is left unchanged
     * because the constructors have already made the label visible.
     */
    public void showRegisteredMessage() {
        titleLabel.setText(NbBundle.getMessage(InstallLicensePanel.class, "RegisteredProduct"));

        String description = NbBundle.getMessage(InstallLicensePanel.class,
                "InstallLicensePanel.installSecondLabel.text");

        int width = contentPanel.getPreferredSize().width - 10;

        installLabel.setPreferredSize(new java.awt.Dimension(width, computeLabelHeight(installLabel, description, width)));
        installLabel.setText(NbBundle.getMessage(InstallLicensePanel.class,
                "InstallLicensePanel.installSecondLabel.text"));
  
    }

    /**
     * Returns the field text as it stands, without trimming. The field starts with the bundle's
     * default text rather than an empty string, so a caller's empty-path check only fires after
     * the user clears the field.
     */
    public String getPath() {
        return pathField.getText();
    }

    /**
     * Grid rows: row 0 holds the title across both columns, rows 1 and 2 hold a 20 by 20 spacer,
     * row 3 holds the description panel, and row 4 holds the path field and the browse button. The
     * content panel itself fills the outer panel in both directions.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        contentPanel = new javax.swing.JPanel();
        titleLabel = new javax.swing.JLabel();
        spacerPanel = new javax.swing.JPanel();
        pathField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();
        labelPanel = new javax.swing.JPanel();
        installLabel = new javax.swing.JLabel();

        setVerifyInputWhenFocusTarget(false);
        setLayout(new java.awt.GridBagLayout());

        contentPanel.setLayout(new java.awt.GridBagLayout());

        titleLabel.setText(NbBundle.getMessage(InstallLicensePanel.class, "InstallLicensePanel.unregisteredLabel.text"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        contentPanel.add(titleLabel, gridBagConstraints);

        spacerPanel.setPreferredSize(new java.awt.Dimension(20, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 2;
        contentPanel.add(spacerPanel, gridBagConstraints);

        pathField.setText(NbBundle.getMessage(InstallLicensePanel.class, "InstallLicensePanel.licenseFilePathTextField.text"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // ipadx makes the field 250 pixels wider than its own preferred width, and weightx gives
        // it any leftover horizontal space, so the browse button stays at its natural size.
        gridBagConstraints.ipadx = 250;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 0, 0);
        contentPanel.add(pathField, gridBagConstraints);

        browseButton.setText(NbBundle.getMessage(InstallLicensePanel.class, "InstallLicensePanel.browseButton.text"));
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseForLicense(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 15);
        contentPanel.add(browseButton, gridBagConstraints);

        installLabel.setAlignmentY(0.0F);
        // The label sits inside labelPanel, which fills row 3 horizontally; the label's own size
        // is the one set by the show methods.
        labelPanel.add(installLabel);
        installLabel.getAccessibleContext().setAccessibleName(NbBundle.getMessage(InstallLicensePanel.class, "InstallLicensePanel.installLabel.AccessibleContext.accessibleName"));

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 13, 0, 15);
        contentPanel.add(labelPanel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(contentPanel, gridBagConstraints);

    }//GEN-END:initComponents

    /**
     * Only an approved selection changes the field. Cancelling the chooser leaves the current text
     * as it was.
     */
    private void browseForLicense(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_browseForLicense
        // The builder's key is this class's name, which lets the chooser remember the last
        // directory used from this panel.
        JFileChooser browser = new FileChooserBuilder(InstallLicensePanel.class.getName()).
                setTitle(NbBundle.getMessage(this.getClass(), "InstallLicensePanel.fileChooser.title")).
                createFileChooser();
        browser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Turning off the accept-all filter leaves the licence filter as the only choice.
        browser.setAcceptAllFileFilterUsed(false);
        FileFilter filter = new FileFilter() {

            public boolean accept(File file) {
                String filename = file.getName();
                // Directories are accepted so the user can move through folders. The name is
                // lowercased first, so a file named KEY.LIC matches as well as key.lic.
                return (filename.toLowerCase().endsWith("." + InstallLicensePanel.LICENSE_EXTENSION) || file.isDirectory());
            }
            
            public String getDescription() {
                return NbBundle.getMessage(InstallLicensePanel.class, "CTL_LicenseFileFilter", LICENSE_EXTENSION);
            }
        };
        
        browser.setFileFilter(filter);
        int value = browser.showOpenDialog(null);
        if (value == JFileChooser.APPROVE_OPTION) {
            File file = browser.getSelectedFile();
            // An approved dialog with no selected file clears the field instead of keeping the old
            // path.
            if (file == null) {
                pathField.setText("");
            } else {
                pathField.setText(file.getAbsolutePath());
            }
        }
    }//GEN-LAST:event_browseForLicense

    /**
     * Estimates the line count by dividing the text's pixel width by the available width with
     * integer division and adding one; each line gets the font height plus 2 pixels. Example: text
     * 700 px wide, width 300: 700/300 = 2, plus 1 gives 3 lines; with a 16 px line height, 3 × 18
     * = 54. An exact multiple such as 600/300 still gives 3 lines.
     */
    private int computeLabelHeight(JLabel label, String text, int width) {
        Font font = label.getFont();
        int lineHeight = label.getFontMetrics(font).getHeight();
        int textWidth = label.getFontMetrics(font).stringWidth(text);
        // Math.max guarantees at least one line even when the quotient is zero.
        int numLines = Math.max(1,(int) Math.floor(textWidth / width) + 1);
        return numLines * (lineHeight + 2);
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton browseButton;

    /**
     * installLabel holds the description text. Its preferred size is set explicitly by the show
     * methods rather than taken from the text.
     */
    private javax.swing.JLabel installLabel;

    private javax.swing.JPanel contentPanel;

    private javax.swing.JPanel spacerPanel;

    private javax.swing.JPanel labelPanel;

    /**
     * pathField holds the licence path that getPath returns to the dialog listeners.
     */
    private javax.swing.JTextField pathField;

    private javax.swing.JLabel titleLabel;
    // End of variables declaration//GEN-END:variables
}
