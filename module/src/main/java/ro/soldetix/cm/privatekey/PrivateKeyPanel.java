/*
 * Shows a private key in a read-only Swing panel: its algorithm, its key size, one tab per numeric
 * key parameter and an ASN.1 dump. The constructor builds the layout, fills it from the key, then
 * removes either the inline dump or the button that opens the dump in a dialog. Which parameter
 * tabs appear depends on the key's runtime type (RSA with its CRT and multi-prime forms, DSA, DH
 * or EC), and every value goes through the same hex formatting with a 0x prefix. The ASN.1 dump,
 * inline or in the dialog, is shown only when the license lookup finds the VIEW_ASN feature.
 */
package ro.soldetix.cm.privatekey;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAMultiPrimePrivateCrtKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAOtherPrimeInfo;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

import ro.soldetix.certs.SerialNumberFormatter;
import ro.soldetix.security.keys.PrivateKeys;
import ro.soldetix.keystore2.Operation;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.InformationDialog;
import ro.soldetix.guiutil.SplitChildPanel;

/**
 * The key is set once in the constructor and no method of the class reassigns it, so the panel
 * content is built once and never refreshed.
 */
public class PrivateKeyPanel
        extends SplitChildPanel {
	private PrivateKey privateKey;
	/**
	 * Help ID that populate attaches to the panel through HelpCtx for the platform's context help.
	 */
	private static final String helpId = "ro.soldetix.cm.keystore.privateKey";
	/**
	 * Opens the ASN.1 dialog; it is removed from contentPanel when the dump is shown inline.
	 */
	private JButton asn1Button;
	private JLabel algorithmLabel;
	private JLabel keySizeLabel;
	private JLabel fieldsLabel;
	/**
	 * The label, together with asn1TextArea and asn1ScrollPane, forms the inline dump, which is
	 * removed when the dump is reached through the button instead.
	 */
	private JLabel asn1Label;
	/**
	 * Outer scroller that wraps contentPanel; contentPanel has a fixed minimum and preferred
	 * height of 400, so this pane shows a vertical bar when the view is shorter.
	 */
	private JScrollPane scrollPane;
	private JPanel contentPanel;
	private JTextArea asn1TextArea;
	private JTextField algorithmField;
	private JTextField keySizeField;
	/**
	 * Holds one tab per key parameter, filled by addKeyParameters; it stays empty for key types
	 * that none of its branches match.
	 */
	private JTabbedPane fieldsTabbedPane;
	private JScrollPane asn1ScrollPane;

	/**
	 * Order matters: initComponents creates the widgets that populate writes into, and
	 * configureAsn1Visibility can only remove components after they have been added. The key must
	 * not be null, since populate calls getAlgorithm on it first.
	 */
	public PrivateKeyPanel(PrivateKey privateKey, boolean showASN1Dump) {
		this.privateKey = privateKey;
		initComponents();
		populate();
		configureAsn1Visibility(showASN1Dump);
	}

	/**
	 * Returns the viewed private key.
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	/**
	 * Fills the header fields, the inline dump text and the parameter tabs from the key; the dump
	 * text is set even when the inline area is removed afterwards.
	 */
	private void populate() {
		algorithmField.setText(privateKey.getAlgorithm());
		// Moves the view to the start so a long algorithm name shows its beginning.
		algorithmField.setCaretPosition(0);
		int keySize = PrivateKeys.getKeySize(privateKey);
		// A result of -1 from PrivateKeys.getKeySize means the size is unknown; the field is then
		// left empty rather than showing -1.
		if (keySize != -1) {
			keySizeField.setText(String.valueOf(keySize));
			keySizeField.setCaretPosition(0);
		}

		// Switches to a monospaced face at the area's current point size so the columns of the
		// dump line up.
		asn1TextArea.setFont(new Font("Monospaced", Font.PLAIN, asn1TextArea.getFont().getSize()));
		// The dump is shown only when the license grants the VIEW_ASN feature; otherwise the area
		// shows a "feature not available" message from the license bundle.
		if (LicenseFeatureLookup.findFeature(Operation.VIEW_ASN.getCode()) != null) {
			// If dumping throws IOException, the area shows the bundle's not-available message
			// instead of an empty or partial dump.
			String asn1Content = "";
			try {
				asn1Content = PrivateKeys.dumpKeyAsString(privateKey);
			} catch (IOException e) {
				asn1Content = NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.asn1ContentNotAvailable");
			}
			asn1TextArea.setText(asn1Content);
		} else {
			asn1TextArea.setText(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
		}
		addKeyParameters();
		HelpCtx.setHelpIDString(this, helpId);
	}

	/**
	 * Adds to 'fieldsTabbedPane' one tab for each key parameter.
	 */
	private void addKeyParameters() {
		// Only the first matching interface branch runs. Every RSA key gets the modulus and
		// private exponent first, then the CRT fields when it is one of the two CRT forms.
		if (privateKey instanceof RSAPrivateKey) {
			RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;
			BigInteger modulus = rsaPrivateKey.getModulus();
			BigInteger privateExponent = rsaPrivateKey.getPrivateExponent();
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.modulus"), toHex(modulus));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.privateExponent"), toHex(privateExponent));

			// A CRT key adds public exponent, CRT coefficient, both prime exponents and both
			// primes, in that order; the multi-prime branch shows the same six and then its extra
			// primes.
			if (privateKey instanceof RSAPrivateCrtKey) {
				RSAPrivateCrtKey rsaPrivateCrtKey = (RSAPrivateCrtKey) privateKey;
				BigInteger publicExponent = rsaPrivateCrtKey.getPublicExponent();
				BigInteger crtCoefficient = rsaPrivateCrtKey.getCrtCoefficient();
				BigInteger primeExponentP = rsaPrivateCrtKey.getPrimeExponentP();
				BigInteger primeExponentQ = rsaPrivateCrtKey.getPrimeExponentQ();
				BigInteger primeP = rsaPrivateCrtKey.getPrimeP();
				BigInteger primeQ = rsaPrivateCrtKey.getPrimeQ();
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.publicExponent"), toHex(publicExponent));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.crtCoefficient"), toHex(crtCoefficient));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeExponentP"), toHex(primeExponentP));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeExponentQ"), toHex(primeExponentQ));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeP"), toHex(primeP));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeQ"), toHex(primeQ));
			} else if (privateKey instanceof RSAMultiPrimePrivateCrtKey) {
				RSAMultiPrimePrivateCrtKey rsaMultiPrimePrivateCrtKey = (RSAMultiPrimePrivateCrtKey) privateKey;
				BigInteger publicExponent = rsaMultiPrimePrivateCrtKey.getPublicExponent();
				BigInteger crtCoefficient = rsaMultiPrimePrivateCrtKey.getCrtCoefficient();
				BigInteger primeExponentP = rsaMultiPrimePrivateCrtKey.getPrimeExponentP();
				BigInteger primeExponentQ = rsaMultiPrimePrivateCrtKey.getPrimeExponentQ();
				BigInteger primeP = rsaMultiPrimePrivateCrtKey.getPrimeP();
				BigInteger primeQ = rsaMultiPrimePrivateCrtKey.getPrimeQ();
				RSAOtherPrimeInfo[] rsaOtherPrimeInfos = rsaMultiPrimePrivateCrtKey.getOtherPrimeInfo();
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.publicExponent"), toHex(publicExponent));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.crtCoefficient"), toHex(crtCoefficient));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeExponentP"), toHex(primeExponentP));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeExponentQ"), toHex(primeExponentQ));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeP"), toHex(primeP));
				addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeQ"), toHex(primeQ));

				// Each extra prime adds three tabs whose titles end with the array index, and the
				// locals are reused to hold that entry's CRT coefficient, exponent and prime. A
				// key with one other-prime entry therefore gets 2 + 6 + 3 = 11 tabs, the last
				// three titled with suffix 0.
				for (int i = 0; i < rsaOtherPrimeInfos.length; i++) {
					RSAOtherPrimeInfo rsaOtherPrimeInfo = rsaOtherPrimeInfos[i];
					primeExponentP = rsaOtherPrimeInfo.getCrtCoefficient();
					primeExponentQ = rsaOtherPrimeInfo.getExponent();
					primeP = rsaOtherPrimeInfo.getPrime();
					addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.piCrtCoefficient") + i, toHex(primeExponentP));
					addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.piExponent") + i, toHex(primeExponentQ));
					addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.piPrime") + i, toHex(primeP));
				}
			}
		} else if (privateKey instanceof DSAPrivateKey) {
			// DSA shows the domain parameters G, P and Q first and the private value x last.
			DSAPrivateKey dsaPrivateKey = (DSAPrivateKey) privateKey;
			BigInteger privateKeyValue = dsaPrivateKey.getX();
			DSAParams parametersObject = dsaPrivateKey.getParams();
			BigInteger baseG = parametersObject.getG();
			BigInteger primeP = parametersObject.getP();
			BigInteger subPrimeQ = parametersObject.getQ();
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.baseG"), toHex(baseG));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeP"), toHex(primeP));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.subPrimeQ"), toHex(subPrimeQ));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.privateKeyValue"), toHex(privateKeyValue));
		} else if (privateKey instanceof DHPrivateKey) {
			DHPrivateKey dhPrivateKey = (DHPrivateKey) privateKey;
			BigInteger privateKeyValue = dhPrivateKey.getX();
			DHParameterSpec parametersObject = dhPrivateKey.getParams();
			BigInteger baseG = parametersObject.getG();
			BigInteger primeP = parametersObject.getP();
			// getL returns an int; it is boxed so it can pass through the Object-taking toHex like
			// the BigInteger values.
			Integer randomExponentSize = parametersObject.getL();
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.baseG"), toHex(baseG));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.primeP"), toHex(primeP));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.randomExponentSize"), toHex(randomExponentSize));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.privateKeyValue"), toHex(privateKeyValue));
		} else if (privateKey instanceof ECPrivateKey) {
			// EC shows the private value S first, then the curve domain: cofactor, coefficients a
			// and b, field size, seed, generator coordinates and order.
			ECPrivateKey ecPrivateKey = (ECPrivateKey) privateKey;
			BigInteger privateValueS = ecPrivateKey.getS();
			ECParameterSpec params = ecPrivateKey.getParams();
			Integer cofactor = params.getCofactor();
			EllipticCurve curve = params.getCurve();
			BigInteger firstCoefficient = curve.getA();
			BigInteger secondCoefficient = curve.getB();
			byte[] seed = curve.getSeed();
			// The field size is in bits and is boxed to Integer like the cofactor so toHex accepts
			// it.
			Integer fieldSize = curve.getField().getFieldSize();
			ECPoint generator = params.getGenerator();
			BigInteger generatorAffineX = generator.getAffineX();
			BigInteger generatorAffineY = generator.getAffineY();
			BigInteger order = params.getOrder();
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.privateValueS"), toHex(privateValueS));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.cofactor"), toHex(cofactor));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.firstCoefficientA"), toHex(firstCoefficient));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.secondCoefficientB"), toHex(secondCoefficient));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.fieldSize"), toHex(fieldSize));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.seed"), toHex(seed));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.generatorAffineX"), toHex(generatorAffineX));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.generatorAffineY"), toHex(generatorAffineY));
			addTab(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.tabbedPabe.order"), toHex(order));
		}
	}

	/**
	 * Adds a tab with the given title showing the content in a read-only text area.
	 */
	private void addTab(String title, String areaContent) {
		// Each tab gets its own new text area and scroll pane; this local scrollPane shadows the
		// field of the same name, which remains the outer content scroller.
		JTextArea textArea = new JTextArea();
		JScrollPane scrollPane = new JScrollPane();
		textArea.setFont(new Font("Monospaced", Font.PLAIN, textArea.getFont().getSize()));
		textArea.setText(areaContent);
		textArea.setEditable(false);
		// Caret at 0 keeps the view at the top of long values, and line wrap breaks long hex
		// strings at the area width so they need no horizontal scrolling.
		textArea.setCaretPosition(0);
		textArea.setLineWrap(true);
		scrollPane.setViewportView(textArea);
		// Tabs appear in call order, so the order of calls in addKeyParameters decides the order
		// the user sees.
		fieldsTabbedPane.addTab(title, scrollPane);
	}

	/**
	 * Modulus, private exponent, public exponent, p, q, ...
	 * @return a hexadecimal String representation of an Object, prefixed with "0x"
	 */
	private String toHex(Object object) {
		// The "0x" prefix is added here for every tab value, so SerialNumberFormatter output must
		// not carry its own prefix.
		return "0x" + SerialNumberFormatter.toHex(object);
	}

	/**
	 * Removes either the ASN1 button or the inline ASN1 components from panel.
	 * @param show is 'true' if the ASN1 dump is shown inline, otherwise 'false' and it is shown through the button.
	 */
	private void configureAsn1Visibility(boolean show) {
		// Exactly one way to reach the dump remains afterwards: the inline label and area when
		// show is true, or the button when it is false.
		if (show) {
			contentPanel.remove(asn1Button);
		} else {
			contentPanel.remove(asn1Label);
			contentPanel.remove(asn1ScrollPane);
		}
	}

	/**
	 * Title of the panel, read from the bundle on each call.
	 */
	public String getDisplayName() {
		return NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.displayName");
	}

	/**
	 * Called from within the constructor to initialize the form.
	 */
	private void initComponents() {
		scrollPane = new JScrollPane();
		contentPanel = new JPanel();
		algorithmLabel = new JLabel();
		algorithmField = new JTextField();
		keySizeLabel = new JLabel();
		keySizeField = new JTextField();
		asn1Label = new JLabel();
		asn1ScrollPane = new JScrollPane();
		asn1TextArea = new JTextArea();
		fieldsTabbedPane = new JTabbedPane();
		fieldsLabel = new JLabel();
		asn1Button = new JButton();

		// Preferred size of the whole panel; the content inside keeps its own fixed 400-pixel
		// height and scrolls within it.
		setPreferredSize(new Dimension(700, 424));
		setLayout(new GridBagLayout());

		// No border on the outer scroller, so only the insets set below frame the content.
		scrollPane.setBorder(null);

		contentPanel.setMinimumSize(new Dimension(100, 400));
		contentPanel.setPreferredSize(new Dimension(100, 400));
		contentPanel.setLayout(new GridBagLayout());

		algorithmLabel.setText(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.algorithmLabel.text"));
		// Grid of contentPanel: row 0 holds the algorithm, key size and ASN.1 labels in columns 0
		// to 2, row 1 their fields, row 2 the parameters label, row 3 the tabbed pane over columns
		// 0 and 1, and row 4 the button.
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		gridBagConstraints1.insets = new Insets(0, 0, 5, 20);
		contentPanel.add(algorithmLabel, gridBagConstraints1);

		algorithmField.setEditable(false);
		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 1;
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.anchor = GridBagConstraints.WEST;
		// With 0.5 on each of the two fields and 0.9 on the ASN.1 area, extra width is split 0.5 :
		// 0.5 : 0.9, so column 2 gets nearly half of it.
		gridBagConstraints2.weightx = 0.5;
		gridBagConstraints2.insets = new Insets(0, 0, 0, 20);
		contentPanel.add(algorithmField, gridBagConstraints2);

		keySizeLabel.setText(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.keySizeLabel.text"));
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 0;
		gridBagConstraints3.anchor = GridBagConstraints.WEST;
		gridBagConstraints3.insets = new Insets(0, 0, 5, 0);
		contentPanel.add(keySizeLabel, gridBagConstraints3);

		keySizeField.setEditable(false);
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 1;
		gridBagConstraints4.gridy = 1;
		gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.anchor = GridBagConstraints.WEST;
		gridBagConstraints4.weightx = 0.5;
		gridBagConstraints4.insets = new Insets(0, 0, 0, 50);
		contentPanel.add(keySizeField, gridBagConstraints4);

		asn1Label.setText(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.asn1Label.text"));
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 2;
		gridBagConstraints5.gridy = 0;
		gridBagConstraints5.anchor = GridBagConstraints.WEST;
		gridBagConstraints5.insets = new Insets(0, 0, 5, 0);
		contentPanel.add(asn1Label, gridBagConstraints5);

		asn1TextArea.setColumns(20);
		asn1TextArea.setEditable(false);
		asn1TextArea.setRows(10);
		asn1ScrollPane.setViewportView(asn1TextArea);
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 2;
		gridBagConstraints6.gridy = 1;
		// A height of 3 rows lets the dump run from row 1 down beside the parameters label and the
		// tabs.
		gridBagConstraints6.gridheight = 3;
		gridBagConstraints6.fill = GridBagConstraints.BOTH;
		gridBagConstraints6.anchor = GridBagConstraints.WEST;
		gridBagConstraints6.weightx = 0.9;
		gridBagConstraints6.insets = new Insets(0, 0, 0, 10);
		contentPanel.add(asn1ScrollPane, gridBagConstraints6);

		// Tab titles sit on the left so the parameter names stack vertically instead of wrapping
		// into several rows of tabs.
		fieldsTabbedPane.setTabPlacement(JTabbedPane.LEFT);
		fieldsTabbedPane.setMinimumSize(new Dimension(300, 250));
		fieldsTabbedPane.setPreferredSize(new Dimension(300, 250));
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 3;
		gridBagConstraints8.gridwidth = 2;
		gridBagConstraints8.fill = GridBagConstraints.BOTH;
		// Row 3 is the only row with vertical weight, so the tabs take all extra height when the
		// panel grows.
		gridBagConstraints8.weighty = 0.9;
		gridBagConstraints8.insets = new Insets(0, 0, 0, 50);
		contentPanel.add(fieldsTabbedPane, gridBagConstraints8);

		fieldsLabel.setText(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.fieldsLabel.text"));
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.gridx = 0;
		gridBagConstraints7.gridy = 2;
		gridBagConstraints7.anchor = GridBagConstraints.WEST;
		gridBagConstraints7.insets = new Insets(20, 0, 5, 0);
		contentPanel.add(fieldsLabel, gridBagConstraints7);

		asn1Button.setText(NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.asn1Button.text"));
		// The handler passes the event to showAsn1Dialog; the button stays in the panel only when
		// the dump is not shown inline.
		asn1Button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				showAsn1Dialog(evt);
			}
		});

		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 4;
		gridBagConstraints9.anchor = GridBagConstraints.WEST;
		gridBagConstraints9.insets = new Insets(20, 0, 10, 0);
		contentPanel.add(asn1Button, gridBagConstraints9);

		scrollPane.setViewportView(contentPanel);

		// The outer scroller fills the panel at gridy 1 with 20-pixel margins on the top, left and
		// right and none at the bottom.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(20, 20, 0, 20);
		add(scrollPane, gridBagConstraints);
	}

	/**
	 * The dump is rebuilt on each click and not taken from the inline text area, with the same
	 * VIEW_ASN license check and the same fallback text on IOException.
	 */
	private void showAsn1Dialog(ActionEvent evt) {
		String content = "";
		String title = NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.dialogTitle");
		if (LicenseFeatureLookup.findFeature(Operation.VIEW_ASN.getCode()) != null) {
			try {
				content = PrivateKeys.dumpKeyAsString(privateKey);
			} catch (IOException e) {
				content = NbBundle.getMessage(PrivateKeyPanel.class, "PrivateKeyPanel.asn1ContentNotAvailable");
			}
			// In the licensed branch the dialog always opens, showing the fallback message when
			// dumping failed rather than letting the IOException reach the click handler.
			InformationDialog dialog = new InformationDialog(title, content, "ro.soldetix.cm.certificate.asn");
			dialog.showDialog();
		} else {
			// Without the VIEW_ASN feature no dialog opens; only a notification with the license
			// bundle's message is shown.
			NotifyDescriptor.Message nd = new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
			DialogDisplayer.getDefault().notify(nd);
		}
	}
}
