package ro.soldetix.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;
import org.openide.windows.TopComponent;

/**
 * Static helpers shared by the windows, panels and actions: message dialogs, password and alias
 * prompts, action and file chooser setup. The dialogs go through the dialog displayer, so they may
 * be called from any thread.
 */
public final class GUIUtil {

    /**
     * Exceptions shown in error dialogs are also logged here at INFO level, with their stack
     * trace.
     */
    private static final Logger logger = Logger.getLogger(GUIUtil.class.getName());

    /** Bytes in a megabyte, for the memory warning. */
    private static final long MEGABYTE = 1024L * 1024L;

    /** Utility classes should not have a public or default constructor. */
    private GUIUtil() {
    }

    /**
     * Shows an error dialog with the message that the bundle of the given class holds for key.
     */
    public static void showErrorMessage(Class<?> bundleOwner, String key) {
        notify(NbBundle.getMessage(bundleOwner, key), NotifyDescriptor.ERROR_MESSAGE);
    }

    /**
     * Logs the exception and shows an error dialog with the bundle message; when appendDetails is
     * true, the exception's own message follows on a new line.
     */
    public static void showErrorMessage(Throwable ex, Class<?> bundleOwner, String key, boolean appendDetails) {
        String message = NbBundle.getMessage(bundleOwner, key);
        if (ex != null) {
            logger.log(Level.INFO, ex.getMessage(), ex);
            if (appendDetails && ex.getLocalizedMessage() != null) {
                message = message + "\n" + ex.getLocalizedMessage();
            }
        }
        notify(message, NotifyDescriptor.ERROR_MESSAGE);
    }

    /**
     * Shows a warning dialog with the message that the bundle of the given class holds for key.
     */
    public static void showWarningMessage(Class<?> bundleOwner, String key) {
        notify(NbBundle.getMessage(bundleOwner, key), NotifyDescriptor.WARNING_MESSAGE);
    }

    /**
     * Shows an error dialog with an already formatted illegal key size message.
     */
    public static void displayKeystoreIllegalKeySizeError(String message) {
        notify(message, NotifyDescriptor.ERROR_MESSAGE);
    }

    /**
     * The advice appended to the illegal key size messages: install the unlimited strength policy
     * files.
     */
    public static String getKeystoreIllegalKeySizeMessage() {
        return NbBundle.getMessage(GUIUtil.class, "GUIUtil.keystoreIllegalKeySizeMessage");
    }

    /**
     * Shows the error raised when a Windows key store could not be reloaded.
     */
    public static void displayWinKeystoreReloadingFailiureError() {
        showErrorMessage(GUIUtil.class, "GUIUtil.winKeystoreReloadingFailure");
    }

    /**
     * Warns that the memory in use passed the threshold set in the options.
     *
     * @param maxMemory the memory the JVM may use, in bytes
     * @param usedMemory the memory in use, in bytes
     * @return true when the user chose not to be warned again, so monitoring may stop
     */
    public static boolean displayMemoryThresholdExcededWarning(Long maxMemory, Long usedMemory) {
        // A null argument counts as 0 bytes.
        long max = (maxMemory != null) ? maxMemory.longValue() : 0L;
        long used = (usedMemory != null) ? usedMemory.longValue() : 0L;
        // With no known maximum the percentage is 0, which avoids a division by zero. Integer
        // division truncates: 900 MB used of 1024 MB gives 87, not 87.9.
        long percent = (max > 0) ? (used * 100L / max) : 0L;

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The megabyte figures are truncated too: 1,572,864 bytes shows as 1.
        panel.add(new JLabel(NbBundle.getMessage(GUIUtil.class, "GUIUtil.memoryThresholdExceeded",
                Long.toString(used / MEGABYTE), Long.toString(max / MEGABYTE), Long.toString(percent))));
        JCheckBox doNotWarnAgain = new JCheckBox(NbBundle.getMessage(GUIUtil.class, "GUIUtil.memoryThresholdExceeded.doNotWarnAgain"));
        panel.add(doNotWarnAgain);

        NotifyDescriptor descriptor = new NotifyDescriptor.Message(panel, NotifyDescriptor.WARNING_MESSAGE);
        descriptor.setTitle(NbBundle.getMessage(GUIUtil.class, "GUIUtil.memoryThresholdExceeded.title"));
        DialogDisplayer.getDefault().notify(descriptor);
        // The dialog displayer blocks until the dialog is closed, so the checkbox holds the user's
        // final choice here.
        return doNotWarnAgain.isSelected();
    }

    /**
     * Asks a yes/no question.
     *
     * @return true when the user answered yes
     */
    public static boolean displayYesNoQuestionMessage(String message, String title) {
        NotifyDescriptor descriptor = new NotifyDescriptor.Confirmation(message, title, NotifyDescriptor.YES_NO_OPTION,
                NotifyDescriptor.QUESTION_MESSAGE);
        // Closing the dialog without answering counts as no.
        return DialogDisplayer.getDefault().notify(descriptor) == NotifyDescriptor.YES_OPTION;
    }

    /**
     * Asks for a new password, typed twice, for the named key store or entry. The dialog is shown
     * again until both fields match.
     *
     * @return the password, or null when the user cancelled
     */
    public static String showChangePasswordDialog(String name) {
        return showChangePasswordDialog(name, false);
    }

    static String showChangePasswordDialog(String name, boolean allowEmptyPassword) {
        ChangePasswordDialogPanel panel = new ChangePasswordDialogPanel(name, allowEmptyPassword);
        DialogDescriptor descriptor = new DialogDescriptor(panel, panel.getDialogTitle());
        // The same descriptor and panel are shown again, so the typed text stays. When
        // checkPasswords refuses it the loop asks again. Any button other than OK ends with null.
        while (DialogDisplayer.getDefault().notify(descriptor) == DialogDescriptor.OK_OPTION) {
            if (panel.checkPasswords(true)) {
                return panel.getPassword();
            }
        }
        return null;
    }

    /**
     * Asks for the alias of a new entry, starting from the suggested one. An empty alias is
     * refused; an alias already in the key store is taken only when the user agrees to replace
     * that entry.
     *
     * @return the alias, or null when the user cancelled
     */
    public static String showChangeAliasDialog(String suggestedAlias, KeyStore keyStore) throws KeyStoreException {
        return showChangeAliasDialog(suggestedAlias, keyStore, null);
    }

    /**
     * As above; with an aliasTakenMessage, an alias of another entry is refused with that message
     * and asked again, instead of asking whether to replace that entry.
     */
    public static String showChangeAliasDialog(String suggestedAlias, KeyStore keyStore, String aliasTakenMessage) throws KeyStoreException {
        NotifyDescriptor.InputLine descriptor = new NotifyDescriptor.InputLine(
                NbBundle.getMessage(GUIUtil.class, "GUIUtil.changeAliasDialog.label"),
                NbBundle.getMessage(GUIUtil.class, "GUIUtil.changeAliasDialog.title"));
        descriptor.setInputText(suggestedAlias);
        while (DialogDisplayer.getDefault().notify(descriptor) == NotifyDescriptor.OK_OPTION) {
            // Surrounding spaces are never part of the alias.
            String alias = descriptor.getInputText().trim();
            if (alias.isEmpty()) {
                showWarningMessage(GUIUtil.class, "GUIUtil.changeAliasDialog.emptyAlias");
            } else if (!keyStore.containsAlias(alias) || aliasTakenMessage != null && alias.equals(suggestedAlias)) {
                return alias;
            } else if (aliasTakenMessage != null) {
                // After the message the loop shows the input dialog again, with the typed text
                // kept.
                notify(aliasTakenMessage, NotifyDescriptor.ERROR_MESSAGE);
            } else if (displayYesNoQuestionMessage(NbBundle.getMessage(GUIUtil.class, "GUIUtil.changeAliasDialog.aliasExists", alias),
                    NbBundle.getMessage(GUIUtil.class, "GUIUtil.changeAliasDialog.title"))) {
                return alias;
            }
        }
        return null;
    }

    /**
     * Sets the name of an action from the bundle of its class, under the key
     * "SimpleClassName.name".
     */
    public static void initAction(Action action) {
        // For a class ExportAction the key is "ExportAction.name", looked up in the bundle of that
        // class's package.
        action.putValue(Action.NAME, NbBundle.getMessage(action.getClass(), action.getClass().getSimpleName() + ".name"));
    }

    /**
     * Widens the file chooser so that its accessory fits beside the file list.
     */
    public static void adjustJFileChooserSize(JFileChooser fileChooser) {
        JComponent accessory = fileChooser.getAccessory();
        if (accessory != null) {
            Dimension chooserSize = fileChooser.getPreferredSize();
            Dimension accessorySize = accessory.getPreferredSize();
            // Call this after setting the accessory. Example: a chooser of 500x300 with an
            // accessory of 200x350 becomes 700x350.
            fileChooser.setPreferredSize(new Dimension(chooserSize.width + accessorySize.width,
                    Math.max(chooserSize.height, accessorySize.height)));
        }
    }

    /**
     * Enables or disables every component inside the container, at any depth.
     */
    public static void setPanelComponentsEnabled(Container container, boolean enabled) {
        // The container itself keeps its state; only its children change. Every Swing component is
        // a Container, so the recursion also walks into buttons and fields.
        for (Component component : container.getComponents()) {
            component.setEnabled(enabled);
            if (component instanceof Container) {
                setPanelComponentsEnabled((Container) component, enabled);
            }
        }
    }

    /**
     * The activated window; for a split window, the panel in its upper part.
     */
    public static Object getActiveComponent() {
        TopComponent activated = TopComponent.getRegistry().getActivated();
        // For a split window the upper panel is returned, never the window itself or the lower
        // panel.
        if (activated instanceof SplitTopComponent) {
            return ((SplitTopComponent) activated).getTopPanel();
        }
        return activated;
    }

    /**
     * Adds an action to a tool bar: its own tool bar presenter if it has one, else an icon button
     * with the name as tool tip. A null action adds a separator.
     */
    public static void addActionToToolBar(JToolBar toolBar, Action action) {
        if (action == null) {
            toolBar.addSeparator();
        } else if (action instanceof Presenter.Toolbar) {
            toolBar.add(((Presenter.Toolbar) action).getToolbarPresenter());
        } else {
            JButton button = toolBar.add(action);
            if (action.getValue(Action.SMALL_ICON) != null) {
                // The text is hidden only when there is an icon, so an action without an icon
                // still shows a readable button.
                button.setHideActionText(true);
            }
            Object name = action.getValue(Action.NAME);
            if (name != null) {
                button.setToolTipText(name.toString());
            }
        }
    }

    /**
     * Whether the running JVM comes from Oracle (or Sun).
     */
    public static boolean isOracleJVM() {
        // Without the property the vendor is "" and the result is false.
        String vendor = System.getProperty("java.vendor", "");
        return vendor.contains("Oracle") || vendor.contains("Sun");
    }

    /**
     * Whether the running Java has at least the given update number: for "1.x.0_NN" versions NN is
     * compared; later feature releases (9 and up) always pass.
     */
    public static boolean checkJavaVersion(int minimumUpdate) {
        String version = System.getProperty("java.version", "");
        // Versions such as "9.0.1" or "11" do not start with "1." and pass without any check.
        if (!version.startsWith("1.")) {
            return true;
        }
        int underscore = version.indexOf('_');
        if (underscore < 0) {
            // "1.8.0", with no update part, fails.
            return false;
        }
        // Everything from the first non-digit on is dropped: "1.8.0_151-b12" gives "151". "1.8.0_"
        // gives "", which fails to parse and returns false.
        String update = version.substring(underscore + 1).replaceAll("\\D.*$", "");
        try {
            return Integer.parseInt(update) >= minimumUpdate;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static void notify(String message, int messageType) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, messageType));
    }
}
