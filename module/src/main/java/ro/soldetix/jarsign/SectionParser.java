/*
 * Splits a manifest byte stream into sections and hands each section's raw bytes to callbacks,
 * with the terminating line breaks included. A section ends when the current run of CR and LF
 * bytes matches one of three terminator sequences from ManifestValidator. When mainFirst is set,
 * the first section goes to onMainSection and later ones go to onSection. Bytes left after the
 * last terminator are delivered once the stream ends.
 */
package ro.soldetix.jarsign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ro.soldetix.signing.error.ManifestUpdateException;

/**
 * Splits a manifest file into its sections.
 */
public abstract class SectionParser {
	
	//if true, onMainSection must be called before any
	//call to onSection
	private boolean mainFirst = false;
	
	//if this is true, parse stops
	private boolean stopped = false;

	public SectionParser(boolean mainFirst) {
		this.mainFirst = mainFirst;
	}
	
	public void parse(InputStream is)
		throws ManifestUpdateException {
		
		if(is == null) {
			throw new ManifestUpdateException("null input stream");	
		}
		
		stopped = false;
		
		boolean firstTime = true;
		int b = -1;
		ByteArrayOutputStream baosTemp = null;
		ByteArrayOutputStream baos = null;
		
		try {
				
			baosTemp = new ByteArrayOutputStream();
			baos = new ByteArrayOutputStream();
			
			// The stopped flag is checked before each read, so a callback can call stop() and end
			// the loop after the section it was given.
			while((!stopped) && ((b = is.read()) != -1)) {
				baos.write(b);
				
				switch(b) {
					case (int)'\r':
					case (int)'\n':
						
						
						// baosTemp holds only the current run of CR/LF bytes, because any other
						// byte clears it in the default branch.
						baosTemp.write(b);
						
						// The run must have exactly a terminator's length and bytes, so a longer
						// run of line breaks does not match.
						if(	((baosTemp.size() == ManifestValidator.HEADER_TERMINATOR.length)
							&&(		matches(
									baosTemp.toByteArray(),
									ManifestValidator.HEADER_TERMINATOR)))
						|| ((baosTemp.size() == ManifestValidator.LF_LF.length)
								&&(matches(
										baosTemp.toByteArray(),
										ManifestValidator.LF_LF)))
						|| ((baosTemp.size() == ManifestValidator.CR_CR.length)
								&&(matches(
										baosTemp.toByteArray(),
										ManifestValidator.CR_CR)))) {
							
							
							//the first section goes to onMainSection when mainFirst is set
							if(mainFirst && firstTime) {
								firstTime = false;		
								onMainSection(baos.toByteArray());
							} else {
								onSection(baos.toByteArray());
							}
							
							baos.reset();
						}

						break;
					default:
						
						baosTemp.reset();
				}
			}
			
			// After stop(), b still holds the last byte read, so the buffered remainder is not
			// delivered.
			if(b == -1) {
				
				//get the last section of the manifest file
				byte[] bytes = baos.toByteArray();
										
				if((bytes != null) && (bytes.length > 0)) {
					
					//the first section goes to onMainSection when mainFirst is set
					if(!mainFirst || !firstTime) {
						onSection(bytes);
					} 
					
					else {
						onMainSection(bytes);
					}
				}
			}
			
		} catch(IOException ioe) {
			throw new ManifestUpdateException(ioe.getMessage(),ioe);
		} finally {

			
			// parse closes the caller's stream, so it cannot be reused afterwards.
			if(is != null) {
				try {is.close();} catch(IOException ioe){}
			}
			
			if(baos != null) {
				try {baos.close();} catch(IOException ioe){}
			}
			
			if(baosTemp != null) {
				try {baosTemp.close();} catch(IOException ioe){}
			}
			
			
		}
			
	}
	
	public void onMainSection(byte[] section)
	throws ManifestUpdateException{
		//does nothing by default
	}
	
	public abstract void onSection(byte[] section)
	throws ManifestUpdateException;
	
	public void stop() {
		this.stopped = true;
	}
	
	private boolean matches(byte[] a,byte[] b) {
		
		if((a == null)||(b==null)) {
			return false;
		}
		
		if(a.length != b.length) {
			return false;
		}
		
		for(int i=0; i<a.length; i++) {
			if(a[i] != b[i]) {
				return false;
			}
		}
		
		return true;
	}
}
