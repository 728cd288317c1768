package ro.soldetix.jarsign;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.List;

public class LineWrapper {
	
	/** The default line length. */
	public static final int DEFAULT_LINE_LENGTH = 72;

	private static final String ENCODING = "UTF8";
	
	protected LineWrapper() {}
	
	/**
	 * Wraps the given string at maxLength.
	 * @param s A string.
	 * @param maxLength The maximum length after which the string should be wrapped.
	 * @return A line-wrapped representation of the string, if the input parameters were correct,
	 * null if not (if s is null or if the string can't be wrapped at maxLength using the
	 * specified encoding).
	 * @throws UnsupportedEncodingException If the encoding specified is not valid.
	 */
	public static String wrap(String s, int maxLength) throws UnsupportedEncodingException {
		if (s == null || s.length() == 0) {
			return null;
		}
		
		//determine the maximum line length
		//if maxLength is invalid, use the default line length
		int lineMax = maxLength;
		if (lineMax <= 0) {
			lineMax = LineWrapper.DEFAULT_LINE_LENGTH;
		} 
		
		byte[] stringBytes = s.getBytes(ENCODING);
		
		//if the string's length is less than lineMax - 2, 
		//it is not necessary to wrap it at all
		//the 2 bytes are necessary because a line-ending 
		//sequence has to be added to the line
		if (stringBytes.length <= lineMax - 2) {
			return s + "\r\n";
		}
		
		//the string will be split into substrings
		List<String> subStringList = new ArrayList<String>();
		
		//the accumulated offset is the sum of the byte lengths of all
		//previous substrings within s
		int accumulatedOffset = 0;
		
		String subString = null;
		int length = 0;
		// The first line carries up to 70 bytes; each continuation line carries 69 plus a leading
		// space, both ending in CRLF.
		while (accumulatedOffset <= stringBytes.length - 1) {
			byte[] subBytes = null;
			if (accumulatedOffset == 0) {
				//the first line only needs to leave 2 bytes for the CRLF 
				length = lineMax - 2;
			} else {
				//continuation lines start with a blank space, 
				//so leave 1 byte for it and 2 bytes for the CRLF
				length = lineMax - 3;
			}
			subBytes = null;
			subString = null;
			// Shrink the chunk one byte at a time until it decodes, so a multi-byte UTF-8
			// character is never split across two lines.
			while (subString == null && length > 0) {
				subBytes = subStringBytes(stringBytes, 
						accumulatedOffset, 
						length);
				
				subString = decodeBytes(subBytes, ENCODING);
				if (subString == null) {
					length--;
				}
			} //while
			
			// With lineMax of 3 or less, a string that needs wrapping leaves no room for a chunk,
			// so null is returned.
			if (subString == null) {
				//decoding the string failed
				return null;
			}
			
			//continuation lines are preceded by a space character
			if (accumulatedOffset != 0) {
				subString = ManifestValidator.CONTINUATION_PREFIX + subString;
			}

			//add the CRLF line ending sequence so that it is possible to copy this
			//method's output directly into an existing document
			subString += "\r\n";
			
			subStringList.add(subString);
			
			// Advance by the bytes actually taken, which may be fewer than length after shrinking
			// or at the end of the string.
			accumulatedOffset += subBytes.length;

		} //while
		
		//no out-of-loop decoding errors occured, return the wrapped string 
		int listSize = subStringList.size();
		if (listSize > 0) {
			String resultString = "";
			for (int i = 0; i < listSize; i++) {
				resultString += subStringList.get(i);
			}
			return resultString;
		} else {
			return null;
		}
	}
	
	/**
	 * The end is clamped to the array, so the last chunk may be shorter than length.
	 */
	private static byte[] subStringBytes(byte[] s, int offset, int length) {
		if (s == null || s.length == 0 || 
			offset > s.length - 1 ||
			length < 0) {
			return null;
		}
		
		int sqBegin = offset;
		
		int sqEnd = 0;
		if (offset + length <= s.length) {
			sqEnd = offset + length - 1;
		} else {
			sqEnd = s.length - 1;
		}
		byte[] subStringBytes = new byte[sqEnd - sqBegin + 1];
		System.arraycopy(s, sqBegin, subStringBytes, 0, subStringBytes.length);
		return subStringBytes;
	}
	
	/**
	 * A fresh decoder reports malformed or truncated input as an exception instead of replacing
	 * it, which signals a split character.
	 */
	private static String decodeBytes(byte[] bytes, String charsetName) {
		Charset charset = Charset.forName(charsetName);
		CharsetDecoder decoder = charset.newDecoder();
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		
		try {
			return decoder.decode(byteBuffer).toString();
		} catch (CharacterCodingException ex) {
			//the bytes are not a complete, valid sequence in the given encoding
			return null;
		}
	}
}
