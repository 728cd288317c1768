package ro.soldetix.certrequest;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;

/**
 * Small stream, URI and resource bundle helpers of the signing code.
 */
public final class IoUtils {

	private IoUtils() {
	}

	/**
	 * @return the text for key, or "" if the bundle is null or has no such key
	 */
	public static String getBundleStringOrEmpty(String key, ResourceBundle rb) {
		// A null key is answered here, before getString would throw NullPointerException for it.
		if (rb == null || key == null) {
			return "";
		}
		try {
			return rb.getString(key);
		} catch (MissingResourceException ex) {
			return "";
		}
	}

	/**
	 * @return all bytes of the stream, read to its end
	 */
	public static byte[] getBytes(InputStream in) throws IOException {
		return IOUtils.toByteArray(in);
	}

	/**
	 * @return the last segment of the URI's path (the file name), still URI-encoded
	 */
	public static String getLastPathSegment(URI uri) {
		String path = uri.getRawPath();
		// E.g. "/a/b/c%20d.txt" gives "c%20d.txt"; a path ending in "/" gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * @return the URI of the parent directory, ending in "/"
	 */
	public static String getUriDirectory(URI uri) {
		// E.g. "file:/a/b/c.txt" gives "file:/a/b/".
		return uri.resolve(".").toString();
	}
}
