/*
 * Shows a document's bookmark outline as a tree inside a scroll pane, and turns a tree selection
 * into an action run on the shared PDFViewport. setDocument builds a fresh tree. A one-shot Swing
 * timer then fills it a second later from the document's bookmark list, nesting child lists
 * through addBookmarks, or hides the scroll pane when the list is empty. valueChanged, registered
 * on each new tree, runs the action of the selected BookmarkNode, whose toString supplies the
 * label text.
 */
package org.galteza.pdf2.viewer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

import org.galteza.pdf2.PDF;
import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;

/**
 * Dockable panel for displaying/navigating bookmarks using a JTree.
 */
class BookmarkPanel extends JPanel implements TreeSelectionListener 
{
    private JTree bookmarkTree;
    private DefaultMutableTreeNode rootNode;
    private JScrollPane scrollPane;
    private PDFViewport pdfViewport;

    /**
     * The scroll pane starts empty; a tree is only placed in it once setDocument's timer finds
     * bookmarks.
     */
    BookmarkPanel(PDFViewport pdfViewport) 
    {
        super();
        this.pdfViewport = pdfViewport;
        setLayout(new BorderLayout());
        scrollPane = new JScrollPane();
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Set the bookmark tree.
     * 
     * @param document
     */
    public void setDocument(PDF document) 
    {
        // Each call replaces the root and the tree, so earlier trees and their listeners are
        // dropped rather than cleared.
        rootNode = new DefaultMutableTreeNode("Bookmarks");
        bookmarkTree = new JTree(rootNode);

        bookmarkTree.setFont(new Font("SansSerif", Font.PLAIN, 12));
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(PDFViewer.bookmarkIcon);
        renderer.setOpenIcon(PDFViewer.bookmarkIcon);
        renderer.setClosedIcon(PDFViewer.bookmarkIcon);
        bookmarkTree.setCellRenderer(renderer);

        bookmarkTree.setEditable(false);
        bookmarkTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        bookmarkTree.addTreeSelectionListener(this);

        // getRowForLocation gives -1 off any row, so the hand cursor shows only over a bookmark
        // label; setCursor here is the panel's own.
        MouseMotionAdapter cursorListener = new MouseMotionAdapter() 
        {
            public void mouseMoved(MouseEvent event) 
            {
                if (bookmarkTree.getRowForLocation(event.getX(),event.getY()) != -1) 
                {
                    setCursor(new Cursor(Cursor.HAND_CURSOR));
                }
                else 
                {
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };
        bookmarkTree.addMouseMotionListener(cursorListener);

        // Load the bookmarks once, after a one second delay
        final JTree tree = bookmarkTree;
        Timer timer = new Timer(1000, new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                if (document != null && tree == bookmarkTree)
                {
                    List bookmarks = document.getBookmarks();
                    if (bookmarks.size() != 0)
                    {
                        scrollPane.setVisible(true);
                        addBookmarks(bookmarks, rootNode);
                        scrollPane.setViewportView(bookmarkTree);
                        // Row 0 is the root, so expanding it makes the top-level bookmarks visible
                        // while deeper levels stay collapsed.
                        bookmarkTree.expandRow(0);
                    }
                    else
                    {
                        // Remove the bookmark tree and root node
                        scrollPane.setVisible(false);
                        scrollPane.setViewportView(null);
                        rootNode = null;
                        bookmarkTree = null;
                    }
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Recursively create the nested bookmarks
     * 
     * @param bookmarks
     * @param relativeNode
     */
    private void addBookmarks(List bookmarks, DefaultMutableTreeNode relativeNode) 
    {
        // Walks the list in order, so sibling order in the tree matches the list; a null child
        // list marks a bookmark with no nested entries, and any item that is not a PDFBookmark
        // makes the cast throw.
        java.util.Iterator bookmarkIterator = bookmarks.iterator();
        while (bookmarkIterator.hasNext()) 
        {
            PDFBookmark bookmark = (PDFBookmark) bookmarkIterator.next();
            BookmarkNode bookmarkNode = new BookmarkNode(bookmark);
            relativeNode.add(bookmarkNode);
            
            List childBookmarks = bookmark.getBookmarks();
            if (childBookmarks != null) 
            {
                bookmarkNode.setAllowsChildren(true);
                addBookmarks(childBookmarks, bookmarkNode);
            }
        }
    }
    
    public void pageChanged(int pageIndex) 
    {
        repaint();
    }
    
    public void valueChanged(TreeSelectionEvent event) 
    {
        
        // This is null when the selection was cleared, and the root holds a plain String node; the
        // instanceof test rejects both, so only bookmark nodes run actions.
        Object component = bookmarkTree.getLastSelectedPathComponent();
        if (!(component instanceof BookmarkNode)) 
        {
            return;
        }
        // Bookmarks without an action are shown, but selecting them does nothing.
        PDFAction action = ((BookmarkNode) component).getAction();
        if (action != null) 
        {
            pdfViewport.runAction(action);
        }
    }

    /**
     * Tree node wrapping a PDFBookmark.
     */
    class BookmarkNode extends DefaultMutableTreeNode 
    {
        PDFBookmark bookmark;

        BookmarkNode(PDFBookmark bookmark) 
        {
            super(bookmark);
            this.bookmark = bookmark;
        }

        public PDFAction getAction() 
        {
            return bookmark.getAction();
        }

        /**
         * The default renderer takes the label text from this, so the tree shows the bookmark
         * name.
         */
        public String toString() 
        {
            return bookmark.getName();
        }
    }
}
