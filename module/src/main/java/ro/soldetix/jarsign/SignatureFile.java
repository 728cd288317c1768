package ro.soldetix.jarsign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.jar.Attributes;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.signing.error.InvalidEntryException;
import ro.soldetix.signing.error.ManifestUpdateException;
import ro.soldetix.signing.error.SignatureFileException;
import ro.soldetix.security.signing.jar.JarSigner;

/**
 * Class representing a signature file (extension .SF).The contents usually has
 * main attributes which represent global info and other sections
 * for each entry in the archive. The main attributes are:
 * <ul>
 * <li>Signature-Version - 1.0 (required)</li>
 * <li>Created-By - usually the software that created the file (recommended)</li>
 * <li><hash-algorithm-name>-Digest-Manifest - base64 encoded message digest
 * value made on the entire manifest</li>
 * <li><hash-algorithm-name>-Digest-Manifest-Main-Attributes - base64 encoded
 * message digest value made on the main manifest attributes.</li>
 * </ul>
 */
public class SignatureFile {
	
	/** File extension for JAR signature files*/
	public static final String SIGNATURE_FILE_EXTENSION = ".SF";
	
	//current signature version
	private static final String SIGNATURE_VERSION_VALUE = "1.0";
	
	//property name for Created-By header
	private static final String CREATED_BY = "Created-By";
	
	//resource bundle key of the Created-By value
	private static final String CREATED_BY_KEY = "CreatedByValue";
	
	//separator between header name and value
	private static final String HEADER_SEPARATOR = ": ";
	
	//encoding to use on file bytes
	private static final String ENCODING = "UTF8";
	
	// the main attributes
	private Map<String,String> mainAttributes = null;
    //the digest algorithm to use
	private DigestAlgorithm digestAlgorithm = null;

	//a map name -> entry section
	private Map<String,SignatureFileSection> sections = null;
	
	
	//build using create method
	public SignatureFile(DigestAlgorithm digestAlgorithm) 
	throws MissingParameterException{
		
		if(digestAlgorithm == null) {
			throw new MissingParameterException("digest algorithm required.");
		}
		
		this.digestAlgorithm = digestAlgorithm;
		// Linked maps keep insertion order, so attributes and sections are written in the order
		// they were added.
		mainAttributes = new LinkedHashMap<String,String>();
		sections = new LinkedHashMap<String, SignatureFileSection>();
	}
	
	/**
	 * Adds or replaces the global attributes of the signature file
	 * @param name
	 * 	The attribute name.
	 * @param value
	 * 	The attribute value.
	 * @throws SignatureFileException 
	 */
	public void addMainAttribute(String name,String value)
		throws SignatureFileException {
		ManifestValidator.validateAttributeName(name);
		ManifestValidator.validateAttributeValue(value);
		mainAttributes.put(name, value);
	}
	
	/**
	 * Adds a new section to the signature file which will represent a part
	 * of the signature for an entry of the archive. If an entry with the
	 * same name exists, it is overridden by the new section.
	 * @param sigFileEntry
	 * 	The object to add to the signature file
	 * @throws InvalidEntryException 
	 */
	public void addSection(SignatureFileSection sigFileEntry) 
	throws InvalidEntryException {
		
		if(sigFileEntry == null) {
			throw new InvalidEntryException("sigFileEntry parameter must not be null.");
		}
		
		String entryName = sigFileEntry.getEntryName();
		this.sections.put(entryName,sigFileEntry);
	}

	
	/**
	 * Processes the manifest (adds manifest digest values and entry digest values
	 * to the signature file instance).
	 * @param manifestHandler
	 * 	the object encapsulating the JAR manifest file
	 * @param withManifestDigest
	 * 	whether to add the digest of the entire manifest
	 * @throws SignatureFileException 
	 * @throws IOException 
	 */
	public void addManifest(JarManifest manifestHandler,boolean withManifestDigest)
	throws MissingParameterException, SignatureFileException,IOException,
		   InvalidEntryException, ManifestUpdateException {
		
		//add manifest main attributes (message digest if requested) and then entry
		//signatures (message digests)
		
		if(manifestHandler == null) {
			throw new MissingParameterException("manifestHandler parameter required.");
		}
		
		InputStream mainIs = manifestHandler.getMainBytes();
		
		//digest of the manifest main attributes
		addMainDigest(mainIs);

		//add Digest-Manifest to the JAR main attributes : entire manifest
		if(withManifestDigest) {
			// The whole-manifest digest reads the main bytes and then the section bytes, so it
			// reflects a rebuild only if digestEntries ran before this call.
			addManifestDigest(manifestHandler);
		}
		
		//add entry digests from all entries (add to sections of the signature file)
		List<ManifestSection> entries = manifestHandler.getEntries();

		addEntryDigests(entries);
		
	}
	
	public byte[] toBytes() 
	throws IOException{
		
		ByteArrayOutputStream baos 			= null;
		Set<Entry<String,String>> entries 	= null;
		String wrappedHeader 				= null;
		
		baos = new ByteArrayOutputStream();
		
		entries = mainAttributes.entrySet();

		for(Entry<String,String> entry : entries) {
			
			// Each header line is wrapped at 72, the byte limit of a manifest line, before being
			// written.
			wrappedHeader = LineWrapper.wrap(entry.getKey()+HEADER_SEPARATOR+entry.getValue(),72);
			
			if(wrappedHeader == null) {
				throw new IOException("Could not format main attributes!");
			}
			
			baos.write(wrappedHeader.getBytes(ENCODING));
			baos.flush();
			
		}
			
		//write the separator between the main attributes and the entry sections
		baos.write("\r\n".getBytes(ENCODING));
		
	
		//format entry sections
		SignatureFileSection zs = null;
		String zss = null;
		
		for(Entry<String,SignatureFileSection> entry : sections.entrySet()) {
			
			zs = entry.getValue();
			
			try {
				zss = zs.formatSection();
				
				if(zss == null) {
					throw new IOException("Could not format entries.");
				}
				
				baos.write(zss.getBytes(ENCODING));
				
			} catch(SignatureFileException sfe) {
				throw new IOException("Could not format entries. Details: "+sfe.getMessage(),sfe.getCause());
			}
			
		}

		return baos.toByteArray();
	}
	
	/**
	 * Adds the main-attributes digest to the file.
	 * @param mainIs
	 * 	InputStream containing the main bytes of the manifest.
	 * @throws SignatureFileException
	 * @throws IOException
	 */
	private void addMainDigest(InputStream mainIs)
	throws SignatureFileException,IOException {
		
		String digestValue = null;
		
		try {
			
			//<hash-algorithm-name>-Digest-Manifest-Main-Attributes
			
			digestValue = JarVerifier.digestBase64(mainIs,digestAlgorithm.toString());
			
			addMainAttribute(digestAlgorithm.getMainAttributesDigestName(), digestValue);
			
			
		} catch(UnsupportedEncodingException uee) {
			throw new SignatureFileException("Could not format a main attribute. Details: "+uee.getMessage(),uee.getCause());
		} catch(NoSuchAlgorithmException nsae) {
			throw new SignatureFileException("Invalid message digest algorithm. Details: "+nsae.getMessage(),nsae.getCause());
		}

	}
	
	/**
	 * Add Digest-Manifest to the JAR main attributes : entire manifest
	 * @param manifestHandler
	 * @throws SignatureFileException
	 * @throws IOException
	 */
	private void addManifestDigest(JarManifest manifestHandler) 
	throws SignatureFileException,IOException {
		
		if(manifestHandler == null) {
			throw new SignatureFileException("manifestHandler must not be null.");
		}
		
		String digestValue = null;
		InputStream combinedStream = manifestHandler.getCombinedStream();
		
		try {
			digestValue = JarVerifier.digestBase64(combinedStream,this.digestAlgorithm.toString());
			
			
			addMainAttribute(this.digestAlgorithm.getManifestDigestName(),digestValue);
			
			
		} catch(NoSuchAlgorithmException nsae) {
			throw new SignatureFileException("Could not create manifest digest. Details: "+nsae.getMessage(),nsae.getCause());
		}
		
	}
	
	/**
	 * Computes the digest of the entry sections of the list and 
	 * adds them to the signature file 
	 * @param manifestEntries
	 * 	List of individual manifest sections that need to be added to the 
	 * 	signature file
	 * @throws InvalidEntryException
	 */
	private void addEntryDigests(List<ManifestSection> manifestEntries)
	throws InvalidEntryException {
		
		//add each one to the sections map of the signature file
		if(manifestEntries == null) {
			throw new InvalidEntryException("manifestEntries list must not be null.");
		}
		
		int size = manifestEntries.size();
		ManifestSection entry = null;
		String entryName = null;
		String digestValue = null;
		SignatureFileSection sfEntry = null;
		
		for(int i=0; i<size; i++) {
			
			entry = manifestEntries.get(i);
			
			entryName = entry.getEntryName();
			
			try {
				digestValue = entry.computeDigest(this.digestAlgorithm.toString());
				
				// Each signature file section is named after its manifest section and holds the
				// digest of that section's raw bytes, not of the entry's file contents.
				sfEntry = new SignatureFileSection(entryName);
				
				sfEntry.addAttribute(digestAlgorithm.getDigestName(), digestValue);
				
				// Sections with a repeated name replace the earlier one while keeping its original
				// position in the map.
				addSection(sfEntry);
				
			} catch(NoSuchAlgorithmException nsae) {
				throw new InvalidEntryException("Could not calculate hash for manifest entry. Details: "+nsae.getMessage(),nsae.getCause());
			} catch(SignatureFileException sfe) {
				throw new InvalidEntryException("Could not calculate hash for manifest entry. Details: "+sfe.getMessage(),sfe.getCause());
			} catch(IOException ioe) {
				throw new InvalidEntryException("Could not calculate hash for manifest entry. Details: "+ioe.getMessage(),ioe.getCause());
			}
			
		}
		
	}
	
	/**
	 * Creates an instance with the following main attributes:
	 * <ul>
	 * <li>Signature-Version - 1.0</li>
	 * <li>Created-By - the value of key CreatedByValue from the resource bundle</li>
	 * </ul>
	 * @param digestAlgorithm
	 * 	The digest algorithm used to add the digests to the file.
	 * @return
	 * 	The SignatureFile instance.
	 * @throws MissingParameterException
	 * 	if the digest algorithm or the required resource bundle is missing.
	 */
	public static SignatureFile create(DigestAlgorithm digestAlgorithm) 
		throws MissingParameterException {

		SignatureFile sf = null;

		try {
			sf = new SignatureFile(digestAlgorithm);
			
			ResourceBundle bundle = JarSigner.getResourceBundle(); 
			
			if(bundle == null) {
				throw new MissingParameterException("The resource bundle could not be found.");
			}
	
			String createdByVal = bundle.getString(SignatureFile.CREATED_BY_KEY);
			
			sf.addMainAttribute(Attributes.Name.SIGNATURE_VERSION.toString(), SIGNATURE_VERSION_VALUE);
			
			sf.addMainAttribute(SignatureFile.CREATED_BY,createdByVal);
		
		} catch(SignatureFileException sfe) {}
		
		return sf;
	}
	
}
