package ro.soldetix.cm.keystore.nodes.actions;

import java.awt.event.ActionEvent;

import javax.crypto.SecretKey;
import javax.swing.AbstractAction;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

import ro.soldetix.certs.SerialNumberFormatter;
import ro.soldetix.cm.keystore.nodes.SecretKeyNode;
import ro.soldetix.cm.keystore.nodes.SecretKeyNodeKey;
import ro.soldetix.guiutil.GUIUtil;

/**
 * Unlocks the selected secret key and shows its algorithm and value. The secret key node enables
 * it only while the entry is locked.
 */
public class ViewSecretKeyAction extends AbstractAction {

    public ViewSecretKeyAction() {
        GUIUtil.initAction(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Node[] nodes = TopComponent.getRegistry().getActivatedNodes();
        // Acts only on exactly one activated secret key node; any other selection is ignored
        // silently.
        if (nodes.length != 1 || !(nodes[0] instanceof SecretKeyNode)) {
            return;
        }
        SecretKeyNode node = (SecretKeyNode) nodes[0];
        // Asks for the entry password when none is known; the key stays cached in the node key.
        SecretKey secretKey = ((SecretKeyNodeKey) node.getEntryKey()).getSecretKey(true);
        // Null means no key was obtained, so nothing is shown.
        if (secretKey == null) {
            return;
        }
        // The entry may have just been unlocked by the password prompt, so the icon is redrawn
        // before the dialog opens.
        node.refreshNodeIcon();

        // The key value is shown as hex of its encoded bytes.
        NotifyDescriptor.Message message = new NotifyDescriptor.Message(NbBundle.getMessage(ViewSecretKeyAction.class,
                "ViewSecretKeyAction.keyDetails", secretKey.getAlgorithm(), SerialNumberFormatter.toHexString(secretKey.getEncoded())),
                NotifyDescriptor.INFORMATION_MESSAGE);
        message.setTitle(NbBundle.getMessage(ViewSecretKeyAction.class, "ViewSecretKeyAction.title", node.getEntryKey().getAlias()));
        DialogDisplayer.getDefault().notify(message);
    }
}
