package ro.soldetix.cm.keystore.nodes;

import java.security.KeyStore;

/**
 * The key for a key pair nodes
 */
public class KeyPairKey extends EntryKey
{
    private PrivateKeyNodeKey privateKeyNodeKey;

    /**
     * Constructs a new instance of an key pair key
     *
     * @param keyStore The key store
     * @param alias The alias
     */
    public KeyPairKey(KeyStore keyStore, String alias)
    {
        super(keyStore, alias);
        // super has already set the key store and alias, so the private key node key can be given
        // this.
        privateKeyNodeKey = new PrivateKeyNodeKey(KeyPairKey.this);
    }

    public PrivateKeyNodeKey getPrivateKeyNodeKey()
    {
      return privateKeyNodeKey;
    }
}
