package ro.soldetix.cm.keystore.nodes;

import java.awt.Image;
import java.security.cert.Certificate;

import javax.swing.Action;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;

import ro.soldetix.cm.keystore.nodes.actions.ExportCertificatesChainAction;
import ro.soldetix.cm.keystore.utils.Utils;

/**
 * Represents a certificates chain
 */
public class CertificatesChainNode extends AbstractNode
{
    private Certificate[] certificatesChain;

    /**
     * Constructs a new instance of a certificates chain node
     */
    public CertificatesChainNode(Certificate[] certificatesChain)
    {
        // The lookup holds the whole Certificate[] array, so it must be queried by array type
        // rather than Certificate.class.
        super(Children.create(new CertificatesChainChildFactory<Certificate>(certificatesChain), false), Lookups.singleton(certificatesChain));
        // The bundle key is built from the runtime simple name, so a subclass needs its own
        // "<SimpleName>.displayName" entry.
        setDisplayName(NbBundle.getMessage(getClass(), getClass().getSimpleName() + ".displayName"));
        this.certificatesChain = certificatesChain;
    }

    /**
     * Returns the certificate chain
     *
     * @return The certificate chain
     */
    public Certificate[] getCertificatesChain()
    {
      return certificatesChain;
    }

    /**
     * @see org.openide.nodes.Node#getIcon(int)
     */
    @Override
    public Image getIcon(int type)
    {
        return ImageUtilities.loadImage(NbBundle.getMessage(getClass(), "CertificatesChainNode.icon"));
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
        // The chain node offers no clipboard actions, only the chain export. This matches canCopy
        // returning false.
        return new Action[] {
            new ExportCertificatesChainAction()
        };
    }

    /**
     * Returns a boolean flag indicating whether this Node can be
     * copied into clipboard. Always returns false.
     */
    @Override 
    public boolean canCopy()
    {
        return false;
    }

    @Override
    public String getDisplayName()
    {
        // Same stack-based check as the chain item nodes: "0" is returned while it holds.
        if (Utils.isTTVNodeSortingWorkaroundNeeded(new Throwable().fillInStackTrace().getStackTrace()))
        {
          return "0";
        } else
        {
          return super.getDisplayName();
        }
    }
}
