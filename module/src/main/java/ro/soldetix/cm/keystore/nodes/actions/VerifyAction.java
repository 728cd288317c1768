/*
 * Presents a popup-menu action as a submenu: getPopupPresenter builds a JMenu holding one item per
 * sub-action, while invoking the action itself does nothing.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.openide.util.actions.Presenter;

import ro.soldetix.guiutil.GUIUtil;

public class VerifyAction extends AbstractAction implements Presenter.Popup {

    private Action[] subActions;

    public VerifyAction(Action[] subActions) {
        GUIUtil.initAction(this);
        this.subActions = subActions;
    }
    
    public void actionPerformed(ActionEvent evt) {
    }

    /**
     * Builds a fresh JMenu on every call, with items in the order of the constructor's array.
     */
    public JMenuItem getPopupPresenter() {
        JMenu popupItem = new JMenu(this);
        for (Action subAction : subActions) {
            popupItem.add(new JMenuItem(subAction));
        }

        return popupItem;
    }

}
