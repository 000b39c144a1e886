/*
 * Shows a PDFViewport in the centre of a panel, with a vertical scrollbar on the east edge and a
 * horizontal one on the south, and keeps the bars and the view in step both ways. Moving either
 * bar, turning the mouse wheel or resizing the panel sends both bar values to the viewport through
 * setViewPosition. When the viewport reports a change through viewportChanged, the bars' maximum,
 * value and visible amount are reset on the Swing event thread.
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

/**
 * <p>A PDFScrollPane contains a {@link PDFViewport PDFViewport} wrapped with
 * a vertical and a horizontal scrollbar.</p>
 * 
 * <p>Apart from the method implementing the ViewportObserver interface,
 * {@link #getViewport} provides access to the <code>PDFViewport</code> object
 * within the ScrollPane.</p>
 * 
 */
public class PDFScrollPane extends JPanel implements PDFViewport.ViewportObserver {
	private JScrollBar verticalScrollBar;
	private JScrollBar horizontalScrollBar;
	private PDFViewport viewport;
	
	/**
	 * Create the ScrollPane.
	 */
	public PDFScrollPane() {
		this(new PDFViewport());
	}
	
	/**
	 * Create the ScrollPane.
	 */
	public PDFScrollPane(PDFViewport v) {
		setDoubleBuffered(true);
		addComponentListener(new ResizeHandler());
		verticalScrollBar = new JScrollBar(JScrollBar.VERTICAL);
		horizontalScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
		addMouseWheelListener(new MouseWheelHandler());
		// Both bars start at 0, and viewportChanged later sets their maximum from the viewport.
		// Unit and block increments are both 15, so a click on the track moves as far as a click
		// on an arrow.
		horizontalScrollBar.setMinimum(0);
		horizontalScrollBar.setBlockIncrement(15);
		horizontalScrollBar.setUnitIncrement(15);
		horizontalScrollBar.addAdjustmentListener(new HorizontalScrollListener());
		verticalScrollBar.setMinimum(0);
		verticalScrollBar.setBlockIncrement(15);
		verticalScrollBar.setUnitIncrement(15);
		verticalScrollBar.addAdjustmentListener(new VerticalScrollListener());
		setLayout(new BorderLayout());
		verticalScrollBar.setVisible(true);
		horizontalScrollBar.setVisible(true);
		viewport = v;
		// Registering as an observer is what routes viewport changes back to the bars through
		// viewportChanged.
		viewport.addObserver(this);
		add(viewport, "Center");
		add(verticalScrollBar, "East");
		add(horizontalScrollBar, "South");
	}
	
	public void viewportChanged(double ox, double oy) {
		// The offsets are truncated to whole units, so 12.9 becomes 12.
		final int sx = (int)ox, sy = (int)oy;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The maximum is set before the value because a scrollbar clamps its value to the
				// maximum minus the visible amount. An offset of 800 set while the maximum was
				// still 500 would be cut down.
				horizontalScrollBar.setMaximum(viewport.getScrollWidth());
				verticalScrollBar.setMaximum(viewport.getScrollHeight());
				horizontalScrollBar.setValue(sx);
				verticalScrollBar.setValue(sy);
				horizontalScrollBar.setVisibleAmount((int)viewport.getVisibleWidth());
				verticalScrollBar.setVisibleAmount((int)viewport.getVisibleHeight());
			}
		});
	}


	public PDFViewport getViewport() {
		return viewport;
	}
	
	/**
	 * Whichever bar moved, both current values are sent together, so the viewport gets a full x/y
	 * pair.
	 */
	class HorizontalScrollListener implements AdjustmentListener{
		public void adjustmentValueChanged(AdjustmentEvent arg0) {
			viewport.setViewPosition(horizontalScrollBar.getValue(), verticalScrollBar.getValue());		
		}
	}
	
	class VerticalScrollListener implements AdjustmentListener{
		public void adjustmentValueChanged(AdjustmentEvent arg0) {
			viewport.setViewPosition(horizontalScrollBar.getValue(), verticalScrollBar.getValue());	
		}
	}
	
	class MouseWheelHandler implements MouseWheelListener {

		public void mouseWheelMoved(MouseWheelEvent e) {
			// Only unit-scroll wheel events move the view; block-scroll events are ignored.
			if (e.getScrollType()==MouseWheelEvent.WHEEL_UNIT_SCROLL) {
				// getUnitsToScroll is negative when the wheel turns up. For example, 3 units times
				// the increment of 15 adds 45. The bar clamps the result to its range, and a
				// changed value then reaches the viewport through VerticalScrollListener.
				int amount = e.getUnitsToScroll() * verticalScrollBar.getUnitIncrement();
				verticalScrollBar.setValue(verticalScrollBar.getValue() + amount);
			}
		}
	}
	
	class ResizeHandler extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			// Each bar value is capped at the viewport's largest scroll offset before the position
			// is pushed back to the viewport.
			int x = (int) Math.min(viewport.getMaxScrollX(), horizontalScrollBar.getValue());
			int y = (int) Math.min(viewport.getMaxScrollY(), verticalScrollBar.getValue());
			horizontalScrollBar.setValue(x);
			verticalScrollBar.setValue(y);
			viewport.setViewPosition(horizontalScrollBar.getValue(), verticalScrollBar.getValue());
			// The visible amounts are read on a later event-thread turn, after this resize event
			// has been handled.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					horizontalScrollBar.setVisibleAmount((int)viewport.getVisibleWidth());
					verticalScrollBar.setVisibleAmount((int)viewport.getVisibleHeight());
				}
			});
		}
	}
	
	public void writeAsTIFFComplete() {
	}
}
