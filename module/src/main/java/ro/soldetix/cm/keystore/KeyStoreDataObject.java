package ro.soldetix.cm.keystore;

import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.awt.UndoRedo;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataLoader;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

import ro.soldetix.keystore.error.KeyStoreExportException;
import ro.soldetix.keystore.error.KeyStoreOperationException;
import ro.soldetix.keystore.util.KeyStoreType;
import ro.soldetix.keystore.util.KeyStoreUtils;
import ro.soldetix.cm.options.CertificatesOptionsPanel;
import ro.soldetix.cm.options.KeyStorePersistenceLevels;
import ro.soldetix.guiutil.GUIUtil;
import ro.soldetix.lm.common.util.StringMasker;

/**
 * Instances of this class represent the model of each opened certificate store file.
 * 
 */
public class KeyStoreDataObject extends DataObject implements DisplayNameProvider {
	
	/** Logger */
	private static final Logger logger = Logger.getLogger(KeyStoreDataObject.class.getName());
	
	/** Contents can be dynamically modified to set/unset the visibility of related top-level actions to the user */
	private InstanceContent instanceContent;
	
	/** The lookup object modified by this class */
	private Lookup lookup;
	
	/** The file on disk corresponding to this object */
	private FileObject fileObject;
	
	/** The keyStore object associated with this entity */
	private KeyStore keyStore;
	
	/** The secret key used to access the items of this KeyStore */
	private String password;
	
	/** The type of the KeyStore entity */
	private KeyStoreType keyStoreType;

	/** True if the save functionality should be enabled for this KeyStore */
	private boolean saveCapabilityEnabled;
	
	/** Stores the initial password */
	private String originalPassword;
	
	
	/**
	 * Constructs an instance of the class based on the specified file object and loader.
	 * 
	 * @param fileObject file used for the creation of this object
	 * @param loader data loader in charge with the management of this object
	 * @throws DataObjectExistsException if a data object for the specified file already exists
	 */
	public KeyStoreDataObject(FileObject fileObject, DataLoader loader) throws DataObjectExistsException {
		// The superclass registers this object for the file. A second object for the same file
		// fails with DataObjectExistsException.
		super(fileObject, loader);
		this.fileObject = fileObject;

		// Creates the InstanceContent object.
		instanceContent = new InstanceContent();
		// The lookup is backed by instanceContent. Adding or removing the save cookie and UndoRedo
		// there enables or disables the matching actions.
		lookup = new AbstractLookup(instanceContent);
		
		// Putting this object in its own lookup lets lookups for DataObject or DisplayNameProvider
		// find it.
		instanceContent.add(this);
		
		saveCapabilityEnabled = true;
		// Stays null until the first setPassword call records the initial password.
		originalPassword = null;
	}

	
	/**
	 * Returns the lookup object associated to this data object.
	 * 
	 * @return this object's lookup object
	 */
	@Override
	public Lookup getLookup() {
		return lookup;
	}

	
	/**
	 * This class overrides the getCookie() method.
	 * 
	 * @param clazz cookie type
	 */
	@Override
	public <T extends Node.Cookie> T getCookie(Class<T> clazz) {
		// The dynamic lookup is consulted first, so SaveCookieImpl is found here. The default
		// cookie set is only a fallback.
		Node.Cookie cookie = (Node.Cookie)lookup.lookup(clazz);
		if (cookie != null) {
			@SuppressWarnings("unchecked")
			T cast = (T)cookie;	
			return cast;
		}
		return super.getCookie(clazz);
	}
	
	
	/**
	 * Returns the delegate node associated to this data object.
	 */
	@Override
	protected Node createNodeDelegate() {
		// A leaf node that shares this lookup, so node actions see the same save cookie and
		// UndoRedo.
		return new DataNode(this, Children.LEAF, getLookup());
	}

	
	/**
	 * Returns the keyStore object.
	 * 
	 * @return the KeyStore object associated to this entity
	 */
	public KeyStore getKeyStore() {
		return keyStore;
	}

	
	/**
	 * Returns the type of the keyStore.
	 * 
	 * @return the type of the keyStore entity
	 */
	public Enum getKeyStoreType() {
		// Null until one of the setKeyStoreType methods succeeds.
		return keyStoreType;
	}

	
	/**
	 * Returns the password to access this keystore.
	 * 
	 * @return the password to this keyStore
	 */
	public String getPassword() {
		return password;
	}

	
	/**
	 * Sets the keyStore object contained in this data object.
	 * 
	 * @param keyStore the keyStore corresponding to this object
	 */
	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	
	/**
	 * Sets the type of the keystore.
	 * 
	 * @param keyStoreType the keyStoreType
	 */
	public void setKeyStoreType(KeyStoreType keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	
	/**
	 * Sets the type of the keyStore. The type is set based on the keyStoreTypeString argument.
	 * 
	 * @param keyStoreTypeString the type of the keyStore
	 */
	public void setKeyStoreType(String keyStoreTypeString) {
		// When fromString yields null, the current type is left unchanged.
		KeyStoreType type = KeyStoreType.fromName(keyStoreTypeString);
		if (type != null)
			setKeyStoreType(type);
	}
	

	/**
	 * Sets the secret key needed to access and modify items in the keyStore.
	 * 
	 * @param password the secret key
	 */
	public void setPassword(String password) {
		this.password = password;
		// Only a call made while originalPassword is null records it. If that first call passes
		// null, a later call records again. Later changes reach originalPassword only through
		// save().
		if (originalPassword == null)
			originalPassword = password;
	}

	
	/**
	 * Returns the file name.
	 * @return the file name
	 */
	public String getNameExt(){
		// The name with its extension, e.g. "store.jks" for a file named store.jks.
		return fileObject.getNameExt();
	}

	
	/**
	 * Not allowed for this data object.
	 * 
	 * @return false
	 */
	@Override
	public boolean isDeleteAllowed() {
		return false;
	}

	
	/**
	 * Not allowed for this data object.
	 * 
	 * @return false
	 */
	@Override
	public boolean isCopyAllowed() {
		return false;
	}

	
	/**
	 * Not allowed for this data object.
	 * 
	 * @return false
	 */
	@Override
	public boolean isMoveAllowed() {
		return false;
	}

	
	/**
	 * Not allowed for this data object.
	 * 
	 * @return false
	 */
	@Override
	public boolean isRenameAllowed() {
		return false;
	}

	
	/**
	 * Not supported yet.
	 * 
	 * @throws UnsupportedOperationException exception thrown instead of returning the associated help context
	 */
	@Override
	public HelpCtx getHelpCtx() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Not supported yet.
	 * 
	 * @throws UnsupportedOperationException exception thrown instead of performing a copy
	 */
	@Override
	protected DataObject handleCopy(DataFolder f) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}


	
	/**
	 * Not supported yet.
	 * 
	 * @throws UnsupportedOperationException exception thrown instead of performing a delete
	 */
	@Override
	protected void handleDelete() throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	
	
	/**
	 * Not supported yet.
	 * 
	 * @throws UnsupportedOperationException exception thrown instead of performing a rename
	 */
	@Override
	protected FileObject handleRename(String name) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	
	/**
	 * Not supported yet.
	 * 
	 * @throws UnsupportedOperationException exception thrown instead of performing a move
	 */
	@Override
	protected FileObject handleMove(DataFolder df) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	
	/**
	 * Not supported yet.
	 * 
	 * @throws UnsupportedOperationException exception thrown instead of performing a creation from a template
	 */
	@Override
	protected DataObject handleCreateFromTemplate(DataFolder df, String name) throws IOException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	
	/**
	 * It adds a new UndoRedo object to the InstanceContent object.
	 * 
	 * @param undoRedo the undo operation object
	 */
	public void addUndoRedo(UndoRedo undoRedo) {
		// No duplicate check. Each add should be paired with one removeUndoRedo, which removes a
		// single instance.
		instanceContent.add(undoRedo);
	}

	
	/**
	 * It removes to the InstanceContent object the UndoRedo object.
	 */
	public void removeUndoRedo() {
		// Removes only the first UndoRedo the lookup returns; does nothing when none is present.
		UndoRedo undo = getLookup().lookup(UndoRedo.class);				
		if (undo != null) 
			instanceContent.remove(undo);		
	}

	
	/**
	 * Closes this data object. The removeUndoRed() method is invoked for the UndoRedo object associated
	 * to this entity. The state of this object is disposed. 
	 */
	public void close() {
		// dispose() runs first, then the UndoRedo and this object are taken out of the lookup, so
		// later lookups no longer find it.
		dispose();
		removeUndoRedo();
		instanceContent.remove(this);
	}
	
	
	/**
	 * Implementation of the SaveCookie interface.
	 * 
	 */
	private class SaveCookieImpl implements SaveCookie {
		
		/**
		 * Saves this data object.
		 */
		public void save() throws IOException {
			KeyStoreDataObject.this.save();
		}
	
		public String toString() {
			// The cookie's string form is the node's display name.
			return getNodeDelegate().getDisplayName();
		}
	}
	
	
	/**
	 * Adds to the InstanceContent object the save cookie and enables the save capability.
	 */
	public void addSaveCookie() {
		// At most one SaveCookieImpl is added, but the object is marked modified on every call.
		SaveCookie saveCookie = getLookup().lookup(SaveCookie.class);
		if (saveCookie == null) 
			instanceContent.add(new SaveCookieImpl());
		setModified(true);
	}

	
	/**
	 * Removes from the InstanceContent object the save cookie and disables the save capability.
	 */
	public void removeSaveCookie() {
		// Removing the cookie and clearing the modified flag happen together; save() relies on
		// this after writing.
		SaveCookie saveCookie = getLookup().lookup(SaveCookie.class);
		if (saveCookie != null)
			instanceContent.remove(saveCookie);
		setModified(false);
	}

	
	/**
	 * Writes the keyStore object to the corresponding file on disk.
	 * 
	 * @throws IOException the file cannot be written
	 */
	private void writeKeyStoreToFile() throws IOException{
		FileLock lock = null;
		OutputStream os = null;
		try {
			// The check runs before the file is locked or opened, so a failing check leaves the
			// file untouched. keyStore and password must be set before saving.
			KeyStoreUtils.verifyPassword(keyStore, password);
			lock = fileObject.lock();
			os = fileObject.getOutputStream(lock);
			keyStore.store(os, password.toCharArray());
		}
		catch (KeyStoreExportException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			// The key size dialog is shown only when isIllegalKeySize recognizes the exception;
			// in every case the exception is rethrown as an IOException.
			if (KeyStoreUtils.isKeySizeError(e))
				GUIUtil.displayKeystoreIllegalKeySizeError(NbBundle.getMessage(KeyStoreDataObject.class, "KeyStoreDataObject.illegalKeySize", GUIUtil.getKeystoreIllegalKeySizeMessage())); //NOI18N
			throw new IOException(e);
		}
		catch (KeyStoreOperationException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			// Security exceptions are wrapped as IOException to match the SaveCookie.save
			// signature.
			throw new IOException(e);
		}
		catch (IOException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw e;
		}
		catch (NoSuchAlgorithmException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new IOException(e);
		}
		catch (CertificateException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new IOException(e);
		}
		catch (KeyStoreException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			throw new IOException(e);
		}
		finally {
			// The stream is closed before the lock is released. A close failure is only logged and
			// does not stop the release.
			if (os != null) {
				try {
					os.close();
				}
				catch (IOException e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}
			if (lock != null)
				lock.releaseLock();
		}
	}
	
	
	/**
	 * Updates the password associated to this KeyStore
	 */
	private void updateOriginalPassword() {
		// originalPassword follows the password last passed to save(). writeProperties persists
		// that value, not the current one.
		if (password != null && !password.equals(originalPassword))
			originalPassword = password;
	}
	
	
	/**
	 * Saves the keyStore to the file and removes the save cookie.
	 * 
	 * @throws IOException the file cannot be written
	 */
	public void save() throws IOException {
		updateOriginalPassword();
		// An exception here skips removeSaveCookie, so the object stays modified and the cookie
		// stays available.
		writeKeyStoreToFile();
		removeSaveCookie();
	}

	
	/**
	 * @return <b>true</b> if the save capability is enabled for this KeyStore; otherwise, <b>false</b> is returned
	 */
	public boolean isSaveCapabilityEnabled() {
		return saveCapabilityEnabled;
	}
	
	
	/**
	 * Setter method for the <b>saveCapabilityEnabled</b> property
	 * 
	 * @param value new value for the <b>saveCapabilityEnabled</b> property
	 */
	protected void setSaveCapabilityEnabled(boolean value) {
		saveCapabilityEnabled = value;
	}
	
	
	/**
	 * Writes the path to the KeyStore file object to the given <b>Properties</b> object
	 * 
	 * @param properties Object of type <b>Properties</b> where the path to the KeyStore file object should be written
	 */
	public void writeProperties(Properties properties) {
		StringMasker mascher = null;
		// The persistence level is read from the options on every call. FULL writes the path and
		// saved password, NAME_ONLY writes just the path, and any other level writes nothing.
		Object persistenceLevelValue = NbPreferences.forModule(CertificatesOptionsPanel.class).getInt(CertificatesOptionsPanel.PreferenceKey.KEY_STORE_PERSISTENCE_LEVEL.toString(), CertificatesOptionsPanel.KEY_STORE_PERSISTENCE_LEVEL_DEFAULT_VALUE);
		Object maximumPersistenceLevelValue = KeyStorePersistenceLevels.getLevelForIntValue(((Integer)persistenceLevelValue).intValue());
		if (maximumPersistenceLevelValue == KeyStorePersistenceLevels.FULL_PERSISTENCE) {
			mascher = new StringMasker();
			// FileUtil.toFile returns null for files not on local disk, so this needs a
			// disk-backed file.
			properties.setProperty("file", mascher.mask(FileUtil.toFile(fileObject).getAbsolutePath()));
			if (originalPassword != null)
				properties.setProperty("password", mascher.mask(originalPassword));
		}
		else if (maximumPersistenceLevelValue == KeyStorePersistenceLevels.NAME_ONLY_PERSISTENCE) {
			mascher = new StringMasker();
			properties.setProperty("file", mascher.mask(FileUtil.toFile(fileObject).getAbsolutePath()));
		}
	}
	
	
	/**
	 * @return the file object that contains the current KeyStore
	 */
	public FileObject getFileObject() {
		return fileObject;
	}
	
	
	public String getDisplayName() {
		// The file path doubles as the display name that Installer puts in the main window title.
		return getPrimaryFile().getPath();
	}
}
