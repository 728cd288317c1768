package ro.soldetix.cm.keystore;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * A single edit of a keystore. Edits of a Windows store cannot be undone or redone, as in
 * CustomCompoundEdit.
 */
public class CustomAbstractUndoableEdit extends AbstractUndoableEdit {

    protected KeyStoreDataObject dataObject;

    public CustomAbstractUndoableEdit(KeyStoreDataObject dataObject) {
        this.dataObject = dataObject;
    }

    @Override
    public boolean canUndo() {
        // For other stores the base rules apply: undo only after the edit is done and while it is
        // alive.
        return !(dataObject instanceof WinKeyStoreDataObject) && super.canUndo();
    }

    @Override
    public boolean canRedo() {
        return !(dataObject instanceof WinKeyStoreDataObject) && super.canRedo();
    }
}
