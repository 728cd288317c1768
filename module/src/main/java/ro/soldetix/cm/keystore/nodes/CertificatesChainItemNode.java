/*
 * Shows a single certificate of a chain as a tree node named after the best subject field found,
 * with the certificate's public key as children and the certificate in its lookup. The display
 * name is fixed once, at construction, through getName, while getDisplayName may return a constant
 * for some callers instead. The navigation helpers assume a fixed depth: the grandparent is a
 * KeyPairNode and the great-grandparent is a KeyStoreNode.
 */
package ro.soldetix.cm.keystore.nodes;

import java.awt.Image;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.swing.Action;

import org.apache.commons.lang.ArrayUtils;
import org.openide.actions.CopyAction;
import org.openide.actions.PasteAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;

import ro.soldetix.certs.DistinguishedNames;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.cm.keystore.nodes.actions.ExportAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportCertificateAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportPublicKeyAction;
import ro.soldetix.cm.keystore.utils.Utils;

/**
 * A node for displaying certificates chain;
 */
public class CertificatesChainItemNode extends AbstractNode{

    /**
     * The certificate
     */
    private final Certificate certificate;

    /**
     * Constructor of CertificatesChainItemNode.java
     * @param certificate certificate in certificates chain
     */
    public CertificatesChainItemNode(Certificate certificate)
    {
        // The lookup holds the certificate itself, and the children are created synchronously (the
        // asynchronous flag is false).
        super(Children.create(new CertificatePublicKeyFactory(certificate), false), Lookups.singleton(certificate));
        this.certificate = certificate;
        setDisplayName(getName(certificate));
    }

    /**
     * Returns the "designated" name of the given certificate.
     *
     * @param cert the certificate to use. Must not be null.
     * @return the name.
     */
    public String getName(Certificate cert)
    {
        String name = "";
        try
        {
            // The cast assumes an X.509 certificate; any other Certificate type raises a
            // ClassCastException, which is not caught here.
            Map map = DistinguishedNames.subjectComponents((X509Certificate)cert);
            // The fallback order is CN, then OU, then O, then the full subject DN string, and a
            // null or empty value moves on to the next one. For a subject with no CN and OU=Sales,
            // the name is Sales.
            name = CertificateUtils.getFirstValue(map, "CN", false);
            if (name == null || name.length() == 0)
            {
                name = CertificateUtils.getFirstValue(map, "OU", true);
                if (name == null || name.length() == 0)
                {
                    name = CertificateUtils.getFirstValue(map, "O", true);
                    if (name == null || name.length() == 0)
                    {
                        name = ((X509Certificate)cert).getSubjectDN().toString();
                    }
                }
            }
        }
        catch (CertificateEncodingException se)
        {
            // On an encoding error the trace is reported and whatever name held so far is
            // returned, which is the empty string if the subject components could not be read.
            Exceptions.printStackTrace(se);
        }

        return name;
    }

    /**
     * Get the certificate object associated wit this node
     * @return certificate
     */
    public Certificate getCertificate()
    {
        return certificate;
    }

    /**
     * @see org.openide.nodes.Node#getIcon(int)
     */
    @Override
    public Image getIcon(int type)
    {
        return ImageUtilities.loadImage(NbBundle.getMessage(getClass(), "CertificatesChainItemNode.icon"));
    }

    /**
     * @see org.openide.nodes.Node#getOpenedIcon(int)
     */
    @Override
    public  Image getOpenedIcon(int type)
    {
        return getIcon(type);
    }

    /**
     * @see org.openide.nodes.Node#getActions(boolean)
     */
    @Override
    public Action[] getActions(boolean context)
    {
        // The resulting order is Copy, Paste, a separator, then a second separator (the leading
        // null of the appended array) and the Export submenu with the certificate and public-key
        // exports.
        Action[] res =  new Action[] {
            SystemAction.get(CopyAction.class),
            SystemAction.get(PasteAction.class),
            null,
        };
        ExportAction exportAction = new ExportAction(    new Action[] {
                                                                        new ExportCertificateAction(),
                                                                        new ExportPublicKeyAction()
                                                                      });
        res =  (Action[])ArrayUtils.addAll(res, new Action[] {null, exportAction});
        return res;
    }

    /**
     * Returns a boolean flag indicating whether this Node can be
     * copied into clipboard. Returns true by default.
     */
    @Override
    public boolean canCopy()
    {
        return true;
    }

    @Override
    public String getDisplayName()
    {
        // The current stack trace is handed to the helper; when it reports that the workaround is
        // needed, the constant "0" replaces the real name for that caller, so every such node
        // gives it the same value.
        if (Utils.isTTVNodeSortingWorkaroundNeeded(new Throwable().fillInStackTrace().getStackTrace()))
        {
          return "0";
        } else
        {
          return super.getDisplayName();
        }
    }
    
    /**
     * Get KeyStore node 
     */
    public KeyStoreNode getKeystoreNode()
    {
        // This goes three parent steps up; a node that is not at that depth under a KeyStoreNode
        // raises a ClassCastException, or a NullPointerException when a level has no parent.
        return (KeyStoreNode) getParentNode().getParentNode().getParentNode();
    }
    
    /**
     * Get KeyPair node 
     */
    public KeyPairNode getKeyPairNode()
    {
        return (KeyPairNode) getParentNode().getParentNode();
    }
}
