/*
 * Places a PDFViewport between its own vertical and horizontal scroll bars and keeps both sides in
 * step. Moving either bar, by dragging or by the mouse wheel, sends both bar values to
 * viewport.setViewPosition. The viewport reports its own moves through viewportChanged, which
 * copies its scroll extent, position and visible size back into the bars on the event dispatch
 * thread. A resize clamps the bars to the viewport's new maximum scroll and repositions the
 * viewport.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

public class PDFScrollPane extends JPanel implements PDFViewport.ViewportObserver 
{
    private JScrollBar verticalScrollBar;
    private JScrollBar horizontalScrollBar;
    private PDFViewport viewport;

    public PDFScrollPane() 
    {
        // Builds and owns a fresh viewport when none is passed in.
        this(new PDFViewport());
    }

    public PDFScrollPane(PDFViewport viewport)
    {
        super();
        
        setDoubleBuffered(true);

        // Add resize listener to the pane
        addComponentListener(new ResizeHandler());

        // Initialise JScrollBars
        verticalScrollBar = new JScrollBar(javax.swing.JScrollBar.VERTICAL);
        horizontalScrollBar = new JScrollBar(javax.swing.JScrollBar.HORIZONTAL);

        this.addMouseWheelListener(new MouseWheelHandler());

        horizontalScrollBar.setMinimum(0);
        horizontalScrollBar.setBlockIncrement(15);
        horizontalScrollBar.setUnitIncrement(15);
        horizontalScrollBar.addAdjustmentListener(new HorizontalAdjustmentListener());

        verticalScrollBar.setMinimum(0);
        verticalScrollBar.setBlockIncrement(15);
        verticalScrollBar.setUnitIncrement(15);
        verticalScrollBar.addAdjustmentListener(new VerticalAdjustmentListener());

        setLayout(new BorderLayout());

        verticalScrollBar.setVisible(true);
        horizontalScrollBar.setVisible(true);

        // Register as observer of the viewport
        this.viewport = viewport;
        this.viewport.addObserver(this);

        this.add(this.viewport, BorderLayout.CENTER);
        this.add(this.verticalScrollBar, BorderLayout.EAST);
        this.add(this.horizontalScrollBar, BorderLayout.SOUTH);
    }

    public void viewportChanged(final double x, final double y) 
    {
        // Update the scrollbars later on the event dispatch thread
        final int sx = (int)x;
        final int sy = (int)y;
        SwingUtilities.invokeLater(new Runnable() 
        {
            public void run() 
            {
                // Maximums are set before values because a bar clamps its value to its current
                // range; setting y to 1200 while the old maximum is still 500 would lose the
                // position. A changed value also fires the adjustment listeners, which send it
                // back to the viewport.
                horizontalScrollBar.setMaximum(viewport.getScrollWidth());
                verticalScrollBar.setMaximum(viewport.getScrollHeight());

                horizontalScrollBar.setValue(sx);
                verticalScrollBar.setValue(sy);

                horizontalScrollBar.setVisibleAmount((int)viewport.getVisibleWidth());
                verticalScrollBar.setVisibleAmount((int)viewport.getVisibleHeight());
            }
        });
    }

    class MouseWheelHandler implements MouseWheelListener 
    {
        public void mouseWheelMoved(MouseWheelEvent event) 
        {
            if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) 
            {
                // getUnitsToScroll already includes the wheel rotation and the platform scroll
                // amount, so one notch of 3 units moves 3 × 15 = 45 pixels; block scroll events
                // are ignored.
                int units = event.getUnitsToScroll() * verticalScrollBar.getUnitIncrement();
                verticalScrollBar.setValue(verticalScrollBar.getValue() + units);
            }
        }
    }
    
    class ResizeHandler extends ComponentAdapter
    {
        @Override
        public void componentResized(ComponentEvent event)
        {
            // Enlarging the pane shrinks the maximum scroll; for example, a bar at 450 with a new
            // maximum of 300 is pulled back to 300.
            int x = (int)Math.min(viewport.getMaxScrollX(), horizontalScrollBar.getValue());
            int y = (int)Math.min(viewport.getMaxScrollY(), verticalScrollBar.getValue());
            horizontalScrollBar.setValue(x);
            verticalScrollBar.setValue(y);
            
            // Called directly because setValue fires no adjustment event when the value is
            // unchanged, yet the viewport still needs its position after a resize.
            viewport.setViewPosition(horizontalScrollBar.getValue(), verticalScrollBar.getValue());

            // The visible amounts are read in a later event, after the current resize event has
            // finished.
            SwingUtilities.invokeLater(new Runnable() 
            {
                public void run() 
                {
                    horizontalScrollBar.setVisibleAmount((int)viewport.getVisibleWidth());
                    verticalScrollBar.setVisibleAmount((int)viewport.getVisibleHeight());
                }
            });
        }
    }
    
    class HorizontalAdjustmentListener implements AdjustmentListener
    {
        public void adjustmentValueChanged(AdjustmentEvent event)
        {
            viewport.setViewPosition(horizontalScrollBar.getValue(), verticalScrollBar.getValue());
        }
    }
    
    class VerticalAdjustmentListener implements AdjustmentListener
    {
        public void adjustmentValueChanged(AdjustmentEvent event)
        {
            viewport.setViewPosition(horizontalScrollBar.getValue(), verticalScrollBar.getValue());
        }
    }

    public PDFViewport getViewport() 
    {
        return viewport;
    }

    /**
     * Part of the observer interface; this pane does nothing when it is called.
     */
    public void writeAsTIFFComplete() {
    }
}
