/*
 * Covers the keystore jobs end to end with real JCA keystores. For each type it creates a store,
 * adds a key pair with a self-signed certificate, saves it, reopens it, sets a new password and
 * saves again. It also checks that a wrong password comes back as an unrecoverable-key failure,
 * and that conversion keeps entries but refuses a target type that cannot hold secret keys.
 */
package ro.soldetix.keystore;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.crypto.SecretKey;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.soldetix.cm.TestPki;
import ro.soldetix.keystore.error.SecretKeyNotSupportedException;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.Provider2;
import ro.soldetix.security.algorithm.KeyAlgorithm;
import ro.soldetix.security.keys.CryptoAlgorithms;

import static org.junit.Assert.*;

/**
 * Jobs 1 and 2: new keystore of each type, save, open, change password, convert; key pair with a
 * self-signed certificate and a secret key.
 */
public class KeyStoreJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachTypeIsCreatedSavedReopenedAndTakesANewPassword() throws Exception {
        KeyPair keyPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        X509Certificate cert = TestPki.selfSigned(keyPair, "CN=Store Test,O=Test,C=RO");
        // The type's name goes into each assert message so a failure names the store type.
        for (KeyStoreType type : KeyStoreType.valuesWithoutUnknown()) {
            // as NewKeyStoreAction: create with the type's provider, initialise with the password
            KeyStore store = KeyStoreUtils.createKeyStore(KeyStoreUtils.getProviderName(type), type);
            // verifyPassword here initialises the new store with the password, as the comment
            // above describes.
            KeyStoreUtils.verifyPassword(store, "first");
            // Types without entry passwords get null as the entry password.
            String entryPassword = KeyStoreUtils.supportsEntryPasswords(store) ? "entry" : null;
            // The returned alias, not "key", is used for every lookup below.
            String alias = KeyStoreTool.importPrivateKey(keyPair.getPrivate(), cert, store, "key", entryPassword, false);

            // The type in the file name keeps each iteration's file distinct within the temporary
            // folder.
            File file = tmp.newFile("store." + type);
            KeyStoreUtils.saveKeyStore(store, file.getPath(), "first");
            // openKeyStore is given no type, so it must recognise each type from the saved file.
            KeyStore reopened = KeyStoreTool.openKeyStore(file.getPath(), "first");
            assertNotNull(type.toString(), reopened);
            assertEquals(type.toString(), cert, reopened.getCertificate(alias));

            // as ChangeKeyStorePasswordAction and the save of the data object
            KeyStoreUtils.verifyPassword(reopened, "second");
            KeyStoreUtils.saveKeyStore(reopened, file.getPath(), "second");
            // The File overload must accept the new password and still find the entry.
            assertTrue(type.toString(), KeyStoreTool.openKeyStoreFile(file, "second").containsAlias(alias));
        }
    }

    @Test
    public void wrongPasswordIsReportedNotTakenForAnotherType() throws Exception {
        // A null provider name is passed for JKS.
        KeyStore store = KeyStoreUtils.createKeyStore(null, KeyStoreType.JKS);
        File file = tmp.newFile("store.jks");
        KeyStoreUtils.saveKeyStore(store, file.getPath(), "right");
        try {
            KeyStoreTool.openKeyStore(file.getPath(), "wrong");
            fail("opened with a wrong password");
        } catch (IOException expected) {
            // A wrong password must surface as an IOException caused by UnrecoverableKeyException,
            // not as a failure to recognise the type.
            assertTrue(expected.getCause() instanceof UnrecoverableKeyException);
        }
    }

    @Test
    public void conversionKeepsEntriesAndRefusesSecretKeysForTypesWithoutThem() throws Exception {
        KeyStore jceks = KeyStoreUtils.createKeyStore(KeyStoreUtils.getProviderName(KeyStoreType.JCEKS), KeyStoreType.JCEKS);
        KeyPair keyPair = TestPki.keyPair(KeyAlgorithm.Algorithm.DSA);
        String keyAlias = KeyStoreTool.importPrivateKey(keyPair.getPrivate(), TestPki.selfSigned(keyPair, "CN=Dsa"), jceks, "pair", "pw", false);

        // The map gives the entry password for each alias, so the private key can be read from the
        // source and stored in the target.
        KeyStore bks = KeyStoreTool.convertKeyStore(jceks, Collections.singletonMap(keyAlias, "pw"), KeyStoreType.BKS,
                KeyStoreUtils.getProviderName(KeyStoreType.BKS));
        // typeOf must report BKS for the converted store.
        assertEquals(KeyStoreType.BKS, KeyStoreType.typeOf(bks));
        assertEquals(keyPair.getPrivate(), bks.getKey(keyAlias, "pw".toCharArray()));

        // as GenerateSecretKeyAction: the key from the chosen algorithm, stored under an entry password
        SecretKey secretKey = KeyAlgorithm.generateKey(CryptoAlgorithms.CryptoAlgorithm.AES, 128, null, Provider2.BC.toString());
        // importSecretKey stores under the entry password and returns the alias used for the
        // lookup.
        String secretAlias = KeyStoreTool.importSecretKey(secretKey, jceks, "secret", "pw", false);
        assertEquals(secretKey, jceks.getKey(secretAlias, "pw".toCharArray()));
        try {
            // Once the store holds a secret key, conversion to JKS must throw
            // SecretKeyNotSupportedException, even though the map names only the key pair.
            KeyStoreTool.convertKeyStore(jceks, Collections.singletonMap(keyAlias, "pw"), KeyStoreType.JKS, null);
            fail("secret key converted into JKS");
        } catch (SecretKeyNotSupportedException expected) {
        }
    }
}
