/*
 * Verifies the digital signatures embedded in a PDF file and builds a report holding both
 * log-style text and one structured child per signature. verifyDocument loads the document, backed
 * by a temporary scratch file when one can be created and in memory otherwise. It walks the
 * AcroForm fields of type Sig and reads each signature's signed byte ranges and /Contents bytes.
 * By SubFilter it hands them to verifyRsaSha1Signature or verifyPkcs7Signature, each returning a
 * SignatureVerificationResult. A valid flag shared across all signatures, together with counts of
 * all and of handled signatures, decides the document's overall status. The static block registers
 * the BouncyCastle provider, which the PKCS#7 path later looks up by the name "BC".
 */
package ro.soldetix.pdf.signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.exceptions.InvalidPasswordException;
import org.apache.pdfbox.io.RandomAccess;
import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.teletrust.TeleTrusTObjectIdentifiers;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

import ro.soldetix.security.ProductConstants;
import ro.soldetix.csr.SignatureVerificationResult;
import ro.soldetix.certrequest.IoUtils;

/**
 * This class is used to verify the digital signature of PDF documents.
 **/

public class PdfSignatureVerifier
{

  /** Class logger */
  private static final Logger logger = Logger.getLogger(PdfSignatureVerifier.class.getName());

  /** the bundle base path which is used to load the correct resources */
  public static final String bundleBasePath = PdfSignatureVerifier.class.getPackage().getName() + "/pdf_verify_signature_resources";
  
  /**
   * Stores the bundle from where will be taken the localized resources.
   */
  public static final ResourceBundle resources = ResourceBundle.getBundle(bundleBasePath);

  /**
   * Add the needed providers required for signature verification.
   */
  // The certificate extraction from the PKCS#7 structure and the creation of
  // the PKCS#7 signer verifiers are done with the help of the BouncyCastle
  // ("BC") provider.
  static
  {
    // Runs once, when the class is initialised, so the provider is registered before any
    // verification. Without it the "BC" lookups in verifyPkcs7Signature fail with
    // NoSuchProviderException, and every PKCS#7 signature ends as NOT_VERIFIED.
    Security.addProvider(new BouncyCastleProvider());
  }

  /**
   * This class is not intended to be instantiated.
   */
  private PdfSignatureVerifier()
  {
  }

  /**
   * This will verify the signatures of the PDF document given on the command
   * line.
   * 
   * @param args command line arguments: the password and the input file
   * 
   * @throws Exception when an unexpected exception occurs
   */
  public static void main(String[] args) throws Exception
  {
    // Exactly two arguments are required; any other count only logs the usage line. The report
    // returned by verifyDocument is not printed here, so a command-line run shows its progress
    // only through the logger.
    if (args.length != 2)
    {
      printUsage();
    }
    else
    {
      // The argument order is the reverse of the method's parameters: args[0] is the password and
      // args[1] is the file path.
      verifyDocument(new File(args[1]), args[0]);
    }
  }

  /**
   * This will verify the signatures of a PDF document.
   * 
   * @param pdfFile the PDF document to verify
   * @param password the document password; it is not used for the verification
   * 
   * @return the verification report
   * 
   * @throws IOException when the document cannot be read from the file (this
   *           is a FileNotFoundException when the file is not found).
   */
  public static XmlElement verifyDocument(File pdfFile, String password) throws IOException, CryptographyException, InvalidPasswordException
  {
    // A single flag for the whole document. It starts at 1 and is set to 0 by any handled
    // signature that fails or cannot be checked, and it is never reset. With two known signatures
    // where only the second fails, the document still ends as NOT_VERIFIED.
    int valid = 1;
    PDDocument document = null;
    RandomAccess input = null;
    // scratch is the temporary file and input the random-access view of it that PDFBox uses as
    // object storage. Both stay null when the file cannot be created, and the finally block relies
    // on that to decide what to clean up.
    File scratch = null;

    // Collects the text lines and the per-signature children. It reaches the caller only when no
    // exception escapes, because the IOExceptions rethrown below discard it.
    XmlElement signatureVerifyReport = new XmlElement();
    try
    {
      logger.log(Level.INFO, "Verifying the Signature for the document: " + pdfFile);
      signatureVerifyReport.appendLine("Verifying the Signature for the document: " + pdfFile);
      try
      {
        // The product id is used as prefix of the temporary file name.
        String generationId = IoUtils.getBundleStringOrEmpty("PRODUCT_ID", ProductConstants.bundle);
        // Failures here are not fatal. If any of the three caught exceptions occurs, input stays
        // null and the document is loaded entirely in memory below.
        try
        {
          // Create the temporary file which will be used for storing the PDF
          // document on temporary basis
          scratch = File.createTempFile(generationId, ".tmpPdf");
          // Registers removal at JVM exit as a fallback, in case the explicit delete in the
          // finally block does not succeed.
          scratch.deleteOnExit();
          input = new RandomAccessFile(scratch, "rw");
        }
        catch (IOException ioe)
        {
          // File.createTempFile throws IllegalArgumentException when the prefix is shorter than
          // three characters, and SecurityException under a security manager that denies file
          // creation. All three handlers only log and note the fallback.
          logger.log(Level.WARNING, "Temporary file for signing PDF could not be created. Create the document entirely in memory.");
          logger.log(Level.WARNING, ioe.getMessage(), ioe);
          signatureVerifyReport.appendLine("\n" + "Temporary file for signing PDF could not be created. Create the document entirely in memory.");
          signatureVerifyReport.appendLine("\n" + ioe.getMessage());
        }
        catch (SecurityException se)
        {
          logger.log(Level.WARNING, "Temporary file for signing PDF could not be created. Create the document entirely in memory.");
          logger.log(Level.WARNING, se.getMessage(), se);
          signatureVerifyReport.appendLine("\n" + "Temporary file for signing PDF could not be created. Create the document entirely in memory.");
          signatureVerifyReport.appendLine("\n" + se.getMessage());
        }
        catch (IllegalArgumentException iae)
        {
          logger.log(Level.WARNING, "Temporary file for signing PDF could not be created. Create the document entirely in memory.");
          logger.log(Level.WARNING, iae.getMessage(), iae);
          signatureVerifyReport.appendLine("\n" + "Temporary file for signing PDF could not be created. Create the document entirely in memory.");
          signatureVerifyReport.appendLine("\n" + iae.getMessage());
        }
        // Picks the loading mode. The file-backed variant is passed input, so PDFBox keeps its
        // parsed objects in the scratch file rather than on the heap.
        if (input != null)
        {
          document = PDDocument.load(pdfFile, input);
        }
        else
        {
          document = PDDocument.load(pdfFile);
        }
      }
      catch (IOException ioe)
      {
        logger.log(Level.WARNING, "Document could not be loaded [" + ioe.getMessage() + "].");
        signatureVerifyReport.appendLine("\n" + "Document could not be loaded [" + ioe.getMessage() + "].");
        // Rethrown after being recorded. Document stays null, so the finally block closes input
        // itself before deleting the scratch file.
        throw ioe;
      }

      // Signatures on an encrypted document are not examined, and the password parameter is never
      // used to decrypt it. The report is marked UNKNOWN and the counting and status logic below
      // is skipped.
      if (document.isEncrypted())
      {
        // The signature verification on an encrypted document is not possible.
        logger.log(Level.INFO, "Document is encrypted. The signature verification is not possible on an encrypted file.");
        signatureVerifyReport.appendLine("\n" + "Document is encrypted. The signature verification is not possible on an encrypted file.");
        signatureVerifyReport.setStatus(SignatureVerificationResult.SignatureStatus.UNKNOWN);
        signatureVerifyReport.setStatusDetail(IoUtils.getBundleStringOrEmpty("verifySignature.canceled", resources));
      }
      else
      {
        logger.log(Level.INFO, "Document is not encrypted.");
        signatureVerifyReport.appendLine("\n" + "Document is not encrypted.");
        logger.log(Level.INFO, "Document version: " + document.getDocument().getVersion());
        signatureVerifyReport.appendLine("\n" + "Document version: " + document.getDocument().getVersion());

        // signatureDictTotal counts Sig fields that carry a /V dictionary. knownSignatureDictTotal
        // counts only those whose SubFilter is one of the three handled below. Their difference is
        // reported as unverified signatures.
        int signatureDictTotal = 0;
        int knownSignatureDictTotal = 0;

        // The signature fields are looked up in the AcroForm of the document
        // catalog.

        COSDictionary rootDir = (COSDictionary) document.getDocument().getTrailer().getDictionaryObject(COSName.ROOT);
        // The trailer /Root is the document catalog. If /Root or /AcroForm is not a dictionary,
        // the cast throws ClassCastException, which is not caught and propagates to the caller
        // after cleanup.
        COSDictionary acroForm = (COSDictionary) rootDir.getDictionaryObject(COSName.ACRO_FORM);

        // Without an AcroForm both counters stay 0, so the status below becomes NOT_SIGNED and no
        // extra message is written for the missing form.
        if (acroForm != null)
        {
          COSArray arr = (COSArray) acroForm.getDictionaryObject(COSName.FIELDS);

          if (arr != null)
          {
            // Only the direct entries of /Fields are examined. Fields nested under another field's
            // /Kids are not visited by this loop.
            for (int i = 0; i < arr.size(); i++)
            {
              // getObject resolves indirect references. A null entry leaves ft empty, and a
              // non-dictionary entry makes the cast throw.
              COSDictionary signatureDict = (COSDictionary) arr.getObject(i);

              String ft = "";
              if (signatureDict != null)
              {
                // getNameAsString yields null when /FT is absent. The constant-first equals below
                // then treats the field as not a signature instead of throwing.
                ft = signatureDict.getNameAsString("FT");
              }
              if ("Sig".equals(ft))
              {
                // Replaces the field dictionary with its /V value dictionary. From here on, /Name,
                // /M, /Filter, /SubFilter and /Cert are all read from the signature value, not
                // from the field.
                signatureDict = (COSDictionary) signatureDict.getDictionaryObject(COSName.V);
                if (signatureDict != null)
                {
                  // Counted only once a /V dictionary exists. A signature field that was never
                  // signed falls to the else branch below and does not affect the totals.
                  signatureDictTotal++;

                  if (signatureDictTotal > 1)
                  {
                    logger.log(Level.FINE, "Another signature dictionary found.");
                    signatureVerifyReport.appendLine("\n" + "Another signature dictionary found.");
                  }
                  else
                  {
                    logger.log(Level.FINE, "Signature dictionary found.");
                    signatureVerifyReport.appendLine("\n" + "Signature dictionary found.");
                  }

                  logger.log(Level.FINE, "Name=" + signatureDict.getDictionaryObject(COSName.NAME));
                  // /M is written as the raw COS object, so a missing entry appears as null in the
                  // log and the report.
                  logger.log(Level.FINE, "Modified=" + signatureDict.getDictionaryObject(COSName.getPDFName("M")));
                  signatureVerifyReport.appendLine("\n" + "Name=" + signatureDict.getDictionaryObject(COSName.NAME));
                  signatureVerifyReport.appendLine("\n" + "Modified=" + signatureDict.getDictionaryObject(COSName.getPDFName("M")));

                  // --- if we have a signature dictionary let's analyse it.

                  PDSignature pdfSig = new PDSignature(signatureDict);
                  // Starts as UNKNOWN and stays UNKNOWN for a missing or unknown SubFilter, and
                  // when the SHA-1 digester cannot be created. Only a dispatched verifier replaces
                  // it.
                  SignatureVerificationResult sigResult = new SignatureVerificationResult(
                      SignatureVerificationResult.SignatureStatus.UNKNOWN);
                  // Collects localized messages explaining why a signature was not handled. It
                  // stays empty when one of the handled SubFilters is dispatched normally, and it
                  // is stored on the PdfSignatureInfo as given.
                  String signatureAlgorithmName = "";

                  logger.log(Level.INFO, "Signature Name: " + pdfSig.getName());
                  signatureVerifyReport.appendLine("\n" + "Signature Name: " + pdfSig.getName());

                  byte[] docContent = null;
                  byte[] signatureOCTString = null;

                  // extract the two contents from the PDF file image.
                  try
                  {
                    // Each read opens its own stream from the start of the file. getSignedContent
                    // concatenates the /ByteRange segments, and getContents returns the decoded
                    // /Contents bytes.
                    FileInputStream fisForSignedContent = new FileInputStream(pdfFile);
                    // For /ByteRange [0 100 300 50], the signed content is bytes 0 to 99 followed
                    // by bytes 300 to 349: 150 bytes that exclude the /Contents value between
                    // them.
                    docContent = pdfSig.getSignedContent(fisForSignedContent);
                    fisForSignedContent.close();
                    logger.log(Level.FINE, "The Length of Signed Content is: " + docContent.length);
                    signatureVerifyReport.appendLine("\n" + "The Length of Signed Content is: " + docContent.length);

                    FileInputStream fisForSignatureContents = new FileInputStream(pdfFile);
                    signatureOCTString = pdfSig.getContents(fisForSignatureContents);
                    fisForSignatureContents.close();
                    logger.log(Level.FINE, "Length of signature: " + signatureOCTString.length);
                    signatureVerifyReport.appendLine("\n" + "Length of Signature: " + signatureOCTString.length);
                  }
                  catch (FileNotFoundException fnfe)
                  {
                    logger.log(Level.SEVERE, "File could not be loaded [" + fnfe.getLocalizedMessage() + "].");
                    signatureVerifyReport.appendLine("\n" + "File could not be loaded [" + fnfe.getLocalizedMessage() + "].");
                    // FileNotFoundException is a subclass of IOException, so it is caught first to
                    // get its own SEVERE message. Either way the exception is rethrown and the
                    // whole verification stops after cleanup.
                    throw fnfe;
                  }
                  catch (IOException ioeForByteContent)
                  {
                    logger.log(Level.INFO,
                        "The Signed Content and the Signature could not be read. The document may be corrupted [" +
                            ioeForByteContent.getLocalizedMessage() + "]");
                    signatureVerifyReport
                        .appendLine("\n" + "The Signed Content and the Signature could not be read. The document may be corrupted [" +
                            ioeForByteContent.getLocalizedMessage() + "]");
                    throw ioeForByteContent;
                  }

                  // --- complete the content of the signature report.
                  COSName filter = (COSName) signatureDict.getDictionaryObject(COSName.getPDFName("Filter"));

                  // The dispatch below depends only on SubFilter; Filter is just reported. A
                  // non-name value in either entry makes the cast throw and propagates.
                  COSName subFilter = (COSName) signatureDict.getDictionaryObject(COSName.getPDFName("SubFilter"));

                  if (filter != null)
                  {
                    logger.log(Level.INFO, "Found filter named: " + filter.getName() + ".");
                    signatureVerifyReport.appendLine("\n" + "Found filter named: " + filter.getName() + ".");
                  }
                  else
                  {
                    logger.log(Level.INFO,
                        "The value of the filter is null. Validation process continues as we are interested in the SubFilter value.");
                    signatureVerifyReport
                        .appendLine("\n" + "The value of the filter is null. Validation process continues as we are interested in the SubFilter value.");
                  }

                  // --- verify the signature according to its SubFilter.
                  if ((docContent != null) && (signatureOCTString != null))
                  {
                    if (subFilter != null)
                    {
                      logger.log(Level.FINE, "Signature type (SubFilter) detected: " + subFilter.getName());
                      signatureVerifyReport.appendLine("\n" + "Signature type (SubFilter) detected: " + subFilter.getName());

                      // For adbe.x509.rsa_sha1, /Contents holds a raw RSA signature and the
                      // certificate sits in /Cert of the value dictionary.
                      if ("adbe.x509.rsa_sha1".equals(subFilter.getName()))
                      {
                        // Counted as known before verification, so a known signature that fails or
                        // raises an error still counts, and it clears valid.
                        knownSignatureDictTotal++;

                        // Handle adbe.x509.rsa_sha1 - the digital signature
                        // hash is a X509/RSA hash.
                        sigResult = verifyRsaSha1Signature(signatureDict, docContent, signatureOCTString);

                        // Any status for which isVerified is false, including UNKNOWN, marks the
                        // whole document invalid.
                        if (!sigResult.getStatus().isVerified())
                        {
                          valid = 0;
                        }

                        signatureVerifyReport.appendLine(sigResult.getReport());
                      }
                      else if ("adbe.pkcs7.sha1".equals(subFilter.getName()))
                      {
                        // For adbe.pkcs7.sha1, the PKCS#7 block carries the SHA-1 of the signed
                        // bytes as its own content. So the hash is computed here and compared
                        // inside verifyPkcs7Signature.
                        knownSignatureDictTotal++;

                        // Handle adbe.pkcs7.sha1. Here exists an attached
                        // hash of
                        // the document.

                        String digestAlgorithm = "SHA1";
                        MessageDigest sha1Digester = null;

                        try
                        {
                          // Uses a new provider instance rather than the registered one. If SHA1
                          // is unavailable, sha1Digester stays null and no verifier runs.
                          sha1Digester = MessageDigest.getInstance(digestAlgorithm, new BouncyCastleProvider());
                        }
                        catch (NoSuchAlgorithmException e)
                        {
                          // Clears the document flag even though sigResult stays UNKNOWN, because
                          // this signature is already counted as known.
                          valid = 0;
                          signatureAlgorithmName +=
                              IoUtils.getBundleStringOrEmpty("verifySignature.digestAlgorithmInstanceError", resources);
                          logger.log(Level.WARNING,
                              "The adbe.pkcs7.sha1 signature cannot be verified because the digest algorithm instance could not be obtained ["
                                  + e.getMessage() + "].");
                          logger.log(Level.WARNING, e.getMessage(), e);
                          signatureVerifyReport
                              .appendLine(
                                  "\n" + "The adbe.pkcs7.sha1 signature cannot be verified because the digest algorithm instance could not be obtained ["
                                      + e.getMessage() + "].");
                        }

                        if (sha1Digester != null)
                        {
                          // A 20-byte SHA-1 digest over the full signed content. It is both the
                          // value compared with the encapsulated hash and the content the signer
                          // is verified against.
                          byte[] sha1Hash = sha1Digester.digest(docContent);

                          // true selects the encapsulated mode: the signature's embedded content
                          // must equal sha1Hash before the signer check runs.
                          sigResult = verifyPkcs7Signature(true, sha1Hash, signatureOCTString);

                          if (!sigResult.getStatus().isVerified())
                          {
                            valid = 0;
                          }
                          signatureVerifyReport.appendLine(sigResult.getReport());
                        }
                      }
                      else if ("adbe.pkcs7.detached".equals(subFilter.getName()))
                      {
                        knownSignatureDictTotal++;

                        // Handle adbe.pkcs7.detached - the hashes are
                        // calculated
                        // over the document.

                        sigResult = verifyPkcs7Signature(false, docContent, signatureOCTString);

                        if (!sigResult.getStatus().isVerified())
                        {
                          valid = 0;
                        }
                        signatureVerifyReport.appendLine(sigResult.getReport());
                      }
                      else
                      {
                        // The localized pattern is formatted with the SubFilter name as its
                        // argument. The signature is not counted as known and does not change
                        // valid.
                        signatureAlgorithmName += MessageFormat
                            .format(IoUtils.getBundleStringOrEmpty("verifySignature.unknownSubFilter", resources), subFilter.getName());
                        logger.log(Level.INFO, "Unknown SubFilter: " + subFilter.getName() + ".");
                        signatureVerifyReport.appendLine("\n" + "Unknown SubFilter: " + subFilter.getName() + ".");
                      }
                    }
                    else
                    {
                      // A missing SubFilter is likewise not counted as known and leaves valid
                      // unchanged.
                      signatureAlgorithmName += IoUtils.getBundleStringOrEmpty("verifySignature.missingSubfilter", resources);
                      logger.log(Level.INFO, "Missing SubFilter name for signature dictionary.");
                      signatureVerifyReport.appendLine("\n" + "Missing SubFilter name for signature dictionary.");
                    }
                  }
                  else
                  {
                    // Valid only affects the final status when at least one known signature
                    // exists. A document whose sole signature lacks content is therefore reported
                    // UNKNOWN, not NOT_VERIFIED.
                    valid = 0;

                    // Either the document or the signature is null - this is a
                    // problem.

                    logger.log(Level.INFO, "Either the PDF Content or Signature are missing - invalid signature.");
                    signatureVerifyReport.appendLine("\n" + "Either the PDF Content or Signature are missing - invalid signature.");

                    signatureAlgorithmName += IoUtils.getBundleStringOrEmpty("verifySignature.missingContent", resources);
                  }

                  // populate the PdfSignatureInfo element head.
                  PdfSignatureInfo psi = new PdfSignatureInfo();
                  // The head of the per-signature element is filled from the signature dictionary,
                  // independent of whether verification ran.
                  psi.setName(pdfSig.getName());
                  psi.setLocation(pdfSig.getLocation());
                  psi.setReason(pdfSig.getReason());
                  // getSignDate returns a Calendar, or null when /M is absent. In that case the
                  // date is left unset.
                  if (pdfSig.getSignDate() != null)
                  {
                    psi.setDate(pdfSig.getSignDate().getTime());
                  }
                  // May still be the UNKNOWN placeholder when no verifier ran for this signature.
                  psi.setValidationResult(sigResult);
                  psi.setSignatureAlgorithm(signatureAlgorithmName);

                  // One child is added per Sig field with a /V dictionary, in the order of
                  // /Fields.
                  signatureVerifyReport.addChild(psi);

                }
                else
                {
                  // A signature field without /V exists but was never signed. It is logged and
                  // skipped without touching either counter.
                  logger
                      .log(Level.INFO,
                          "AcroForm found, but signature dictionary missing - we are not considering this a signature, hence so far the document is not signed.");
                  signatureVerifyReport
                      .appendLine("\n" + "AcroForm found, but signature dictionary missing - we are not considering this a signature, hence so far the document is not signed.");
                } // the signature dictionary was searched for.
              }
            }
          }
          else
          {
            // Reached when the AcroForm has no /Fields array. Both counters stay 0, so the
            // document is reported as NOT_SIGNED.
            logger
                .log(Level.INFO,
                    "AcroForm found, but Fields missing - we are not considering this a signature, hence so far the document is not signed.");
            signatureVerifyReport
                .appendLine("\n" + "AcroForm found, but Fields missing - we are not considering this a signature, hence so far the document is not signed.");
          }
        } // the fields were searched for.

        logger.log(Level.FINE, "Document signature summary:");
        logger.log(Level.FINE, "Total number of signatures: " + signatureDictTotal + ".");
        logger
            .log(Level.FINE,
                "Total number of signatures subject (known) to this application: " + knownSignatureDictTotal + ".");
        signatureVerifyReport.appendLine("\n" + "Document signature summary:");
        signatureVerifyReport.appendLine("\n" + "Total number of signatures: " + signatureDictTotal + ".");
        signatureVerifyReport
            .appendLine("\n" + "Total number of signatures subject to this application: " + knownSignatureDictTotal + ".");

        // Known 0 and total 0 gives NOT_SIGNED. Known 0 but total above 0 gives UNKNOWN. Otherwise
        // the status is VERIFIED_CERTS_NOT_TRUSTED when valid is 1, else NOT_VERIFIED. One and
        // several known signatures differ only in the detail key and wording.
        if (knownSignatureDictTotal == 0)
        {
          // The document has not signature at all or had other than expected.

          if (signatureDictTotal == 0)
          {
            signatureVerifyReport.setStatus(SignatureVerificationResult.SignatureStatus.NOT_SIGNED);
            logger.log(Level.FINE, "The document is not signed.");
            signatureVerifyReport.appendLine("\n" + "The document is not signed.");
            signatureVerifyReport.setStatusDetail(IoUtils.getBundleStringOrEmpty("verifySignature.notSigned", resources));
          }
          else
          {
            // Reached when every signature had an unknown or missing SubFilter, or lacked content.
            // The valid flag is ignored here.
            signatureVerifyReport.setStatus(SignatureVerificationResult.SignatureStatus.UNKNOWN);
            logger.log(Level.INFO, "No known signatures detected. Other signatures (different SubFilters) detected.");
            signatureVerifyReport.appendLine("\n" + "No known signatures detected. Other signatures (different SubFilters) detected.");
            signatureVerifyReport.setStatusDetail(IoUtils.getBundleStringOrEmpty("verifySignature.signaturesUnknown", resources));
          }
        }
        else if (knownSignatureDictTotal > 1)
        {
          // complete the name message.
          if (valid == 1)
          {
            // The success status is VERIFIED_CERTS_NOT_TRUSTED. No certificate path or trust
            // anchor check is performed anywhere in this code.
            signatureVerifyReport.setStatus(SignatureVerificationResult.SignatureStatus.VERIFIED_CERTS_NOT_TRUSTED);
            signatureVerifyReport.setStatusDetail(IoUtils.getBundleStringOrEmpty("verifySignature.allKnownValid", resources));
            logger.log(Level.FINE, "All known signatures are valid.");
            signatureVerifyReport.appendLine("\n" + "All known signatures are valid.");
          }
          else
          {
            signatureVerifyReport.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
            signatureVerifyReport.setStatusDetail(IoUtils.getBundleStringOrEmpty("verifySignature.atLeastOneInvalid", resources));
            logger.log(Level.FINE, "At least one known signature is invalid.");
            signatureVerifyReport.appendLine("\n" + "At least one known signature is invalid.");
          }
        }
        else if (knownSignatureDictTotal == 1)
        {
          logger.log(Level.FINE, "The document contains a single known signature ");
          signatureVerifyReport.appendLine("\n" + "The document contains a single known signature ");
          if (valid == 1)
          {
            signatureVerifyReport.setStatus(SignatureVerificationResult.SignatureStatus.VERIFIED_CERTS_NOT_TRUSTED);
            signatureVerifyReport.setStatusDetail(IoUtils.getBundleStringOrEmpty("verifySignature.oneValid", resources));
            logger.log(Level.FINE, "which is valid.");
            // Appended without the leading "\n" used elsewhere, so it continues the sentence
            // started just above.
            signatureVerifyReport.appendLine("which is valid.");
          }
          else
          {
            signatureVerifyReport.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
            signatureVerifyReport.setStatusDetail(IoUtils.getBundleStringOrEmpty("verifySignature.oneInvalid", resources));
            logger.log(Level.FINE, "which is invalid.");
            signatureVerifyReport.appendLine("which is invalid.");
          }
        }

        // The surplus is the number of unhandled signatures. With 3 signatures of which 1 is
        // known, it writes "The document also contains 2 signature(s) ...".
        if (signatureDictTotal > knownSignatureDictTotal)
        {
          if (knownSignatureDictTotal > 0)
          {
            logger.log(Level.FINE, "The document also contains ");
            signatureVerifyReport.appendLine("\n" + "The document also contains ");
          }
          else
          {
            logger.log(Level.FINE, "The document contains ");
            signatureVerifyReport.appendLine("\n" + "The document contains ");
          }

          logger.log(Level.FINE, (signatureDictTotal - knownSignatureDictTotal) +
              " signature(s) that are not subject to this application which were not verified.");
          signatureVerifyReport.appendLine((signatureDictTotal - knownSignatureDictTotal) +
              " signature(s) that are not subject to this application which were not verified.");
        }

        // The closing verdict is written only when at least one signature was actually verified.
        if (knownSignatureDictTotal > 0)
        {
          logger.log(Level.FINE, "Overall we consider the document known signatures ");
          signatureVerifyReport.appendLine("\n" + "Overall we consider the document known signatures ");

          if (valid == 1)
          {
            logger.log(Level.FINE, "valid.");
            signatureVerifyReport.appendLine("valid.");
          }
          else
          {
            logger.log(Level.FINE, "invalid.");
            signatureVerifyReport.appendLine("invalid.");
          }
        }
      }
    }
    finally
    {
      // Runs on every exit, including the rethrown IOExceptions. Close failures are only logged,
      // so they never replace the report or the exception in flight.
      if (document != null)
      {
        try
        {
          document.close();
        }
        catch (IOException e)
        {
          logger.log(Level.SEVERE, "Unexpected exception while closing the PDF document [" + e.getLocalizedMessage() + "].");
          logger.log(Level.SEVERE, e.getMessage(), e);
          signatureVerifyReport
              .appendLine("\n" + "Unexpected exception while closing the PDF document [" + e.getLocalizedMessage() + "].");
        }
      }
      if (scratch != null)
      {
        try
        {
          // When a document was loaded, it was handed input at load time and is closed above.
          // Input is closed directly only when loading failed, so the scratch file is released
          // before deletion.
          if (document == null && input != null)
          {
            input.close();
          }
          // Deletes the scratch file now rather than at JVM exit. The deleteOnExit registration
          // stays as a fallback if this fails.
          scratch.delete();
        }
        catch (Throwable t)
        {
          logger.log(Level.WARNING, "Cannot delete temporary file: " + scratch + ".");
          signatureVerifyReport.appendLine("\n" + "Cannot delete temporary file: " + scratch + ".");
        }
      }
    }
    // Returned only when processing completed. The encrypted, unsigned and signed cases all return
    // here with their status set.
    return signatureVerifyReport;
  }

  /**
   * Checks an adbe.x509.rsa_sha1 signature. It takes the certificate from /Cert (a string, or the
   * first element of an array) and unwraps the /Contents OCTET STRING. It RSA-decrypts that with
   * the certificate key to read the DigestInfo and learn the digest algorithm, then lets
   * RSADigestSigner verify the signature over docContent. Each path sets the status explicitly,
   * and no exception escapes: all are mapped to NOT_VERIFIED with a detail key.
   */
  private static SignatureVerificationResult verifyRsaSha1Signature(COSDictionary signatureDict, byte[] docContent, byte[] signatureOCTString)
  {
    int valid = 0;
    // The status is not relied on from construction. Every return path below, and every handler,
    // sets it explicitly.
    SignatureVerificationResult verificationResult = new SignatureVerificationResult();

    // the signature pair - (Certificate and RSA Encrypted Hash). A single
    // certificate is used.
    try
    {
      COSBase certsEntry = signatureDict.getDictionaryObject(COSName.getPDFName("Cert"));
      COSString certData = null;

      try
      {
        // Only the first element of an array is used as the signing certificate. Any further
        // elements are ignored.
        if (certsEntry instanceof COSString)
        {
          certData = (COSString) certsEntry;
        }
        else if (certsEntry instanceof COSArray)
        {
          // An empty array throws IndexOutOfBoundsException, and a non-string element throws
          // ClassCastException. Both are handled by the Throwable catch below.
          certData = (COSString) ((COSArray) certsEntry).get(0);
        }
        else
        {
          logger.log(Level.WARNING, "Certificates are not embedded according to the PDF Specification.");
          verificationResult.appendLine("\n" + "Certificates are not embedded according to the PDF Specification.");
          // Only the detail is set on this branch. certData stays null, so the status is set to
          // NOT_VERIFIED just below.
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.invalidCertificateEmbeding", resources));
        }
      }
      catch (Throwable t)
      {
        logger.log(Level.WARNING, "Certificates are not embedded according to the PDF Specification [" + t.getLocalizedMessage() + "].");
        verificationResult
            .appendLine("\n" + "Certificates are not embedded according to the PDF Specification [" + t.getLocalizedMessage() + "].");
        verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.invalidCertificateEmbeding", resources));
      }

      // Covers both the unsupported /Cert form and a failed extraction.
      if (certData == null)
      {
        verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);

        return verificationResult;
      }

      // The raw DER bytes of the certificate.
      byte[] byteCertificate = certData.getBytes();
      logger.log(Level.INFO, "Lenght of certData: " + byteCertificate.length);
      verificationResult.appendLine("\n" + "Lenght of certData: " + byteCertificate.length);

      // Construct a X509 certificate to extract the public key for RSA
      // decryption

      CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
      ByteArrayInputStream inCertData = new ByteArrayInputStream(byteCertificate);
      // Only the first parsed certificate is used. An empty result makes next() throw
      // NoSuchElementException, which ends in the final catch-all handler.
      X509Certificate x509cert = (X509Certificate) certFactory.generateCertificates(inCertData).iterator().next();

      // Added before the signature is checked, so a failing result still carries the certificate
      // it was checked with.
      verificationResult.addCertificate(x509cert);

      logger.log(Level.INFO, "Certificate Details IssuerDN:" + x509cert.getIssuerDN());
      logger.log(Level.INFO, "Certificate Details Public Key Algorithm: " + x509cert.getPublicKey().getAlgorithm());

      verificationResult.appendLine("\n" + "Certificate Details IssuerDN:" + x509cert.getIssuerDN());
      verificationResult.appendLine("\n" + "Certificate Details Public Key Algorithm: " + x509cert.getPublicKey().getAlgorithm());

      // --- decrypt the signature and match digest algorithms - the signature
      // is
      // really an Octet String regardless how strange this might sound.

      ASN1InputStream inOctetString = new ASN1InputStream(signatureOCTString);
      // Reads exactly one DER object, so any bytes following it in /Contents are ignored.
      // Malformed encoding surfaces as the IOException handled below.
      DERObject derObjOCTString = inOctetString.readObject();
      inOctetString.close();

      // Any other DER type means /Contents is not the expected wrapper, so the signature is
      // rejected below.
      if (derObjOCTString instanceof ASN1OctetString)
      {
        // the signature itself is an ASN1 Octet String. According to the
        // X509
        // this signature must be decrypted via the public key contained in
        // the certificate.
        // We are unwrapping anyway the signed digest hash value which is based
        // on
        // binary data.

        byte[] encRSASignature = ((ASN1OctetString) derObjOCTString).getOctets();

        logger.log(Level.FINE, "length: " + encRSASignature.length);
        verificationResult.appendLine("\n" + "length: " + encRSASignature.length);

        // RSA - x509
        AsymmetricBlockCipher blockCipher = new PKCS1Encoding(new RSABlindedEngine());
        PublicKey publicRsaKey = x509cert.getPublicKey();
        RSAPublicKey rsaPublicKey;
        // Only an RSA key fits this SubFilter. Any other key type returns NOT_VERIFIED before any
        // decryption.
        if (publicRsaKey instanceof RSAPublicKey)
        {
          rsaPublicKey = (RSAPublicKey) publicRsaKey;
        }
        else
        {
          logger.log(Level.INFO, "Only a RSA Public Key can be used for adbe.x509.rsa_sha1 signature.");
          verificationResult.appendLine("\n" + "Only a RSA Public Key can be used for adbe.x509.rsa_sha1 signature.");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.invalidPublicKey", resources));

          return verificationResult;
        }
        // false marks these as public-key parameters: only the modulus and public exponent are
        // taken from the certificate.
        RSAKeyParameters rsaKeyParameters = new RSAKeyParameters(false, rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
        // Decryption mode with a public key recovers the PKCS#1 type 1 block that the signer
        // produced with its private key.
        blockCipher.init(false, rsaKeyParameters);

        // The PKCS1Encoding wrapper strips and checks the padding. A block with bad padding throws
        // InvalidCipherTextException, handled below.
        byte[] decryptedASN1Bytes = blockCipher.processBlock(encRSASignature, 0, encRSASignature.length);

        // Now the decrypted data is an ASN.1 Sequence (DigestInfo - see
        // the
        // X509).

        ASN1InputStream inASN1Sequence = new ASN1InputStream(decryptedASN1Bytes);
        // A well-formed result is a DigestInfo SEQUENCE holding an AlgorithmIdentifier and the
        // OCTET STRING digest. Only the algorithm is used here; the digest comparison is left to
        // RSADigestSigner.
        DERObject decryptedASN1Obj = inASN1Sequence.readObject();
        inASN1Sequence.close();

        if (decryptedASN1Obj instanceof ASN1Sequence)
        {
          // good representation of ASN.1 sequence DigestInfo[]

          DigestInfo digestInfo = new DigestInfo((ASN1Sequence) decryptedASN1Obj);

          ASN1ObjectIdentifier digestAlgId = digestInfo.getAlgorithmId().getAlgorithm();

          logger.log(Level.INFO, "Digest Algorithm Identified as OID: " + digestAlgId + ".");
          verificationResult.appendLine("\n" + "Digest Algorithm Identified as OID: " + digestAlgId + ".");

          // this will contain the digest named in the DigestInfo. The digest
          // is generated over the document (minus the signature contents).
          Digest alg = null;
          // The digest algorithm is taken from the signature itself. SHA-1, SHA-256, SHA-384,
          // SHA-512 and RIPEMD-160 are all accepted under this SubFilter.
          if (X509ObjectIdentifiers.id_SHA1.equals(digestAlgId))
          {
            alg = new SHA1Digest();
          }
          else if (NISTObjectIdentifiers.id_sha256.equals(digestAlgId))
          {
            alg = new SHA256Digest();
          }
          else if (NISTObjectIdentifiers.id_sha384.equals(digestAlgId))
          {
            alg = new SHA384Digest();
          }
          else if (NISTObjectIdentifiers.id_sha512.equals(digestAlgId))
          {
            alg = new SHA512Digest();
          }
          else if (TeleTrusTObjectIdentifiers.ripemd160.equals(digestAlgId))
          {
            alg = new RIPEMD160Digest();
          }
          else
          {
            // Any other OID returns NOT_VERIFIED, with the OID formatted into the localized
            // detail.
            logger.log(Level.SEVERE, "Digest Algorithm [" + digestAlgId + "] not supported by the adbe.x509.rsa.sha1 signature type.");
            verificationResult
                .appendLine("\n" + "Digest Algorithm [" + digestAlgId + "] not supported by the adbe.x509.rsa.sha1 signature type.");
            verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
            verificationResult
                .setStatusDetail(MessageFormat.format(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.digestAlgorithmNotSupported", resources), digestAlgId));

            return verificationResult;
          }

          logger.log(Level.INFO, "Digest Algorithm Identified as String: " + alg.getAlgorithmName() + ".");
          verificationResult.appendLine("\n" + "Digest Algorithm Identified as String: " + alg.getAlgorithmName() + ".");

          // The signer wraps the same Digest instance that docContent is fed into directly below.
          RSADigestSigner rsaDs = new RSADigestSigner(alg);

          // Verify mode. Init resets the shared digest, so it must come before the update; bytes
          // fed earlier would be discarded.
          rsaDs.init(false, rsaKeyParameters);

          // need to compute the digest hash of the document (docContent) -
          // comprising of the file system representation of the PDF
          // minus the signature

          // The digest is shared with the signer, so updating it feeds the
          // document bytes into the verification.

          alg.update(docContent, 0, docContent.length);

          // verifySignature finishes the digest, decrypts the signature again and compares the
          // whole DigestInfo encoding. Both the algorithm OID and the hash must match.
          if (!rsaDs.verifySignature(encRSASignature))
          {
            logger.log(Level.INFO,
                "The calculated Message Digest does not match the one from the digital signature. Invalid Signature.");
            verificationResult
                .appendLine("\n" + "The calculated Message Digest does not match the one from the digital signature. Invalid Signature.");
            verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
            verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.messageDigestError", resources));
          }
          else
          {
            logger
                .log(Level.INFO, "The calculated Message Digest match the one from the digital signature. Valid Signature.");
            verificationResult
                .appendLine("\n" + "The calculated Message Digest match the one from the digital signature. Valid Signature.");
            // The digest matched, but the certificate's trust and validity period are not checked
            // in this method.
            verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.VERIFIED_CERTS_NOT_TRUSTED);
          }
        }
        else
        {
          // The decrypted block was not a SEQUENCE, so no digest algorithm can be determined.
          logger.log(Level.WARNING, "Invalid DigestInfo - no ASN1 Sequence present.");
          verificationResult.appendLine("\n" + "Invalid DigestInfo - no ASN1 Sequence present.");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.invalidDigestInfo", resources));

          return verificationResult;
        }
      }
      else
      {
        // /Contents did not start with an OCTET STRING, so nothing is decrypted.
        logger.log(Level.INFO, "Signature (/Contents) must be Octet String. Invalid signature.");
        verificationResult.appendLine("\n" + "Signature (/Contents) must be Octet String. Invalid signature.");
        verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
        verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.invalidSignatureContents", resources));

        return verificationResult;
      }
    }
    catch (IOException e)
    {
      // Raised by the ASN.1 reads when the /Contents or decrypted bytes are not valid DER.
      logger.log(Level.INFO, "Exception while reading the adbe.x509.rsa_sha1 signature PKCS#1 related information[" + e.getMessage() + "].");
      verificationResult
          .appendLine("\n" + "Exception while reading the adbe.x509.rsa_sha1 signature PKCS#1 related information[" + e.getMessage() + "].");
      verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
      verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.errorReadingPKCS#1", resources));
      logger.log(Level.INFO, e.getMessage(), e);
    }
    catch (CertificateException e)
    {
      // Raised by the CertificateFactory when /Cert does not parse as X.509.
      logger.log(Level.SEVERE, "Only X509 certificates can be used for adbe.x509.rsa_sha1 signature." + e.getMessage());
      verificationResult.appendLine("\n" + "Only X509 certificates can be used for adbe.x509.rsa_sha1 signature." + e.getMessage());
      verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
      verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.invalidCertificateType", resources));
      logger.log(Level.SEVERE, e.getMessage(), e);
    }
    catch (InvalidCipherTextException e)
    {
      // Raised by processBlock when the decrypted block's PKCS#1 padding is wrong, for example
      // when the certificate does not match the signing key.
      logger.log(Level.INFO, "Signature adbe.x509.rsa_sha1 decrypts improperly, hence not a valid signature:" + e.getMessage());
      verificationResult.appendLine("\n" + "Signature adbe.x509.rsa_sha1 decrypts improperly, hence not a valid signature:" + e.getMessage());
      verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
      verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.improperSignatureDecrypt", resources));
      logger.log(Level.INFO, e.getMessage(), e);
    }
    catch (Throwable t)
    {
      // The catch-all also covers runtime failures such as a NoSuchElementException from an empty
      // certificate list. Any of them yields NOT_VERIFIED instead of aborting the document scan.
      logger.log(Level.SEVERE, "Unexpected exception while verifying signature: " + t.getLocalizedMessage());
      verificationResult.appendLine("\n" + "Unexpected exception while verifying signature: " + t.getLocalizedMessage());
      verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
      verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("x509_rsa_sha1.unexpectedException", resources));
      logger.log(Level.SEVERE, t.getMessage(), t);
    }
    // Every path reaching this return has already set the status, either in the main flow or in a
    // handler.
    return verificationResult;
  }

  /**
   * Verifies a PKCS#7 signature in one of two modes. When sha1HashEncapsulated is true, the
   * block's own content must be of type data and equal shaHash byte for byte. Either way, each
   * signer is then verified with shaHash as the signed content, using the first certificate
   * matching its signer id. Per-signer failures are recorded and the loop continues; parse,
   * provider and store errors are mapped to NOT_VERIFIED by the outer handlers.
   */
  private static SignatureVerificationResult verifyPkcs7Signature(boolean sha1HashEncapsulated, byte[] shaHash, byte[] signatureOCTString)
  {
    int valid = 0;
    // Status is set per signer below. A block with no signers leaves it as constructed.
    SignatureVerificationResult verificationResult = new SignatureVerificationResult();
    // probe the ContentInfo which contains the PKCS7 signature.
    try
    {
      // The sha1 SubFilter keeps its hash inside the PKCS#7 content, so the content is extracted
      // and compared before any signer check.
      if (sha1HashEncapsulated)
      {
        // parse the PKCS#7 block alone to reach the encapsulated SHA1 hash.

        final CMSSignedData otherCms = new CMSSignedData(signatureOCTString);

        // The encapsulated content type must be id-data. Any other type returns NOT_VERIFIED
        // without looking at the content.
        if (!CMSObjectIdentifiers.data.getId().equals(otherCms.getSignedContentTypeOID()))
        {
          logger.log(Level.INFO, "ContentInfo of encapsulated SHA1 Hash is not of Type Data.");
          verificationResult.appendLine("\n" + "ContentInfo of encapsulated SHA1 Hash is not of Type Data.");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.invalidContentInfo", resources));

          return verificationResult;
        }

        // Null when the block has no encapsulated content, which this mode requires.
        CMSProcessable cmsContent = otherCms.getSignedContent();

        // the encapsulatedContent of the CMSSignedData must be of Type Data
        // which also means that the CMSProcessable argument must not be
        // null

        if (cmsContent == null)
        {
          logger.log(Level.INFO, "No encapsulated content found as required by the adbe.pkcs7.sha1 signature type.");
          verificationResult
              .appendLine("\n" + "No encapsulated content found as required by the adbe.pkcs7.sha1 signature type.");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.noEncapsulatedContent", resources));
          return verificationResult;
        }

        // TODO Perhaps avoid using ByteArrayOutputStream and directly process the
        // CMSProcessable.

        ByteArrayOutputStream outEncapsulatedStream = new ByteArrayOutputStream();
        // An IOException while writing is only logged. The bytes written so far are then compared
        // below, and a short result fails the length check.
        try
        {
          cmsContent.write(outEncapsulatedStream);
          outEncapsulatedStream.close();
        }
        catch (IOException e)
        {
          logger.log(Level.SEVERE, "Unexpected IO Exception while verifying hashes: " + e.getMessage());
          logger.log(Level.SEVERE, e.getMessage(), e);
          verificationResult.appendLine("\n" + "Unexpected IO Exception while verifying hashes: " + e.getMessage());
        }
        final byte[] decodedEncapsulatedSHAHash = outEncapsulatedStream.toByteArray();

        // compare the decoded encapsulated hash with the document bytes'
        // hash
        if (decodedEncapsulatedSHAHash == null || shaHash.length != decodedEncapsulatedSHAHash.length)
        {
          // For example, a 20-byte SHA-1 compared with a 32-byte encapsulated value is rejected
          // here before any byte comparison.
          logger.log(Level.INFO,
              "The calculated SHA1 Message Digest length does not match the one from the encapsulated PKCS#7 signed-data field.");
          verificationResult
              .appendLine(
                  "\n" + "The calculated SHA1 Message Digest length does not match the one from the encapsulated PKCS#7 signed-data field.");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.sha1MessageDigestError", resources));

          return verificationResult;
        }
        else
        {
          // The lengths are already equal, so indexing both arrays by the same i stays in range.
          // The first differing byte returns NOT_VERIFIED.
          for (int i = 0; i < decodedEncapsulatedSHAHash.length; i++)
          {
            if (shaHash[i] != decodedEncapsulatedSHAHash[i])
            {
              logger
                  .log(Level.INFO,
                      "The calculated SHA1 Message Digest does not match the one from the encapsulated PKCS#7 signed-data field.");
              verificationResult
                  .appendLine(
                      "\n" + "The calculated SHA1 Message Digest does not match the one from the encapsulated PKCS#7 signed-data field.");
              verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
              verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.sha1MessageDigestError", resources));

              return verificationResult;
            }
          }

          // the hashes are equal, now we just need to match the signature
          // details. The hash bytes are used as the detached content of the
          // PKCS#7 structure on the verification phase.

          logger
              .log(Level.INFO,
                  "The calculated SHA1 Message Digest coincides with the encapsulated PKCS#7 signed-data field. Continuing the signature verification procedure.");
          verificationResult
              .appendLine(
                  "\n" + "The calculated SHA1 Message Digest coincides with the encapsulated PKCS#7 signed-data field. Continuing the signature verification procedure.");
        }
      }

      // shaHash is supplied as the signed content, and the signer digests are checked against it.
      // In the encapsulated mode it equals the content just compared; in the detached mode it is
      // the document bytes.
      final CMSSignedData verificationPkcs7 = new CMSSignedData(new CMSProcessableByteArray(shaHash), signatureOCTString);

      final SignerInformationStore sigInfo = verificationPkcs7.getSignerInfos();

      // Looks up the "BC" provider by name. It depends on the static registration, and otherwise
      // ends in the NoSuchProviderException handler.
      final CertStore certsAndCrls =
          verificationPkcs7.getCertificatesAndCRLs("Collection", "BC");

      final Iterator keyIterator = sigInfo.getSigners().iterator();

      Collection certCollection;

      // Check the Signature of the signer details and its certificate.

      while (keyIterator.hasNext())
      {
        SignerInformation si = (SignerInformation) keyIterator.next();

        // Selects the certificates matching the signer's id. An empty collection makes next()
        // below throw NoSuchElementException, which ends in the catch-all handler.
        certCollection = certsAndCrls.getCertificates(si.getSID());

        if (certCollection == null)
        {
          logger.log(Level.INFO, "No certificates found in PKCS#7 SignerInformation.");
          verificationResult.appendLine("\n" + "No certificates found in PKCS#7 SignerInformation.");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.noCertificatesFound", resources));

          return verificationResult;
        }

        Iterator certIterator = certCollection.iterator();

        // Only the first matching certificate is used to verify this signer.
        X509Certificate signerCert = (X509Certificate) certIterator.next();

        // Certificates accumulate on the one result across all signers.
        verificationResult.addCertificate(signerCert);

        logger.log(Level.INFO, "Certificate Details IssuerDN:" + signerCert.getIssuerDN());
        logger.log(Level.INFO, "Certificate Details Public Key Algorithm: " + signerCert.getPublicKey().getAlgorithm());

        verificationResult.appendLine("\n" + "Certificate Details IssuerDN:" + signerCert.getIssuerDN());
        verificationResult.appendLine("\n" + "Certificate Details Public Key Algorithm: " + signerCert.getPublicKey().getAlgorithm());

        // now use the BC PKCS7 verifiers to (re-) evaluate the
        // signature.

        try
        {
          // The verifier is built from the certificate's public key. verify checks the
          // message-digest attribute against the content and the signature value. It also throws
          // CMSVerifierCertificateNotValidException when a signing-time attribute falls outside
          // the certificate's validity.
          if (si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(signerCert)))
          {
            logger.log(Level.INFO, "All signature details match. Signature valid.");
            verificationResult.appendLine("\n" + "All signature details match. Signature valid.");
            // NOT_VERIFIED is sticky across signers. If the first signer fails and the second
            // passes, the result stays NOT_VERIFIED.
            if (verificationResult.getStatus() != SignatureVerificationResult.SignatureStatus.NOT_VERIFIED)
            {
              verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.VERIFIED_CERTS_NOT_TRUSTED);
            }
          }
          else
          {
            logger
                .log(Level.INFO,
                    "Signature details do not match - e.g. the embedded certificate was not pairing the private key used for signing. Signature is invalid.");
            verificationResult
                .appendLine(
                    "\n" + "Signature details do not match - e.g. the embedded certificate was not pairing the private key used for signing. Signature is invalid.");
            verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
            verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.signatureMismatching", resources));
          }
        }
        catch (CMSSignerDigestMismatchException cdme)
        {
          // These two exceptions are subclasses of CMSException, so they must be caught before it.
          // Per-signer failures are handled inside the loop, so the remaining signers are still
          // checked.
          logger.log(Level.INFO, "Digest Mismatch [" + cdme.getLocalizedMessage() + "].");
          verificationResult.appendLine("\n" + "Digest Mismatch [" + cdme.getLocalizedMessage() + "].");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.digestMismatch", resources));
          logger.log(Level.INFO, cdme.getMessage(), cdme);
        }
        catch (CMSVerifierCertificateNotValidException vcnv)
        {
          logger.log(Level.INFO, "The certificate is not valid at the time given as the SignerInfo's signing time [" +
              vcnv.getLocalizedMessage() + "].");
          verificationResult.appendLine("\n" + "The certificate is not valid at the time given as the SignerInfo's signing time [" +
              vcnv.getLocalizedMessage() + "].");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.digestMismatch", resources));
          logger.log(Level.INFO, vcnv.getMessage(), vcnv);
        }
        catch (CMSException cme)
        {
          logger
              .log(Level.INFO, "Content Verifiers or Digest Calculators cannot be created due to various mismatches [" +
                  cme.getLocalizedMessage() + "].");
          verificationResult
              .appendLine("\n" + "Content Verifiers or Digest Calculators cannot be created due to various mismatches [" +
                  cme.getLocalizedMessage() + "].");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.variousMismatches", resources));
          logger.log(Level.INFO, cme.getMessage(), cme);
        }
        catch (OperatorCreationException oce)
        {
          // Raised when no verifier can be built for the certificate's key or algorithm.
          logger.log(Level.INFO, "Could not create verifier using the provided certificate.");
          verificationResult.appendLine("\n" + "Could not create verifier using the provided certificate.");
          verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
          verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.verifierCreationError", resources));
          logger.log(Level.INFO, oce.getMessage(), oce);
        }
      }
    }
    catch (CMSException cmsNonStandard)
    {
      // Raised mainly when the /Contents bytes do not parse as a CMS SignedData block. It is
      // caught outside the loop, so processing of this signature stops.
      logger.log(Level.INFO, "PKCS#7 block is not standard [" + cmsNonStandard.getLocalizedMessage() + "].");
      verificationResult.appendLine("\n" + "PKCS#7 block is not standard [" + cmsNonStandard.getLocalizedMessage() + "].");
      verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
      verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.blockNotStandard", resources));
      logger.log(Level.INFO, cmsNonStandard.getMessage(), cmsNonStandard);
    }
    catch (NoSuchAlgorithmException nsae)
    {
      // Raised by getCertificatesAndCRLs when the "Collection" store type is not available.
      logger.log(Level.INFO, "Algorithm Mismatches [" + nsae.getLocalizedMessage() + "].");
      verificationResult.appendLine("\n" + "Algorithm Mismatches [" + nsae.getLocalizedMessage() + "].");
      verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
      verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.algorithmMismatch", resources));
      logger.log(Level.INFO, nsae.getMessage(), nsae);
    }
    catch (NoSuchProviderException nspe)
    {
      // Raised when the "BC" provider is not registered.
      logger.log(Level.SEVERE, "Unexpected exception [" + nspe.getLocalizedMessage() + "].");
      verificationResult.appendLine("\n" + "Unexpected exception [" + nspe.getLocalizedMessage() + "].");
      verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
      verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.noSuchProviderException", resources));
      logger.log(Level.SEVERE, nspe.getMessage(), nspe);
    }
    catch (CertStoreException cse)
    {
      // Raised while reading certificates from the store for a signer, which ends processing of
      // all remaining signers.
      logger.log(Level.INFO, "Certificates cannot be retrieved [" + cse.getLocalizedMessage() + "].");
      verificationResult.appendLine("\n" + "Certificates cannot be retrieved [" + cse.getLocalizedMessage() + "].");
      verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
      verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.certificateRetrieveError", resources));
      logger.log(Level.INFO, cse.getMessage(), cse);
    }
    catch (Throwable t)
    {
      // Catches any unexpected exception from the API.

      logger.log(Level.SEVERE, "Unexpected exception while verifying signature: " + t.getLocalizedMessage());
      // Also covers runtime failures such as an empty certificate match. They are mapped to
      // NOT_VERIFIED instead of aborting the document scan.
      verificationResult.appendLine("\n" + "Unexpected exception while verifying signature: " + t.getLocalizedMessage());
      verificationResult.setStatus(SignatureVerificationResult.SignatureStatus.NOT_VERIFIED);
      verificationResult.setStatusDetail(IoUtils.getBundleStringOrEmpty("pkcs7.unexpectedException", resources));
      logger.log(Level.SEVERE, t.getMessage(), t);
    }
    // Status here reflects the last failing step, or VERIFIED_CERTS_NOT_TRUSTED when every signer
    // passed.
    return verificationResult;
  }

  /**
   * This will print out the usage for this class.
   */
  private static void printUsage()
  {
    // The usage line goes to the logger at INFO level, not to standard output. It is only visible
    // where that level is enabled.
    logger.log(Level.INFO, "usage: " + PdfSignatureVerifier.class.getCanonicalName() + " <password> <inputfile>");
  }
}
