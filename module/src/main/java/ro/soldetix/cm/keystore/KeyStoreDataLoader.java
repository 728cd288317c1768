package ro.soldetix.cm.keystore;

import java.io.IOException;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataObject;

/**
 * This class is the File Loader associated with KeyStore files.
 */
public class KeyStoreDataLoader extends DataLoader {
    
    /** The shared instance of this class */
    private static KeyStoreDataLoader sharedInstance;
    
    
    /**
     * Constructs an instance of this class using the specified representation class name.
     */
    private KeyStoreDataLoader() {
        // The representation class is named by string. It must stay equal to KeyStoreDataObject's
        // fully qualified name, or renaming that class breaks the loader.
        super("ro.soldetix.cm.keystore.KeyStoreDataObject");
    }

    
    /**
     * Returns the shared instance of the data loader
     * 
     * @return the shared instance of the data loader
     */
    public static KeyStoreDataLoader instance() {
        // Created lazily on the first call; later calls return the same instance.
        if (sharedInstance == null)
            sharedInstance = new KeyStoreDataLoader();
        return sharedInstance;
    }
    

    @Override
    protected DataObject handleFindDataObject(FileObject fileObject, RecognizedFiles recognized) throws IOException {
        // Any file offered to this loader is claimed. No extension or content check is made here.
        return new KeyStoreDataObject(fileObject, this);
    }
}
