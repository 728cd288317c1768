/*
 * Entry key for a secret-key alias: it lazily loads and caches the SecretKey and reports the
 * entry's lock state and algorithm.
 */
package ro.soldetix.cm.keystore.nodes;

import java.security.KeyStore;

import javax.crypto.SecretKey;

import org.openide.util.NbBundle;

import ro.soldetix.cm.keystore.utils.Utils;

public class SecretKeyNodeKey extends EntryKey {

    private SecretKey secretKey;

    public SecretKeyNodeKey(KeyStore keyStore, String alias) {
        super(keyStore, alias);
    }

    public void setSecretKey(SecretKey secretKey) {
        this.secretKey = secretKey;
    }

    public SecretKey getSecretKey(boolean tryDefaultPassword) {
        if (secretKey == null) {
            // The cast assumes the alias holds a secret key, which matches how the child factory
            // creates this key type.
            setSecretKey((SecretKey) Utils.getKey(this.keyStore, alias, tryDefaultPassword));
        }
        return secretKey;
    }

    public boolean isLocked() {
        return Utils.isKeyLocked(keyStore, alias);
    }

    @Override
    public String getKeyType() {
        // The key is loaded with tryDefaultPassword false; if that leaves no key, the bundle's
        // generic type text is returned in place of the algorithm name.
        getSecretKey(false);
        if (secretKey != null) {
            return secretKey.getAlgorithm();
        } else {
            return NbBundle.getMessage(SecretKeyNodeKey.class, "SecretKeyNodeKey.type");
        }
    }
}
