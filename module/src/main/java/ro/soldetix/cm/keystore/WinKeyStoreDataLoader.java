/*
 * Provides one lazily created loader that wraps each file it is given in a new
 * WinKeyStoreDataObject, passing itself as the loader. The superclass is given the data object
 * class by its fully qualified name.
 */
package ro.soldetix.cm.keystore;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataObject;

/**
 * Data Loader for Windows Keystores (one shared instance)
 */
public class WinKeyStoreDataLoader extends DataLoader {
    
    private static WinKeyStoreDataLoader sharedInstance = null;
    
    private WinKeyStoreDataLoader() {
        super("ro.soldetix.cm.keystore.WinKeyStoreDataObject");
    }
    
    public static WinKeyStoreDataLoader instance() {
        // The instance is created on the first call and then reused by every later call.
        if (sharedInstance == null) {
            sharedInstance = new WinKeyStoreDataLoader();
        }
        return sharedInstance;
    }

    protected DataObject handleFindDataObject(FileObject fo, 
            RecognizedFiles artifacts) throws IOException {
        // No extension or content check happens here, so any file offered to this method becomes a
        // Windows keystore object.
        return new WinKeyStoreDataObject(fo, this);
    }

}
