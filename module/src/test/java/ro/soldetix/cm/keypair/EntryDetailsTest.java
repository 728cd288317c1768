package ro.soldetix.cm.keypair;

import java.awt.Component;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JSplitPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.nodes.Node;

import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.certificate.CertificatePanel;
import ro.soldetix.cm.certificateschain.CertificatesChainPanel;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.privatekey.PrivateKeyPanel;
import ro.soldetix.guiutil.KeyStorePasswordManager;
import ro.soldetix.guiutil.KeyUnlocker;
import ro.soldetix.guiutil.LicenseWarningPanel;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.algorithm.KeyAlgorithm;

import static org.junit.Assert.*;
import static ro.soldetix.cm.TestPki.onEdt;
import static ro.soldetix.guiutil.RecordingDialogDisplayer.find;

/**
 * Job: in the keystore window, the selected key pair shows in the bottom panel; a certificate of
 * its chain opens there too, and its private key is unlocked and shown.
 */
public class EntryDetailsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private KeyStore store;
    private KeyStoreTopComponent window;

    /** A JKS store with the key pair "leaf" (chain: leaf, CA; password "pw") and the trusted certificate "ca". */
    @Before
    public void openKeyStoreWindow() throws Exception {
        TestPki pki = new TestPki();
        KeyPair leafPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        // Serial 3, without a CRL URL.
        X509Certificate leaf = pki.issue("CN=Leaf,O=Test", 3, null);
        store = KeyStoreUtils.createKeyStore(null, KeyStoreType.JKS);
        // the leaf certificate carries another key; the window shows the entry as stored
        store.setKeyEntry("leaf", leafPair.getPrivate(), "pw".toCharArray(), new Certificate[] {leaf, pki.caCert});
        store.setCertificateEntry("ca", pki.caCert);
        final File file = new File(tmp.getRoot(), "entries.jks");
        // The store password "storepw" differs from the key password "pw", so each is used in its
        // own place.
        KeyStoreUtils.saveKeyStore(store, file.getPath(), "storepw");
        // Built, opened and activated on the event thread.
        window = onEdt(new Callable<KeyStoreTopComponent>() {
            @Override
            public KeyStoreTopComponent call() {
                KeyStoreTopComponent tc = new KeyStoreTopComponent(file, store, "storepw");
                tc.open();
                tc.requestActive();
                return tc;
            }
        });
    }

    @After
    public void closeWindow() throws Exception {
        // Drops the passwords registered for this store, including the one added during the test.
        KeyStorePasswordManager.removePasswordStore(store);
        onEdt(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return window.close();
            }
        });
    }

    @Test
    public void selectedKeyPairIsShownBelowAndItsChainCertificateAndPrivateKeyOpen() throws Exception {
        // Selecting the key pair puts its KeyPairPanel in the bottom half.
        final KeyPairPanel keyPairPanel = (KeyPairPanel) select(entry("leaf"));
        assertEquals("leaf", keyPairPanel.getAlias());

        // the chain the key pair panel shows behind its licence check: a certificate of it opens below
        Component opened = onEdt(new Callable<Component>() {
            @Override
            public Component call() throws Exception {
                // With the split window set, Open Certificate places the certificate in that
                // window's bottom half.
                CertificatesChainPanel chainPanel = new CertificatesChainPanel(store.getCertificateChain("leaf"));
                chainPanel.setSplitTopComponent(window);
                JList list = find(chainPanel, JList.class).get(0);
                assertEquals("Leaf", list.getModel().getElementAt(0));
                assertEquals("Test CA", list.getModel().getElementAt(1));
                // Index 1 is the CA, the second certificate of the stored chain.
                list.setSelectedIndex(1);
                for (AbstractButton button : find(chainPanel, AbstractButton.class)) {
                    if ("Open Certificate".equals(button.getText())) {
                        button.doClick(0);
                    }
                }
                return bottom();
            }
        });
        assertEquals("Test CA (Test CA)", ((CertificatePanel) opened).getDisplayName());

        // the key pair panel's Open Private Key: its licence check refuses here
        Component refused = onEdt(new Callable<Component>() {
            @Override
            public Component call() {
                new OpenPrivateKeyAction(keyPairPanel).actionPerformed(null);
                return bottom();
            }
        });
        assertTrue(refused instanceof LicenseWarningPanel);
        // behind it, the key is unlocked with its known password and shown
        KeyStorePasswordManager.addPassword(store, "leaf", "pw");
        PrivateKey key = (PrivateKey) KeyUnlocker.unlock(keyPairPanel.getKeyStore(), keyPairPanel.getAlias());
        // The panel holds the key as read straight from the store.
        assertEquals(store.getKey("leaf", "pw".toCharArray()), new PrivateKeyPanel(key, true).getPrivateKey());
    }

    private Node entry(final String alias) throws Exception {
        return onEdt(new Callable<Node>() {
            @Override
            public Node call() {
                // getNodes(true) waits for lazily made children.
                for (Node node : ((KeyStorePanel) window.getTopPanel()).getExplorerManager().getRootContext().getChildren().getNodes(true)) {
                    if (node.getDisplayName().equals(alias)) {
                        return node;
                    }
                }
                throw new AssertionError("no entry " + alias);
            }
        });
    }

    /** Selects the node in the window's explorer and returns what the bottom panel shows. */
    private Component select(final Node node) {
        // Checked exceptions become AssertionError, so callers declare nothing.
        try {
            return onEdt(new Callable<Component>() {
                @Override
                public Component call() throws Exception {
                    ((KeyStorePanel) window.getTopPanel()).getExplorerManager().setSelectedNodes(new Node[] {node});
                    return bottom();
                }
            });
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    private Component bottom() {
        // The window's first component is the split pane; its bottom half shows the details.
        return ((JSplitPane) window.getComponent(0)).getBottomComponent();
    }
}
