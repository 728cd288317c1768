/*
 * Runs the keystore window's toolbar jobs and the Windows store actions headless, each started at
 * the point where the action goes on after a granted licence check. Each test opens a keystore
 * window over a store written to a temporary file, sets the panel fields by name through TestPki,
 * and pre-scripts dialog answers with RecordingDialogDisplayer. It then asserts on the resulting
 * KeyStore, the undo manager and the recorded dialog messages. Background jobs are awaited by
 * polling. The shared RSA pair and its self-signed root certificate are built once and reused as
 * issuer and as subject of further certificates.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.util.NbBundle;

import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.certRetriever.CertRetriever;
import ro.soldetix.cm.certificate.CertificatePanel;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.RecordingDialogDisplayer;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.Provider2;
import ro.soldetix.security.keys.CryptoAlgorithms.CryptoAlgorithm;
import ro.soldetix.security.keys.KeyPairEntry;
import standin.mscapi.WindowsStoreProvider;

import static org.junit.Assert.*;
import static ro.soldetix.cm.TestPki.call;
import static ro.soldetix.cm.TestPki.field;
import static ro.soldetix.cm.TestPki.onEdt;

/**
 * The keystore window's toolbar jobs and the Windows store actions, each started where the action
 * goes on after a granted licence check.
 */
public class KeyStoreActionsTest {

    /**
     * A fresh temporary folder per test holds every store, key and certificate file. Because
     * newFile refuses a name that already exists, each test can write only one store file per
     * store type.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Made once in registerProviderAndMakeKey and shared by every test, both as the root signer
     * and as the key under other subject names.
     */
    private static KeyPair rsaKeyPair;
    /**
     * Self-signed root over rsaKeyPair with subject and issuer CN=Root,O=Test. Tests expect it to
     * appear under the suggested alias "Root" and at the top of a fetched server chain.
     */
    private static X509Certificate rsaCertificate;

    /**
     * Runs once before any test. The BC provider must be registered before the PKCS12 "BC" store
     * and PEMWriter are used, and before certificate signing.
     */
    @BeforeClass
    public static void registerProviderAndMakeKey() throws Exception {
        // as the module Installer does at start
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsaKeyPair = generator.generateKeyPair();
        // Subject and issuer are the same pair and name, so the certificate verifies with its own
        // public key.
        rsaCertificate = certificate(rsaKeyPair, "CN=Root,O=Test", rsaKeyPair, "CN=Root,O=Test");
    }

    @After
    public void closeWindows() throws Exception {
        // Closes every KeyStoreTopComponent after each test, so a window left open cannot be found
        // by a later lookup such as checkIfAlreadyOpened.
        TestPki.closeAll(KeyStoreTopComponent.class);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static X509Certificate certificate(KeyPair subject, String subjectDn, KeyPair issuer, String issuerDn) throws Exception {
        // Builds an X.509 v3 certificate valid from now for one day (86400000 ms). Its serial
        // comes from System.nanoTime, so two certificates made in one run get different serials.
        // It is signed SHA256withRSA with the issuer's private key, which makes it self-signed
        // when subject and issuer are the same pair.
        Date now = new Date();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuerDn),
                BigInteger.valueOf(System.nanoTime()), now, new Date(now.getTime() + 86400000L), new X500Name(subjectDn),
                subject.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate())));
    }

    /**
     * A KeyStore has to be loaded before entries can be set or read; loading from a null stream
     * gives an empty store of the given type.
     */
    private static KeyStore emptyStore(String type) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        keyStore.load(null, null);
        return keyStore;
    }

    /** The keystore window as OpenKeyStoreAction makes it for a store file. */
    private KeyStoreTopComponent openWindow(KeyStore keyStore, String password) throws Exception {
        // The file is named after the store type, for example "store.jks" or "store.jceks". The
        // store is written with the store password first, so the window opens over a real file.
        File file = folder.newFile("store." + keyStore.getType().toLowerCase());
        try (OutputStream out = new FileOutputStream(file)) {
            keyStore.store(out, password.toCharArray());
        }
        // The window is built, opened and activated on the event thread, and the window is handed
        // back to the test thread.
        return onEdt(() -> {
            KeyStoreTopComponent window = new KeyStoreTopComponent(file, keyStore, password);
            window.open();
            window.requestActive();
            return window;
        });
    }

    private static KeyStorePanel panel(KeyStoreTopComponent window) {
        // The top panel of a keystore window is cast to KeyStorePanel; the later helpers reach the
        // data object and the store through it.
        return (KeyStorePanel) window.getTopPanel();
    }

    private static KeyStoreDataObject dataObject(KeyStoreTopComponent window) {
        return (KeyStoreDataObject) panel(window).getDataObject();
    }

    private static UndoRedo.Manager undo(KeyStoreTopComponent window) {
        // The cast lets tests call canUndo, undo and redo directly on the window's undo manager.
        return (UndoRedo.Manager) window.getUndoRedo();
    }

    /**
     * Answers a password dialog by filling the first passwords.length password fields found in its
     * message, in order, and then confirming with OK. A dialog with fewer fields than passwords
     * throws IndexOutOfBoundsException.
     */
    private static Object type(NotifyDescriptor descriptor, String... passwords) {
        List<JPasswordField> fields = RecordingDialogDisplayer.find(descriptor.getMessage(), JPasswordField.class);
        for (int i = 0; i < passwords.length; i++) {
            fields.get(i).setText(passwords[i]);
        }
        return NotifyDescriptor.OK_OPTION;
    }

    /**
     * Polls up to 400 times at 50 ms, about 20 seconds. The final assertTrue checks the condition
     * once more, so a timeout fails the test rather than returning quietly.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Turns every recorded dialog's message into its string form, in the order recorded, so whole
     * message sequences can be compared with bundle texts.
     */
    private static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        for (NotifyDescriptor descriptor : RecordingDialogDisplayer.shown) {
            messages.add(String.valueOf(descriptor.getMessage()));
        }
        return messages;
    }

    private File write(String name, String text) throws IOException {
        File file = folder.newFile(name);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /**
     * Wraps DER bytes as PEM: Base64 in lines of 64 characters split by "\n", between BEGIN and
     * END lines carrying the given type.
     */
    private static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    // ---- jobs ----------------------------------------------------------------------------------

    @Test
    public void generatedKeyPairHasASelfSignedCertificateFromThePanelAndCanBeUndone() throws Exception {
        // A JKS store with password "storepass"; the key pair is then generated into the store the
        // window's data object holds.
        KeyStoreTopComponent window = openWindow(emptyStore("JKS"), "storepass");
        KeyStore keyStore = dataObject(window).getKeyStore();
        // Whether the store keeps alias case decides how the panel treats typed aliases; the test
        // that refuses a taken alias shows the lower-case effect.
        GenerateKeyPairPanel keyPairPanel = new GenerateKeyPairPanel(KeyStoreUtils.supportsAnyCaseFeature(keyStore));
        TestPki.<JTextField>field(keyPairPanel, "aliasField").setText("mykey");
        TestPki.<JTextField>field(keyPairPanel, "commonNameField").setText("Test");
        TestPki.<JTextField>field(keyPairPanel, "organizationNameField").setText("Org");
        TestPki.<JTextField>field(keyPairPanel, "countryField").setText("RO");
        TestPki.<JSpinner>field(keyPairPanel, "validitySpinner").setValue(30);

        // Both password fields of the key password dialog get "keypass", which is later used to
        // read the private key back.
        RecordingDialogDisplayer.reset(d -> type(d, "keypass", "keypass"));
        // The listener is an inner class of the action. The event's command is the bundle's OK
        // option label, which the listener receives as the OK choice.
        new GenerateKeyPairAction(window).new OkActionListener(keyPairPanel, panel(window), keyStore).actionPerformed(
                new ActionEvent(this, 0, NbBundle.getMessage(GenerateKeyPairAction.class, "GenerateKeyPairAction.dialogOption.okOption")));
        // The job runs off the calling thread. An undoable edit appearing is taken as the signal
        // that the entry has been stored.
        waitFor(() -> undo(window).canUndo());

        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("mykey");
        // Both sides are compared as X500Name built from the encoded subject, so the check is on
        // RDN content and order rather than on a string rendering.
        assertEquals(new X500Name("CN=Test,O=Org,C=RO"), X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded()));
        // Verifying with the certificate's own public key shows it is self-signed, since verify
        // throws on a bad signature.
        certificate.verify(certificate.getPublicKey());
        // Adding one second before the division absorbs a notAfter set slightly short of whole
        // days. For 30 days, 2592000000 ms gives 30; a period 1 s short gives 2591999000 + 1000 =
        // 2592000000, which is still 30.
        long days = (certificate.getNotAfter().getTime() - certificate.getNotBefore().getTime() + 1000) / 86400000L;
        assertEquals(30, days);
        // No key size was set in the panel, so this checks that its default for RSA yields a
        // 2048-bit modulus.
        assertEquals(2048, ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength());
        assertEquals("RSA", keyStore.getKey("mykey", "keypass".toCharArray()).getAlgorithm());

        // Undo and redo run on the event thread, where the window's edits are applied.
        onEdt(() -> {
            undo(window).undo();
            return null;
        });
        assertFalse(keyStore.containsAlias("mykey"));
        onEdt(() -> {
            undo(window).redo();
            return null;
        });
        // Redo puts back the same certificate that was generated, not a newly made one.
        assertEquals(certificate, keyStore.getCertificate("mykey"));
    }

    @Test
    public void generatedSecretKeyIsStoredUnderItsAliasInAJceksStore() throws Exception {
        // Secret keys need a store that holds secret-key entries, so this test uses JCEKS.
        KeyStoreTopComponent window = openWindow(emptyStore("JCEKS"), "storepass");
        KeyStore keyStore = dataObject(window).getKeyStore();
        // The panel is offered the BC and default providers to choose from.
        GenerateSecretKeyPanel settings = new GenerateSecretKeyPanel(new Provider2[] { Provider2.BC, Provider2.DEFAULT },
                KeyStoreUtils.supportsAnyCaseFeature(keyStore));
        TestPki.<JTextField>field(settings, "entryAliasField").setText("aeskey");
        TestPki.<JComboBox>field(settings, "algorithmCombo").setSelectedItem(CryptoAlgorithm.AES);
        TestPki.<JSpinner>field(settings, "keySizeSpinner").setValue(256);

        RecordingDialogDisplayer.reset(d -> type(d, "keypass", "keypass"));
        new GenerateSecretKeyAction(window).new OkActionListener(settings, panel(window), keyStore).actionPerformed(
                new ActionEvent(this, 0, NbBundle.getMessage(GenerateSecretKeyAction.class, "GenerateSecretKeyAction.dialogOption.okOption")));
        // As with key pairs, an available undo shows the background job has stored the key.
        waitFor(() -> undo(window).canUndo());

        SecretKey key = (SecretKey) keyStore.getKey("aeskey", "keypass".toCharArray());
        assertEquals("AES", key.getAlgorithm());
        // A 256-bit AES key encodes to 256 / 8 = 32 bytes.
        assertEquals(32, key.getEncoded().length);
    }

    @Test
    public void keyPairsImportFromPkcs12Pkcs8AndOpenSslFilesButNotWithAWrongPassword() throws Exception {
        KeyStoreTopComponent window = openWindow(emptyStore("JKS"), "storepass");
        KeyStore keyStore = dataObject(window).getKeyStore();
        // One action instance loads and imports every file format below.
        ImportKeyPairAction action = new ImportKeyPairAction(window);

        File pkcs12 = folder.newFile("pair.p12");
        // A BC PKCS12 file holding the shared key and root certificate, protected with "filepass";
        // the key entry itself is set with no separate password.
        KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
        p12.load(null, null);
        p12.setKeyEntry("pair", rsaKeyPair.getPrivate(), null, new Certificate[] { rsaCertificate });
        try (OutputStream out = new FileOutputStream(pkcs12)) {
            p12.store(out, "filepass".toCharArray());
        }
        // The unencrypted key file and the encrypted one both take their certificate from this
        // separate PEM file.
        File certificates = write("pair.cer", pem("CERTIFICATE", rsaCertificate.getEncoded()));
        File pkcs8 = write("plain.pkcs8", pem("PRIVATE KEY", rsaKeyPair.getPrivate().getEncoded()));
        // The fixed salt and iteration count feed the PBE cipher and are also carried in the
        // encrypted key's algorithm parameters, so the importer can rebuild the same key from the
        // password.
        PBEParameterSpec parameters = new PBEParameterSpec(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 2048);
        Cipher cipher = Cipher.getInstance("PBEWithSHA1AndDESede");
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(
                new PBEKeySpec("filepass".toCharArray())), parameters);
        // EncryptedPrivateKeyInfo needs the algorithm and its parameters together, so they are
        // wrapped as AlgorithmParameters before encoding.
        AlgorithmParameters algorithmParameters = AlgorithmParameters.getInstance("PBEWithSHA1AndDESede");
        algorithmParameters.init(parameters);
        File encryptedPkcs8 = write("encrypted.pkcs8", pem("ENCRYPTED PRIVATE KEY",
                new EncryptedPrivateKeyInfo(algorithmParameters, cipher.doFinal(rsaKeyPair.getPrivate().getEncoded())).getEncoded()));
        // PEMWriter writes the private key as OpenSSL-style PEM encrypted with DES-EDE3-CBC under
        // "filepass", with a random IV.
        File openSsl = folder.newFile("key.openssl");
        try (PEMWriter writer = new PEMWriter(new FileWriter(openSsl))) {
            writer.writeObject(rsaKeyPair.getPrivate(), "DES-EDE3-CBC", "filepass".toCharArray(), new SecureRandom());
        }

        // Each row picks the format's radio button, the key-pair or private-key file, and the
        // separate certificates file (null for PKCS12, which carries its own). It also says
        // whether the key is encrypted and gives the decryption password.
        Object[][] files = { // radio button, key pair or private key file, certificates, encrypted, password
            { "pkcs12RadioButton", pkcs12, null, true, "filepass" },
            { "pkcs8RadioButton", pkcs8, certificates, false, null },
            { "pkcs8RadioButton", encryptedPkcs8, certificates, true, "filepass" },
            { "openSSLRadioButton", openSsl, certificates, true, "filepass" } };
        // Counts successful imports so each one gets a distinct alias, imported0 to imported3.
        int imported = 0;
        for (Object[] file : files) {
            // A new panel per row stops radio, checkbox and field state from one format leaking
            // into the next.
            ImportKeyPairPanel importPanel = new ImportKeyPairPanel();
            TestPki.<AbstractButton>field(importPanel, (String) file[0]).doClick();
            if (file[2] == null) {
                TestPki.<JTextField>field(importPanel, "keyPairFileField").setText(((File) file[1]).getPath());
            } else {
                TestPki.<JTextField>field(importPanel, "privateKeyFileField").setText(((File) file[1]).getPath());
                TestPki.<JTextField>field(importPanel, "certificatesFileField").setText(((File) file[2]).getPath());
                // The encrypted box is clicked only for the unencrypted PKCS#8 file, so the test
                // depends on the box starting ticked.
                if (!(Boolean) file[3]) {
                    TestPki.<AbstractButton>field(importPanel, "privateKeyEncryptedCheckBox").doClick();
                }
            }
            if (file[4] != null) {
                TestPki.<JPasswordField>field(importPanel, "decryptionPasswordField").setText((String) file[4]);
            }
            // The panel's own input check has to accept the row before loading is tried.
            assertTrue(importPanel.verifyInput());
            // TestPki.call invokes the action's loadKeyPair and importKeyPair by name, skipping
            // the file chooser and dialogs that would come before them.
            KeyPairEntry entry = (KeyPairEntry) call(action, "loadKeyPair", importPanel);
            // The file path is the failure message, naming which row produced a different private
            // key.
            assertArrayEquals(file[1].toString(), rsaKeyPair.getPrivate().getEncoded(), entry.getPrivateKey().getEncoded());
            assertEquals(rsaCertificate, entry.getCertificateChain()[0]);
            assertEquals(Boolean.TRUE, call(action, "importKeyPair", entry, keyStore, "imported" + imported, "keypass"));
            // The post-increment runs after the alias is built, so the read uses the same index
            // that importKeyPair just stored under.
            assertEquals(rsaKeyPair.getPrivate(), keyStore.getKey("imported" + imported++, "keypass".toCharArray()));
        }

        // No radio button is clicked, so the panel's initial mode has to read the key-pair field
        // for this PKCS12 file.
        ImportKeyPairPanel wrongPassword = new ImportKeyPairPanel();
        TestPki.<JTextField>field(wrongPassword, "keyPairFileField").setText(pkcs12.getPath());
        TestPki.<JPasswordField>field(wrongPassword, "decryptionPasswordField").setText("wrong");
        // A wrong password must surface as IOException. Any other exception type escapes the catch
        // and fails the test.
        try {
            call(action, "loadKeyPair", wrongPassword);
            fail("a wrong file password opened the key pair");
        } catch (IOException expected) {
        }
    }

    @Test
    public void trustedCertificatesImportFromPemDerAndPkcs7FilesAndAPresentOneIsReported() throws Exception {
        KeyStoreTopComponent window = openWindow(emptyStore("JKS"), "storepass");
        KeyStore keyStore = dataObject(window).getKeyStore();
        ImportTrustedCertificateAction action = new ImportTrustedCertificateAction(window);
        // The leaf and the root share one key but have different names; the leaf is issued by the
        // root name.
        X509Certificate leaf = certificate(rsaKeyPair, "CN=Leaf", rsaKeyPair, "CN=Root,O=Test");
        X509Certificate other = certificate(rsaKeyPair, "CN=Other", rsaKeyPair, "CN=Other");
        File pemFile = write("root.cer", pem("CERTIFICATE", rsaCertificate.getEncoded()));
        File derFile = folder.newFile("leaf.crt");
        try (OutputStream out = new FileOutputStream(derFile)) {
            out.write(leaf.getEncoded());
        }
        File pkcs7File = folder.newFile("chain.p7b");
        try (OutputStream out = new FileOutputStream(pkcs7File)) {
            // The PKCS7 file holds a two-certificate path, other then the root.
            out.write(CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(other, rsaCertificate)).getEncoded("PKCS7"));
        }

        // each file: the suggested alias is accepted; the chain file asks first
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.OK_OPTION, d -> NotifyDescriptor.OK_OPTION,
                d -> NotifyDescriptor.YES_OPTION, d -> NotifyDescriptor.OK_OPTION);
        // The four scripted replies cover, in order, the PEM file's alias prompt, the DER file's
        // alias prompt, and a yes to the chain file's question followed by its alias prompt.
        call(action, "importCertificate", pemFile);
        call(action, "importCertificate", derFile);
        call(action, "importCertificate", pkcs7File);
        assertEquals(rsaCertificate, keyStore.getCertificate("Root"));
        // The suggested alias for the leaf joins its CN with its issuer's CN in parentheses.
        assertEquals(leaf, keyStore.getCertificate("Leaf (Root)"));
        assertEquals(other, keyStore.getCertificate("Other"));
        // Three entries: the root, the leaf and Other. The store ends with no extra copy of the
        // root from the chain.
        assertEquals(3, keyStore.size());

        // the same certificate again: its alias is taken, the user declines to replace, then cancels
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.OK_OPTION, d -> NotifyDescriptor.NO_OPTION,
                d -> NotifyDescriptor.CANCEL_OPTION);
        call(action, "importCertificate", pemFile);
        assertEquals(3, RecordingDialogDisplayer.shown.size());
        // The second dialog must be the alias-exists message formatted with "Root".
        assertEquals(NbBundle.getMessage(GUIUtil.class, "GUIUtil.changeAliasDialog.aliasExists", "Root"), messages().get(1));
        assertEquals(3, keyStore.size());
    }

    @Test
    public void serverChainIsFetchedViewedAndImportedAndAClosedPortIsReported() throws Exception {
        // The server's certificate is issued by the shared root, so the chain it presents is leaf
        // then root.
        KeyPair serverKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X509Certificate serverCertificate = certificate(serverKeys, "CN=localhost", rsaKeyPair, "CN=Root,O=Test");
        KeyStore serverStore = emptyStore("PKCS12");
        // The same password, "x", guards the key entry and initialises the key manager factory; a
        // mismatch would make the factory unable to recover the key.
        serverStore.setKeyEntry("server", serverKeys.getPrivate(), "x".toCharArray(), new Certificate[] { serverCertificate, rsaCertificate });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverStore, "x".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 binds a free loopback port, with a backlog of 5.
        final SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        // Accepts connections until the socket is closed and completes a TLS handshake on each, so
        // the client can read the chain. IOExceptions are ignored, including the one accept throws
        // when the socket closes.
        Thread serverThread = new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                } catch (IOException ignored) {
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if the loop never sees the socket
        // closed.
        serverThread.setDaemon(true);
        serverThread.start();

        KeyStoreTopComponent window = openWindow(emptyStore("JKS"), "storepass");
        KeyStore keyStore = dataObject(window).getKeyStore();
        // ImportFromServerAction after a granted check
        final CertRetriever retriever = new CertRetriever(window);
        // Statically imported TestPki.field reads the retriever's tree by name; the tree is filled
        // once a fetch succeeds.
        final JTree tree = field(retriever, "certTree");
        try {
            TestPki.<JTextField>field(retriever, "hostField").setText("127.0.0.1");
            TestPki.<JTextField>field(retriever, "portField").setText(String.valueOf(server.getLocalPort()));
            RecordingDialogDisplayer.reset();
            // The default button starts the fetch; a root in the tree model marks it done.
            retriever.getDefaultButton().doClick();
            waitFor(() -> tree.getModel().getRoot() != null);
        } finally {
            // Closing in finally ends the server loop even when the wait fails. The steps after
            // this work on the fetched chain alone.
            server.close();
        }
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // The tree shows the chain root-first: the root certificate is the root node and the
        // server certificate is its first child.
        assertEquals(rsaCertificate, root.getUserObject());
        TreeNode leaf = root.getChildAt(0);
        assertEquals(serverCertificate, ((DefaultMutableTreeNode) leaf).getUserObject());

        // Selecting the path root to leaf makes the server certificate the target of the details
        // and import buttons.
        tree.setSelectionPath(new TreePath(new Object[] { root, leaf }));
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.OK_OPTION);
        TestPki.<JButton>field(retriever, "detailsButton").doClick();
        // The details view is shown as a dialog whose message is a CertificatePanel.
        assertTrue(RecordingDialogDisplayer.shown.get(0).getMessage() instanceof CertificatePanel);

        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.OK_OPTION);
        // OK accepts the suggested alias, which is the server certificate's CN, "localhost". The
        // import is recorded as an undoable edit.
        TestPki.<JButton>field(retriever, "importButton").doClick();
        assertEquals(serverCertificate, keyStore.getCertificate("localhost"));
        assertTrue(undo(window).canUndo());

        // a port where nothing listens
        int closedPort;
        // Binding a free port and closing it at once gives a port where nothing listens for the
        // retry.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        TestPki.<JTextField>field(retriever, "portField").setText(String.valueOf(closedPort));
        RecordingDialogDisplayer.reset();
        retriever.getDefaultButton().doClick();
        waitFor(() -> !RecordingDialogDisplayer.shown.isEmpty());
        // The shown error must start with the connection-error text formatted with the host. Only
        // the prefix is compared, so any detail appended after it is allowed.
        assertTrue(messages().get(0).startsWith(MessageFormat.format(
                NbBundle.getMessage(CertRetriever.class, "CertRetriever.sslError.connectionError"), "127.0.0.1")));
        // Ends the retriever's fetching before the test finishes.
        retriever.stopRetrieving();
    }

    @Test
    public void windowsStoreOpensWithTheStandInAndIsReportedWithoutIt() throws Exception {
        // The records are caught on the logger named after WindowsStoreActionUtil, which is where
        // the failed open is expected to log.
        Logger logger = Logger.getLogger(WindowsStoreActionUtil.class.getName());
        // A copy-on-write list lets the waiting test thread read records that the action may
        // publish from another thread.
        final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            // without the stand-in (Linux has no SunMSCAPI) the action only logs the JDK's refusal
            WindowsStoreActionUtil.openWinKeyStore(KeyStoreProvider.WINDOWS_MY);
            // Opening runs off the calling thread, so the test waits for the log record. It
            // expects the failure as a KeyStoreException with no window registered.
            waitFor(() -> !records.isEmpty());
            assertTrue(records.get(0).getThrown() instanceof KeyStoreException);
            // A null lookup shows no Windows-MY window was opened by the failed attempt.
            assertNull(WindowsStoreActionUtil.checkIfAlreadyOpened(KeyStoreProvider.WINDOWS_MY));

            // the stand-in, registered as the JDK would from a java.security file
            File storeFile = folder.newFile("windows-my.p12");
            // A PKCS12 file with the root certificate under "root" and password "changeit" backs
            // the Windows-MY store for this test.
            KeyStore backing = emptyStore("PKCS12");
            backing.setCertificateEntry("root", rsaCertificate);
            try (OutputStream out = new FileOutputStream(storeFile)) {
                backing.store(out, "changeit".toCharArray());
            }
            // The security property points WindowsStoreProvider at that file before the provider
            // is added and the store is opened again.
            Security.setProperty("standin.mscapi.Windows-MY", storeFile.getPath());
            Security.addProvider(new WindowsStoreProvider());
            WindowsStoreActionUtil.openWinKeyStore(KeyStoreProvider.WINDOWS_MY);
            // A registered window for Windows-MY is the sign the asynchronous open has finished.
            waitFor(() -> WindowsStoreActionUtil.checkIfAlreadyOpened(KeyStoreProvider.WINDOWS_MY) != null);
            KeyStoreTopComponent window = WindowsStoreActionUtil.checkIfAlreadyOpened(KeyStoreProvider.WINDOWS_MY);
            KeyStore windowsStore = dataObject(window).getKeyStore();
            // The window's store reports the Windows-MY type and returns the certificate from the
            // backing file.
            assertEquals("Windows-MY", windowsStore.getType());
            assertEquals(rsaCertificate, windowsStore.getCertificate("root"));
        } finally {
            // The handler, the provider and the property are undone in finally, so later tests do
            // not see a Windows store. The provider is removed under the name SunMSCAPI.
            logger.removeHandler(handler);
            Security.removeProvider("SunMSCAPI");
            // Security has no remove: an empty value is no file for the stand-in
            Security.setProperty("standin.mscapi.Windows-MY", "");
        }
    }

    @Test
    public void windowsStoreMenuItemsHaveTheirNameTheFirstTimeOnWindows() {
        // os.name is saved, set to a Windows value for the check, and restored in finally so other
        // tests see the real value.
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        try {
            // Each Windows store action's menu item must show its bundle name on the very first
            // getMenuPresenter call.
            assertEquals(NbBundle.getMessage(OpenWindowsRootKeyStoreAction.class, "OpenWindowsRootKeyStoreAction.name"),
                    new OpenWindowsRootKeyStoreAction().getMenuPresenter().getText());
            assertEquals(NbBundle.getMessage(OpenWindowsUserKeyStoreAction.class, "OpenWindowsUserKeyStoreAction.name"),
                    new OpenWindowsUserKeyStoreAction().getMenuPresenter().getText());
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    // ---- rules ---------------------------------------------------------------------------------

    @Test
    public void keyPairOkRefusesATakenAliasAndAnEmptyCommonNameAndCorrectsTheKeySize() throws Exception {
        // A certificate entry under "taken" exists before the window opens, so generating under
        // that alias must be refused.
        KeyStore keyStore = emptyStore("JKS");
        keyStore.setCertificateEntry("taken", rsaCertificate);
        KeyStoreTopComponent window = openWindow(keyStore, "storepass");
        keyStore = dataObject(window).getKeyStore();
        // False tells the panel the store does not keep alias case, so typed aliases are
        // lower-cased.
        GenerateKeyPairPanel keyPairPanel = new GenerateKeyPairPanel(false);
        TestPki.<AbstractButton>field(keyPairPanel, "dsaRadioButton").doClick();
        // Picking DSA switches the certificate signature algorithm to SHA1 with DSA.
        assertSame(AlgorithmSpec.SHA1_WITH_DSA, keyPairPanel.getCertificateSignatureAlgorithm());
        GenerateKeyPairAction.OkActionListener ok = new GenerateKeyPairAction(window).new OkActionListener(keyPairPanel, panel(window), keyStore);
        ActionEvent okEvent = new ActionEvent(this, 0, NbBundle.getMessage(GenerateKeyPairAction.class, "GenerateKeyPairAction.dialogOption.okOption"));

        // No replies are scripted; each OK attempt here only shows a warning or error, and the
        // messages are checked at the end.
        RecordingDialogDisplayer.reset();
        // With DSA, 1000 is rounded to 1024, 300 is raised to the minimum 512, and 2048 is lowered
        // to the maximum 1024. Each OK press corrects the size and shows the matching warning
        // instead of generating.
        keyPairPanel.setKeySize(1000);
        ok.actionPerformed(okEvent);
        assertEquals(1024, keyPairPanel.getKeySize().intValue());
        keyPairPanel.setKeySize(300);
        ok.actionPerformed(okEvent);
        assertEquals(512, keyPairPanel.getKeySize().intValue());
        keyPairPanel.setKeySize(2048);
        ok.actionPerformed(okEvent);
        assertEquals(1024, keyPairPanel.getKeySize().intValue());
        // Typing "TAKEN" gives the alias "taken", which already exists, so OK reports the alias
        // error.
        TestPki.<JTextField>field(keyPairPanel, "aliasField").setText("TAKEN");
        assertEquals("a JKS alias is typed in lower case", "taken", keyPairPanel.getAlias());
        ok.actionPerformed(okEvent);
        // With a free alias, OK fails next on the empty common name, which was never filled.
        TestPki.<JTextField>field(keyPairPanel, "aliasField").setText("free");
        ok.actionPerformed(okEvent);

        // Five messages in this order: the three key-size warnings, then the alias error, then the
        // common-name error.
        assertEquals(Arrays.asList(
                NbBundle.getMessage(GenerateKeyPairPanel.class, "GenerateKeyPairAction.keySizeRoundWarning", 1024),
                NbBundle.getMessage(GenerateKeyPairPanel.class, "GenerateKeyPairAction.keySizeMinWarning", 512),
                NbBundle.getMessage(GenerateKeyPairPanel.class, "GenerateKeyPairAction.keySizeMaxWarning", 1024),
                NbBundle.getMessage(GenerateKeyPairAction.class, "GenerateKeyPairAction.errorMessage.alreadyExistingAlias"),
                NbBundle.getMessage(GenerateKeyPairAction.class, "GenerateKeyPairAction.errorMessage.invalidCommonName")), messages());
        // Only the "taken" entry remains, so none of the five OK presses generated a key pair.
        assertEquals(1, keyStore.size());
    }
}
