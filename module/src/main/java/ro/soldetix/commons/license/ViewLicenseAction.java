/*
 * Handles an action event by reading every license detail from the license manager, passing them
 * to a ViewLicensePanel and opening a modal dialog with a copy button and a close button. When no
 * license is installed, a plain message dialog is shown instead. The six caught licensing and I/O
 * exception types are passed to the platform exception handler rather than thrown to the event
 * source.
 */
package ro.soldetix.commons.license;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Date;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

import ro.soldetix.lm.common.Entity;
import ro.soldetix.lm.common.LicenseType;
import ro.soldetix.lm.common.exceptions.MissingOptionException;
import ro.soldetix.lm.common.exceptions.LicensingException;
import ro.soldetix.lm.common.exceptions.LicenseStateException;

public final class ViewLicenseAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            ro.soldetix.lm.api.LicenseManager l = ro.soldetix.lm.api.LicensingFactory.getLicenseManager();
            // All the getters below run only when a license is present; if any of them throws, no
            // dialog is shown and the exception goes to the matching catch.
            if (l.hasLicense()) {
                LicenseType lt = l.getLicenseType();
                String productName = l.getProductName();
                String licenseID = l.getLicenseNumber();
                String issuer = l.getIssuer();
                String categoryName = l.getCategoryName();
                Date licenseDate = l.getLicenseDate();
                Date expirationDate = l.getExpirationDate();
                Date firstTrialDate = l.getFirstTrialDate();
                Date activationDate = l.getActivationDate();
                int trialDays = l.getTrialDays();
                Date startArticleProgramDate = l.getStartArticleProgramDate();
                Date endArticleProgramDate = l.getEndArticleProgramDate();
                Entity holder = l.getHolder();
                Entity distributor = l.getDistributor();
                String hddid = l.getLicenseID();
                int usersNumber = l.getUsersNumber();
                // Both option labels come from the package bundle. The first is also the default
                // button, and CopyListener compares button commands against the same bundle key to
                // recognise it.
                Object[] options = new Object[]{NbBundle.getMessage(getClass(), "CopytoClipboard"), NbBundle.getMessage(getClass(), "Close")};
                ViewLicensePanel panel = new ViewLicensePanel(lt, productName, licenseID, issuer, categoryName,
                        licenseDate, expirationDate, firstTrialDate, activationDate, trialDays, holder,
                        distributor, hddid, usersNumber, startArticleProgramDate, endArticleProgramDate);
                // The last argument receives every button press. Only Close is listed as a closing
                // option, so pressing the copy button leaves the dialog open and the user can copy
                // more than once.
                DialogDescriptor dd = new DialogDescriptor(panel, panel.getDialogTitle(), true, options, options[0],
                        DialogDescriptor.DEFAULT_ALIGN, null, new CopyListener(panel));
                dd.setClosingOptions(new Object[]{NbBundle.getMessage(getClass(), "Close")});
                DialogDisplayer.getDefault().notify(dd);
            } else {
                // The no-license text is looked up relative to Installer, which resolves in this
                // same package.
                NotifyDescriptor.Message m = new NotifyDescriptor.Message(NbBundle.getMessage(Installer.class, "ViewLicenseAction.NoLicenseInstalled"));
                DialogDisplayer.getDefault().notify(m);
            }
        } catch (MissingOptionException ex) {
            Exceptions.printStackTrace(ex);
        } catch (LicensingException ex) {
            Exceptions.printStackTrace(ex);
        } catch (ro.soldetix.lm.exceptions.InvalidPasswordException ex) {
            Exceptions.printStackTrace(ex);
        } catch (ro.soldetix.lm.common.exceptions.InvalidOptionException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (LicenseStateException ex) {
            Exceptions.printStackTrace(ex);
        }

    }

    /**
     * Reacts to dialog button presses and acts only on the copy button. Closing is handled by the
     * closing options set on the descriptor.
     */
    private class CopyListener implements ActionListener {

        private ViewLicensePanel panel;

        CopyListener(ViewLicensePanel panel) {
            this.panel = panel;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Matching is by action command against the localized label text. Both lookups read
            // the same key from the package bundle, so they resolve to the same string.
            if (e.getActionCommand().equals(NbBundle.getMessage(getClass(), "CopytoClipboard"))) {
                panel.copy();
            }
        }
    }
}
