package ro.soldetix.commons.license;

import java.awt.Dialog;
import java.util.ArrayList;
import java.util.List;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Tests: records what the code notifies instead of showing it (headless); shows no dialog.
 */
public class RecordingDialogDisplayer extends DialogDisplayer {

    /** The message of each notified descriptor, in order. */
    public final List<Object> messages = new ArrayList<Object>();

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        messages.add(descriptor.getMessage());
        return NotifyDescriptor.CLOSED_OPTION;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new AssertionError("no dialog may be shown in tests: " + descriptor.getTitle());
    }
}
