/*
 * Drives the CRL windows end to end. One test builds a CRL with two revoked serials, writes it to
 * a temporary file and serves it from a local HTTP server. It then opens that CRL three ways (a
 * certificate's associated-CRL action, the file action and the URL dialog's listener) and waits
 * after each for the CrlTopComponent count to reach 1, 2 and 3. The window opened from the URL is
 * inspected through its tree: selecting a node swaps the panel's content, and selecting a table
 * row shows that entry's extensions. The second test reads the dialogs recorded by
 * RecordingDialogDisplayer for unreadable input, and the awaited counts assume no CRL window is
 * left from an earlier test.
 */
package ro.soldetix.cm.crl.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.bouncycastle.asn1.x509.CRLReason;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.certificate.CertificateExtensionsPanel;
import ro.soldetix.cm.certificate.CertificatePanel;
import ro.soldetix.cm.certificate.actions.ViewAssociatedCRLAction;
import ro.soldetix.cm.certificate.crl.CrlPanel;
import ro.soldetix.cm.certificate.crl.CrlTopComponent;
import ro.soldetix.cm.certificate.crl.CrlTreeNode;
import ro.soldetix.cm.certificate.crl.RevokedCertificatesListPanel;
import ro.soldetix.guiutil.RecordingDialogDisplayer;
import ro.soldetix.guiutil.UrlInputPanel;

import static org.junit.Assert.*;
import static ro.soldetix.guiutil.RecordingDialogDisplayer.find;

/**
 * Job: view a certificate's CRL, open a CRL from a file and from a URL; the CRL window lists the
 * revoked entries with their reasons and the CRL's extensions.
 */
public class CrlWindowsTest {

    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards, so the fixed file names
     * below never clash.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeWindows() throws Exception {
        // Runs after each test, pass or fail, so the window counts the next test awaits are not
        // raised by leftovers.
        TestPki.closeAll(CrlTopComponent.class);
    }

    @Test
    public void crlOpensFromCertificateFileAndUrlWithEntriesReasonsAndExtensions() throws Exception {
        TestPki pki = new TestPki();
        // The two arrays are read side by side: the later assertions expect serial 2 in the first
        // row and "Superseded (4)" as the reason on the second row, serial 3.
        byte[] crl = pki.crl(new long[] {2, 3}, new int[] {CRLReason.keyCompromise, CRLReason.superseded});
        final File file = tmp.newFile("ca.crl");
        Files.write(file.toPath(), crl);
        // Both URLs built from this server below are expected to answer with these same CRL bytes.
        HttpServer server = TestPki.serve(crl);
        // Kept so the window opened from this URL can be picked out after all three are open, and
        // so its expected display name is "latest.crl".
        final String latest = TestPki.url(server, "/latest.crl");
        try {
            // The certificate's distribution point is the server's /ca.crl, which is what the
            // associated-CRL action fetches.
            final X509Certificate certificate = pki.issue("CN=Leaf,O=Test", 1, TestPki.url(server, "/ca.crl"));
            TestPki.onEdt(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // the certificate window's toolbar holds the action
                    for (AbstractButton button : find(new CertificatePanel(certificate, false), AbstractButton.class)) {
                        if (button.getAction() instanceof ViewAssociatedCRLAction) {
                            // A delay of 0 presses the button without holding it, so the action
                            // runs at once on this event-thread task.
                            button.doClick(0);
                        }
                    }
                    return null;
                }
            });
            assertEquals(1, TestPki.awaitOpened(CrlTopComponent.class, 1).size());
            TestPki.onEdt(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    new OpenCrlFromFileAction().openCrlFromFile(file);
                    return null;
                }
            });
            assertEquals(2, TestPki.awaitOpened(CrlTopComponent.class, 2).size());
            TestPki.onEdt(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    UrlInputPanel input = new UrlInputPanel();
                    find(input, JTextField.class).get(0).setText(latest);
                    // UrlDialogListener is an inner class, so it is built on an
                    // OpenCrlFromUrlAction instance; the event stands for pressing Open on the
                    // filled-in panel.
                    new OpenCrlFromUrlAction().new UrlDialogListener(input).actionPerformed(new ActionEvent(input, 0, "Open"));
                    return null;
                }
            });
            assertEquals(3, TestPki.awaitOpened(CrlTopComponent.class, 3).size());
        } finally {
            // Stopped only after all three windows are open, since the certificate and URL routes
            // both download from it.
            server.stop(0);
        }

        // Stays null if no panel reports the URL, and the next assertion then fails with a
        // NullPointerException.
        CrlTopComponent window = null;
        for (CrlTopComponent each : TestPki.opened(CrlTopComponent.class)) {
            if (latest.equals(((CrlPanel) each.getTopPanel()).getUrl())) {
                window = each;
            }
        }
        assertEquals("latest.crl", window.getDisplayName());
        final CrlPanel panel = (CrlPanel) window.getTopPanel();
        final JTree tree = find(panel, JTree.class).get(0);
        CrlTreeNode root = (CrlTreeNode) tree.getModel().getRoot();
        assertEquals("latest.crl", root.toString());
        CrlTreeNode extensions = child(root, CrlTreeNode.CrlFields.extensions);
        CrlTreeNode revoked = child(root, CrlTreeNode.CrlFields.revokedCertsList);
        // Revoked entries are named by their serial in hexadecimal, so serial 2 becomes "0x2".
        assertEquals("0x2", revoked.getChildAt(0).toString());

        // The panels are looked up only after the selection, because selecting a tree node changes
        // what the CRL panel shows.
        select(tree, extensions);
        CertificateExtensionsPanel crlExtensions = find(panel, CertificateExtensionsPanel.class).get(0);
        assertEquals("CRL Number", find(crlExtensions, JTable.class).get(0).getValueAt(0, 0));
        assertTrue(find(crlExtensions, JEditorPane.class).get(0).getText().contains("7"));

        select(tree, revoked);
        final JTable entries = find(find(panel, RevokedCertificatesListPanel.class).get(0), JTable.class).get(0);
        assertEquals(2, entries.getRowCount());
        assertEquals("0x2", entries.getValueAt(0, 0));
        assertEquals("0x3", entries.getValueAt(1, 0));
        TestPki.onEdt(new Callable<Void>() {
            @Override
            public Void call() {
                // Picks the second row, serial 3, whose reason is superseded.
                entries.setRowSelectionInterval(1, 1);
                return null;
            }
        });
        // Looked up again because selecting a row puts the entry's own extensions panel in place
        // of the CRL's.
        CertificateExtensionsPanel entryExtensions = find(panel, CertificateExtensionsPanel.class).get(0);
        assertEquals("Reason Code", find(entryExtensions, JTable.class).get(0).getValueAt(0, 0));
        assertTrue(find(entryExtensions, JEditorPane.class).get(0).getText().contains("Superseded (4)"));
    }

    @Test
    public void aFileThatIsNoCrlAndACertificateWithoutCrlAreReported() throws Exception {
        final File text = tmp.newFile("notes.crl");
        Files.write(text.toPath(), "not a CRL".getBytes("US-ASCII"));
        RecordingDialogDisplayer.reset();
        TestPki.onEdt(new Callable<Void>() {
            @Override
            public Void call() {
                new OpenCrlFromFileAction().openCrlFromFile(text);
                return null;
            }
        });
        // The message carries the full path of the file that failed to parse.
        assertEquals("The CRL from " + text.getPath() + " could not be parsed.", TestPki.awaitDialogs(1).get(0).getMessage());

        RecordingDialogDisplayer.reset();
        // The certificate is issued with no distribution point, and the action is called directly
        // with a null event.
        new ViewAssociatedCRLAction(new TestPki().issue("CN=Leaf,O=Test", 1, null)).actionPerformed(null);
        assertEquals("The certificate has no CRL distribution points.", TestPki.awaitDialogs(1).get(0).getMessage());
        // Neither failure may leave a CRL window open.
        assertTrue(TestPki.opened(CrlTopComponent.class).isEmpty());
    }

    /**
     * Returns the first child of the given node type and fails the test if the parent has none.
     */
    private static CrlTreeNode child(CrlTreeNode parent, CrlTreeNode.CrlFields type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (((CrlTreeNode) parent.getChildAt(i)).getNodeType() == type) {
                return (CrlTreeNode) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no " + type);
    }

    private static void select(final JTree tree, final CrlTreeNode node) throws Exception {
        TestPki.onEdt(new Callable<Void>() {
            @Override
            public Void call() {
                tree.setSelectionPath(new TreePath(node.getPath()));
                return null;
            }
        });
    }
}
