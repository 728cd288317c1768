package ro.soldetix.guiutil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.ActionID;
import org.openide.awt.ActionReference;
import org.openide.awt.ActionRegistration;
import org.openide.util.NbBundle;

/**
 * Help menu item that shows the Java, system and security details in a dialog.
 */
@ActionID(category = "Help", id = "ro.soldetix.guiutil.AdvancedDetailsAction")
@ActionRegistration(displayName = "#AdvancedDetailsAction.name")
@ActionReference(path = "Menu/Help", position = 1400)
public final class AdvancedDetailsAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent event) {
        // A new panel is built for every invocation, so the system and cryptography details are
        // read again each time the item is chosen.
        AdvancedDetailsPanel panel = new AdvancedDetailsPanel();
        String closeOption = NbBundle.getMessage(AdvancedDetailsAction.class, "AdvancedDetailsAction.closeOption");
        // No help context is given, so the dialog takes the one the panel sets on itself.
        DialogDescriptor descriptor = new DialogDescriptor(panel, panel.getDialogTitle(), true, new Object[]{closeOption},
                closeOption, DialogDescriptor.DEFAULT_ALIGN, null, null);
        // The dialog is modal and its only option, the close text, is also the default option.
        DialogDisplayer.getDefault().notify(descriptor);
    }
}
