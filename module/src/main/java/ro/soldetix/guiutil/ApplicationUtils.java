package ro.soldetix.guiutil;

import java.io.File;
import java.io.FileNotFoundException;

import org.openide.modules.InstalledFileLocator;

/**
 * Finds the folders installed with the application, such as the samples the file choosers open
 * first.
 */
public final class ApplicationUtils {

    /** Utility classes should not have a public or default constructor. */
    private ApplicationUtils() {
    }

    /**
     * Resolves a folder of the installation, e.g. "doc/samples/keystore": first among the
     * installed files, then beside the platform home, then under the working directory.
     *
     * @throws FileNotFoundException when no such folder exists
     */
    public static File getDirectory(String relativePath) throws FileNotFoundException {
        // The located file may be null or may not be a folder, so every candidate goes through
        // isDirectory before it is returned.
        File directory = InstalledFileLocator.getDefault().locate(relativePath, null, false);
        if (isDirectory(directory)) {
            return directory;
        }
        String netbeansHome = System.getProperty("netbeans.home");
        if (netbeansHome != null) {
            // Looks beside the platform home, not inside it: a home of "/opt/app/platform" gives
            // "/opt/app/doc/samples/keystore".
            directory = new File(new File(netbeansHome).getParentFile(), relativePath);
            if (isDirectory(directory)) {
                return directory;
            }
        }
        directory = new File(System.getProperty("user.dir"), relativePath);
        if (isDirectory(directory)) {
            return directory;
        }
        // The message holds only the relative path that was looked up.
        throw new FileNotFoundException(relativePath);
    }

    private static boolean isDirectory(File directory) {
        return (directory != null) && directory.isDirectory();
    }
}
