/*
 * Builds a two-tab Swing options page that picks which trust stores feed certificate path
 * validation and which validation settings apply, and moves those choices between the widgets,
 * NetBeans module preferences and the shared TrustStoresHandler singleton. The constructor lays
 * out the widgets, adds a trailing glue row to each tab, resets the three keystore lists and hooks
 * the two text fields to the controller so that edits to them mark the page changed. load()
 * rebuilds the lists through init() and then reapplies saved check states and flags. store()
 * clears the handler, registers the lists again, writes every flag and value, and then persists
 * the handler state and announces the update. valid() accepts the input only when the path-length
 * field is a non-negative integer and the date field parses with the pattern store() uses.
 */
package ro.soldetix.cm.options;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.openide.awt.Mnemonics;
import org.openide.filesystems.FileChooserBuilder;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

import ro.soldetix.cm.cacerts.JREKeystoreOptions;
import ro.soldetix.cm.cacerts.JvmKeyStoresFinder;
import ro.soldetix.cm.cacerts.TrustStoresHandler;
import ro.soldetix.cm.cacerts.TrustStoresHandler.KeyStoreFileTypes;
import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.guiutil.ApplicationUtils;
import ro.soldetix.guiutil.ExtensionsFileFilter;
import ro.soldetix.guiutil.FileNonExistentApprover;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.security.Provider2;

/**
 * Panel containing a list of trusted CA certificates and configuration options
 * determining the behaviour of the path validation.
 */
public class TrustPathValidationOptionsPanel extends JPanel {

    /**
     * TRUST stores selection default values:
     *
     * @defaultValue JVM TRUST_STORES <code>false</code><p>
     * @defaultValue WINDOWS TRUST_STORES <code>false</code><p>
     * @defaultValue OTHER TRUST_STORES <code>false</code><p>
     * @defaultValue CURRENT KEYSTORE <code>false</code><p>
     */
    public static final boolean USE_JVM_KEY_STORES_DEFAULT_VALUE = false;
    /**
     * Read by load() as the fallback when the key is absent. The Windows flag only matters on
     * Windows hosts, because elsewhere its check box is hidden and store() never writes this key.
     */
    public static final boolean USE_WINDOWS_KEY_STORES_DEFAULT_VALUE = false;
    public static final boolean USE_OTHER_KEY_STORES_DEFAULT_VALUE = false;
    /**
     * Fallback for the current-keystore check box. Unlike the three list-backed flags, this one
     * only goes to preferences and is never passed to TrustStoresHandler by store().
     */
    public static final boolean USE_CURRENT_KEY_STORE_DEFAULT_VALUE = false;
    /**
     * Validation options default values:
     *
     * @defaultValue inhibit any policy <code>false</code><p>
     * @defaultValue explicit use policy <code>false</code><p>
     * @defaultValue inhibit policy mapping <code>false</code><p>
     * @defaultValue use revocation <code>false</code><p>
     * @defaultValue use policy qualifier checking <code>true</code><p>
     * @defaultValue use path lenght constraint <code>false</code><p>
     * @defaultValue path length constraint <code>5</code><p>
     * @defaultValue use date for validation <code>false</code><p>
     * @defaultValue date for validation
     * <code>{@link System#currentTimeMillis() now}</code><p>
     * @defaultValue selected provider
     * <code>{@link Provider2#DEFAULT default provider}</code>
     */
    public static final boolean INHIBIT_ANY_POLICY_DEFAULT_VALUE = false;
    /**
     * Each of these booleans is the second argument to prefs.getBoolean in load(), so it applies
     * only while the matching key has never been stored.
     */
    public static final boolean EXPLICIT_POLICY_REQUIRED_DEFAULT_VALUE = false;
    public static final boolean INHIBIT_POLICY_MAPPING_DEFAULT_VALUE = false;
    public static final boolean USE_REVOCATION_CHECKING_DEFAULT_VALUE = false;
    /**
     * This is the only validation flag that defaults to true, so a fresh install starts with the
     * policy-qualifier check box ticked.
     */
    public static final boolean USE_POLICY_QUALIFIER_CHECKING_DEFAULT_VALUE = true;
    public static final boolean USE_PATH_LENGTH_CONSTRAINT_DEFAULT_VALUE = false;
    /**
     * Used twice: as the load() fallback, and as the value store() writes when the path-length
     * field does not parse as an int. A field holding "abc" is therefore saved as 5.
     */
    public static final int PATH_LENGTH_CONSTRAINT_DEFAULT_VALUE = 5;
    public static final boolean USE_DATE_FOR_VALIDATION_DEFAULT_VALUE = false;
    /**
     * Evaluated once when the class is initialised, so it holds the load time of the class rather
     * than the moment load() or store() runs. A store() with an unparsable date writes this same
     * fixed instant.
     */
    public static final long DATE_FOR_VALIDATION_DEFAULT_VALUE = System.currentTimeMillis();
    /**
     * Kept as the provider's toString text. load() treats any stored string other than the text of
     * Provider2.BC as this default.
     */
    public static final String SELECTED_PROVIDER_DEFAULT_VALUE = Provider2.DEFAULT.toString();
    /**
     * Preference keys for the trust stores selection options
     */
    private static final String USE_CURRENT_KEY_STORE_KEY = "UseCurrentKeyStore";
    /**
     * The public enums below hold these same strings, so the keys written here are the ones other
     * classes can look up through the enum constants.
     */
    private static final String USE_JVM_CA_CERTS_KEY = "UseJvmCaCerts";
    private static final String USE_WINDOWS_KEY_STORES_KEY = "UseWindowsKeyStores";
    private static final String USE_OTHER_KEY_STORES_KEY = "UseOtherKeyStores";
    /**
     * Key for the inhibit-any-policy flag. It is declared among the trust-store keys but is used
     * only by ValidationOptionsPreferenceKey.
     */
    private static final String INHIBIT_ANY_POLICY = "InhibitAnyPolicy";

    /**
     * Maps each trust-store flag to its preference key. getName() and toString() both return that
     * key, and every read and write in load() and store() goes through getName().
     */
    public static enum TrustStoresSelectionPreferenceKey {

        USE_JVM_KEY_STORES_PROPERTY(USE_JVM_CA_CERTS_KEY),
        USE_WINDOWS_KEY_STORES_PROPERTY(USE_WINDOWS_KEY_STORES_KEY),
        USE_OTHER_KEY_STORES_PROPERTY(USE_OTHER_KEY_STORES_KEY),
        USE_CURRENT_KEY_STORE_PROPERTY(USE_CURRENT_KEY_STORE_KEY);
        private String name;

        private TrustStoresSelectionPreferenceKey(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
    
    /**
     * The remaining validation keys. Each one is written by store() on every call, whatever the
     * state of the related check box.
     */
    private static final String EXPLICIT_POLICY_REQUIRED_KEY = "ExplicitPolicyRequired";
    private static final String INHIBIT_POLICY_MAPPING_KEY = "InhibitPolicyMapping";
    private static final String USE_REVOCATION_CHECKING_KEY = "UseRevocationChecking";
    private static final String USE_POLICY_QUALIFIER_CHECKING_KEY = "UsePolicyQualifierChecking";
    private static final String USE_PATH_LENGTH_CONSTRAINT_KEY = "UsePathLengthConstraint";
    private static final String PATH_LENGTH_CONSTRAINT_VALUE_KEY = "PathLengthConstraintValue";
    private static final String USE_DATE_FOR_VALIDATION_KEY = "UseDateForValidation";
    private static final String DATE_FOR_VALIDATION_VALUE_KEY = "DateForValidationValue";
    private static final String SELECTED_PROVIDER_KEY = "SelectedProvider";

    /**
     * Maps each validation option to its preference key in the same way. The path length is kept
     * with putInt/getInt, the date with putLong/getLong as epoch milliseconds, the provider as a
     * string, and the rest as booleans.
     */
    public static enum ValidationOptionsPreferenceKey {

        INHIBIT_ANY_POLICY_PROPERTY(INHIBIT_ANY_POLICY),
        EXPLICIT_POLICY_REQUIRED_PROPERTY(EXPLICIT_POLICY_REQUIRED_KEY),
        INHIBIT_POLICY_MAPPING_PROPERTY(INHIBIT_POLICY_MAPPING_KEY),
        USE_REVOCATION_CHECKING_PROPERTY(USE_REVOCATION_CHECKING_KEY),
        USE_POLICY_QUALIFIER_CHECKING_PROPERTY(USE_POLICY_QUALIFIER_CHECKING_KEY),
        USE_PATH_LENGTH_CONSTRAINT_PROPERTY(USE_PATH_LENGTH_CONSTRAINT_KEY),
        PATH_LENGTH_CONSTRAINT_VALUE_PROPERTY(PATH_LENGTH_CONSTRAINT_VALUE_KEY),
        /**
         * The date flag and the date value are separate keys. The value is still parsed and
         * written while the flag is off.
         */
        USE_DATE_FOR_VALIDATION_PROPERTY(USE_DATE_FOR_VALIDATION_KEY), DATE_FOR_VALIDATION_VALUE_PROPERTY(DATE_FOR_VALIDATION_VALUE_KEY),
        SELECTED_PROVIDER_VALUE_PROPERTY(SELECTED_PROVIDER_KEY);
        private String name;

        private ValidationOptionsPreferenceKey(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
    /**
     * Relative directory passed to ApplicationUtils.getDirectory to seed the start folder of the
     * keystore file chooser. If that lookup throws, the chooser is built without it.
     */
    private static final String SAMPLE_KEYSTORE_DIRECTORY = "doc/samples/keystore";
    private static final Logger logger = Logger.getLogger(TrustPathValidationOptionsPanel.class.getName());
    /**
     * Receives changed() from the document listener whenever the content of either text field
     * changes.
     */
    private final TrustPathValidationOptionsPanelController controller;
    /**
     * A single listener shared by the path-length and date fields. It has to exist before
     * installListeners() attaches it, so the constructor creates it first.
     */
    private DocumentListener documentListener;
    private JButton addKeyStoreButton;
    private JCheckBox anyPolicyInhibitedCheckBox;
    private JCheckBox caCertsCheckBox;
    private JPanel caCertsListPanel;
    /**
     * Backed only by a preference flag. init() does not clear it; load() sets it.
     */
    private JCheckBox currentKeyStoreCheckBox;
    /**
     * Holds the validation date as text in the yyyy-MM-dd'T'HH:mm:ssZ pattern. load() writes it,
     * and valid() and store() parse it.
     */
    private JTextField dateTextField;
    private JCheckBox explicitPolicyRequiredCheckBox;
    private JLabel policyTitleLabel;
    private JLabel pathLengthLabel;
    private JLabel dateLabel;
    private JPanel keyStoreButtonPanel;
    private JScrollPane winKeyStoresScrollPane;
    private JScrollPane otherKeyStoresScrollPane;
    private JScrollPane tabbedContainerScrollPane;
    private JScrollPane caCertsScrollPane;
    private JTabbedPane tabbedPane;
    /**
     * Created as a CustomCheckBoxItemList. init() gives it a DefaultListModel of KeyStoreListItem
     * entries, and load(), store() and the renderer all cast to those types.
     */
    private JList caCertsList;
    private JCheckBox otherKeyStoresCheckBox;
    private JPanel otherKeyStoresPanel;
    /**
     * Holds only keystore files the user has added. Its items come from the TrustStoresHandler
     * paths on load() and are written back on store(), whether checked or not.
     */
    private JList otherKeyStoresList;
    private JCheckBox pathLengthConstraintCheckBox;
    /**
     * Holds the path-length limit as decimal text. valid() rejects it unless it is an int of zero
     * or more.
     */
    private JTextField pathLengthTextField;
    private JCheckBox policyMappingInhibitedCheckBox;
    private JCheckBox policyQualifiersRejectedCheckBox;
    /**
     * Groups the two provider radio buttons, so selecting one clears the other.
     */
    private ButtonGroup providerButtonGroup;
    private JButton removeKeyStoreButton;
    private JCheckBox revocationEnabledCheckBox;
    private JLabel trustPathValidationLabel;
    private JPanel trustStoresPanel;
    private JPanel policyValidationPanel;
    private JRadioButton useBouncyCastleRadioButton;
    private JCheckBox useDateCheckBox;
    private JRadioButton useDefaultProviderRadioButton;
    private JPanel winKeyStorePanel;
    /**
     * Filled only on Windows hosts. Elsewhere it and its panel are hidden and keep an empty model.
     */
    private JList winKeyStoresList;
    /**
     * In store(), the visibility of this box, not its selection, decides whether the Windows
     * trust-store settings are written at all.
     */
    private JCheckBox windowsKeyStoreCheckBox;

    /**
     * Creates new form TrustPathValidationOptionsPanel
     */
    public TrustPathValidationOptionsPanel(final TrustPathValidationOptionsPanelController controller) {
        // The calls below depend on their order. initComponents() creates every widget that
        // addGlue() scans and init() resets, and the listener from createDocumentListener() must
        // exist before installListeners() attaches it.
        this.controller = controller;
        initComponents();
        // glue components when resizing the panel
        addGlue(trustStoresPanel);
        // Glue is added after initComponents(), so addGlue() sees every row and places its filler
        // below the last one.
        addGlue(policyValidationPanel);
        // init() leaves the lists empty or unchecked. Saved choices only appear once load() runs.
        init();
        createDocumentListener();
        installListeners();
    }

    /**
     * Initialize components
     */
    private void init() {
        // Clear state of all Check Boxes
        caCertsCheckBox.setSelected(false);
        // Only the three list-backed boxes are cleared here. The current-keystore box and the
        // validation widgets keep their state until load() sets them.
        windowsKeyStoreCheckBox.setSelected(false);
        otherKeyStoresCheckBox.setSelected(false);
        // Disable all lists
        updateCaCertsEnabled(null);
        // With the boxes cleared, these calls disable the list sections, so the lists start greyed
        // out. Each method ignores its event argument, which is why null is passed.
        updateWinKeyStoresEnabled(null);
        updateOtherKeyStoresEnabled(null);
        // init lists' models
        caCertsList.setModel(new DefaultListModel());
        winKeyStoresList.setModel(new DefaultListModel());
        otherKeyStoresList.setModel(new DefaultListModel());

        // 1 "CACERT" KeyStore             
        List<String> caCertsKeyStores = listJvmKeyStoreFiles();
        // model initialization - DefaultList model + entries

        final DefaultListModel caCertsModel = (DefaultListModel) caCertsList.getModel();
        // clear any previous entries
        clearModel(caCertsModel);
        // Only every second entry of the finder's list becomes an item, starting at index 0. For a
        // list of four strings, entries 0 and 2 are shown and entries 1 and 3 are skipped. Items
        // start unchecked, and load() applies saved states afterwards.
        for (int i = 0; i < caCertsKeyStores.size(); i += 2) {
            caCertsModel.addElement(new KeyStoreListItem(caCertsKeyStores.get(i), false));
        }

        // 2 Windows KeyStores
        // show & make accessible only if the platform is Windows
        if (StringUtils.startsWithIgnoreCase((System.getProperty("os.name")).toLowerCase(), "win")) {

            // Reached when os.name starts with "win" in any letter case. Only then are the Windows
            // check box and list shown and filled.
            windowsKeyStoreCheckBox.setVisible(true);
            winKeyStorePanel.setVisible(true);
            // model initialization - DefaultList model + entries

            final DefaultListModel winKeyStoresModel = (DefaultListModel) winKeyStoresList.getModel();
            // clear any previous entries
            clearModel(winKeyStoresModel);
            // Adds one unchecked item per KeyStoreProvider value from withoutUnknown(). The item's
            // path and its visible text are both that value's toString().
            for (KeyStoreProvider wks : KeyStoreProvider.withoutUnknown()) {
                winKeyStoresModel.addElement((new KeyStoreListItem(wks.toString(), false)));
            }
        } else {
            // On other platforms the Windows section stays hidden, which also makes store() skip
            // both its preference and its handler entries.
            windowsKeyStoreCheckBox.setVisible(false);
            winKeyStorePanel.setVisible(false);
        }

        // 3 "Other" Trust Stores
        // match "Other" Keys lists-panel size
        otherKeyStoresScrollPane.setPreferredSize(caCertsScrollPane.getPreferredSize());
        // clear any previous entries
        final DefaultListModel otherKeyStoresModel = (DefaultListModel) otherKeyStoresList.getModel();
        // The other-keystores list starts empty here, and load() fills it from the handler's
        // stored paths. The scroll-pane size copied just above gives it the same preferred size as
        // the JVM list.
        clearModel(otherKeyStoresModel);
    }

    /**
     * Initializes document listener
     */
    private void createDocumentListener() {
        // All three callbacks forward to controller.changed(). Typing, deleting or attribute
        // changes in either field mark the options as changed, and so does the text that load()
        // sets, because setText fires these events too.
        documentListener = new DocumentListener() {

            @Override
            public void insertUpdate(DocumentEvent de) {
                controller.changed();
            }

            @Override
            public void removeUpdate(DocumentEvent de) {
                controller.changed();
            }

            @Override
            public void changedUpdate(DocumentEvent de) {
                controller.changed();
            }
        };
    }

    /**
     * Install listeners
     */
    private void installListeners() {
        // Only the two text fields are wired to the controller here. The check boxes, radio
        // buttons and list clicks have listeners, but none of those listeners calls
        // controller.changed().
        pathLengthTextField.getDocument().addDocumentListener(documentListener);
        dateTextField.getDocument().addDocumentListener(documentListener);
    }

    private void clearModel(final DefaultListModel listModel) {
        listModel.removeAllElements();
    }

    /**
     * Loads user preferences.
     */
    void load() {
        // init() runs first so the lists are rebuilt and unchecked. Without it, repeated load()
        // calls would append other-keystore items to the ones already shown.
        init();
        // retrieve saved option values and initialize with default values
        // if no option found

        final Preferences prefs = NbPreferences.forModule(TrustPathValidationOptionsPanel.class);

        /* 1 Retrieve saved option values for JVM Trust Stores and update state */

        boolean useJvmTrustStores = prefs.getBoolean(TrustStoresSelectionPreferenceKey.USE_JVM_KEY_STORES_PROPERTY.getName(), USE_JVM_KEY_STORES_DEFAULT_VALUE);
        // The flag is applied to the check box before updateCaCertsEnabled() reads it, so the
        // enabled state of the list matches the saved value.
        caCertsCheckBox.setSelected(useJvmTrustStores);
        updateCaCertsEnabled(null);

        final DefaultListModel caCertsModel = (DefaultListModel) caCertsList.getModel();
        int caCertsModelSize = caCertsModel.getSize();
        // Each JVM item gets its saved checked state, but only when TrustStoresHandler classifies
        // its path as CACERT. Other paths keep the unchecked state that init() gave them.
        for (int i = 0; i < caCertsModelSize; i++) {
            String keyStorePath = ((KeyStoreListItem) caCertsModel.get(i)).getValue();

            if (TrustStoresHandler.getInstance().getKeyStoreFileType(keyStorePath) == TrustStoresHandler.KeyStoreFileTypes.CACERT) {
                boolean isSelected = TrustStoresHandler.getInstance().getSelectedState(keyStorePath);
                ((KeyStoreListItem) caCertsModel.get(i)).setSelected(isSelected);
            }
        }

        /* 2 Retrieve saved option values for Windows KeyStores and update state */
        boolean useWinKeyStores = prefs.getBoolean(TrustStoresSelectionPreferenceKey.USE_WINDOWS_KEY_STORES_PROPERTY.getName(), USE_WINDOWS_KEY_STORES_DEFAULT_VALUE);
        windowsKeyStoreCheckBox.setSelected(useWinKeyStores);
        updateWinKeyStoresEnabled(null);

        final DefaultListModel winKSModel = (DefaultListModel) winKeyStoresList.getModel();
        int winKSModelSize = winKSModel.getSize();
        // Same pass for the Windows list, restricted to paths typed WINDOWS. On other platforms
        // the model is empty, so the loop body never runs.
        for (int i = 0; i < winKSModelSize; i++) {
            String keyStorePath = ((KeyStoreListItem) winKSModel.get(i)).getValue();

            if (TrustStoresHandler.getInstance().getKeyStoreFileType(keyStorePath) == TrustStoresHandler.KeyStoreFileTypes.WINDOWS) {
                boolean isSelected = TrustStoresHandler.getInstance().getSelectedState(keyStorePath);
                ((KeyStoreListItem) winKSModel.get(i)).setSelected(isSelected);
            }
        }

        /* 3 Retrieve saved option values for Other KeyStores and update state */
        final boolean useOTHERKeyStores = prefs.getBoolean(TrustStoresSelectionPreferenceKey.USE_OTHER_KEY_STORES_PROPERTY.getName(), USE_OTHER_KEY_STORES_DEFAULT_VALUE);
        otherKeyStoresCheckBox.setSelected(useOTHERKeyStores);
        updateOtherKeyStoresEnabled(null);

        final DefaultListModel otherKSModel = (DefaultListModel) otherKeyStoresList.getModel();

        // Unlike the first two lists, this one is built from the handler's stored paths rather
        // than from a scan. Only paths the handler types as OTHER are added, each with its saved
        // checked state.
        List<String> otherKSpaths = TrustStoresHandler.getInstance().getPaths();
        for (String keyStorePath : otherKSpaths) {

            if (TrustStoresHandler.getInstance().getKeyStoreFileType(keyStorePath) == TrustStoresHandler.KeyStoreFileTypes.OTHER) {
                boolean isSelected = TrustStoresHandler.getInstance().getSelectedState(keyStorePath);
                otherKSModel.addElement(new KeyStoreListItem(keyStorePath, isSelected));
            }
        }


        // CURRENT Keystore
        final boolean useCURRENTkeyStore = prefs.getBoolean(TrustStoresSelectionPreferenceKey.USE_CURRENT_KEY_STORE_PROPERTY.getName(), USE_CURRENT_KEY_STORE_DEFAULT_VALUE);
        // Only preferences back this flag; no list or handler state goes with it.
        currentKeyStoreCheckBox.setSelected(useCURRENTkeyStore);

        /* RETRIEVE saved option values for Validation Options and update state */

        // inhibit any-policy
        final boolean inhibitAnyPolicy = prefs.getBoolean(
                ValidationOptionsPreferenceKey.INHIBIT_ANY_POLICY_PROPERTY.getName(), INHIBIT_ANY_POLICY_DEFAULT_VALUE);
        anyPolicyInhibitedCheckBox.setSelected(inhibitAnyPolicy);

        // explicit policy required
        final boolean explicitPolicyRequired = prefs.getBoolean(
                ValidationOptionsPreferenceKey.EXPLICIT_POLICY_REQUIRED_PROPERTY.getName(), EXPLICIT_POLICY_REQUIRED_DEFAULT_VALUE);
        explicitPolicyRequiredCheckBox.setSelected(explicitPolicyRequired);

        // inhibit policy mapping
        final boolean inhibitPolicyMapping = prefs.getBoolean(
                ValidationOptionsPreferenceKey.INHIBIT_POLICY_MAPPING_PROPERTY.getName(), INHIBIT_POLICY_MAPPING_DEFAULT_VALUE);
        policyMappingInhibitedCheckBox.setSelected(inhibitPolicyMapping);

        // use revocation checking
        final boolean useRevocation = prefs.getBoolean(
                ValidationOptionsPreferenceKey.USE_REVOCATION_CHECKING_PROPERTY.getName(), USE_REVOCATION_CHECKING_DEFAULT_VALUE);
        // Set here, but the provider branch at the end can untick and disable it again when Bouncy
        // Castle is the saved provider.
        revocationEnabledCheckBox.setSelected(useRevocation);

        // use policy qualifier checking
        final boolean usePolicyQualifierChecking = prefs.getBoolean(
                ValidationOptionsPreferenceKey.USE_POLICY_QUALIFIER_CHECKING_PROPERTY.getName(), USE_POLICY_QUALIFIER_CHECKING_DEFAULT_VALUE);
        policyQualifiersRejectedCheckBox.setSelected(usePolicyQualifierChecking);

        // use path length constraint
        final boolean usePathConstraint = prefs.getBoolean(
                ValidationOptionsPreferenceKey.USE_PATH_LENGTH_CONSTRAINT_PROPERTY.getName(), USE_PATH_LENGTH_CONSTRAINT_DEFAULT_VALUE);
        pathLengthConstraintCheckBox.setSelected(usePathConstraint);

        // path length constraint value
        final int pathLengthValue = prefs.getInt(
                ValidationOptionsPreferenceKey.PATH_LENGTH_CONSTRAINT_VALUE_PROPERTY.getName(), PATH_LENGTH_CONSTRAINT_DEFAULT_VALUE);
        // The int preference is shown as plain decimal text. This setText fires the document
        // listener and therefore controller.changed().
        pathLengthTextField.setText(String.valueOf(pathLengthValue));
        // Enables the field only when the path-length box set just above is ticked.
        updatePathLengthEnabled(null);

        // use date for validation
        final boolean useDate = prefs.getBoolean(
                ValidationOptionsPreferenceKey.USE_DATE_FOR_VALIDATION_PROPERTY.getName(), USE_DATE_FOR_VALIDATION_DEFAULT_VALUE);
        useDateCheckBox.setSelected(useDate);

        // date for validation
        final long dateValue = prefs.getLong(
                ValidationOptionsPreferenceKey.DATE_FOR_VALIDATION_VALUE_PROPERTY.getName(), DATE_FOR_VALIDATION_DEFAULT_VALUE);
        // The saved epoch milliseconds are formatted with the same pattern that valid() and
        // store() parse with. The pattern has no millisecond field, so any sub-second part is lost
        // when store() reads the text back.
        dateTextField.setText(CertificateUtils.formatDate(new Date(dateValue), "yyyy-MM-dd'T'HH:mm:ssZ"));
        updateDateEnabled(null);

        // selected provider
        final String selectedProvider = prefs.get(
                ValidationOptionsPreferenceKey.SELECTED_PROVIDER_VALUE_PROPERTY.getName(), SELECTED_PROVIDER_DEFAULT_VALUE);

        // Only an exact match with the text of Provider2.BC selects Bouncy Castle. Any other
        // stored string, including an unknown one, falls through to the default provider.
        if (selectedProvider.equals(Provider2.BC.toString())) {
            useDefaultProviderRadioButton.setSelected(false);
            useBouncyCastleRadioButton.setSelected(true);
            // Called directly because setSelected does not fire an action event. It disables and
            // unticks the revocation box.
            updateBouncyCastleProviderState(null);
        } else {
            useDefaultProviderRadioButton.setSelected(true);
            useBouncyCastleRadioButton.setSelected(false);
            // Re-enables the revocation box, which an earlier Bouncy Castle selection may have
            // disabled.
            updateDefaultProviderState(null);
        }
    }

    /**
     * Saves user preferences.
     */
    void store() {
        final Preferences prefs = NbPreferences.forModule(TrustPathValidationOptionsPanel.class);

        // 1. Clear previous trusted certificates store & stored paths
        TrustStoresHandler.getInstance().clear();

        // 2. Store Storage/Use option for JVM cacerts
        boolean selected = caCertsCheckBox.isSelected();
        // The handler was cleared just above, so every list is registered again below. The JVM and
        // Windows lists register only checked items, while the other list registers all items
        // together with their state.
        TrustStoresHandler.getInstance().setUseJvmTrustStores(selected);
        prefs.putBoolean(TrustStoresSelectionPreferenceKey.USE_JVM_KEY_STORES_PROPERTY.getName(), selected);

        // 2.1 Store TrustedCertificatesStore paths
        final DefaultListModel caCertsModel = (DefaultListModel) caCertsList.getModel();
        int caCertsModel_itemNumber = caCertsModel.getSize();
        // Unchecked JVM entries are not added, so after a store the handler holds only the checked
        // ones of this list.
        for (int i = 0; i < caCertsModel_itemNumber; i++) {

            boolean isSelected = ((KeyStoreListItem) caCertsModel.get(i)).isSelected();

            if (isSelected) {
                String certPath = ((KeyStoreListItem) caCertsModel.get(i)).getValue();
                TrustStoresHandler.getInstance().addTrustStoreInfo(certPath, KeyStoreFileTypes.CACERT, isSelected);
            }
        }

        // 3. Store Storage/Use option for Windows Trust Stores
        if (windowsKeyStoreCheckBox.isVisible()) {
            // Skipped entirely while the Windows section is hidden. On other platforms the Windows
            // flag is neither passed to the handler nor written, and any preference value already
            // stored stays as it was.
            selected = windowsKeyStoreCheckBox.isSelected();
            TrustStoresHandler.getInstance().setUseWinTrustStores(selected);
            prefs.putBoolean(TrustStoresSelectionPreferenceKey.USE_WINDOWS_KEY_STORES_PROPERTY.getName(), selected);

            // 3.1 Store WindowsKeyStoreCertificates paths
            final DefaultListModel winKeyStoresModel = (DefaultListModel) winKeyStoresList.getModel();
            int winKeyStoresModel_itemNumber = winKeyStoresModel.size();
            for (int i = 0; i < winKeyStoresModel_itemNumber; i++) {

                boolean isSelected = ((KeyStoreListItem) winKeyStoresModel.get(i)).isSelected();

                if (isSelected) {
                    String certPath = ((KeyStoreListItem) winKeyStoresModel.get(i)).getValue();
                    TrustStoresHandler.getInstance().addTrustStoreInfo(certPath, KeyStoreFileTypes.WINDOWS, isSelected);
                }
            }
        }

        // 4. Store Storage/Use option for Other KeyStores
        selected = otherKeyStoresCheckBox.isSelected();
        TrustStoresHandler.getInstance().setUseOtherTrustStores(selected);
        prefs.putBoolean(TrustStoresSelectionPreferenceKey.USE_OTHER_KEY_STORES_PROPERTY.getName(), selected);

        // 4.1 Store OtherKeyStoreCertificates paths
        final DefaultListModel otherKeyStoresModel = (DefaultListModel) otherKeyStoresList.getModel();
        int otherKeyStoresModel_itemNumber = otherKeyStoresModel.getSize();
        // All items are added, checked or not, because load() rebuilds this list only from the
        // handler's paths. A path left out here would be missing from the list after the next
        // load().
        for (int i = 0; i < otherKeyStoresModel_itemNumber; i++) {

            String certPath = ((KeyStoreListItem) otherKeyStoresModel.get(i)).getValue();
            boolean isSelected = ((KeyStoreListItem) otherKeyStoresModel.get(i)).isSelected();

            // MUST TO STORE ALL OTHER KEYSTORES & remember WHICH are checked
            TrustStoresHandler.getInstance().addTrustStoreInfo(certPath, KeyStoreFileTypes.OTHER, isSelected);
        }

        // 5. Store Storage/Use option for the current Keystore
        prefs.putBoolean(TrustStoresSelectionPreferenceKey.USE_CURRENT_KEY_STORE_PROPERTY.getName(), currentKeyStoreCheckBox.isSelected());

        // 6. Store Validation Options

        // inhibit any-policy
        prefs.putBoolean(ValidationOptionsPreferenceKey.INHIBIT_ANY_POLICY_PROPERTY.getName(), anyPolicyInhibitedCheckBox.isSelected());

        // explicit policy required
        prefs.putBoolean(ValidationOptionsPreferenceKey.EXPLICIT_POLICY_REQUIRED_PROPERTY.getName(), explicitPolicyRequiredCheckBox.isSelected());

        // inhibit policy mapping
        prefs.putBoolean(ValidationOptionsPreferenceKey.INHIBIT_POLICY_MAPPING_PROPERTY.getName(), policyMappingInhibitedCheckBox.isSelected());

        // use revocation checking
        prefs.putBoolean(ValidationOptionsPreferenceKey.USE_REVOCATION_CHECKING_PROPERTY.getName(), revocationEnabledCheckBox.isSelected());

        // use policy qualifier checking
        prefs.putBoolean(ValidationOptionsPreferenceKey.USE_POLICY_QUALIFIER_CHECKING_PROPERTY.getName(), policyQualifiersRejectedCheckBox.isSelected());

        // use path length constraint
        prefs.putBoolean(ValidationOptionsPreferenceKey.USE_PATH_LENGTH_CONSTRAINT_PROPERTY.getName(), pathLengthConstraintCheckBox.isSelected());

        // path length constraint value
        int pathLengthConstraintValue = -1;
        try {
            // Parses the field exactly as typed: "7" stores 7, and "abc" stores 5 through the
            // fallback. store() does not check the sign; rejecting negative values is left to
            // valid().
            pathLengthConstraintValue = Integer.parseInt(pathLengthTextField.getText());
        } catch (NumberFormatException nfE) {
            pathLengthConstraintValue = PATH_LENGTH_CONSTRAINT_DEFAULT_VALUE;
        }
        prefs.putInt(ValidationOptionsPreferenceKey.PATH_LENGTH_CONSTRAINT_VALUE_PROPERTY.getName(), pathLengthConstraintValue);

        // use date for validation
        prefs.putBoolean(ValidationOptionsPreferenceKey.USE_DATE_FOR_VALIDATION_PROPERTY.getName(), useDateCheckBox.isSelected());

        // date for validation value        
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them over. The Z letter expects an offset such as +0200.
        sdf.setLenient(false);
        Date date = null;
        try {
            date = sdf.parse(dateTextField.getText());
        } catch (ParseException pE) {
            // An unparsable date falls back to the class-load timestamp, not to the current time.
            date = new Date(DATE_FOR_VALIDATION_DEFAULT_VALUE);
        }
        long dateLong = date.getTime();
        prefs.putLong(ValidationOptionsPreferenceKey.DATE_FOR_VALIDATION_VALUE_PROPERTY.getName(), dateLong);

        // selected provider
        String selectedProvider = Provider2.DEFAULT.toString();
        // The radio buttons are mutually exclusive, so the default text is written unless the
        // Bouncy Castle button is the selected one.
        if (useBouncyCastleRadioButton.isSelected()) {
            selectedProvider = Provider2.BC.toString();
        }
        prefs.put(ValidationOptionsPreferenceKey.SELECTED_PROVIDER_VALUE_PROPERTY.getName(), selectedProvider);



        // persist the trust stores settings and notify listeners
        try {
            // The handler is persisted only after every list entry has been registered above. The
            // update event fires only if storePreferences() returns without throwing a
            // BackingStoreException.
            TrustStoresHandler.getInstance().storePreferences();
            TrustStoresHandler.getInstance().firePreferencesUpdatedEvent();
        } catch (BackingStoreException bsE) {
        }
    }

    /**
     * Checks whether the input data is valid.
     *
     * @return true if input data is valid, false otherwise
     */
    boolean valid() {

        // verify Path-length Constraint value
        int pValue = -1;
        // Any int of zero or more passes: "0" and "5" are accepted, while "-1", "" and "5.0" are
        // rejected. The check runs whether or not the path-length box is ticked.
        try {
            pValue = Integer.parseInt(pathLengthTextField.getText());
            if (pValue < 0) {
                return false;
            }
        } catch (NumberFormatException nfE) {
            return false;
        }

        // verify date format
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        // Uses the same non-lenient pattern as store(), so a value accepted here is parsed the
        // same way when saved. The date is checked even while the use-date box is off.
        sdf.setLenient(false);
        try {
            sdf.parse(dateTextField.getText());
        } catch (ParseException pE) {
            return false;
        }

        return true;
    }

    private List<String> listJvmKeyStoreFiles() {
        // Delegates to JvmKeyStoresFinder with the JREKeystoreOptions singleton. init() reads the
        // returned list at even indexes only.
        return JvmKeyStoresFinder.createJVMCAFilesList(JREKeystoreOptions.getInstance());
    }

    /**
     * Builds both tabs with GridBagLayout. On the trust-store tab, row 0 is the title, rows 1 and
     * 2 the JVM box and list, rows 3 and 4 Windows, rows 5 and 6 other keystores, and row 7 the
     * current keystore; addGlue() later adds row 8. The validation tab uses rows 0 to 10 and gets
     * its glue at row 11.
     */
    private void initComponents() {

        providerButtonGroup = new ButtonGroup();
        tabbedContainerScrollPane = new JScrollPane();
        tabbedPane = new JTabbedPane();
        trustStoresPanel = new JPanel();
        currentKeyStoreCheckBox = new JCheckBox();
        caCertsCheckBox = new JCheckBox();
        windowsKeyStoreCheckBox = new JCheckBox();
        trustPathValidationLabel = new JLabel();
        caCertsListPanel = new JPanel();
        caCertsScrollPane = new JScrollPane();
        // The three lists are CustomCheckBoxItemList instances, so each row draws as a check box
        // and a click toggles the item's flag.
        caCertsList = new CustomCheckBoxItemList();
        winKeyStorePanel = new JPanel();
        winKeyStoresScrollPane = new JScrollPane();
        winKeyStoresList = new CustomCheckBoxItemList();
        otherKeyStoresCheckBox = new JCheckBox();
        otherKeyStoresPanel = new JPanel();
        keyStoreButtonPanel = new JPanel();
        addKeyStoreButton = new JButton();
        removeKeyStoreButton = new JButton();
        otherKeyStoresScrollPane = new JScrollPane();
        otherKeyStoresList = new CustomCheckBoxItemList();
        policyValidationPanel = new JPanel();
        anyPolicyInhibitedCheckBox = new JCheckBox();
        explicitPolicyRequiredCheckBox = new JCheckBox();
        policyTitleLabel = new JLabel();
        policyMappingInhibitedCheckBox = new JCheckBox();
        revocationEnabledCheckBox = new JCheckBox();
        policyQualifiersRejectedCheckBox = new JCheckBox();
        pathLengthConstraintCheckBox = new JCheckBox();
        pathLengthTextField = new JTextField();
        pathLengthLabel = new JLabel();
        useDateCheckBox = new JCheckBox();
        dateTextField = new JTextField();
        dateLabel = new JLabel();
        useDefaultProviderRadioButton = new JRadioButton();
        useBouncyCastleRadioButton = new JRadioButton();

        setLayout(new BorderLayout());

        trustStoresPanel.setLayout(new GridBagLayout());

        // Texts come from the class's resource bundle. Mnemonics also takes an ampersand marker
        // out of the text and uses the marked letter as the mnemonic.
        Mnemonics.setLocalizedText(currentKeyStoreCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.currentKeyStoreCheckBox.text")); // NOI18N
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Placed on row 7, the last trust-store row, so it appears below the other-keystores panel
        // even though it is created first.
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 5, 0, 0);
        trustStoresPanel.add(currentKeyStoreCheckBox, gridBagConstraints);

        Mnemonics.setLocalizedText(caCertsCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.caCertsCheckBox.text")); // NOI18N
        // Ticking or unticking the box enables or disables the JVM list section to match.
        caCertsCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                updateCaCertsEnabled(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 5, 0, 0);
        trustStoresPanel.add(caCertsCheckBox, gridBagConstraints);

        Mnemonics.setLocalizedText(windowsKeyStoreCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.windowsKeyStoreCheckBox.text")); // NOI18N
        windowsKeyStoreCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                updateWinKeyStoresEnabled(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 5, 0, 0);
        trustStoresPanel.add(windowsKeyStoreCheckBox, gridBagConstraints);

        Mnemonics.setLocalizedText(trustPathValidationLabel, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.trustPathValidationLabel.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // gridwidth 4 lets the title run across the columns above the list panels, which
        // themselves span 5.
        gridBagConstraints.gridwidth = 4;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(4, 5, 0, 0);
        trustStoresPanel.add(trustPathValidationLabel, gridBagConstraints);

        caCertsListPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.caCertsListPanel.title"))); // NOI18N
        caCertsListPanel.setLayout(new GridBagLayout());

        // Five visible rows set the preferred height of the JVM list. init() later copies this
        // scroll pane's preferred size onto the other-keystores scroll pane.
        caCertsList.setVisibleRowCount(5);
        caCertsScrollPane.setViewportView(caCertsList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // The scroll pane fills its titled panel both ways with full weight, so it takes all of
        // that panel's space.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        caCertsListPanel.add(caCertsScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        // Spans 5 columns and fills with weightx 1, but weighty stays 0, so extra height goes to
        // the glue row rather than to this list.
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 5, 0, 5);
        trustStoresPanel.add(caCertsListPanel, gridBagConstraints);

        winKeyStorePanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.WinKeyStoreListPanel.title"))); // NOI18N
        winKeyStorePanel.setLayout(new GridBagLayout());

        // Two visible rows are enough for the short Windows list.
        winKeyStoresList.setVisibleRowCount(2);
        winKeyStoresScrollPane.setViewportView(winKeyStoresList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        winKeyStorePanel.add(winKeyStoresScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 5, 0, 5);
        trustStoresPanel.add(winKeyStorePanel, gridBagConstraints);

        Mnemonics.setLocalizedText(otherKeyStoresCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.otherKeyStoresCheckBox.text")); // NOI18N
        otherKeyStoresCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                updateOtherKeyStoresEnabled(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(3, 5, 0, 0);
        trustStoresPanel.add(otherKeyStoresCheckBox, gridBagConstraints);

        otherKeyStoresPanel.setBorder(BorderFactory.createTitledBorder(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.OtherKeyStoresPanel.title"))); // NOI18N
        otherKeyStoresPanel.setLayout(new GridBagLayout());

        // A right-aligned flow with no horizontal gap and a 3-pixel vertical gap keeps Add and
        // Remove together at the right edge.
        keyStoreButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 3));

        Mnemonics.setLocalizedText(addKeyStoreButton, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.addKeyStoreButton.text")); // NOI18N
        addKeyStoreButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Opens the file chooser and appends the chosen file only if it is not already
                // listed.
                addKeyStore(evt);
            }
        });
        keyStoreButtonPanel.add(addKeyStoreButton);

        Mnemonics.setLocalizedText(removeKeyStoreButton, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.removeKeyStoreButton.text")); // NOI18N
        removeKeyStoreButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Removes the highlighted row, not the checked items.
                removeKeyStore(evt);
            }
        });
        keyStoreButtonPanel.add(removeKeyStoreButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        // Row 1 puts the button strip under the list, which sits at row 0 of this panel.
        otherKeyStoresPanel.add(keyStoreButtonPanel, gridBagConstraints);

        // A three-row placeholder of single spaces. init(), which the constructor runs right after
        // this, replaces it with a DefaultListModel, and every later cast needs that model.
        otherKeyStoresList.setModel(new AbstractListModel() {

            String[] bo = {" ", " ", " "};

            @Override
            public int getSize() {
                return bo.length;
            }

            @Override
            public Object getElementAt(int i) {
                return bo[i];
            }
        });
        otherKeyStoresList.setVisibleRowCount(5);
        otherKeyStoresScrollPane.setViewportView(otherKeyStoresList);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        otherKeyStoresPanel.add(otherKeyStoresScrollPane, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(2, 5, 0, 5);
        trustStoresPanel.add(otherKeyStoresPanel, gridBagConstraints);

        tabbedPane.addTab(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptions.trustStoresSelectionTab.title"), trustStoresPanel); // NOI18N

        policyValidationPanel.setLayout(new GridBagLayout());

        Mnemonics.setLocalizedText(anyPolicyInhibitedCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.anyPolicyInhibitedCheckBox.text")); // NOI18N
        // Each validation option carries its own bundle tooltip next to its label text.
        anyPolicyInhibitedCheckBox.setToolTipText(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.anyPolicyInhibitedCheckBox.toolTipText")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        policyValidationPanel.add(anyPolicyInhibitedCheckBox, gridBagConstraints);

        Mnemonics.setLocalizedText(explicitPolicyRequiredCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.explicitPolicyRequiredCheckBox.text")); // NOI18N
        explicitPolicyRequiredCheckBox.setToolTipText(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.explicitPolicyRequiredCheckBox.toolTipText")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        policyValidationPanel.add(explicitPolicyRequiredCheckBox, gridBagConstraints);

        Mnemonics.setLocalizedText(policyTitleLabel, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.jLabel1.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        policyValidationPanel.add(policyTitleLabel, gridBagConstraints);

        Mnemonics.setLocalizedText(policyMappingInhibitedCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.policyMappingInhibitedCheckBox.text")); // NOI18N
        policyMappingInhibitedCheckBox.setToolTipText(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.policyMappingInhibitedCheckBox.toolTipText")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        policyValidationPanel.add(policyMappingInhibitedCheckBox, gridBagConstraints);

        Mnemonics.setLocalizedText(revocationEnabledCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.revocationEnabledCheckBox.text")); // NOI18N
        revocationEnabledCheckBox.setToolTipText(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.revocationEnabledCheckBox.toolTipText")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        policyValidationPanel.add(revocationEnabledCheckBox, gridBagConstraints);

        Mnemonics.setLocalizedText(policyQualifiersRejectedCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.policyQualifiersRejectedCheckBox.text")); // NOI18N
        policyQualifiersRejectedCheckBox.setToolTipText(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.policyQualifiersRejectedCheckBox.toolTipText")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        policyValidationPanel.add(policyQualifiersRejectedCheckBox, gridBagConstraints);

        Mnemonics.setLocalizedText(pathLengthConstraintCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.pathLengthConstraintCheckBox.text")); // NOI18N
        pathLengthConstraintCheckBox.setToolTipText(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.pathLengthConstraintTextBox.toolTipText")); // NOI18N
        pathLengthConstraintCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Ticking the box enables the number field next to it; unticking disables it.
                updatePathLengthEnabled(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        policyValidationPanel.add(pathLengthConstraintCheckBox, gridBagConstraints);

        // Five columns set the width of the path-length field, and the text is right-aligned like
        // a number.
        pathLengthTextField.setColumns(5);
        pathLengthTextField.setHorizontalAlignment(SwingConstants.TRAILING);
        // The initial bundle text is replaced by load() with the stored int.
        pathLengthTextField.setText(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.pathLengthConstraintTextBox.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        policyValidationPanel.add(pathLengthTextField, gridBagConstraints);

        Mnemonics.setLocalizedText(pathLengthLabel, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.jLabel2.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        policyValidationPanel.add(pathLengthLabel, gridBagConstraints);

        Mnemonics.setLocalizedText(useDateCheckBox, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.useDateCheckBox.text")); // NOI18N
        useDateCheckBox.setToolTipText(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.dateTextField.toolTipText")); // NOI18N
        useDateCheckBox.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                updateDateEnabled(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        policyValidationPanel.add(useDateCheckBox, gridBagConstraints);

        // The initial bundle text is replaced by load() with the stored date formatted in the
        // parse pattern.
        dateTextField.setText(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.dateTextField.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        // The date field spans columns 1 and 2 of row 7, wider than the path-length field above
        // it.
        policyValidationPanel.add(dateTextField, gridBagConstraints);

        Mnemonics.setLocalizedText(dateLabel, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.jLabel3.text")); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        policyValidationPanel.add(dateLabel, gridBagConstraints);

        // Both radio buttons join the group, so at most one is selected at a time and load()
        // always sets one of them.
        providerButtonGroup.add(useDefaultProviderRadioButton);
        Mnemonics.setLocalizedText(useDefaultProviderRadioButton, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.useDefaultProviderRadioButton.text")); // NOI18N
        // Selecting the default provider re-enables the revocation box.
        useDefaultProviderRadioButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                updateDefaultProviderState(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(5, 5, 0, 0);
        policyValidationPanel.add(useDefaultProviderRadioButton, gridBagConstraints);

        providerButtonGroup.add(useBouncyCastleRadioButton);
        Mnemonics.setLocalizedText(useBouncyCastleRadioButton, NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.useBouncyCastleProviderRadioButton.text")); // NOI18N
        // Selecting Bouncy Castle disables and unticks the revocation box.
        useBouncyCastleRadioButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                updateBouncyCastleProviderState(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(0, 5, 0, 0);
        policyValidationPanel.add(useBouncyCastleRadioButton, gridBagConstraints);

        tabbedPane.addTab(NbBundle.getMessage(TrustPathValidationOptionsPanel.class, "TrustPathValidationOptionsPanel.trustValidationOptionsPanel.TabConstraints.tabTitle"), policyValidationPanel); // NOI18N

        // The tabbed pane sits inside a scroll pane, so a window smaller than the tabs' preferred
        // size scrolls instead of clipping.
        tabbedContainerScrollPane.setViewportView(tabbedPane);

        add(tabbedContainerScrollPane, BorderLayout.CENTER);
    }

    /**
     * Update state of the caCertsCheckBox
     *
     * @param event ActionEvent
     */
    private void updateCaCertsEnabled(ActionEvent event) {

        // The check box is the single source of state: the panel's children, the scroll pane and
        // the list all take its current value. The event is never read, which is why init() and
        // load() can pass null.
        final boolean newState = caCertsCheckBox.isSelected();

        GUIUtil.setPanelComponentsEnabled(caCertsListPanel, newState);
        caCertsScrollPane.setEnabled(newState);
        caCertsList.setEnabled(newState);
    }

    /**
     * Update state of the winKeyStoresCheckBox
     *
     * @param event ActionEvent
     */
    private void updateWinKeyStoresEnabled(ActionEvent event) {

        final boolean newState = windowsKeyStoreCheckBox.isSelected();

        // Reads the check box again instead of using newState; both hold the same value at this
        // point.
        GUIUtil.setPanelComponentsEnabled(winKeyStorePanel, windowsKeyStoreCheckBox.isSelected());
        winKeyStoresScrollPane.setEnabled(newState);
        winKeyStoresList.setEnabled(newState);
    }

    /**
     * Updates the state of "other keystores" list when the otherKeyStoresCheckBox sate changes.
     *
     * @param event ActionEvent
     */
    private void updateOtherKeyStoresEnabled(ActionEvent event) {

        // A disabled list also stops clicks from toggling items, because the list's mouse handler
        // returns early when the list is disabled.
        final boolean newState = otherKeyStoresCheckBox.isSelected();

        GUIUtil.setPanelComponentsEnabled(otherKeyStoresPanel, otherKeyStoresCheckBox.isSelected());
        otherKeyStoresScrollPane.setEnabled(newState);
        otherKeyStoresList.setEnabled(newState);
    }

    /**
     * Triggered when the addKeyStoreButton is pressed. The method shows a file chooser dialog and adds the selected
     * file if is not already in the list.
     */
    private void addKeyStore(ActionEvent event) {
        // create the file chooser
        final JFileChooser chooser = createKeyStoreChooser();

        // show the dialog
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Runs only when the user approves a file; cancelling leaves the list unchanged.
            final DefaultListModel model = (DefaultListModel) otherKeyStoresList.getModel();
            int size = model.getSize();

            // add element only if is not already added
            String val = FilenameUtils.separatorsToUnix(chooser.getSelectedFile().getAbsolutePath());
            // The path is converted to forward slashes before comparing, and getValue() converts
            // stored paths too, so dir\a.jks and dir/a.jks count as the same file. The comparison
            // is case-sensitive.
            boolean found = false;

            for (int i = 0; i < size; i++) {
                if (((KeyStoreListItem) model.get(i)).getValue().equals(val)) {
                    found = true;
                    break;
                }
            }

            // add element
            if (!found) {
                // Newly added files start checked.
                model.addElement(new KeyStoreListItem(val, true));
            }
        }

    }

    /**
     * Triggered when the removeKeyStoreButton is pressed. The method removes the selected item from the keystore list.
     */
    private void removeKeyStore(ActionEvent event) {
        // getSelectedIndex() returns -1 when no row is highlighted, and then nothing is removed.
        // The list's single-selection mode means at most one row goes per click.
        final int selectionIndex = otherKeyStoresList.getSelectedIndex();

        if (selectionIndex > -1) {
            ((DefaultListModel) otherKeyStoresList.getModel()).remove(selectionIndex);
        }
    }

    /**
     * Updates the state of dateTextField when the useDateCheckBox state changes.
     *
     * @param event ActionEvent
     */
    private void updateDateEnabled(ActionEvent event) {
        // The date text is kept while the field is disabled, and store() and valid() still read
        // it.
        dateTextField.setEnabled(useDateCheckBox.isSelected());
    }

    /**
     * Updates the state of pathLengthTextField when the pathLengthCheckBox state changes.
     *
     * @param event ActionEvent
     */
    private void updatePathLengthEnabled(ActionEvent event) {
        // Disabling keeps the text; store() still parses and writes it.
        pathLengthTextField.setEnabled(pathLengthConstraintCheckBox.isSelected());
    }

    /**
     * Re-enables revocation status control when default provider is selected.
     *
     * @param event ActionEvent
     */
    private void updateDefaultProviderState(ActionEvent event) {
        // Only re-enables the revocation box. It does not restore a tick that the Bouncy Castle
        // handler cleared.
        if (useDefaultProviderRadioButton.isSelected()) {
            revocationEnabledCheckBox.setEnabled(true);
        }
    }

    /**
     * Disables revocation status control when bouncy castle provider is selected.
     *
     * @param event ActionEvent
     */
    private void updateBouncyCastleProviderState(ActionEvent event) {
        // revocation checking is not offered with the bouncy castle provider
        if (useBouncyCastleRadioButton.isSelected()) {
            // Because the box is unticked as well as disabled, store() writes false for revocation
            // checking whenever Bouncy Castle is chosen.
            revocationEnabledCheckBox.setEnabled(false);
            revocationEnabledCheckBox.setSelected(false);
        }
    }

    /**
     * Adds a glue component below the last row of the panel
     *
     * @param panel panel containing all components to be glued
     */
    private void addGlue(final JPanel panel) {
        // A null panel is ignored.
        if (panel != null) {
            int maxRows = -1;
            // Finds the highest gridy in use; the cast requires the panel to use GridBagLayout. On
            // the trust-store tab the highest row is 7, so the glue lands on row 8. An empty panel
            // leaves -1, and the glue then goes on row 0.
            for (Component c2 : panel.getComponents()) {
                int compRow = ((GridBagLayout) panel.getLayout()).getConstraints(c2).gridy;
                if (maxRows < compRow) {
                    maxRows = compRow;
                }
            }
            // A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, so the glue
            // takes the rest of its row and column. Its weighty of 0.1 is the only nonzero
            // vertical weight in either tab, so extra height collects below the last row and the
            // widgets stay packed at the top.
            final GridBagConstraints gridBagConstraints = new GridBagConstraints(0, maxRows + 1, 0, 0, 1, 0.1,
                    GridBagConstraints.FIRST_LINE_END, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0);
            panel.add(Box.createGlue(), gridBagConstraints);
        }
    }

    /**
     * Creates keystore file chooser dialog.
     *
     * @return a file chooser dialog.
     */
    private JFileChooser createKeyStoreChooser() {
        final FileNonExistentApprover approver = new FileNonExistentApprover();
        // The builder is keyed by this class, limited to files only, and given the approver that
        // decides whether a choice is accepted.
        final FileChooserBuilder builder = new FileChooserBuilder(TrustPathValidationOptionsPanel.class).setTitle(
                NbBundle.getMessage(
                TrustPathValidationOptionsPanel.class, "TrustPathvalidationOptionsPanel.otherKeyStoreSelection.fileChooser.title")).setFilesOnly(
                true).setSelectionApprover(approver);

        // Locate the default (sample) keystore directory
        try {
            // The sample keystore directory only sets the default start folder. Any exception
            // while locating it is logged at INFO, and the chooser is still built.
            builder.setDefaultWorkingDirectory(ApplicationUtils.getDirectory(SAMPLE_KEYSTORE_DIRECTORY));
        } catch (Exception exc) {
            logger.log(Level.INFO, exc.getMessage(), exc);
        }

        // The approver receives the chooser only after the chooser exists, so these two steps
        // cannot be swapped.
        final JFileChooser chooser = builder.createFileChooser();

        // set the fileChooser for the approver. It needs to know current directory and the approve button
        approver.setFileChooser(chooser);
        // disable multi-file selection
        chooser.setMultiSelectionEnabled(false);
        // set approve button text
        chooser.setApproveButtonText(NbBundle.getMessage(
                TrustPathValidationOptionsPanel.class, "TrustPathvalidationOptionsPanel.otherKeyStoreSelection.fileChooser.approveButtonText"));

        // file extensions filter
        ExtensionsFileFilter filter = new ExtensionsFileFilter(new String[]{"cacerts"},
                new String[]{"ks", "jks", "jce", "p12", "pfx", "bks", "ubr", "keystore"}, NbBundle.getMessage(
                TrustPathValidationOptionsPanel.class, "TrustPathvalidationOptionsPanel.otherKeyStoreSelection.files-filter-keystore.description"));

        // The filter is added to the choosable list and also made the active one, so the dialog
        // opens already filtered.
        chooser.addChoosableFileFilter(filter);
        chooser.setFileFilter(filter);
        return chooser;
    }

    /*
     * Custom list that supports a check box for the elements.
     */
    public class CustomCheckBoxItemList extends JList {

        /**
         * Each list draws its items through its own renderer and allows one highlighted row at a
         * time. That highlight is independent of the items' checked flags.
         */
        public CustomCheckBoxItemList() {
            setCellRenderer(new CustomCheckBoxItemCellRenderer());
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Add a mouse listener that changes the selected state of the element
            addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent event) {
                    // locationToIndex returns the nearest row for a point below the last one, so a
                    // click in the blank space under the rows toggles the last item. It returns -1
                    // only for an empty list.
                    JList list = (JList) event.getSource();

                    // Get index of item clicked
                    int index = list.locationToIndex(event.getPoint());
                    // Clicks on a disabled list change nothing, which keeps a list frozen while
                    // its section is switched off.
                    if (index == -1 || !list.isEnabled()) {
                        return;
                    }

                    /* Get the KeyStoreListItem at the clicked index */
                    KeyStoreListItem item = (KeyStoreListItem) getModel().getElementAt(index);
                    // Toggle new state
                    item.setSelected(!item.isSelected());

                    // Force the list cell to repaint
                    list.repaint(list.getCellBounds(index, index));
                }
            });
        }
    }

    /*
     * List cell renderer for keystore entries.
     */
    public class CustomCheckBoxItemCellRenderer extends JCheckBox implements ListCellRenderer {

        /**
         * Holds no-focus border or empty border *
         */
        protected Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

        /**
         * This is the only method defined by ListCellRenderer. We just reconfigure the check box each time we're called.
         */
        @Override
        public Component getListCellRendererComponent(JList list,
                Object value,           // value to display
                int index,                // cell index
                boolean isSelected,    // is the cell selected
                boolean cellHasFocus)   // list and cell have focus?
        {
            // One check-box instance is reconfigured for every cell, so each property it shows
            // must be set on every call. Its tick comes from KeyStoreListItem.isSelected(), while
            // the isSelected argument from the list means the row highlight.
            setEnabled(list.isEnabled());
            setSelected(((KeyStoreListItem) value).isSelected());
            // The text is the item's path with forward slashes, taken from
            // KeyStoreListItem.toString().
            setText(value.toString());
            setFont(list.getFont());
            setFocusPainted(false);
            setBorderPainted(true);
            // Highlighted rows get the look-and-feel focus border; other rows get a 1-pixel empty
            // border.
            setBorder(isSelected ? UIManager.getBorder("List.focusCellHighlightBorder") : noFocusBorder);
            // Highlighted rows take the list's selection colours, and other rows take its normal
            // colours. Both are set on every call because the same component is reused for each
            // cell.
            if (isSelected) {
                setForeground(list.getSelectionForeground());
                setBackground(list.getSelectionBackground());
            } else {
                setForeground(list.getForeground());
                setBackground(list.getBackground());
            }
            return this;
        }
    }

    /**
     * Row model shared by all three lists: a keystore path plus a checked flag that clicks toggle
     * and store() reads. It is an inner class, so each instance belongs to a panel instance.
     */
    public class KeyStoreListItem {

        /**
         * Stored exactly as given; separators are converted only when the value is read.
         */
        private String value;
        private boolean isSelected;

        /**
         * Constructor
         *
         * @param v keystore path
         * @param selected initial checked state
         */
        public KeyStoreListItem(String v, boolean selected) {
            this.value = v;
            isSelected = selected;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        /**
         * Converts backslashes to forward slashes on every read, so a stored dir\a.jks is
         * returned, compared and shown as dir/a.jks.
         */
        public String getValue() {
            return FilenameUtils.separatorsToUnix(value);
        }

        /**
         * Stores the new path unconverted; getValue() still returns it with forward slashes.
         */
        public void setValue(String val) {
            value = val;
        }

        @Override
        public String toString() {
            return getValue();
        }
    }

}
