/*
 * Menu action that opens the current user's personal Windows store (WINDOWS_MY) in a keystore
 * window, or activates the window already showing it. It requires the OPEN_WINDOWS_USER license
 * feature and otherwise shows the shared feature-not-available message. getMenuPresenter keeps the
 * item visible only on systems whose os.name contains "Windows".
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

public final class OpenWindowsUserKeyStoreAction extends AbstractAction implements Presenter.Menu {

    public void actionPerformed(ActionEvent e) {
        // Presence of the feature enables the action; its value is ignored.
        LicenseFeature f = LicenseFeatureLookup.findFeature(Operation.OPEN_WINDOWS_USER.getCode());
        if(f != null) {
            // The lookup matches by store type, so a WINDOWS_ROOT window does not count as this
            // store being open.
            KeyStoreTopComponent kstc =
                    WindowsStoreActionUtil.checkIfAlreadyOpened(KeyStoreProvider.WINDOWS_MY);
            if(kstc == null) {
                WindowsStoreActionUtil.openWinKeyStore(KeyStoreProvider.WINDOWS_MY);
            } else {
                kstc.requestActive();
            }
        } else {
            NotifyDescriptor.Message descriptor = new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
            DialogDisplayer.getDefault().notify(descriptor);
        }
    }

    public JMenuItem getMenuPresenter() {
        if(System.getProperty("os.name").contains("Windows")) {
            putValue(Action.NAME, NbBundle.getMessage(OpenWindowsUserKeyStoreAction.class, "OpenWindowsUserKeyStoreAction.name"));
        }
        final JMenuItem m = ActionPresenterProvider.getDefault().createMenuPresenter(this);
        // On any system other than Windows the item is created but hidden, and it keeps no
        // localized name.
        if(!System.getProperty("os.name").contains("Windows")) {
            m.setVisible(false);
        } else {
            m.setVisible(true);
        }
        return m;
    }
}
