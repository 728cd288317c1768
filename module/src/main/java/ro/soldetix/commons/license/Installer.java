/*
 * Checks and installs the product licence when the application starts, and shows the dialogs that
 * follow from the result. install finds a LicensingConfigurationProvider through the global
 * Lookup, builds the licensing options, and gets a licence manager. It then either verifies the
 * installed licence (production mode) or installs a bundled development licence, and returns an
 * ErrorInfo. handleResult turns that result into an error dialog, a licence prompt, or an
 * application exit. The prompt repeats through retryInstall until a licence installs or the user
 * cancels. The provider, installBase, licence manager and helpId are shared static fields set by
 * install, so install must run before the other entry points.
 */
package ro.soldetix.commons.license;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.LifecycleManager;
import org.openide.NotifyDescriptor;
import org.openide.modules.InstalledFileLocator;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;

import ro.soldetix.lm.api.LicenseManager;
import ro.soldetix.lm.api.LicensingFactory;
import ro.soldetix.lm.api.LicensingOption;
import ro.soldetix.lm.api.LicensingOptions;
import ro.soldetix.lm.common.exceptions.InvalidOptionException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.exceptions.InvalidPasswordException;
import ro.soldetix.lm.exceptions.LicenseVerificationException;
import ro.soldetix.lm.exceptions.LicenseContentException;
import ro.soldetix.lm.exceptions.LicenseVersionException;
import ro.soldetix.lm.exceptions.LicenseNotInstalledException;
import ro.soldetix.lm.exceptions.SystemDateException;
import ro.soldetix.lm.exceptions.TrialExpiredException;

/**
 * Installer class used to install licenses according to the specifications of
 * Licence Manager.
 */
public final class Installer {

    /**
     * This path is relative to installBase and is resolved through InstalledFileLocator, both in
     * initLicensingOptions and again in getPublicKeyDirectory.
     */
    private static final String publicKeyPath = "inf/publicKey.jks";

    private static final Logger logger = Logger.getLogger(Installer.class.getName());

    /**
     * The options are rebuilt on every initLicensingOptions call. If creation fails, the field
     * keeps its previous value, which is null before the first success.
     */
    private static LicensingOptions licensingOptions = null;

    /**
     * The licence manager obtained in install is reused by InstallDialogListener when the user
     * installs a file from the prompt.
     */
    private static LicenseManager license = null;

    private static boolean developmentLicenseInstalled = false;

    /**
     * Code name base passed to InstalledFileLocator; install copies it from the provider.
     */
    private static String installBase;

    /**
     * Found in install. initLicensingOptions and showInstallDialog read it without a null check,
     * so they depend on install having found a provider.
     */
    private static LicensingConfigurationProvider provider;

    private static final String installButtonText = NbBundle.getMessage(Installer.class, "Install");

    private static final String cancelButtonText = NbBundle.getMessage(Installer.class, "Cancel");
    
    // Help ID string of the object that should display the contextual help
    public static String helpId;
    
    /**
     * Performs the necessary operations for installing the license.
     * @param helpId StringID used to identify the object that should display the contextual help
     */
    public static ErrorInfo install(String helpId) {
        // helpId is stored first so that every dialog shown later, including error dialogs
        // returned from the early exits, carries it.
        Installer.helpId = helpId;
        provider = (LicensingConfigurationProvider) Lookup.getDefault().
                lookup(LicensingConfigurationProvider.class);

        // Without a provider, install returns a non-fatal result whose message includes user.dir;
        // handleResult shows it and then exits the application.
        if (provider != null) {
            installBase = provider.getInstallBase();

            // Options are prepared before the manager is requested, the same order
            // InstallLicenseAction.installLicense uses.
            initLicensingOptions();

            try {
                // Every failure here is marked non-fatal, so handleResult shows the error and
                // exits instead of offering the licence prompt.
                license = LicensingFactory.getLicenseManager();
            } catch (MissingOptionException ex) {
                return new ErrorInfo("ParameterMissingException", false, ex);
            } catch (LicensingException ex) {
                String message = "<html>"
                        + NbBundle.getMessage(Installer.class, "LicenseExceptionInstall")
                        + ex.getMessage() + NbBundle.getMessage(Installer.class, "Help")
                        + "</html>";
                return new ErrorInfo(message, false, ex);
            } catch (InvalidPasswordException ex) {
                return new ErrorInfo("IllegalPasswordException", false, ex);
            } catch (InvalidOptionException ex) {
                return new ErrorInfo("IllegalParameterException", false, ex);
            } catch (IOException ex) {
                return new ErrorInfo("IOException", false, ex);
            }

            // INSTALARE NORMALA
            if (license.isProductionMode()) {
                try {
                    license.verify();
                } catch (LicenseContentException ex) {
                    return new ErrorInfo("LicenseNotValidException", true, ex);
                } catch (LicenseNotInstalledException ex) {
                    return new ErrorInfo("NoLicenseInstalledException", true, ex);
                } catch (LicensingException ex) {
                    // The HTML is built here because showError shows a LicensingException's text
                    // exactly as given.
                    String message = "<html>"
                            + NbBundle.getMessage(Installer.class, "LicenseExceptionVerify")
                            + ex.getMessage() + NbBundle.getMessage(Installer.class, "Help")
                            + "</html>";
                    return new ErrorInfo(message, true, ex);
                } catch (SystemDateException ex) {
                    return new ErrorInfo("SystemDateChangedException", true, ex);
                } catch (TrialExpiredException ex) {
                    return new ErrorInfo("TrialLicenseExpiredException", true, ex);
                } catch (LicenseVersionException ex) {
                    return new ErrorInfo("LicenseVersionIncompatibleException", true, ex);
                } catch (LicenseVerificationException ex) {
                    return new ErrorInfo("LicenseExpiredException", true, ex);
                }
            } //END of INSTALARE NOMALA
            else { // DEVELOPMENT MODE. 

                // In development mode install looks for a bundled licence under installBase and
                // installs it automatically.
                String installPath = "inf/developmentLicense.lic";

                File path = InstalledFileLocator.getDefault().locate(installPath, installBase, false);

                if (path != null) {
                    // INSTALL THE DEFAULT DEVELOPMENT LICENSE
                    try {
                        // The result is stored in a static field as well as checked just below.
                        developmentLicenseInstalled = license.installLicense(path.getAbsolutePath());
                    } catch (MissingOptionException ex) {
                        return new ErrorInfo("ParameterMissingException", false, ex);
                    } catch (LicensingException ex) {
                        // The raw exception message is passed, and showError shows it exactly as
                        // given because the exception is a LicensingException.
                        return new ErrorInfo(ex.getMessage(), true, ex);
                    } catch (LicenseContentException ex) {
                        return new ErrorInfo("LicenseNotValidException", true, ex);
                    } catch (LicenseVersionException ex) {
                        return new ErrorInfo("LicenseVersionIncompatibleException", true, ex);
                    } catch (LicenseVerificationException ex) {
                        return new ErrorInfo("LicenseExpiredException", true, ex);
                    }
                    if (!developmentLicenseInstalled) {
                        // A false return without an exception gives a fatal result, so the user
                        // sees ErrorInstalling and then the licence prompt.
                        return new ErrorInfo("ErrorInstalling", true, null);
                    } else {
                        // Inform the user the development license is installed
                        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(
                                Installer.class, "DevelopmentInstallingComplete"));
                        DialogDisplayer.getDefault().notify(msg);
                    }
                } else {
                    // No development license found: the user is asked for a license
                    return new ErrorInfo("OK", true, null);
                }
            }
        } else {
            // Unlike the other results, this message is already resolved text with user.dir
            // inserted, rather than a bundle key.
            return new ErrorInfo(NbBundle.getMessage(Installer.class, "No-module", System.getProperty("user.dir")), false, null);
        }

        // Reached when a production licence verifies or the development licence installs. A
        // non-fatal "OK" makes handleResult do nothing.
        return new ErrorInfo("OK", false, null);
    }

    /**
     * Handles the result of the installation.
     * @param result ErrorInfo object containing the result of the installation
     */
    public static void handleResult(ErrorInfo result) {

        // A null result is ignored.
        if (result != null) {
            String errorMessage = result.getErrorMessage();
            boolean fatal = result.isFatal();
            // Success is detected by the substring "OK". Combinations: ("OK", true) opens the
            // prompt without an error, for example when no development licence is found;
            // ("IOException", false) shows the error and then exits; a fatal error shows the error
            // and then the prompt.
            if (errorMessage.contains("OK")) {
                // No exceptions
                if (fatal) {
                    showInstallDialog();
                }
            } else {
                showError(result.getException(), errorMessage);
                if (fatal) {
                    showInstallDialog();
                } else {
                     LifecycleManager.getDefault().exit();
                }
            }
        }
    }

    /**
     * Called by install and before each install from InstallLicenseAction. The provider must
     * already be set and must return a non-null value for every option read here.
     */
    public static void initLicensingOptions() {
        try {
            licensingOptions = LicensingFactory.createLicensingOptions();
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Failed to create licensing options object");
        }

        if (licensingOptions != null) {

            licensingOptions.setOption(LicensingOption.PRODUCT_NAME, provider.getOption(LicensingOption.PRODUCT_NAME).toString());
            licensingOptions.setOption(LicensingOption.PRODUCT_VERSION, provider.getOption(LicensingOption.PRODUCT_VERSION).toString());

            File path = InstalledFileLocator.getDefault().locate(Installer.publicKeyPath,
                    installBase, false);

            // Without the keystore, the user is warned and the method returns, leaving the
            // keystore options and all later options unset on the fresh options object.
            if (path == null) {
                NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(Installer.class, "Installer.noPublicKey"));
                DialogDisplayer.getDefault().notify(msg);
                logger.log(Level.SEVERE, "Failed to load the public key keystore which is used in the licensing process");
                return;
            }

            licensingOptions.setOption(LicensingOption.KEYSTORE, path.getAbsolutePath());
            licensingOptions.setOption(LicensingOption.KEYSTORE_ALIAS, provider.getOption(LicensingOption.KEYSTORE_ALIAS).toString());
            licensingOptions.setOption(LicensingOption.KEYSTORE_PASSWORD, provider.getOption(LicensingOption.KEYSTORE_PASSWORD).toString());
            licensingOptions.setOption(LicensingOption.CIPHER, provider.getOption(LicensingOption.CIPHER).toString());
            // The installation folder is the directory that contains the public key keystore.
            licensingOptions.setOption(LicensingOption.INSTALLATION_FOLDER, getPublicKeyDirectory());
            licensingOptions.setOption(LicensingOption.INSTALLATION_TYPE, provider.getOption(LicensingOption.INSTALLATION_TYPE).toString());
            licensingOptions.setOption(LicensingOption.COMPANY_NAME, provider.getOption(LicensingOption.COMPANY_NAME).toString());
            // The time zone is taken from the JVM default each time the options are built.
            licensingOptions.setOption(LicensingOption.TIME_ZONE, TimeZone.getDefault().getID());
            licensingOptions.setOption(LicensingOption.TIME_INTERVAL_MARGIN,"46799000");
            
        }
    }

    /**
     * Locates the keystore again and returns its parent directory. It is only called after
     * initLicensingOptions has found the file, so path is not null there.
     */
    private static String getPublicKeyDirectory() {
        File path = InstalledFileLocator.getDefault().locate(Installer.publicKeyPath,
                installBase, false);

        String directoryPath = path.getParent();

        return directoryPath;
    }

    /**
     * Shows the dialog asking the user for a license file; closing it exits the application.
     */
    private static void showInstallDialog() {
        // A new panel is built on every call, so each retry starts with the field's default text
        // rather than the path entered before.
        final InstallLicensePanel panel = new InstallLicensePanel(provider.getOption(LicensingOption.PRODUCT_NAME).toString(), 
                provider.getOption(LicensingOption.PRODUCT_VERSION).toString());

        final InstallDialogListener listener = new InstallDialogListener(panel);

        HelpCtx.setHelpIDString(panel, Installer.helpId);

        Object[] options = new Object[]{
            installButtonText,cancelButtonText};

        // The button presses go to the listener. Install is not a closing option, so the listener
        // decides whether to hide the dialog or retry.
        DialogDescriptor dd = new DialogDescriptor(panel, panel.getDialogTitle(),
                true, options, 0, DialogDescriptor.BOTTOM_ALIGN, null, listener);
        dd.setClosingOptions(new Object[]{cancelButtonText, 2});

        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);

        // The dialog must be set before setVisible, which blocks on this modal dialog, because the
        // listener hides it on success, on retry and on cancel.
        listener.setDialog(dialog);

        // A separate exit hook is attached to each dialog built here, so every retry dialog has
        // its own.
        dialog.addWindowListener(new WindowAdapter() {

            public void windowClosed(WindowEvent ev) {
                NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(
                        Installer.class, "NoInstall"));
                DialogDisplayer.getDefault().notify(msg);
                LifecycleManager.getDefault().exit();
            }
        });

        dialog.setResizable(false);

        dialog.setVisible(true);
    }

    /**
     * The message is either finished text, shown as given when ex is a LicensingException, or a
     * bundle key that is resolved and wrapped in HTML with the exception's message. Example:
     * showError(ioEx, "IOException") shows the resolved IOException text, then "Error details:"
     * and ioEx.getMessage(). A null ex gives empty details and skips logging.
     */
    public static void showError(Exception ex, String message) {

        Object[] options = new Object[]{
            NbBundle.getMessage(Installer.class, "CopytoClipboard"),
            NbBundle.getMessage(Installer.class, "Close")
        };

        ErrorPanel errorPanel = null;

        if (ex instanceof LicensingException) {
            errorPanel = new ErrorPanel(ex, message);
        } else {
            message = "<html>"
                    + NbBundle.getMessage(Installer.class, message)
                    + "<br>Error details:<br>" + (ex != null ? ex.getMessage() : "") + "</html>";
            errorPanel = new ErrorPanel(ex, message);
        }

        HelpCtx.setHelpIDString(errorPanel, Installer.helpId);

        // Copy is the initial value. ClipboardListener handles it, and because only Close is a
        // closing option, copying leaves the dialog open.
        DialogDescriptor dd = new DialogDescriptor(errorPanel, errorPanel.getDialogTitle(),
                true, options, options[0], DialogDescriptor.BOTTOM_ALIGN, null, new ClipboardListener(errorPanel));
        dd.setClosingOptions(new Object[]{NbBundle.getMessage(Installer.class, "Close")});

        // notify blocks until this modal dialog is closed, so the exception is logged only after
        // the user dismisses it.
        DialogDisplayer.getDefault().notify(dd);

        if (ex != null) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Drives the prompt built by showInstallDialog. On Install with a path, it calls
     * license.installLicense; every failure shows a message and then calls retryInstall. Any other
     * command ends the application.
     */
    static class InstallDialogListener implements ActionListener {

        private InstallLicensePanel panel;

        private Dialog dialog;

        public InstallDialogListener(InstallLicensePanel panel) {
            this.panel = panel;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent ev) {
            String command = ev.getActionCommand();

            NotifyDescriptor.Message msg = null;

            if (command.equals(installButtonText)) {
                try {
                    String path = panel.getPath();
                    // A null or empty path only warns and reopens the prompt; it never reaches the
                    // licence manager.
                    if (path == null || path.length() <= 0) {
                        msg = new NotifyDescriptor.Message(NbBundle.getMessage(
                                Installer.class, "SelectLicenseFile"));
                        DialogDisplayer.getDefault().notify(msg);
                        
                        retryInstall();
                    } else {
                        if (license.installLicense(path)) {
                            msg = new NotifyDescriptor.Message(NbBundle.getMessage(
                                Installer.class, "InstallingComplete"));
                            DialogDisplayer.getDefault().notify(msg);

                            // On success the dialog is only hidden and the application goes on
                            // starting.
                            dialog.setVisible(false);
                        } else {
                            msg = new NotifyDescriptor.Message(NbBundle.getMessage(
                                    Installer.class, "ErrorInstalling"));
                            DialogDisplayer.getDefault().notify(msg);
                            
                            retryInstall();
                        }
                    }
                } catch (MissingOptionException ex) {
                    showError(ex, "ParameterMissingException");
                    retryInstall();
                } catch (LicensingException ex) {
                    String message = "<html>"
                            + NbBundle.getMessage(Installer.class, "LicenseExceptionInstall")
                            + ex.getMessage() + NbBundle.getMessage(Installer.class, "Help")
                            + "</html>";
                    showError(ex, message);
                    retryInstall();
                } catch (LicenseContentException ex) {
                    showError(ex, "LicenseNotValidException");
                    retryInstall();
                } catch (LicenseVersionException ex) {
                    showError(ex, "LicenseVersionIncompatibleException");
                    retryInstall();
                } catch (LicenseVerificationException ex) {
                    showError(ex, "LicenseExpiredException");
                    retryInstall();
                }
            } else {
                // Every command other than Install, including Cancel, hides the dialog, tells the
                // user no licence was installed, and exits.
                dialog.setVisible(false);
                msg = new NotifyDescriptor.Message(NbBundle.getMessage(
                        Installer.class, "NoInstall"));
                DialogDisplayer.getDefault().notify(msg);
                
                LifecycleManager.getDefault().exit();
            }
        }

        /**
         * Hides the current dialog and opens a new one with a fresh panel. Because each dialog is
         * modal, the new one opens from inside the previous dialog's button handler, so the calls
         * nest until an install succeeds or the application exits.
         */
        private void retryInstall() {
            dialog.setVisible(false);
            
            Installer.showInstallDialog();
        }
    }

    /**
     * Connects the error dialog's copy button to the error panel.
     */
    private static class ClipboardListener implements ActionListener {

        private ErrorPanel errorPanel;

        ClipboardListener(ErrorPanel errorPanel) {
            this.errorPanel = errorPanel;
        }

        public void actionPerformed(ActionEvent ev) {
            String command = ev.getActionCommand();
            // Only the copy command acts here; Close ends the dialog through the closing options.
            if (command.equals(NbBundle.getMessage(this.getClass(), "CopytoClipboard"))) {
                errorPanel.copy();
            }
        }
    }
    
    
}
