/*
 * Identifies a trusted certificate entry by its keystore and alias, and looks the certificate up
 * in that keystore on every call to getCertificate.
 */
package ro.soldetix.cm.keystore.nodes;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;

/**
 * The key of a trusted certificate entry.
 */
public class CertificateKey extends EntryKey {

    public CertificateKey(KeyStore keyStore, String alias) {
        super(keyStore, alias);
    }

    public Certificate getCertificate() throws KeyStoreException {
        return keyStore.getCertificate(alias);
    }
}
