package ro.soldetix.cm.keystore;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.NbBundle;

import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.cm.keystore.actions.ChangeKeyStorePasswordAction;
import ro.soldetix.cm.keystore.actions.ConvertKeyStoreTypeAction;
import ro.soldetix.cm.keystore.actions.GenerateSecretKeyAction;
import ro.soldetix.cm.keystore.nodes.actions.ChangeAliasAction;
import ro.soldetix.cm.keystore.nodes.actions.ChangeEntryPasswordAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportKeyPairAction;
import ro.soldetix.cm.keystore.nodes.actions.ExportPrivateKeyAction;
import ro.soldetix.cm.keystore.nodes.actions.ExtendValidityPeriodAction;
import ro.soldetix.cm.keystore.nodes.actions.GenerateCSRFileAction;
import ro.soldetix.cm.keystore.nodes.actions.ImportCAReplyAction;
import ro.soldetix.cm.keystore.nodes.actions.SignCSRAction;
import ro.soldetix.cm.keystore.nodes.actions.SignJARAction;
import ro.soldetix.cm.keystore.nodes.actions.SignPDFAction;
import ro.soldetix.cm.keystore.nodes.actions.SignXMLAction;

/**
 * Utility class for the key store actions.
 * 
 * The idea is to define what action can be performed depending on the 
 * current key store type, and to notify the user about unsupported actions.
 *
 */
public class KeyStoreTypeUtil {

    // Internal structure for defining actions and the key store types these work with.
    // ActionClass to SupportedTypes.
    // Example: 
    //          GenerateSecretKey -> ([JCEKS, BKS, UBER], none)
    private static final Map<Class, SupportedTypes> supportedActions =
            Collections.unmodifiableMap(
            new HashMap<Class, SupportedTypes>() {

                {
                    // Key store actions.
                    put(ChangeKeyStorePasswordAction.class, new SupportedTypes(true, false));
                    // The flags (true, false) mean every KeyStoreType and no KeyStoreProvider
                    // value, so these actions are refused for provider types.
                    put(ConvertKeyStoreTypeAction.class, new SupportedTypes(true, false));

                    // Secret key generation is supported only for these key store types.
                    put(GenerateSecretKeyAction.class, new SupportedTypes(
                            new KeyStoreType[]{KeyStoreType.JCEKS, KeyStoreType.BKS,
                                    KeyStoreType.UBER}, null));

                    // Nodes actions
                    put(ChangeAliasAction.class, new SupportedTypes(true, false));
                    put(ChangeEntryPasswordAction.class, new SupportedTypes(true, false));
                    put(ExportKeyPairAction.class, new SupportedTypes(true, false));
                    put(ExportPrivateKeyAction.class, new SupportedTypes(true, false));
                    put(ExtendValidityPeriodAction.class, new SupportedTypes(true, false));
                    put(GenerateCSRFileAction.class, new SupportedTypes(true, false));
                    put(ImportCAReplyAction.class, new SupportedTypes(true, false));
                    put(SignCSRAction.class, new SupportedTypes(true, false));
                    put(SignJARAction.class, new SupportedTypes(true, false));
                    put(SignPDFAction.class, new SupportedTypes(true, false));
                    put(SignXMLAction.class, new SupportedTypes(true, false));
                }
            });

    /**
     * Verify if the given action can be applied for the key store represented by the supplied type.
     * This method tries to resolve the specified <code>keystoreTypeName</code> in both main Enums - i.e. <code>KeyStoreType</code> and
     * <code>KeyStoreProvider</code>.
     *
     * @param actionClass
     *            action class to be verified
     * @param keyStoreTypeName
     *            key store type name to be verified against the action
     * @return <code>true</code> if the givens parameter describes a valid configuration, namely if the action can be applied for the key store type
     */
    public static boolean isKeyStoreSupportedForAction(Class actionClass, String keyStoreTypeName) {
        // A null or empty name is never supported.
        if (keyStoreTypeName == null || keyStoreTypeName.length() == 0) {
            return false;
        }

        Enum keystoreType = null;
        Object obj = null;

        // KeyStoreType is tried first; KeyStoreProvider is consulted only when the name does
        // not resolve there.
        keystoreType = 
            KeyStoreType.fromName(keyStoreTypeName);
        if (keystoreType == null) {
            keystoreType = KeyStoreProvider.fromName(keyStoreTypeName);
            // If neither enum knows the name, the null type makes the check return false.
            return isKeystoreSupportedForAction(actionClass, keystoreType);
        }

        return isKeystoreSupportedForAction(actionClass, keystoreType);
    }

    /**
     * Verify if the given action can be applied for the key store represented by the supplied type.
     *
     * @param actionClass
     *            action to be verified
     * @param keystoreType
     *            key store type to be verified against the action
     * @return <code>true</code> if the givens parameter describes a valid configuration, namely if the action can be applied for the key store type
     */
    public static boolean isKeystoreSupportedForAction(Class actionClass, Enum keystoreType) {
        
        // Parameters validation.
        if (actionClass == null || keystoreType == null) {
            // Unknown input is refused rather than thrown on.
            return false;
        }

        // Take the supported types for the action; unknown actions are not supported.
        SupportedTypes supportedTypes = supportedActions.get(actionClass);
        // An action absent from the table is always refused, so any new action must be added to
        // supportedActions to become usable.
        if (supportedTypes == null) {
            return false;
        }
        
        return supportedTypes.isSupported(keystoreType);
    }

    /**
     * Show notice about a performed, but not supported key store action.
     *
     * @param infoMessage the message to be displayed
     */
    public static void showUnsupportedActionNotice(String infoMessage) {
        NotifyDescriptor nd = new NotifyDescriptor.Message(infoMessage,
                NotifyDescriptor.INFORMATION_MESSAGE);
        nd.setTitle(NbBundle.getMessage(KeyStoreTypeUtil.class,
                "KeyStoreTypeUtil.operationNotSupportedTitle"));

        // Shown as a modal information dialog through the NetBeans dialog displayer.
        DialogDisplayer.getDefault().notify(nd);
    }

    // Helper class
    // -------------------------------
    private static class SupportedTypes {

        private Set<KeyStoreType> keyStoreTypes;
        private Set<KeyStoreProvider> entryTypes;

        public SupportedTypes(boolean supportAllKeyStoreTypes,
                boolean supportAllEntryTypes) {

            // Local arrays shadow the fields; null leaves the matching set empty of support.
            KeyStoreType[] keyStoreTypes = null;
            KeyStoreProvider[] entryTypes = null;
            if (supportAllKeyStoreTypes) {
                keyStoreTypes = KeyStoreType.valuesWithoutUnknown();
            }
            if (supportAllEntryTypes) {
                entryTypes = KeyStoreProvider.withoutUnknown();
            }

            setTypes(keyStoreTypes, entryTypes);
        }

        public SupportedTypes(KeyStoreType[] keyStoreTypes,
                KeyStoreProvider[] entryTypes) {
            setTypes(keyStoreTypes, entryTypes);
        }

        private void setTypes(KeyStoreType[] keyStoreTypes,
                KeyStoreProvider[] entryTypes) {
            if (keyStoreTypes != null) {
                // EnumSet.copyOf throws IllegalArgumentException on an empty collection, so an
                // empty array must not be passed; use null for none.
                this.keyStoreTypes = EnumSet.copyOf(Arrays.asList(keyStoreTypes));
            }
            if (entryTypes != null) {
                this.entryTypes = EnumSet.copyOf(Arrays.asList(entryTypes));
            }
        }

        /**
         * Only KeyStoreType and KeyStoreProvider values can match; any other enum is
         * unsupported.
         */
        public boolean isSupported(Enum keystoreType) {
            boolean isSupported = false;

            if (keystoreType instanceof KeyStoreType) {
                if (keyStoreTypes != null && keyStoreTypes.contains((KeyStoreType) keystoreType)) {
                    isSupported = true;
                }
            } else if (keystoreType instanceof KeyStoreProvider) {
                if (entryTypes != null && entryTypes.contains((KeyStoreProvider) keystoreType)) {
                    isSupported = true;
                }
            }
            return isSupported;
        }
    }
}
