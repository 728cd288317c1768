package ro.soldetix.jarsign;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import ro.soldetix.signing.error.JarCreationException;
import ro.soldetix.signing.error.SignatureBlockException;
import ro.soldetix.certrequest.FileSaver;

/**
 * Writes a Jar file with a new manifest and, optionally, a signature file 
 * and signature block for one signer, as defined by the Jar file specification.
 */
public class JarSignerO {

	private static final String MANIFEST_DIR = "META-INF/";
	
	private static final String MANIFEST_FILE = "MANIFEST.MF";
	
	private static final int BUFFER_SIZE = 2048;
	
	private String outputFileName = null;
	
	private File outputFile = null;
	
	private JarFile inputJar = null;
	
	private JarManifest manifestHandler = null;
	
	private SignatureFile signatureFile = null;
	
	private CmsSigner blockSigner = null;
	
	private String signatureName = null;
	
	private OutputStream outputStream = null;
	
	private JarOutputStream jarOutput = null;
	
	private FileSaver outputFileWriter = null;
	
	private boolean replacesInput = false;

	public JarSignerO(JarFile jarFile, String jarFileName, JarManifest manifestHandlerObj) 
			throws JarCreationException, IOException {
		
		if (jarFile == null) {
			throw new JarCreationException("jarFile parameter required.");
		}
		if (manifestHandlerObj == null ) {
			throw new JarCreationException("manifestHandlerObj parameter required.");
		}
		
		this.inputJar = jarFile;
		this.manifestHandler = manifestHandlerObj;

		// The name is compared as a plain string with JarFile.getName(), so another spelling of
		// the same path counts as a different name.
		if (jarFileName != null && jarFileName.length() != 0) {
			if (!jarFileName.equals(jarFile.getName())) {
				this.outputFileName = jarFileName;
				this.replacesInput = true;	//the new output jar file is different than the old input jar file
			} else {
				this.outputFileName = jarFile.getName();
				this.replacesInput = false; //the output file has the same name as the input file
			}
		} else {
			//change the original file
			this.outputFileName = jarFile.getName();
			this.replacesInput = false; //the output file has the same name as the input file
		}
		this.outputFile = new File(this.outputFileName);
		
		//writes the output jar file
		this.outputFileWriter = new FileSaver(this.outputFile); 
	}

	/**
	 * The arguments are not checked here; sign writes signature files only when all three are set
	 * and the name is not empty.
	 */
	public void setSignatureParams(SignatureFile sigFile, CmsSigner sigBlockGen, 
			String signatureName) {
		this.signatureFile = sigFile;
		this.blockSigner = sigBlockGen;
		this.signatureName = signatureName;
	}
	
	public boolean sign() throws IOException, SignatureBlockException {
		try {
			this.outputStream = outputFileWriter.getOutputStream();
			// The manifest goes in as the first entry, before any copied entry, because
			// JarInputStream finds a manifest only at the start of the archive.
			this.jarOutput = new JarOutputStream(this.outputStream);
			
			//write the new MANIFEST file
			writeManifest(manifestHandler);
			
			//copy the entries of the original jar file, except the 
			//MANIFEST file
			boolean addSigBlock = false;
			if (signatureFile != null && blockSigner != null && 
				signatureName != null && signatureName.length() != 0) {
				addSigBlock = true;
			}
			Enumeration<JarEntry> jarEntries = this.inputJar.entries();
			while (jarEntries.hasMoreElements()) {
				JarEntry tempEntry = jarEntries.nextElement();
				
				String entryName = tempEntry.getName();
				// Inside META-INF, the old manifest and this signer's old .SF and block file are
				// skipped because new ones are written; copying them too would repeat an entry
				// name, which JarOutputStream rejects with a ZipException.
				if (!entryName.startsWith(MANIFEST_DIR)) {
					//this is not in the META-INF dir
					//copy it
					copyEntry(tempEntry);
					continue;
				} else {
					//this is in the META-INF directory
					//do not copy the MANIFEST.MF file or the current signer's signature file and signature block file
					if (!entryName.equals("META-INF/" + MANIFEST_FILE) &&
							(!addSigBlock || 
							!(entryName.equals("META-INF/" + signatureName + ".SF") ||
							  entryName.equals("META-INF/" + signatureName + blockSigner.getFileExtension())))) {
						//write this entry
						copyEntry(tempEntry);
					}  	
				}
			} //while
			
			//write the signer's signature file and signature block file
			writeSignatureFiles();
			
			//finish the jar so that write errors are reported to the caller
			this.jarOutput.close();
			
		} catch (IOException ex) {
			// After an IOException, getOutputFile returns null.
			this.outputFile = null;
			throw ex;
		} finally {
			// Closing jarOutput also closes outputStream, so the raw stream is closed directly
			// only when the jar stream was never created.
			if (this.jarOutput != null) {
				try {
					this.jarOutput.close();
				} catch (IOException ex) {}
			} else if (this.outputStream != null) {
				try {
					this.outputStream.close();
				} catch (IOException ex) {}
			}
			// The input jar is closed in every case, so an instance can run sign only once.
			if (this.inputJar != null) {
				try {
					this.inputJar.close();
				} catch (IOException ex) {}
			} 
			if (this.outputFileWriter != null) {
				this.outputFileWriter.finish();
				if (this.replacesInput) {
					this.outputFileWriter.deleteBackup();
				}
			}
		}
		return true;
	}
	
	public File getOutputFile() {
		return this.outputFile;
	}
	
	private void copyEntry(JarEntry entry) throws IOException {
		InputStream entryStream = null;
		try {
			// The original JarEntry is passed on, so its name, time and method carry over to the
			// copy.
			this.jarOutput.putNextEntry(entry);
			entryStream = this.inputJar.getInputStream(entry);
			
			byte[] buf = new byte[BUFFER_SIZE];
			int bytesRead = -1;
			while ((bytesRead = entryStream.read(buf)) != -1) {
				this.jarOutput.write(buf, 0, bytesRead);
			}
			this.jarOutput.closeEntry();
		} finally {
			if (entryStream != null) {
			    entryStream.close();
			}
		}
	}
	
	private void writeManifest(JarManifest mgr) throws IOException {
		InputStream fileStream = null;
		try {
			JarEntry manifestEntry = new JarEntry(MANIFEST_DIR + MANIFEST_FILE);
			this.jarOutput.putNextEntry(manifestEntry);	
			fileStream = mgr.getCombinedStream();
			
			byte[] buf = new byte[BUFFER_SIZE];
			int bytesRead = -1;
			while ((bytesRead = fileStream.read(buf)) != -1) {
				this.jarOutput.write(buf, 0, bytesRead);
			}
			this.jarOutput.closeEntry();
		} finally {
			if (fileStream != null) {
			    fileStream.close();
			}
		}
	}

	/**
	 * This is the same condition as addSigBlock in sign, so the files skipped during copying are
	 * exactly the ones written here.
	 */
	private void writeSignatureFiles() throws IOException, SignatureBlockException {
		if (this.signatureFile == null || this.blockSigner == null ||
				this.signatureName == null || this.signatureName.length() <= 0) {
			return;
		}
		
		byte[] sigFileBytes = null;
		JarEntry sigFileEntry = null;
		
		byte[] sigBlockBytes = null;
		JarEntry sigBlockEntry = null;
		
		// The same bytes are written as the .SF entry and then signed; the detached signature
		// holds no content, so it can only be verified against these exact bytes.
		sigFileBytes = this.signatureFile.toBytes();

		sigFileEntry = new JarEntry(MANIFEST_DIR + signatureName + ".SF");
		
		//put the current entry in the current position in the output stream
		this.jarOutput.putNextEntry(sigFileEntry);	

		//write the bytes
		this.jarOutput.write(sigFileBytes);
		
		//finish writing the entry
		this.jarOutput.closeEntry();
		
		//sign the signature file and obtain the signature block file
		sigBlockBytes = this.blockSigner.sign(sigFileBytes); 
		
		//create the signature block file jar entry
		sigBlockEntry = new JarEntry(MANIFEST_DIR + signatureName + this.blockSigner.getFileExtension());

		//put the current entry in the current position in the output stream
		this.jarOutput.putNextEntry(sigBlockEntry);	

		//write the bytes
		this.jarOutput.write(sigBlockBytes);
		
		//finish writing the entry
		this.jarOutput.closeEntry();
	}
	
	public static void main(String[] args) {}
}
