package ro.soldetix.core.pdf.signing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.SignatureException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;

import ro.soldetix.core.pdf.exceptions.PdfParsingException;
import ro.soldetix.pdf.signature.DigestAlgorithm;
import ro.soldetix.pdf.signature.PdfSigner;
import ro.soldetix.security.algorithm.error.SignatureOperationException;
import ro.soldetix.security.cert.error.MissingParameterException;

/**
 * Signs PDF documents with a key store entry, through PDFBox and {@link PdfSigner}.
 */
public final class PdfSigning {

    /**
     * Only static methods, so no instances are made.
     */
    private PdfSigning() {
    }

    /**
     * @throws FileNotFoundException if the file does not exist
     * @throws PdfParsingException if the file cannot be read as a PDF document
     */
    public static PDDocument loadDocument(File pdfFile)
            throws MissingParameterException, FileNotFoundException, PdfParsingException {
        // Rejected here so PDFBox never gets a null file.
        if (pdfFile == null) {
            throw new MissingParameterException("pdfFile parameter is required.");
        }
        try {
            return PDDocument.load(pdfFile);
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first;
            // otherwise a missing file would be reported as a PdfParsingException.
            throw fnfe;
        } catch (IOException ioe) {
            throw new PdfParsingException(ioe.getMessage(), ioe);
        }
    }

    /**
     * The digests that a signature of the given sub-filter and key may use in this file: those
     * that the PDF version of the file allows. adbe.pkcs7.sha1 always hashes with SHA-1, and
     * adbe.x509.rsa_sha1 needs an RSA key (no digest otherwise).
     */
    public static List<DigestAlgorithm> findDigests(File pdfFile, PdfSubFilter subFilter, PrivateKey privateKey)
            throws IOException {
        List<DigestAlgorithm> digests = new ArrayList<DigestAlgorithm>();
        // A non-RSA key with x509.rsa_sha1 gives an empty list at once, without opening the file.
        if (subFilter == PdfSubFilter.ADBE_X509_RSA_SHA1 && !(privateKey instanceof RSAPrivateKey)) {
            return digests;
        }
        // Loads and closes the whole document once more just to read its header version.
        float version = getPdfVersion(pdfFile);
        for (DigestAlgorithm digest : DigestAlgorithm.values()) {
            // Skips digests that are not allowed, and those whose minimum PDF version is above the
            // file's; for example, a 1.4 file excludes a digest whose minimum is 1.6.
            if (!digest.isAllowed() || digest.getMinVersion() > version) {
                continue;
            }
            // pkcs7.sha1 always hashes with SHA-1, so every other digest is dropped for it.
            if (subFilter == PdfSubFilter.ADBE_PKCS7_SHA1 && digest != DigestAlgorithm.SHA1) {
                continue;
            }
            digests.add(digest);
        }
        return digests;
    }

    /**
     * The PDF version in the header of the file, e.g. 1.4.
     */
    public static float getPdfVersion(File pdfFile) throws IOException {
        // The whole document is parsed to read one header value; the finally block closes it even
        // if reading the version throws.
        PDDocument document = PDDocument.load(pdfFile);
        try {
            return document.getDocument().getVersion();
        } finally {
            document.close();
        }
    }

    /**
     * Whether the document keeps its cross-reference table in a stream.
     */
    public static boolean hasXrefStream(PDDocument document) {
        return document.getDocument().isXRefStream();
    }

    /**
     * Adds a signature of the key store entry to the loaded document and writes the signed
     * document to the output file: the input file followed by the signed incremental update.
     *
     * @param keyPassword the entry password; null for key stores without entry passwords
     * @throws PdfParsingException if the structure of the document cannot take the signature
     */
    public static void sign(PDDocument document, File inputFile, File outputFile, String name, String location,
            String reason, String keyPassword, KeyStore keyStore, String alias, PdfSubFilter subFilter,
            DigestAlgorithm digest)
            throws MissingParameterException, PdfParsingException, KeyStoreException, NoSuchAlgorithmException,
            UnrecoverableKeyException, SignatureOperationException, SignatureException, COSVisitorException,
            IOException {
        if (document == null) {
            throw new MissingParameterException("document parameter is required.");
        }
        if (inputFile == null) {
            throw new MissingParameterException("inputFile parameter is required.");
        }
        if (outputFile == null) {
            throw new MissingParameterException("outputFile parameter is required.");
        }
        // The signature dictionary is filled in before the signer is built, because the signer is
        // given this same object.
        PDSignature signature = new PDSignature();
        signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        signature.setSubFilter(subFilter.getName());
        signature.setName(name);
        signature.setLocation(location);
        signature.setReason(reason);
        // The signing time is taken when this method runs, in the default time zone.
        signature.setSignDate(Calendar.getInstance());

        // A null password stays null rather than becoming an empty array.
        PdfSigner signer = new PdfSigner(signature, keyStore,
                keyPassword == null ? null : keyPassword.toCharArray(), alias, digest);
        try {
            // This only registers the signer; PDFBox 1.8 calls it while writing in
            // saveIncremental, so key, password and digest failures surface there, not in the
            // catch below.
            document.addSignature(signature, signer);
        } catch (IOException ioe) {
            // adding the signature field walks the catalog, pages and form of the document
            throw new PdfParsingException(ioe.getMessage(), ioe);
        }
        // PDFBox 1.8 writes only the signed increment, so the output starts as a copy of the input;
        // the signed bytes are then read back from the output file.
        FileOutputStream output = new FileOutputStream(outputFile);
        try {
            // The output stream is left open, so the incremental update is written after the
            // copied bytes.
            FileUtils.copyFile(inputFile, output);
            // Opened on the output file only after the copy, so it reads the complete copy.
            FileInputStream input = new FileInputStream(outputFile);
            try {
                document.saveIncremental(input, output);
            } finally {
                // The read stream is closed before the output stream it was reading.
                input.close();
            }
        } finally {
            // Closed even when copying or signing fails, which can leave a partial output file.
            output.close();
        }
    }
}
