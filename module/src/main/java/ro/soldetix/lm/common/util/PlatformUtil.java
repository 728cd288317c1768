package ro.soldetix.lm.common.util;

/**
 * Platform helpers for the licensing paths.
 */
public final class PlatformUtil {

    private PlatformUtil() {
    }

    /**
     * @return the value, or the default value if the value is null or empty.
     */
    public static String resolveValue(String value, String defaultValue) {
        // An empty string counts as unset; a string of blanks is returned as given.
        if (value == null || value.length() == 0) {
            return defaultValue;
        }
        return value;
    }

    /**
     * @return true on Windows, where the per-user path is used.
     */
    public static boolean usesUserPath() {
        // A missing os.name property gives false, here and in usesSharedPath.
        return System.getProperty("os.name", "").startsWith("Windows");
    }

    /**
     * @return true on Mac OS, where the shared path is used (other systems use the system path).
     */
    public static boolean usesSharedPath() {
        return System.getProperty("os.name", "").startsWith("Mac");
    }
}
