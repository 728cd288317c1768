/*
 * Lists the entries of a data object's keystore as child nodes sorted by alias, and picks a
 * certificate, secret-key or key-pair node for each entry. The whole list is refreshed when either
 * of two notifiers fires. One notifier reports keystore changes and is also passed to every entry
 * node; the other reports GUI changes. The listeners are attached when the children are first
 * needed and removed when they are dropped, and every refresh runs on the Swing event thread.
 */
package ro.soldetix.cm.keystore.nodes;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

import ro.soldetix.cm.keystore.KeyStoreDataObject;

public class KeyStoreNodeChildFactory extends ChildFactory.Detachable<EntryKey>  {

    private static final Logger logger = Logger.getLogger(KeyStoreNodeChildFactory.class.getName());
    private final KeyStoreDataObject dataObject;
    private ChangeListener changeListener, guiChangeListener;
    private PropertiesNotifier keyStoreNotifier, guiNotifier;

    public KeyStoreNodeChildFactory(KeyStoreDataObject dataObject, PropertiesNotifier keystorePropertiesChangeNotifier, PropertiesNotifier guiPropertiesChangeNotifier) {
        this.dataObject = dataObject;
        this.keyStoreNotifier = keystorePropertiesChangeNotifier;
        this.guiNotifier = guiPropertiesChangeNotifier;
    }

    @Override
    protected boolean createKeys(List<EntryKey> list) {
        // The keystore is read from the data object on every call, so a refresh picks up a
        // keystore that has been replaced.
        KeyStore keyStore = dataObject.getKeyStore();
        try {
            Enumeration<String> aliases = keyStore.aliases();
            // size() only presizes the list; the aliases themselves come from the enumeration.
            List<String> aliasList = new ArrayList<String>(keyStore.size());
            while (aliases.hasMoreElements()) {
                aliasList.add(aliases.nextElement());
            }
            // Natural String order is case-sensitive: the aliases "b", "A", "a" come out as "A",
            // "a", "b".
            Collections.sort(aliasList);
            for (String alias : aliasList) {
                // Any alias that is neither a certificate entry nor a secret-key entry falls
                // through to KeyPairKey.
                if (keyStore.isCertificateEntry(alias)) {
                    list.add(new CertificateKey(keyStore, alias));
                } else if (keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
                    list.add(new SecretKeyNodeKey(keyStore, alias));
                } else {
                    list.add(new KeyPairKey(keyStore, alias));
                }
            }
        } catch (KeyStoreException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            // Per the ChildFactory contract, true reports the key list as complete, so a failing
            // keystore is not queried again. Aliases added before the failure stay in the list.
            return true;
        }
        return true;
    }

    @Override
    protected Node createNodeForKey(EntryKey key) {
        try {
            if (key instanceof CertificateKey) {
                return new CertificateNode((CertificateKey) key, keyStoreNotifier);
            } else if (key instanceof SecretKeyNodeKey) {
                return new SecretKeyNode((SecretKeyNodeKey) key, keyStoreNotifier);
            } else {
                // Any key that is not a certificate or secret-key key is cast to KeyPairKey, which
                // matches how createKeys builds the keys.
                return new KeyPairNode((KeyPairKey) key, keyStoreNotifier);
            }
        } catch (KeyStoreException ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            // A null result leaves this key without a node, so an entry whose node constructor
            // throws is not shown.
            return null;
        }
    }

    @Override
    protected void addNotify() {
        // The null check stops repeated addNotify calls from registering a second listener.
        if (changeListener == null) {
            keyStoreNotifier.addChangeListener(changeListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent ev) {
                    // The refresh always runs on the event thread: it runs at once when already
                    // there and is otherwise queued with invokeLater. Passing true asks for an
                    // immediate refresh.
                    if (SwingUtilities.isEventDispatchThread()) {
                        refresh(true);
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                refresh(true);
                            }
                        });
                    }
                }
            });
        }
        // The GUI notifier gets its own listener that behaves the same way, so either notifier on
        // its own causes a full refresh.
        if (guiChangeListener == null) {
            guiNotifier.addChangeListener(guiChangeListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent ev) {
                    if (SwingUtilities.isEventDispatchThread()) {
                        refresh(true);
                    } else {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                refresh(true);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void removeNotify() {
        // Clearing each field lets the next addNotify register fresh listeners and stops the
        // notifiers from keeping a reference to this factory.
        if (changeListener != null) {
            keyStoreNotifier.removeChangeListener(changeListener);
            changeListener = null;
        }
        if (guiChangeListener != null) {
            guiNotifier.removeChangeListener(guiChangeListener);
            guiChangeListener = null;
        }
    }

    public KeyStore getKeyStore() {
        return this.dataObject.getKeyStore();
    }

    public KeyStoreDataObject getDataObject() {
        return dataObject;
    }
}
