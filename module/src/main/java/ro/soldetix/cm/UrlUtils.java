package ro.soldetix.cm;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import org.apache.commons.io.FilenameUtils;

/**
 * Names shown for a URL in titles and messages.
 */
public final class UrlUtils {

    /** Utility classes should not have a public or default constructor. */
    private UrlUtils() {
    }

    /**
     * @return the last segment of the URL path, decoded, e.g. "ca.crl"; the whole URL if it has
     * none
     */
    public static String getShortName(String url) {
        if (url == null) {
            return null;
        }
        String decoded = url;
        try {
            // Decoding also turns '+' into a space. A malformed '%' escape throws
            // IllegalArgumentException and leaves the raw URL.
            decoded = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            decoded = url;
        }
        String name = FilenameUtils.getName(decoded);
        // A URL ending in '/' has an empty last segment, so the undecoded URL is returned.
        return name.isEmpty() ? url : name;
    }

    /**
     * @return the local path for a file: URL, else the URL itself
     */
    public static String getLocation(String url) {
        // The scheme check ignores case and looks at the first five characters only.
        if ((url == null) || !url.regionMatches(true, 0, "file:", 0, 5)) {
            return url;
        }
        try {
            // File(URI) rejects URIs that are not hierarchical, or that have an authority or a
            // query. Those come back unchanged.
            return new File(new URI(url)).getPath();
        } catch (URISyntaxException | IllegalArgumentException ex) {
            return url;
        }
    }
}
