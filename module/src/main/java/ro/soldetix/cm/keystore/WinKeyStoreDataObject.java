/*
 * Represents a Windows keystore as a keystore data object that is never written to disk: the
 * constructor sets an empty password and turns off saving, and save does nothing. The keystore
 * type is set either directly or from a provider name. That type picks the localized title that
 * getNameExt returns and getDisplayName reuses. writeProperties records the type only when the
 * module's persistence preference allows it.
 */
package ro.soldetix.cm.keystore;

import java.io.IOException;
import java.util.Properties;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataObjectExistsException;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

import ro.soldetix.keystore.util.KeyStoreProvider;
import ro.soldetix.cm.options.CertificatesOptionsPanel;
import ro.soldetix.cm.options.KeyStorePersistenceLevels;

/**
 * A DataObject for Windows Keystores
 */
public class WinKeyStoreDataObject extends KeyStoreDataObject implements DisplayNameProvider {

    /**
     * The keystore type
     */
    private KeyStoreProvider keyStoreType;

    public WinKeyStoreDataObject(FileObject fileObject, 
            DataLoader loader) throws DataObjectExistsException {
        super(fileObject, loader);

        // Starts with an empty password and saving switched off, while keyStoreType stays null
        // until one of the setKeyStoreType methods is called.
        super.setPassword("");
        super.setSaveCapabilityEnabled(false);
    }
    
    @Override
    public Enum getKeyStoreType() {
        return keyStoreType;
    }

    @Override
    public String getDisplayName() {
        return getNameExt();
    }
    
    public void setKeyStoreType(KeyStoreProvider winKeyStoreType) {
        this.keyStoreType = winKeyStoreType;
    }

    @Override
    public void setKeyStoreType(String winKeyStoreTypeString) {
        KeyStoreProvider ksType = KeyStoreProvider.fromName(winKeyStoreTypeString);
        // When fromName returns null for an unknown name, the current type is kept rather than
        // cleared.
        if (ksType != null) {
            setKeyStoreType(ksType);
        }
    }

    @Override
    public String getNameExt() {
        String keyStoreTitle = null;
        // keyStoreType must be set before this is called, because switching on a null enum throws
        // NullPointerException. Any provider other than the two Windows stores gets the
        // unknown-keystore title.
        switch (keyStoreType) {
            case WINDOWS_MY: {
                keyStoreTitle = NbBundle.getMessage(WinKeyStoreDataObject.class, 
                        "WinKeyStoreDataObject.keyStoreTitle.winUserKeyStore");
                break;
            }
            case WINDOWS_ROOT: {
                keyStoreTitle = NbBundle.getMessage(WinKeyStoreDataObject.class, 
                        "WinKeyStoreDataObject.keyStoreTitle.winRootKeyStore");
                break;
            }
            default: {
                keyStoreTitle = NbBundle.getMessage(WinKeyStoreDataObject.class, 
                        "WinKeyStoreDataObject.keyStoreTitle.unknownKeyStore");                
            }
        }
        
        return keyStoreTitle;
    }

    /**
     * Save to disk is not implemented
     * @throws IOException
     */
    @Override
    public void save() throws IOException {
        //not implemented
    }

    @Override
    public void writeProperties(Properties p) {
        // Reads the persistence level as an int preference stored for the options panel's module,
        // falls back to the panel's default value, and maps the int to a level constant.
        KeyStorePersistenceLevels keyStorePersistenceLevel = KeyStorePersistenceLevels
                .getLevelForIntValue(NbPreferences.forModule(CertificatesOptionsPanel.class).getInt(
                CertificatesOptionsPanel.PreferenceKey.KEY_STORE_PERSISTENCE_LEVEL.toString(), 
                CertificatesOptionsPanel.KEY_STORE_PERSISTENCE_LEVEL_DEFAULT_VALUE));

            // Only full and name-only persistence store the type under the winKeystore key; any
            // other level leaves p unchanged.
            if (keyStorePersistenceLevel == KeyStorePersistenceLevels.FULL_PERSISTENCE || 
                    keyStorePersistenceLevel == KeyStorePersistenceLevels.NAME_ONLY_PERSISTENCE) {
                p.setProperty("winKeystore", keyStoreType.toString());
            }
    }

}
