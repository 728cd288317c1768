package ro.soldetix.cm.keystore.nodes;

import java.security.cert.Certificate;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

/**
 * Defines query, creating and refreshing of list of child nodes
 */
public class CertificatesChainChildFactory<T extends Certificate> extends ChildFactory<T>
{
    /* Certificate entries */
    private final Certificate[] certificates;

    /**
     * Constructs a new instance of CertificatesChainChildFactory.
     * @param certificatesChain array of certificates 
     */
    public CertificatesChainChildFactory(Certificate[] certificatesChain)
    {
        certificates = certificatesChain;
    }

    /**
     * Method responsible for creating the keys of the child nodes
     */
    protected boolean createKeys(List<T> toPopulate)
    {
        // Keys are added in array order, so children appear in chain order. A null array throws
        // NullPointerException, and an empty one gives no children.
        for(Certificate element : certificates)
        {
            // The cast to T is unchecked, so nothing is checked here at runtime.
            toPopulate.add((T)element);   
        }
        
        // Returning true tells the factory the key list is complete and needs no further batches.
        return true;
    }

    /**
     * Method responsible for creating node for a element
     */
    protected Node createNodeForKey(T key)
    {
        return (Node)new CertificatesChainItemNode((Certificate)key );
    }
   
}
