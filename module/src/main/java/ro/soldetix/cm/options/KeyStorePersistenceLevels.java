package ro.soldetix.cm.options;

import org.openide.util.NbBundle;

/**
 * How much of an opened key store is kept in the window settings, so it opens again at the next
 * start. The option is stored as the int value of the level.
 */
public enum KeyStorePersistenceLevels {

    /** Nothing is kept. */
    NO_PERSISTENCE(0),
    /** The key store file path is kept; the password is asked again. */
    NAME_ONLY_PERSISTENCE(1),
    /** The file path and the key store password are kept. */
    FULL_PERSISTENCE(2);

    /**
     * This number is the stored form of the option. Changing it breaks the mapping of values
     * already saved.
     */
    private final int intValue;

    private KeyStorePersistenceLevels(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    /**
     * @return the level stored as the given int; an unknown value means no persistence
     */
    public static KeyStorePersistenceLevels getLevelForIntValue(int intValue) {
        // Only the three declared values are searched, so any other stored int falls through to
        // the default below.
        for (KeyStorePersistenceLevels level : values()) {
            if (level.intValue == intValue) {
                return level;
            }
        }
        return NO_PERSISTENCE;
    }

    /**
     * The name shown in the options.
     */
    @Override
    public String toString() {
        // toString() is localized and only used for display. name() forms the bundle key, so
        // renaming a constant needs a new bundle entry.
        return NbBundle.getMessage(KeyStorePersistenceLevels.class, "KeyStorePersistenceLevels." + name());
    }
}
