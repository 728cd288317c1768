/*
 * Picks the public key that validates an XML signature from its KeyInfo and remembers the X509
 * certificate carrying that key. select rejects a missing KeyInfo, a non-verify purpose or a
 * non-validation context, then scans the KeyInfo items in order and checks that the key fits the
 * signature algorithm before wrapping it in a PublicKeyResult. The certificate is kept in a field
 * that each select call resets, so getCertificate reflects only the latest call on this instance.
 */
package ro.soldetix.signing.xmldsig;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * A key selector implementation for the key within the XML signature.
 */ 
public class XmlKeySelector extends KeySelector
{
    /**
     * Set by select; null when no certificate in the KeyInfo carries the chosen key.
     */
    private X509Certificate certificate = null;

    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod algoMethod, 
                                    XMLCryptoContext context) throws KeySelectorException
    {
        // the KeyInfo object is required
        if (keyInfo == null)
            throw new KeySelectorException("No key information found in the signature.");

        // The Key Selector needs to be used only to check a signature, not to make it.
        if (purpose != Purpose.VERIFY)
            throw new KeySelectorException("The public key is for validation only in XML signature.");

        // The context must be for validation
        if (!(context instanceof XMLValidateContext))
            throw new KeySelectorException("The context must be for validation.");

        // first get the public key from the KeyInfo
        PublicKey publicKey = null;
        // Cleared first so a certificate from an earlier call never carries into this one.
        certificate = null;
        List<XMLStructure> keyList = keyInfo.getContent();
        for (XMLStructure keyStructure : keyList)
        {
            if (keyStructure instanceof KeyValue)
            {
                KeyValue keyValue = (KeyValue)keyStructure;
                try
                {
                    // A later KeyValue replaces any key found before it; one whose key can't be
                    // read is skipped and leaves the key unchanged.
                    publicKey = keyValue.getPublicKey();
                }
                catch(KeyException ke)
                {
                    // continue
                }
            }
            else if (keyStructure instanceof X509Data)
            {
                X509Data x509Data = (X509Data)keyStructure;
                List<?> objectList = x509Data.getContent();
                for (Object object : objectList)
                {
                    if (object instanceof X509Certificate)
                    {
                        X509Certificate cert = (X509Certificate)object;
                        // Without an earlier key, the first certificate supplies it, and each
                        // later certificate with an equal key replaces the remembered one.
                        if (publicKey == null)
                            publicKey = cert.getPublicKey();
                        if (publicKey.equals(cert.getPublicKey()))
                            certificate = cert;
                    }
                }
            }
        }

        // Items after the certificate can change the key: for an X509Data with certificate A
        // followed by a KeyValue holding key B, the key ends as B and certificate A is dropped.
        if (certificate != null && !certificate.getPublicKey().equals(publicKey))
            certificate = null;

        if (publicKey != null)
        {
            // Make sure the algorithm is compatible with the key.
            if (!algorithmMatchesKey(algoMethod.getAlgorithm(), publicKey.getAlgorithm()))
                throw new KeySelectorException("Signature Algorithm in not compatible with key algorithm.");
            
            return new PublicKeyResult(publicKey);
        }
        else
        {
            throw new KeySelectorException("No KeyValue element found in KeyInfo.");
        }
    }

    /**
     * Only DSA and RSA keys can match, so any other key type makes select fail; a URI matches
     * through the SHA-1 constant or a "#dsa-" or "#rsa-" fragment, so a URI ending in
     * "#rsa-sha256" fits an RSA key.
     */
    private boolean algorithmMatchesKey(String xmlDsigAlgorithm, String publicKeyAlgorithm)
    {
        String algorithm = xmlDsigAlgorithm.toLowerCase(Locale.ROOT);
        return ((publicKeyAlgorithm.equalsIgnoreCase("DSA") && 
                 (xmlDsigAlgorithm.equalsIgnoreCase(SignatureMethod.DSA_SHA1) || algorithm.contains("#dsa-"))) ||
                (publicKeyAlgorithm.equalsIgnoreCase("RSA") && 
                 (xmlDsigAlgorithm.equalsIgnoreCase(SignatureMethod.RSA_SHA1) || algorithm.contains("#rsa-"))));
    }

    /**
     *  Returns the certificate retrieved from the X509Data KeyInfo elements whose key was selected.
     * @return a valid X509Certificate object or <code>null</code>.
     */
    public X509Certificate getCertificate()
    {
        return certificate;
    }
}
