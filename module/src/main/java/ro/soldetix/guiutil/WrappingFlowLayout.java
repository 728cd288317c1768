/*
 * Computes preferred and minimum sizes by simulating flow-layout row wrapping against the
 * container's current width. Both sizes come from one shared pass that packs the visible
 * components into rows. Actual placement is left to the inherited flow layout.
 */
package ro.soldetix.guiutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Flow layout whose preferred size follows the current width of the container, so components
 * that do not fit in one row wrap onto the next instead of being cut off.
 */
public class WrappingFlowLayout extends FlowLayout {

    public WrappingFlowLayout(int align) {
        super(align);
    }

    @Override
    public Dimension preferredLayoutSize(Container target) {
        return layoutSize(target, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container target) {
        Dimension minimum = layoutSize(target, false);
        // The minimum is reported hgap+1 pixels narrower than the packed width; with the default
        // gap of 5 that is 6 pixels.
        minimum.width -= getHgap() + 1;
        return minimum;
    }

    private Dimension layoutSize(Container target, boolean preferred) {
        // Holding the tree lock keeps the component list and sizes consistent during the pass.
        synchronized (target.getTreeLock()) {
            int targetWidth = target.getWidth();
            // Falls back to the parent's width and then to Integer.MAX_VALUE, so a container not
            // yet sized measures as one single row.
            if ((targetWidth == 0) && (target.getParent() != null)) {
                targetWidth = target.getParent().getWidth();
            }
            if (targetWidth == 0) {
                targetWidth = Integer.MAX_VALUE;
            }
            Insets insets = target.getInsets();
            int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);

            Dimension size = new Dimension(0, 0);
            int rowWidth = 0;
            int rowHeight = 0;
            for (Component component : target.getComponents()) {
                if (!component.isVisible()) {
                    continue;
                }
                Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
                // A component starts a new row only when the current row already holds one, so a
                // component wider than maxWidth still gets a row of its own. Example: with
                // maxWidth 200, gap 5 and widths 120, 70, 50, the rows are 195 and 50 wide.
                if ((rowWidth > 0) && (rowWidth + getHgap() + d.width > maxWidth)) {
                    addRow(size, rowWidth, rowHeight);
                    rowWidth = 0;
                    rowHeight = 0;
                }
                if (rowWidth > 0) {
                    rowWidth += getHgap();
                }
                rowWidth += d.width;
                rowHeight = Math.max(rowHeight, d.height);
            }
            addRow(size, rowWidth, rowHeight);

            size.width += insets.left + insets.right + getHgap() * 2;
            size.height += insets.top + insets.bottom + getVgap() * 2;
            return size;
        }
    }

    private void addRow(Dimension size, int rowWidth, int rowHeight) {
        size.width = Math.max(size.width, rowWidth);
        // The vertical gap goes only between rows, never above the first.
        if (size.height > 0) {
            size.height += getVgap();
        }
        size.height += rowHeight;
    }
}
