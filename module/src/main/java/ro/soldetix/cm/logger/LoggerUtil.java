package ro.soldetix.cm.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets the level of the loggers of the certificate manager (all under "ro.soldetix").
 */
public final class LoggerUtil {

    /** Held here, because the log manager keeps loggers only weakly and would drop the level. */
    private static final Logger rootLogger = Logger.getLogger("ro.soldetix");

    /** Utility classes should not have a public or default constructor. */
    private LoggerUtil() {
    }

    /**
     * @param level a java.util.logging level value, e.g. 800 for INFO
     */
    public static void setLogLevel(int level) {
        // Level.parse accepts a numeric string, so 800 gives INFO. A number that matches no named
        // level yields a new level with that value.
        rootLogger.setLevel(Level.parse(Integer.toString(level)));
    }
}
