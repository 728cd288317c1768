/*
 * Builds a Java home in a temporary folder holding two policy archives that grant
 * CryptoAllPermission. It points java.home there only while AdvancedDetailsPanel is constructed,
 * then restores it. The test then checks the panel's text fields, key size table, policy file list
 * and View button against the JVM's own properties and Cipher.getMaxAllowedKeyLength.
 */
package ro.soldetix.guiutil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * Help > Advanced Details: the dialog lists the Java, OS and user properties, the key sizes the
 * security policy allows and the policy files of the Java home.
 */
public class AdvancedDetailsPanelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsSystemAndSecurityPropertiesAndPolicyFiles() throws Exception {
        // a Java home with the policy archives of the older layout
        File security = folder.newFolder("jre", "lib", "security");
        // Each archive gets one entry named after it, for example local_policy.jar holds
        // default_local_policy.policy.
        for (String name : new String[]{"local_policy.jar", "US_export_policy.jar"}) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(security, name)))) {
                zip.putNextEntry(new ZipEntry("default_" + name.replace(".jar", ".policy")));
                zip.write("grant { permission javax.crypto.CryptoAllPermission; };".getBytes("UTF-8"));
            }
        }
        String javaHome = System.getProperty("java.home");
        // Read from the running JVM's policy; the panel's table and unlimited flag are compared
        // with this value.
        int desKeySize = Cipher.getMaxAllowedKeyLength("DES");
        AdvancedDetailsPanel panel;
        // The finally restores java.home even if construction throws, so later tests in the JVM
        // see the real home.
        try {
            System.setProperty("java.home", new File(folder.getRoot(), "jre").getPath());
            panel = new AdvancedDetailsPanel();
        } finally {
            System.setProperty("java.home", javaHome);
        }

        List<String> fields = new ArrayList<String>();
        for (JTextField field : RecordingDialogDisplayer.find(panel, JTextField.class)) {
            fields.add(field.getText());
        }
        // The panel shows the java.home in effect while it was built, the temporary jre folder.
        assertTrue(fields.contains(new File(folder.getRoot(), "jre").getPath()));
        for (String property : new String[]{"java.version", "java.vendor", "os.name", "os.arch", "user.name", "user.home", "user.dir"}) {
            assertTrue(property, fields.contains(System.getProperty(property)));
        }
        // The unlimited-strength field reads "true" only when DES's maximum key length is
        // Integer.MAX_VALUE.
        assertTrue(fields.contains(Boolean.toString(desKeySize == Integer.MAX_VALUE)));

        JTable keySizes = RecordingDialogDisplayer.find(panel, JTable.class).get(0);
        // Row 0 of the table is DES, with its size shown as a string.
        assertEquals("DES", keySizes.getValueAt(0, 0));
        assertEquals(Integer.toString(desKeySize), keySizes.getValueAt(0, 1));

        JList policyFiles = RecordingDialogDisplayer.find(panel, JList.class).get(0);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < policyFiles.getModel().getSize(); i++) {
            names.add(((File) policyFiles.getModel().getElementAt(i)).getName());
        }
        // Exactly the two archives written above must be listed.
        assertEquals(2, names.size());
        assertTrue(names.contains("local_policy.jar") && names.contains("US_export_policy.jar"));

        // View shows the policy inside the selected archive
        RecordingDialogDisplayer.reset();
        // Every button labelled View is clicked; the dialog each opens is recorded, not shown.
        for (JButton button : RecordingDialogDisplayer.find(panel, JButton.class)) {
            if (button.getText().equals("View")) {
                button.doClick();
            }
        }
        // The first recorded descriptor's message is a component whose text area holds the policy
        // read from inside the archive.
        JTextArea policy = RecordingDialogDisplayer.find(RecordingDialogDisplayer.shown.get(0).getMessage(), JTextArea.class).get(0);
        assertTrue(policy.getText().contains("CryptoAllPermission"));
    }
}
