package ro.soldetix.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Test dialog displayer: shows nothing, records each descriptor and answers with the next queued
 * answer (closed when none is queued). Registered in META-INF/services ahead of the window
 * system's one.
 */
public class RecordingDialogDisplayer extends DialogDisplayer {

    /**
     * Public and static so tests can read it after the code under test has notified. Only reset
     * clears it.
     */
    public static final List<NotifyDescriptor> shown = new ArrayList<NotifyDescriptor>();
    private static final Deque<Function<NotifyDescriptor, Object>> answers = new ArrayDeque<Function<NotifyDescriptor, Object>>();

    /** Forgets what was shown and queues the answers to the next dialogs. */
    @SafeVarargs
    public static synchronized void reset(Function<NotifyDescriptor, Object>... nextAnswers) {
        shown.clear();
        answers.clear();
        for (Function<NotifyDescriptor, Object> answer : nextAnswers) {
            answers.add(answer);
        }
    }

    @Override
    public synchronized Object notify(NotifyDescriptor descriptor) {
        shown.add(descriptor);
        Function<NotifyDescriptor, Object> answer = answers.poll();
        // With no queued answer, the dialog counts as closed.
        Object value = (answer != null) ? answer.apply(descriptor) : NotifyDescriptor.CLOSED_OPTION;
        // The value is also set on the descriptor, because callers may read it from there rather
        // than from the return value.
        descriptor.setValue(value);
        return value;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        // Only notify is recorded. Code that builds its own dialog fails at once instead of
        // opening a window.
        throw new UnsupportedOperationException("tests show no dialogs");
    }

    /** The components of the given type inside a container, in layout order. */
    public static <T extends Component> List<T> find(Object container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The cast throws ClassCastException when the argument is not a Component, for example a
        // String message.
        collect((Component) container, type, found);
        return found;
    }

    private static <T extends Component> void collect(Component component, Class<T> type, List<T> found) {
        // Depth first: a container is listed before its children, so indexes follow component
        // order.
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                collect(child, type, found);
            }
        }
    }
}
