/*
 * Shows one key store entry as a split view: the private key on the left and its certificate or
 * certificate chain on the right. The constructor builds the form, then fills both sides from the
 * key store and alias. OpenPrivateKeyAction later uses getKeyStore and getAlias to unlock the key.
 * Each side first checks license features and shows a LicenseWarningPanel instead of the details
 * when a feature is missing. The certificate child panel is kept so the split top component, set
 * after construction, can be forwarded to it.
 */
package ro.soldetix.cm.keypair;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.openide.util.NbBundle;

import ro.soldetix.security.cert.error.InvalidCertificateException;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.cm.certificate.CertificatePanel;
import ro.soldetix.cm.certificateschain.CertificatesChainPanel;
import ro.soldetix.cm.privatekey.PrivateKeyPanel;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.LicenseWarningPanel;
import ro.soldetix.guiutil.SplitChildPanel;
import ro.soldetix.guiutil.SplitTopComponent;

public class KeyPairPanel
		extends SplitChildPanel {

	private static final Logger logger = Logger.getLogger(KeyPairPanel.class.getName());
	/**
	 * Set once in initialize; OpenPrivateKeyAction reads it through getKeyStore.
	 */
	private KeyStore keyStore;
	private String alias;
	/**
	 * Either a CertificatePanel or a CertificatesChainPanel, or null when no certificate view was
	 * added.
	 */
	private SplitChildPanel certificatePanel;

	/** Creates new form KeyPairPanel */
	public KeyPairPanel(KeyStore pKeyStore, String pAlias, PrivateKey pPrivateKey) {
		// The components must exist before initialize adds child panels into certificatesPanel and
		// privateKeyPanel.
		initComponents();
		initialize(pKeyStore, pAlias, pPrivateKey);
	}

	/**
	 * pPrivateKey may be null; the left side then keeps its open button so the key can be unlocked
	 * on demand.
	 */
	private void initialize(KeyStore pKeyStore, String pAlias, PrivateKey pPrivateKey) {
		keyStore = pKeyStore;
		alias = pAlias;
		showCertificates();
		showPrivateKey(pPrivateKey);
	}

	@Override
	public void setSplitTopComponent(SplitTopComponent pSplitTopComponent) {
		super.setSplitTopComponent(pSplitTopComponent);
		// Passes the split top component down so the child panel can open a certificate in the
		// bottom panel; certificatePanel is null if showCertificates returned early or failed.
		if (certificatePanel != null) {
			certificatePanel.setSplitTopComponent(pSplitTopComponent);
		}
	}

	/**
	 * @return the keyStore
	 */
	public KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	private void showCertificates() {
		try {
			// Both features are needed. If either is missing, the warning goes into row 1 under
			// the chain label and the key store is never read.
			if (LicenseFeatureLookup.findFeature(Operation.VIEW_PUBLIC_KEY_DETAILS.getCode()) == null
					|| LicenseFeatureLookup.findFeature(Operation.VIEW_CERTIFICATE_DETAILS.getCode()) == null) {
				certificatesPanel.add(new LicenseWarningPanel(),
						new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets(0, 0, 0, 0), 0, 0));
				return;
			}

			// Gets all the certificates of the entry
			Certificate[] vCertificatesChain = null;
			// Throws KeyStoreException when the key store is not loaded, and returns null when the
			// alias has no certificate chain.
			Certificate[] certificates = keyStore.getCertificateChain(alias);
			if (certificates != null) {
				// The clone is a new array holding the same certificate objects, so the child
				// panels do not share the array returned by the key store.
				vCertificatesChain = certificates.clone();
			}

			if (vCertificatesChain == null) {
				// With no chain, only the chain label shows and certificatePanel stays null.
				return;
			}

			// Displays the certificates
			if (vCertificatesChain.length == 1) {
				// There is a single self-signed certificate
				certificatesChainLabel.setText(NbBundle.getMessage(getClass(),
						getClass().getSimpleName() + ".selfSignedCertificateLabel.text"));
				// Only a chain of length 1 takes this path, and the header text comes from the key
				// KeyPairPanel.selfSignedCertificateLabel.text. Any other length, for example
				// three certificates, gives a CertificatesChainPanel with one row each.
				certificatePanel = new CertificatePanel(vCertificatesChain[0], false);
			} else {
				// There is a certificates chain
				certificatePanel = new CertificatesChainPanel(vCertificatesChain);
			}
			// Row 1 sits below the chain label in row 0, and weights of 1 let the child panel take
			// all remaining space.
			certificatesPanel.add(certificatePanel,
					new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
							new Insets(0, 0, 0, 0), 0, 0));
		} catch (KeyStoreException vKeyStoreException) {
			// Either failure leaves the right side with only its label and certificatePanel still
			// null.
			logger.log(Level.INFO, vKeyStoreException.getMessage(), vKeyStoreException);
		} catch (InvalidCertificateException vException) {
			logger.log(Level.INFO, vException.getMessage(), vException);
		}
	}

	private void showPrivateKey(PrivateKey pPrivateKey) {
		// With no key given, the left side keeps the label, the open button and the spacer.
		if (pPrivateKey == null) {
			return;
		}
		// Without the VIEW_PUBLIC_KEY_DETAILS feature, the warning is added in row 1 and the open
		// button stays.
		if (LicenseFeatureLookup.findFeature(Operation.VIEW_PUBLIC_KEY_DETAILS.getCode()) == null) {
			LicenseWarningPanel vLicenseWarningPanel = new LicenseWarningPanel();
			privateKeyPanel.add(vLicenseWarningPanel, new GridBagConstraints(0, 1, 1, 1, 1, 1,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			// Moves the divider so the left side is exactly as wide as the warning wants.
			splitPane.setDividerLocation(vLicenseWarningPanel.getPreferredSize().width);
			return;
		}

		// The key is already here, so the button and spacer are removed and the key panel takes
		// row 1 with the spacer's full weights.
		privateKeyPanel.remove(openPrivateKeyButton);
		privateKeyPanel.remove(privateKeySpacerPanel);
		PrivateKeyPanel vPrivateKeyPanel = new PrivateKeyPanel(pPrivateKey, false);
		privateKeyPanel.add(vPrivateKeyPanel,
				new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		// The left side gets the key panel's preferred width and the certificates side gets the
		// rest.
		splitPane.setDividerLocation(vPrivateKeyPanel.getPreferredSize().width);
	}

	/**
	 * @return a display name of this panel
	 */
	public String getDisplayName() {
		// Reads the localized name from this package's bundle under KeyPairPanel.displayName.
		return NbBundle.getMessage(KeyPairPanel.class, "KeyPairPanel.displayName");
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */

    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        splitPane = new JSplitPane();
        privateKeyPanel = new JPanel();
        privateKeyLabel = new JLabel();
        openPrivateKeyButton = new JButton();
        privateKeySpacerPanel = new JPanel();
        certificatesPanel = new JPanel();
        certificatesChainLabel = new JLabel();

        setLayout(new GridBagLayout());

        splitPane.setBorder(null);

        privateKeyPanel.setLayout(new GridBagLayout());

        // Adds bold to the label's existing style bits instead of replacing them.
        privateKeyLabel.setFont(privateKeyLabel.getFont().deriveFont(privateKeyLabel.getFont().getStyle() | Font.BOLD));
        privateKeyLabel.setText(NbBundle.getMessage(KeyPairPanel.class, "KeyPairPanel.privateKeyLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 10, 0, 10);
        privateKeyPanel.add(privateKeyLabel, gridBagConstraints);

        // The action gets this panel so it can read the key store, alias and split top component
        // when pressed. The text set next uses the same bundle key as the action's name.
        openPrivateKeyButton.setAction(new OpenPrivateKeyAction(KeyPairPanel.this));
        openPrivateKeyButton.setText(NbBundle.getMessage(KeyPairPanel.class, "KeyPairPanel.openPrivateKeyButton.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 10);
        privateKeyPanel.add(openPrivateKeyButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The spacer fills row 1 and pushes the label and button to the top; showPrivateKey
        // removes it when it shows the key inline.
        privateKeyPanel.add(privateKeySpacerPanel, gridBagConstraints);

        // Private key on the left and certificates on the right; showPrivateKey later moves the
        // divider to fit the left content.
        splitPane.setLeftComponent(privateKeyPanel);

        certificatesPanel.setLayout(new GridBagLayout());

        certificatesChainLabel.setFont(certificatesChainLabel.getFont().deriveFont(certificatesChainLabel.getFont().getStyle() | Font.BOLD));
        certificatesChainLabel.setText(NbBundle.getMessage(KeyPairPanel.class, "KeyPairPanel.certificatesChainLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        // Chain label in row 0; showCertificates adds its child panel in row 1 and may replace
        // this text.
        certificatesPanel.add(certificatesChainLabel, gridBagConstraints);

        splitPane.setRightComponent(certificatesPanel);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(splitPane, gridBagConstraints);
    }
    // </editor-fold>//GEN-END:initComponents

		// Variables declaration//GEN-BEGIN:variables
		private javax.swing.JLabel certificatesChainLabel;
		private javax.swing.JPanel certificatesPanel;
		private javax.swing.JPanel privateKeySpacerPanel;
		private javax.swing.JPanel privateKeyPanel;
		private javax.swing.JButton openPrivateKeyButton;
		private javax.swing.JLabel privateKeyLabel;
		private javax.swing.JSplitPane splitPane;
		// End of variables declaration//GEN-END:variables
}
