package ro.soldetix.guiutil;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts folders, files with one of the given extensions and files with
 * one of the given exact names. Names and extensions are compared ignoring case.
 */
public class ExtensionsFileFilter extends FileFilter {

    private final String[] fileNames;
    private final String[] extensions;
    private final String description;

    /**
     * @param extensions accepted extensions, without the dot
     * @param description the text shown in the chooser's filter list
     */
    public ExtensionsFileFilter(String[] extensions, String description) {
        this(new String[0], extensions, description);
    }

    /**
     * @param fileNames accepted whole file names, e.g. "cacerts"
     * @param extensions accepted extensions, without the dot
     * @param description the text shown in the chooser's filter list
     */
    public ExtensionsFileFilter(String[] fileNames, String[] extensions, String description) {
        // Both arrays are copied, so later changes by the caller do not affect the filter. A null
        // array becomes empty, and then only folders, or names in the other array, are accepted.
        this.fileNames = (fileNames != null) ? fileNames.clone() : new String[0];
        this.extensions = (extensions != null) ? extensions.clone() : new String[0];
        this.description = description;
    }

    @Override
    public boolean accept(File file) {
        if (file == null) {
            return false;
        }
        // Folders are always accepted so the user can still browse through them.
        if (file.isDirectory()) {
            return true;
        }
        // Both sides are lower-cased with a fixed locale, so the match ignores case the same way
        // under every default locale.
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        for (String fileName : fileNames) {
            if (name.equals(fileName.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        for (String extension : extensions) {
            // The dot is required: "keys.jks" matches "jks", but "keysjks" does not.
            if (name.endsWith("." + extension.toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * The accepted extensions, without the dot, in the order given.
     */
    public String[] getExtensions() {
        // Returns a copy, so callers cannot change the filter's extensions.
        return extensions.clone();
    }
}
