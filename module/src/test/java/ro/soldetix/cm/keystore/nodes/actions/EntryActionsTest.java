/*
 * Tests the entry jobs of the keystore window against a real JCEKS store, saved to a temporary
 * file and opened in a KeyStoreTopComponent on the event thread before each test, then closed
 * after it. A test first selects entries through the window's explorer manager, so they become the
 * activated nodes the actions read. It then calls an action's public method or, by reflection
 * (invoke, set, runDeleteTask), the private steps it runs after its dialogs and licence check.
 * RecordingDialogDisplayer is reset with functions that answer the coming dialogs in turn, and its
 * static shown list is read afterwards. Results are checked in the store, the password manager,
 * the undo manager and openssl's output.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

import ro.soldetix.certrequest.CertRequestInfo;
import ro.soldetix.certs.SignatureOids;
import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.actions.GenerateKeyPairPanel;
import ro.soldetix.cm.keystore.nodes.EntryKey;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.csr.CsrProcessor;
import ro.soldetix.guiutil.KeyStorePasswordManager;
import ro.soldetix.guiutil.RecordingDialogDisplayer;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.CaReplyChainException;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.algorithm.KeyAlgorithm;

import static org.junit.Assert.*;
import static ro.soldetix.cm.TestPki.choose;
import static ro.soldetix.cm.TestPki.onEdt;

/**
 * The entry jobs of the keystore window, run on the entries of an open keystore window
 * the way the context menu runs them. Dialogs are answered by the recording displayer; licensed
 * jobs run the code behind the licence check.
 */
public class EntryActionsTest {

    /**
     * Holds the saved keystore and every exported file; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The same instance is handed to the window, so the tests read it directly as well as through
     * the data object.
     */
    private KeyStore store;
    /**
     * Kept so certificates issued or re-signed by "ca" can be verified with its public key.
     */
    private KeyPair caPair;
    /**
     * Kept to compare the certificate that undoing the validity extension must bring back.
     */
    private X509Certificate caCert;
    /**
     * Kept to compare its encoding with the hex text the view action shows.
     */
    private SecretKey secretKey;
    private KeyStoreTopComponent window;

    /** A JCEKS store with two key pairs ("ca", "subject", password "pw") and a secret key ("secret", "spw"). */
    @Before
    public void openKeyStoreWindow() throws Exception {
        // JCEKS is used because, unlike JKS, it can hold the AES secret key entry beside the key
        // pairs.
        store = KeyStoreUtils.createKeyStore(null, KeyStoreType.JCEKS);
        caPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        caCert = TestPki.selfSigned(caPair, "CN=Test CA,O=Test");
        KeyStoreTool.importPrivateKey(caPair.getPrivate(), caCert, store, "ca", "pw", true);
        KeyPair subjectPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        KeyStoreTool.importPrivateKey(subjectPair.getPrivate(), TestPki.selfSigned(subjectPair, "CN=Subject,O=Test"), store, "subject", "pw", true);
        secretKey = KeyGenerator.getInstance("AES").generateKey();
        KeyStoreTool.importSecretKey(secretKey, store, "secret", "spw", true);
        // The window needs a file on disk, saved under the store password "storepw" that it is
        // then opened with.
        File file = new File(tmp.getRoot(), "entries.jceks");
        KeyStoreUtils.saveKeyStore(store, file.getPath(), "storepw");

        // The displayer's recorded list is static, so dialogs left by an earlier test are cleared
        // first.
        RecordingDialogDisplayer.reset();
        // Swing components are built and shown on the event thread; requestActive makes this the
        // active window, so the registry's activated nodes follow its tree selection, which
        // select() asserts.
        onEdt(() -> {
            window = new KeyStoreTopComponent(file, store, "storepw");
            window.open();
            window.requestActive();
            return null;
        });
    }

    @After
    public void closeWindow() throws Exception {
        // Closed on the event thread so the next test starts with a fresh window.
        onEdt(() -> window.close());
    }

    /**
     * The key pair popup carries the entry jobs: its own actions, the Export and Sign submenus and
     * the entry actions of the layer. Sign CSR is made for the selected key pair, whose licence
     * check then answers.
     */
    @Test
    public void keyPairPopupOffersTheEntryJobs() throws Exception {
        // getActions(true) gives the context menu's actions; null entries are separators and are
        // skipped below.
        Action[] actions = select("subject")[0].getActions(true);
        List<Class<?>> offered = new ArrayList<Class<?>>();
        // Slot 0 gets the Export submenu and slot 1 the Sign submenu.
        JMenu[] submenus = new JMenu[2];
        for (Action action : actions) {
            if (action != null) {
                offered.add(action.getClass());
            }
            // menus are built on the event thread, as the popup does
            if (action instanceof ExportAction) {
                submenus[0] = onEdt(() -> (JMenu) ((ExportAction) action).getPopupPresenter());
            } else if (action instanceof SignAction) {
                submenus[1] = onEdt(() -> (JMenu) ((SignAction) action).getPopupPresenter());
            }
        }
        // containsAll is used, so the order of the popup and any further actions do not matter
        // here.
        assertTrue(offered.toString(), offered.containsAll(Arrays.asList(ChangeAliasAction.class, DeleteAction.class, ChangeEntryPasswordAction.class,
                GenerateCSRFileAction.class, ImportCAReplyAction.class, ExtendValidityPeriodAction.class)));
        List<Class<?>> exports = new ArrayList<Class<?>>();
        for (Component item : submenus[0].getMenuComponents()) {
            exports.add(((JMenuItem) item).getAction().getClass());
        }
        // The Export submenu is compared as a list, so the order of its three items is checked as
        // well.
        assertEquals(Arrays.asList(ExportKeyPairAction.class, ExportPrivateKeyAction.class, ExportCertificatesChainAction.class), exports);

        // The Sign CSR item is found by its localized label, read from the same bundle the menu
        // uses.
        String signCsr = NbBundle.getBundle("ro.soldetix.cm.keystore.Bundle").getString("CTL_SignCSRAction");
        // Cleared so that shown.get(0) below is the dialog opened by the click and not one left
        // over from building the menus.
        RecordingDialogDisplayer.reset();
        for (Component item : submenus[1].getMenuComponents()) {
            if (signCsr.equals(((JMenuItem) item).getText())) {
                onEdt(() -> {
                    ((JMenuItem) item).doClick();
                    return null;
                });
            }
        }
        // The licence check refuses in the test environment, so its featureNotAvailable message is
        // the first dialog shown.
        assertEquals(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"),
                RecordingDialogDisplayer.shown.get(0).getMessage());
    }

    // ---- manage entries

    @Test
    public void deletingOneAndThenTwoEntriesIsUndoneStepByStep() throws Exception {
        // Every dialog is answered with OK, which confirms the deletion.
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.OK_OPTION);
        // Deleting one entry: the confirmation message names its alias.
        runDeleteTask(select("subject"));
        assertEquals(Arrays.asList("ca", "secret"), aliases());
        assertTrue(((String) RecordingDialogDisplayer.shown.get(0).getMessage()).contains("subject"));

        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.OK_OPTION);
        runDeleteTask(select("ca", "secret"));
        assertEquals(Arrays.asList(), aliases());
        // Deleting two entries: the confirmation gives their count instead of names, so it
        // contains "2".
        assertTrue(((String) RecordingDialogDisplayer.shown.get(0).getMessage()).contains("2"));

        // Undo runs the deletions back in reverse: the first undo restores "ca" and "secret", the
        // second restores "subject".
        UndoRedo.Manager undo = (UndoRedo.Manager) window.getUndoRedo();
        undo.undo();
        assertEquals(Arrays.asList("ca", "secret"), aliases());
        undo.undo();
        assertEquals(Arrays.asList("ca", "secret", "subject"), aliases());
        // the restored entries still open with their passwords
        assertNotNull(dataObject().getKeyStore().getKey("subject", "pw".toCharArray()));
    }

    @Test
    public void aliasChangeRefusesATakenAliasAndIsUndone() throws Exception {
        // One node and one action instance are reused by both rename attempts.
        EntryNode subject = select("subject")[0];
        ChangeAliasAction action = new ChangeAliasAction();
        // a taken alias is refused (no offer to replace) and the alias is asked again
        RecordingDialogDisplayer.reset(d -> password(d, "pw"), d -> input(d, "ca"));
        // Dialogs in order: password (0), alias input answered with the taken "ca" (1), the
        // refusal (2) and a new alias input (3).
        action.changeAlias(subject);
        NotifyDescriptor refused = RecordingDialogDisplayer.shown.get(2);
        assertEquals(NbBundle.getMessage(ChangeAliasAction.class, "ChangeAliasAction.aliasExistsError"), refused.getMessage());
        assertTrue(RecordingDialogDisplayer.shown.get(3) instanceof NotifyDescriptor.InputLine);
        // The refused attempt leaves every alias as it was.
        assertEquals(Arrays.asList("ca", "secret", "subject"), aliases());

        // the password is known now, so only the alias is asked
        RecordingDialogDisplayer.reset(d -> input(d, "renamed"));
        // KeyStorePasswordManager now remembers "pw" for "subject", so the single answer goes to
        // the alias input.
        action.changeAlias(subject);
        assertEquals(Arrays.asList("ca", "renamed", "secret"), aliases());
        assertNotNull(store.getKey("renamed", "pw".toCharArray()));
        // The remembered password moves with the entry to its new alias.
        assertEquals("pw", KeyStorePasswordManager.getPassword(store, "renamed"));

        ((UndoRedo.Manager) window.getUndoRedo()).undo();
        assertEquals(Arrays.asList("ca", "secret", "subject"), aliases());
        // Undo renames the entry back and moves the remembered password back to "subject".
        assertEquals("pw", KeyStorePasswordManager.getPassword(store, "subject"));
    }

    @Test
    public void entryPasswordChangeTakesEffectAndIsUndone() throws Exception {
        // The action takes its entry from the activated nodes, so a null event is enough.
        select("subject");
        // The first answer unlocks the entry with its current password; the second gives the new
        // password.
        RecordingDialogDisplayer.reset(d -> password(d, "pw"), d -> password(d, "newpw"));
        new ChangeEntryPasswordAction().actionPerformed(null);
        assertNotNull(store.getKey("subject", "newpw".toCharArray()));
        assertEquals("newpw", KeyStorePasswordManager.getPassword(store, "subject"));
        // The data object is flagged as modified, so the window treats the change as unsaved.
        assertTrue(dataObject().isModified());

        ((UndoRedo.Manager) window.getUndoRedo()).undo();
        assertNotNull(store.getKey("subject", "pw".toCharArray()));
    }

    @Test
    public void secretKeyValueIsShownAfterUnlocking() throws Exception {
        select("secret");
        // The wrong password is tried first, so the details dialog comes only after the extra
        // dialogs this causes; the test therefore reads the last recorded dialog.
        RecordingDialogDisplayer.reset(d -> password(d, "wrong"), d -> password(d, "spw"));
        new ViewSecretKeyAction().actionPerformed(null);
        NotifyDescriptor details = RecordingDialogDisplayer.shown.get(RecordingDialogDisplayer.shown.size() - 1);
        String text = (String) details.getMessage();
        // The key value is expected as upper-case hex of the key's encoded bytes, next to the
        // algorithm name.
        assertTrue(text, text.contains("AES") && text.contains(HexFormat.of().withUpperCase().formatHex(secretKey.getEncoded())));
    }


    // ---- exports

    @Test
    public void chainKeyPairPrivateAndPublicKeyExportsReadBack() throws Exception {
        // Selecting "subject" also sets the entry that ExportPublicKeyAction exports further down.
        EntryKey subject = select("subject")[0].getEntryKey();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // Cleared so that the closing checks count only the dialogs of these exports.
        RecordingDialogDisplayer.reset();

        // chain: the format follows the filter chosen in the dialog (PKCS#7, PKCS#7 PEM, PkiPath)
        ExportCertificatesChainAction chainAction = new ExportCertificatesChainAction();
        // The chooser comes from the action's own private factory, so its filters are the ones the
        // action passes back to exportChain.
        FileFilter[] chainFilters = ((JFileChooser) invoke(chainAction, "createFileChooser")).getChoosableFileFilters();
        File p7b = new File(tmp.getRoot(), "chain.p7b");
        File pkiPath = new File(tmp.getRoot(), "chain.pkipath");
        // exportChain is given the path and filter directly, skipping the dialog; the format
        // follows the filter.
        invoke(chainAction, "exportChain", subject, p7b.getPath(), chainFilters[0]);
        invoke(chainAction, "exportChain", subject, pkiPath.getPath(), chainFilters[2]);
        // Needs openssl on the PATH; the helper also fails the test if openssl exits with a
        // non-zero code.
        assertTrue(openssl("pkcs7", "-inform", "DER", "-in", p7b.getPath(), "-print_certs").contains("CN = Subject"));
        try (FileInputStream in = new FileInputStream(pkiPath)) {
            // Read back as a PkiPath, the chain must equal the stored chain, in order.
            assertEquals(Arrays.asList(store.getCertificateChain("subject")), factory.generateCertPath(in, "PkiPath").getCertificates());
        }

        // key pair: PKCS#12 protected by the password of the dialog's panel
        ExportKeyPairPanel pairPanel = new ExportKeyPairPanel();
        // The first two password fields are the password and its retyped copy.
        passwords(pairPanel, "p12pw", "p12pw");
        File p12 = new File(tmp.getRoot(), "pair.p12");
        KeyStoreTool.exportKeyPairToPkcs12(store, "subject", "pw", p12.getPath(), pairPanel.getPassword(), ExportKeyPairAction.PROVIDER);
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            pkcs12.load(in, "p12pw".toCharArray());
        }
        // The PKCS#12 file is read through its first alias, because the alias it was written under
        // is not checked.
        String p12Alias = pkcs12.aliases().nextElement();
        // Key equality compares encodings, so the exported key must be the stored key.
        assertEquals(store.getKey("subject", "pw".toCharArray()), pkcs12.getKey(p12Alias, "p12pw".toCharArray()));

        // private key, encrypted: PKCS#8 (DER filter), then OpenSSL after switching the panel's format
        ExportPrivateKeyAction keyAction = new ExportPrivateKeyAction();
        ExportPrivateKeyPanel keyPanel = new ExportPrivateKeyPanel();
        passwords(keyPanel, "kpw", "kpw");
        // This factory takes the panel, so the chooser's filters follow the format chosen in the
        // panel.
        JFileChooser keyChooser = (JFileChooser) invoke(keyAction, "createFileChooser3", keyPanel);
        File pkcs8 = new File(tmp.getRoot(), "key.pkcs8");
        choose(keyChooser, pkcs8);
        invoke(keyAction, "exportPrivateKey", keyChooser, keyPanel, subject, "pw");
        // openssl can decrypt the DER file with "kpw" and print the key, which shows it is
        // encrypted PKCS#8 under the panel's password.
        assertTrue(openssl("pkcs8", "-inform", "DER", "-in", pkcs8.getPath(), "-passin", "pass:kpw").contains("BEGIN PRIVATE KEY"));
        // Each format button other than PKCS#8 is turned on and PKCS#8 is turned off.
        for (JRadioButton format : RecordingDialogDisplayer.find(keyPanel, JRadioButton.class)) {
            format.setSelected(format != keyPanel.getPKCS8RadioButton());
        }
        // With the other format chosen, the chooser offers one filter, which the next export uses.
        assertEquals(1, keyChooser.getChoosableFileFilters().length);
        File openSslKey = new File(tmp.getRoot(), "key.openssl");
        choose(keyChooser, openSslKey);
        invoke(keyAction, "exportPrivateKey", keyChooser, keyPanel, subject, "pw");
        // openssl's check of the RSA key proves the second export decrypts with "kpw" into a
        // consistent key.
        assertTrue(openssl("rsa", "-in", openSslKey.getPath(), "-passin", "pass:kpw", "-check", "-noout").contains("RSA key ok"));
        // hovering over a format button keeps the chosen algorithm
        JComboBox<?> keyAlgorithms = RecordingDialogDisplayer.find(keyPanel, JComboBox.class).get(0);
        // Index 1 is picked so that a reset to another item would make the assertion fail.
        keyAlgorithms.setSelectedIndex(1);
        keyPanel.getPKCS8RadioButton().getModel().setRollover(true);
        assertSame(keyAlgorithms.getItemAt(1), keyPanel.getAlgorithm());

        // public key of the selected entry, PEM filter
        ExportPublicKeyAction publicKeyAction = new ExportPublicKeyAction();
        // This chooser is taken only for its filters; exportKey gets the path and the filter.
        FileFilter[] publicKeyFilters = ((JFileChooser) invoke(publicKeyAction, "createFileChooser4")).getChoosableFileFilters();
        File publicKey = new File(tmp.getRoot(), "public.openssl");
        invoke(publicKeyAction, "exportKey", publicKey.getPath(), publicKeyFilters[1]);
        assertTrue(openssl("pkey", "-pubin", "-in", publicKey.getPath()).contains("BEGIN PUBLIC KEY"));

        // Every export reports with an information message; an error dialog would fail here, with
        // its text as the message.
        for (NotifyDescriptor shown : RecordingDialogDisplayer.shown) {
            assertEquals(shown.getMessage().toString(), NotifyDescriptor.INFORMATION_MESSAGE, shown.getMessageType());
        }
        // Five dialogs: two chain exports, two private key exports and one public key export; the
        // PKCS#12 file was written by KeyStoreTool directly and shows none.
        assertEquals(5, RecordingDialogDisplayer.shown.size());
    }

    @Test
    public void keyPairFileNeedsMatchingPasswordsAndAnExistingOneIsReplacedOnlyOnYes() throws Exception {
        ExportKeyPairPanel panel = new ExportKeyPairPanel();
        // Approving this chooser runs the action's own checks on the panel and the chosen file.
        JFileChooser chooser = (JFileChooser) invoke(new ExportKeyPairAction(), "createFileChooser2", panel);
        // The file already exists, so a valid approval must ask whether to replace it.
        File existing = tmp.newFile("pair.p12");
        choose(chooser, existing);

        // Mismatched passwords are refused with one error dialog before the file is considered.
        passwords(panel, "one", "two");
        RecordingDialogDisplayer.reset();
        chooser.approveSelection();
        assertEquals(1, RecordingDialogDisplayer.shown.size());
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, RecordingDialogDisplayer.shown.get(0).getMessageType());

        passwords(panel, "same", "same");
        // The replace question is answered No.
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.NO_OPTION);
        chooser.approveSelection();
        assertTrue(RecordingDialogDisplayer.shown.get(0) instanceof NotifyDescriptor.Confirmation);
        // The confirmation names the existing file.
        assertTrue(((String) RecordingDialogDisplayer.shown.get(0).getMessage()).contains("pair.p12"));
    }

    // ---- certificate signing request

    @Test
    public void pkcs10RequestIsVerifiedByOpensslAndSpkacNeedsAChallenge() throws Exception {
        select("subject");
        PrivateKey key = (PrivateKey) store.getKey("subject", "pw".toCharArray());
        // The panel is built for the key, so its algorithm list matches the key type.
        GenerateCSRFilePanel panel = new GenerateCSRFilePanel(key);
        JComboBox<?> algorithms = RecordingDialogDisplayer.find(panel, JComboBox.class).get(0);
        // Three signature algorithms are offered for the RSA key.
        assertEquals(3, algorithms.getItemCount());
        // the default is SHA-1, not MD2
        assertEquals(SignatureOids.SignatureAlgorithm.SHA1WithRSA, panel.getAlgorithm());
        JFileChooser chooser = (JFileChooser) invoke(new GenerateCSRFileAction(), "createFileChooser", panel);
        FileFilter[] formats = chooser.getChoosableFileFilters();

        // Clearing the first text field leaves the request without a challenge.
        RecordingDialogDisplayer.find(panel, JTextField.class).get(0).setText("");
        // Filter 1 is the SPKAC format, which needs a challenge, so approval is refused with a
        // warning.
        chooser.setFileFilter(formats[1]);
        choose(chooser, new File(tmp.getRoot(), "request.spkac"));
        RecordingDialogDisplayer.reset();
        chooser.approveSelection();
        assertEquals(NotifyDescriptor.WARNING_MESSAGE, RecordingDialogDisplayer.shown.get(0).getMessageType());

        // as the action writes the file for the PKCS#10 filter
        File request = new File(tmp.getRoot(), "request.p10");
        // The PKCS#10 file is written with the panel's algorithm and challenge, as the action does
        // for that filter.
        CertificateUtils.writeCsr(key, (X509Certificate) store.getCertificate("subject"), panel.getAlgorithm(), panel.getChallenge(),
                CertificateUtils.CsrType.PKCS10, request.getPath());
        // openssl checks the request's self-signature.
        assertTrue(openssl("req", "-verify", "-in", request.getPath(), "-noout").contains("verify OK"));
    }

    // ---- signing a request and importing the CA reply

    @Test
    public void requestSignedByAnIssuerOfTheStoreGivesACaReplyForTheRequester() throws Exception {
        File request = new File(tmp.getRoot(), "subject.p10");
        // The request is made for "subject" with SHA-1 with RSA and no challenge.
        CertificateUtils.writeCsr((PrivateKey) store.getKey("subject", "pw".toCharArray()), (X509Certificate) store.getCertificate("subject"),
                SignatureOids.SignatureAlgorithm.SHA1WithRSA, null, CertificateUtils.CsrType.PKCS10, request.getPath());

        // SignCSRAction on the issuer "ca": key material, the chosen request and reply file, the signing task
        KeyPairNode issuer = (KeyPairNode) select("ca")[0];
        // The action is built for the issuer node "ca", whose key signs the request.
        SignCSRAction action = new SignCSRAction(issuer);
        RecordingDialogDisplayer.reset(d -> password(d, "pw"));
        // Loading the issuer's key material asks for its password, answered "pw", and gives TRUE
        // on success.
        assertEquals(Boolean.TRUE, invoke(action, "loadKeyMaterial", issuer.getEntryKey(), Boolean.TRUE));
        CertRequestInfo csr = CsrProcessor.parseCsr(request);
        set(action, "csrRequest", csr);
        File reply = new File(tmp.getRoot(), "subject.p7r");
        SignCSRPanel output = new SignCSRPanel();
        set(output, "outputFile", reply);
        JFileChooser chooser = new JFileChooser();
        chooser.setAccessory(output);
        set(action, "fileChooser", chooser);
        // The certificate parameters come from the request and the CA private key.
        GenerateKeyPairPanel certificateParameters = new GenerateKeyPairPanel(csr, caPair.getPrivate());
        RecordingDialogDisplayer.reset();
        // Signing finishes off the calling thread, so the test waits until its result dialog is
        // recorded.
        invoke(action, "signCertificate", certificateParameters);
        waitFor(() -> !RecordingDialogDisplayer.shown.isEmpty());
        assertEquals(NotifyDescriptor.INFORMATION_MESSAGE, RecordingDialogDisplayer.shown.get(0).getMessageType());

        // ImportCAReplyAction's steps for the chosen reply file, on the requesting entry
        X509Certificate[] loaded = ro.soldetix.certs.CertificateUtils.orderChain(CertificateUtils.loadCertificates(reply.getPath()));
        try {
            // The reply's certificate holds the key of "subject", so building a chain for "ca"
            // must throw.
            KeyStoreUtils.buildImportChain(loaded, Collections.singletonList(store), store, "ca");
            fail("reply imported into an entry with another key");
        } catch (CaReplyChainException expected) {
        }
        // For "subject" the chain is the issued certificate followed by the CA certificate from
        // the store.
        X509Certificate[] chain = KeyStoreUtils.buildImportChain(loaded, Collections.singletonList(store), store, "subject");
        KeyStoreTool.importCaReply(store, chain, "subject", "pw");
        Certificate[] stored = store.getCertificateChain("subject");
        assertEquals(2, stored.length);
        // The second element is the issuer certificate of "ca", and the first verifies with the CA
        // public key.
        assertEquals(store.getCertificate("ca"), stored[1]);
        ((X509Certificate) stored[0]).verify(caPair.getPublic());
    }

    // ---- extending a self-signed certificate

    @Test
    public void selfSignedValidityIsExtendedToALaterDateOnlyAndUndone() throws Exception {
        // "ca" holds the self-signed certificate whose end date is extended.
        select("ca");
        Calendar until = Calendar.getInstance();
        until.setTime(caCert.getNotAfter());
        // The target is the current end date plus two years; for an end date in year N the dialog
        // is given year N+2.
        until.add(Calendar.YEAR, 2);
        // Answers: the password (0), OK on the date dialog with the current date (1), OK on the
        // error that refuses it (2), then the year typed into the repeated date dialog (3).
        RecordingDialogDisplayer.reset(d -> password(d, "pw"),
                d -> NotifyDescriptor.OK_OPTION, // the current date, which is not later: refused and asked again
                d -> NotifyDescriptor.OK_OPTION,
                d -> {
                    // Only the year field is set, so the assertion below needs the dialog's other
                    // fields to hold the current end date.
                    RecordingDialogDisplayer.find(d.getMessage(), JTextField.class).get(0).setText(String.valueOf(until.get(Calendar.YEAR)));
                    return NotifyDescriptor.OK_OPTION;
                });
        new ExtendValidityPeriodAction().actionPerformed(null);
        // Five dialogs: password, date, error, date again and the final information message.
        waitFor(() -> RecordingDialogDisplayer.shown.size() == 5);
        assertEquals(NotifyDescriptor.ERROR_MESSAGE, RecordingDialogDisplayer.shown.get(2).getMessageType());
        assertEquals(NotifyDescriptor.INFORMATION_MESSAGE, RecordingDialogDisplayer.shown.get(4).getMessageType());

        X509Certificate extended = (X509Certificate) store.getCertificate("ca");
        // Compared in whole seconds, since X.509 validity times carry no milliseconds.
        assertEquals(until.getTimeInMillis() / 1000, extended.getNotAfter().getTime() / 1000);
        // The extended certificate is re-signed with the entry's own key.
        extended.verify(caPair.getPublic());

        ((UndoRedo.Manager) window.getUndoRedo()).undo();
        // Undo puts back the original certificate itself.
        assertEquals(caCert, store.getCertificate("ca"));
    }

    // ---- helpers

    private KeyStoreDataObject dataObject() {
        // The data object is reached through the window's top panel.
        return (KeyStoreDataObject) ((KeyStorePanel) window.getTopPanel()).getDataObject();
    }

    private List<String> aliases() throws Exception {
        // Sorted so that the tests can compare the aliases as fixed lists.
        List<String> aliases = Collections.list(dataObject().getKeyStore().aliases());
        Collections.sort(aliases);
        return aliases;
    }

    /** Selects the entries in the window's tree; they become the activated nodes. */
    private EntryNode[] select(String... aliases) throws Exception {
        // Runs on the event thread, where the explorer manager and the tree are changed.
        return onEdt(() -> {
            KeyStorePanel panel = (KeyStorePanel) window.getTopPanel();
            Node[] all = panel.getExplorerManager().getRootContext().getChildren().getNodes(true);
            EntryNode[] selected = new EntryNode[aliases.length];
            for (int i = 0; i < aliases.length; i++) {
                for (Node node : all) {
                    // Nodes are matched by display name, which here is the alias.
                    if (node.getDisplayName().equals(aliases[i])) {
                        selected[i] = (EntryNode) node;
                    }
                }
            }
            panel.getExplorerManager().setSelectedNodes(selected);
            // Actions look up the activated nodes, so the selection must have reached the
            // registry.
            assertEquals(Arrays.asList(selected), Arrays.asList(TopComponent.getRegistry().getActivatedNodes()));
            return selected;
        });
    }

    /** Runs DeleteAction's task, the code behind its licence check, on the given entries. */
    private void runDeleteTask(EntryNode[] nodes) throws Exception {
        DeleteAction action = new DeleteAction();
        // The private list of nodes that the action's task works on is set directly.
        Field selected = DeleteAction.class.getDeclaredField("selectedNodes");
        selected.setAccessible(true);
        selected.set(action, new ArrayList<EntryNode>(Arrays.asList(nodes)));
        // The task is the first anonymous class declared in DeleteAction; its constructor takes
        // the enclosing action, whose selectedNodes it then deletes.
        Constructor<?> task = Class.forName(DeleteAction.class.getName() + "$1").getDeclaredConstructor(DeleteAction.class);
        task.setAccessible(true);
        ((Runnable) task.newInstance(action)).run();
    }

    /**
     * Every password field of the dialog gets the same text, which also fills a retype field, and
     * the dialog is answered with OK.
     */
    private static Object password(NotifyDescriptor d, String password) {
        for (JPasswordField field : RecordingDialogDisplayer.find(d.getMessage(), JPasswordField.class)) {
            field.setText(password);
        }
        return NotifyDescriptor.OK_OPTION;
    }

    /**
     * The cast fails the test if the dialog is not an input line.
     */
    private static Object input(NotifyDescriptor d, String text) {
        ((NotifyDescriptor.InputLine) d).setInputText(text);
        return NotifyDescriptor.OK_OPTION;
    }

    /**
     * The panel's first password field gets the password and the second gets the retyped copy.
     */
    private static void passwords(JComponent panel, String password, String retyped) {
        List<JPasswordField> fields = RecordingDialogDisplayer.find(panel, JPasswordField.class);
        fields.get(0).setText(password);
        fields.get(1).setText(retyped);
    }

    private String openssl(String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(args));
        // openssl is put in front of the given arguments, so the helper runs a command from the
        // PATH.
        command.add(0, "openssl");
        // Error output is merged into standard output, so openssl's messages appear in failed
        // assertions.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waiting for the process, which avoids blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for at most 30 seconds before the test fails with "timed out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        // An empty task run with invokeAndWait lets the event thread finish work queued before it;
        // it must not be called on the event thread.
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void set(Object target, String field, Object value) throws Exception {
        // Only fields declared by the target's own class are found, not inherited ones.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object invoke(Object target, String method, Object... args) throws Exception {
        // The first declared method with this name and argument count is called; inherited methods
        // are not searched.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
