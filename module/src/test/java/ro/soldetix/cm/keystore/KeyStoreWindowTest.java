/*
 * Exercises the keystore windows inside a started NetBeans module system. startModules brings the
 * module system up once for the class and lets the event queue run dry. Each test opens
 * KeyStoreTopComponent windows, records them in windows for closeWindows, and answers dialogs
 * through replies queued in RecordingDialogDisplayer. Private members and inner classes of the
 * actions are reached by reflection through TestPki.call, TestPki.field and the local inner
 * helper, so each test enters an action after its licence check. Where a result may arrive after
 * the call that causes it, waitFor polls it, and onEdt runs work on the event dispatch thread and
 * rethrows its exception on the calling thread.
 */
package ro.soldetix.cm.keystore;

import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Constructor;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.actions.Savable;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.modules.ModuleInfo;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.keystore.actions.NewKeyStoreAction;
import ro.soldetix.cm.keystore.actions.OpenKeyStoreAction;
import ro.soldetix.cm.keystore.nodes.CertificateNode;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.KeyPairNode;
import ro.soldetix.cm.keystore.nodes.SecretKeyNode;
import ro.soldetix.cm.keystore.nodes.actions.DeleteAction;
import ro.soldetix.cm.keystore.utils.KeystoreStatusLineElementProvider;
import ro.soldetix.cm.keystore.utils.Utils;
import ro.soldetix.guiutil.FileOverwriteApprover;
import ro.soldetix.guiutil.PasswordDialogPanel;
import ro.soldetix.guiutil.RecordingDialogDisplayer;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.algorithm.KeyAlgorithm;

import static org.junit.Assert.*;
import static ro.soldetix.cm.TestPki.choose;
import static ro.soldetix.cm.TestPki.call;
import static ro.soldetix.cm.TestPki.field;

/**
 * The keystore window jobs: the module's start, new and open keystore, save, undo and redo, paste
 * between two windows, and the status line and title that follow the active window. The actions
 * are entered where they go on after a granted licence check.
 */
public class KeyStoreWindowTest {

    /**
     * One password serves every store and every protected entry here, so stores written by one
     * helper can be reopened by another.
     */
    private static final String PASSWORD = "secret";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every window a test opens or finds is added here so that closeWindows can close it, whether
     * the test passed or failed.
     */
    private final List<TopComponent> windows = new ArrayList<TopComponent>();

    /**
     * Asking for the modules starts the module system, which runs the module's Installer; its
     * licence flow then shows its dialogs on the event thread. Both are over before a test queues
     * its own answers.
     */
    @BeforeClass
    public static void startModules() throws Exception {
        // The result is discarded; the call is made only for its side effect.
        Lookup.getDefault().lookupAll(ModuleInfo.class);
        // Each empty invokeAndWait returns only after everything queued before it has run, so
        // three passes also drain tasks that earlier tasks queued, up to three levels deep.
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> {
            });
        }
    }

    @After
    public void closeWindows() throws Exception {
        // Closing runs on the event thread; a window recorded twice is simply asked to close
        // twice.
        onEdt(() -> {
            for (TopComponent window : windows) {
                window.close();
            }
            return null;
        });
    }

    @Test
    public void startRunsTheModuleInstallerAndTheLayerNamesClassesOfTheBuild() throws Exception {
        // If no module has this code name base, module stays null and the next line fails with a
        // NullPointerException.
        ModuleInfo module = null;
        for (ModuleInfo info : Lookup.getDefault().lookupAll(ModuleInfo.class)) {
            if (info.getCodeNameBase().equals("ro.soldetix.cm")) {
                module = info;
            }
        }
        assertTrue(module.isEnabled());
        // The install attribute names the Installer class by its resource path.
        assertEquals("ro/soldetix/cm/keystore/Installer.class", module.getAttribute("OpenIDE-Module-Install"));
        // The monitor thread is a nested class of MemoryWarningManager, matched by its binary name
        // with "$MonitorThread", and the test waits until one such thread is alive.
        waitFor(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().equals(MemoryWarningManager.class.getName() + "$MonitorThread") && thread.isAlive()) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(Level.INFO, Logger.getLogger("ro.soldetix").getLevel());
        assertNotNull(Security.getProvider("BC"));

        // Each data file in these layer folders must create its instance. An "injectable" entry
        // must name a class with a public constructor taking the class in its "type" attribute,
        // since getConstructor throws otherwise. An entry that declares "delegate" must resolve it
        // to a non-null value.
        for (String folder : new String[]{"Actions/File", "Actions/Signatures", "Actions/Signatures/Sign", "Actions/KeyStore",
            "Actions/EntryNode", "Actions/Help"}) {
            for (FileObject entry : FileUtil.getConfigFile(folder).getChildren()) {
                if (entry.isData()) {
                    assertNotNull(entry.getPath(), DataObject.find(entry).getLookup().lookup(InstanceCookie.class).instanceCreate());
                    Object injectable = entry.getAttribute("injectable");
                    if (injectable != null) {
                        Class.forName((String) injectable).getConstructor(Class.forName((String) entry.getAttribute("type")));
                    } else if (Collections.list(entry.getAttributes()).contains("delegate")) {
                        assertNotNull(entry.getPath(), entry.getAttribute("delegate"));
                    }
                }
            }
        }
        // Each shadow in the menus and toolbar must point at a layer file that exists.
        for (String folder : new String[]{"Menu/File", "Menu/Tools/Signatures", "Menu/Help", "Toolbars/File"}) {
            for (FileObject entry : FileUtil.getConfigFile(folder).getChildren()) {
                String original = (String) entry.getAttribute("originalFile");
                // the platform's own actions (Actions/System) come with the platform's modules
                if (entry.hasExt("shadow") && !original.startsWith("Actions/System/")) {
                    assertNotNull(entry.getPath(), FileUtil.getConfigFile(original));
                }
            }
        }
    }

    @Test
    public void newKeyStoreAsksBeforeReplacingAFileAndOpensTheEmptyStore() throws Exception {
        NewKeyStoreAction action = new NewKeyStoreAction();
        // AccessoryPanel is an inner class of the action, built by reflection with the action as
        // its outer instance.
        Object accessory = inner(action, "AccessoryPanel");
        // The private createFileChooser is called by reflection; the type and password fields are
        // then filled through the accessory's own panels.
        JFileChooser chooser = (JFileChooser) call(action, "createFileChooser", accessory);
        RecordingDialogDisplayer.find(call(accessory, "getTypePanel"), JComboBox.class).get(0).setSelectedItem(KeyStoreType.JKS);
        for (JPasswordField field : RecordingDialogDisplayer.find(call(accessory, "getPasswordPanel"), JPasswordField.class)) {
            field.setText(PASSWORD);
        }
        // A one-element array, because the listener lambda can only capture an effectively final
        // variable; it records whether the chooser finally approved.
        boolean[] approved = new boolean[1];
        chooser.addActionListener(e -> approved[0] = JFileChooser.APPROVE_SELECTION.equals(e.getActionCommand()));

        File existing = tmp.newFile("existing.jks");
        // Each recorded dialog is answered with NO, so the overwrite question refuses the existing
        // file and approveSelection fires no approval.
        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.NO_OPTION);
        choose(chooser, existing);
        chooser.approveSelection();
        assertFalse(approved[0]);
        assertEquals(NbBundle.getMessage(FileOverwriteApprover.class, "FileOverwriteApprover.overwrite", existing.getName()),
                RecordingDialogDisplayer.shown.get(0).getMessage());

        // The file does not exist yet, so no overwrite question is asked and the approval goes
        // through.
        File file = new File(tmp.getRoot(), "new.jks");
        choose(chooser, file);
        chooser.approveSelection();
        assertTrue(approved[0]);
        // what the action does with the approved choice
        onEdt(() -> call(action, "createKeyStore", file, PASSWORD, KeyStoreType.JKS, KeyStoreUtils.getProviderName(KeyStoreType.JKS)));
        // Polls until a window for this file is registered, then records it for closing.
        KeyStoreTopComponent window = opened(file);
        assertEquals(0, entries(window).length);
        // Reading the file back from disk with PASSWORD confirms that the saved store is empty,
        // not just the window.
        assertEquals(0, KeyStoreTool.openKeyStore(file.getPath(), PASSWORD).size());
    }

    @Test
    public void openedStoresListTheirEntriesAWrongPasswordIsRefusedAndAnOpenStoreIsFocused() throws Exception {
        KeyPair keyPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        X509Certificate cert = TestPki.selfSigned(keyPair, "CN=Opened,O=Test");
        File jks = storeFile(KeyStoreType.JKS, keyPair, cert, false);
        File p12 = storeFile(KeyStoreType.PKCS12, keyPair, cert, false);
        File jceks = storeFile(KeyStoreType.JCEKS, keyPair, cert, true);
        OpenKeyStoreAction action = new OpenKeyStoreAction();

        // Records, for each retry dialog, whether its invalid-password label was visible.
        List<Boolean> refused = new ArrayList<Boolean>();
        // Replies are used in order: the first password dialog gets a wrong password; the second,
        // shown again after the refusal, is checked for the invalid-password label and gets the
        // right one.
        RecordingDialogDisplayer.reset(d -> type(d, "wrong"), d -> {
            refused.add(invalidPasswordShown(d));
            return type(d, PASSWORD);
        });
        call(action, "openKeyStore", jks);
        KeyStoreTopComponent window = opened(jks);
        // Exactly one retry took place, and it showed the invalid-password label.
        assertEquals(List.of(Boolean.TRUE), refused);
        Node[] entries = entries(window);
        // Expected order: the key pair "pair" first, then the certificate "trusted", both written
        // by storeFile.
        assertEquals(2, entries.length);
        assertTrue(entries[0] instanceof KeyPairNode);
        assertTrue(entries[1] instanceof CertificateNode);
        for (Node entry : entries) {
            EntryNode entryNode = (EntryNode) entry;
            // The trusted certificate carries its own RSA key, so both entries report the same
            // type and size.
            assertEquals("RSA 1024", entryNode.getEntryKey().getKeyType());
            assertFalse(entryNode.getEntryKey().getCreationDate().isEmpty());
            assertFalse(entryNode.getEntryKey().getExpirationDate().isEmpty());
        }
        assertEquals("pair", entries[0].getDisplayName());
        assertEquals("trusted", entries[1].getDisplayName());

        // One correct reply for each of the two stores opened next.
        RecordingDialogDisplayer.reset(d -> type(d, PASSWORD), d -> type(d, PASSWORD));
        call(action, "openKeyStore", p12);
        call(action, "openKeyStore", jceks);
        assertEquals(2, entries(opened(p12)).length);
        Node[] jceksEntries = entries(opened(jceks));
        // JCEKS also holds the AES secret key, so it lists three entries, with the secret key
        // expected second.
        assertEquals(3, jceksEntries.length);
        assertTrue(jceksEntries[1] instanceof SecretKeyNode);

        // a file chosen again: OpenKeyStoreAction finds its window and activates it
        KeyStoreTopComponent again = onEdt(() -> {
            KeyStoreTopComponent found = Utils.checkIfAlreadyOpened(jks);
            found.requestActive();
            return found;
        });
        // The same window instance comes back, so no second window was made for the file.
        assertSame(window, again);
        assertSame(window, TopComponent.getRegistry().getActivated());
    }

    @Test
    public void pastedEntryIsSavedUndoneAndRedoneAndACutEntryMoves() throws Exception {
        KeyStore source = store(KeyStoreType.JKS);
        source.setCertificateEntry("trusted", TestPki.selfSigned(TestPki.keyPair(KeyAlgorithm.Algorithm.RSA), "CN=Copied"));
        source.setCertificateEntry("moved", TestPki.selfSigned(TestPki.keyPair(KeyAlgorithm.Algorithm.RSA), "CN=Moved"));
        KeyStore destination = store(KeyStoreType.JKS);
        KeyStoreTopComponent from = open(source, "from.jks");
        KeyStoreTopComponent to = open(destination, "to.jks");
        // The destination's file, used to reopen the saved store from disk after saving.
        File toFile = FileUtil.toFile(dataObject(to).getPrimaryFile());

        // Copies the "trusted" node of the source window and pastes it on the destination's root.
        paste(to, entry(from, "trusted").clipboardCopy());
        // Waits until the alias is in the store and the data object is marked modified, since both
        // are needed before saving.
        waitFor(() -> contains(destination, "trusted") && dataObject(to).isModified());
        // the platform's Save acts on the save cookie of the active window's lookup
        to.getLookup().lookup(Savable.class).save();
        // Opening the file fresh with PASSWORD proves that the paste reached the disk.
        assertTrue(KeyStoreTool.openKeyStore(toFile.getPath(), PASSWORD).containsAlias("trusted"));
        assertFalse(dataObject(to).isModified());

        UndoRedo.Manager undoRedo = (UndoRedo.Manager) to.getUndoRedo();
        // Waits until the paste's edit reaches the undo manager before undoing; undo and redo then
        // run on the event thread.
        waitFor(undoRedo::canUndo);
        onEdt(() -> {
            undoRedo.undo();
            return null;
        });
        assertFalse(destination.containsAlias("trusted"));
        onEdt(() -> {
            undoRedo.redo();
            return null;
        });
        // Redo brings back the very certificate copied from the source.
        assertEquals(source.getCertificate("trusted"), destination.getCertificate("trusted"));

        // A cut followed by a paste moves the entry: the destination gains it and the source loses
        // it.
        paste(to, entry(from, "moved").clipboardCut());
        waitFor(() -> contains(destination, "moved") && !contains(source, "moved"));
        // the platform's Delete goes through the program's delete, which checks the licence
        assertTrue(to.getActionMap().get("delete") instanceof DeleteAction);
    }

    @Test
    public void statusLineAndTitleFollowTheActiveKeyStoreWindow() throws Exception {
        KeyPair keyPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        // Reopened from disk, this store holds "pair" and "trusted": two entries, one trusted
        // certificate and one private key.
        KeyStore first = KeyStoreTool.openKeyStore(storeFile(KeyStoreType.JKS, keyPair, TestPki.selfSigned(keyPair, "CN=First"), false).getPath(), PASSWORD);
        KeyStore second = store(KeyStoreType.JKS);
        // The second store holds a single trusted certificate.
        second.setCertificateEntry("only", TestPki.selfSigned(keyPair, "CN=Second"));
        KeyStoreTopComponent firstWindow = open(first, "first.jks");
        KeyStoreTopComponent secondWindow = open(second, "second.jks");

        // The provider is made while the first window is active, so its first text describes that
        // store.
        KeystoreStatusLineElementProvider provider = onEdt(() -> {
            firstWindow.requestActive();
            return new KeystoreStatusLineElementProvider();
        });
        // The second label of the status element holds the counts text.
        JLabel status = RecordingDialogDisplayer.find(provider.getStatusLineElement(), JLabel.class).get(1);
        // Arguments in order: entries, trusted certificates, private keys, secret keys and
        // selected nodes; for the first store that is 2, 1, 1, 0 and 0.
        assertEquals(status(2, 1, 1, 0, 0), status.getText());
        Node trusted = entry(firstWindow, "trusted");
        onEdt(() -> {
            // Selecting one node moves the selected count from 0 to 1.
            panel(firstWindow).getExplorerManager().setSelectedNodes(new Node[]{trusted});
            return null;
        });
        waitFor(() -> status(2, 1, 1, 0, 1).equals(status.getText()));
        // the Installer titles the main window with this text
        assertEquals(FileUtil.toFile(dataObject(firstWindow).getPrimaryFile()).getPath(), titleText());

        onEdt(() -> {
            secondWindow.requestActive();
            return null;
        });
        // In a headless JVM the Installer's title listener, earlier in the registry's list, fails
        // on the missing main window, so the activation is handed to the status line here.
        PropertyChangeListener registryListener = field(provider, "registryListener");
        // Old value first window, new value second, as a real change of the activated window would
        // send.
        onEdt(() -> {
            registryListener.propertyChange(new PropertyChangeEvent(TopComponent.getRegistry(), TopComponent.Registry.PROP_ACTIVATED,
                    firstWindow, secondWindow));
            return null;
        });
        // The second store gives 1 entry, 1 trusted certificate, no keys and no selection.
        assertEquals(status(1, 1, 0, 0, 0), status.getText());
        assertEquals(FileUtil.toFile(dataObject(secondWindow).getPrimaryFile()).getPath(), titleText());
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static String status(int entries, int trusted, int privateKeys, int secretKeys, int selected) {
        // Fills the bundle's status pattern with the five counts in the order given.
        return NbBundle.getMessage(KeystoreStatusLineElementProvider.class, "KeystoreStatusLineElementProvider.statusString",
                entries, trusted, privateKeys, secretKeys, selected);
    }

    /** As Installer reads the name for the main window title from the active window. */
    private static String titleText() {
        // Fails with a NullPointerException if no window is active or it has no data object.
        DataObject dataObject = TopComponent.getRegistry().getActivated().getLookup().lookup(DataObject.class);
        return dataObject.getLookup().lookup(DisplayNameProvider.class).getDisplayName();
    }

    private static KeyStore store(KeyStoreType type) throws Exception {
        KeyStore keyStore = KeyStoreUtils.createKeyStore(KeyStoreUtils.getProviderName(type), type);
        KeyStoreUtils.verifyPassword(keyStore, PASSWORD);
        return keyStore;
    }

    /** A keystore file with a key pair "pair", a trusted certificate "trusted" and, if asked, a secret key "secret". */
    private File storeFile(KeyStoreType type, KeyPair keyPair, X509Certificate cert, boolean secretKey) throws Exception {
        KeyStore keyStore = store(type);
        keyStore.setKeyEntry("pair", keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{cert});
        keyStore.setCertificateEntry("trusted", TestPki.selfSigned(TestPki.keyPair(KeyAlgorithm.Algorithm.RSA), "CN=Trusted"));
        if (secretKey) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // A 128-bit AES key; only the JCEKS store is asked for it in these tests, as JKS
            // cannot hold secret key entries.
            generator.init(128);
            keyStore.setEntry("secret", new KeyStore.SecretKeyEntry(generator.generateKey()), new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
        }
        // The file name comes from the type; a type that prints as JKS gives store-JKS.jks.
        File file = new File(tmp.getRoot(), "store-" + type + "." + type.toString().toLowerCase());
        KeyStoreUtils.saveKeyStore(keyStore, file.getPath(), PASSWORD);
        return file;
    }

    /** The window OpenKeyStoreAction opens for a loaded store. */
    private KeyStoreTopComponent open(KeyStore keyStore, String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Saved before the window is made, so the window and its data object have a real file
        // behind them.
        KeyStoreUtils.saveKeyStore(keyStore, file.getPath(), PASSWORD);
        KeyStoreTopComponent window = onEdt(() -> {
            KeyStoreTopComponent opened = new KeyStoreTopComponent(file, keyStore, PASSWORD);
            opened.open();
            opened.requestActive();
            return opened;
        });
        // Recorded so that closeWindows closes it after the test.
        windows.add(window);
        return window;
    }

    private KeyStoreTopComponent opened(File file) throws Exception {
        // A one-element array carries the found window out of the polling lambda.
        KeyStoreTopComponent[] window = new KeyStoreTopComponent[1];
        waitFor(() -> {
            try {
                // The lookup runs on the event thread, and its checked exception is wrapped
                // because BooleanSupplier cannot throw one.
                window[0] = onEdt(() -> Utils.checkIfAlreadyOpened(file));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return window[0] != null;
        });
        windows.add(window[0]);
        return window[0];
    }

    private static KeyStorePanel panel(KeyStoreTopComponent window) {
        return (KeyStorePanel) window.getTopPanel();
    }

    private static KeyStoreDataObject dataObject(KeyStoreTopComponent window) {
        return (KeyStoreDataObject) panel(window).getDataObject();
    }

    private static Node[] entries(KeyStoreTopComponent window) throws Exception {
        // Passing true asks the children for their full, computed list rather than a possibly
        // partial one.
        return onEdt(() -> panel(window).getExplorerManager().getRootContext().getChildren().getNodes(true));
    }

    private static Node entry(KeyStoreTopComponent window, String alias) throws Exception {
        for (Node node : entries(window)) {
            if (node.getDisplayName().equals(alias)) {
                return node;
            }
        }
        // Fails the test with the alias that no node displayed.
        throw new AssertionError(alias);
    }

    /** Paste into the window's store, as the explorer's paste does on its root. */
    private static void paste(KeyStoreTopComponent window, Transferable clipboard) throws Exception {
        Node root = panel(window).getExplorerManager().getRootContext();
        // Uses the first paste type the root offers for this clipboard content; none offered ends
        // in an ArrayIndexOutOfBoundsException.
        root.getPasteTypes(clipboard)[0].paste();
    }

    private static boolean contains(KeyStore keyStore, String alias) {
        try {
            return keyStore.containsAlias(alias);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object type(NotifyDescriptor descriptor, String password) {
        // Types into the first password field of the dialog's message and answers OK.
        RecordingDialogDisplayer.find(descriptor.getMessage(), JPasswordField.class).get(0).setText(password);
        return NotifyDescriptor.OK_OPTION;
    }

    private static boolean invalidPasswordShown(NotifyDescriptor descriptor) {
        // Compares against the bundle text, so wording changes do not break the check; if no label
        // matches, false is returned.
        String text = NbBundle.getMessage(PasswordDialogPanel.class, "PasswordDialogPanel.invalidPassword");
        for (JLabel label : RecordingDialogDisplayer.find(descriptor.getMessage(), JLabel.class)) {
            if (text.equals(label.getText())) {
                return label.isVisible();
            }
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 400 tries, about 20 seconds, then asserts the condition
        // once more so that a timeout fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static <T> T onEdt(Callable<T> task) throws Exception {
        // The list and the array carry the result and any exception out of the lambda; an
        // exception is rethrown here on the caller's thread.
        List<T> result = new ArrayList<T>();
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.add(task.call());
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return result.get(0);
    }

    private static Object inner(Object owner, String simpleName) throws Exception {
        // An inner class's binary name is Outer$Inner, and its constructor takes the outer
        // instance as its first parameter; setAccessible opens a private constructor.
        Constructor<?> constructor = Class.forName(owner.getClass().getName() + "$" + simpleName).getDeclaredConstructor(owner.getClass());
        constructor.setAccessible(true);
        return constructor.newInstance(owner);
    }
}
