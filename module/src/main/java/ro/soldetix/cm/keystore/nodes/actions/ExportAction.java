package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.openide.util.NbBundle;
import org.openide.util.actions.Presenter;

/**
 * The <code>ExportAction</code> class is the action responsible for exporting the selected certificates in formats
 * according to the available subactions of the export action.
 */
public class ExportAction extends AbstractAction implements Presenter.Popup {
    /**
     * Each subaction becomes one item of the popup submenu, in array order.
     */
    private Action[] subActions;
    /**
     * Creates a new <code>ExportAction</code> object
     * @param subActions the available subactions for this action
     */
    public ExportAction(Action[] subActions) {
        this.subActions = subActions;
    }
    /**
     * Empty implementation of <code>actionPerformed</code> for this action
     * @param e an <code>ActionEvent</code> that triggered this action.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    }
    /**
     * Gets the popup presenter for this action
     * @return an <code>JMenuItem</code> object representing the popup menu
     */
    public JMenuItem getPopupPresenter() {
        // The popup shows a submenu instead of a plain item; choosing this action itself does
        // nothing.
        JMenu menu = new JMenu(NbBundle.getMessage(ExportAction.class, "ExportAction.name")); //NOI18N
        for (Action action : subActions) {
            menu.add(new JMenuItem(action));
        }
        return menu;
    }
}
