/*
 * Lets a user install a licence from a running application. actionPerformed opens a modal dialog
 * around an InstallLicensePanel. The inner InstallButtonListener reads the chosen path and passes
 * it to installLicense, which asks the licence manager from LicensingFactory to install the file
 * and reports the outcome. Licensing options, the help ID and error display all come from
 * Installer's static state, so Installer.install must already have run and found a provider.
 */
package ro.soldetix.commons.license;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

import ro.soldetix.lm.api.LicenseManager;
import ro.soldetix.lm.api.LicensingFactory;
import ro.soldetix.lm.common.exceptions.InvalidOptionException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.exceptions.InvalidPasswordException;
import ro.soldetix.lm.exceptions.LicenseVerificationException;
import ro.soldetix.lm.exceptions.LicenseContentException;
import ro.soldetix.lm.exceptions.LicenseVersionException;

/**
 * Called to install a new licence
 */
public final class InstallLicenseAction implements ActionListener {

    /**
     * These labels are also the action commands: InstallButtonListener compares the event's
     * command with installButtonText, so the dialog options and that check must use the same
     * string.
     */
    private static final String installButtonText = NbBundle.getMessage(InstallLicenseAction.class, "Install");	
    private static final String cancelButtonText = NbBundle.getMessage(InstallLicenseAction.class, "Cancel");
    
    /**
     * The no-arg panel starts with the unregistered wording, and showRegisteredMessage then
     * replaces the title and description. Only Cancel is a closing option, so pressing Install
     * leaves the dialog open until the listener hides it.
     */
    public void actionPerformed(ActionEvent ev) {
        final InstallLicensePanel panel = new InstallLicensePanel();
        panel.showRegisteredMessage();
        HelpCtx.setHelpIDString(panel, Installer.helpId);
        // The listener is built before the dialog exists, because the DialogDescriptor needs it;
        // the dialog is handed to it later through setDialog.
        final InstallLicenseAction.InstallButtonListener listener = new InstallLicenseAction.InstallButtonListener(panel);
        Object[] options = new Object[]{
            // Option 1
            installButtonText,
            // Option 2
            cancelButtonText
        };

        DialogDescriptor dd = new DialogDescriptor(panel, panel.getDialogTitle(),
                true, options, DialogDescriptor.YES_OPTION, DialogDescriptor.BOTTOM_ALIGN, null, listener);
        dd.setClosingOptions(new Object[]{cancelButtonText});

        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);

        // This must come after createDialog and before setVisible. setVisible(true) blocks on a
        // modal dialog, and a listener without a dialog skips its hide step, which would leave the
        // dialog open after an install.
        listener.setDialog(dialog);
        
        dialog.setResizable(false);

        dialog.setVisible(true);
    }

    /**
     * It is an inner, non-static class so it can call the enclosing action's private
     * installLicense.
     */
    class InstallButtonListener implements ActionListener {

        private InstallLicensePanel panel;

        private Dialog dialog;

        public InstallButtonListener(InstallLicensePanel panel) {
            this.panel = panel;
        }

        public void setDialog(Dialog dialog) {
            this.dialog = dialog;
        }

        public void actionPerformed(ActionEvent ev) {
            String command = ev.getActionCommand();
            // Cancel also reaches this listener but is ignored here; the dialog closes for it
            // through the closing options.
            if (command.equals(installButtonText)) {
                String path = panel.getPath();
                // An empty path only shows a warning and keeps the dialog open for another try.
                // Otherwise the dialog is hidden after the attempt whether it succeeded or not,
                // because installLicense shows its own result.
                if (path.length() == 0) {
                    NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(getClass(), "Select-license-file"));
                    DialogDisplayer.getDefault().notify(msg);
                } else {
                    installLicense(path);
                    if (dialog != null) {
                        dialog.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * Re-runs initLicensingOptions before each attempt so the manager sees the current provider
     * options. Every checked failure is shown through showError, which keeps the dialog flow
     * going. LicensingException gets an HTML message built here; the others pass a bundle key that
     * showError resolves.
     */
    private void installLicense(String path) {
        Installer.initLicensingOptions();
        try {
            LicenseManager license = LicensingFactory.getLicenseManager();
            // A false return without an exception shows ErrorInstalling instead of
            // InstallingComplete.
            if (license.installLicense(path)) {
                // Show a success message
                NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(
                        Installer.class, "InstallingComplete"));
                DialogDisplayer.getDefault().notify(msg);
            } else {
                NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(
                        Installer.class, "ErrorInstalling"));
                DialogDisplayer.getDefault().notify(msg);
            }        
        } catch (MissingOptionException ex) {
            Installer.showError(ex, "ParameterMissingException");
        } catch (LicensingException ex) {
            // The HTML text is built here because showError shows a LicensingException's message
            // exactly as given and does not treat it as a bundle key.
            String message = "<html>"
                    + NbBundle.getMessage(Installer.class, "LicenseExceptionInstall")
                    + ex.getMessage() + NbBundle.getMessage(Installer.class, "Help")
                    + "</html>";
            Installer.showError(ex, message);
        } catch (InvalidPasswordException ex) {
            Installer.showError(ex, "IllegalPasswordException");
        } catch (InvalidOptionException ex) {
            Installer.showError(ex, "IllegalParameterException");
        } catch (IOException ex) {
            Installer.showError(ex, "IOException");
        } catch (LicenseContentException ex) {
            Installer.showError(ex, "LicenseNotValid");
        } catch (LicenseVersionException ex) {
           Installer.showError(ex, "LicenseVersionIncompatible");
        } catch (LicenseVerificationException ex) {
            Installer.showError(ex, "LicenseExpired");
        }
    }
}
