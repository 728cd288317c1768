package ro.soldetix.cm.cacerts;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Where the CA certificate stores of installed Java runtimes are looked for: the folders holding
 * Java installations, and the path of the store inside an installation.
 */
public final class JREKeystoreOptions {

    /**
     * Created eagerly, so the operating system is read once when the class is loaded.
     */
    private static final JREKeystoreOptions instance = new JREKeystoreOptions();

    /**
     * The order matters: the finder takes the first of these that exists in an installation and
     * ignores the rest.
     */
    private final List<String> keyStoreRelativePaths = Collections.unmodifiableList(
            Arrays.asList("lib/security/cacerts", "jre/lib/security/cacerts",
                    "Contents/Home/lib/security/cacerts", "Contents/Home/jre/lib/security/cacerts"));
    private final List<File> searchRoots;

    private JREKeystoreOptions() {
        List<File> roots = new ArrayList<File>();
        // A missing os.name becomes empty and falls through to the Unix folders.
        String osName = System.getProperty("os.name", "").toLowerCase();
        if (osName.startsWith("win")) {
            // The ProgramFiles variable is preferred. The fixed folder is used only when it is
            // unset.
            roots.add(new File(System.getenv().getOrDefault("ProgramFiles", "C:\\Program Files"), "Java"));
        } else if (osName.startsWith("mac")) {
            roots.add(new File("/Library/Java/JavaVirtualMachines"));
        } else {
            roots.add(new File("/usr/lib/jvm"));
            roots.add(new File("/usr/java"));
            roots.add(new File("/opt/java"));
        }
        searchRoots = Collections.unmodifiableList(roots);
    }

    public static JREKeystoreOptions getInstance() {
        return instance;
    }

    /**
     * Paths of the CA certificate store inside a Java installation, for newer and older layouts.
     */
    public List<String> getKeyStoreRelativePaths() {
        return keyStoreRelativePaths;
    }

    /**
     * Folders whose sub folders are Java installations.
     */
    public List<File> getSearchRoots() {
        return searchRoots;
    }
}
