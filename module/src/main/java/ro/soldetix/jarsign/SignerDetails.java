/*
 * Holds a Bouncy Castle SignerInformation together with the certificates given with it; both
 * getters return the stored references, and getCertificateArray needs a non-null certificate
 * collection.
 */
package ro.soldetix.jarsign;

import java.security.cert.Certificate;
import java.util.Collection;

import org.bouncycastle.cms.SignerInformation;

/**
 * This is a simple class that stores informations about a signer and its certificates.
 */
public class SignerDetails
{
    
    private SignerInformation signerInformation;
    private Collection<? extends Certificate> certificates;

    public SignerDetails(SignerInformation signerInformation, 
                         Collection<? extends Certificate> certificates)
    {
        this.signerInformation = signerInformation;
        this.certificates = certificates;
    }

    public SignerInformation getSignerInformation()
    {
        return signerInformation;
    }
    
    public Collection<? extends Certificate> getCertificates()
    {
        return certificates;
    }
    
    /**
     * Builds a new array sized to the collection, so changing the array leaves the stored
     * collection untouched.
     */
    public Certificate[] getCertificateArray()
    {
        return certificates.toArray(new Certificate[certificates.size()]);
    }

}
