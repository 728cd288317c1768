/*
 * Thin wrapper over ChangeSupport: changed() fires a ChangeEvent to every registered listener,
 * such as the child factories that refresh their node lists.
 */
package ro.soldetix.cm.keystore.nodes;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

public class PropertiesNotifier {
    private ChangeSupport changeSupport = new ChangeSupport(PropertiesNotifier.class);

    public void addChangeListener(ChangeListener l) {
        changeSupport.addChangeListener(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changeSupport.removeChangeListener(l);
    }

    public void changed() {
        changeSupport.fireChange();
    }
}
