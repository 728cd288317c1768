package ro.soldetix.cm.cacerts;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;

/**
 * Finds the CA certificate stores (cacerts) of the Java runtimes on this computer.
 */
public final class JvmKeyStoresFinder {

    private static final Logger logger = Logger.getLogger(JvmKeyStoresFinder.class.getName());

    /** Utility classes should not have a public or default constructor. */
    private JvmKeyStoresFinder() {
    }

    /**
     * Looks in the running Java, in JAVA_HOME and in the Java installations found in the Windows
     * registry or in the usual installation folders.
     *
     * @return pairs of entries: the store path (with '/' separators) followed by the Java home it
     * belongs to; each store once
     */
    public static List<String> createJVMCAFilesList(JREKeystoreOptions options) {
        // Keeps the order of discovery and lists each home once. An unset JAVA_HOME adds null,
        // which is skipped below.
        Set<String> homes = new LinkedHashSet<String>();
        homes.add(System.getProperty("java.home"));
        homes.add(System.getenv("JAVA_HOME"));
        if (System.getProperty("os.name", "").toLowerCase().startsWith("win")) {
            try {
                // A failed registry lookup is only logged. The other sources are still searched.
                homes.addAll(PreferencesUtil.createJVMList());
            } catch (IllegalAccessException | InvocationTargetException | RuntimeException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
        for (File root : options.getSearchRoots()) {
            // listFiles gives null for a root that does not exist or cannot be read.
            File[] installations = root.listFiles();
            if (installations != null) {
                for (File installation : installations) {
                    if (installation.isDirectory()) {
                        homes.add(installation.getPath());
                    }
                }
            }
        }

        // Always an even size: each store path is directly followed by its home.
        List<String> result = new ArrayList<String>();
        Set<String> stores = new LinkedHashSet<String>();
        for (String home : homes) {
            if (home == null) {
                continue;
            }
            for (String relativePath : options.getKeyStoreRelativePaths()) {
                File store = new File(home, relativePath);
                if (store.isFile()) {
                    // installations often share one store through links; it is listed once
                    String canonicalPath;
                    try {
                        // When the canonical path cannot be found, duplicates are detected only by
                        // the exact absolute path.
                        canonicalPath = store.getCanonicalPath();
                    } catch (IOException ex) {
                        canonicalPath = store.getAbsolutePath();
                    }
                    if (stores.add(canonicalPath)) {
                        // The listed path is the absolute one, not the canonical one used to tell
                        // stores apart.
                        result.add(FilenameUtils.separatorsToUnix(store.getAbsolutePath()));
                        result.add(FilenameUtils.separatorsToUnix(home));
                    }
                    // Only the first matching layout of a home is used, so the order of the
                    // relative paths decides which store is taken.
                    break;
                }
            }
        }
        return result;
    }
}
