package ro.soldetix.cm.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * The part shared by the controllers of the option panels: the panel is made on first use, loaded
 * on update and stored on apply; the panel reports edits through {@link #changed()}.
 */
abstract class OptionsPanelControllerSupport<P extends JComponent> extends OptionsPanelController {

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * The panel is created lazily on first use and then reused for every update, apply and
     * validity check.
     */
    private P panel;
    private boolean changed;

    protected abstract P createPanel();

    protected abstract void load(P panel);

    protected abstract void store(P panel);

    protected abstract boolean valid(P panel);

    P getPanel() {
        if (panel == null) {
            // createPanel() runs at most once per controller.
            panel = createPanel();
        }
        return panel;
    }

    @Override
    public void update() {
        load(getPanel());
        // The flag is reset after loading because the panel's setters fire its listeners, and
        // those call changed().
        changed = false;
    }

    @Override
    public void applyChanges() {
        store(getPanel());
        // After a store, the shown values equal the saved ones again, so nothing counts as edited.
        changed = false;
    }

    @Override
    public void cancel() {
        // the edits stay in the panel only, so there is nothing to undo
    }

    @Override
    public boolean isValid() {
        return valid(getPanel());
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public HelpCtx getHelpCtx() {
        // No help context is offered for these pages.
        return null;
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return getPanel();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * Called by the panel when the user edits a value.
     */
    void changed() {
        // PROP_CHANGED fires only on the first edit after a load or apply. Later edits leave the
        // flag as it is.
        if (!changed) {
            changed = true;
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
        // Validity is rechecked on every edit, because any keystroke can make a field valid or
        // invalid.
        pcs.firePropertyChange(OptionsPanelController.PROP_VALID, null, null);
    }
}
