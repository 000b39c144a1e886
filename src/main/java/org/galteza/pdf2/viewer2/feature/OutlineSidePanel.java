/*
 * Shows the bookmarks of the document panel's PDF as a tree of BookmarkNodes. The tree is built
 * again on each setDocumentPanel call, and on redraw for that panel's PDF. Choosing a node, or
 * clicking the one already chosen, sends the panel to the bookmark's page if that page is in the
 * same PDF. Otherwise the bookmark's action is run. Building and selection handling share the
 * documentPanel and tree fields, and tree is null whenever there is no PDF to show.
 */
package org.galteza.pdf2.viewer2.feature;

import java.util.Iterator;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;
import org.galteza.pdf2.PDFPage;
import org.galteza.pdf2.viewer2.DocumentPanel;
import org.galteza.pdf2.viewer2.SidePanel;

/**
 * The "Bookmarks" side panel: the document's outline as a tree. Choosing an entry goes to its
 * page, or runs its action.
 */
class OutlineSidePanel extends JScrollPane implements SidePanel, TreeSelectionListener {

    private DocumentPanel documentPanel;
    private JTree tree;

    OutlineSidePanel() {
    }

    public String getName() {
        return "Bookmarks";
    }

    public void setDocumentPanel(DocumentPanel dp) {
        documentPanel = dp;
        // With no panel or no PDF, the old tree is dropped and the view is emptied, so
        // valueChanged later finds no node and does nothing.
        if (dp == null || dp.getPDF() == null) {
            tree = null;
            setViewportView(null);
            return;
        }
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        addBookmarks(dp.getPDF().getBookmarks(), root);
        tree = new JTree(root);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setEditable(false);
        tree.setSelectionModel(new DefaultTreeSelectionModel() {
            // A click on the bookmark already selected changes no selection, but goes to it again
            public void setSelectionPath(TreePath path) {
                // This is checked before the super call, because afterwards the selection always
                // equals path. valueChanged does not read its event, so null is enough.
                boolean again = path != null && path.equals(getSelectionPath());
                super.setSelectionPath(path);
                if (again) {
                    valueChanged(null);
                }
            }
        });
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        // The root is hidden, so row 0 is the first top-level bookmark. getRowCount is read again
        // on each pass, so rows added by expandRow are visited too, and open bookmarks nested
        // under open ones are expanded as well.
        for (int i = 0; i < tree.getRowCount(); i++) {
            Object node = tree.getPathForRow(i).getLastPathComponent();
            if (node instanceof BookmarkNode && ((BookmarkNode)node).bookmark.isOpen()) {
                tree.expandRow(i);
            }
        }
        setViewportView(tree);
    }

    /**
     * Depth first, keeping list order, so the tree matches the outline. A bookmark with null or
     * empty children becomes a leaf.
     */
    private static void addBookmarks(List bookmarks, DefaultMutableTreeNode parent) {
        for (Iterator i = bookmarks.iterator(); i.hasNext();) {
            PDFBookmark bookmark = (PDFBookmark)i.next();
            BookmarkNode node = new BookmarkNode(bookmark);
            parent.add(node);
            List children = bookmark.getBookmarks();
            if (children != null && !children.isEmpty()) {
                addBookmarks(children, node);
            }
        }
    }

    public void valueChanged(TreeSelectionEvent event) {
        Object node = tree == null ? null : tree.getLastSelectedPathComponent();
        // Nothing happens when there is no tree, no node is selected, or no panel is set.
        if (!(node instanceof BookmarkNode) || documentPanel == null) {
            return;
        }
        PDFAction action = ((BookmarkNode)node).bookmark.getAction();
        if (action != null) {
            PDFPage page = action.getPage();
            // Only a page of the panel's own PDF is shown directly. A page of another PDF, or an
            // action with no page, goes to runAction.
            if (page != null && page.getPDF() == documentPanel.getPDF()) {
                documentPanel.setPage(page);
            } else {
                documentPanel.runAction(action);
            }
        }
    }

    public void panelVisible() {
    }

    public void panelHidden() {
    }

    /**
     * A rebuild drops the selection, and expansion resets to each bookmark's isOpen flag.
     */
    public void redraw(Object document) {
        if (document == documentPanel.getPDF()) {
            setDocumentPanel(documentPanel);
        }
    }

    /**
     * A node of the tree, showing a bookmark's name
     */
    static class BookmarkNode extends DefaultMutableTreeNode {
        final PDFBookmark bookmark;

        BookmarkNode(PDFBookmark bookmark) {
            super(bookmark);
            this.bookmark = bookmark;
        }

        /**
         * JTree shows each node by its toString, so the label is the bookmark's name.
         */
        public String toString() {
            return bookmark.getName();
        }
    }
}
