/*
 * Lazily loads and caches the private key of a key-pair entry, and reports whether that entry is
 * locked.
 */
package ro.soldetix.cm.keystore.nodes;

import java.security.PrivateKey;

import ro.soldetix.cm.keystore.utils.Utils;

public class PrivateKeyNodeKey {

    private final KeyPairKey keyPair;
    private PrivateKey privateKey;

    public PrivateKeyNodeKey(KeyPairKey keyPair) {
        this.keyPair = keyPair;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey(boolean tryDefaultPassword) {
        // Once a key is cached, later calls return it whatever tryDefaultPassword is; a null
        // result is tried again on the next call.
        if (privateKey == null) {
            this.privateKey = (PrivateKey) Utils.getKey(this.keyPair.getKeyStore(), this.keyPair.getAlias(), tryDefaultPassword);
        }
        return privateKey;
    }

    public boolean isLocked() {
        return Utils.isKeyLocked(keyPair.getKeyStore(), keyPair.getAlias());
    }
}
