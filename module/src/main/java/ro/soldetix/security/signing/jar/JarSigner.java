/*
 * Signs jar files and checks existing jar signatures, through static methods only. verify opens
 * the jar with verification on and lets verifyEntries run JarVerifier and flag entries missing
 * from the manifest or unsigned. It then checks each signer certificate's usage extensions,
 * validity period and, when a trust store is given, its presence there, collecting all of it as
 * issues on one SignatureVerificationResult. signJar builds a manifest of entry digests through
 * buildManifest and findManifestStream, adds it to a signature file, and hands both with a CMS
 * signer to JarSignerO, returning the output path when its sign call succeeds.
 */
package ro.soldetix.security.signing.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.bouncycastle.cms.CMSException;

import ro.soldetix.crypto.certificates.CertificateUtils;
import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.certs.DistinguishedNames;
import ro.soldetix.csr.JarVerificationIssue;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.signing.error.InvalidEntryException;
import ro.soldetix.signing.error.JarCreationException;
import ro.soldetix.signing.error.JarSigningException;
import ro.soldetix.signing.error.ManifestUpdateException;
import ro.soldetix.signing.error.SignatureBlockException;
import ro.soldetix.signing.error.SignatureFileException;
import ro.soldetix.certrequest.IoUtils;
import ro.soldetix.certs.AlgorithmSpec;
import ro.soldetix.jarsign.CmsSigner;
import ro.soldetix.jarsign.DigestAlgorithm;
import ro.soldetix.jarsign.JarManifest;
import ro.soldetix.jarsign.JarVerifier;
import ro.soldetix.jarsign.SignatureFile;

public class JarSigner
{
  public static final String resourceBundleName;
  public static final ResourceBundle resourceBundle;
  public static final String META_INF_DIR = "META-INF/";
  public static final String MANIFEST_FILE_NAME = "MANIFEST.MF";
  /**
   * Issue name for a certificate that is not X.509 or whose subject has no CN value.
   */
  private static final String unparsableCertificateName = "<UNPARSABLE_CERTIFICATE_NAME>";
  
  static
  {
    resourceBundleName = JarSigner.class.getPackage().getName() + "/jar_signer_resources";
    // Loaded during class initialization; a missing bundle makes getBundle throw
    // MissingResourceException and the class unusable.
    resourceBundle = ResourceBundle.getBundle(resourceBundleName);
  }
  
  protected JarSigner() {}
  
  public static SignatureVerificationResult verify(File jarFile, KeyStore trustedStore)
    throws KeyStoreException, IOException, MissingParameterException, CertStoreException, NoSuchAlgorithmException, NoSuchProviderException, CMSException, CertificateEncodingException
  {
    if (jarFile == null) {
      throw new MissingParameterException("jarName parameter required.");
    }
    SignatureVerificationResult result = null;
    
    JarFile inputJar = null;
    try
    {
      // Opening with verification on makes reading an entry check it against the jar's signature
      // files and exposes its signer certificates afterwards.
      inputJar = new JarFile(jarFile, true);
      
      result = verifyEntries(inputJar);
      // When verifyEntries already failed, no certificate checks run and the issues gathered so
      // far are returned.
      if (!result.getStatus().isVerified()) {
        return result;
      }
      // Each certificate yields at most one bad-usage issue, however many of the three usage
      // checks fail, plus separate issues for type, validity period and trust store.
      for (Iterator certificateIterator = result.getCertificates().iterator(); certificateIterator.hasNext();)
      {
        Certificate certificate = (Certificate)certificateIterator.next();
        
        boolean invalidKeyUsage = false;
        boolean invalidExtKeyUsage = false;
        boolean invalidNetscapeUsage = false;
        boolean certificateTypeSupported = true;
        
        String certificateName = "<UNPARSABLE_CERTIFICATE_NAME>";
        X509Certificate x509Certificate;
        if ((certificate instanceof X509Certificate))
        {
          x509Certificate = (X509Certificate)certificate;
          
          // The first CN value of the subject names the certificate in its issues; with no CN the
          // placeholder stays.
          Map certificateAttributes = DistinguishedNames.subjectComponents(x509Certificate);
          List commonNames = (List)certificateAttributes.get("CN");
          
          certificateName = "<UNPARSABLE_CERTIFICATE_NAME>";
          if ((commonNames != null) && (commonNames.size() > 0)) {
            certificateName = (String)commonNames.get(0);
          }
          if (JarVerifier.hasExtension(x509Certificate, "2.5.29.15")) {
            invalidKeyUsage = !JarVerifier.hasDigitalSignatureUsage(x509Certificate);
          }
          if (JarVerifier.hasExtension(x509Certificate, "2.5.29.37")) {
            invalidExtKeyUsage = !JarVerifier.hasCodeSigningExtKeyUsage(x509Certificate);
          }
          if (JarVerifier.hasExtension(x509Certificate, "2.16.840.1.113730.1.1")) {
            invalidNetscapeUsage = !JarVerifier.hasNetscapeCodeSigning(x509Certificate);
          }
          boolean invalidUsage = (invalidKeyUsage) || (invalidExtKeyUsage) || (invalidNetscapeUsage);
          if (invalidUsage) {
            result.addIssue(certificateName, JarVerificationIssue.IssueType.CERTIFICATE_BAD_USAGE);
          }
        }
        else
        {
          result.addIssue(certificateName, JarVerificationIssue.IssueType.CERTIFICATE_NOT_SUPPORTED);
          
          certificateTypeSupported = false;
        }
        try
        {
          // The period check runs for every certificate, including one already reported as not
          // supported.
          if (!CertificateUtils.isCurrentlyValid(certificate)) {
            result.addIssue(certificateName, JarVerificationIssue.IssueType.CERTIFICATE_PERIOD_INVALID);
          }
        }
        catch (InvalidCertificateException ex)
        {
          // avoid reporting the same issue twice for a non-X.509 certificate
          if (certificateTypeSupported) {
            result.addIssue(certificateName, JarVerificationIssue.IssueType.CERTIFICATE_NOT_SUPPORTED);
          }
        }
        // Without a trust store the check is skipped, so a null store never adds
        // CERTIFICATE_NOT_IN_KEYSTORE.
        if ((trustedStore != null) && 
          (!JarVerifier.isCertificateInStore(certificate, trustedStore, null))) {
          result.addIssue(certificateName, JarVerificationIssue.IssueType.CERTIFICATE_NOT_IN_KEYSTORE);
        }
      }
      // move the bad usage issue in front of the first unsigned entry issue
      List issueList = result.getIssues();
      // The certificate loop runs after verifyEntries, so a bad-usage issue lands after any
      // unsigned-entry issue it added; only the first of each counts. Example: issues [NOT_SIGNED
      // a, NOT_IN_MANIFEST b, BAD_USAGE c] give indices 0 and 2, and remove(2) then add(0, ...)
      // yields [BAD_USAGE c, NOT_SIGNED a, NOT_IN_MANIFEST b].
      int signatureIssueId = JarVerifier.indexOfSignerInfo(issueList, JarVerificationIssue.IssueType.JAR_ENTRY_NOT_SIGNED);
      if (signatureIssueId > -1)
      {
        int usageIssueId = JarVerifier.indexOfSignerInfo(issueList, JarVerificationIssue.IssueType.CERTIFICATE_BAD_USAGE);
        if ((usageIssueId > -1) && (usageIssueId > signatureIssueId)) {
          issueList.add(signatureIssueId, issueList.remove(usageIssueId));
        }
      }
      return result;
    }
    finally
    {
      try
      {
        // The jar is closed on every exit, including the early return and exceptions; a failing
        // close is ignored so it cannot hide the result or the original exception.
        if (inputJar != null) {
          inputJar.close();
        }
      }
      catch (IOException ignored) {}
    }
  }
  
  private static SignatureVerificationResult verifyEntries(JarFile inputJar)
    throws IOException, CertStoreException, NoSuchAlgorithmException, NoSuchProviderException, MissingParameterException, CMSException
  {
    if (inputJar == null) {
      throw new MissingParameterException("jarFile parameter required.");
    }
    // JarVerifier's own check runs first; the entry scan runs only when it reports a verified
    // status.
    SignatureVerificationResult result = JarVerifier.verify(inputJar);
    if (!result.getStatus().isVerified()) {
      return result;
    }
    Manifest manifest = inputJar.getManifest();
    
    Enumeration enumerator = inputJar.entries();
    while (enumerator.hasMoreElements())
    {
      JarEntry entry = (JarEntry)enumerator.nextElement();
      // The first unreadable entry marks the whole result NOT_VERIFIED, appends the bundle's entry
      // digest error text and ends the scan, so later entries get no manifest or signature issues.
      if (!JarVerifier.isEntryReadable(inputJar, entry))
      {
        result.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
        
        String errorMessage = IoUtils.getBundleStringOrEmpty("validationResult.entryDigestError", resourceBundle);
        result.appendReport(errorMessage, true);
        break;
      }
      String entryName = entry.getName();
      // Directories and entries under META-INF/ are skipped, as the manifest and signature files
      // are not themselves listed or signed; the prefix test is case-sensitive.
      if ((!entry.isDirectory()) && ((entryName == null) || (!entryName.startsWith("META-INF/"))))
      {
        if (!JarManifest.hasSection(manifest, entryName)) {
          result.addIssue(entryName, JarVerificationIssue.IssueType.JAR_ENTRY_NOT_IN_MANIFEST);
        }
        // JarEntry.getCertificates returns non-null only after the entry's data has been read to
        // the end, so this test relies on the entry having been read before it.
        if (entry.getCertificates() == null) {
          result.addIssue(entryName, JarVerificationIssue.IssueType.JAR_ENTRY_NOT_SIGNED);
        }
      }
    }
    return result;
  }
  
  public static String signJar(File inputJarFile, String outputJarFileName, PrivateKey privateKey, Certificate[] certChain, String signatureFileName, DigestAlgorithm digestAlgorithm, AlgorithmSpec signatureAlgorithm, boolean saveSections)
    throws MissingParameterException, IOException, SecurityException, JarSigningException, ManifestUpdateException
  {
    // These checks run before the try, so a missing argument reaches the caller as
    // MissingParameterException, while one raised during signing becomes a JarSigningException.
    if (inputJarFile == null) {
      throw new MissingParameterException("inputJarFile parameter required.");
    }
    if (privateKey == null) {
      throw new MissingParameterException("privateKey parameter required.");
    }
    if ((certChain == null) || (certChain.length == 0)) {
      throw new MissingParameterException("certChain parameter required.");
    }
    if ((signatureFileName == null) || (signatureFileName.length() == 0)) {
      throw new MissingParameterException("signatureFileName parameter required.");
    }
    if (digestAlgorithm == null) {
      throw new MissingParameterException("digestAlgorithm parameter required.");
    }
    if (signatureAlgorithm == null) {
      throw new MissingParameterException("signatureAlgorithm parameter required.");
    }
    String tempName = null;
    try
    {
      JarFile inputJar = new JarFile(inputJarFile, false);
      
      JarManifest manifest = buildManifest(inputJar, digestAlgorithm);
      
      String outputFileName = outputJarFileName;
      // The comparison is against the path the jar was opened with, ignoring case; a relative and
      // an absolute spelling of the same file do not match and the name stays as given.
      if ((outputFileName != null) && (outputFileName.equalsIgnoreCase(inputJar.getName()))) {
        outputFileName = null;
      }
      ro.soldetix.jarsign.JarSignerO signer = new ro.soldetix.jarsign.JarSignerO(inputJar, outputFileName, manifest);
      
      SignatureFile signatureFile = SignatureFile.create(digestAlgorithm);
      signatureFile.addManifest(manifest, saveSections);
      
      CmsSigner cmsSigner = new CmsSigner(privateKey, certChain, signatureAlgorithm);
      signer.setSignatureParams(signatureFile, cmsSigner, signatureFileName);
      // A false result from sign leaves the returned path null, so callers get null rather than an
      // exception.
      if (signer.sign()) {
        tempName = signer.getOutputFile().getAbsolutePath();
      }
    }
    catch (MissingParameterException ex)
    {
      // Each handler passes the caught exception's cause, not the exception itself, as the new
      // cause, so its type and stack trace are dropped and only its message is kept.
      throw new JarSigningException("The jar could not be signed. Details: " + ex.getMessage(), ex.getCause());
    }
    catch (JarCreationException ex)
    {
      throw new JarSigningException("There was an error while creating the jar file. Details: " + ex.getMessage(), ex.getCause());
    }
    catch (SignatureFileException ex)
    {
      throw new JarSigningException("There was an error while creating the signature files. Details: " + ex.getMessage(), ex.getCause());
    }
    catch (InvalidEntryException ex)
    {
      throw new JarSigningException("There was an error while creating the signature files. Details: " + ex.getMessage(), ex.getCause());
    }
    catch (SignatureBlockException ex)
    {
      throw new JarSigningException("There was an error while creating the signature block file. Details: " + ex.getMessage(), ex.getCause());
    }
    return tempName;
  }
  
  private static JarManifest buildManifest(JarFile inputFile, DigestAlgorithm digestAlgorithm)
    throws IOException, JarSigningException, ManifestUpdateException
  {
    // Returns null for a null jar or algorithm; signJar never passes either, having checked the
    // algorithm and opened the jar.
    if (inputFile == null) {
      return null;
    }
    if (digestAlgorithm == null) {
      return null;
    }
    InputStream manifestStream = null;
    JarManifest manifest = null;
    
    Manifest baseManifest = inputFile.getManifest();
    try
    {
      // A jar with no manifest gets a fresh one from JarManifest.create; otherwise the parsed
      // Manifest is passed together with a stream over the raw manifest entry.
      if (baseManifest == null)
      {
        manifest = JarManifest.create();
      }
      else
      {
        manifestStream = null;
        try
        {
          manifestStream = findManifestStream(inputFile);
          manifest = new JarManifest(baseManifest, manifestStream);
        }
        finally
        {
          // The stream is closed only after the JarManifest constructor has used it, and a close
          // failure is ignored.
          if (manifestStream != null) {
            try
            {
              manifestStream.close();
            }
            catch (IOException ignored) {}
          }
        }
      }
    }
    catch (MissingParameterException ex)
    {
      throw new JarSigningException("An unexpected error occured while loading the manifest file from jar. Details: " + ex.getMessage(), ex.getCause());
    }
    if (manifest != null)
    {
      try
      {
        manifest.digestEntries(inputFile, digestAlgorithm);
      }
      catch (NoSuchAlgorithmException ex)
      {
        throw new JarSigningException("There was an algorithm error while updating the manifest file. Details: " + ex.getMessage(), ex.getCause());
      }
      catch (SignatureFileException ex)
      {
        throw new JarSigningException("There was an invalid attribute error while updating the manifest file. Details: " + ex.getMessage(), ex.getCause());
      }
      catch (InvalidEntryException ex)
      {
        throw new JarSigningException("There was an invalid entry error while updating the manifest file. Details: " + ex.getMessage(), ex.getCause());
      }
    }
    return manifest;
  }
  
  private static InputStream findManifestStream(JarFile jarFile)
    throws IOException
  {
    InputStream manifestStream = null;
    
    // Scans entries in order and returns a stream for the first whose name equals
    // META-INF/MANIFEST.MF ignoring case, or null when none does; the caller closes it.
    Enumeration enumerator = jarFile.entries();
    while (enumerator.hasMoreElements())
    {
      JarEntry entry = (JarEntry)enumerator.nextElement();
      if (entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF"))
      {
        manifestStream = jarFile.getInputStream(entry);
        break;
      }
    }
    return manifestStream;
  }
  
  public static ResourceBundle getResourceBundle()
  {
    return resourceBundle;
  }
  
  public static void main(String[] args) {}
}
