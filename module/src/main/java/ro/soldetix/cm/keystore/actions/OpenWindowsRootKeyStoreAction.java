/*
 * Menu action that opens the Windows root certificate store in a keystore window, or brings
 * forward the window already showing it. It needs the OPEN_WINDOWS_ROOT license feature; without
 * it, a feature-not-available message is shown. getMenuPresenter shows the menu item only when the
 * os.name property contains "Windows".
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.actions.ActionPresenterProvider;
import org.openide.util.actions.Presenter;

import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.lm.common.LicenseFeature;

public final class OpenWindowsRootKeyStoreAction extends AbstractAction implements Presenter.Menu {

    public void actionPerformed(ActionEvent e) {
        // Only the feature's presence is checked; its value is never read.
        LicenseFeature f = LicenseFeatureLookup.findFeature(Operation.OPEN_WINDOWS_ROOT.getCode());
        if(f != null) {
            KeyStoreTopComponent kstc =
                    WindowsStoreActionUtil.checkIfAlreadyOpened(KeyStoreProvider.WINDOWS_ROOT);
            if(kstc == null) {
                WindowsStoreActionUtil.openWinKeyStore(KeyStoreProvider.WINDOWS_ROOT);
            } else {
                kstc.requestActive();
            }
        } else {
            NotifyDescriptor.Message descriptor = new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(descriptor);
        }
    }

    public JMenuItem getMenuPresenter() {
        // The name is set only on Windows; on other systems the item is hidden, so it needs no
        // label.
        if(System.getProperty("os.name").contains("Windows")) {
            putValue(Action.NAME, NbBundle.getMessage(OpenWindowsRootKeyStoreAction.class, "OpenWindowsRootKeyStoreAction.name"));
        }
        JMenuItem m = ActionPresenterProvider.getDefault().createMenuPresenter(this);
        // For example, os.name "Linux" hides the item and "Windows 10" shows it.
        if(!System.getProperty("os.name").contains("Windows")) {
            m.setVisible(false);
        } else {
            m.setVisible(true);
        }
        return m;
    }
}
