package ro.soldetix.jarsign;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import ro.soldetix.signing.error.SignatureFileException;

public class ManifestValidator {

	/** The manifest directory name. */
    public static final String MANIFEST_DIR = "META-INF/";

    /** The manifest file name. */
    public static final String MANIFEST_FILE_NAME = "MANIFEST.MF";
    
    public static final String SIG_PREFIX = "SIG-";
    
    public static final String ENCODING = "UTF8";
    
    public static final Charset UTF8_CHARSET = Charset.forName("UTF8");
    
    public static final int MAX_NAME_BYTES = 70;
    
    /**
     * No manifest line may exceed 72 bytes. Longer content continues on the next line after
     * CONTINUATION_PREFIX.
     */
    public static final int MAX_LINE_BYTES = 72;
    
	public static final String NAME_VALUE_SEPARATOR = ": ";

	public static final String HEADER_SEPARATOR = ": ";

	public static final String CONTINUATION_PREFIX = " ";
	
	public static final byte CR = 0x0d;
	
	public static final byte LF = 0x0a;
	
	/**
	 * A blank line, which ends a header section.
	 */
	public static final byte[] HEADER_TERMINATOR = {CR, LF, CR, LF};

	public static final byte[] CRLF = {CR, LF};
	
	public static final byte[] LF_LF = {LF, LF};
	
	public static final byte[] CR_CR = {CR, CR};
	
	protected ManifestValidator () { }
	
	/**
	 * Checks that a manifest attribute value is not empty and contains no CR or LF characters.
	 * @param value The value of an attribute to be printed to the manifest file.
	 * @throws SignatureFileException If the attribute value is invalid.
	 */
	public static void validateAttributeValue(String value) throws SignatureFileException {
		if (value == null || value.length() == 0) {
			throw new SignatureFileException("attribute value must not be null or empty.");
		}
		// A CR or LF would end the manifest line early and split the value.
		if (value.contains("\r") || value.contains("\n")) {
			throw new SignatureFileException("attribute value must not contain \"CR\" and \"LF\" characters.");
		}
	}
	
	/** Checks that a manifest entry's name is valid, as specified by the JAR file specification. */
	public static void validateAttributeName(String attributeName) throws SignatureFileException {
		//check the attribute's name
		if (attributeName == null || attributeName.length() == 0) {
			throw new SignatureFileException("attribute name must not be null or empty");
		}
		
		byte[] nameBytes;
		try {
			// 70 = 72 - 2
			// 72 is the max line length in bytes
			// 2 = length of the ": " that appears after the name
			nameBytes = attributeName.getBytes("UTF8");
		} catch (UnsupportedEncodingException ex) {
			throw new SignatureFileException("could not get attribute name bytes in UTF8 encoding.");
		}
		// The limit counts UTF-8 bytes, not characters: 35 two-byte characters already reach 70.
		if (nameBytes.length > MAX_NAME_BYTES) {
			throw new SignatureFileException("attribute name must not be longer than 72 bytes.");
		}
		// A colon would be read as the end of the name.
		if (attributeName.contains(":") || attributeName.contains("\r") || attributeName.contains("\n")) {
			throw new SignatureFileException("header name must not contain \":\", \"CR\" or \"LF\" characters.");
		}
	}
}
