/*
 * Builds the two children of a key-pair entry: a private-key node, and a certificate-chain node
 * read from the entry's keystore by alias. The key list holds two unrelated types, so
 * createNodeForKey picks the node class with instanceof.
 */
package ro.soldetix.cm.keystore.nodes;

import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

class KeyPairChildFactory<T> extends ChildFactory<T> {

    private static final Logger logger = Logger.getLogger(KeyPairChildFactory.class.getName());
    private final KeyPairKey keyPair;

    public KeyPairChildFactory(KeyPairKey keyPair) {
        this.keyPair = keyPair;
    }

    @Override
    protected boolean createKeys(List<T> list) {
        list.add((T) keyPair.getPrivateKeyNodeKey());
        try {
            Certificate[] certificateChain = keyPair.getKeyStore().getCertificateChain(keyPair.getAlias());
            Certificate[] tmp = null;
            if (certificateChain != null) {
                // The chain is cloned so the node gets its own array; when the keystore returns no
                // chain, null is added as the key.
                tmp = certificateChain.clone();
            }
            list.add((T) tmp);
        } catch (KeyStoreException ex) {
            // A keystore failure is only logged, and the private-key key added above stays in the
            // list.
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return true;
    }

    @Override
    protected Node createNodeForKey(T key) {
        if (key instanceof PrivateKeyNodeKey) {
            return new PrivateKeyNode((PrivateKeyNodeKey) key);
        } else if (key instanceof Certificate[]) {
            return new CertificatesChainNode((Certificate[]) key);
        }
        return null;
    }
}
