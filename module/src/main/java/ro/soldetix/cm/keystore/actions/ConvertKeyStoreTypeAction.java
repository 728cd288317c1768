/*
 * Converts the keystore held by a keystore window's data object into another keystore type, after
 * a license check and a type-selection dialog. actionPerformed runs the checks, the alias-case
 * warnings and the per-entry password prompts on the calling thread. It then hands the conversion
 * to a RequestProcessor task, which swaps the converted keystore into the data object, moves
 * passwords in KeyStorePasswordManager and registers an undoable edit. The keyPasswordsRequired
 * field carries the outcome of password collection into that task and decides whether node icons
 * are refreshed. Error and success dialogs are posted to the Swing event thread with invokeLater,
 * and ConvertKeyStoreTypeEdit swaps the two keystores and their password stores on undo and redo.
 */
package ro.soldetix.cm.keystore.actions;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.UndoRedo;
import org.openide.util.Enumerations;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;

import ro.soldetix.security.cert.error.MissingParameterException;
import ro.soldetix.keystore.KeyStoreTool;
import ro.soldetix.keystore.error.KeyRecoveryException;
import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.error.SecretKeyNotSupportedException;
import ro.soldetix.keystore.util.KeyStoreFeature;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreCapabilities;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.cm.keystore.KeyStoreDataObject;
import ro.soldetix.cm.keystore.KeyStorePanel;
import ro.soldetix.cm.keystore.KeyStoreTopComponent;
import ro.soldetix.cm.keystore.KeyStoreTypePanel;
import ro.soldetix.cm.keystore.KeyStoreTypeUtil;
import ro.soldetix.cm.keystore.nodes.PropertiesNotifier;
import ro.soldetix.commons.license.LicenseFeatureLookup;
import ro.soldetix.guiutil.EntryPasswordRequester;
import ro.soldetix.guiutil.EntryPasswordSetter;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.guiutil.KeyStorePasswordManager;
import ro.soldetix.guiutil.TaskExecutor;

/**
 * Action that converts the keystore shown in a keystore top component to another keystore type.
 */
public class ConvertKeyStoreTypeAction extends AbstractAction {

    /**
     * Shared by the action and its inner edit; exceptions and error texts are logged at INFO
     * level.
     */
    private static final Logger logger = Logger.getLogger(ConvertKeyStoreTypeAction.class.getName());

    /**
     * The window whose panel and undo manager every invocation works on; fixed at construction.
     */
    private KeyStoreTopComponent keyStoreTopComponent;
    /**
     * Written by collectEntryPasswords on each run, including a cancelled one, and read later by
     * the background task and the cancel branch to decide whether updateNodeIcons fires. As an
     * instance field it is shared by overlapping invocations of the same action.
     */
    private boolean keyPasswordsRequired;
    /**
     * Filled in only after a successful conversion, from the window's UndoRedo cast to
     * UndoRedo.Manager.
     */
    private UndoRedo.Manager undoRedoManager = null;

    /**
     * Starts with keyPasswordsRequired false, so node icons are not refreshed until a password
     * collection sets it.
     */
    public ConvertKeyStoreTypeAction(KeyStoreTopComponent topComponent) {
        keyStoreTopComponent = topComponent;
        this.keyPasswordsRequired = false;
    }

    /**
     * Asks the user for the target keystore type and converts the keystore to it.
     *
     * @param ev The action event.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            // A null feature for the convert-keystore-type operation code means the license lacks
            // it; the user gets the license bundle message and nothing else is read.
            if (LicenseFeatureLookup.findFeature(ro.soldetix.keystore2.Operation.CONVERT_KEYSTORE_TYPE.getCode()) == null) {
                NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getBundle("ro.soldetix.commons.license.Bundle").getString("featureNotAvailable"));
                DialogDisplayer.getDefault().notify(message);
                return;
            }

            // Assumes the window's top panel is a KeyStorePanel and its data object a
            // KeyStoreDataObject; anything else throws ClassCastException.
            KeyStorePanel keyStorePanel = (KeyStorePanel) keyStoreTopComponent.getTopPanel();

            final KeyStoreDataObject dataObject = (KeyStoreDataObject) keyStorePanel.getDataObject();
            final KeyStore sourceKeyStore = dataObject.getKeyStore();

            // Kept as a plain Enum because it may be a built-in KeyStoreType, a KeyStoreProvider
            // plugin or another enum; the branches below depend on which.
            Enum currentKeyStoreType = dataObject.getKeyStoreType();

            // Stops with an error dialog, before the type dialog is shown, when no keystore is
            // loaded.
            if (sourceKeyStore == null) {
                String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                        "ConvertKeyStoreTypeAction.nullInputKeystoreError");
                showErrorDialog(message, null);
                return;
            }

            KeyStoreType[] keystoreTypes = KeyStoreType.valuesWithoutUnknown();
            List<KeyStoreType> filteredKeystoreTypesList = new ArrayList<KeyStoreType>();

            // Enum constants are singletons, so the reference comparison drops exactly the current
            // type; when the current type is not a KeyStoreType nothing is dropped. With four
            // types and the current one among them, three remain as choices.
            for (int i = 0; i < keystoreTypes.length; i++) {
                if (keystoreTypes[i] != currentKeyStoreType) {
                    filteredKeystoreTypesList.add(keystoreTypes[i]);
                }
            }

            KeyStoreTypePanel selectKeyStoreTypePanel;

            // Built-in types are offered every other built-in type, a plugin provider is offered
            // only itself, and any other enum gets an empty choice list.
            if (currentKeyStoreType instanceof KeyStoreType) {
                selectKeyStoreTypePanel = new KeyStoreTypePanel(currentKeyStoreType,
                        filteredKeystoreTypesList.toArray(new KeyStoreType[filteredKeystoreTypesList
                                .size()]));
            } else if (currentKeyStoreType instanceof KeyStoreProvider) {
                // Current keystore type is a keystore plugin
                selectKeyStoreTypePanel = new KeyStoreTypePanel(currentKeyStoreType,
                        new KeyStoreProvider[] { (KeyStoreProvider) currentKeyStoreType });
            } else {
                selectKeyStoreTypePanel = new KeyStoreTypePanel(currentKeyStoreType, new Enum[] {});
            }

            selectKeyStoreTypePanel.setCurrentKeystoreType(currentKeyStoreType);
            addWarningLabel(selectKeyStoreTypePanel);

            String changeButton = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                    "ConvertKeyStoreTypeAction.changeButtonText");
            Object[] options = new Object[] { changeButton, DialogDescriptor.CANCEL_OPTION };
            // The dialog is modal, so notify blocks until the user picks an option or closes it.
            DialogDescriptor dlg = new DialogDescriptor(selectKeyStoreTypePanel, selectKeyStoreTypePanel.getTitle(),
                    true, options, Integer.valueOf(2), DialogDescriptor.DEFAULT_ALIGN, null, null, false);
            Object o = DialogDisplayer.getDefault().notify(dlg);
            // Anything other than the change button, including Cancel or closing the window, ends
            // the action without changes.
            if (!o.equals(changeButton)) {
                return;
            }

            // Runs only after the user confirms the dialog, so an unsupported current type is
            // reported after the choice is made; the target type is then read from the panel's
            // final selection.
            if (!KeyStoreTypeUtil.isKeystoreSupportedForAction(ConvertKeyStoreTypeAction.class, currentKeyStoreType)) {
                KeyStoreTypeUtil.showUnsupportedActionNotice(NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                        "ConvertKeyStoreTypeAction.convertKeyStoreNotSupported"));
                return;
            }

            // Type of keystore we're converting to
            final KeyStoreType targetType = selectKeyStoreTypePanel.getSelectedKeystoreType();

            // If keystore contain unsupported entry types operation aborted.
            if (KeyStoreUtils.isSecretKeyStore(sourceKeyStore, targetType)) {
                // The keystore is flagged by KeyStoreUtils.isSecretKeyStore for the chosen target,
                // so conversion stops here with an error naming that type.
                String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                        "ConvertKeyStoreTypeAction.unsupportedKeystoreTypeExceptionError", targetType.toString());
                showErrorDialog(message, null);
                return;
            }
            // Detect duplicate aliases with case-insensitive comparison (for example abc and ABC)
            if (hasCaseInsensitiveDuplicateAliases(sourceKeyStore, targetType)) {
                // Declining ends the action; when duplicates are found the case-conversion check
                // is skipped, so at most one of the two alias warnings appears.
                String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                        "ConvertKeyStoreTypeAction.caseInsensitiveDuplicateAliasesWarning.message");
                String title = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                        "ConvertKeyStoreTypeAction.caseInsensitiveDuplicateAliasesWarning.title");
                boolean userAccepted = askUserConfirmation(message, title);
                if (!userAccepted) {
                    return;
                }
            } else if (requiresCaseConversion(sourceKeyStore, targetType)) {
                String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                        "ConvertKeyStoreTypeAction.caseConversionRequiredWarning.message");
                String title = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                        "ConvertKeyStoreTypeAction.caseConversionRequiredWarning.title");
                boolean userAccepted = askUserConfirmation(message, title);
                if (!userAccepted) {
                    return;
                }
            }

            // Prompts for passwords per key entry; null means the user cancelled at some prompt,
            // and the else branch then only refreshes icons.
            final Map<String, String> entryPasswordsMap = collectEntryPasswords(sourceKeyStore, targetType);

            if (entryPasswordsMap != null) {

                // Resolved on the calling thread and captured by the task together with the map,
                // the source keystore and the target type.
                final String providerName = KeyStoreUtils.getProviderName(targetType);

                Runnable r = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // The converted keystore is a separate object; the data object keeps
                            // the source keystore until the password check below passes.
                            KeyStore targetKeyStore = KeyStoreTool.convertKeyStore(sourceKeyStore, entryPasswordsMap, targetType,
                                    providerName);

                            try {
                                // A KeyStoreExportException from checking the converted keystore
                                // against the data object's password is reported as an illegal key
                                // size error, and the data object keeps the source keystore.
                                KeyStoreUtils.verifyPassword(targetKeyStore, dataObject.getPassword());
                            } catch (KeyStoreExportException ilse) {
                                updateNodeIcons(keyStorePanel, keyPasswordsRequired);
                                showIllegalKeySizeError(targetType.toString());
                                return;
                            }

                            // Restore entry passwords
                            restoreEntryPasswords(targetKeyStore, entryPasswordsMap);

                            // Switch active keystore to be converted keystore
                            dataObject.setKeyStore(targetKeyStore);
                            dataObject.setKeyStoreType(targetType);
                            // The collected passwords were already registered under the converted
                            // keystore just above, so only the source's store is dropped here;
                            // undo later copies the converted keystore's store back onto the
                            // original.
                            KeyStorePasswordManager.removePasswordStore(sourceKeyStore);
                            keyStorePanel.getKeystorePropertiesChangeNotifier().changed();

                            // Order matters: this edit reads the converted keystore from the data
                            // object in its constructor, so setKeyStore must run before it is
                            // created.
                            ConvertKeyStoreTypeEdit convertKeyStoreTypeEdit = new ConvertKeyStoreTypeEdit(
                                    keyStorePanel, sourceKeyStore);

                            undoRedoManager = (UndoRedo.Manager) keyStoreTopComponent.getUndoRedo();
                            // Registering the edit makes the conversion reachable from the
                            // window's undo and redo actions.
                            undoRedoManager.undoableEditHappened(new UndoableEditEvent(keyStoreTopComponent,
                                    convertKeyStoreTypeEdit));

                            // Indicate the conversion was a success
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs on the event thread, since the enclosing task is handed
                                    // to TaskExecutor with a RequestProcessor.
                                    String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                                            "ConvertKeyStoreTypeAction.conversionSuccess", targetType.toString());
                                    NotifyDescriptor.Message message2 = new NotifyDescriptor.Message(message,
                                            NotifyDescriptor.INFORMATION_MESSAGE);
                                    DialogDisplayer.getDefault().notify(message2);
                                }
                            });
                        } catch (SecretKeyNotSupportedException utkse) {
                            // Each failure path refreshes node icons when key passwords were
                            // collected, then shows a message specific to the exception; the data
                            // object still holds the source keystore in all of them.
                            updateNodeIcons(keyStorePanel, keyPasswordsRequired);
                            String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                                    "ConvertKeyStoreTypeAction.unsupportedKeystoreTypeExceptionError",
                                    targetType.toString());
                            showErrorDialog(message, utkse);
                        } catch (KeyStoreException kse) {
                            updateNodeIcons(keyStorePanel, keyPasswordsRequired);
                            // Key size failures can arrive as a plain KeyStoreException; those get
                            // the illegal key size dialog instead of the generic keystore error.
                            if (KeyStoreUtils.isKeySizeError(kse)) {
                                showIllegalKeySizeError(targetType.toString());
                                return;
                            }

                            String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                                    "ConvertKeyStoreTypeAction.keystoreExceptionError");
                            showErrorDialog(message, kse);
                        } catch (MissingParameterException mpe) {
                            updateNodeIcons(keyStorePanel, keyPasswordsRequired);
                            String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                                    "ConvertKeyStoreTypeAction.missingParameterExceptionError");
                            showErrorDialog(message, mpe);
                        } catch (NoSuchProviderException nspe) {
                            updateNodeIcons(keyStorePanel, keyPasswordsRequired);
                            String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                                    "ConvertKeyStoreTypeAction.noSuchProviderExceptionError");
                            showErrorDialog(message, nspe);
                        } catch (KeyRecoveryException ele) {
                            updateNodeIcons(keyStorePanel, keyPasswordsRequired);
                            String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                                    "ConvertKeyStoreTypeAction.entryLoadingExceptionError");
                            showErrorDialog(message, ele);
                        } catch (KeyStoreOperationException kose) {
                            updateNodeIcons(keyStorePanel, keyPasswordsRequired);
                            String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                                    "ConvertKeyStoreTypeAction.keystoreOperationExceptionError");
                            showErrorDialog(message, kose);
                        }
                    }
                };

                // A new processor is made for each conversion and passed to TaskExecutor with a
                // localized task description.
                RequestProcessor requestProcessor = new RequestProcessor(ConvertKeyStoreTypeAction.class);
                String taskDescription = NbBundle
                        .getMessage(ConvertKeyStoreTypeAction.class, "ConvertKeyStoreTypeAction.taskDescription");

                TaskExecutor.scheduleExecution(requestProcessor, r, taskDescription);
            } else {
                updateNodeIcons(keyStorePanel, this.keyPasswordsRequired);
            }
        } catch (KeyStoreException e2) {
            // Handles KeyStoreException from the checks and password collection made on the
            // calling thread; failures inside the task are handled there.
            showErrorDialog(NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                    "ConvertKeyStoreTypeAction.keystoreExceptionError"), e2);
        }
    }

    /**
     * Checks if the given keystore has duplicate aliases when compared with case-insensitive evaluation.
     *
     * @param keyStore the keystore.
     * @param kstype the keystore type.
     * @return <code>true</code> if the given keystore has duplicate aliases (abc and ABC) when compared with
     *         case-insensitive evaluation; returns <code>false</code> otherwise.
     * @throws KeyStoreException if an error occurs while accessing the keystore.
     */
    private boolean hasCaseInsensitiveDuplicateAliases(KeyStore keyStore, KeyStoreCapabilities kstype) throws KeyStoreException {
        boolean ret = false;

        if ((keyStore == null) || (kstype == null)) {
            ret = false;
        } else {
            // Only checked when the source keystore keeps case-sensitive aliases and the target
            // type lacks CASE_SENSITIVE_ALIAS; otherwise the result stays false, as it does for
            // null arguments.
            if (KeyStoreUtils.supportsCaseSensitiveAliases(keyStore) && !kstype.supports(KeyStoreFeature.CASE_SENSITIVE_ALIAS)) {
                // Each alias is lowercased through the Enumerations processor; non-String values
                // map to null.
                ArrayList<String> aliases = Collections.list(Enumerations.filter(keyStore.aliases(),
                        new Enumerations.Processor() {
                            @Override
                            public Object process(Object obj, Collection arg1) {
                                if (obj instanceof String) {
                                    return ((String) obj).toLowerCase();
                                } else {
                                    return null;
                                }
                            }
                        }));
                HashSet<String> aliasesSet = new HashSet<String>();
                for (String alias : aliases) {
                    // HashSet.add returns false on the first repeat: aliases "abc" and "ABC" both
                    // become "abc", so the second add fails and the scan stops with true.
                    if (!aliasesSet.add(alias)) {
                        ret = true;
                        break;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Checks if keystore entries need alias case conversion.
     *
     * @param keyStore the keystore.
     * @param kstype the keystore type.
     * @return <code>true</code> if keystore requires case conversion of aliases. Returns <code>false</code>
     *         otherwise.
     * @throws KeyStoreException if an error occurs while accessing the keystore.
     */
    private boolean requiresCaseConversion(KeyStore keyStore, KeyStoreCapabilities kstype) throws KeyStoreException {
        boolean ret = false;

        if ((keyStore == null) || (kstype == null)) {
            ret = false;
        } else {
            // Applies only to targets that support neither case-sensitive nor case-aware aliases,
            // and only when the source supports some case feature; the mixed-case decision is left
            // to KeyStoreUtils.hasMixedCaseAliases.
            if (!kstype.supports(KeyStoreFeature.CASE_SENSITIVE_ALIAS)
                    && !kstype.supports(KeyStoreFeature.CASE_AWARE_ALIAS)) {
                if (KeyStoreUtils.supportsAnyCaseFeature(keyStore)) {
                    ArrayList<String> aliases = Collections.list(keyStore.aliases());
                    ret = KeyStoreUtils.hasMixedCaseAliases(aliases);
                }
            }
        }

        return ret;
    }

    /**
     * Collects one password per key entry, keyed by alias, for the conversion and for registering
     * in KeyStorePasswordManager. Returns null when either argument is null or when the user
     * cancels any prompt. Certificate-only entries are skipped and do not appear in the map, and
     * when neither source nor target uses entry passwords each key alias maps to null.
     */
    private Map<String, String> collectEntryPasswords(KeyStore keyStore, KeyStoreCapabilities type) throws KeyStoreException {

        if ((keyStore == null) || (type == null)) {
            return null;
        } else {
            // The source's capability comes from its provider, the target's from the chosen type.
            boolean sourcePasswordRequired = KeyStoreUtils.getKeyStoreProvider(keyStore).supports(KeyStoreFeature.ENTRY_PASSWORD);
            boolean targetPasswordRequired = type.supports(KeyStoreFeature.ENTRY_PASSWORD);

            EntryPasswordSetter entryPasswordSetter = new EntryPasswordSetter(true);

            Map<String, String> entryPasswordsMap = new HashMap<String, String>();

            // Cleared when the user cancels password entry
            boolean entryAccepted = true;

            // Prompts come one alias at a time in enumeration order; a cancel on a later key
            // discards the earlier answers through the null return.
            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();

                if (!keyStore.isKeyEntry(alias)) {
                    continue;
                }

                String entryPassword = null;

                if (sourcePasswordRequired) {
                    EntryPasswordRequester entryPasswordRequester = new EntryPasswordRequester(keyStore, alias);
                    entryPassword = entryPasswordRequester.requestPassword(alias);
                }
                // True only when the source needs a password and the requester returned null,
                // meaning the user cancelled; when the source needs none, entryPassword is still
                // null and the loop goes on.
                if (!sourcePasswordRequired == (entryPassword != null)) {
                    // User has chosen to cancel operation at password entry stage
                    entryAccepted = false;
                    break;
                }

                // A password read from the source is reused for the target; only when none was
                // read and the target needs one is the user asked to set one. Converting from a
                // source without entry passwords to a target with them gives a setter prompt for
                // every key entry.
                if ((entryPassword == null) && targetPasswordRequired) {
                    entryPassword = entryPasswordSetter.getPassword(alias);
                }
                if ((entryPassword == null) && targetPasswordRequired) {
                    // User has chosen to cancel operation at password set stage
                    entryAccepted = false;
                    break;
                }

                entryPasswordsMap.put(alias, entryPassword);
            }

            // Set before the cancel check, so a cancelled run still records whether source key
            // passwords were entered: two keys answered and a cancel on the third gives true.
            if (sourcePasswordRequired && !entryPasswordsMap.isEmpty()) {
                // Source keystore required key passwords
                this.keyPasswordsRequired = true;
            } else {
                this.keyPasswordsRequired = false;
            }

            if (entryAccepted) {
                return entryPasswordsMap;
            } else {
                // Operation cancelled
                return null;
            }
        }
    }

    /**
     * Registers each collected password, null values included, under the given keystore; returns
     * false without changes on null arguments.
     */
    private boolean restoreEntryPasswords(KeyStore keyStore, Map<String, String> entryPasswordsMap) {
        if ((keyStore == null) || (entryPasswordsMap == null)) {
            return false;
        } else {
            for (Map.Entry<String, String> entry : entryPasswordsMap.entrySet()) {
                KeyStorePasswordManager.addPassword(keyStore, entry.getKey(), entry.getValue());
            }
            return true;
        }
    }

    /**
     * The exception is logged at once on the calling thread, while the message is logged and shown
     * later on the event thread, which lets the background task call this method.
     */
    private void showErrorDialog(final String message, Exception exc) {
        if (exc != null) {
            logger.log(Level.INFO, exc.getMessage(), exc);
        }
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                logger.log(Level.INFO, message);

                NotifyDescriptor.Message message2 = new NotifyDescriptor.Message(message,
                        NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(message2);
            }
        });
    }

    /**
     * Cancel comes first and is preselected; only the continue button, compared by identity with
     * the instance placed in the options, returns true, so closing the dialog counts as declining.
     * Both alias warnings use the duplicate-alias continue button text.
     */
    private boolean askUserConfirmation(String message, String title) {
        boolean response = false;
        String continueButton = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                "ConvertKeyStoreTypeAction.caseInsensitiveDuplicateAliasesWarning.continueButtonText");
        Object[] options = new Object[] { DialogDescriptor.CANCEL_OPTION, continueButton };
        NotifyDescriptor notifyDescriptor = new NotifyDescriptor(message, title, NotifyDescriptor.OK_CANCEL_OPTION,
                NotifyDescriptor.WARNING_MESSAGE, options, options[0]);
        Object result = DialogDisplayer.getDefault().notify(notifyDescriptor);
        if (result == continueButton) {
            response = true;
        } else {
            response = false;
        }
        return response;
    }

    /**
     * Swaps the data object between the original and converted keystores. The converted keystore
     * is read from the data object at construction, so the edit must be built after the switch.
     */
    private class ConvertKeyStoreTypeEdit extends AbstractUndoableEdit {

        private KeyStoreDataObject dataObject = null;
        private KeyStore originalKeyStore = null;
        private KeyStore convertedKeyStore = null;
        PropertiesNotifier propertiesNotifier = null;
        private KeyStore.Entry selectedEntry = null;

        /**
         * The parameter named dataObject is the panel; both the data object and the properties
         * notifier are taken from it.
         */
        public ConvertKeyStoreTypeEdit(KeyStorePanel dataObject, KeyStore originalKeyStore) {
            this.dataObject = (KeyStoreDataObject) dataObject.getDataObject();
            this.convertedKeyStore = this.dataObject.getKeyStore();
            this.originalKeyStore = originalKeyStore;
            this.propertiesNotifier = dataObject.getKeystorePropertiesChangeNotifier();
        }

        @Override
        public void undo() throws CannotUndoException {
            // super.undo throws CannotUndoException when the edit cannot be undone, before any
            // swap happens.
            super.undo();
            try {
                if (this.originalKeyStore != null) {
                    // Re-read so that redo restores whatever keystore is active at undo time.
                    this.convertedKeyStore = this.dataObject.getKeyStore();
                    this.dataObject.setKeyStore(originalKeyStore);
                    this.dataObject.setKeyStoreType(originalKeyStore.getType());
                    // Copying before removal moves the converted keystore's entry passwords onto
                    // the original, whose own store was removed during conversion.
                    KeyStorePasswordManager.copyPasswordStore(this.convertedKeyStore, this.originalKeyStore);
                    KeyStorePasswordManager.removePasswordStore(this.convertedKeyStore);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
            // Fires even when the swap threw, after the exception is logged.
            this.propertiesNotifier.changed();
        }

        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            try {
                // Needs both keystores; mirrors undo, moving passwords from the original back onto
                // the converted keystore.
                if ((this.originalKeyStore != null) && (this.convertedKeyStore != null)) {
                    this.dataObject.setKeyStore(this.convertedKeyStore);
                    this.dataObject.setKeyStoreType(convertedKeyStore.getType());
                    KeyStorePasswordManager.copyPasswordStore(this.originalKeyStore, this.convertedKeyStore);
                    KeyStorePasswordManager.removePasswordStore(this.originalKeyStore);
                }
            } catch (Exception ex) {
                logger.log(Level.INFO, ex.getMessage(), ex);
            }
            this.propertiesNotifier.changed();
        }

        @Override
        public String getPresentationName() {
            // Fixed English text, unlike the bundle messages used elsewhere in this action.
            return "Convert KeyStore Type";
        }

    }

    /**
     * Adds the localized warning below the type chooser at grid row 1, which relies on the panel
     * accepting GridBagConstraints.
     */
    private void addWarningLabel(KeyStoreTypePanel keyStoreTypePanel) {
        JLabel warningMessage = new JLabel();
        String msgText = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                "ConvertKeyStoreTypeAction.warningMessage");
        // The html wrapper lets the JLabel break the text across lines.
        warningMessage.setText("<html>" + msgText + "</html>");
        warningMessage
                .setPreferredSize(new Dimension(measureWrappedLabelHeight(warningMessage,
                        keyStoreTypePanel.getPreferredSize().width), keyStoreTypePanel.getPreferredSize().height));
        // A minimum equal to the preferred size keeps the layout from shrinking the label when
        // space is short.
        warningMessage.setMinimumSize(warningMessage.getPreferredSize());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        warningMessage.setHorizontalAlignment(SwingConstants.CENTER);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.weighty = 0.00;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // Spans the row horizontally, anchored to the top, with small left and right insets.
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(0, 5, 0, 2);
        keyStoreTypePanel.add(warningMessage, gridBagConstraints);
    }

    /**
     * Estimates wrapped height from the text's one-line pixel width. Example: text 900 px wide and
     * width 400 gives 900/400 = 2 full lines, plus one for the remainder makes 3, and at a 16 px
     * line height the result is 48. A width of zero makes the division throw ArithmeticException.
     * The measured text includes the html tags the caller added.
     */
    private int measureWrappedLabelHeight(JLabel initialLabel, int width) {
        JLabel dummy = initialLabel;
        Font font = dummy.getFont();

        // Get the height of a line of this font.
        int lineHeight = dummy.getFontMetrics(font).getHeight();

        // determine how many lines we have, using integer division
        int lines = dummy.getFontMetrics(font).stringWidth(dummy.getText()) / width;
        lines = Math.max(1, lines + 1);
        // fit the content
        int x = lines * lineHeight;

        return x;
    }

    /**
     * Combines the target type name with GUIUtil's key size message and leaves the display to
     * GUIUtil.
     */
    private void showIllegalKeySizeError(String typeName) {
        String message = NbBundle.getMessage(ConvertKeyStoreTypeAction.class,
                "ConvertKeyStoreTypeAction.illegalKeySizeConversionError", typeName,
                GUIUtil.getKeystoreIllegalKeySizeMessage());
        GUIUtil.displayKeystoreIllegalKeySizeError(message);
    }

    /**
     * Fires the GUI properties notifier only when affectedKeys is true; called with
     * keyPasswordsRequired after a cancel and after each failed conversion.
     */
    public void updateNodeIcons(KeyStorePanel topPanel, boolean affectedKeys) {
        if (affectedKeys) {
            topPanel.getGuiPropertiesChangeNotifier().changed();
        }
    }
}
