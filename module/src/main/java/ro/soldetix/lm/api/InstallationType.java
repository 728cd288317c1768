package ro.soldetix.lm.api;

/**
 * Where a licence is installed: for the current user or for all the users of the machine.
 */
public enum InstallationType {

    /**
     * Option values are turned into these constants with valueOf, so the text must match a
     * constant name exactly, case included.
     */
    CURRENT_USER,
    ALL_USERS
}
