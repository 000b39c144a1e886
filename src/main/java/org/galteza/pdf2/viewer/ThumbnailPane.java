package org.galteza.pdf2.viewer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFParser;
import org.galteza.pdf2.PagePainter;

class ThumbnailPane extends JScrollPane implements PDFViewport.ViewportObserver
{
    private ThumbnailPanel  thumbnailPanel; 

    private PDFParser       parser;
    private Image[]         thumbnails;
    private Point           position;
    private Rectangle[]     pageBounds;
    private int             currentPage;
    private PDFViewport     pdfViewport;
    private PDF             document;

    /**
     * Thumbnail Panel.
     */
    class ThumbnailPanel extends JPanel 
    {
        ThumbnailPanel() 
        {
        //  Create the panel
            setPreferredSize(new Dimension(100,500));
            setVisible(true);
        }
        
        public void setDocument(PDF document)
        {
            boolean firstDocument = (parser == null);
            parser = new PDFParser(document);
            thumbnails = new Image[parser.getNumberOfPages()];
            pageBounds = new Rectangle[parser.getNumberOfPages()];

            // Render all the thumbnails
            (new ThumbnailRenderer()).start();

            if (firstDocument)
            {
                addMouseListener(new ThumbnailClickListener());
                addMouseMotionListener(new ThumbnailHoverListener());
            }
        }

        public void paint(Graphics g) 
        {
            super.paint(g);

            if (thumbnails != null) 
            {
            //  The drawing position. Starts after 5 pixels from the top of the panel
                position = new Point(0,5);
                
            //  Dimensions of the thumbnails
                int height = 0;
                int width = 0;

                for (int i = 0; i < thumbnails.length && thumbnails[i] != null; i++) 
                {
                //  New position
                    Point currentPosition;
                    
                    if ((position.x + width + thumbnails[i].getWidth(null) + 10) < viewport.getWidth()) 
                    {
                        //  If thumbnail can be drawn to the right of the last one, position it there
                        currentPosition = new Point(position.x + width + 10, position.y);
                    }
                    else 
                    {
                        //  Position it under the last row
                        currentPosition = new Point(10, position.y + height + 20);
                    }

                    height = thumbnails[i].getHeight(null);
                    width = thumbnails[i].getWidth(null);

                //  Draw the drop shadow
                    g.setColor(Color.GRAY);
                    g.fillRect(currentPosition.x + 2, currentPosition.y + 2, width, height);
                    
                //  Render the thumbnail
                    g.drawImage(thumbnails[i], currentPosition.x, currentPosition.y, null);
                    
                //  Add the page number below the thumbnail
                    g.setColor(Color.BLACK);
                    g.drawString(Integer.toString(i+1), 
                                   currentPosition.x + width / 2, 
                                   currentPosition.y + height + 15);
                    
                // Highlight the current page
                    g.setColor(i == currentPage ? Color.RED : Color.BLACK);
                    g.drawRect(currentPosition.x, currentPosition.y, width, height);
                
                // Store the thumbnail bounds
                    pageBounds[i] = new Rectangle(currentPosition, new Dimension(width, height));

                    position = currentPosition;
                    
                // Reset size of scroll pane
                    thumbnailPanel.setPreferredSize(new Dimension(100, currentPosition.y + height + 20));
                    thumbnailPanel.revalidate();
                }
            }
        }
    }
    
    
    /**
     * MouseAdapter for ThumbnailPanel. Switches page when thumbnail clicked.
     */
    class ThumbnailClickListener extends MouseAdapter 
    {
        public void mouseClicked(MouseEvent event) 
        {
            // On Mouse Click check if click was within a thumbnail. If so go to that page
            Point clickPoint = event.getPoint();
            for (int i = 0; i < pageBounds.length && pageBounds[i] != null; i++) 
            {
                if (pageBounds[i].contains(clickPoint)) 
                {
                    pdfViewport.setPageNumber(i);
                    break;
                }
            }
        }
    }
    
    
    /** 
     * MouseMotionAdapter for ThumbnailPanel.
     */
    class ThumbnailHoverListener extends MouseMotionAdapter 
    {
        public void mouseMoved(MouseEvent event) 
        {
            // On Mouse hover over a thumbnail change cursor icon
            Point movePoint = event.getPoint();
            for (int i = 0; i < pageBounds.length && pageBounds[i] != null; i++) 
            {
                if (pageBounds[i].contains(movePoint)) 
                {
                    event.getComponent().setCursor(new Cursor(Cursor.HAND_CURSOR));
                    break;
                }
                else 
                {
                    event.getComponent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }
    }


    /**
     * Thumbnail Renderer.
     */
    class ThumbnailRenderer extends SwingWorker 
    {
        private float renderScale = 9.0f;
        private final PDFParser renderParser = parser;
        private final Image[] renderThumbnails = thumbnails;

        public Object construct() 
        {
            for(int i = 0; i < renderParser.getNumberOfPages() && renderThumbnails == thumbnails; i++) 
            {
                PagePainter pagePainter = renderParser.getPagePainter(i);
                renderThumbnails[i] = pagePainter.getImage(renderScale);
                refresh();
            }
            return null;
        }
    }

    /**
     * Create a thumbnail pane.
     * 
     * @param pdfViewport PDFViewport
     */
    ThumbnailPane(PDFViewport pdfViewport) 
    {
        super();
        
        this.pdfViewport = pdfViewport;
        
    //  Create Thumbnail Panel
        thumbnailPanel = new ThumbnailPanel();

    //  Set Thumbnail Panel of JScrollPane
        this.setViewportView(thumbnailPanel);

    //  Scroll increments
        getVerticalScrollBar().setUnitIncrement(15);
        getVerticalScrollBar().setBlockIncrement(15);
        getHorizontalScrollBar().setUnitIncrement(15);
        getHorizontalScrollBar().setBlockIncrement(15);

    //  Keep a reference to the scroll pane's viewport
        viewport = this.getViewport();
    }

    /**
     * Set the document to render. Ignored if the document
     * is the same as the current one.
     * 
     * @param document
     */
    public void setDocument(PDF document) 
    {
        if (!document.equals(this.document)) 
        {
            this.document = document;
            thumbnailPanel.setDocument(document);
        }
    }
    
    /**
     * Refresh the thumbs.
     */
    private void refresh() 
    {
        repaint();
    }
    
    public void viewportChanged(double x, double y) 
    {
        currentPage = pdfViewport.getPageNumber();
        repaint();
    }

    public void writeAsTIFFComplete() {
    }
}
