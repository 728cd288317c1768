/*
 * STAND-IN for the Windows certificate store provider (SunMSCAPI), which the JDK has only on
 * Windows. It offers the KeyStore types Windows-MY and Windows-ROOT, each backed by a PKCS#12 file
 * named by a security property (see WindowsStoreKeyStore). It is registered the way the JDK
 * registers providers, with a security.provider.N line in a java.security properties file and this
 * jar on the system class path; the program's own code does not register it.
 */
package standin.mscapi;

import java.security.Provider;

public final class WindowsStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public WindowsStoreProvider() {
        super("SunMSCAPI", "17", "Stand-in for the Windows certificate stores, backed by keystore files");
        // Only two KeyStore types are registered here; the real SunMSCAPI also provides Signature,
        // Cipher and SecureRandom services.
        put("KeyStore.Windows-MY", WindowsStoreKeyStore.My.class.getName());
        put("KeyStore.Windows-ROOT", WindowsStoreKeyStore.Root.class.getName());
    }
}
