package ro.soldetix.cm.certificates.extensions.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers of the extensions editor.
 * 
 */
public final class StringSplitter {

	private StringSplitter() {
	}



	/**
	 * Split a string at each separator, leaving out empty parts.
	 * 
	 * @param value String to split.
	 * @param separator Separator.
	 * @return Parts of the string; an empty list for a null or empty string.
	 */
	public static List<String> split(String value, String separator) {
		List<String> result = new ArrayList<String>();
		if ((value != null) && (value.length() > 0)) {
			int start = 0;
			int index;
			// The separator must not be empty: with an empty one, start never advances and the
			// loop never ends.
			while ((index = value.indexOf(separator, start)) >= 0) {
				// Skips parts left by leading, trailing or adjacent separators. For example,
				// ",a,,b," split at "," gives [a, b].
				if (index > start) {
					result.add(value.substring(start, index));
				}
				start = index + separator.length();
			}
			if (start < value.length()) {
				result.add(value.substring(start));
			}
		}
		return result;
	}



	/**
	 * Check whether the element name or its type name contains the token.
	 * 
	 * @param wrapper Schema element.
	 * @param token Text searched.
	 * @return Whether the element or type name contains the token.
	 */
	public static boolean matches(SchemaElementWrapper wrapper, String token) {
		String elementName = wrapper.getElementDeclaration().getName();
		String typeName = wrapper.getTypeDefinition().getName();
		// The match is case-sensitive. Names of anonymous types are null and are skipped.
		return ((elementName != null) && elementName.contains(token)) || ((typeName != null) && typeName.contains(token));
	}
}
