/*
 * Opens a KeyPairPanel entry's private key on demand in the bottom panel of the split view.
 * Without the VIEW_PRIVATE_KEY_DETAILS license feature it shows a LicenseWarningPanel there
 * instead. Otherwise it unlocks the key through KeyUnlocker with the panel's key store and alias.
 */
package ro.soldetix.cm.keypair;

import java.awt.event.ActionEvent;
import java.security.PrivateKey;

import javax.swing.AbstractAction;

import org.openide.util.NbBundle;

import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.privatekey.PrivateKeyPanel;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.KeyUnlocker;
import ro.soldetix.guiutil.LicenseWarningPanel;

public class OpenPrivateKeyAction
		extends AbstractAction {

	private final KeyPairPanel keyPairPanel;

	public OpenPrivateKeyAction(KeyPairPanel pKeyPairPanel) {
		super();
		putValue(NAME, NbBundle.getMessage(getClass(), "KeyPairPanel.openPrivateKeyButton.text"));
		keyPairPanel = pKeyPairPanel;
	}

	@Override
	public void actionPerformed(ActionEvent pE) {
		if (LicenseFeatureLookup.findFeature(Operation.VIEW_PRIVATE_KEY_DETAILS.getCode()) == null) {
			keyPairPanel.getSplitTopComponent().setBottomPanel(new LicenseWarningPanel());
			return;
		}

		PrivateKey vPrivateKey = (PrivateKey) KeyUnlocker.unlock(keyPairPanel.getKeyStore(), keyPairPanel.getAlias());
		// When unlock returns null nothing is shown, and the bottom panel keeps its content.
		if (vPrivateKey != null) {
			PrivateKeyPanel vPrivateKeyPanel = new PrivateKeyPanel(vPrivateKey, true);
			keyPairPanel.getSplitTopComponent().setBottomPanel(vPrivateKeyPanel);
		}
	}

}
