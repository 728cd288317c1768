package ro.soldetix.cm.keypair;

import java.awt.Component;
import java.io.File;
import java.security.KeyPair;
import java.security.KeyStore;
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

import ro.soldetix.TestKeys;
import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.certificate.CertificatePanel;
import ro.soldetix.cm.certificateschain.CertificatesChainPanel;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.nodes.CertificatesChainItemNode;
import ro.soldetix.cm.keystore.nodes.CertificatesChainNode;
import ro.soldetix.cm.keystore.nodes.PrivateKeyNode;
import ro.soldetix.cm.privatekey.PrivateKeyPanel;
import ro.soldetix.guiutil.KeyStorePasswordManager;
import ro.soldetix.guiutil.LicenseWarningPanel;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.algorithm.KeyAlgorithm;

import static org.junit.Assert.*;
import static ro.soldetix.cm.TestPki.onEdt;
import static ro.soldetix.guiutil.RecordingDialogDisplayer.find;

/**
 * Job: in the keystore window, the selected entry's details show in the bottom panel; a chain
 * certificate opens there too, and an unlocked private key is shown.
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
        KeyPair leafPair = TestKeys.keyPair(KeyAlgorithm.Algorithm.RSA);
        X509Certificate leaf = pki.issue("CN=Leaf,O=Test", 3, null);
        store = KeyStoreUtils.createKeyStore(null, KeyStoreType.JKS);
        // the leaf certificate carries another key; the window shows the entry as stored
        store.setKeyEntry("leaf", leafPair.getPrivate(), "pw".toCharArray(), new Certificate[] {leaf, pki.caCert});
        store.setCertificateEntry("ca", pki.caCert);
        final File file = new File(tmp.getRoot(), "entries.jks");
        KeyStoreUtils.saveKeyStore(store, file.getPath(), "storepw");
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
        KeyStorePasswordManager.removePasswordStore(store);
        onEdt(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return window.close();
            }
        });
    }

    @Test
    public void selectedEntryIsShownBelowAndChainCertificateAndUnlockedKeyOpen() throws Exception {
        Node keyPair = entry("leaf");
        // the licence check of the key pair view refuses here: the panel shows its warning
        KeyPairPanel keyPairPanel = (KeyPairPanel) select(keyPair);
        assertEquals("leaf", keyPairPanel.getAlias());
        assertFalse(find(keyPairPanel, LicenseWarningPanel.class).isEmpty());

        Node privateKey = keyPair.getChildren().getNodes(true)[0];
        assertTrue(privateKey instanceof PrivateKeyNode);
        // locked: nothing to show
        assertNull(select(privateKey));

        Node chain = keyPair.getChildren().getNodes(true)[1];
        final CertificatesChainPanel chainPanel = (CertificatesChainPanel) select(chain);
        assertTrue(chain instanceof CertificatesChainNode);
        Component opened = onEdt(new Callable<Component>() {
            @Override
            public Component call() {
                JList list = find(chainPanel, JList.class).get(0);
                assertEquals("Leaf", list.getModel().getElementAt(0));
                assertEquals("Test CA", list.getModel().getElementAt(1));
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

        Node chainItem = chain.getChildren().getNodes(true)[0];
        assertTrue(chainItem instanceof CertificatesChainItemNode);
        assertEquals("Leaf (Test CA)", ((CertificatePanel) select(chainItem)).getDisplayName());
        assertEquals("Test CA (Test CA)", ((CertificatePanel) select(entry("ca"))).getDisplayName());

        // once its password is known the private key is unlocked and shown
        KeyStorePasswordManager.addPassword(store, "leaf", "pw");
        select(entry("ca"));
        PrivateKeyPanel keyPanel = (PrivateKeyPanel) select(privateKey);
        assertEquals(store.getKey("leaf", "pw".toCharArray()), keyPanel.getPrivateKey());

        // the key pair panel's Open Private Key: its licence check refuses here
        final KeyPairPanel unlocked = (KeyPairPanel) select(entry("leaf"));
        Component refused = onEdt(new Callable<Component>() {
            @Override
            public Component call() {
                new OpenPrivateKeyAction(unlocked).actionPerformed(null);
                return bottom();
            }
        });
        assertTrue(refused instanceof LicenseWarningPanel);
    }

    private Node entry(final String alias) throws Exception {
        return onEdt(new Callable<Node>() {
            @Override
            public Node call() {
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
        return ((JSplitPane) window.getComponent(0)).getBottomComponent();
    }
}
