/*
 * Shows a status-line panel for the activated keystore window, with a count of its entries by
 * kind, the number of selected entry nodes, and a label on how the keystore treats alias case. The
 * constructor lays out the panel, attaches to whichever window is active, and adds a weak listener
 * on the window registry. Switching windows moves weak listeners onto the new keystore panel's
 * change notifier and its "reloaded_from_file" property. Those events lead to refreshAll, while
 * selection changes only recount the selected nodes. The count fields and keyStoreType are shared
 * state that each refresh rewrites.
 */
package ro.soldetix.cm.keystore.utils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.awt.StatusLineElementProvider;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.nodes.EntryNode;
import ro.soldetix.cm.keystore.nodes.PropertiesNotifier;

public class KeystoreStatusLineElementProvider implements StatusLineElementProvider {

    private static final Logger logger = Logger.getLogger(KeystoreStatusLineElementProvider.class.getName());

    private JLabel statusLabel = new JLabel();
    private JSeparator separator = new JSeparator();

    private JLabel aliasesLabel = new JLabel();

    private JPanel panel;

    /**
     * Each refresh sets these counts again; a selection-only refresh keeps the entry counts from
     * the last full refresh.
     */
    private int entryCount;
    private int trustedCertCount;
    private int privateKeyCount;
    private int secretKeyCount;
    private int selectedCount;
    /**
     * The keystore type the alias label was last built for; it is compared by identity, so null
     * forces a rebuild on the first attach.
     */
    private Enum keyStoreType;

    private KeyStoreTopComponent keyStoreComponent;

    /**
     * The listeners stay in fields because WeakListeners wrappers do not keep their delegates
     * alive; without these references the delegates could be collected and updates would stop.
     */
    private ChangeListener changeListener;
    private PropertyChangeListener reloadListener;
    private PropertyChangeListener registryListener;
    private ChangeListener weakChangeListener;
    private PropertyChangeListener weakReloadListener;

    public KeystoreStatusLineElementProvider() 
    {
        aliasesLabel.setVisible(false);
        separator.setOrientation(JSeparator.VERTICAL);
        // The separator's height follows the label font, so a 12-point font gives a 2 by 13 pixel
        // separator.
        separator.setPreferredSize(new Dimension(2, aliasesLabel.getFont().getSize() + 1));
        separator.setVisible(false);
        panel = new JPanel();
        panel.add(aliasesLabel);
        panel.add(separator);
        panel.add(statusLabel);
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        
        keyStoreType = null;
        
        changeListener = new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent event) {
                refreshAll();
            }
        };

        
        reloadListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                refreshAll();
            }
        };

        
        // Attaching comes before the first refresh so that refreshAll sees the current keystore
        // component, if there is one.
        attachToActivated();

        refreshAll();
        addRegistryListener();
    }

    private void addRegistryListener() {
        registryListener = new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(TopComponent.Registry.PROP_ACTIVATED)) {
                    attachToActivated();
                    refreshAll();
                } else if (evt.getPropertyName().equals(TopComponent.Registry.PROP_CURRENT_NODES)) {
                    refreshStatus(true);
                } else if (evt.getPropertyName().equals(TopComponent.Registry.PROP_TC_CLOSED)) {
                    // Only a close of the component we are attached to matters; detaching removes
                    // our listeners from its panel.
                    if (evt.getNewValue() == keyStoreComponent) {
                        detachFromComponent();
                    }
                }
            }
        };

        // The registry holds only a weak wrapper, and the registryListener field keeps the
        // delegate alive as long as this provider exists.
        WindowManager.getDefault().getRegistry().addPropertyChangeListener(
                WeakListeners.propertyChange(registryListener, WindowManager.getDefault().getRegistry()));
    }

    @Override
    public Component getStatusLineElement() {
        return panel;
    }

    private void attachToActivated() 
    {
        TopComponent activated = TopComponent.getRegistry().getActivated();
        // Detaching first removes the weak listeners from the previous panel before the fields
        // that track them are overwritten; otherwise they could no longer be removed.
        detachFromComponent();
        // If a window that is not a keystore window is activated, keyStoreComponent stays null,
        // and the next refresh clears both labels.
        if (activated != null && activated instanceof KeyStoreTopComponent) 
        {
            keyStoreComponent = (KeyStoreTopComponent) activated;
            KeyStorePanel topPanel = (KeyStorePanel) keyStoreComponent.getTopPanel();
            PropertiesNotifier keystorePropertiesChangeNotifier = topPanel.getKeystorePropertiesChangeNotifier();

            weakChangeListener = WeakListeners.create(ChangeListener.class, changeListener, keystorePropertiesChangeNotifier);
            keystorePropertiesChangeNotifier.addChangeListener(weakChangeListener);

            weakReloadListener = WeakListeners.propertyChange(reloadListener, topPanel);
            topPanel.addPropertyChangeListener("reloaded_from_file", weakReloadListener);
        }
    }

    private void detachFromComponent() {
        if (keyStoreComponent != null) {
            KeyStorePanel topPanel = (KeyStorePanel) keyStoreComponent.getTopPanel();
            topPanel.getKeystorePropertiesChangeNotifier().removeChangeListener(weakChangeListener);
            topPanel.removePropertyChangeListener("reloaded_from_file", weakReloadListener);
            keyStoreComponent = null;
        }
    }

    /**
     * With selectionOnly true, only the selected count is recomputed and the other four numbers
     * are reused.
     */
    private void refreshStatus(boolean selectionOnly) 
    {

        String status = "";
        if (keyStoreComponent != null) 
        {
            if (selectionOnly) 
            {
                countSelectedEntryNodes();
            } 
            else 
            {
                countKeyStoreEntries();
                countSelectedEntryNodes();
            }
            status = buildStatusString();
        }

        // Without a keystore component, the status text becomes empty.
        statusLabel.setText(status);
    }

    private String buildStatusString() 
    {
        // Five numbers are passed in this order: total, trusted certificates, private keys, secret
        // keys, selected.
        return NbBundle.getMessage(KeystoreStatusLineElementProvider.class, "KeystoreStatusLineElementProvider.statusString",
                entryCount, trustedCertCount, privateKeyCount, secretKeyCount, selectedCount);
    }

    private void countKeyStoreEntries() {
        // The counts are reset before the try, so if size() fails they stay at zero. If alias
        // checks fail partway, the counts stay partial.
        entryCount = 0;
        trustedCertCount = 0;
        privateKeyCount = 0;
        secretKeyCount = 0;

        try {
            KeyStoreDataObject dataObject = (KeyStoreDataObject) ((KeyStorePanel) keyStoreComponent.getTopPanel()).getDataObject();
            KeyStore keyStore = dataObject.getKeyStore();

            // The total comes from size(), so it can exceed the sum of the three kinds when some
            // entries match none of them. For example, with four entries, two trusted, one private
            // and one of another kind, the numbers are 4, 2, 1, 0.
            entryCount = keyStore.size();

            Enumeration enumeration = keyStore.aliases();
            while (enumeration.hasMoreElements()) {
                String alias = (String) enumeration.nextElement();
                // The checks form an else-if chain, so each alias adds to at most one kind.
                if (keyStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
                    trustedCertCount++;
                } else if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                    privateKeyCount++;
                } else if (keyStore.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
                    secretKeyCount++;
                }
            }
        } catch (KeyStoreException ex) {
            // The failure is only logged; buildStatusString still runs with whatever counts were
            // reached.
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

    }

    private void countSelectedEntryNodes() {

        selectedCount = 0;

        // The registry's current nodes belong to the window system as a whole. For example, three
        // selected nodes of which two are EntryNode instances give a count of 2.
        Node[] currentNodes = TopComponent.getRegistry().getCurrentNodes();
        if (currentNodes != null) {
            for (Node n : currentNodes) {
                if (n instanceof EntryNode) {
                    selectedCount++;
                }
            }
        }
    }

    // Only rebuilds the aliases label when the keystore type changed or the label is still empty
    private void updateAliasesLabel() {
        String aliasesString = "";
        if (keyStoreComponent != null)
        {
            KeyStoreDataObject dataObject = (KeyStoreDataObject) ((KeyStorePanel) keyStoreComponent.getTopPanel()).getDataObject();
            KeyStore keyStore = dataObject.getKeyStore();
            if ((keyStoreType != dataObject.getKeyStoreType()) || (aliasesLabel.getText().isEmpty())) {
                // The labels may have been hidden while no keystore was active, so the first
                // rebuild afterwards shows them again.
                if (!aliasesLabel.isVisible() && !separator.isVisible()) {
                    aliasesLabel.setVisible(true);
                    separator.setVisible(true);
                }
                keyStoreType = dataObject.getKeyStoreType();
                // Case-sensitive support takes precedence over case-aware; lower-case is the
                // fallback.
                if (KeyStoreUtils.supportsCaseSensitiveAliases(keyStore)) {
                    aliasesString = NbBundle.getMessage(KeystoreStatusLineElementProvider.class, "KeystoreStatusLineElementProvider.keystoreCaseSensitiveAliasesString");
                } else if (KeyStoreUtils.supportsCaseAwareAliases(keyStore)) {
                    aliasesString = NbBundle.getMessage(KeystoreStatusLineElementProvider.class, "KeystoreStatusLineElementProvider.keystoreCaseAwareAliasesString");
                } else 
                {
                    aliasesString = NbBundle.getMessage(KeystoreStatusLineElementProvider.class, "KeystoreStatusLineElementProvider.keystoreLowerCaseAliasesString");
                }
                aliasesLabel.setText(aliasesString);                  
            }
        } else {
            aliasesLabel.setVisible(false); 
            separator.setVisible(false);
            // Clearing the text means the next attach always rebuilds the label, even for a
            // keystore of the same type.
            aliasesLabel.setText("");
        }
    }


    private void refreshAll() 
    {
        // The alias label is updated before the counts; both steps read keyStoreComponent as set
        // by the last attach or detach.
        updateAliasesLabel();
        refreshStatus(false);
    }
}
