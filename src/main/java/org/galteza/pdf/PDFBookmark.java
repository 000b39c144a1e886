package org.galteza.pdf;

import java.awt.Color;
import java.util.List;

/**
 * A bookmark describes an action that will be performed when linked to
 * from the viewer's bookmarks panel.
 */
public class PDFBookmark extends PDFWrapper {

  /**
   * The wrapped pdf2 bookmark. It is final, so only the constructors set it.
   */
  private final org.galteza.pdf2.PDFBookmark bookmark;
  
  Object getLibraryObject() {
    return bookmark;
  }

  PDFBookmark(org.galteza.pdf2.PDFBookmark bookmark) {
    this.bookmark = bookmark;
  }

  /**
   * Create a bookmark to the specified action.
   * @param title the title of the bookmark
   * @param action the PDFAction that will be invoked when the bookmark is selected
   */
  public PDFBookmark(String title,PDFAction action) {
    // Defaults to a closed bookmark.
    this(title,action,false);
  }

  /**
   * Create a bookmark to the specified action.
   * @param title the title of the bookmark
   * @param action the PDFAction that will be invoked when the bookmark is selected
   * @param open true to display an expanded list of bookmarks when this bookmark is selected
   */
  public PDFBookmark(String title,PDFAction action,boolean open) {
    // A null action is allowed and is passed through as null.
    bookmark = new org.galteza.pdf2.PDFBookmark(title,action==null ? null : action.action,open);
  }

  /**
   * Get the list of bookmarks associated with this bookmark.
   */
  public List getBookmarks() {
    // A new PDFBookmarkList is created around the underlying bookmark list on every call.
    return new PDFBookmarkList(bookmark.getBookmarks());
  }

  /**
   * Set the color to display this bookmark in.
   */
   public void setColor(Color c) {
     bookmark.setColor(c);
  }

  /**
   * Set the font style of this bookmark.
   * @param bold Whether to display the bookmark in bold
   * @param italic Whether to display the bookmark in italics
   */
   public void setStyle(boolean bold,boolean italic) {
     bookmark.setStyle(bold,italic);
  }

  /**
   * Sets the action of this bookmark.
   * @param action the action that will be invoked when the bookmark is selected, or null
   */
  public void setAction(PDFAction action) {
    bookmark.setAction(action==null?null:action.action);
  }

  /**
   * Get the action associated with this bookmark.
   */
  public PDFAction getAction() {
    return (PDFAction)PDFWrapper.wrap(bookmark.getAction());
  }

  /**
   * Sets the name of this bookmark.
   * @param name the name of this bookmark
   */
  public void setName(String name) {
    bookmark.setName(name);
  }
  
  /**
   * Returns the name of this bookmark. 
   */
  public String getName() {
    return bookmark.getName();
  }

  /**
   * Return the bookmark in an XML format, such as &lt;bookmark name="Action 1" action="..."/&gt;
   */
  public String toString() {
        // The action is rendered by its own toString and placed inside the attribute, so the
        // output holds one element inside another's quotes.
        String str = "<bookmark name=\"" + getName() + '"';
        if (getAction()!=null) {
            str += " action=\"" + getAction() + '"';
        }
        str += "/>";
        return str;
    }

}
