package ro.soldetix.guiutil;

import java.io.File;
import java.util.Locale;

/**
 * Sets the extension of a file chosen in a save dialog.
 */
public final class FileExtensionsUtil {

    /** Utility classes should not have a public or default constructor. */
    private FileExtensionsUtil() {
    }

    /**
     * Gives the file the extension ext: an extension of the filter that the name already ends with
     * is replaced, otherwise ext is appended. The file stays in its folder.
     *
     * @return the renamed file; null for a null file; the file itself for a null extension
     */
    public static File updateExtensionForFile(File file, ExtensionsFileFilter filter, String ext) {
        if (file == null) {
            return null;
        }
        if (ext == null) {
            return file;
        }
        String name = file.getName();
        String lowerName = name.toLowerCase(Locale.ENGLISH);
        if (filter != null) {
            // Only the first extension of the filter that matches is removed.
            for (String extension : filter.getExtensions()) {
                if (lowerName.endsWith("." + extension.toLowerCase(Locale.ENGLISH))) {
                    // Cuts the extension and its dot and keeps the rest of the name in its own
                    // case. For example, "keys.JKS" with "jks" and ext "p12" becomes "keys.p12".
                    name = name.substring(0, name.length() - extension.length() - 1);
                    break;
                }
            }
        }
        // A file without a parent folder stays a bare relative name.
        return new File(file.getParentFile(), name + "." + ext);
    }
}
