/*
 * STAND-IN for the Windows certificate stores of the SunMSCAPI provider. Like the real stores,
 * load(null, null) reads the current contents, entry passwords are ignored, and every change is
 * written at once (store() does nothing). The contents live in a PKCS#12 file named by the
 * security property "standin.mscapi.Windows-MY" or "standin.mscapi.Windows-ROOT"; its password is
 * the security property "standin.mscapi.password" (default "changeit"). A missing file is an empty
 * store, created on the first change.
 */
package standin.mscapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public abstract class WindowsStoreKeyStore extends KeyStoreSpi {

    /** The current user's personal store. */
    public static final class My extends WindowsStoreKeyStore {
        public My() {
            super("Windows-MY");
        }
    }

    /** The trusted root certification authorities. */
    public static final class Root extends WindowsStoreKeyStore {
        public Root() {
            super("Windows-ROOT");
        }
    }

    private final String storeName;
    private KeyStore contents;

    WindowsStoreKeyStore(String storeName) {
        this.storeName = storeName;
    }

    private File getFile() throws IOException {
        String path = Security.getProperty("standin.mscapi." + storeName);
        if (path == null || path.trim().isEmpty()) {
            throw new IOException("No file set for the " + storeName + " store: security property standin.mscapi." + storeName);
        }
        return new File(path.trim());
    }

    private char[] getPassword() {
        String password = Security.getProperty("standin.mscapi.password");
        return (password != null ? password : "changeit").toCharArray();
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
        // A stream that is not null is always refused here. SunMSCAPI, by default, runs in
        // compatibility mode and ignores such a stream. It refuses one only when the system
        // property sun.security.mscapi.keyStoreCompatibilityMode is "false".
        if (stream != null) {
            throw new IOException("Keystore input stream must be null");
        }
        File file = getFile();
        try {
            contents = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            throw new IOException(e);
        }
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                contents.load(in, getPassword());
            }
        } else {
            contents.load(null, null);
        }
    }

    /** Writes the contents to the file, as the real store keeps every change at once. */
    private void save() throws KeyStoreException {
        try (OutputStream out = new FileOutputStream(getFile())) {
            contents.store(out, getPassword());
        } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new KeyStoreException(e.getMessage(), e);
        }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) throws IOException {
        // As in engineLoad, a non-null stream is always refused here. SunMSCAPI in its default
        // compatibility mode accepts such an output stream and ignores it.
        if (stream != null) {
            throw new IOException("Keystore output stream must be null");
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            return contents.getKey(alias, getPassword());
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        try {
            return contents.getCertificateChain(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            return contents.getCertificate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        try {
            return contents.getCreationDate(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        contents.setKeyEntry(alias, key, getPassword(), chain);
        save();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("Protected key entries are not supported");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        contents.setCertificateEntry(alias, cert);
        save();
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        contents.deleteEntry(alias);
        save();
    }

    @Override
    public Enumeration<String> engineAliases() {
        try {
            return contents.aliases();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        try {
            return contents.containsAlias(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int engineSize() {
        try {
            return contents.size();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        try {
            return contents.isKeyEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        try {
            return contents.isCertificateEntry(alias);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return contents.getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }
}
