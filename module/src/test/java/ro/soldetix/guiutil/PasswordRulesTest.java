package ro.soldetix.guiutil;

import java.security.KeyStore;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

import org.junit.Test;
import org.openide.NotifyDescriptor;

import static org.junit.Assert.*;

/**
 * The password dialogs: new passwords are typed twice and may only be empty where allowed; an
 * entry password is asked until it opens the key, then remembered.
 */
public class PasswordRulesTest {

    private static Object type(NotifyDescriptor descriptor, String... passwords) {
        List<JPasswordField> fields = RecordingDialogDisplayer.find(descriptor.getMessage(), JPasswordField.class);
        for (int i = 0; i < passwords.length; i++) {
            fields.get(i).setText(passwords[i]);
        }
        return NotifyDescriptor.OK_OPTION;
    }

    @Test
    public void newPasswordMustBeConfirmedAndNotEmptyUnlessAllowed() {
        RecordingDialogDisplayer.reset(
                d -> type(d, "one", "two"), d -> NotifyDescriptor.OK_OPTION,
                d -> type(d, "", ""), d -> NotifyDescriptor.OK_OPTION,
                d -> type(d, "secret", "secret"));
        assertEquals("secret", GUIUtil.showChangePasswordDialog("alias"));
        List<NotifyDescriptor> shown = RecordingDialogDisplayer.shown;
        assertEquals(5, shown.size());
        assertEquals(NotifyDescriptor.WARNING_MESSAGE, shown.get(1).getMessageType());
        assertNotEquals(shown.get(1).getMessage(), shown.get(3).getMessage());

        RecordingDialogDisplayer.reset(d -> type(d, "", ""));
        assertEquals("", new EntryPasswordSetter(true).getPassword("alias"));

        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.CANCEL_OPTION);
        assertNull(GUIUtil.showChangePasswordDialog("alias"));
    }

    @Test
    public void entryPasswordIsAskedUntilItOpensTheKeyThenRemembered() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        keyStore.load(null, null);
        keyStore.setEntry("key", new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("AES").generateKey()),
                new KeyStore.PasswordProtection("right".toCharArray()));

        final long[] visibleLabels = new long[2];
        RecordingDialogDisplayer.reset(
                d -> {
                    visibleLabels[0] = RecordingDialogDisplayer.find(d.getMessage(), JLabel.class).stream().filter(JLabel::isVisible).count();
                    return type(d, "wrong");
                },
                d -> {
                    visibleLabels[1] = RecordingDialogDisplayer.find(d.getMessage(), JLabel.class).stream().filter(JLabel::isVisible).count();
                    return type(d, "right");
                });
        EntryPasswordRequester requester = new EntryPasswordRequester(keyStore, "key");
        assertEquals("right", requester.requestPassword("key"));
        assertEquals("the wrong password is reported", visibleLabels[0] + 1, visibleLabels[1]);
        assertEquals("right", KeyStorePasswordManager.getPassword(keyStore, "key"));
        assertNotNull(requester.getKey("right"));
        assertNull(requester.getKey("wrong"));

        RecordingDialogDisplayer.reset();
        assertEquals("right", new EntryPasswordRequester(keyStore, "key").requestPassword("key"));
        assertTrue(RecordingDialogDisplayer.shown.isEmpty());

        KeyStore converted = KeyStore.getInstance("JCEKS");
        KeyStorePasswordManager.copyPasswordStore(keyStore, converted);
        KeyStorePasswordManager.removePasswordStore(keyStore);
        assertEquals("right", KeyStorePasswordManager.getPassword(converted, "key"));
        assertNull(KeyStorePasswordManager.getPassword(keyStore, "key"));
        KeyStorePasswordManager.addPassword(converted, "key", null);
        assertNull(KeyStorePasswordManager.getPassword(converted, "key"));

        RecordingDialogDisplayer.reset(d -> NotifyDescriptor.CANCEL_OPTION);
        assertNull(new EntryPasswordRequester(keyStore, "key").requestPassword("key"));
    }
}
