/*
 * Shows one trusted-certificate keystore entry as a tree node whose children come from the
 * certificate's public key. It has a fixed icon and adds an Export submenu after the common entry
 * actions.
 */
package ro.soldetix.cm.keystore.nodes;

import java.awt.Image;
import java.security.KeyStoreException;

import javax.swing.Action;

import org.apache.commons.lang.ArrayUtils;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;

import ro.soldetix.cm.keystore.nodes.actions.ExportAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportCertificateAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportPublicKeyAction;

/**
 * Represents a trusted certificate entry
 */
public class CertificateNode extends EntryNode
{
    /**
     * Constructs a new instance of a certificate node
     * @param key the certificate entry key
     * @param propertiesNotifier the properties notifier
     * @exception KeyStoreException 
     */
    public CertificateNode(CertificateKey key, PropertiesNotifier propertiesNotifier) throws KeyStoreException
    {
        // The certificate is looked up by alias in the entry's own keystore before the node
        // exists, so a KeyStoreException from that lookup escapes the constructor; the children
        // are created synchronously.
        super(Children.create(new CertificatePublicKeyFactory(key.getKeyStore().getCertificate(key.getAlias())), false), key, propertiesNotifier);
    }

    @Override
    public Image getIcon(int type)
    {
        return ImageUtilities.loadImage(NbBundle.getMessage(getClass(), "CertificateNode.icon"));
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
                                                                        new ExportCertificateAction(),
                                                                        new ExportPublicKeyAction()
                                                                      });
        // The result is the inherited cut, copy, paste and registered actions, then a separator
        // (null) and the Export submenu; a new ExportAction is built on each call.
        return (Action[])ArrayUtils.addAll(res, new Action[] {null, exportAction});
    }

}
