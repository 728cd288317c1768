package ro.soldetix.jarsign;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.signing.error.InvalidEntryException;
import ro.soldetix.signing.error.ManifestUpdateException;
import ro.soldetix.signing.error.SignatureFileException;
import ro.soldetix.security.signing.jar.JarSigner;

/**
 * Class that parses and modifies a jar manifest.
 * The main section and the other sections are kept as raw bytes,
 * so their order is preserved.
 */
public class JarManifest {
	
	private final static String META_INF_DIR = "META-INF/";

	private static final String MANIFEST_VERSION_VALUE = "1.0";

	private static final String CREATED_BY = "Created-By";

	//resource bundle key of the Created-By value
	private final static String CREATED_BY_KEY = "CreatedByValue";

	private Manifest manifest = null;
	
	//bytes of the main section of the manifest
	private byte[] mainBytes = null;
	
	//bytes of the individual sections
	private byte[] sectionBytes = null;
	
	//when this is true, mainBytes needs to be recomputed
	//during rebuild
	private boolean mainChanged = false;
	
	//when this is true, sectionBytes needs to be recomputed
	//during rebuild
	private boolean sectionsChanged = false;

	/**
	 * Create a new JarManifest object from a manifest object and
	 * a stream with its raw bytes.
	 */
	public JarManifest(Manifest manifest,InputStream is)
		throws ManifestUpdateException {
		this.manifest = manifest;
		this.mainChanged = false;
		this.sectionsChanged = false;
		readManifest(is);
	}
	
	/**
	 * Checks if a specified section is present in the manifest
	 * @param manifest
	 * 	The manifest in which to search.
	 * @param sectionName
	 *  The name of the section (e.g. jar entry).
	 * @return
	 * 	true if the section is present or false otherwise.
	 */
	public static boolean hasSection(Manifest manifest,String sectionName) {
		
		if((manifest == null)||(sectionName == null)||(sectionName.length() == 0)) {
			return false;
		}
		
		//some manifests may use / or ./ instead of just
		//the plain relative path. Check for these too.
		if(manifest.getAttributes(sectionName) != null) {
			return true;
		}
		
		if(manifest.getAttributes("/"+sectionName) != null) {
			return true;
		}
		
		if(manifest.getAttributes("./"+sectionName) != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Computes new digest values for the manifest entries and
	 * adds them to the manifest if the section does not exist or
	 * replaces the value if the section exists and the values don't
	 * match.
	 * @param jar
	 * 		JarFile containing the JAR file to be signed
	 * @param hashAlgorithm
	 * 		The hash algorithm used for computing digests.
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws SignatureFileException
	 */
	public boolean digestEntries(JarFile jar, DigestAlgorithm hashAlgorithm) 
		throws IOException,NoSuchAlgorithmException,SignatureFileException,
			   InvalidEntryException,ManifestUpdateException {
		
		if(jar == null) {
			return false;
		}
		
		if(hashAlgorithm == null) {
			return false;
		}
		
		Enumeration entries = jar.entries();
		
		JarEntry entry = null;
		String entryName = null;
		String digest = null;
		EntrySection section = null;

		while(entries.hasMoreElements()) {
			
			entry = (JarEntry)entries.nextElement();
			entryName = entry.getName();
			
			//skip directories and signature related entries
			if(entry.isDirectory() || JarVerifier.isSignatureRelated(entryName)) {
				continue;
			}
			
			digest = JarVerifier.digestBase64(jar.getInputStream(entry),hashAlgorithm.toString());
			section = null;
			
			//check if the section with name <entryName> exists in the list
			if(hasSection(this.manifest,entryName)) {
				//if there is no attribute <hashAlgorithm>-Digest, add it
				//either after existing attributes or replace an existing
				//hash value (if not equal to computed digest)

				//if digest value unchanged, don't touch it
				if(!digestChanged(digest,entryName,hashAlgorithm.getDigestName())) {
					continue;
				}
				
				if(!updateDigest(entryName,digest,hashAlgorithm.getDigestName())) {
					throw new InvalidEntryException("An entry digest attribute could not be updated!");
				}
				
			} else {
				
				//if not, create new entry and attribute
				section = createSection(entryName,digest,hashAlgorithm.getDigestName());
				addSection(section);
			}
		}

		//if there were any changes, rebuild the internal structures
		if(this.mainChanged || this.sectionsChanged) {
			// Only a rebuild moves changes made to the Manifest object into mainBytes and
			// sectionBytes, which every later byte or stream getter reads from.
			rebuildSections();
		}
		
		return true;
	}
	
	private boolean addSection(EntrySection section) {
		if((this.manifest == null) || (section == null)) {
			return false;
		}
		
		// Put replaces any section with the same key; it is only reached when hasSection found no
		// plain, "/" or "./" variant of the name.
		this.manifest.getEntries().put(section.getEntryName(), section.getAttributes());
		this.sectionsChanged = true;
		
		return true;
	}
	
	private EntrySection createSection(String entryName,String digestValue,String digestAttributeName) 
	throws SignatureFileException,InvalidEntryException {
		if((digestAttributeName == null) || (digestAttributeName.length() == 0)) {
			throw new SignatureFileException("digestAttributeName is null or empty.");
		}
		
		EntrySection section = new EntrySection(entryName);
		section.putAttribute(digestAttributeName, digestValue);

		return section;
	}

	private Attributes findSection(String entry) {
		Attributes attributes = this.manifest.getAttributes(entry);
		if(attributes == null) {
			attributes = this.manifest.getAttributes("/"+entry);
		}
		if(attributes == null) {
			attributes = this.manifest.getAttributes("./"+entry);
		}
		return attributes;
	}

	/**
	 * Check if the value of a given digest attribute differs from a specified value.
	 * @param digest
	 * 	The new computed digest value.
	 * @param entry
	 *  The entry name for which to search.
	 * @param digestAttributeName
	 * 	The name of the attribute that contains the digest value.
	 * @return
	 * 	false if the attribute is present and its value equal to the specified value.
	 * 	Otherwise, true is returned.
	 */
	private boolean digestChanged(String digest,String entry,String digestAttributeName) {
		
		if((digest == null) || (digest.length() == 0)
			||(entry == null) || (entry.length() == 0)
			||(digestAttributeName == null) || (digestAttributeName.length() == 0)) {
				return true;
		}
		
		if(this.manifest == null) {
			return true;
		}
		
		Attributes attributes = null;
		String aux = null;
		
		// The lookup accepts the same "/" and "./" prefixes as hasSection.
		attributes = findSection(entry);
		if(attributes == null) {
			//this method assumes that the section already exists
			return true;
		}
		
		aux = attributes.getValue(digestAttributeName);
		if(aux == null || aux.length() == 0) {
			//this method assumes that the attribute already exists and has a value
			return true;
		}
		 
		if(aux.equals(digest)) {
			return false;
		}
		
		return true;
		
	}
	
	
	/**
	 * Adds, replaces or updates an attribute in a specified section.
	 * @param entry
	 * 	The entry name to be modified
	 * @param digest
	 * 	The new computed digest attribute value
	 * @param digestAttributeName
	 * 	The name of the digest attribute (<hash.name>-Digest)
	 * @return
	 * 	true if the attribute was set, false if the manifest or the section is missing.
	 * @throws InvalidEntryException 
	 */
	private boolean updateDigest(String entry,String digest,String digestAttributeName) 
	throws InvalidEntryException,SignatureFileException {
		
		if((digestAttributeName == null) || (digestAttributeName.length() == 0)) {
			throw new SignatureFileException("digestAttribute parameter is null or empty.");
		}
		
		if((entry == null) || (entry.length() == 0)) {
			throw new InvalidEntryException("entry parameter is null.");
		}
		
		if(this.manifest == null) {
			return false;
		}
		
		Attributes attributes = null;
		
		attributes = findSection(entry);
		
		if(attributes == null) {
			return false;
		}
		
		try {
			attributes.putValue(digestAttributeName, digest);
		} catch(IllegalArgumentException iae) {
			// Only the cause of the IllegalArgumentException is passed on, not the exception
			// itself, so its stack trace does not appear in the wrapped exception.
			throw new SignatureFileException("The attribute name or value is not valid!. Details: "+iae.getMessage(),iae.getCause());
		}
		
		sectionsChanged = true;

		return true;
	}
	
	/**
	 * Returns a stream over the raw bytes of the main section of the manifest.
	 */
	public InputStream getMainBytes(){ return new ByteArrayInputStream(this.mainBytes);}
	
	/**
	 * Returns a list of ManifestSection objects which contain the manifest
	 * sections (main section excluded).
	 * @return
	 * 	List of ManifestSection objects or an empty list if no sections present.
	 * @throws ManifestUpdateException 
	 */
	public List<ManifestSection> getEntries()
		throws ManifestUpdateException {
		
		final List<ManifestSection> entries = new ArrayList<ManifestSection>();
		
		ByteArrayInputStream bais = new ByteArrayInputStream(this.sectionBytes);
		
		// Main-first mode is off because sectionBytes holds no main section, so every block
		// becomes a ManifestSection.
		SectionParser p = new SectionParser(false) {
			
			@Override
			public void onSection(byte[] section) 
				throws ManifestUpdateException {
				try {
					entries.add(new ManifestSection(section));
				} catch(IOException ioe) {
					throw new ManifestUpdateException(ioe.getMessage(),ioe);
				} catch(InvalidEntryException iee) {
					throw new ManifestUpdateException(iee.getMessage(),iee);
				}
			}

		};
		
		p.parse(bais);
		
		return entries;
	}


	/**
	 * Returns a stream over the whole manifest: the main section bytes
	 * followed by the bytes of the other sections. If changes have occurred
	 * in the manifest, they are mirrored in the returned stream.
	 */
	public InputStream getCombinedStream() {

		ByteArrayInputStream mainIs = new ByteArrayInputStream(this.mainBytes);
		ByteArrayInputStream entriesIs = new ByteArrayInputStream(this.sectionBytes);		
		
		SequenceInputStream sis = new SequenceInputStream(mainIs,entriesIs);

		return sis;
	}
	
	/**
	 * Rebuilds the internal mainBytes, sectionBytes array using the current
	 * manifest object
	 * @throws ManifestUpdateException
	 */
	private void rebuildSections()
	throws ManifestUpdateException {
		
		if((!this.mainChanged) && (!this.sectionsChanged)) {
			return;
		}
		
		ByteArrayOutputStream baos = null;
		ByteArrayOutputStream btBaos = null;
		ByteArrayInputStream bais = null;
		byte[] bytes = null;
		
		try {
			
			//extract bytes from manifest object
			baos = new ByteArrayOutputStream();
			// The whole manifest is serialized again from the Manifest object, so the rewritten
			// bytes may differ from the input in order and line wrapping.
			manifest.write(baos);
			baos.flush();
			baos.close();
			
			bytes = baos.toByteArray();
			
			//extract main and section bytes
			bais = new ByteArrayInputStream(bytes);
			
			btBaos = new ByteArrayOutputStream();
			final ByteArrayOutputStream btBaosCopy = btBaos;

			SectionParser p = new SectionParser(true) {

				@Override
				public void onMainSection(byte[] section)
					throws ManifestUpdateException {
					// Each part is replaced only when its own flag is set, so an unchanged main
					// section keeps its original bytes and its digest stays stable.
					if(mainChanged) {
						mainBytes = section;
					}
					
				}

				@Override
				public void onSection(byte[] section)
					throws ManifestUpdateException {
					if(sectionsChanged) {
						try {
							btBaosCopy.write(section);
						} catch(IOException ioe) {
							throw new ManifestUpdateException(ioe.getMessage(),ioe);
						}
					}
				}
				
				
			};
			
			p.parse(bais);
			
			if(this.sectionsChanged) {
				sectionBytes = btBaos.toByteArray();		
			}
			
		} catch(IOException ioe) {
			throw new ManifestUpdateException(ioe.getMessage(),ioe);
		} finally {
			if(baos != null) {
				try {baos.close();} catch(IOException ioe){}
			}
			
			if(btBaos != null) {
				try {btBaos.close();} catch(IOException ioe){}
			}
		}
		
	}

	/**
	 * Reads the manifest from an input stream
	 * @param is
	 * 	InputStream from which to read the data in.
	 * @throws ManifestUpdateException
	 * 	If an error while reading or parsing the manifest is found.
	 */
	private void readManifest(InputStream is) 
		throws ManifestUpdateException {
		
		if(is == null) {
			throw new ManifestUpdateException("Manifest file can not be parsed. Input stream is null.");
		}
		
		final ByteArrayOutputStream sections = new ByteArrayOutputStream();
		
		//create section parser -> calls onMainSection when main section read
		//onSection called for each remaining section
		SectionParser p = new SectionParser(true) {
			
			@Override
			public void onMainSection(byte[] section)
				throws ManifestUpdateException {
				// Assigned inside the callback; if the stream is empty this is never called and
				// mainBytes stays null, so getMainBytes and getCombinedStream would then throw.
				mainBytes = section;
			}

			@Override
			public void onSection(byte[] section)
				throws ManifestUpdateException {
				try {
					sections.write(section);
				} catch(IOException ioe) {
					throw new ManifestUpdateException(ioe.getMessage(),ioe);
				}
			}
			
		};
		
		// The parser closes the stream when it finishes, so callers must not use it afterwards.
		p.parse(is);
		
		sectionBytes = sections.toByteArray();
	}

	/**
	 * Creates an empty manifest. Main attributes will use
	 * these values: 
	 * <ul>
	 * <li>Manifest version - 1.0
	 * <li>Created-By - value of key CreatedByValue from the resource bundle
	 * </ul>
	 * 
	 * @return
	 * 	A JarManifest object which represents an empty manifest.
	 * @throws MissingParameterException 
	 * 	If the resource bundle could not be loaded.
	 * @throws IOException 
	 * @throws ManifestUpdateException 
	 */
	public static JarManifest create() 
	throws MissingParameterException,IOException, ManifestUpdateException {
		
		Manifest manifest = new Manifest();
		
		Attributes mainAtts = manifest.getMainAttributes();
		
		mainAtts.putValue(Attributes.Name.MANIFEST_VERSION.toString(),MANIFEST_VERSION_VALUE);
		
		ResourceBundle bundle = JarSigner.getResourceBundle();
		
		if(bundle == null) {
			throw new MissingParameterException("resource bundle could not be loaded.");
		} else {
		
			mainAtts.putValue(CREATED_BY, bundle.getString(CREATED_BY_KEY));
		}
		
		JarManifest jm = null;
		InputStream is = null;
		ByteArrayOutputStream baos = null;
		
		
		try {
			// The new manifest is written to bytes and parsed back, so the raw arrays have the
			// same layout that rebuildSections later produces.
			baos = new ByteArrayOutputStream();
			manifest.write(baos);
			baos.flush();
			
			byte[] bytes = baos.toByteArray();
			is = new ByteArrayInputStream(bytes);
			
			jm = new JarManifest(manifest,is);
		} finally {
			if(baos != null) {
				try {baos.close();} catch(IOException ioe) {}
			}
			
			if(is != null) {
				try {is.close();} catch(IOException ioe) {}	
			}
		}
		
		return jm;
	}


	private class EntrySection {
		
		private String entryName = null;
		
		private Attributes attributes = null;
		
		public EntrySection(String entryNameString) 
			throws InvalidEntryException {
			if((entryNameString == null) || (entryNameString.length() == 0)) {
				throw new InvalidEntryException("The entryNameString parameter can not be null or empty.");
			}
			
			this.entryName = entryNameString;
			this.attributes = new Attributes();
		}
		
		public void putAttribute(String name,String value)
		throws SignatureFileException {
			
			try {
				this.attributes.putValue(name, value);
			} catch(IllegalArgumentException iae) {
				throw new SignatureFileException("The attribute could not be added as it contains invalid content. Details: "+iae.getMessage(),iae.getCause());
			}
			
		}
	
		public String getEntryName() {
			return this.entryName;
		}
		
		public Attributes getAttributes() {
			return this.attributes;
		}
		
	}

	
}
