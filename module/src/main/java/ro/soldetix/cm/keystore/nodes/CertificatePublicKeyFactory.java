/*
 * Supplies one child node under a certificate: the certificate's public key, wrapped in a
 * PublicKeyNode.
 */
package ro.soldetix.cm.keystore.nodes;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

class CertificatePublicKeyFactory extends ChildFactory<PublicKey> {
    private final Certificate certificate;

    CertificatePublicKeyFactory(Certificate certificate) {
        this.certificate = certificate;
    }

    @Override
    protected boolean createKeys(List<PublicKey> list) {
        // Each certificate yields exactly one key, and returning true tells ChildFactory the list
        // is complete.
        list.add(certificate.getPublicKey());
        return true;
    }

    @Override
    protected Node createNodeForKey(PublicKey publicKey) {
        return new PublicKeyNode(publicKey);
    }
}
