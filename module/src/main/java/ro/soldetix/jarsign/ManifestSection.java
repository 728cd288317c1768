package ro.soldetix.jarsign;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.NoSuchAlgorithmException;

import ro.soldetix.signing.error.InvalidEntryException;

/**
 * A single section of a JAR manifest (main section excluded). It keeps the
 * raw bytes of the section and the entry name parsed from its first line.
 * Every such section contains the following info about a file within the JAR:
 * <ul>
 * <li>name (the full path to the file inside the JAR)</li>
 * <li>hash (a digest made on the file contents)</li>
 * </ul>
 */
public class ManifestSection {
	
	/**
	 * The name header
	 */
	public static final String NAME_HEADER = "Name";
	
	//entry name
	private String entryName = null;
	
	//raw bytes of the section
	private byte[] data = null;
	
	/**
	 * The array is kept as given, not copied, so later changes by the caller show up in the
	 * digest; parse runs at once so a section without a leading Name line is rejected on
	 * construction.
	 */
	public ManifestSection(byte[] rawBytes)
		throws IOException,InvalidEntryException {
		this.data = rawBytes;
		parse();
	}
	
	/**
	 * Extracts the entry name from the raw manifest byte array
	 * @throws IOException
	 * @throws InvalidEntryException
	 */
	private void parse()
		throws IOException,InvalidEntryException {
		// A null array leaves the entry name null instead of failing, which getEntryName reports
		// and computeDigest later turns into an IOException.
		if(this.data == null) {
			return;
		}
		
		StringReader sr = null;
		BufferedReader br = null;
		String aux = null;
		
		try {
			
			aux = new String(this.data,ManifestValidator.UTF8_CHARSET);
			
			sr = new StringReader(aux);
			br = new BufferedReader(sr);
			
			aux = br.readLine();
			
			if(aux == null) {
				throw new InvalidEntryException(
						"The entry name could not be parsed.");
			}
			
			//here we assume that the first line must strictly be the entry name
			if(!JarVerifier.startsWithIgnoreCase(aux, NAME_HEADER+": ")) {
				throw new InvalidEntryException(
						"The entry name could not be parsed.");
			}
			
			// The value starts after the first ": " in the line, so a name containing ": " keeps
			// the rest intact. For "Name: a/b.class" this gives "a/b.class".
			this.entryName = aux.substring(aux.indexOf(": ")+": ".length());
			
			aux = br.readLine();
			
			//continuation lines start with a space
			while((aux != null) && (aux.startsWith(" "))) {
				this.entryName+=aux.substring(1);
				aux = br.readLine();
			}
			
		} finally {
			if(br != null) {
				try {br.close();} catch(IOException ioe){}
			}
			
			if(sr != null) {
				sr.close();
			}
		}
	}
	

	/**
	 * Computes the hash of the JAR entry section
	 * @param hashAlgorithm
	 *        The algorithm to use for hashing.
	 * @return
	 * 		String with base64 encoded data.
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public String computeDigest(String hashAlgorithm)
	throws NoSuchAlgorithmException,IOException {
		if((hashAlgorithm == null) || (hashAlgorithm.length() == 0)) {
			throw new NoSuchAlgorithmException("digest algorithm required!");
		}

		if(this.data == null) {
			throw new IOException("Cannot compute hash on a null byte array.");
		}
		
		String hashed = null;
		ByteArrayInputStream bais = null;
		
		bais = new ByteArrayInputStream(data);
		
		// The digest covers the whole raw section, including its terminating blank line, so the
		// bytes must stay exactly as they were read.
		hashed = JarVerifier.digestBase64(bais, hashAlgorithm);
		
		return hashed;
	}
	
	/**
	 * Return the entry name
	 * @return
	 * 		A String containing the name of the manifest section
	 * 		or null if not available.
	 */
	public String getEntryName() {
		return this.entryName;
	}
	
	/**
	 * Returns the raw data bytes
	 * @return
	 * 		The byte array containing the manifest section
	 */
	public byte[] getData() {
		return this.data;
	}
	
}
