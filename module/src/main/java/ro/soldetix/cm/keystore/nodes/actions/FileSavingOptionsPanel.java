/*
 * Builds a titled panel with an overwrite check box, a read-only field with the chosen output path
 * and a Browse button. Ticking the check box disables the field and Browse. Browse opens a save
 * dialog from a shared FileChooserBuilder and FileOverwriteApprover, with a suggested name derived
 * from the file to be signed, starting in the directory last used. The caller sets that file and
 * directory through setters and afterwards reads the overwrite state and the chosen file.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;

import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.NbBundle;

import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileOverwriteApprover;

/**
 * Saving options of a signing dialog: either the signed file overwrites the original, or it is
 * saved to the file chosen with Browse.
 */
public class FileSavingOptionsPanel extends javax.swing.JPanel {

    /**
     * Kept even when overwrite is ticked later, so a caller reads getOverwriteStatus to know
     * whether this file applies.
     */
    private File outputFile;
    /**
     * Starting directory of the save dialog; each approved Browse replaces it, so the next Browse
     * opens where the last file went.
     */
    private File currentDirectory;
    /**
     * Source of the suggested output name.
     */
    private File fileToBeSigned;

    private final ExtensionsFileFilter filter;

    /**
     * The same approver is set on the builder and also passed to the chooser made on each Browse.
     */
    private final FileOverwriteApprover overwriteApprover = new FileOverwriteApprover();
    private final FileChooserBuilder fileChooserBuilder;

    /**
     * @param filter the filter of the save dialog; its first extension is given to names typed
     * without one
     * @param saveDialogTitle the title of the save dialog
     */
    public FileSavingOptionsPanel(ExtensionsFileFilter filter, String saveDialogTitle) {
        this.filter = filter;
        // The builder is keyed by this class, so the NetBeans file chooser remembers one last
        // directory for every instance of this panel; setFilesOnly keeps directories from being
        // chosen.
        fileChooserBuilder = new FileChooserBuilder(FileSavingOptionsPanel.class).setTitle(saveDialogTitle)
                .setFilesOnly(true).setSelectionApprover(overwriteApprover);
        initComponents();
    }

    private void initComponents() {
        overwriteCheckBox = new javax.swing.JCheckBox();
        outputFileLabel = new javax.swing.JLabel();
        outputFileField = new javax.swing.JTextField();
        browseButton = new javax.swing.JButton();

        setBorder(javax.swing.BorderFactory.createTitledBorder(NbBundle.getMessage(FileSavingOptionsPanel.class,
                "FileSavingOptionsPanel.border.title")));
        setLayout(new java.awt.GridBagLayout());

        overwriteCheckBox.setText(NbBundle.getMessage(FileSavingOptionsPanel.class,
                "FileSavingOptionsPanel.overwriteCheckBox.text"));
        overwriteCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // the output file is not used while the original is overwritten
                boolean chooseOutput = !overwriteCheckBox.isSelected();
                outputFileField.setEnabled(chooseOutput);
                browseButton.setEnabled(chooseOutput);
            }
        });
        // Row 0 holds the check box across two columns, row 1 the label, row 2 the path field,
        // which takes the extra width, with Browse at its right.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 5);
        add(overwriteCheckBox, gridBagConstraints);

        outputFileLabel.setText(NbBundle.getMessage(FileSavingOptionsPanel.class,
                "FileSavingOptionsPanel.outputFileLabel.text"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 5);
        add(outputFileLabel, gridBagConstraints);

        outputFileField.setColumns(20);
        // Not editable: its text is set only after an approved Browse, so it is empty or shows
        // outputFile.
        outputFileField.setEditable(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
        add(outputFileField, gridBagConstraints);

        browseButton.setText(NbBundle.getMessage(FileSavingOptionsPanel.class,
                "FileSavingOptionsPanel.browseButton.text"));
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBrowse();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 5, 5);
        add(browseButton, gridBagConstraints);
    }

    /**
     * The output file and directory change only on approval; a cancelled dialog keeps the
     * previous choice.
     */
    private void onBrowse() {
        // The suggested name comes from SignCSRPanel.defaultOutputName with the file to be signed
        // and the suffix "_signed".
        JFileChooser chooser = SignCSRPanel.createFileChooser(fileChooserBuilder, overwriteApprover, currentDirectory,
                SignCSRPanel.defaultOutputName(fileToBeSigned, "_signed", null));
        chooser.setApproveButtonText(NbBundle.getMessage(FileSavingOptionsPanel.class,
                "FileSavingOptionsPanel.fileChooser.approveButtonText"));
        // With a null filter the chooser keeps its own filters; otherwise the given one is added
        // and made current.
        if (filter != null) {
            chooser.addChoosableFileFilter(filter);
            chooser.setFileFilter(filter);
        }
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            outputFile = chooser.getSelectedFile();
            outputFileField.setText(outputFile.getAbsolutePath());
            currentDirectory = chooser.getCurrentDirectory();
        }
    }

    /**
     * @return the output file chosen with Browse, or null while none is chosen
     */
    public File getNewSelectedOutputFile() {
        return outputFile;
    }

    /**
     * @return whether the signed file replaces the original
     */
    public boolean getOverwriteStatus() {
        // The check box starts unticked, so by default the chosen output file is meant to be used.
        return overwriteCheckBox.isSelected();
    }

    public void setFileChooserDirectory(File currentDirectory) {
        this.currentDirectory = currentDirectory;
    }

    public void setFileToBeSigned(File fileToBeSigned) {
        this.fileToBeSigned = fileToBeSigned;
    }

    /**
     * The button itself is returned, so a caller can enable it or add listeners.
     */
    public JButton getBrowseButton() {
        return browseButton;
    }

    /**
     * Created in initComponents, which the constructor calls.
     */
    private javax.swing.JCheckBox overwriteCheckBox;
    private javax.swing.JLabel outputFileLabel;
    private javax.swing.JTextField outputFileField;
    private javax.swing.JButton browseButton;
}
