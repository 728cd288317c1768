/*
 * Manages the trust stores used for certificate path validation, through the TrustStoresHandler
 * singleton, which holds the store paths, their types, their selection state, their passwords and
 * the stores already opened. unlockKeyStoreFile opens one store file with its saved password, or
 * else prompts with a dialog until a password works or the user cancels. loadTrustStores loads
 * every selected store of each enabled category and reports all failures in a single warning.
 * getTrustStoresList then collects the enabled stores, plus the current key store if preferences
 * allow it. getTrustValidationParameters turns the module's validation preferences into a
 * DateFormatUtil.Builder.
 */
package ro.soldetix.cm.cacerts;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.security.Provider2;
import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.cm.certificates.validation.DateFormatUtil;
import ro.soldetix.cm.options.TrustPathValidationOptionsPanel;
import ro.soldetix.guiutil.PasswordDialogPanel;

public class TrustStoresUtils {

    private static final Logger logger = Logger.getLogger(TrustStoresUtils.class.getName());


    /**
     * Returns null without trying when the path is null or empty or the password is null; an empty
     * password is still attempted. Each of the three caught exceptions is logged, and null is
     * returned. Any other exception propagates.
     */
    private static KeyStore openKeyStore(String path, String password) {

        KeyStore keyStore = null;
        if ((path != null) && (!path.isEmpty()) && (password != null)) {
                
            try {
                keyStore = KeyStoreTool.openKeyStore(path, password);

            } catch(MissingParameterException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch(IOException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            } catch (KeyStoreExportException ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
        }
        return keyStore;        
    }


    /**
     * Synchronized on the class, so only one password prompt runs at a time. Returns null without
     * side effects when the path or handler is null.
     */
    public static synchronized KeyStore unlockKeyStoreFile(final String path, TrustStoresHandler tsh) throws SecurityException {

        KeyStore keyStore = null;

        if ((path != null) && (!path.isEmpty()) && (tsh != null)) {

            if (new File(path).exists()) {
                // The saved password is tried first, so no dialog appears when it opens the store.
                String password = tsh.getPassword(path);

                keyStore = openKeyStore(path, password);
                if (keyStore == null) {

                    PasswordDialogPanel passwordDialogPanel = new PasswordDialogPanel(path);
                    passwordDialogPanel.setDialogText(NbBundle.getMessage(TrustStoresUtils.class, 
                        "TrustStoresUtils.trustStorePaasswordDialog.text", 
                        path));

                    NotifyDescriptor dd = new NotifyDescriptor(passwordDialogPanel, passwordDialogPanel.getDialogTitle(), NotifyDescriptor.OK_CANCEL_OPTION, NotifyDescriptor.PLAIN_MESSAGE, null, NotifyDescriptor.OK_OPTION);

                    // Leaves only through a return: OK with a wrong password marks the panel
                    // invalid and shows the same dialog again.
                    while (true) {
                        Object option = DialogDisplayer.getDefault().notify(dd);
                        // try to unlock the trust store and return KeyStore type
                        if (option == NotifyDescriptor.OK_OPTION) {
                            keyStore = openKeyStore(path, passwordDialogPanel.getPassword());
                            if (keyStore == null)
                                passwordDialogPanel.setInvalidPassword();

                            else {
                                // Only a password that actually opened the store is saved back to
                                // the handler.
                                tsh.setPassword(path, passwordDialogPanel.getPassword());
                                return keyStore;
                            }

                        } else {
                            // Any non-OK result, such as cancel or closing the dialog, deselects
                            // the path. keyStore is always null here, because a successful open
                            // returns at once.
                            tsh.setSelectedState(path, false);
                            return keyStore;
                        }
                    }
                }
            } else {
                // A missing file is deselected, and null is returned.
                tsh.setSelectedState(path, false);
                // invokeLater schedules the warning on the Swing event thread, so this method
                // returns without waiting for the user.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(TrustStoresUtils.class, "TrustStoreUtils.trustStoreFile.notFoundWarning", path), NotifyDescriptor.WARNING_MESSAGE);
                        DialogDisplayer.getDefault().notify(msg);
                    }
                });
            }
        }
        return keyStore;
    }

    
    /**
     * The current key store is added only when its preference, false by default, is set and the
     * store is non-null.
     */
    public static Set<KeyStore> getTrustStoresList(KeyStore currentKeyStore) {

        TrustStoresHandler tsh = TrustStoresHandler.getInstance();
        
        Set<KeyStore> trustStores = new HashSet<KeyStore>();
        Preferences prefs = NbPreferences.forModule(TrustPathValidationOptionsPanel.class);
        if (prefs.getBoolean(TrustPathValidationOptionsPanel.TrustStoresSelectionPreferenceKey.USE_CURRENT_KEY_STORE_PROPERTY.getName(), false) &&
            (currentKeyStore != null)) {

            trustStores.add(currentKeyStore);
        }

        for(String path : TrustStoresHandler.getInstance().getPaths()) {

            TrustStoresHandler.KeyStoreFileTypes keyStoreType = tsh.getKeyStoreFileType(path);
            // A path counts only when the category of its type is enabled; paths of any other type
            // are skipped.
            if (((tsh.getUseJvmTrustStoresState()) && (keyStoreType == TrustStoresHandler.KeyStoreFileTypes.CACERT)) || 
                ((tsh.getUseWinTrustStoresState()) && (keyStoreType == TrustStoresHandler.KeyStoreFileTypes.WINDOWS)) || 
                ((tsh.getUseOtherTrustStoresState()) && (keyStoreType == TrustStoresHandler.KeyStoreFileTypes.OTHER))) {

                if (tsh.getSelectedState(path)) {

                    // A store the handler has already opened is reused; only otherwise does
                    // getTrustStore supply one, and a null from either is dropped.
                    KeyStore ks = TrustStoresHandler.getInstance().getOpenedTrustStore(path);
                    if (ks != null)
                        trustStores.add(ks);

                    else {
                        ks = TrustStoresHandler.getInstance().getTrustStore(path);
                        if (ks != null)
                            trustStores.add(ks);
                    }
                }
            }
        }

        return trustStores;
    }


    /**
     * Categories are loaded in the order CACERT, WINDOWS, OTHER, each only when its use flag is
     * set. Failed paths are merged into one set, so each path is reported once.
     */
    public static void loadTrustStores() {

        Set<String> failedTrustStores = new HashSet<String>();
        
        if (TrustStoresHandler.getInstance().getUseJvmTrustStoresState())
            failedTrustStores.addAll(TrustStoresUtils.loadTrustStores(TrustStoresHandler.KeyStoreFileTypes.CACERT));
                
        if (TrustStoresHandler.getInstance().getUseWinTrustStoresState())
            failedTrustStores.addAll(TrustStoresUtils.loadTrustStores(TrustStoresHandler.KeyStoreFileTypes.WINDOWS));
                
        if (TrustStoresHandler.getInstance().getUseOtherTrustStoresState())
            failedTrustStores.addAll(TrustStoresUtils.loadTrustStores(TrustStoresHandler.KeyStoreFileTypes.OTHER));


        if (!failedTrustStores.isEmpty()) {

            StringBuilder sb = new StringBuilder();
            // One path per line, in HashSet iteration order rather than load order.
            for(String failedTrustStore : failedTrustStores)
                sb.append(failedTrustStore).append("\n");

            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(NbBundle.getMessage(TrustStoresUtils.class, "TrustStoresUtils.trustStoreLoadingWarning.text", sb.toString()), NotifyDescriptor.WARNING_MESSAGE);
            // The warning is shown only when at least one load failed.
            DialogDisplayer.getDefault().notify(msg);
        }
    }

    /**
     * Paths already opened, paths of another type and unselected paths are skipped. Returns the
     * paths whose load threw one of the seven caught exceptions; the set is empty if none did.
     */
    public static Set<String> loadTrustStores(TrustStoresHandler.KeyStoreFileTypes keyStoreType) {

        Set<String> failedTrustStores = new HashSet<String>();

        for(String path : TrustStoresHandler.getInstance().getPaths()) {

            if (TrustStoresHandler.getInstance().getOpenedTrustStore(path) == null) {

                if ((TrustStoresHandler.getInstance().getKeyStoreFileType(path) == keyStoreType) && 
                    (TrustStoresHandler.getInstance().getSelectedState(path))) {

                    try {
                        // A failure here does not stop the loop, so later paths are still tried;
                        // any exception outside the caught types does stop it.
                        TrustStoresHandler.getInstance().loadTrustStore(path);

                    } catch(KeyStoreException ex) {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                        failedTrustStores.add(path);
                    } catch(NoSuchProviderException ex) {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                        failedTrustStores.add(path);
                    } catch(NoSuchAlgorithmException ex) {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                        failedTrustStores.add(path);
                    } catch(CertificateException ex) {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                        failedTrustStores.add(path);
                    } catch(IOException ex) {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                        failedTrustStores.add(path);
                    } catch(MissingParameterException ex) {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                        failedTrustStores.add(path);
                    } catch(SecurityException ex) {
                        logger.log(Level.INFO, ex.getMessage(), ex);
                        failedTrustStores.add(path);
                    }
                }
            }
        }

        return failedTrustStores;
    }


    public static DateFormatUtil.Builder getTrustValidationParameters() {

        Preferences prefs = NbPreferences.forModule(TrustPathValidationOptionsPanel.class);

        // Every flag defaults to false except policy qualifier checking, which defaults to true.
        boolean inhibitAnyPolicy = prefs.getBoolean(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.INHIBIT_ANY_POLICY_PROPERTY.getName(), false);
        boolean requireExplicitPolicy = prefs.getBoolean(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.EXPLICIT_POLICY_REQUIRED_PROPERTY.getName(), false);
        boolean inhibitPolicyMapping = prefs.getBoolean(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.INHIBIT_POLICY_MAPPING_PROPERTY.getName(), false);
        boolean enableCRLChecks = prefs.getBoolean(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.USE_REVOCATION_CHECKING_PROPERTY.getName(), false);
        boolean enablePolicyQualifierChecks = prefs.getBoolean(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.USE_POLICY_QUALIFIER_CHECKING_PROPERTY.getName(), true);

        // Stays -1 unless the constraint is enabled; when enabled and no value is stored, it
        // becomes 5.
        int pathLengthConstraintIntValue = -1;
        boolean enablePathLengthConstraintIntChecks = prefs.getBoolean(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.USE_PATH_LENGTH_CONSTRAINT_PROPERTY.getName(), false);
        if (enablePathLengthConstraintIntChecks) {

            pathLengthConstraintIntValue = prefs.getInt(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.PATH_LENGTH_CONSTRAINT_VALUE_PROPERTY.getName(), 5);
        }

        long longDate = -1;
        boolean enablePathValidationLongDate = prefs.getBoolean(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.USE_DATE_FOR_VALIDATION_PROPERTY.getName(), false);
        if (enablePathValidationLongDate) {

            longDate = prefs.getLong(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.DATE_FOR_VALIDATION_VALUE_PROPERTY.getName(), 
                TrustPathValidationOptionsPanel.DATE_FOR_VALIDATION_DEFAULT_VALUE);
        }

        Date date = null;
        // A Date is built only when the option is enabled, so the -1 placeholder never becomes a
        // date; otherwise null is passed.
        if (enablePathValidationLongDate) {

            date = new Date(longDate);
        }

        String providerNameValue = prefs.get(TrustPathValidationOptionsPanel.ValidationOptionsPreferenceKey.SELECTED_PROVIDER_VALUE_PROPERTY.getName(), 
            TrustPathValidationOptionsPanel.SELECTED_PROVIDER_DEFAULT_VALUE);
        Provider2 providerId = null;
        // Only an exact match with Provider2.BC.toString() selects BC; any other stored name falls
        // back to DEFAULT.
        if (providerNameValue.equals(Provider2.BC.toString()))
            providerId = Provider2.BC;

        else
            providerId = Provider2.DEFAULT;


        // The constructor takes the policy-qualifier flag before the revocation flag, the reverse
        // of the order in which they are read above.
        DateFormatUtil.Builder builder = new DateFormatUtil.Builder(inhibitAnyPolicy, requireExplicitPolicy, inhibitPolicyMapping, enablePolicyQualifierChecks, enableCRLChecks, date, pathLengthConstraintIntValue, providerId);
        return builder;
    }
}
