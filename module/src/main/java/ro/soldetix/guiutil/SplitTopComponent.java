package ro.soldetix.guiutil;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

import org.openide.windows.TopComponent;

/**
 * Editor window split in two: the main panel above and, once one is opened, a detail panel below
 * (e.g. a certificate of the chain shown above).
 */
public abstract class SplitTopComponent extends TopComponent {

    private final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private final SplitChildPanel topPanel;
    private JComponent bottomPanel;

    /**
     * Shows the panel above; the window takes its name and tool tip.
     */
    protected SplitTopComponent(SplitChildPanel topPanel) {
        setLayout(new BorderLayout());
        // Extra height is shared equally between the upper and lower parts.
        splitPane.setResizeWeight(0.5);
        // The lower part stays empty until setBottomPanel is called.
        splitPane.setBottomComponent(null);
        add(splitPane, BorderLayout.CENTER);
        this.topPanel = topPanel;
        // The panel is linked to the window before it is shown, so its actions already find the
        // window.
        topPanel.setSplitTopComponent(this);
        splitPane.setTopComponent(topPanel);
        setDisplayName(topPanel.getDisplayName());
        setToolTipText(topPanel.getToolTipText());
    }

    public SplitChildPanel getTopPanel() {
        return topPanel;
    }

    /**
     * Shows the panel below, in place of the one shown there before, which is closed.
     */
    public void setBottomPanel(JComponent panel) {
        // The previous lower panel is closed before it is replaced.
        if (bottomPanel instanceof SplitChildPanel) {
            ((SplitChildPanel) bottomPanel).close();
        }
        if (panel instanceof SplitChildPanel) {
            ((SplitChildPanel) panel).setSplitTopComponent(this);
        }
        bottomPanel = panel;
        splitPane.setBottomComponent(panel);
        // Swing ignores a proportional divider location while the pane is not yet displayed.
        splitPane.setDividerLocation(0.5);
        revalidate();
        repaint();
    }

    /**
     * These windows are not restored when the application starts again.
     */
    @Override
    public int getPersistenceType() {
        return PERSISTENCE_NEVER;
    }

    @Override
    protected void componentActivated() {
        super.componentActivated();
        if (topPanel != null) {
            topPanel.componentActivated();
        }
        if (bottomPanel instanceof SplitChildPanel) {
            ((SplitChildPanel) bottomPanel).componentActivated();
        }
    }

    @Override
    protected void componentDeactivated() {
        super.componentDeactivated();
        if (topPanel != null) {
            topPanel.componentDeactivated();
        }
        if (bottomPanel instanceof SplitChildPanel) {
            ((SplitChildPanel) bottomPanel).componentDeactivated();
        }
    }

    @Override
    protected void componentClosed() {
        super.componentClosed();
        if (topPanel != null) {
            // When the window closes, both panels receive close().
            topPanel.close();
        }
        if (bottomPanel instanceof SplitChildPanel) {
            ((SplitChildPanel) bottomPanel).close();
        }
    }
}
