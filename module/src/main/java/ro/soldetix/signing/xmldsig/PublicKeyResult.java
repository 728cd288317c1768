/*
 * Wraps a public key as the KeySelectorResult that XmlKeySelector returns; getKey returns that
 * key.
 */
package ro.soldetix.signing.xmldsig;

import java.security.Key;
import java.security.PublicKey;

import javax.xml.crypto.KeySelectorResult;

public class PublicKeyResult implements KeySelectorResult
{
    private PublicKey publicKey;

    PublicKeyResult(PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    @Override
    public Key getKey()
    {
        return publicKey;
    }
}
