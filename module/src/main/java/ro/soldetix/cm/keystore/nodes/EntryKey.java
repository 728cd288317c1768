package ro.soldetix.cm.keystore.nodes;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.keys.PublicKeys;
import ro.soldetix.cm.options.CertificatesOptionsPanel;

/**
 * The key for a generic entry nodes
 */
 public abstract class EntryKey
{
    private static final Logger logger = Logger.getLogger(EntryKey.class.getName());

    /* Certificate is valid */
    public static final byte VALIDITY_VALID = 1;
    /* Certificate is expired */
    public static final byte VALIDITY_EXPIRED = -1;
    /* Certificate is about to expire */
    public static final byte VALIDITY_ABOUT_TO_EXPIRE = 0;
    /* Validity unknown*/
    static final byte VALIDITY_UNKNOWN = 2;

    protected final KeyStore keyStore;
    protected final String alias;

    /**
     * Constructs a new instance of a generic entry key
     *
     * @param keyStore The key store
     * @param alias The alias
     */
    public EntryKey(KeyStore keyStore, String alias)
    {
        this.keyStore = keyStore;
        this.alias = alias;
    }

    /**
     * Returns the key store
     *
     * @return The key store
     */
    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    /**
     * Returns the alias
     *
     * @return The alias
     */
    public String getAlias()
    {
        return alias;
    }

    /**
     * Returns the creation date
     *
     * @return String The date
     */
    public String getCreationDate()
    {
        String date = null;
        try
        {
            Date creationDate = keyStore.getCreationDate(alias);
            // The pattern gives local date and time followed by a numeric zone offset such as
            // +0200.
            date = ro.soldetix.certs.CertificateUtils.formatDate(creationDate, "yyyy-MM-dd'T'HH:mm:ssZ");

        } catch (KeyStoreException ex)
        {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        // Any failure or missing date yields "" rather than null, so the property column never
        // receives null.
        return date != null ? date : "";
    }

    /**
     * Returns the expiration date
     *
     * @return String The date
     */
    public String getExpirationDate()
    {
        String date = null;
        try
        {
            // Uses the same pattern as the creation date so the two columns compare alike.
            // Failures are logged and give "".
            date = CertificateUtils.getNotAfterFormatted(keyStore.getCertificate(alias), "yyyy-MM-dd'T'HH:mm:ssZ");

        } catch (InvalidCertificateException ex)
        {
            logger.log(Level.INFO, ex.getMessage(), ex);
        } catch (KeyStoreException ex)
        {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }

        return date != null ? date : "";
    }

    /**
     * Return a string containing the key type
     *
     * @return String The key type
     */
    public String getKeyType()
    {
        String keyType = null;
        try
        {
          // Returns null when the alias has no certificate or the lookup fails, unlike the date
          // getters, which return "".
          Certificate certificate = keyStore.getCertificate(alias);
          if (certificate != null)
          {
            PublicKey publicKey = certificate.getPublicKey();
            keyType = publicKey.getAlgorithm();
            int keySize = PublicKeys.getKeySize(publicKey);
            // A size of -1 means the size is unknown, so only the algorithm name is shown, for
            // example "RSA" instead of "RSA 2048".
            if (keySize != -1)
            {
              keyType += " " + keySize;
            }
          }
        } catch (KeyStoreException ks)
        {
            logger.log(Level.INFO, ks.getMessage(), ks);
        }

        return keyType;
    }

    /**
     * Return a value reflecting the validity
     *
     * @return byte number that tells if certificate is valid, expired or about to expire
     */
    public byte getValidityStatus()
    {
        byte retValue = VALIDITY_UNKNOWN;
        try
        {
          Certificate certificate = keyStore.getCertificate(alias);
          if (certificate == null)
          {
            return retValue;
          }

          // The warning window is read from preferences on every call, so a change applies at the
          // next refresh. It defaults to 30 days when unset.
          int expiryDays = NbPreferences.forModule(CertificatesOptionsPanel.class).getInt(CertificatesOptionsPanel.PreferenceKey.EXPIRY.toString(), 30);

          // Expiry is checked first, so an expired certificate is never reported as about to
          // expire.
          if (!CertificateUtils.isCurrentlyValid(certificate))
          {
            retValue = VALIDITY_EXPIRED;
          } else if (CertificateUtils.isExpiringWithin(certificate, expiryDays))
          {
            retValue = VALIDITY_ABOUT_TO_EXPIRE;
          } else
          {
            retValue = VALIDITY_VALID;
          }
        }catch (InvalidCertificateException cve)
        {
          logger.log(Level.INFO, cve.getMessage(), cve);
        }catch (KeyStoreException ks)
        {
            logger.log(Level.INFO, ks.getMessage(), ks);
        }
        return retValue;
    }

  /**
   * Return a string with the validity message
   *
   * @return validity message String
   */
  public String getValidityStatusString()
  {
    String retValue = "";
    byte validity = getValidityStatus();
    // VALIDITY_UNKNOWN has no case and yields "".
    switch (validity)
    {
      case VALIDITY_EXPIRED:
        retValue = NbBundle.getMessage(EntryKey.class, "EntryKey.validity.validityExpired.HTMLDescription");
        break;
      case VALIDITY_ABOUT_TO_EXPIRE:
        retValue = NbBundle.getMessage(EntryKey.class, "EntryKey.validity.validityAboutToExpire.HTMLDescription");
        break;
      case VALIDITY_VALID:
        retValue = NbBundle.getMessage(EntryKey.class, "EntryKey.validity.validityValid.HTMLDescription");
        break;
    }
    return retValue;
  }

  /**
   * Return a string about validity
   *
   * @return message
   */
  public String getValidityStatusHTMLString()
  {
    String retValue = "";
    byte validity = getValidityStatus();
    switch (validity)
    {
      case VALIDITY_EXPIRED:
        retValue = NbBundle.getMessage(EntryKey.class, "EntryKey.validity.validityExpired.Description");
        break;
      case VALIDITY_ABOUT_TO_EXPIRE:
        retValue = NbBundle.getMessage(EntryKey.class, "EntryKey.validity.validityAboutToExpire.Description");
        break;
      case VALIDITY_VALID:
        retValue = NbBundle.getMessage(EntryKey.class, "EntryKey.validity.validityValid.Description");
        break;
    }
    return retValue;
  }

}
