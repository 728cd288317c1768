/*
 * Checks the rules behind pasting entries and behind the entry nodes.
 * Utils.importEntryFromKeystore is tested under each paste mode, DistinguishedNames and
 * CertificateUtils are tested on text and certificate names, and Utils.isKeyLocked and
 * Utils.getKey are tested before and after KeyStorePasswordManager is given a key's password. Each
 * test builds its own empty stores through the store helper, so no state carries from one test to
 * another.
 */
package ro.soldetix.cm.keystore.utils;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import ro.soldetix.certs.CertificateUtils;
import ro.soldetix.certs.DistinguishedNames;
import ro.soldetix.cm.TestPki;
import ro.soldetix.cm.keystore.nodes.CertificateKey;
import ro.soldetix.cm.keystore.nodes.CertificateNode;
import ro.soldetix.cm.keystore.nodes.PropertiesNotifier;
import ro.soldetix.guiutil.KeyStorePasswordManager;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.security.algorithm.KeyAlgorithm;

import static org.junit.Assert.*;

/**
 * The rules the paste and the entry nodes rest on: what each answer to an alias clash does, how
 * the names of entries and certificates are read from their distinguished names, and when a key
 * entry counts as locked.
 */
public class EntryRulesTest {

    /**
     * Builds an empty store of the given type with the provider KeyStoreUtils picks for that type,
     * then passes it the password "store"; the PKCS#12 case later protects its key with this same
     * password.
     */
    private static KeyStore store(KeyStoreType type) throws Exception {
        KeyStore keyStore = KeyStoreUtils.createKeyStore(KeyStoreUtils.getProviderName(type), type);
        KeyStoreUtils.verifyPassword(keyStore, "store");
        return keyStore;
    }

    @Test
    public void aClashingAliasIsRenamedOverwrittenOrSkipped() throws Exception {
        // Both certificates come from one key pair and differ only in subject, so each assertion
        // shows which of the two ended up under an alias.
        KeyPair keyPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        X509Certificate pasted = TestPki.selfSigned(keyPair, "CN=Pasted");
        X509Certificate present = TestPki.selfSigned(keyPair, "CN=Present");
        KeyStore source = store(KeyStoreType.JKS);
        source.setCertificateEntry("cert", pasted);
        KeyStore destination = store(KeyStoreType.JKS);
        destination.setCertificateEntry("cert", present);
        CertificateNode node = new CertificateNode(new CertificateKey(source, "cert"), new PropertiesNotifier());
        // A one-element array acts as an out parameter: each import writes the alias it used into
        // slot 0.
        String[] alias = new String[1];

        // With SKIP_ALL the clash makes the import return false and leaves the single "cert" entry
        // untouched.
        assertFalse(Utils.importEntryFromKeystore(source, destination, node, false, Utils.PasteMode.SKIP_ALL, alias));
        assertEquals(1, destination.size());

        // RENAME stores the pasted certificate under a new alias and keeps the present one under
        // "cert", so the store now holds 2 entries.
        assertTrue(Utils.importEntryFromKeystore(source, destination, node, false, Utils.PasteMode.RENAME, alias));
        assertNotEquals("cert", alias[0]);
        assertEquals(pasted, destination.getCertificate(alias[0]));
        assertEquals(present, destination.getCertificate("cert"));

        // OVERWRITE replaces "cert" with the pasted certificate; the size stays 2 because the
        // renamed copy from the previous step remains.
        assertTrue(Utils.importEntryFromKeystore(source, destination, node, false, Utils.PasteMode.OVERWRITE, alias));
        assertEquals("cert", alias[0]);
        assertEquals(pasted, destination.getCertificate("cert"));
        assertEquals(2, destination.size());
    }

    @Test
    public void namesAreParsedAndFormatted() throws Exception {
        // The input mixes ';' and ',' as separators, an escaped comma and a quoted value holding a
        // comma; repeated OU values are kept in order.
        Map<String, List<String>> typed = DistinguishedNames.parseComponentsLenient("CN=Doe\\, John; OU=Unit, OU=\"Dept, East\", C=RO");
        assertEquals(Arrays.asList("Doe, John"), typed.get("CN"));
        assertEquals(Arrays.asList("Unit", "Dept, East"), typed.get("OU"));
        assertEquals(Arrays.asList("RO"), typed.get("C"));
        // A space before '=' is tolerated and does not become part of the type name.
        assertEquals(Arrays.asList("Doe"), DistinguishedNames.parseComponentsLenient("CN =Doe").get("CN"));

        X509Certificate cert = TestPki.selfSigned(TestPki.keyPair(KeyAlgorithm.Algorithm.RSA), "CN=Jane,OU=A,OU=B,O=Org");
        Map<String, List<String>> subject = DistinguishedNames.subjectComponents(cert);
        assertEquals(Arrays.asList("A", "B"), subject.get("OU"));
        // With true, the first O value comes back prefixed with its type, as "O=Org".
        assertEquals("O=Org", CertificateUtils.getFirstValue(subject, "O", true));
        assertEquals("Jane (Jane)", CertificateUtils.getDisplayName(cert));
    }

    @Test
    public void aKeyIsLockedUntilItsPasswordIsKnownWhereEntriesHavePasswords() throws Exception {
        KeyPair keyPair = TestPki.keyPair(KeyAlgorithm.Algorithm.RSA);
        Certificate[] chain = {TestPki.selfSigned(keyPair, "CN=Locked")};
        KeyStore jks = store(KeyStoreType.JKS);
        // The JKS entry gets its own password "entry", which differs from the store password, so
        // the key stays unreadable until that password is known.
        jks.setKeyEntry("pair", keyPair.getPrivate(), "entry".toCharArray(), chain);
        assertTrue(Utils.isKeyLocked(jks, "pair"));
        // While the entry is locked, getKey returns null instead of the key.
        assertNull(Utils.getKey(jks, "pair", false));

        // Registering the password for this store and alias is enough to unlock the entry; the
        // store itself is not changed.
        KeyStorePasswordManager.addPassword(jks, "pair", "entry");
        assertFalse(Utils.isKeyLocked(jks, "pair"));
        assertEquals(keyPair.getPrivate(), Utils.getKey(jks, "pair", false));

        // a PKCS#12 store keeps no entry passwords: its keys are never locked
        KeyStore pkcs12 = store(KeyStoreType.PKCS12);
        pkcs12.setKeyEntry("pair", keyPair.getPrivate(), "store".toCharArray(), chain);
        assertFalse(Utils.isKeyLocked(pkcs12, "pair"));
    }
}
