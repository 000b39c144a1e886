package org.galteza.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JToolBar;

/**
 * A layout manager for toolbars. Very much like <code>FlowLayout</code> in
 * that it fills as many rows necessary to draw each component at
 * its optimal size.
 * This class does not attempt to control vertical alignment - by the time it's let out a row, all
 * its components should be the same height, making it irrelevant.
 *
 */
public class ToolBarLayout implements LayoutManager {

    /**
     * Sets any added toolbar to a horizontal orientation
     */
    public void addLayoutComponent(String a, Component comp) {
        // Rows are built left to right, so toolbars are forced horizontal when added.
        if (comp instanceof JToolBar) ((JToolBar)comp).setOrientation(JToolBar.HORIZONTAL);
    }

    /**
     * Does nothing
     */
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Return the preferred size of a container using this layout manager
     *
     * @param parent, the container for which the preferred dimensions should be calculated.
     */
    public Dimension preferredLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Dimension prefSize = new Dimension(0,0);
            Insets insets = parent.getInsets();
            // row is the running width of the current row including horizontal insets, width is
            // the total width if everything sat on one row, and emptyRow is 1 while the current
            // row has no component yet.
            int rows=1, row=insets.left + insets.right, height=0, width=row, emptyRow=1;
            for (int x=0; x<parent.getComponentCount(); x++) {
                Component c = parent.getComponent(x);
                if (c.isVisible()) {
                    Dimension s = c.getPreferredSize();
                    if (s.height > height) height = s.height;
                    row += s.width;
                    width += s.width;
                    // A component wraps only if the row it would leave already holds one, so a
                    // component wider than the container gets a row to itself rather than leaving
                    // an empty row.
                    if (row > parent.getSize().width && emptyRow == 0) {
                        rows++;
                        row = insets.left + insets.right + s.width;
                        emptyRow = 0;
                    } else {
                        emptyRow = 0;
                    }
                }
            }
            prefSize.width = parent.getSize().width;
            // Every row is assumed to be as tall as the tallest visible component.
            prefSize.height = insets.top + insets.bottom + rows*height;
            // A container with width 0 reports everything on a single row: the summed widths and
            // the tallest height.
            if (parent.getSize().width == 0) {
                prefSize.height = height;
                prefSize.width = width;
            }
            return prefSize;
        }
    }

    /**
     * Return the minimum size of a container using this layout manager
     *
     * @param parent, the container for which the minimum dimensions should be calculated.
     */
    public Dimension minimumLayoutSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Dimension minSize = new Dimension(0,0);
            // The minimum size puts all visible components on a single row.
            for (int x=0; x<parent.getComponentCount(); x++) {
                Component c = parent.getComponent(x);
                if (c.isVisible()) {
                    Dimension s = c.getMinimumSize();
                    if (s.height > minSize.height) minSize.height = s.height;
                    minSize.width += s.width;
                }
            }
            Insets insets = parent.getInsets();
            minSize.width += insets.left+insets.right;
            minSize.height += insets.top+insets.bottom;
            return minSize;
        }
    }

    private void layoutRow(Container parent, int start, int end, int left, int top, int height) {
        for (int x=start; x < end; x++) {
            Component c = parent.getComponent(x);
            if (c.isVisible()) {
                // Centres each component vertically in the row. layoutContainer has already given
                // it the row height, so from there the offset is zero.
                c.setLocation(left, top + (height - c.getSize().height)/2);
                left += c.getSize().width;
            }
        }
    }

    /**
     * Lays out the container using this layout manager
     *
     * @param parent, the container to be laid out.
     */
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            int width = parent.getSize().width-insets.left - insets.right;
            int rowStart=0, x, used=0, top=insets.top, height=0;
            // The first pass finds the tallest component, so every row uses that one height.
            for (x=0; x<parent.getComponentCount(); x++) {
                Component c = parent.getComponent(x);
                if (c.isVisible()) {
                    Dimension s = c.getPreferredSize();
                    if (s.height > height) height = s.height;
                }
            }
            for (x=0; x<parent.getComponentCount(); x++) {
                Component c = parent.getComponent(x);
                if (c.isVisible()) {
                    Dimension s = c.getPreferredSize();
                    c.setSize(s.width, height);
                    // The first component of a row is always accepted, even if it is wider than
                    // the available width, so each row holds at least one component.
                    if (used == 0 || used+s.width <= width) {
                        used += s.width;
                    } 
                    else {
                        // A row is placed only when the next component overflows it. layoutRow
                        // skips invisible components in the range.
                        layoutRow(parent, rowStart, x, insets.left, top, height);
                        used = s.width;
                        top += height;
                        rowStart = x;
                    }
                }
            }
            // The last row is still pending when the loop ends.
            layoutRow(parent, rowStart, parent.getComponentCount(), insets.left, top, height);
        }
    }

}
