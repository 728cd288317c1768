package ro.soldetix.guiutil;

import javax.swing.JPanel;

/**
 * A panel shown in the upper or lower part of a {@link SplitTopComponent}. It knows its window, so
 * its actions can open a detail panel below it. It may also be shown on its own, without a window.
 */
public abstract class SplitChildPanel extends JPanel {

    /**
     * The top panel gets this in the window's constructor, a lower panel in setBottomPanel.
     */
    private SplitTopComponent splitTopComponent;

    /**
     * @return the window holding this panel, or null while the panel is in none
     */
    public SplitTopComponent getSplitTopComponent() {
        return splitTopComponent;
    }

    public void setSplitTopComponent(SplitTopComponent splitTopComponent) {
        this.splitTopComponent = splitTopComponent;
    }

    /**
     * The name shown on the window tab when this is the upper panel.
     */
    public String getDisplayName() {
        // By default this is the component name, which may be null; subclasses can override it.
        return getName();
    }

    /** Invoked when the holding window gets activated. */
    protected void componentActivated() {
    }

    /** Invoked when the holding window gets deactivated. */
    protected void componentDeactivated() {
    }

    /** Invoked when the panel leaves its window, because the window closed or a new detail panel replaced it. */
    public void close() {
    }
}
