/*
 * Draws a bar showing the JVM's used heap against its maximum heap, with both figures in megabytes
 * written over it. The gauge repaints on every document panel event and every ten seconds from a
 * daemon thread that posts the repaint to the Swing event thread. Each paint forces a garbage
 * collection before reading the runtime figures. On a "viewportChanged" event the widget registers
 * itself on the new viewport for page and interaction events, whose handlers do nothing.
 */
package org.galteza.pdf2.viewer2.extrafeatures;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.galteza.pdf2.viewer2.DocumentPanelEvent;
import org.galteza.pdf2.viewer2.DocumentPanelListener;
import org.galteza.pdf2.viewer2.DocumentViewport;
import org.galteza.pdf2.viewer2.PDFViewer;
import org.galteza.pdf2.viewer2.PagePanelEvent;
import org.galteza.pdf2.viewer2.PagePanelInteractionEvent;
import org.galteza.pdf2.viewer2.PagePanelInteractionListener;
import org.galteza.pdf2.viewer2.PagePanelListener;
import org.galteza.pdf2.viewer2.ViewerWidget;

/**
 * A widget which shows the current memory usage of
 * the application.
 */
public class Memory extends ViewerWidget implements DocumentPanelListener, PagePanelListener, PagePanelInteractionListener {
    
    private MemoryGauge memoryUsage = new MemoryGauge(this);
    private Thread backgroundTaskThread;
    
    /**
     * Create a new Memory instance
     */
    public Memory() {
        super("Memory");
        
        // Preferred, maximum and minimum sizes are all 100x20, so layouts can neither stretch nor
        // shrink the gauge.
        memoryUsage.setPreferredSize(new Dimension(100,20));
        memoryUsage.setMaximumSize(memoryUsage.getPreferredSize());
        memoryUsage.setMinimumSize(memoryUsage.getPreferredSize());
        setComponent("MemoryUsage", memoryUsage);
        
    }
    
    
    public void initialize(PDFViewer pdfViewer) {
        super.initialize(pdfViewer);
        
        pdfViewer.addDocumentPanelListener(this);
        
        // Repaint the gauge every ten seconds
        Runnable backgroundTask = new Runnable() {
            public void run() {
                while (true) {
                    try {
                        // Sleeping before the first repaint means the timer's first refresh comes
                        // ten seconds after startup.
                        Thread.sleep(10000);
                        // repaint is handed to the event thread with invokeLater rather than
                        // called from this background thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                memoryUsage.repaint();
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interrupt is only printed and the loop carries on, so the thread runs
                        // until the JVM exits.
                        e.printStackTrace();
                    }
                }
            }
        };
        
        // The null check keeps a second initialize call from starting another timer thread.
        if (backgroundTaskThread == null) {
            backgroundTaskThread = new Thread(backgroundTask);
            // As a daemon the endless timer thread does not keep the JVM alive once other threads
            // finish.
            backgroundTaskThread.setDaemon(true);
            backgroundTaskThread.start();
        }
        
    }
    
    
    public void documentUpdated(DocumentPanelEvent pdfEvent) {

        memoryUsage.repaint();
        
        Object type = pdfEvent.getType();
        // Each viewport change registers this widget on the new viewport, so its page listeners
        // follow whichever viewport is current.
        if (type == "viewportChanged") {
            DocumentViewport viewport = pdfEvent.getDocumentPanel().getViewport();
            viewport.addPagePanelInteractionListener(this);
            viewport.addPagePanelListener(this);
        }
        
    }

    
    public void pageUpdated(PagePanelEvent pdfEvent) {
        
        // Nothing to do here at the moment...

    }

    
    public void pageAction(PagePanelInteractionEvent pageEvent) {
        
        // Nothing to do here at the moment...
        
    }

    
    

    static class MemoryGauge extends JLabel {
        
        private Font font;
        private final Memory memory;
        
        MemoryGauge(Memory memory) {
            super("");
            this.memory = memory;
            font = Font.decode("arial-normal-10");
        }
        
        public void paintComponent(Graphics gr) {
            
            Graphics2D g2d = (Graphics2D)gr;
            
            // Collecting first makes the used figure reflect live objects rather than garbage
            // awaiting collection, at the cost of a full GC on every paint.
            System.gc();
            
            Runtime r = Runtime.getRuntime();
            long totalMemory = r.totalMemory();
            long freeMemory = r.freeMemory();
            long maxMemory = r.maxMemory();
            
            // Math.round yields whole megabytes. For example, total 300 MB, free 100 MB and max
            // 1000 MB give 200 used, 1000 max, and a fraction of 20 / 100 = 0.2.
            float usedMemoryMB = Math.round((totalMemory-freeMemory)/1024f/1024f);
            float maxMemoryMB = Math.round(maxMemory/1024f/1024f);
            float usedPct = (totalMemory-freeMemory)*100f/maxMemory;
            usedPct = usedPct/100.0f;
            
            Rectangle bounds = this.getBounds();

            // Fill with white to clear the panel
            g2d.setPaint(Color.white);
            g2d.fillRect(0, 0, bounds.width, bounds.height);
            
            // give this bit a gradient
            GradientPaint p;
            // Below 0.5 the bar is green, from 0.5 up to 0.9 it is yellow, and from 0.9 up it is
            // red. Each gradient runs from a darker tone at the left edge to a brighter one at
            // mid-width.
            if (usedPct < 0.5) {
                p = new GradientPaint(0, bounds.height/2, Color.green.darker(), bounds.width/2, bounds.height/2, Color.green.brighter());
            } else if (usedPct < 0.9) {
                p = new GradientPaint(0, bounds.height/2, Color.yellow.darker(), bounds.width/2, bounds.height/2, Color.yellow.brighter());
            } else {
                p = new GradientPaint(0, bounds.height/2, Color.red.darker(), bounds.width/2, bounds.height/2, Color.red.brighter());
            }
            
            g2d.setPaint(p);
            // The bar length is the used fraction of the width: 0.2 of 100 pixels fills 20.
            g2d.fillRect(0, 0, (int)(bounds.width*usedPct), bounds.height);
            
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            g2d.setColor(Color.black);
            
            // Produces text such as "200MB /1,000MB", with grouping separators taken from the
            // default locale.
            String string2 = NumberFormat.getNumberInstance().format(usedMemoryMB) + "MB /" + NumberFormat.getNumberInstance().format(maxMemoryMB) + "MB";
            
            g2d.setFont(font);
            Rectangle2D stringBounds = font.getStringBounds(string2, 0, string2.length(), g2d.getFontRenderContext());
            // The text is centred horizontally, and its baseline sits one text-height above the
            // bottom edge.
            g2d.drawString(string2,
                    (int)((bounds.getWidth()-stringBounds.getWidth())/2),
                    (int)((bounds.getHeight()-stringBounds.getHeight())));
            
            
        }
        
    }

}
