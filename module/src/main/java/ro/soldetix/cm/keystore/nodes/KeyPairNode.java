/*
 * Shows a key pair entry as a tree node whose icon reflects whether its private key is locked,
 * with a large action menu and clipboard rules tied to the keystore type. Two icons are loaded
 * once into static fields and shared by every instance, and getIcon picks one from the lock state
 * of the PrivateKeyNodeKey held by the KeyPairKey. refreshNodesIcons asks both this node and its
 * private-key child node to repaint their icons.
 */
package ro.soldetix.cm.keystore.nodes;

import java.awt.Image;
import java.security.KeyStoreException;
import java.util.List;

import javax.swing.Action;

import org.apache.commons.lang.ArrayUtils;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.Utilities;

import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.cm.keystore.nodes.actions.ChangeEntryPasswordAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportCertificatesChainAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportKeyPairAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportPrivateKeyAction;
import ro.soldetix.cm.keystore.nodes.actions.ExtendValidityPeriodAction;
import ro.soldetix.cm.keystore.nodes.actions.GenerateCSRFileAction;
import ro.soldetix.cm.keystore.nodes.actions.ImportCAReplyAction;
import ro.soldetix.cm.keystore.nodes.actions.SignAction;
import ro.soldetix.cm.keystore.utils.Utils;

/**
 * Represents a key pair entry node
 */
public class KeyPairNode extends EntryNode
{
    /**
     * Shared across instances and filled lazily by the first constructor call; both stay null
     * until a KeyPairNode has been built.
     */
    private static Image lockedIcon;
    private static Image unlockedIcon;

    /**
     *  Constructs a new instance of a key pair entry node
     */
    public KeyPairNode(KeyPairKey key, PropertiesNotifier propertiesNotifier) throws KeyStoreException
    {
        // The children come from a KeyPairChildFactory over the same key and are created
        // synchronously.
        super(Children.create(new KeyPairChildFactory<KeyPairKey>(key), false), key, propertiesNotifier);
        if (lockedIcon == null)
        {
            lockedIcon = ImageUtilities.loadImage(NbBundle.getMessage(KeyPairNode.class, "KeyPairNode.icon"));
        }
        if (unlockedIcon == null)
        {
            unlockedIcon = ImageUtilities.loadImage(NbBundle.getMessage(KeyPairNode.class, "KeyPairNode.unlocked.icon"));
        }
    }

    @Override
    public Image getIcon(int type)
    {
        // The cast relies on the constructor having stored a KeyPairKey as entryKey.
        if (((KeyPairKey)entryKey).getPrivateKeyNodeKey().isLocked()) 
        {
          return lockedIcon;
        } else
        {
          return unlockedIcon;
        }
    }

    @Override
    public  Image getOpenedIcon(int type) 
    {
        return getIcon(type);
    }

    @Override
    public Action[] getActions(boolean context)
    {
        Action[] res = super.getActions(context);
        ExportAction exportAction = new ExportAction(    new Action[] {
                                                                        new ExportKeyPairAction(),
                                                                        new ExportPrivateKeyAction(),
                                                                        new ExportCertificatesChainAction()
                                                                      });


        // The Sign submenu is filled with whatever actions are registered under that layer path;
        // with none registered, the SignAction still gets an empty array.
        List signActions = Utilities.actionsForPath("Actions/Signatures/Sign");
        Action[] signActionsArray = (Action[])signActions.toArray(new Action[] {});
        SignAction signAction = new SignAction(signActionsArray);

        Action changePasswordAction = new ChangeEntryPasswordAction();
        // Change password stays in the menu but is disabled unless the keystore's provider reports
        // support for the ENTRY_PASSWORD feature.
        changePasswordAction.setEnabled(KeyStoreUtils.getKeyStoreProvider(entryKey.getKeyStore()).supports(KeyStoreFeature.ENTRY_PASSWORD));

        // Added after the inherited entry actions: change password, a separator, the Export
        // submenu (key pair, private key, chain), CSR generation, CA reply import, validity
        // extension, a separator, the Sign submenu and a separator. New action objects are made on
        // every call.
        return (Action[])ArrayUtils.addAll(res, new Action[] {
                                                               changePasswordAction,
                                                               null,
                                                               exportAction,
                                                               new GenerateCSRFileAction(),
                                                               new ImportCAReplyAction(),
                                                               new ExtendValidityPeriodAction(),
                                                               null,
                                                               signAction,
                                                               null
                                                              });
    }

    /**
     * Returns a boolean flag indicating whether this Node can be
     * cut into clipboard. Returns true if the node is not a part of a readonly keystore.
     */
    @Override
    public boolean canCut()
    {
        // Keystores whose type is a name known to KeyStoreProvider refuse cutting, overriding the
        // always-true rule of EntryNode; any other type allows it.
        if (KeyStoreProvider.isKnownName(getEntryKey().getKeyStore().getType()))
        {
           return false;
        }
        return true;
    }

    /**
     * Returns a boolean flag indicating whether this Node can be
     * copied into clipboard. Returns true if this it is not a a part from readonly keystore
     */
    @Override
    public boolean canCopy()
    {
        // This is the same type test as canCut, so cut and copy are always allowed or refused
        // together.
        if (KeyStoreProvider.isKnownName(getEntryKey().getKeyStore().getType()))
        {
            return false;
        }
        return true;
    }

    /**
     * Refreshes the icon for this node and the private key child node
     */
    public void refreshNodesIcons()
    {
        fireIconChange();
        // The private key child is looked up among this node's children; when none is found, only
        // this node's icon is refreshed.
        PrivateKeyNode privateKeyNode = (PrivateKeyNode)Utils.getChildNode(KeyPairNode.this, PrivateKeyNode.class);
        if (privateKeyNode != null)
        {
           privateKeyNode.refreshNodeIcon();
        }
    }

}
