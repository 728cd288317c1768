package ro.soldetix.cm.keystore;

import javax.swing.undo.CompoundEdit;

/**
 * A customized implementation of {@link CompoundEdit} which disables the
 * undo functionality for WindowsKeyStore instances.
 * 
 */
public class CustomCompoundEdit extends CompoundEdit {
	
	/** The data object which is traced by this CompoundEdit */
	protected KeyStoreDataObject dataObject;

	
	/**
	 * Creates an instance of the class.
	 * @param keyStoreDataObject data object which will be traced by this class
	 */
	public CustomCompoundEdit(KeyStoreDataObject keyStoreDataObject) {
		dataObject = keyStoreDataObject;
	}


	@ Override
	public boolean canUndo() {
		// Edits on a WinKeyStoreDataObject (or a subclass) are never undoable, whatever was
		// recorded.
		if (dataObject instanceof WinKeyStoreDataObject)
			return false;
		// CompoundEdit allows undo only after end() has been called.
		return super.canUndo();
	}
	
	
	@Override
	public boolean canRedo() {
		// Redo is blocked for the same stores as undo.
		if (dataObject instanceof WinKeyStoreDataObject)
			return false;
		return super.canRedo();
	}
}
