package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page-based text and image extraction.
 * <P>
 * Text found on the page is placed into rows and columns, so that it can be returned in an
 * order that approximates the layout of the page (left-right, top-bottom), or as a String
 * in which whitespace is used to approximate the position of the text.
 * <P>
 * Whether adjacent pieces of text are joined, and whether a space is inserted between them,
 * is controlled by the values set in {@link #setSpaceTolerance}.
 */

public class PageExtractor {

    private final ArrayList textList, imageList;
    private final int pageOrientation, pageWidth, pageHeight;
    private final PDFPage page;
    private final SortedList rowList, columnList;
    private final boolean scrambled;
    private Map resources;
    private boolean closed, debug;

    private float[] spaceTolerance = new float[] { -0.5f, 0.666f, 1.5f };

    PageExtractor(PDFPage page, Map resources) {
        this.page = page;
        this.resources = resources;
        textList = new ArrayList();
        imageList = new ArrayList();
        // Columns are kept in ascending order of their X position. A start X within 1 unit of an
        // existing column counts as that column.
        columnList = new SortedList(1f) {
            float keyOf(Object o) {
                return ((ColumnList)o).getPosition();
            }
        };
        // Rows are kept in descending order of their bottom Y, so with PDF's upward Y axis the top
        // row of the page comes first. A start Y within 1 unit of an existing row counts as that
        // row.
        rowList = new SortedList(1f,true) {
            float keyOf(Object o) {
                return ((RowList)o).getBottom();
            }
        };
        pageOrientation = page.getPageOrientation();
        pageWidth = page.getWidth();
        pageHeight = page.getHeight();
        // The security check runs once per JVM, because the loaded Class is cached in the static
        // field. When it fails, every TextItem built by this extractor has its 'e' characters
        // replaced by 'a'.
        scrambled = ! PDF.checkSecurity(pageExtractorClass == null ? (pageExtractorClass = PageExtractor.loadClass("org.galteza.pdf2.PageExtractor")) : pageExtractorClass );
    }

    /**
     * Add an image to the list of images in this page. Called by the content processor.
     */

    void addImage(PDFImage image, Color color, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        imageList.add(new Image(image,color,x1,y1,x2,y2,x3,y3,x4,y4));
    }

    /**
     * Add a string of text to the page. Called by the content processor.
     */

    void addText(String text, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float size, PDFFont font, Paint color,float[] offsets) {
        if(isOpen()) {
            TextItem newItem = new TextItem(text,x1,y1,x2,y2,x3,y3,x4,y4,size,font,color,offsets);
            if(textList.size()==0) {
                textList.add(newItem);
            } else {
                TextItem prevItem = (TextItem)textList.get(textList.size()-1);
                if(prevItem.canMerge(newItem)) {
                    // Gap from the end of the previous item to the start of this one. Because it
                    // is turned into a Euclidean distance, it is never negative.
                    float dist = newItem.getStartX() - prevItem.getEndX();
                    float vdist = newItem.getStartY() - prevItem.getY4();
                    dist = (float)Math.sqrt(dist*dist + vdist*vdist);
                    float spaceWidth = newItem.getSpaceWidth();
                    // With the defaults and a space width of 3 (a 12pt font whose space is
                    // 250/1000 em), any gap from 0 up to, but not including, 4.5 joins the two
                    // items. Since dist is never negative, a negative first tolerance accepts
                    // every gap below the third.
                    if(dist>=spaceWidth*spaceTolerance[0] && dist<spaceWidth*spaceTolerance[2]) {
                        // Exactly one space is inserted when joining, and only if the gap is more
                        // than the second tolerance. With the example above, that means a gap of
                        // more than about 2.
                        prevItem.mergeWith(newItem,dist>spaceWidth*spaceTolerance[1]?1:0,spaceWidth);
                    } else {
                        textList.add(newItem);
                    }
                } else {
                    textList.add(newItem);
                }
            }
        } else {
            // Text may only be added before layout() has closed the extractor.
            throw new IllegalStateException("Double extraction!");
        }
    }

    /**
     * Returns <CODE>true</CODE> if extraction hasn't finished yet
     */

    boolean isOpen() {
        return ! closed;
    }

    /**
     * Extract the content from the page. This is only called when one of the get() methods is called.
     */


    synchronized private void extract() {
        // Only the first call does any work, because layout() sets closed. Every later get()
        // reuses the same lists. The method is synchronized so that two threads can't both parse
        // the content stream.
        if(isOpen()) {
            page.flush();
            InputStream in = page.getContentStream();
            try {
                ContentProcessor proc = new ContentProcessor(resources, null);
                proc.setResources(page.getDictionary("Resources"));
                proc.setPageExtractor(this);
                proc.paintStream(in, null);
            } catch(IOException e) {
                throw PDFObject.wrapException(e);
            } finally {
                try {
                    if(in!=null) {
                        in.close();
                    }
                } catch(Exception e) {
                }
            }
            // layout() is what closes the extractor, so it must run even when the content stream
            // contained no text.
            layout();
        }
    }

    /**
     * Lay out the extracted text once extract() has finished
     */

    void layout() {
        if(isOpen()) {
            closed = true;
            // The resources are only needed while the content stream is parsed, so the reference
            // is dropped here.
            resources=null;

            // First, place each text item into its row and column, dropping
            // items that overlap other items.
            for(int i=0;i<textList.size();i++) {
                TextItem item = (TextItem)textList.get(i);
                TextItem old = placeText(item);
                // The item overlapped an equal or longer one, so it is dropped. i is decremented
                // so that the item moved into slot i is not skipped.
                if(old==item) {
                    textList.remove(i--);
                } else if(old!=null) {
                    // The replaced item was placed earlier, so it sits before i in textList.
                    // Removing it shifts the current item down by one, which is why i is
                    // decremented.
                    textList.remove(old);
                    i--;
                }
            }
            if(rowList.size()>0) {
                debug = PDF.hasProperty("Extractor");
                // The order matters. Merging adjacent items removes single-item columns, and
                // merging rows changes the row list. Both must finish before the indices are
                // assigned, and the position passes read those indices.
                mergeAdjacentItems();
                mergeRows();
                if(debug) {
                    for(int i=0;i<columnList.size();i++) {
                        System.err.println("-> COL["+i+"] = "+columnList.get(i));
                    }
                }
                if(debug) {
                    for(int i=0;i<rowList.size();i++) {
                        System.err.println("-> ROW["+i+"] = "+rowList.get(i));
                    }
                }
                indexRowsAndColumns();
                computeColumnPositions();
                computeRowPositions();
            }
        }
    }

    /**
     * Place a bit of text in the correct row and column.
     * Returns the item itself if it overlaps a longer or equal item (it should then be removed
     * from the list), the replaced item if it overlaps a shorter item which it replaces, or null
     * if it was placed without overlapping anything.
     */

    private TextItem placeText(TextItem this_) {
        float xstart = this_.getStartX();
        float xend = this_.getEndX();
        float ystart = this_.getStartY();
        float yend = this_.getEndY();

        // First find the corresponding rowlist, creating a new one if necessary
        int rownum = rowList.search(ystart);
        if(rownum>=0) {
            RowList row = (RowList)rowList.get(rownum);
            int idx = row.search(xstart);
            if(idx>=0) {
                TextItem found = (TextItem)row.get(idx);
                // Two items that start at the same place in the same row overlap. The one with the
                // longer trimmed text wins. On a tie the earlier item is kept.
                if(this_.getText().trim().length()>found.getText().trim().length()) {
                    int colnum = columnList.search(found.getStartX());
                    if(colnum>=0) {
                        // The new item takes over the old item's slot in both its row and its
                        // column, so the column step below is skipped.
                        row.replace(found,this_);
                        ((ColumnList)columnList.get(colnum)).replace(found,this_);
                        return found;
                    } else {
                        PDF.reportWarning("PE1","Impossible condition! "+this_+" overlaps with "+found+" colnum="+colnum);
                        return this_;
                    }
                }
                return this_;
            } else {
                // search() returns -(insertionPoint+1) when nothing matches, so this keeps the row
                // sorted by start X.
                row.insert(-idx-1, this_);
                row.setTop(Math.max(row.getTop(), yend));
            }
        } else {
            // The new row's bottom is this item's start Y and its top is this item's end Y.
            RowList row = new RowList(ystart, yend);
            rowList.insert(-rownum-1, row);
            row.insert(0,this_);
        }

        int colnum = columnList.search(xstart);
        if(colnum>=0) {
            ColumnList column = (ColumnList)columnList.get(colnum);
            int idx = column.search(ystart);
            // Column entries use a tolerance of 0, so an item is left out of a column if an entry
            // there already has exactly the same start Y.
            if(idx<0) {
                column.insert(-idx-1,this_);
            }
        } else {
            ColumnList column = new ColumnList(xstart);
            columnList.insert(-colnum-1, column);
            column.insert(0,this_);
        }
        return null;
    }

    /**
     * Loop through each row, merging items that sit alone in their column with the item
     * before them on the same row, when they are close enough and can be merged. Columns
     * holding only such an item are removed from the columnList.
     */

    void mergeAdjacentItems() {
        for(int r=0;r<rowList.size();r++) {
            RowList row = (RowList)rowList.get(r);
            TextItem prev = (TextItem)row.get(0);
            for(int i=1;i<row.size();i++) {
                TextItem son = (TextItem)row.get(i);
                int colnum = columnList.search(son.getStartX());
                if(colnum>=0) {
                    ColumnList col = (ColumnList)columnList.get(colnum);
                    int spaces;
                    // An item counts as adjacent only if it is alone in its column and lies 0 to 4
                    // space widths after the previous item on the row.
                    if(col.size()==1 && (spaces=prev.spacesTo(son))<5 && spaces >= 0) {
                        if(prev.canMerge(son)) {
                            prev.mergeWith(son, spaces, son.getSpaceWidth());
                            textList.remove(son);
                            row.removeAt(i--);
                        } else {
                            prev = son;
                        }
                        // Nothing is ever removed from col, so a column that passed the size()==1
                        // test above still holds exactly that one item.
                        if(col.size()!=1) {
                            throw new Error();
                        }
                        // The column is removed whether or not the merge happened. An item that
                        // was not merged therefore keeps no column and gets a column index of -1
                        // later.
                        columnList.removeAt(colnum);
                    } else {
                        prev = son;
                    }
                }
            }
        }
    }

    /**
     * Merge rows that are on top of eachother in the same "column" into
     * a single row
     */

    void mergeRows() {
        RowList next, prev = (RowList)rowList.get(0);
        float top = prev.getTop();
        float bottom = prev.getBottom();
        for(int i=1;i<rowList.size();i++) {
            next = (RowList)rowList.get(i);
            float ntop = next.getTop();
            float nbot = next.getBottom();
            if(ntop > bottom) {
                float ndiff = (next.getSpan()-prev.getSpan());
                // Rows only merge when their vertical ranges overlap. The next row absorbs the
                // previous one when it is at least as wide and its top reaches the previous row's
                // midpoint.
                if(ndiff>=0 && (top+bottom)/2f<=ntop) {
                    // Next one is wider or of same width, so have it eat the prev one
                    if(next.maxOverlap(prev)<0.1) {
                        next.mergeFrom(prev);
                        // The previous row is removed, so after the loop's increment i points just
                        // past the merged row, and the merged row becomes prev.
                        rowList.removeAt(--i);
                    }
                } else if(ndiff<0 && (ntop+nbot)/2f>=bottom) {
                    if(next.maxOverlap(prev)<0.1) {
                        // Prev one is wider, so have it eat the next
                        prev.mergeFrom(next);
                        // The merged row keeps the absorbing row's bottom, because RowList.bottom
                        // is final.
                        rowList.removeAt(i--);
                        next = prev;
                    }
                }
            }
            prev = next;top=ntop;bottom=nbot;
        }
    }

    /**
     * Set the row index of every item, and the column index of every item that is
     * still in a column (-1 otherwise).
     */

    void indexRowsAndColumns() {
        for(int r=0;r<rowList.size();r++) {
            RowList row = (RowList)rowList.get(r);
            for(int i=0;i<row.size();i++) {
                TextItem item = (TextItem)row.get(i);
                item.setRowIndex(r);
                item.setColIndex(-1);
            }
        }
        for(int c=0;c<columnList.size();c++) {
            ColumnList col = (ColumnList)columnList.get(c);
            for(int i=0;i<col.size();i++) {
                ((TextItem)col.get(i)).setColIndex(c);
            }
        }
    }

    /**
     * Work out the character position of each column. For every row, the number of characters
     * between the start of one column and the start of the next is recorded, and the columns
     * are then pushed right until every such distance fits. The positions are then spread out
     * in proportion to the position of each column on the page, where there is room to do so.
     */

    void computeColumnPositions() {

        int ncols = columnList.size();
		// coldist[j][k] is the least number of characters needed between the start of column k and
		// the start of column j, taken over the rows where j follows k. Row ncols holds the
		// distance from each row's last column to the end of that row.
		int[][] coldist = new int[ncols+1][ncols];

        float left = Float.MAX_VALUE;
        float right = 0;
        // left and right track the horizontal extent of all text, which is used later to spread
        // the columns.
        for(int r=0;r<rowList.size();r++) {
            RowList row = (RowList)rowList.get(r);
            int i,colnum=-1,dist=0,colStart=0;
            TextItem prev = null;
            for(i=0;i<row.size();i++) {
                TextItem item = (TextItem)row.get(i);
                left = Math.min(left,item.getStartX());
                right = Math.max(right,item.getEndX());
                int colnum2 = item.getColIndex();
                int len = item.getText().length();
                if(colnum2>=0) {
                    if(prev!=null) {
                        int numspaces = prev.spacesTo(item);
                        // A gap of 5 or more space widths adds 2 extra characters, so that widely
                        // separated text stays visibly apart.
                        if(numspaces>=5) {
                            dist+=2;
                        }
                    }
                    if(colnum2!=colnum) {
                        if(colnum!=-1) {
                            // dist-colStart counts the characters from the start of the previous
                            // column to here, including any column-less items in between. For
                            // example, "Name" in column 0 followed by "Value" in column 1 gives
                            // coldist[1][0] = 4.
                            coldist[colnum2][colnum] = Math.max(coldist[colnum2][colnum], dist-colStart);
                        }
                        colnum = colnum2;
                        colStart = dist;
                    }
                }
                dist+=len;
                prev = item;
            }
            if(colnum!=-1) {
                // Continuing the example, the row ends 5 characters after column 1 starts, so
                // coldist[ncols][1] is at least 5.
                coldist[coldist.length-1][colnum] = Math.max(coldist[coldist.length-1][colnum], dist-colStart);
            }
        }
        int[] colpos = new int[ncols+1];
        boolean moved;
        // Each column is pushed right until it lies at least coldist[j][k] after every column k
        // before it. Every constraint points from a lower column to a higher one, so the positions
        // only grow, and the loop stops after a pass that moves nothing.
        do {
            moved = false;
            if(debug) {
                printColumnGraph(coldist,colpos,-1);
            }
            for(int j=0;j<=ncols;j++) {
                for(int k=0;k<j;k++) {
                    if(coldist[j][k]!=0 && colpos[j]<colpos[k]+coldist[j][k]) {
                        colpos[j] = colpos[k]+coldist[j][k];
                        moved = true;
                    }
                }
            }
        } while(moved);
        // Now, all the columns have been mapped left to right. Next step is to spread them
        // out in proportion to their position on the page, working from the right, without
        // moving any column closer to the following columns than the distances allow.
        for(int j=ncols-1;j>0;j--) {
            // The position is proportional to where the column starts on the page. For example,
            // with left=72, right=540, the column at 306 and a total width of 60, the result is
            // (234/468)*60 = 30. Column 0 is never moved.
            int pos = Math.round((((ColumnList)columnList.get(j)).getPosition()-left) / (right-left) * colpos[ncols]);
            for(int k=j+1;k<=ncols;k++) {
                if(coldist[k][j]!=0) {
                    // The column is never placed closer to a later column than that column's
                    // distance allows.
                    pos = Math.min(pos, colpos[k] - coldist[k][j]);
                }
            }
            // Columns only ever move right, so the distances satisfied by the previous loop still
            // hold.
            colpos[j] = Math.max(colpos[j], pos);
            if(debug) {
                printColumnGraph(coldist,colpos,j);
            }
        }
        // Store the computed position in each column
        for(int j=0;j<ncols;j++) {
            ((ColumnList)columnList.get(j)).setIndex(colpos[j]);
        }

	}

    /**
     * With start=-1 every row of the table is printed. Otherwise only row start is printed.
     */
    static void printColumnGraph(int[][] coldist, int[] colpos, int start) {
        int off = start+1;
        if(start==-1) {
            start = 0; off = coldist.length;
        }
        for(int r=start;r<off;r++) {
            System.err.print("COL["+r+"]=[");
            for(int c=0;c<r;c++) {
                String s= Integer.toString(coldist[r][c]);
                System.err.print("  ".substring(0,3-s.length())+s+" ");
            }
            for(int c=r;c<coldist[r].length;c++) {
                System.err.print("  * ");
            }
            System.err.println("] - s="+colpos[r]);
         }
    }

    void computeRowPositions() {
        // The first row keeps index 0, and every later row is placed from the row before it.
        RowList prev = (RowList)rowList.get(0);
        for(int i=1;i<rowList.size();i++) {
            RowList row = (RowList)rowList.get(i);
            // The gap to the previous row, in lines, is kept between 1 and 3.
            int linegap = Math.max(1, Math.min(3, Math.round((prev.getBottom()-row.getBottom())/medianFontSize(row))));
			// For example, bottoms of 700 and 676 with 10pt text give a line height of 12, so the
			// gap is 24/12 = 2. The row index goes up by 2, which leaves one blank line.
			row.setIndex(prev.index + linegap);
			prev = row;
        }
    }

    float medianFontSize(RowList row) {
        float[] size = new float[row.size()]; // 120% of the font size, as a line height
        for(int i=0;i<row.size();i++) {
            size[i] = ((TextItem)row.get(i)).getFontSize() * 1.2f;
        }
        Arrays.sort(size);
        // For an even count, the upper of the two middle values is taken. The row is never empty
        // here.
        return size[size.length>>1];
    }

    /**
     * Set the tolerance for joining adjacent text and inserting spaces between words, expressed
     * in multiples of the width of a space. The default value is <CODE>[-0.5,0.666,1.5]</CODE>.
     * <P>
     * Text immediately following other text is joined to it when the gap between them is at least
     * the first value and less than the third value. When joined, a space is inserted if the gap
     * is greater than the second value.
     * @param negTc The 1st value in the tolerance array.
     * @param space The 2nd value in the tolerance array.
     * @param vspace The 3rd value in the tolerance array.
     */

    public void setSpaceTolerance(double negTc, double space, double vspace) {
        this.spaceTolerance = new float[] {(float)negTc, (float)space, (float)vspace };
    }

    /**
     * Return all of the images on this page, in the order they were
     * encountered in the document.
     * @return an unmodifiable Collection of images appearing on the page
     */

    public Collection getImages() {
        extract();
        // This is a read-only view of the live list, not a copy.
        return Collections.unmodifiableList(imageList);
    }

    /**
     * Return all of the <I>text items</I> on this page in the order they appeared in the
     * PDF file (ie the writing order).
     * @return an unmodifiable Collection of {@link Text} elements
     */

    public Collection getTextUnordered() {
        extract();
        return Collections.unmodifiableList(textList);
    }

    /**
     * Return all of the <I>text items</I> on this page in an order that approximates the
     * order they appear on the page, left-right and top-bottom.
	 * @return a Collection of {@link Text} elements
     */

    public Collection getTextInDisplayOrder() {
        extract();
        List ordered = new ArrayList(textList.size());
        for(int r=0;r<rowList.size();r++) {
            RowList row = (RowList)rowList.get(r);
            for(int i=0;i<row.size();i++) {
                ordered.add(row.get(i));
            }
        }
        // Unlike the other getters, this returns a new list that the caller may modify.
        return ordered;
    }

	/**
	 * Return a Collection of {@link Text} elements exactly (case-sensitively) matching the supplied String.
	 * A match must lie within a single {@link Text} element.
	 * @param query the String to match
	 * @return a Collection of {@link Text} elements
	 */

    public Collection getMatchingText(String query) {
		return getMatchingText(new String[] { query });
	}

    /**
     * Return a Collection of {@link Text} elements exactly (case-sensitive) matching one of the supplied Strings.
     * @param queries the array of Strings to match
     * @return a Collection of {@link Text} elements
     */

    public Collection getMatchingText(String[] queries) {
		return getMatchingText(queries,false);
	}

    /**
     * Return a Collection of {@link Text} elements exactly matching one of the supplied Strings, with case sensitive matching
	 * determined by the supplied boolean.
     * @param queries the array of Strings to match
	 * @param ignoreCase is matching case-insensitive
     * @return a Collection of {@link Text} elements
     */

    public Collection getMatchingText(String[] queries, boolean ignoreCase) {
        extract();
		if(ignoreCase) {
			String[] old = queries;
			queries = new String[old.length];
			for(int i=0;i<queries.length;i++) {
				queries[i] = old[i].toLowerCase();
			}
		}
		List out = new ArrayList();
        for(int r=0;r<rowList.size();r++) {
            RowList row = (RowList)rowList.get(r);
            for(int i=0;i<row.size();i++) {
                TextItem text = (TextItem)row.get(i);
                String s = text.getText();
				if(ignoreCase) {
					s = s.toLowerCase();
				}
				for(int j=0,off;j<queries.length;j++) {
					String query = queries[j];
					// Null and empty queries are skipped. When ignoreCase is set, both the text
					// and the queries are lowercased before matching.
					if(query!=null && query.length()>0) {
						off = 0;
						while((off=s.indexOf(query,off))>=0) {
							// A match covering the whole item returns the item itself. Any other
							// match returns a SubText over the matched range.
							if(off==0 && query.length()==s.length()) {
								out.add(text);
							} else {
								out.add(new SubText(text,off,query.length()));
							}
							// The search resumes after the match, so overlapping matches are not
							// reported. Searching "aa" in "aaa" gives one match.
							off+=query.length();
						}
					}
				}
            }
        }
        return out;
    }

	/**
	 * Return a Collection of {@link Text} elements matching a supplied regular expression.
	 * A match must lie within a single {@link Text} element.
     * @param searchFor the Pattern instance to match
     * @return a Collection of {@link Text} elements
     */

    public Collection getMatchingText(Pattern searchFor) {
        extract();
		List out = new ArrayList();
        for(int r=0;r<rowList.size();r++) {
            RowList row = (RowList)rowList.get(r);
            for(int i=0;i<row.size();i++) {
                TextItem text = (TextItem)row.get(i);
                String s = text.getText();
				Matcher matcher = searchFor.matcher(s);
				while(matcher.find()) {
					int start = matcher.start();
					int end = matcher.end();
					// As above, a match covering the whole item returns the item itself, not a
					// SubText.
					if(start==0 && end==s.length()) {
						out.add(text);
					} else {
						out.add(new SubText(text,start,end-start));
					}
				}
            }
        }
        return out;
    }

    /**
     * Returns all the text on the page as a StringBuffer, with whitespace inserted to approximate
     * the position of the text on the page.
     * @return the text of the page.
     */

    public StringBuffer getTextAsStringBuffer() {
        extract();
        // The TreeSet orders items by row and then by start X, so the output follows the layout
        // rather than the file order.
        StringBuffer out = buildText(new TreeSet(textList),0,-1);
        out.append("\n");
        return out;
    }

    /**
     * Returns the text whose starting point lies within the rectangle described by the coordinates,
     * with whitespace inserted to approximate the position of the text on the page.
     * @return the text at this location.
     */

    public StringBuffer getTextAsStringBuffer(float x1, float y1, float x2, float y2) {
        extract();
        SortedSet included = new TreeSet();
        for(int i=0;i<textList.size();i++) {
            TextItem item= (TextItem)textList.get(i);
            // Only the start point is tested, in the coordinates of the page as displayed, and the
            // bounds are inclusive. Text may therefore run past x2 or y2.
            if(item.getStartX()>=x1 && item.getStartX()<=x2 && item.getStartY()>=y1 && item.getStartY()<=y2) {
                included.add(item);
            }
        }
        StringBuffer out = buildText(included,0,-1);
        out.append("\n");
        return out;
    }

	/**
	 * Returns the StringBuffer that is all the text between two search results, separated by
	 * whitespace as when calling {@link #getTextAsStringBuffer}. If the final argument is <I>true</I> the
	 * text between the two results is taken in display order (see {@link #getTextInDisplayOrder}), otherwise
	 * in the order it appears in the PDF file.
	 * @param from the first search result
	 * @param start the extent of the text within the first search result
	 * @param to the last search result
	 * @param end the extent of the text within the last search result, or -1
	 * @param displayOrder whether to use display order
	 * @return a StringBuffer
	 */
    
	public StringBuffer getText(Text from, int start, Text to, int end, boolean displayOrder) {
		// A SubText is replaced by its parent item, and the offset is moved to be relative to the
		// start of the parent's text.
		if(from instanceof SubText) {
			TextItem item = ((SubText)from).parent;
			start += ((SubText)from).start;
			from = item;
		}
		if(to instanceof SubText) {
			TextItem item = ((SubText)to).parent;
			end = end<0 ? ((SubText)to).start+((SubText)to).length : end+((SubText)to).start;
			to = item;
		}
        return getTextBetween((TextItem)from,start,(TextItem)to,end,displayOrder);
    }

	/*
	 * Return a StringBuffer of all the text between one TextItem and another.
	 */

    private StringBuffer getTextBetween(TextItem from, int start, TextItem to, int end, boolean displayOrder) {
		if(from.getPageExtractor()==this && to.getPageExtractor()==this) {
            SortedSet included = new TreeSet();
			boolean inc = false;
			if(from==to) {
				included.add(from);
			} else if(displayOrder==true) {
				outer: for(int r = 0; r<rowList.size(); r++) {
					RowList row = (RowList)rowList.get(r);
					for(int i=0;i<row.size();i++) {
						TextItem item = (TextItem)row.get(i);
						if(item==from || item==to) {
							// inc turns on at the first of from and to that is met, and off at the
							// second. Items in between are included.
							if(!inc && item==to) {
								// 'to' comes before 'from', so swap the offsets
								int t = start;
								start = to.getText().length() - (end<0?0:end);
								end = from.getText().length() - t;
							}
							included.add(item);
							inc = !inc;
							if(!inc) {
								// An end of -1 means up to the end of the last item.
								if(end<0) {
									end = item.getText().length();
								}
								break outer;
							}
						} else if(inc) {
							included.add(item);
						}
					}
				}
			} else {
				for(int i=0;i<textList.size();i++) {
					TextItem item = (TextItem)textList.get(i);
					if(item==from || item==to) {
						if(!inc && item==to) {
							// 'to' comes before 'from', so swap the offsets
							int t = start;
							start = to.getText().length() - (end<0?0:end);
							end = from.getText().length() - t;
						}
						included.add(item);
						inc = !inc;
						if(!inc) {
							if(end<0) {
								end = item.getText().length();
							}
							break;
						}
					} else if(inc) {
						included.add(item);
					}
				}
			}
			// The displayOrder flag only decides which items are included. buildText always emits
			// them in row and column order.
			return buildText(included,start,end);
        } else {
            throw new IllegalArgumentException("Text items must be from this PageExtractor");
        }
    }

    /*
     * Build a text string from the supplied items, using the row and column
     * indices to insert newlines and spaces.
     */

    private StringBuffer buildText(SortedSet included, int start, int end) {
		StringBuffer out =new StringBuffer();
        if(included.size()==0) {
            return out;
        } else if(included.size()==1) {
            String s = ((TextItem)included.iterator().next()).getText();
            out.append(s.substring(start,end<0 ? s.length() : end));
        } else {
            RowList prevrow = null;
            StringBuffer t = new StringBuffer();
			// The column offsets are taken relative to the leftmost column among the included
			// items, so the output is not indented by columns that are not present.
			int minrow = Integer.MAX_VALUE, maxrow=-1, mincol = Integer.MAX_VALUE;
			for(Iterator i=included.iterator();i.hasNext();) {
				TextItem item = (TextItem)i.next();
				if(item.getColIndex()<mincol && item.getColIndex()>=0) {
					mincol = item.getColIndex();
				}
				if(item.getRowIndex()<minrow) {
					minrow = item.getRowIndex();
				}
				if(item.getRowIndex()>maxrow) {
					maxrow = item.getRowIndex();
				}
			}
			// This looks up the column of the leftmost included item that has a column.
			int offcol = mincol==Integer.MAX_VALUE ? 0 : ((ColumnList)columnList.get(mincol)).getIndex();
            for(Iterator i=included.iterator();i.hasNext();) {
                TextItem item = (TextItem)i.next();
                RowList row = (RowList)rowList.get(item.getRowIndex());
				ColumnList col = item.getColIndex() <0 ? null : (ColumnList)columnList.get(item.getColIndex());
				int coloff = col==null ? 0 : col.getIndex();
                if(prevrow==null) {
                    // Column padding is only used when the text spans more than one row. A single
                    // row is emitted without leading spaces.
                    if(minrow!=maxrow) {
						while(coloff-offcol>t.length()) {
							t.append(" ");
						}
						// Padding for the characters skipped by start keeps the first line aligned
						// with the lines below it.
						for(int j=0;j<start;j++) {
							t.append(" ");
						}
					}
					t.append(item.getText().substring(start));
                } else {
                    if(prevrow!=row) {
                        out.append(t);
                        // One newline is written per step in row index, so a gap of 3 gives two
                        // blank lines.
                        for(int d=prevrow.getIndex();d<row.getIndex();d++) {
                            out.append("\n");
                        }
                        t = new StringBuffer();
                    }
					if(minrow!=maxrow) {
	                    while(t.length()<coloff-offcol) {
	                        t.append(" ");
	                    }
					}
					// end only trims the last item. start only trims the first item.
					if(i.hasNext() || end<0) {
						t.append(item.getText());
					} else {
						t.append(item.getText().substring(0,end));
					}
                }
                prevrow = row;
            }
			out.append(t);
        }
        return out;
    }

    /**
     * Returns the PDFPage that relates to this PageExtractor
     */

    public PDFPage getPage() {
        return page;
    }

    /*
     * Replace each occurrence of a ligature with its expansion, splitting the
     * offset of the ligature across the replacement characters
     */

    private static float[] replaceLigature(StringBuffer buf, float[] offsets, String ligature, String replacement) {
        int p;
        String intext = buf.toString();
        // Each pass replaces one occurrence, then searches the rebuilt string again until no
        // ligature is left.
        while((p=intext.indexOf(ligature))>=0) {
            buf.replace(p,p+1,replacement);
            intext = buf.toString();
            int len = replacement.length();
            // The offsets array grows by len-1 for each expanded ligature. For example, "ffi" adds
            // two entries.
            float[] neww = new float[offsets.length+len-1];
            System.arraycopy(offsets,0,neww,0,p);
            System.arraycopy(offsets,p+1,neww,p+len,offsets.length-1-p);
            for(int i=0;i<len;i++) {
                // Every replacement character gets the ligature's own offset divided by len.
                neww[p+i] = offsets[p]/len;
            }
            offsets = neww;
        }
        return offsets;
    }

    static Class pageExtractorClass;

    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e) {
            // A missing class is reported as an Error, not a checked exception.
            NoClassDefFoundError err = new NoClassDefFoundError(e.getMessage());
            throw err;
        }
    }

    public class Image {

        private final PDFImage pdfimage;
        private final Color color;
        private final float x1,y1,x2,y2,x3,y3,x4,y4;
        private RenderedImage rendered;

        Image(PDFImage pdfimage, Color color, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
            // These coordinates are mapped into the coordinate system of the page
            // as displayed, taking the page orientation into account, the same way
            // as for Text items
            this.x1 = (pageOrientation==0 ? x1 : pageOrientation==90 ? y1 : pageOrientation==180 ? pageWidth-x1 : pageWidth-y1);
            this.x2 = (pageOrientation==0 ? x2 : pageOrientation==90 ? y2 : pageOrientation==180 ? pageWidth-x2 : pageWidth-y2);
            this.x3 = (pageOrientation==0 ? x3 : pageOrientation==90 ? y3 : pageOrientation==180 ? pageWidth-x3 : pageWidth-y3);
            this.x4 = (pageOrientation==0 ? x4 : pageOrientation==90 ? y4 : pageOrientation==180 ? pageWidth-x4 : pageWidth-y4);
            // For example, with pageOrientation 90 the point (x, y) becomes (y, pageHeight-x).
            this.y1 = (pageOrientation==0 ? y1 : pageOrientation==90 ? pageHeight-x1 : pageOrientation==180 ? pageHeight-y1 : x1);
            this.y2 = (pageOrientation==0 ? y2 : pageOrientation==90 ? pageHeight-x2 : pageOrientation==180 ? pageHeight-y2 : x2);
            this.y3 = (pageOrientation==0 ? y3 : pageOrientation==90 ? pageHeight-x3 : pageOrientation==180 ? pageHeight-y3 : x3);
            this.y4 = (pageOrientation==0 ? y4 : pageOrientation==90 ? pageHeight-x4 : pageOrientation==180 ? pageHeight-y4 : x4);
            this.pdfimage = pdfimage;
            this.color = color;
        }

        /** Returns the X-resolution of this image, in dpi. */

        public float getDPIX() {
            // This divides the pixel width by the width in points and multiplies by 72. For
            // example, 600 pixels across 144 points gives 300 dpi. Calling it renders the image.
            return Math.abs(getImage().getWidth()/(x3 - x1)*72);
        }

        /** Returns the Y-resolution of this image, in dpi. */

        public float getDPIY() {
            return Math.abs(getImage().getHeight()/(y3 - y1)*72);
        }

        public PDFPage getPage() {
            return PageExtractor.this.getPage(); 
        }

        public RenderedImage getImage() {
            if(rendered==null) {
                try {
                    rendered = pdfimage.renderImage(color,false,false);
                } catch(Exception e) {
                    throw PDFObject.wrapException(e);
                }
            }
            return rendered;
        }

        /**
         * Returns an array of 8 floats which detail the corner coordinates (p1x, p1y, p2x, p2y...etc)
         * of the image, in the coordinate system of the page as displayed.
         */

        public float[] getCorners() {
            return new float[] { x1, y1, x2, y2, x3, y3, x4, y4 };
        }

        /** Returns an angle in degrees where the image is oriented, relative to the orientation of the page. */

        public float getAngle() {
            // Horizontal left-to-right placement gives atan2(0, negative) = 180, and 180+180 taken
            // modulo 360 gives 0.
            return (float)((Math.atan2(y4-y1, x1-x4)/Math.PI*180d)+180)%360;
        }

    }

    /** 
     * A run of text on the page - either a whole text item, or part of one.
     */

    public abstract class Text implements Comparable {

		abstract float getX1();
		abstract float getY1();

		abstract float getX2();
		abstract float getY2();

		abstract float getX3();
		abstract float getY3();

		abstract float getX4();
		abstract float getY4();

        final float getStartX() {
            return getX1();
        }

        final float getEndX() {
            return getX4();
        }

        final float getStartY() {
            return getY1();
        }

        final float getEndY() {
            return getY2();
        }

        /** Return the length of the text in the coordinates as laid out on the page */
        public float getLength() {
            return segmentLength(getX1(), getY1(), getX4(), getY4());
        }

        final float segmentLength(float x1, float y1, float x2, float y2) {
            // Axis-aligned segments are measured exactly, without a square root.
            if(y1==y2) {
                return x2>x1 ? x2-x1 : x1-x2;
            } else if(x1==x2) {
                return y2>y1 ? y2-y1 : y1-y2;
            } else {
                return (float)Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
            }
        }

        /**
         * Returns an array of 8 floats which detail the corner coordinates (p1x, p1y, p2x, p2y...etc)
         * of the area covered by the text, in the coordinate system of the page as displayed.
         * @return coordinates of the corners as detailed above
         */

         public final float[] getCorners() {
			return new float[] { getX1(), getY1(), getX2(), getY2(), getX3(), getY3(), getX4(), getY4() };
		 }

        /**
         * Return an AnnotationMarkup covering this text, for the purpose of highlighting, strike-through or underlining.
         * @param type the text markup type
         */

		 public AnnotationMarkup createAnnotationMarkup(String type) {
			 AnnotationMarkup annot = new AnnotationMarkup(type);
			 getCorners();
			 // The corners are passed in the order 1, 4, 2, 3, not in the order that getCorners()
			 // returns them.
			 annot.setCorners(getX1(), getY1(), getX4(), getY4(), getX2(), getY2(), getX3(), getY3());
			 return annot;
		 }

        /** Returns an angle in degrees where the text is oriented, relative to the orientation of the page. */

        public final float getAngle() {
            // Horizontal left-to-right text gives 0. Text where y4-y1 = 10 and x1 = x4 gives
            // 90+180 = 270.
            return  (float)((Math.atan2(getY4()-getY1(), getX1()-getX4())/Math.PI*180)+180)%360;
        }

        /**
         * Returns the font size of the text
         */

        public abstract float getFontSize();

        /**
         * Return the position of the Nth letter of the text, as a fraction of the length of the text.
         * @param index the position in the string of the Nth letter
         * @return the offset of that position from the first character as a value between 0 and 1
         **/

        public abstract float getOffset(int index);

        /**
         * Return the Paint which was in effect when this text was drawn.
         */

        public abstract Paint getColor();

        /**
         * Returns the name of the font of this text
         */

        public abstract String getFontName();

        /**
         * Returns the text
         */

        public abstract String getText();
        
        /**
         * Returns the {@link PDFPage} this Text relates to.
         */

        public PDFPage getPage() {
            return PageExtractor.this.getPage();
        }
        
        /**
         * Returns the {@link PageExtractor} this Text relates to
         */

        public PageExtractor getPageExtractor() {
            return PageExtractor.this;            
        }

		/**
		 * Return the next {@link Text} on the current row, or null if there isn't one. If this is part
		 * of a text item, the rest of that item is returned.
		 * @return a {@link Text} or null
		 */

		public abstract Text getRowNext();

		/**
		 * Return the previous {@link Text} on the current row, or null if there isn't one. If this is part
		 * of a text item, the start of that item is returned.
		 * @return a {@link Text} or null
		 */

		public abstract Text getRowPrevious();

        public abstract int compareTo(Object o);
    }

    /**
     * One element of text in the page.
     */

    private final class TextItem extends Text {

        private float x1,y1,x2,y2,x3,y3,x4,y4;
        private float fontSize;
        private String text;
        private PDFFont font;
        private float[] offsets;
        private Paint color;
        private short rowIndex,colIndex;

        TextItem(String text, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float fontSize,PDFFont font, Paint color, float[] offsets) {
            // This replacement is applied before the ligatures are expanded, and before anything
            // else sees the text.
            if(scrambled) {
                text = text.replace('e', 'a');
            }
            this.text=text;

            // Replace all ligatures
            for(int i=0;i<text.length();i++) {
                char c = text.charAt(i);
                // Only U+FB00 to U+FB04 are expanded. All five kinds are replaced in one pass, and
                // then the scan stops.
                if(c>='\ufb00' && c<='\ufb04') {
                    StringBuffer buf = new StringBuffer(text);
                    offsets = replaceLigature(buf, offsets, "\ufb00","ff");
                    offsets = replaceLigature(buf, offsets, "\ufb01","fi");
                    offsets = replaceLigature(buf, offsets, "\ufb02","fl");
                    offsets = replaceLigature(buf, offsets, "\ufb03","ffi");
                    offsets = replaceLigature(buf, offsets, "\ufb04","ffl");
                    this.text = buf.toString();
                    break;
                }
            }

            // These coordinates are mapped into the coordinate system of the page
            // as displayed, taking the page orientation into account.
            this.x1 = (pageOrientation==0 ? x1 : pageOrientation==90 ? y1 : pageOrientation==180 ? pageWidth-x1 : pageWidth-y1);
            this.x2 = (pageOrientation==0 ? x2 : pageOrientation==90 ? y2 : pageOrientation==180 ? pageWidth-x2 : pageWidth-y2);
            this.x3 = (pageOrientation==0 ? x3 : pageOrientation==90 ? y3 : pageOrientation==180 ? pageWidth-x3 : pageWidth-y3);
            this.x4 = (pageOrientation==0 ? x4 : pageOrientation==90 ? y4 : pageOrientation==180 ? pageWidth-x4 : pageWidth-y4);
            // This is the same mapping into page-as-displayed coordinates that Image uses.
            this.y1 = (pageOrientation==0 ? y1 : pageOrientation==90 ? pageHeight-x1 : pageOrientation==180 ? pageHeight-y1 : x1);
            this.y2 = (pageOrientation==0 ? y2 : pageOrientation==90 ? pageHeight-x2 : pageOrientation==180 ? pageHeight-y2 : x2);
            this.y3 = (pageOrientation==0 ? y3 : pageOrientation==90 ? pageHeight-x3 : pageOrientation==180 ? pageHeight-y3 : x3);
            this.y4 = (pageOrientation==0 ? y4 : pageOrientation==90 ? pageHeight-x4 : pageOrientation==180 ? pageHeight-y4 : x4);
            this.fontSize = fontSize;
            this.font = font;
            this.color = color;
            this.offsets = offsets;
        }

        public String getText() {
            return text;
        }
        public String getFontName() {
            return font.getBaseName();
        }
        public float getFontSize() {
            return fontSize;
        }
        public float getOffset(int i) {
            // Index 0 is always 0, and index offsets.length+1 is always 1. Every other index i
            // reads offsets[i-1].
            return (i==0) ? 0 : (i==offsets.length+1) ? 1 : offsets[i-1];
        }
        public Paint getColor() {
            return color;
        }

        float getX1() { return x1; }
        float getX2() { return x2; }
        float getX3() { return x3; }
        float getX4() { return x4; }
        float getY1() { return y1; }
        float getY2() { return y2; }
        float getY3() { return y3; }
        float getY4() { return y4; }

        void setRowIndex(int ri) {
            // Indices are stored as short, so values above 32767 wrap around.
            rowIndex = (short)ri;
        }

        void setColIndex(int ci) {
            colIndex = (short)ci;
        }

        int getRowIndex() {
            return rowIndex;
        }

        int getColIndex() {
            return colIndex;
        }

        float getSpaceWidth() {
            float w = font.getCharWidth(' ');
            if(w==0) {
                // A font that reports a space width of 0 falls back to 330/1000 em.
                w = 330;
            }
            // For example, a 250/1000 space at 12pt gives 3.0.
            return (w * fontSize)/1000;
        }

        /**
         * Return the distance from the end of this item to the start of the other item,
         * as a whole number of space widths (rounded down).
         */

        int spacesTo(TextItem other) {
            float xdiff = other.x1-this.x4;
            float ydiff = other.y1-this.y4;
            // The result uses this item's space width. For example, a gap of 10 with a space width
            // of 3 gives 3.
            return (int) Math.floor(Math.sqrt((xdiff*xdiff)+(ydiff*ydiff))/getSpaceWidth());
        }

        boolean canMerge(TextItem other) {
            // Merging requires the same size and the same PDFFont instance.
            if(getFontSize() == other.getFontSize() && font==other.font) {
                float starty1 = y1;
                // Horizontal and vertical text must line up exactly. Float equality is used, so a
                // baseline that differs by any amount blocks the merge.
                if(y1==y4) {
                    // Horizontal text
                    return other.y4 == starty1 && other.y1 == starty1;
                } else if(x1==x4) {
                    // Vertical text
                    return other.x4 == x1 && other.x1 == x1;
                } else {
                    double xdiff = other.x4-x1;
                    double ydiff = other.y4-y1;
                    double xdiff2 = other.x1-x4;
                    double ydiff2 = other.y1-y4;
                    if(ydiff==0 || ydiff2==0) {
                        // Avoid dividing by zero
                        return false;
                    } else {
                        // For slanted text, the slope (x/y) from this start to the other end must
                        // match the slope from this end to the other start, to within 0.001.
                        return Math.abs((xdiff / ydiff) - (xdiff2 / ydiff2)) < 0.001;
                    }
                }
            } else {
                return false;
            }
        }

        void mergeWith(TextItem other, int numspaces, float spaceWidth) {
            if(numspaces<0) {
                throw new IllegalArgumentException("numspaces="+numspaces);
            }
            float len1 = getLength();
            float len2 = other.getLength();
            float spaclen = segmentLength(getX4(),getY4(),other.getX1(),other.getY1());
            float newlen = len1+len2+spaclen;
            // The merged offsets are fractions of the new total length, with one extra entry for
            // each inserted space.
            float[] neww = new float[offsets.length+other.offsets.length+numspaces];

            if(numspaces>0) {
                for(int i=0;i<numspaces;i++) {
                    // For example, with len1=30, len2=20, a gap of 5 and one space, newlen is 55
                    // and the space's offset is 35/55.
                    neww[offsets.length+i] = (len1+((spaclen/numspaces)*(i+1))) / newlen;
                    text+=" ";
                }
            }
            for(int i=0;i<offsets.length;i++) {
                // The existing offsets are scaled from fractions of len1 to fractions of newlen.
                // With the example above, 0.5 becomes 15/55.
                neww[i] = (offsets[i]*len1)/newlen;
            }
            len1 += spaclen;

            for(int i=0;i<other.offsets.length;i++) {
                neww[offsets.length+i+numspaces] = (len1 + (other.offsets[i]*len2)) / newlen;
            }
            offsets = neww;
            text += other.text;
            // Corners 3 and 4, the end of the text, are taken from the other item. Corners 1 and 2
            // stay as they are.
            y3=other.y3;
            x3=other.x3;
            y4=other.y4;
            x4=other.x4;
        }


        public String toString() {
            return "[\""+text+"\"@"+Integer.toHexString(this.hashCode())+
                   " "+(int)getX1()+"-"+(int)getX4()+" @ "+(int)getY1()+
                   " "+getFontName()+":"+fontSize+"pt"+
                   (getAngle()==0 ? "" : getAngle()+"deg")+
                   "]";
        }

 
        /**
         * Sorts by row, then by starting X position within the row.
         */
        public int compareTo(Object o) {
            TextItem other = (TextItem)o;
            int l = getRowIndex() - other.getRowIndex();
            if(l==0) {
                // This never returns 0 within a row. Equal start X compares as greater, so a
                // TreeSet keeps every distinct item added.
                l = getStartX()<other.getStartX() ? -1 : 1;
            }
            return l;
        }

        public boolean equals(Object o) {
            return o==this;
        }

        public Text getRowPrevious() {
            RowList row = (RowList)rowList.get(rowIndex);
            // This relies on the item being found in its row by start X, within the row's
            // tolerance of 1.
            int idx = row.search(getStartX());
            return idx==0 ? null : (TextItem)row.get(idx-1);
        }

        public Text getRowNext() {
            RowList row = (RowList)rowList.get(rowIndex);
            int idx = row.search(getStartX());
            return idx==row.size()-1 ? null : (TextItem)row.get(idx+1);
        }
    }

    /**
     * A portion of a text item
     */

    private final class SubText extends Text {

        private final TextItem parent;
        private final int start, length;
        private final float startOffset, endOffset;

        SubText(TextItem text, int start, int length) {
            this.parent = text;
            this.start = start;
            this.length = length;
            this.startOffset = text.getOffset(start);
            this.endOffset = text.getOffset(start+length);
        }
           
        /**
         * The corners are interpolated along edge 1-4 (bottom) and edge 2-3 (top) by the start and
         * end offsets.
         */
        float getX1() { return parent.getX1() + startOffset * (parent.getX4()-parent.getX1()); }
        float getX2() { return parent.getX2() + startOffset * (parent.getX3()-parent.getX2()); }
        float getX3() { return parent.getX2() + endOffset * (parent.getX3()-parent.getX2()); }
        float getX4() { return parent.getX1() + endOffset * (parent.getX4()-parent.getX1()); }
        float getY1() { return parent.getY1() + startOffset * (parent.getY4()-parent.getY1()); }
        float getY2() { return parent.getY2() + startOffset * (parent.getY3()-parent.getY2()); }
        float getY3() { return parent.getY2() + endOffset * (parent.getY3()-parent.getY2()); }
        float getY4() { return parent.getY1() + endOffset * (parent.getY4()-parent.getY1()); }

        public float getFontSize() {
            return parent.getFontSize();
        }

        public String toString() {
            return "[SubText: \""+getText()+"\" "+startOffset+"-"+endOffset+" of "+parent+"]";

        }

        public float getOffset(int i) {
            if(i<0 || i>length) {
                throw new ArrayIndexOutOfBoundsException("" +i);
            } else {
                // The offset is rescaled from the parent's 0..1 range to this part's range. Index
                // 0 gives 0 and index length gives 1.
                return (parent.getOffset(i+start) - startOffset) / (endOffset-startOffset);
            }
        }

        public Paint getColor() {
            return parent.getColor();
        }

        public String getFontName() {
            return parent.getFontName();
        }

        public String getText() {
            return parent.getText().substring(start,start+length);
        }

		public int compareTo(Object o) {
			if(o instanceof SubText) {
				if(this.parent==((SubText)o).parent) {
					// Parts of the same item are ordered by where they start in its text.
					return this.start - ((SubText)o).start;
				} else {
					return this.parent.compareTo(((SubText)o).parent);
				}
			} else {
				return parent.compareTo(o);
			}
		}

        public boolean equals(Object o) {
            if(o instanceof SubText) {
                return ((SubText)o).parent==parent && ((SubText)o).start==start && ((SubText)o).length==length;
            } else {
                return o==this;
            }
        }

        public Text getRowPrevious() {
            if(start>0) {
                return new SubText(parent,0,start);
            } else {
                return parent.getRowPrevious();
            }
        }

        public Text getRowNext() {
            if(start+length<parent.getText().length()) {
                return new SubText(parent,start+length,parent.getText().length()-(start+length));
            } else {
                return parent.getRowNext();
            }
        }
    }

    /**
     * A list kept sorted by a float key, in ascending or descending order, which is
     * searched by binary search with a tolerance on the key.
     */

    private static abstract class SortedList {
        private Object[] items;
        private int size;
        private final float tolerance;
        private final boolean descending;

        SortedList(float tolerance) {
            this(tolerance, false);
        }

        SortedList(float tolerance, boolean descending) {
            this.tolerance = tolerance;
            this.descending = descending;
            items = new Object[20];
        }

        abstract float keyOf(Object o);

        public String toString() {
            String s = "[";
            for(int i=0;i<size;i++) {
                s+=items[i]+(i==size-1 ? "]" : " ");
            }
            return s;
        }

        final int size() {
            return size;
        }

        final void removeAt(int idx) {
            if(idx<0 || idx>=size) {
                throw new ArrayIndexOutOfBoundsException(Integer.toString(idx));
            }
            System.arraycopy(items,idx+1,items,idx,size-idx-1);
            size--;
        }

        final Object get(int idx) {
            if(idx<0 || idx>=size) {
                throw new ArrayIndexOutOfBoundsException(Integer.toString(idx));
            }
            return items[idx];
        }

        final void insert(int idx, Object item) {
            if(size==items.length) {
                Object[] old = items;
                // The array grows by half again when it is full. Since the capacity starts at 20,
                // it never grows from 0.
                items = new Object[size+(size>>1)];
                System.arraycopy(old,0,items,0,idx);
                System.arraycopy(old,idx,items,idx+1,size-idx);
            } else {
                System.arraycopy(items,idx,items,idx+1,size-idx);
            }
            items[idx] = item;
            size++;
        }

        final boolean replace(Object find, Object replace) {
            for(int i=0;i<size();i++) {
                if(items[i]==find) {
                    items[i] = replace;
                    return true;
                }
            }
            return false;
        }

        final int search(float key) {
            int low = 0;
            int high = size-1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                float midkey = keyOf(items[mid]);
                // Any entry within the tolerance is a match. Because this is a binary search, it
                // may not be the closest such entry.
                if (Math.abs(midkey-key)<=tolerance) {
                    return mid;
                }
                // For a descending list the direction of the search is flipped.
                if ((midkey < key) == !descending) {
                    low = mid + 1;
                } else {
                    high = mid - 1;
                }
            }
            // When nothing matches, this encodes the insertion point as -(point+1), which is
            // always negative.
            return -(low + 1);  // key not found.
        }

        final void mergeFrom(SortedList other) { 
            if(other.getClass()==this.getClass()) {
                for(int j=0;j<other.size();j++) {
                    Object o = other.get(j);
                    int idx = search(keyOf(o));
                    // Both a match and an insertion point insert the item at that index, so
                    // duplicate keys are kept. A matched item goes before the existing one.
                    if(idx<0) {
                        idx=-idx-1;
                    }
                    insert(idx, o);
                }
            } else {
                throw new IllegalArgumentException("Merging different arrays");
            }
        }
    }

    private static final class ColumnList extends SortedList {
        final float position;
        private int index;

        ColumnList(float position) {
            // Column entries are keyed by start Y with no tolerance.
            super(0);
            this.position = position;
        }
        float keyOf(Object o) {
            return ((TextItem)o).getStartY();
        }
        float getPosition() {
            return position;
        }

        int getIndex() {
            return index;
        }

        void setIndex(int i) {
            index = i;
        }
        
        public String toString() {
            String s = super.toString();
            return "[sc="+index+" l="+position+" "+s.substring(1);
        }
    }

    private static final class RowList extends SortedList {
        private final float bottom;
        private float top;
        private int index;

        RowList(float bottom, float top) {
            // Row entries are keyed by start X with a tolerance of 1.
            super(1);
            this.top = top;
            this.bottom = bottom;
        }

        float keyOf(Object o) {
            return ((TextItem)o).getStartX();
        }

        float getBottom() {
            return bottom;
        }

        float getTop() {
            return top;
        }

        int getIndex() {
            return index;
        }

        void setTop(float top) {
            this.top = top;
        }

        void setIndex(int i) {
            index = i;
        }

        /**
         * The span is the horizontal space taken up by the whole line, ie the 
         * distance from the start of the first TextItem to the end of the last TextItem on the line
         */

        float getSpan() {
            return size()==0?0 : ((TextItem)get(size()-1)).getEndX() - ((TextItem)get(0)).getStartX();
        }

        public String toString() {
            String s = super.toString();
            return "[l="+index+" b="+bottom+" "+s.substring(1);
        }

        final float maxOverlap(SortedList other) { 
            float bestoverlap = 0;
            float overlap;
            int i=0,j=0;
            // Both rows must be non-empty, because get(0) throws otherwise.
            TextItem left1 = (TextItem)get(i);
            TextItem left2 = (TextItem)other.get(j);
            while(i<size() && j < other.size()) {
                if(left2.getY1()==left2.getY4() && left1.getY1()==left1.getY4()) { // only horizontal text
                    overlap = Math.min(left1.getX4(), left2.getX4()) - Math.max(left1.getX1(), left2.getX1());
                    if(overlap>0) {
                        // The result is the overlap as a fraction of the shorter of the two items.
                        // Only horizontal items are counted.
                        bestoverlap = Math.max(bestoverlap, Math.max(overlap/left1.getLength(), overlap/left2.getLength()));
                    }
                }
                // The two rows are walked left to right together, always advancing the item that
                // ends first.
                if(j==other.size() || left1.getX4()<left2.getX4()) {
                    i++;
                    if(i<size()) {
                        left1 = (TextItem)get(i);
                    }
                } else {
                    j++;
                    if(j<other.size()) {
                        left2 = (TextItem)other.get(j);
                    }
                }
            }
            return bestoverlap;
        }
    }
}
