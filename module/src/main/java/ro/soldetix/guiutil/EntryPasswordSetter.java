package ro.soldetix.guiutil;

/**
 * Asks for the new password of each key entry, e.g. when a store is converted to a type that
 * protects every entry with its own password.
 */
public class EntryPasswordSetter {

    private final boolean allowEmptyPassword;

    /**
     * @param allowEmptyPassword whether an empty entry password is accepted
     */
    public EntryPasswordSetter(boolean allowEmptyPassword) {
        this.allowEmptyPassword = allowEmptyPassword;
    }

    /**
     * @return the new password of the entry, or null when the user cancelled
     */
    public String getPassword(String alias) {
        // The alias is the name shown in the dialog. The result is null when the user cancels.
        return GUIUtil.showChangePasswordDialog(alias, allowEmptyPassword);
    }
}
