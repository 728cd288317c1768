/*
 * A popup menu entry shown as a submenu with one item per action given at construction;
 * GUIUtil.initAction prepares this action before the sub-actions are stored.
 */
package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.openide.util.actions.Presenter;

import ro.soldetix.guiutil.GUIUtil;

public class SignAction extends AbstractAction implements Presenter.Popup {
	private Action[] subActions;

	public SignAction(Action[] subActions) {
		GUIUtil.initAction(this);
		this.subActions = subActions;
	}

	/**
	 * Left empty because in a popup this action only opens its submenu, and the sub-actions do the
	 * work.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	public JMenuItem getPopupPresenter() {
		JMenu menu = new JMenu(this);
		for (Action action : subActions) {
			menu.add(new JMenuItem(action));
		}

		return menu;
	}

}
