/*
 * Builds a two-tab Swing panel: one tab shows JVM, operating-system and user properties read once
 * at construction, the other shows JCE key-size limits, the .jar files in the runtime's
 * lib/security folder and an install action. The constructor lays out the widgets in
 * initComponents, then loadSystemProperties fills them and reads a download URL, URL patterns and
 * a pattern operator from preferences. The install action passes a vendor check and a version
 * check, then opens an embedded JavaFX browser window on the download URL, reusing it while it
 * stays open. When the browser's location matches the patterns, a listener downloads the archive
 * to the temp folder and extracts its .jar entries. It then backs up same-named files in the
 * security folder and copies the new ones in, reporting the outcome through NetBeans dialogs
 * posted to the Swing thread.
 */
package ro.soldetix.guiutil;

import com.sun.javafx.PlatformUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import javax.crypto.Cipher;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

import ro.soldetix.cm.options.AdvancedOptionsPanel;

/**
 * A panel that displays system properties. It shows java, security, operating
 * system and user details.
 * 
 */
public class AdvancedDetailsPanel extends javax.swing.JPanel {

    /**
     * Shared by every method here; caught I/O, zip and algorithm failures are logged at INFO with
     * their stack trace instead of being rethrown.
     */
    private static final Logger logger = Logger.getLogger(AdvancedDetailsPanel.class.getName());
    /**
     * Help topic attached to this panel in loadSystemProperties and passed again to the dialog
     * that shows a policy file's text.
     */
    private static final String HELP_ID = "ro.soldetix.cm.menu.help.advancedOptions";
    /**
     * Appended to the java.home property to locate the security folder; for a java.home of
     * /opt/jdk the result is /opt/jdk/lib/security.
     */
    private static final String SECURITY_DIR = "/lib/security"; //NOI18N
    /**
     * Suffix used twice: to choose which files of the security folder are listed, and to choose
     * which archive entries extractZipEntries writes during installation.
     */
    private static final String JAR_EXTENSION = ".jar"; //NOI18N
    /**
     * readPolicyFile returns the text of the first non-directory archive entry whose name ends
     * with this suffix.
     */
    private static final String POLICY_EXTENSION = ".policy"; //NOI18N
    /**
     * One key-size table row is built per name here, in this order; a name the runtime rejects is
     * logged and gets no row.
     */
    private static final String[] ALGORITHMS = {"DES", "DESede", "RC2", "RC4", "RC5", "RSA"};
    /**
     * File name of the downloaded archive inside java.io.tmpdir; with its extension removed it
     * also names the extraction folder, so "UnlimitedJCE.zip" is extracted into "UnlimitedJCE".
     */
    private static final String JCE_ZIP_NAME = "UnlimitedJCE.zip"; //NOI18N
    /**
     * Passed unchanged to GUIUtil.checkJavaVersion by onInstall; when that check returns false the
     * install stops with an error dialog.
     */
    private static final int MIN_JAVA_VERSION = 13;

    /**
     * Set once from loadSystemProperties through setSecurityFolder; onBrowse opens this folder and
     * the download listener backs up and copies jars into it.
     */
    private String securityFolder;
    /**
     * Read from module preferences, with a default, at the end of loadSystemProperties; showDialog
     * navigates the new browser window to this address.
     */
    private String downloadUrl;
    /**
     * Preference value split on ";", so a stored "a;b" becomes {"a", "b"}; matchesPolicy tests
     * each browser location against these substrings.
     */
    private String[] downloadPatterns;
    /**
     * "AND" or "OR" in any letter case selects how matchesPolicy combines downloadPatterns; any
     * other value makes every location fail to match. Defaults to "AND".
     */
    private String patternOperator;

    /**
     * Null whenever no browser window exists; showDialog creates it and the window-closing
     * listener clears it, so the next install click builds a fresh window.
     */
    private JavaFxBrowser browser;
    private JPanel algorithmPanel;
    private JTable algorithmTable;
    private JScrollPane algorithmScrollPane;
    private JButton browseButton;
    private JLabel cryptographyStrengthLabel;
    private JTextField cryptographyStrengthField;
    private JButton installButton;
    private JScrollPane policyFileScrollPane;
    private JTabbedPane tabbedPane;
    private JLabel javaClassPathLabel;
    private JTextField javaClassPathField;
    private JLabel javaHomeLabel;
    private JTextField javaHomeField;
    private JLabel javaVendorLabel;
    private JTextField javaVendorField;
    private JLabel javaVendorURLLabel;
    private JTextField javaVendorURLField;
    private JLabel javaVersionLabel;
    private JTextField javaVersionField;
    private JLabel osArchLabel;
    private JTextField osArchField;
    private JLabel osNameLabel;
    private JTextField osNameField;
    private JLabel osVersionLabel;
    private JTextField osVersionField;
    private JList policyFileList;
    private JPanel policyFilesPanel;
    private JPanel policyStatusPanel;
    private JPanel securityPropPanel;
    private JPanel sysPropPanel;
    private JLabel userDirLabel;
    private JTextField userDirField;
    private JLabel userHomeLabel;
    private JTextField userHomeField;
    private JLabel userNameLabel;
    private JTextField userNameField;
    private JButton viewFileButton;

    /**
     * Widgets must exist before loadSystemProperties writes into them, so initComponents has to
     * run first.
     */
    public AdvancedDetailsPanel() {
        initComponents();

        // onBrowse ends in Desktop.getDesktop(), which cannot be used where the desktop API is
        // unsupported, so the button is disabled up front in that case.
        if (!Desktop.isDesktopSupported()) {
            // When file can't be browsed for disable the related button.
            browseButton.setEnabled(false);
        }
        loadSystemProperties();
    }

    /**
     * Fills every text field from System properties, works out the crypto strength and key-size
     * table, lists the security-folder jars, and last reads the three download preferences; those
     * preferences are consumed only later, by showDialog and the browser listener.
     */
    private void loadSystemProperties() {
        HelpCtx.setHelpIDString(this, HELP_ID);
        String javaHome = System.getProperty("java.home");
        // The folder path is stored as a plain string and reused by onBrowse and the installer;
        // its existence is not checked here.
        setSecurityFolder(javaHome + SECURITY_DIR);
        setJavaHome(javaHome);
        setJavaVendor(System.getProperty("java.vendor")); //NOI18N
        setJavaVendorURL(System.getProperty("java.vendor.url")); //NOI18N
        setJavaVersion(System.getProperty("java.version")); //NOI18N
        setJavaClassPath(System.getProperty("java.class.path")); //NOI18N
        setOsArch(System.getProperty("os.arch")); //NOI18N
        setOsName(System.getProperty("os.name")); //NOI18N
        setOsVersion(System.getProperty("os.version")); //NOI18N
        setUserDir(System.getProperty("user.dir")); //NOI18N
        setUserHome(System.getProperty("user.home")); //NOI18N
        setUserName(System.getProperty("user.name")); //NOI18N

        try {
            // The field shows "true" or "false"; the install button is enabled only when unlimited
            // strength is not detected, so a runtime already at unlimited strength offers no
            // install.
            setCryptographyStrength(Boolean.toString(isUnlimitedCryptoAvailable()));
            setInstallButtonState(!isUnlimitedCryptoAvailable());
        } catch (NoSuchAlgorithmException ex) {
            // If DES is unknown to the runtime, the field shows a localized error and the install
            // button keeps the enabled state it was created with.
            setCryptographyStrength(NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.cryptographyStrengthDetectionError"));
        }
        // Only regular files ending in .jar are listed: a file "x.jar" is accepted, while a
        // directory named "y.jar" or a file "x.policy" is rejected.
        setLocalPolicyFile(new File(javaHome + SECURITY_DIR).listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if (pathname.isFile() && pathname.getName().endsWith(JAR_EXTENSION)) {
                    return true;
                } else {
                    return false;
                }
            }
        }));

        // Localized headers for the two-column table: the algorithm name and its maximum allowed
        // key length.
        String[] columnNames = {
            NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.algorithmSizeTable.algorithm"),
            NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.algorithmSizeTable.keySize")};

        List<String[]> keySizes = new ArrayList<String[]>();

        for (String algo : ALGORITHMS) {
            try {
                // Cipher.getMaxAllowedKeyLength reports the limit under the installed policy, a
                // finite bit count when restricted or Integer.MAX_VALUE when unlimited; the number
                // is stored as text for the table.
                keySizes.add(new String[]{algo, String.valueOf(Cipher.getMaxAllowedKeyLength(algo))});
            } catch (NoSuchAlgorithmException e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        // toArray with a zero-length array yields a String[][] sized to the rows that succeeded,
        // anywhere from zero to six.
        setAlgorithmKeySizes(columnNames, keySizes.toArray(new String[0][0]));
        // These three values come from the options panel's preferences node and fall back to that
        // panel's defaults when the user has set nothing.
        downloadUrl = NbPreferences.forModule(AdvancedOptionsPanel.class).get(AdvancedOptionsPanel.PreferenceKey.JCE_FILES_DOWNLOAD_URL.toString(),
                AdvancedOptionsPanel.JCE_FILES_DOWNLOAD_URL_DEFAULT_VALUE);
        downloadPatterns = NbPreferences.forModule(AdvancedOptionsPanel.class).get(AdvancedOptionsPanel.PreferenceKey.JCE_FILES_DOWNLOAD_PATTERN.toString(),
                AdvancedOptionsPanel.JCE_FILES_DOWNLOAD_DOWNLOAD_PATTERN_DEFAULT_VALUE).split(";");
        patternOperator = NbPreferences.forModule(AdvancedOptionsPanel.class).get(AdvancedOptionsPanel.PreferenceKey.JCE_FILES_DOWNLOAD_PATTERN_OPERATOR.toString(), "AND");
    }

    /**
     * Returns the title to be used when the panel is displayed in a dialog.
     *
     * @return the title as string
     */
    public String getDialogTitle() {
        return NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.title");
    }

    /**
     * The folder set here is what onBrowse opens and where the installer writes, so calling this
     * after construction redirects both.
     */
    public void setSecurityFolder(String securityFolder) {
        this.securityFolder = securityFolder;
    }

    public void setJavaHome(String javaHome) {
        setFieldValue(javaHomeField, javaHome);
    }

    public void setJavaVendor(String vendor) {
        setFieldValue(javaVendorField, vendor);
    }

    public void setJavaVendorURL(String vendorURL) {
        setFieldValue(javaVendorURLField, vendorURL);
    }

    public void setJavaVersion(String version) {
        setFieldValue(javaVersionField, version);
    }

    public void setJavaClassPath(String classPath) {
        setFieldValue(javaClassPathField, classPath);
    }

    public void setOsArch(String osArch) {
        setFieldValue(osArchField, osArch);
    }

    public void setOsName(String osName) {
        setFieldValue(osNameField, osName);
    }

    public void setOsVersion(String osVersion) {
        setFieldValue(osVersionField, osVersion);
    }

    public void setUserDir(String userDir) {
        setFieldValue(userDirField, userDir);
    }

    public void setUserHome(String userHome) {
        setFieldValue(userHomeField, userHome);
    }

    public void setUserName(String userName) {
        setFieldValue(userNameField, userName);
    }

    public void setCryptographyStrength(String cryptographyStrength) {
        setFieldValue(cryptographyStrengthField, cryptographyStrength);
    }

    public void setInstallButtonState(boolean enabled) {
        installButton.setEnabled(enabled);
    }

    /**
     * The caret is moved back to 0 after setText so a long value such as a class path shows its
     * beginning instead of its end.
     */
    private void setFieldValue(JTextField field, String value) {
        field.setText(value);
        field.setCaretPosition(0);
    }

    /**
     * Sets the values for the algorithm key size table.
     *
     * @param columnHeader the column headers
     * @param rowData a 2 dimension array includes data for each cell
     */
    public void setAlgorithmKeySizes(String[] columnHeader, String[][] rowData) {

        // The non-editable model keeps the key-size table display-only; the model replaces
        // whatever the table held before.
        DefaultTableModel dtm = new CustomTableModel(rowData, columnHeader);
        algorithmTable.setModel(dtm);

        // Set row height to the maximum between font height and default table
        // row height.
        int fontHeight = this.getFontMetrics(this.getFont()).getHeight();
        // Example: a default row height of 16 and a font height of 19 give rows of 19 pixels, so
        // larger fonts are not clipped, while small fonts keep the default height.
        algorithmTable.setRowHeight(Math.max(algorithmTable.getRowHeight(), fontHeight));

        Dimension tableDimension = algorithmTable.getPreferredSize();
        // The viewport is sized to exactly the rows present: six rows of 19 pixels give a
        // preferred height of 114, so the scroll pane's preferred size shows the whole table
        // without empty space below it.
        int yTableHeight = algorithmTable.getRowHeight() * algorithmTable.getModel().getRowCount();
        algorithmTable.setPreferredScrollableViewportSize(new Dimension(tableDimension.width, yTableHeight));
    }

    /**
     * Set the local security policies available at the default location.
     *
     * @param availablePolicyFiles a list of files
     */
    public void setLocalPolicyFile(File[] availablePolicyFiles) {

        // A fresh model replaces any earlier one, so repeated calls do not accumulate entries.
        DefaultListModel listModel = new DefaultListModel();
        policyFileList.setModel(listModel);

        // Entries are the File objects themselves, so the list shows each one's path through
        // toString and onViewFile casts the selection back to File.
        for (File policyFile : availablePolicyFiles) {
            listModel.addElement(policyFile);
        }
        // A contiguous range may be selected, but getSelectedIndex returns the lowest selected
        // index, so selecting rows 2 to 4 views row 2. On an empty list the following selection of
        // index 0 leaves nothing selected.
        policyFileList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // Set the first policy file as default.
        policyFileList.setSelectedIndex(0);
    }

    private boolean isUnlimitedCryptoAvailable() throws NoSuchAlgorithmException {
        // Cipher.getMaxAllowedKeyLength returns Integer.MAX_VALUE when no limit applies, so the
        // DES result serves as the probe for the whole installed policy.
        return Cipher.getMaxAllowedKeyLength("DES") == Integer.MAX_VALUE; //NOI18N
    }

    /**
     * Reads default policy file from archive file.
     *
     * @param policyFile the archival policy file.
     * @return a string that contains the entire policy file text.
     */
    private String readPolicyFile(File policyFile) {
        // Both streams are declared outside the try so the finally block can close whichever is
        // still open however the method leaves the loop.
        InputStream in = null;
        StringWriter writer = null;
        // Returned unchanged when the archive has no matching entry or cannot be read, so the
        // caller gets empty text rather than an exception.
        String policyText = ""; //NOI18N

        try {
            ZipFile zip = new ZipFile(policyFile);
            // The cast only restates the element type; ZipFile.entries already yields ZipEntry
            // objects.
            Enumeration<ZipEntry> zipEntries = (Enumeration<ZipEntry>) zip.entries();

            if (zipEntries != null) {
                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();

                    // Directory entries are skipped even if their name ends in .policy; the loop
                    // breaks after the first matching file, so any later .policy entry is ignored.
                    if (!entry.isDirectory() && entry.getName().endsWith(POLICY_EXTENSION)) {
                        in = zip.getInputStream(entry);
                        writer = new StringWriter();
                        IOUtils.copy(in, writer);
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(writer);
                        // The text is taken after closing the writer; closing a StringWriter
                        // leaves its buffer readable.
                        policyText = writer.toString();
                        break;
                    }
                }
            }
        } catch (ZipException ex) {
            // Format errors and other I/O errors are logged alike and fall through to return
            // whatever text was gathered, normally the initial value.
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            // Closing again after the loop already closed them is harmless; this covers an
            // exception thrown in the middle of a copy.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(writer);
        }
        return policyText;
    }

    /**
     * Extracts all files from zip archive to destination folder.
     *
     * @param zipFileName a zip entry file.
     * @param destinationFolder a target folder.
     * @param fileExtension extension of files to be extracted.
     * @param deleteOnExit if true deletes folder and all files on exit.
     */
    private void extractZipEntries(File zipFileName, File destinationFolder, String fileExtension, boolean deleteOnExit) {

        FileOutputStream fos = null;
        InputStream in = null;
        ZipFile zip;

        // A null extension becomes the empty string, which every name ends with, so every file
        // entry is then extracted.
        if (fileExtension == null) {
            fileExtension = ""; //NOI18N
        }

        try {
            zip = new ZipFile(zipFileName);
            Enumeration<ZipEntry> zipEntries = (Enumeration<ZipEntry>) zip.entries();

            if (zipEntries != null) {
                // mkdir creates only the last path level, so the destination's parent must already
                // exist; with deleteOnExit the folder is registered before any of its contents.
                if (!destinationFolder.exists()) {
                    destinationFolder.mkdir();
                    if (deleteOnExit) {
                        destinationFolder.deleteOnExit();
                    }
                }
                // Each entry goes through resolveZipEntry; a null result means the entry would
                // land outside the destination, so it is neither written nor registered for
                // deletion.
                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();
                    File file = null;

                    // Directory entries are made with mkdir, which creates a single level, so a
                    // nested file depends on its parent directory entries appearing earlier in the
                    // archive.
                    if (entry.isDirectory()) {
                        file = resolveZipEntry(destinationFolder, entry.getName());
                        if (file != null) {
                            file.mkdir();
                        }
                    } else if (entry.getName().endsWith(fileExtension)) {
                        file = resolveZipEntry(destinationFolder, entry.getName());
                        if (file != null) {
                            in = zip.getInputStream(entry);
                            // FileOutputStream overwrites an existing file of the same name, so a
                            // second extraction into the same folder replaces earlier output.
                            fos = new FileOutputStream(file);
                            IOUtils.copy(in, fos);
                            // Each pair of streams is closed right after its copy, so only the
                            // latest pair can still be open when the finally block runs.
                            IOUtils.closeQuietly(fos);
                            IOUtils.closeQuietly(in);
                        }
                    }
                    // File.deleteOnExit deletes in reverse order of registration, so files
                    // registered here are removed before the folder registered earlier, letting
                    // the emptied folder go as well.
                    if (file != null && deleteOnExit) {
                        file.deleteOnExit();
                    }
                }
            }
        } catch (ZipException ex) {
            // An error on any entry is logged and ends the extraction; entries already written
            // stay on disk.
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (IOException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * Resolves a zip entry name against the destination folder.
     *
     * @param destinationFolder the target folder.
     * @param entryName the name of the zip entry.
     * @return the file inside the destination folder, or null if the entry
     * name points outside of it.
     * @throws IOException if the canonical path cannot be determined.
     */
    private static File resolveZipEntry(File destinationFolder, String entryName) throws IOException {
        // The path is built by plain string joining, so a name with ".." segments is kept as
        // written and only resolved by getCanonicalPath below.
        File file = new File(destinationFolder + File.separator + entryName);
        // The trailing separator stops a sibling with a shared prefix from passing: with
        // destination /tmp/X, a file resolving to /tmp/X2/a.jar fails because "/tmp/X2/a.jar" does
        // not start with "/tmp/X/".
        String basePath = destinationFolder.getCanonicalPath() + File.separator;
        // Example: entry "../a.jar" under /tmp/X resolves to /tmp/a.jar, outside the prefix, so it
        // is logged and null is returned; entry "d/a.jar" resolves to /tmp/X/d/a.jar and is
        // returned.
        if (!file.getCanonicalPath().startsWith(basePath)) {
            logger.log(Level.INFO, "Skipping zip entry outside of destination folder: {0}", entryName); //NOI18N
            return null;
        }
        return file;
    }

    /**
     *
     * Creates a custom table model.
     *
     */
    public class CustomTableModel extends DefaultTableModel {

        /**
         * Package-private constructor; rows and headers are handed straight to DefaultTableModel.
         */
        CustomTableModel(Object[][] data, Object[] columnName) {
            super(data, columnName);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell refuses edits regardless of row or column, which makes any table using
            // this model display-only.
            return false;
        }
    }

    private void initComponents() {

        // Builds the widget tree: a tabbed pane holding a security tab, with a status panel above
        // a policy-files panel, and a system-properties tab of eleven label and field rows. Texts
        // assigned here are localized placeholders that loadSystemProperties overwrites.
        tabbedPane = new javax.swing.JTabbedPane();
        securityPropPanel = new javax.swing.JPanel();
        policyStatusPanel = new javax.swing.JPanel();
        cryptographyStrengthLabel = new javax.swing.JLabel();
        cryptographyStrengthField = new javax.swing.JTextField();
        algorithmPanel = new javax.swing.JPanel();
        algorithmScrollPane = new javax.swing.JScrollPane();
        algorithmTable = new javax.swing.JTable();
        installButton = new javax.swing.JButton();
        policyFilesPanel = new javax.swing.JPanel();
        policyFileScrollPane = new javax.swing.JScrollPane();
        policyFileList = new javax.swing.JList<>();
        viewFileButton = new javax.swing.JButton();
        browseButton = new javax.swing.JButton();
        sysPropPanel = new javax.swing.JPanel();
        javaHomeLabel = new javax.swing.JLabel();
        javaHomeField = new javax.swing.JTextField();
        javaVendorLabel = new javax.swing.JLabel();
        javaVendorField = new javax.swing.JTextField();
        javaVendorURLLabel = new javax.swing.JLabel();
        javaVendorURLField = new javax.swing.JTextField();
        javaVersionLabel = new javax.swing.JLabel();
        javaVersionField = new javax.swing.JTextField();
        javaClassPathLabel = new javax.swing.JLabel();
        javaClassPathField = new javax.swing.JTextField();
        osArchLabel = new javax.swing.JLabel();
        osArchField = new javax.swing.JTextField();
        osNameLabel = new javax.swing.JLabel();
        osNameField = new javax.swing.JTextField();
        osVersionLabel = new javax.swing.JLabel();
        osVersionField = new javax.swing.JTextField();
        userDirLabel = new javax.swing.JLabel();
        userDirField = new javax.swing.JTextField();
        userHomeLabel = new javax.swing.JLabel();
        userHomeField = new javax.swing.JTextField();
        userNameLabel = new javax.swing.JLabel();
        userNameField = new javax.swing.JTextField();

        // This panel holds only the tabbed pane, which fills it in both directions through the
        // constraints added at the end.
        setLayout(new java.awt.GridBagLayout());

        securityPropPanel.setLayout(new java.awt.GridBagLayout());

        // The status, key-size and policy-files groups each get a localized titled border so the
        // security tab reads as three framed sections.
        policyStatusPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.policyStatusPanel.border.title"))); // NOI18N
        policyStatusPanel.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(cryptographyStrengthLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.cryptographyStrengthLabel.text")); // NOI18N
        // Status panel grid: row 0 holds the label in column 0, the read-only strength field in
        // column 1 taking extra width, and the install button in column 2; row 1 holds the
        // key-size panel.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 10, 10);
        policyStatusPanel.add(cryptographyStrengthLabel, gridBagConstraints);

        // Read-only, since its value is computed by loadSystemProperties and only displayed.
        cryptographyStrengthField.setEditable(false);
        cryptographyStrengthField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.cryptographyStrengthTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 5, 0, 10);
        policyStatusPanel.add(cryptographyStrengthField, gridBagConstraints1);

        algorithmPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.algorithmPanel.border.title"))); // NOI18N
        algorithmPanel.setLayout(new java.awt.GridBagLayout());

        // The scroll pane's own border is removed because the surrounding key-size panel already
        // draws a titled border.
        algorithmScrollPane.setBorder(null);

        // Starts with an empty model without columns; setAlgorithmKeySizes replaces it with a
        // populated non-editable model.
        algorithmTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        algorithmScrollPane.setViewportView(algorithmTable);
        algorithmTable.getAccessibleContext().setAccessibleParent(algorithmScrollPane);

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        algorithmPanel.add(algorithmScrollPane, gridBagConstraints2);

        // gridwidth 3 lets the key-size panel run under the label, field and button; weighty 0.8
        // hands it most of the spare height.
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.gridwidth = 3;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.weighty = 0.8;
        gridBagConstraints3.insets = new java.awt.Insets(5, 5, 5, 5);
        policyStatusPanel.add(algorithmPanel, gridBagConstraints3);

        org.openide.awt.Mnemonics.setLocalizedText(installButton, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.installButton.text")); // NOI18N
        // The action goes to onInstall, which performs the vendor and version checks before any
        // browser is created.
        installButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onInstall(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 2;
        gridBagConstraints4.gridy = 0;
        policyStatusPanel.add(installButton, gridBagConstraints4);

        // The status panel takes row 0 of the security tab and stretches horizontally only,
        // keeping its natural height.
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 0;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.ipadx = 5;
        gridBagConstraints5.ipady = 5;
        gridBagConstraints5.weightx = 1.0;
        gridBagConstraints5.insets = new java.awt.Insets(5, 2, 2, 2);
        securityPropPanel.add(policyStatusPanel, gridBagConstraints5);

        // Policy-files panel: the list spans two rows in column 0, the view button sits at row 0
        // and the browse button at row 1 of column 1, both anchored to the top.
        policyFilesPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.policyFilesPanel.border.title"))); // NOI18N
        policyFilesPanel.setLayout(new java.awt.GridBagLayout());

        policyFileScrollPane.setViewportView(policyFileList);

        // gridheight 2 together with both weights at 1.0 lets the list take all spare space beside
        // the two stacked buttons.
        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 0;
        gridBagConstraints6.gridheight = 2;
        gridBagConstraints6.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints6.weightx = 1.0;
        gridBagConstraints6.weighty = 1.0;
        gridBagConstraints6.insets = new java.awt.Insets(5, 5, 5, 5);
        policyFilesPanel.add(policyFileScrollPane, gridBagConstraints6);

        org.openide.awt.Mnemonics.setLocalizedText(viewFileButton, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.viewFileButton.text")); // NOI18N
        viewFileButton.setToolTipText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.viewFileButton.toolTipText")); // NOI18N
        // The view action opens the selected jar's embedded policy text through onViewFile.
        viewFileButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onViewFile(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 1;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints7.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints7.insets = new java.awt.Insets(5, 0, 5, 0);
        policyFilesPanel.add(viewFileButton, gridBagConstraints7);

        org.openide.awt.Mnemonics.setLocalizedText(browseButton, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.browseButton.text")); // NOI18N
        browseButton.setToolTipText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.browseButton.toolTipText")); // NOI18N
        // The browse action opens the security folder through onBrowse; the constructor may
        // already have disabled this button.
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onBrowse(evt);
            }
        });
        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 1;
        gridBagConstraints8.gridy = 1;
        gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.anchor = java.awt.GridBagConstraints.NORTH;
        policyFilesPanel.add(browseButton, gridBagConstraints8);

        // The policy-files panel spans two columns at row 1 below the status panel and, unlike it,
        // also grows vertically.
        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 0;
        gridBagConstraints9.gridy = 1;
        gridBagConstraints9.gridwidth = 2;
        gridBagConstraints9.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints9.ipadx = 2;
        gridBagConstraints9.ipady = 2;
        gridBagConstraints9.weightx = 1.0;
        gridBagConstraints9.weighty = 0.8;
        gridBagConstraints9.insets = new java.awt.Insets(2, 2, 2, 2);
        securityPropPanel.add(policyFilesPanel, gridBagConstraints9);

        tabbedPane.addTab(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.securityPropPanel.TabConstraints.tabTitle"), securityPropPanel); // NOI18N

        // System-properties grid: column 0 holds right-aligned labels, column 1 holds read-only
        // 30-column fields that absorb extra width, and rows 0 to 10 follow the order in which
        // loadSystemProperties reads the properties.
        sysPropPanel.setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(javaHomeLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaHomeLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 0;
        gridBagConstraints10.anchor = java.awt.GridBagConstraints.EAST;
        // Only the first row gets a top inset of 10; the following rows use 5 to sit closer
        // together.
        gridBagConstraints10.insets = new java.awt.Insets(10, 10, 0, 0);
        sysPropPanel.add(javaHomeLabel, gridBagConstraints10);

        javaHomeField.setEditable(false);
        javaHomeField.setColumns(30);
        javaHomeField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaHomeTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints11 = new java.awt.GridBagConstraints();
        gridBagConstraints11.gridx = 1;
        gridBagConstraints11.gridy = 0;
        gridBagConstraints11.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints11.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints11.weightx = 1.0;
        gridBagConstraints11.insets = new java.awt.Insets(10, 5, 0, 10);
        sysPropPanel.add(javaHomeField, gridBagConstraints11);

        org.openide.awt.Mnemonics.setLocalizedText(javaVendorLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaVendorLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints12 = new java.awt.GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 1;
        gridBagConstraints12.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints12.insets = new java.awt.Insets(5, 10, 0, 0);
        sysPropPanel.add(javaVendorLabel, gridBagConstraints12);

        javaVendorField.setEditable(false);
        javaVendorField.setColumns(30);
        javaVendorField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaVendorTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
        gridBagConstraints13.gridx = 1;
        gridBagConstraints13.gridy = 1;
        gridBagConstraints13.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints13.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.insets = new java.awt.Insets(5, 5, 0, 10);
        sysPropPanel.add(javaVendorField, gridBagConstraints13);

        org.openide.awt.Mnemonics.setLocalizedText(javaVendorURLLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaVendorURLLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
        gridBagConstraints14.gridx = 0;
        gridBagConstraints14.gridy = 2;
        gridBagConstraints14.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints14.insets = new java.awt.Insets(5, 10, 0, 0);
        sysPropPanel.add(javaVendorURLLabel, gridBagConstraints14);
        // This is the only label given an explicit accessible name in the panel.
        javaVendorURLLabel.getAccessibleContext().setAccessibleName(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaVendorURLLabel.AccessibleContext.accessibleName")); // NOI18N

        javaVendorURLField.setEditable(false);
        javaVendorURLField.setColumns(30);
        javaVendorURLField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaVendorURLTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints15 = new java.awt.GridBagConstraints();
        gridBagConstraints15.gridx = 1;
        gridBagConstraints15.gridy = 2;
        gridBagConstraints15.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints15.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints15.weightx = 1.0;
        gridBagConstraints15.insets = new java.awt.Insets(5, 5, 0, 10);
        sysPropPanel.add(javaVendorURLField, gridBagConstraints15);

        org.openide.awt.Mnemonics.setLocalizedText(javaVersionLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaVersionLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
        gridBagConstraints16.gridx = 0;
        gridBagConstraints16.gridy = 3;
        gridBagConstraints16.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints16.insets = new java.awt.Insets(5, 10, 0, 0);
        sysPropPanel.add(javaVersionLabel, gridBagConstraints16);

        javaVersionField.setEditable(false);
        javaVersionField.setColumns(30);
        javaVersionField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaVersionTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints17 = new java.awt.GridBagConstraints();
        gridBagConstraints17.gridx = 1;
        gridBagConstraints17.gridy = 3;
        gridBagConstraints17.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints17.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints17.weightx = 1.0;
        gridBagConstraints17.insets = new java.awt.Insets(5, 5, 0, 10);
        sysPropPanel.add(javaVersionField, gridBagConstraints17);

        org.openide.awt.Mnemonics.setLocalizedText(javaClassPathLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaClassPathLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints18 = new java.awt.GridBagConstraints();
        gridBagConstraints18.gridx = 0;
        gridBagConstraints18.gridy = 4;
        gridBagConstraints18.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints18.insets = new java.awt.Insets(5, 10, 0, 0);
        sysPropPanel.add(javaClassPathLabel, gridBagConstraints18);

        javaClassPathField.setEditable(false);
        javaClassPathField.setColumns(30);
        javaClassPathField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaClassPathTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints19 = new java.awt.GridBagConstraints();
        gridBagConstraints19.gridx = 1;
        gridBagConstraints19.gridy = 4;
        gridBagConstraints19.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints19.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints19.weightx = 1.0;
        gridBagConstraints19.insets = new java.awt.Insets(5, 5, 0, 10);
        sysPropPanel.add(javaClassPathField, gridBagConstraints19);

        org.openide.awt.Mnemonics.setLocalizedText(osArchLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.osArchLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints20 = new java.awt.GridBagConstraints();
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 5;
        gridBagConstraints20.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints20.insets = new java.awt.Insets(5, 10, 0, 0);
        sysPropPanel.add(osArchLabel, gridBagConstraints20);

        osArchField.setEditable(false);
        osArchField.setColumns(30);
        osArchField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.osArchTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints21 = new java.awt.GridBagConstraints();
        gridBagConstraints21.gridx = 1;
        gridBagConstraints21.gridy = 5;
        gridBagConstraints21.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints21.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints21.weightx = 1.0;
        gridBagConstraints21.insets = new java.awt.Insets(5, 5, 0, 10);
        sysPropPanel.add(osArchField, gridBagConstraints21);

        org.openide.awt.Mnemonics.setLocalizedText(osNameLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.osNameLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
        gridBagConstraints22.gridx = 0;
        gridBagConstraints22.gridy = 6;
        gridBagConstraints22.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints22.insets = new java.awt.Insets(5, 10, 0, 0);
        sysPropPanel.add(osNameLabel, gridBagConstraints22);

        osNameField.setEditable(false);
        osNameField.setColumns(30);
        osNameField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.osNameTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints23 = new java.awt.GridBagConstraints();
        gridBagConstraints23.gridx = 1;
        gridBagConstraints23.gridy = 6;
        gridBagConstraints23.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints23.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints23.weightx = 1.0;
        gridBagConstraints23.insets = new java.awt.Insets(5, 5, 0, 10);
        sysPropPanel.add(osNameField, gridBagConstraints23);

        org.openide.awt.Mnemonics.setLocalizedText(osVersionLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.osVersionLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints24 = new java.awt.GridBagConstraints();
        gridBagConstraints24.gridx = 0;
        gridBagConstraints24.gridy = 7;
        gridBagConstraints24.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints24.insets = new java.awt.Insets(5, 10, 0, 0);
        sysPropPanel.add(osVersionLabel, gridBagConstraints24);

        osVersionField.setEditable(false);
        osVersionField.setColumns(30);
        osVersionField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.osVersionTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints25 = new java.awt.GridBagConstraints();
        gridBagConstraints25.gridx = 1;
        gridBagConstraints25.gridy = 7;
        gridBagConstraints25.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints25.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints25.weightx = 1.0;
        gridBagConstraints25.insets = new java.awt.Insets(5, 5, 0, 10);
        sysPropPanel.add(osVersionField, gridBagConstraints25);

        org.openide.awt.Mnemonics.setLocalizedText(userDirLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.userDirLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints26 = new java.awt.GridBagConstraints();
        gridBagConstraints26.gridx = 0;
        gridBagConstraints26.gridy = 8;
        gridBagConstraints26.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints26.insets = new java.awt.Insets(5, 10, 0, 0);
        sysPropPanel.add(userDirLabel, gridBagConstraints26);

        userDirField.setEditable(false);
        userDirField.setColumns(30);
        userDirField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.userDirTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints27 = new java.awt.GridBagConstraints();
        gridBagConstraints27.gridx = 1;
        gridBagConstraints27.gridy = 8;
        gridBagConstraints27.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints27.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints27.weightx = 1.0;
        gridBagConstraints27.insets = new java.awt.Insets(5, 5, 0, 10);
        sysPropPanel.add(userDirField, gridBagConstraints27);

        org.openide.awt.Mnemonics.setLocalizedText(userHomeLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.userHomeLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints28 = new java.awt.GridBagConstraints();
        gridBagConstraints28.gridx = 0;
        gridBagConstraints28.gridy = 9;
        gridBagConstraints28.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints28.insets = new java.awt.Insets(5, 10, 0, 0);
        sysPropPanel.add(userHomeLabel, gridBagConstraints28);

        userHomeField.setEditable(false);
        userHomeField.setColumns(30);
        userHomeField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.userHomeTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints29 = new java.awt.GridBagConstraints();
        gridBagConstraints29.gridx = 1;
        gridBagConstraints29.gridy = 9;
        gridBagConstraints29.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints29.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints29.weightx = 1.0;
        gridBagConstraints29.insets = new java.awt.Insets(5, 5, 0, 10);
        sysPropPanel.add(userHomeField, gridBagConstraints29);

        org.openide.awt.Mnemonics.setLocalizedText(userNameLabel, org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.userNameLabel.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints30 = new java.awt.GridBagConstraints();
        gridBagConstraints30.gridx = 0;
        gridBagConstraints30.gridy = 10;
        gridBagConstraints30.anchor = java.awt.GridBagConstraints.EAST;
        // The last row alone takes a bottom inset of 10 so the final field keeps a margin from the
        // tab's edge.
        gridBagConstraints30.insets = new java.awt.Insets(5, 10, 10, 0);
        sysPropPanel.add(userNameLabel, gridBagConstraints30);

        userNameField.setEditable(false);
        userNameField.setColumns(30);
        userNameField.setText(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.userNameTextField.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints31 = new java.awt.GridBagConstraints();
        gridBagConstraints31.gridx = 1;
        gridBagConstraints31.gridy = 10;
        gridBagConstraints31.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints31.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints31.weightx = 1.0;
        gridBagConstraints31.insets = new java.awt.Insets(5, 5, 10, 10);
        sysPropPanel.add(userNameField, gridBagConstraints31);

        tabbedPane.addTab(org.openide.util.NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.sysPropPanel.TabConstraints.tabTitle"), sysPropPanel); // NOI18N

        // The tabbed pane fills this panel in both directions, with 2 pixels of internal padding.
        java.awt.GridBagConstraints gridBagConstraints32 = new java.awt.GridBagConstraints();
        gridBagConstraints32.gridx = 0;
        gridBagConstraints32.gridy = 0;
        gridBagConstraints32.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints32.ipadx = 2;
        gridBagConstraints32.ipady = 2;
        gridBagConstraints32.weightx = 1.0;
        gridBagConstraints32.weighty = 1.0;
        add(tabbedPane, gridBagConstraints32);

    }

    private void onViewFile(ActionEvent event) {
        // With nothing selected the first entry is chosen; on an empty list that leaves the index
        // at -1, so the second check returns without opening anything.
        if (policyFileList.getSelectedIndex() < 0) {
            policyFileList.setSelectedIndex(0);
        }
        if (policyFileList.getSelectedIndex() < 0) {
            return;
        }
        // The model holds File objects added by setLocalPolicyFile; the jar's .policy text, or
        // empty text if it has none, becomes the dialog body under the jar's file name.
        File policyFile = (File) policyFileList.getModel().getElementAt(policyFileList.getSelectedIndex());
        InformationDialog dialog = new InformationDialog(policyFile.getName(), readPolicyFile(policyFile), HELP_ID);
        dialog.showDialog();
    }

    private void onBrowse(ActionEvent event) {
        // Opens the folder stored by setSecurityFolder, not the currently selected jar.
        openDirectory(new File(securityFolder));
    }

    private void openDirectory(File folder) throws MissingResourceException {
        String errorMessage = null;
        // Checks run in order: a missing path or non-directory reports "directoryNotFound", an
        // unreadable directory reports "directoryLocked", each with the path in an error dialog;
        // only a readable directory reaches the desktop call.
        if (!folder.isDirectory()) {
            errorMessage = NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.directoryNotFound", folder.getPath());
        } else if (!folder.canRead()) {
            errorMessage = NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.directoryLocked", folder.getPath());
        }
        if (errorMessage != null) {
            NotifyDescriptor.Message messageDialog = new NotifyDescriptor.Message(errorMessage, NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(messageDialog);
            return;
        }
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(folder);
        } catch (IOException e) {
            // A failure to open the folder in the system file manager is only logged; the user
            // sees no dialog.
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    private void onInstall(ActionEvent event) {
        // Gates run in order and the first failure shows an error dialog and returns:
        // GUIUtil.isOracleJVM with java.vendor in the message, then GUIUtil.checkJavaVersion with
        // MIN_JAVA_VERSION and java.version in the message, then showBrowser.
        if (!GUIUtil.isOracleJVM()) {
            NotifyDescriptor.Message messageDialog = new NotifyDescriptor.Message(NbBundle.getMessage(AdvancedDetailsPanel.class,
                    "AdvancedDetailsPanel.jvmNotOracle", System.getProperty("java.vendor")), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(messageDialog);
            return;
        }
        if (!GUIUtil.checkJavaVersion(MIN_JAVA_VERSION)) {
            NotifyDescriptor.Message messageDialog = new NotifyDescriptor.Message(NbBundle.getMessage(AdvancedDetailsPanel.class,
                    "AdvancedDetailsPanel.jvmVersionTooOld", System.getProperty("java.version")), NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(messageDialog);
            return;
        }
        showBrowser();
    }

    private void showDialog() {
        // An existing window is reused: a normal window is centered and raised, an iconified one
        // is restored and centered, and any other state is left as it is.
        if (browser != null) {
            switch (browser.getState()) {
                case Frame.NORMAL:
                    browser.setLocationRelativeTo(null);
                    browser.toFront();
                    break;
                case Frame.ICONIFIED:
                    browser.setState(Frame.NORMAL);
                    browser.setLocationRelativeTo(null);
                    break;
                default:
                    break;
            }
        } else {
            // Platform.setImplicitExit(false) keeps the JavaFX runtime alive after its last window
            // closes, so a browser can be created again after the user closes this one.
            Platform.setImplicitExit(false);
            browser = new JavaFxBrowser();
            // DISPOSE_ON_CLOSE releases the window when closed; together with the closing listener
            // below this guarantees a new instance per opening.
            browser.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            browser.addWindowListener(new WindowListener() {

                @Override
                public void windowOpened(WindowEvent e) {
                }

                @Override
                public void windowClosing(WindowEvent e) {
                    // Clearing the reference on closing makes the next install click take the
                    // creation branch instead of touching a disposed window.
                    browser = null;
                }

                @Override
                public void windowClosed(WindowEvent e) {
                }

                @Override
                public void windowIconified(WindowEvent e) {
                }

                @Override
                public void windowDeiconified(WindowEvent e) {
                }

                @Override
                public void windowActivated(WindowEvent e) {
                }

                @Override
                public void windowDeactivated(WindowEvent e) {
                }
            });
            // The button is disabled and the wait cursor shown for the duration of browser.init(),
            // which runs on this thread; both are restored afterwards whether init succeeded or
            // not.
            installButton.setEnabled(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // On success the window is shown and then navigated to downloadUrl; from there the
            // location listener added in createScene drives the installation.
            if (browser.init()) {
                browser.showBrowser();
                browser.loadURL(downloadUrl);
            } else {
                // The failure message embeds java.vendor; the window object is still kept in
                // browser even though it was never shown.
                NotifyDescriptor.Message messageDialog
                        = new NotifyDescriptor.Message(NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaFxNotInitialized",
                                        System.getProperty("java.vendor")), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(messageDialog);
            }
            setCursor(Cursor.getDefaultCursor());
            installButton.setEnabled(true);
        }
    }

    private boolean matchesPolicy(String url, String[] inclusivePatterns, String operator) {
        // The operator is compared case-insensitively: "and" requires every pattern as a
        // substring, "or" requires at least one, and any other operator returns false. With
        // patterns {"jce", ".zip"}, a location ending in jce_policy.zip matches under both, one
        // ending in jce.html only under "or". An empty pattern array makes "and" return true and
        // "or" return false.
        if (operator.toLowerCase().equals("and")) {
            for (String pattern : inclusivePatterns) {
                if (!url.contains(pattern)) {
                    return false;
                }
            }
            return true;
        } else if (operator.toLowerCase().equals("or")) {
            for (String pattern : inclusivePatterns) {
                if (url.contains(pattern)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Follows the first subdirectory listed at each level until a level has none, and returns that
     * folder; for root/A/B with B holding only jars it returns B, and a root without
     * subdirectories is returned itself. With several subdirectories only one is followed, and
     * listFiles guarantees no order.
     */
    private static File findDeepestDirectory(File root) {
        File deep = root;
        boolean found = false;
        // found starts false to enter the loop; each pass sets it true and resets it only when a
        // subdirectory is taken, so the loop ends at the first level without one.
        while (found != true) {
            found = true;
            File[] all = deep.listFiles();
            for (File one : all) {
                if (one.isDirectory()) {
                    deep = one;
                    found = false;
                    break;
                }
            }
        }
        return deep;
    }

    public void showBrowser() {
        // Without the JavaFX classes an error dialog is shown and no window is attempted.
        if (isJavaFxAvailable()) {
            // On Windows the "glass" and "prism-d3d" native libraries are loaded by name from
            // java.library.path before the browser window is built or reused.
            if (PlatformUtil.isWindows()) {
                System.loadLibrary("glass");
                System.loadLibrary("prism-d3d");
            }
            showDialog();
        } else {
            NotifyDescriptor.Message messageDialog
                    = new NotifyDescriptor.Message(NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaFxNotAvailable"),
                            NotifyDescriptor.ERROR_MESSAGE);
            DialogDisplayer.getDefault().notify(messageDialog);
        }
    }

    /**
     * Checks whether javafx is available to be used.
     *
     * @return true if supported, false otherwise.
     */
    private boolean isJavaFxAvailable() {
        try {
            // Loading JFXPanel, the class that embeds JavaFX in Swing, through this class's loader
            // serves as the probe; a ClassNotFoundException means JavaFX is not available.
            getClass().getClassLoader().loadClass("javafx.embed.swing.JFXPanel");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Relies on SwingBrowser for the frame, the embedded JavaFX panel, the URL field, status
     * label, progress bar and web engine; this subclass only rearranges the layout and adds the
     * download-and-install listener.
     */
    private class JavaFxBrowser extends SwingBrowser {

        private final JLabel label;

        JavaFxBrowser() {
            // The banner text and window title both come from the resource bundle of the enclosing
            // panel.
            label = new JLabel(NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaFXBrowser.label.text"));

            setFrameTitle(NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.javaFXBrowser.title"));
        }

        @Override
        public void layoutComponents() {
            // A painted progress string lets the listener later show the localized "done" text
            // together with 100%.
            progressBar.setStringPainted(true);
            JPanel infoPanel = new JPanel();
            infoPanel.setLayout(new GridBagLayout());

            // setOpaque(true) is needed for the background colour to be painted; the compound of
            // two empty borders adds 10 pixels of padding on every side.
            label.setOpaque(true);
            label.setBackground(new Color(0x76AFCC));
            label.setForeground(Color.WHITE);
            Border border = BorderFactory.createEmptyBorder(10, 10, 10, 10);
            label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(), border));

            // Info panel grid: the banner label on row 0 spanning two columns, the URL field on
            // row 1; below the info panel come the web view in the center and the status bar at
            // the bottom.
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            infoPanel.add(label, gridBagConstraints);

            JPanel javaResourcePanel = new JPanel(new BorderLayout(5, 0));
            javaResourcePanel.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
            // Read-only, so the URL field shows the current address without letting the user type
            // a new one.
            txtURL.setEditable(false);
            javaResourcePanel.add(txtURL, BorderLayout.CENTER);

            GridBagConstraints gbcc = new GridBagConstraints();
            gbcc.anchor = GridBagConstraints.NORTHWEST;
            gbcc.fill = GridBagConstraints.HORIZONTAL;
            gbcc.gridx = 0;
            gbcc.gridy = 1;
            gbcc.gridheight = 1;
            gbcc.gridwidth = 1;
            gbcc.weightx = 1.0;
            gbcc.weighty = 1.0;
            gbcc.insets = new Insets(5, 3, 5, 3);
            infoPanel.add(javaResourcePanel, gbcc);

            JPanel statusBar = new JPanel(new BorderLayout(5, 0));
            statusBar.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
            statusBar.add(lblStatus, BorderLayout.CENTER);
            statusBar.add(progressBar, BorderLayout.EAST);

            // The three parts go into the inherited panel with BorderLayout, so the web view in
            // the center takes all space the info panel and status bar leave.
            panel.add(infoPanel, BorderLayout.NORTH);
            panel.add(jfxPanel, BorderLayout.CENTER);
            panel.add(statusBar, BorderLayout.SOUTH);

            getContentPane().add(panel);
        }

        @Override
        public void createScene() {
            // The parent builds the scene first; the listener is then added in a Platform.runLater
            // task, which runs on the JavaFX application thread where the web engine is used.
            super.createScene();
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // Fires on every navigation; only a location accepted by matchesPolicy starts
                    // the installation. All the work below runs on the JavaFX thread, so every
                    // Swing dialog is posted with SwingUtilities.invokeLater.
                    getEngine().locationProperty().addListener(new ChangeListener<String>() {
                        @Override
                        public void changed(ObservableValue<? extends String> ov, final String oldValue, final String newValue) {
                            if (matchesPolicy(newValue, downloadPatterns, patternOperator)) {
                                try {
                                    String tempDir = System.getProperty("java.io.tmpdir"); //NOI18N
                                    // A fixed name in java.io.tmpdir, so a later download
                                    // overwrites an earlier one; the file is marked for deletion
                                    // when the JVM exits.
                                    File jcePoliciezArchive = new File(tempDir + File.separator + JCE_ZIP_NAME);
                                    jcePoliciezArchive.deleteOnExit();

                                    // Downloads the whole file synchronously on this thread; any
                                    // failure to read the address or write the file lands in the
                                    // IOException handler below.
                                    FileUtils.copyURLToFile(new URL(newValue), jcePoliciezArchive);
                                    setIgnoreListenerAction(true);
                                    // Once the archive is on disk the progress bar is forced to
                                    // 100 percent and labelled with the localized done text.
                                    progressBar.setValue(100);
                                    progressBar.setString(NbBundle.getMessage(AdvancedDetailsPanel.class, "SwingBrowser.progressBar.done"));

                                    //Unzip file .
                                    String folderName = FilenameUtils.removeExtension(jcePoliciezArchive.getName());
                                    // Example: a tmpdir of /tmp gives /tmp/UnlimitedJCE; the
                                    // extraction reads the same archive path again and writes only
                                    // .jar entries and directories, all marked for deletion on
                                    // exit.
                                    File destinationFolder = new File(tempDir + File.separator + folderName);
                                    extractZipEntries(new File(tempDir + File.separator + JCE_ZIP_NAME), destinationFolder, JAR_EXTENSION, true);

                                    File security = new File(securityFolder);
                                    // The jars sit in the deepest folder of the extracted tree;
                                    // because that folder has no subdirectories, every item listed
                                    // in the loop is a file.
                                    File jceFiles = findDeepestDirectory(destinationFolder);

                                    for (File zipEntryFile : jceFiles.listFiles()) {
                                        // The target of the same name in the security folder, e.g.
                                        // security/x.jar for an extracted x.jar.
                                        File originalFile = new File(security.getPath() + File.separator + zipEntryFile.getName());

                                        if (originalFile.exists()) {
                                            // The backup name appends ".bak", so x.jar is saved as
                                            // x.jar.bak before being replaced; an existing backup
                                            // of that name is overwritten.
                                            File backup = new File(originalFile.getPath() + ".bak");
                                            try {
                                                FileUtils.copyFile(originalFile, backup);
                                            } catch (FileNotFoundException e) {
                                                // The security folder is not writable, so the user
                                                // has to copy the files manually.
                                                SwingUtilities.invokeLater(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        // The option string is the dialog's only button and
                                                        // is compared by reference to notify's result, so
                                                        // only pressing that button opens the folders;
                                                        // closing the dialog returns a different object.
                                                        final String option = NbBundle.getMessage(AdvancedDetailsPanel.class, "SwingBrowser.OpenDirectoryOption");
                                                        DialogDescriptor dlg = new DialogDescriptor(
                                                                NbBundle.getMessage(AdvancedDetailsPanel.class, "AdvancedDetailsPanel.browserDialog.noWritePermission",
                                                                        security.getPath(), jceFiles.getPath(), security.getPath()),
                                                                NbBundle.getMessage(AdvancedDetailsPanel.class, "ErrorDialog.title"), true, new Object[]{option}, option,
                                                                DialogDescriptor.DEFAULT_ALIGN,
                                                                null, null);
                                                        dlg.setMessageType(NotifyDescriptor.ERROR_MESSAGE);
                                                        Object value = DialogDisplayer.getDefault().notify(dlg);
                                                        if (value == option) {
                                                            // Both the security folder and the folder with the
                                                            // extracted jars are opened so the user can copy the
                                                            // files by hand.
                                                            openDirectory(security);
                                                            openDirectory(jceFiles);
                                                        }
                                                    }
                                                });
                                                // Leaves the listener at the first failed backup, so
                                                // the remaining files are not copied and the success
                                                // message is not shown.
                                                return;
                                            }
                                        }
                                        // copyFileToDirectory overwrites the file already in the
                                        // security folder; a write failure here is not caught by
                                        // the inner handler and goes to the outer IOException
                                        // handler.
                                        FileUtils.copyFileToDirectory(zipEntryFile, security);
                                    }
                                    // Reached only after every extracted file has been copied, so
                                    // the success message is never shown after a partial install.
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            NotifyDescriptor.Message dialogMsg = new NotifyDescriptor.Message(NbBundle.getMessage(AdvancedDetailsPanel.class,
                                                    "AdvancedDetailsPanel.browserDialog.jceFilesInstalled"), NotifyDescriptor.INFORMATION_MESSAGE);

                                            DialogDisplayer.getDefault().notify(dialogMsg);
                                        }
                                    });
                                } catch (final IOException e) {
                                    // The error is logged, then shown to the user as the
                                    // exception's toString, its class name followed by its
                                    // message; e is final so the Runnable can capture it.
                                    logger.log(Level.INFO, e.getMessage(), e);
                                    SwingUtilities.invokeLater(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(e.toString(), NotifyDescriptor.ERROR_MESSAGE));
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            });
        }
    }
}
