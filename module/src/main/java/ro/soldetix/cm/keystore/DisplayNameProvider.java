package ro.soldetix.cm.keystore;

/**
 * Gives the text shown for a keystore in the main window title (the file path, or the name of
 * a Windows store).
 */
public interface DisplayNameProvider {

    /**
     * The result is concatenated into the title, so null shows as "null".
     */
    String getDisplayName();
}
