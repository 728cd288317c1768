/*
 * Produces the signature bytes that PDFBox embeds in a PDF, acting as its SignatureInterface. The
 * constructor loads the private key and certificate chain from a key store and takes the SubFilter
 * from the signature dictionary; for ADBE_X509_RSA_SHA1 it also writes the chain into the
 * dictionary's /Cert entry. sign then dispatches on that same SubFilter to emit either a raw RSA
 * signature in a DER OCTET STRING or CMS signed data, detached or over a SHA-1 hash of the
 * content.
 */
package ro.soldetix.pdf.signature;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.exceptions.SignatureException;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ro.soldetix.security.algorithm.error.SignatureOperationException;
import ro.soldetix.certrequest.IoUtils;

public class PdfSigner
  implements SignatureInterface
{
  private static final Logger logger = Logger.getLogger(PdfSigner.class.getName());
  /**
   * Shared provider passed to both CMS generate calls; the PKCS7_SHA1 branch builds its own
   * provider for the SHA1 digest.
   */
  public static final BouncyCastleProvider BC_PROVIDER = new BouncyCastleProvider();
  private PrivateKey privateKey;
  private Certificate[] certificateChain;
  /**
   * The constructor may replace this default from the signature dictionary, and sign dispatches on
   * the final value.
   */
  private COSBase subFilter = PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED;
  private DigestAlgorithm digestAlgorithm;
  
  public PdfSigner(PDSignature signature, KeyStore keyStore, char[] password, String keyAlias, DigestAlgorithm digestAlgorithm)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, SignatureOperationException
  {
    // With no alias given, the first alias the key store enumerates is used; an empty store throws
    // SignatureOperationException.
    Enumeration aliases = keyStore.aliases();
    if (keyAlias == null)
    {
      String firstAlias = null;
      for (; aliases.hasMoreElements(); aliases.hasMoreElements())
      {
        firstAlias = (String)aliases.nextElement();
        break;
      }
      if (firstAlias == null) {
        throw new SignatureOperationException("Could not find Key");
      }
      keyAlias = firstAlias;
    }
    // The password unlocks the key entry; a wrong one makes getKey throw
    // UnrecoverableKeyException.
    this.privateKey = ((PrivateKey)keyStore.getKey(keyAlias, password));
    this.certificateChain = keyStore.getCertificateChain(keyAlias);
    
    // The SubFilter read from the signature dictionary, when present, replaces the field's default value.
    COSBase dictionarySubFilter = signature.getDictionary().getItem(COSName.SUBFILTER);
    if (dictionarySubFilter != null) {
      this.subFilter = dictionarySubFilter;
    }
    this.digestAlgorithm = digestAlgorithm;
    // sign's raw RSA output for this SubFilter holds no certificates, so the chain goes into /Cert
    // here; the CMS SubFilters embed it through addCertificates instead.
    if (PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.equals(this.subFilter))
    {
      COSDictionary dictionary = signature.getDictionary();
      try
      {
        logger.log(Level.INFO, "Number of certificates: " + this.certificateChain.length);
        // A single certificate is stored as one string, a longer chain as an array of strings,
        // each holding the DER encoding from getEncoded.
        if (this.certificateChain.length == 1)
        {
          COSString theCertificateString = new COSString(this.certificateChain[0].getEncoded());
          
          dictionary.setItem(COSName.getPDFName("Cert"), theCertificateString);
        }
        else if (this.certificateChain.length > 1)
        {
          COSArray theCertificateArray = new COSArray();
          for (int i = 0; i < this.certificateChain.length; i++)
          {
            COSString theCertificateString = new COSString(this.certificateChain[i].getEncoded());
            theCertificateArray.add(theCertificateString);
          }
          dictionary.setItem(COSName.getPDFName("Cert"), theCertificateArray);
        }
        else if (this.certificateChain.length < 1) {}
        logger.log(Level.INFO, "Added certificate chain in /Cert");
      }
      catch (CertificateEncodingException ex)
      {
        // An encoding failure is only logged: /Cert is left unset by this call and construction
        // still succeeds.
        logger.log(Level.INFO, ex.getMessage(), ex);
      }
    }
  }
  
  public byte[] sign(InputStream content)
    throws SignatureException, IOException
  {
    if (content == null) {
      throw new SignatureException("No content to sign.");
    }
    logger.log(Level.FINE, "Signature Type: " + this.subFilter);
    try
    {
      CMSSignedData signedData = null;
      if (PDSignature.SUBFILTER_ADBE_X509_RSA_SHA1.equals(this.subFilter))
      {
        // The content is streamed in 1024-byte chunks into an RSA digest signer whose hash
        // createDigestSigner picks from digestAlgorithm; the resulting PKCS#1 signature is wrapped
        // in a DER OCTET STRING.
        RSADigestSigner signer = createDigestSigner();
        
        byte[] buf = new byte[1024];
        
        int n = -1;
        if ((this.privateKey instanceof RSAPrivateKey))
        {
          RSAPrivateKey key = (RSAPrivateKey)this.privateKey;
          
          // The key parameters are built from modulus and private exponent only, so CRT values are
          // not used.
          signer.init(true, new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent()));
          while ((n = content.read(buf)) != -1) {
            signer.update(buf, 0, n);
          }
          byte[] hash = signer.generateSignature();
          
          DEROctetString octetString = new DEROctetString(hash);
          return octetString.getDEREncoded();
        }
        logger.log(Level.INFO, "Only RSA is supported for ADBE_X509_RSA_SHA1");
        // This exception is itself caught by the Throwable handler below and rethrown with the
        // "Problem while preparing signature: " prefix.
        throw new SignatureException("Only RSA is supported for ADBE_X509_RSA_SHA1");
      }
      CMSProcessable msg = null;
      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
      // For any other SubFilter the first chain certificate is the signer certificate and must be
      // an X509Certificate; a ClassCastException here ends up as a SignatureException through the
      // Throwable handler.
      List certList = Arrays.asList(this.certificateChain);
      JcaCertStore certStore = new JcaCertStore(certList);
      gen.addSigner(this.privateKey, (X509Certificate)certList.get(0), this.digestAlgorithm.getDigestName());
      gen.addCertificates(certStore);
      if (PDSignature.SUBFILTER_ADBE_PKCS7_SHA1.equals(this.subFilter))
      {
        MessageDigest sh = null;
        // The content is reduced to its SHA-1 hash, which becomes the encapsulated content (third
        // generate argument true), so the CMS signature covers the 20-byte hash rather than the
        // document bytes.
        sh = MessageDigest.getInstance("SHA1", new BouncyCastleProvider());
        
        byte[] buf = new byte[1024];
        
        int n = -1;
        while ((n = content.read(buf)) != -1) {
          sh.update(buf, 0, n);
        }
        byte[] hash = sh.digest();
        logger.log(Level.FINE, "The Digest bytes were calculated.");
        msg = new CMSProcessableByteArray(hash);
        signedData = gen.generate(CMSObjectIdentifiers.data.getId(), msg, true, BC_PROVIDER, true);
      }
      else if (PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.equals(this.subFilter))
      {
        // The whole content is read into memory and signed detached (third argument false), so the
        // CMS structure holds the signature but not the document bytes.
        msg = new CMSProcessableByteArray(IoUtils.getBytes(content));
        signedData = gen.generate(CMSObjectIdentifiers.data.getId(), msg, false, BC_PROVIDER, true);
      }
      // Reached for a SubFilter matching none of the three branches; PDFBox then gets null instead
      // of signature bytes.
      if (signedData == null) {
        return null;
      }
      return signedData.getEncoded();
    }
    catch (CMSException e)
    {
      throw new SignatureException("Problem while preparing signature: " + e.getMessage());
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new SignatureException(4, e);
    }
    catch (CertificateEncodingException e)
    {
      throw new SignatureException("Problem while preparing signature: " + e.getMessage());
    }
    catch (DataLengthException e)
    {
      throw new SignatureException("Problem while preparing signature: " + e.getMessage());
    }
    catch (CryptoException e)
    {
      throw new SignatureException("Problem while preparing signature: " + e.getMessage());
    }
    catch (Throwable e)
    {
      // Catches everything else, including runtime exceptions and the SignatureException thrown
      // above, keeping only the message and not the exception as cause.
      throw new SignatureException("Problem while preparing signature: " + e.getMessage());
    }
  }
  
  private RSADigestSigner createDigestSigner()
  {
    // SHA1 and any constant without its own case fall to the default SHA-1 digest; a null
    // digestAlgorithm makes the switch throw NullPointerException.
    switch (this.digestAlgorithm)
    {
    case SHA256: 
      return new RSADigestSigner(new SHA256Digest());
    case SHA384: 
      return new RSADigestSigner(new SHA384Digest());
    case SHA512: 
      return new RSADigestSigner(new SHA512Digest());
    case RIPEMD160: 
      return new RSADigestSigner(new RIPEMD160Digest());
    default:
      return new RSADigestSigner(new SHA1Digest());
    }
  }
}
