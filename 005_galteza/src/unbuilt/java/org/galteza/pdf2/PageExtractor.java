/*
 * Collects the text runs and images reported while a page's content stream is parsed, then sorts
 * the text into rows keyed by bottom edge and columns keyed by left edge, so that it can be read
 * back in display order, searched, laid out as spaced plain text or cropped to a shape. Each
 * public accessor first calls extract. extract waits for any thread already holding the extractor
 * and then parses the content stream through a TransformFormatter. The formatter feeds addText and
 * addImage. finish then builds the grid and sets extracted. tryStart, release and finish share one
 * claim, held in extractThread and guarded by this object's monitor. Text is shifted by the media
 * box origin, and both text and images are rotated by the page orientation as they are stored.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts the text and images drawn on a {@link PDFPage}. Text is placed into
 * a grid of rows and columns so that it can be returned in display order,
 * searched, converted to a plain-text layout or cropped to a shape.
 * <p>
 * Supported options, set with {@link #setOption}:
 * <dl>
 * <dt>IgnoreArtifacts</dt><dd>"none" to keep all text, "all" or "true" to drop all
 *  text marked as an artifact, or a regular expression matching the artifact types to drop.</dd>
 * <dt>RawText</dt><dd>"true" to skip the ordering of text into rows and columns.</dd>
 * </dl>
 */
public class PageExtractor {

    /**
     * rows holds RowList objects ordered by descending bottom, and columns holds ColumnList
     * objects ordered by ascending left position. Both match keys within 1 unit, and both are
     * created in tryStart.
     */
    private ItemList rows, columns;
    /**
     * textItems holds TextItem objects in content order after adjacent runs are merged; finish
     * also removes items that overlap and are dropped.
     */
    private ArrayList textItems, images;
    /**
     * Held weakly, so the extractor does not keep the page reachable; getPage throws once the page
     * has been collected.
     */
    private final WeakReference pageRef;
    private boolean debug, rawText;
    /**
     * Volatile because isExtracted reads it without taking the monitor.
     */
    private volatile boolean extracted;
    /**
     * The orientation and size are copied once from the page and used by the TextItem and Image
     * constructors to rotate corner coordinates.
     */
    private final int pageOrientation;
    private final int pageWidth;
    private final int pageHeight;
    /**
     * Read from the TextColorDistance property in tryStart. A value of 0 turns off the CIEXYZ
     * comparison in colorsClose, so only equal paints count as close.
     */
    private int colorDistance;
    /**
     * When null, all artifact text is kept; otherwise addText drops text whose artifact type
     * matches the whole pattern.
     */
    private Pattern artifactPattern;
    private final boolean fixEncoding;
    /**
     * Gap limits as multiples of a space width. With a space width of 3, gaps from -1.5 up to but
     * not including 4.5 are merged, and a space is inserted when the gap exceeds 1.998.
     */
    private float[] spaceTolerance = {
            -0.5f,
            0.666f,
            1.5f
    };

    /**
     * The thread that currently owns extraction; it is null when no one does.
     */
    private Thread extractThread;
    /**
     * Lower-left corner of the page's RawMediaBox, subtracted from every text coordinate in
     * addText.
     */
    private final float originX;
    private final float originY;
    /**
     * True when the OnlyLTRAppend property is absent; in that case addText also tries joining a
     * new run in front of the previous one.
     */
    private final boolean onlyLtrAppend = PDF.getPropertyManager().getProperty("OnlyLTRAppend") == null;
    /**
     * Passed to the TransformFormatter during parsing and set to null in finish once it is no
     * longer needed.
     */
    private PageContentExtractor contentResources;

    /**
     * Cached class object passed to PDF.isTrusted; it is loaded at most once, on first
     * construction.
     */
    static Class pageExtractorClass;

    PageExtractor(PDFPage page, PageContentExtractor contentResources) {
        pageRef = new WeakReference(page);
        this.contentResources = contentResources;
        // fixEncoding is the negation of PDF.isTrusted for this class, and the TextItem
        // constructor reads it for every run.
        fixEncoding = !PDF.isTrusted(pageExtractorClass == null ? (pageExtractorClass=loadClass("org.galteza.pdf2.PageExtractor")) : pageExtractorClass);
        pageOrientation = page.getPageOrientation();
        pageWidth = page.getWidth();
        pageHeight = page.getHeight();
        // Only the first two entries of the box, its lower-left corner, are kept.
        float[] box = page.getBox("RawMediaBox");
        originX = box[0];
        originY = box[1];
    }

    /*** Create the ArrayLists to store the text and images ***/

    synchronized boolean tryStart() {
        synchronized(this) {
            if (extractThread == null && ! extracted) {
                String propValue = PDF.getPropertyManager().getProperty("TextColorDistance");
                colorDistance = propValue==null ? 0 : Integer.parseInt(propValue);
                extractThread = Thread.currentThread();
                textItems = new ArrayList();
                images = new ArrayList();
                // Columns are keyed by their fixed left position; rows are keyed by bottom in
                // descending order, so higher text comes first.
                columns = new ItemList(1f) { float getKey(Object a) { return ((ColumnList)a).getPosition(); } };
                rows = new ItemList(1f, true) { float getKey(Object a) { return ((RowList)a).getBottom(); } };
                return true;
            }
            return false;
        }
    }

    /**
     * Only the owning thread can drop the claim; notifyAll wakes threads waiting in extract.
     */
    synchronized void release() {
        if (extractThread == Thread.currentThread()) {
            extractThread = null;
            notifyAll();
        }
    }

    /**
     * Images are not shifted by the media box origin, unlike text in addText.
     */
    void addImage(PDFImage image, Color color, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        images.add(new Image(image, color, x0, y0, x1, y1, x2, y2, x3, y3));
    }

    /**
     * Called during parsing for each text run, with the corners in the order start-bottom,
     * start-top, end-top, end-bottom. The run is appended to textItems, or joined onto the last
     * stored run when the two can merge and the gap lies within the space tolerances.
     */
    void addText(String text, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float fontsize, PDFFont font, Paint color, float[] offsets, float baseline, int[] byteOffsets, String artifactType) {
        // A null artifact type always passes; otherwise the run is dropped only when the pattern
        // matches the whole type string.
        if (artifactType == null || artifactPattern == null || ! artifactPattern.matcher(artifactType).matches()) {
            x0 -= originX;
            x1 -= originX;
            x2 -= originX;
            x3 -= originX;
            y0 -= originY;
            y1 -= originY;
            y2 -= originY;
            y3 -= originY;
            TextItem item = new TextItem(text, x0, y0, x1, y1, x2, y2, x3, y3, fontsize, font, color, offsets, baseline, byteOffsets, artifactType);
            // The first run has nothing to merge with.
            if (textItems.size() == 0) {
                textItems.add(item);                
            } else {
                TextItem prev = (TextItem)textItems.get(textItems.size()-1);
                // canMerge requires the same font size, the same font or base name, close colors,
                // and runs lying on one line.
                if (prev.canMerge(item)) {
                    float xmove = item.getX0() - prev.getX3();
                    float ymove = item.getY0() - prev.getY3();
                    // Gap from the end of the previous run to the start of this one. Example: a
                    // gap of 2.5 with a space width of 3 is at least -1.5 and below 4.5, so the
                    // runs merge, and since 2.5 exceeds 1.998 one space is inserted.
                    float spaceDistance = (float)Math.sqrt(xmove * xmove + ymove * ymove);
                    float spaceWidth = item.getSpaceWidth();
                    // The space width comes from the new run's font and size, not from the
                    // previous run's.
                    if (spaceDistance >= spaceWidth * spaceTolerance[0] && spaceDistance < spaceWidth * spaceTolerance[2]) {
                        prev.merge(item, spaceDistance > spaceWidth * spaceTolerance[1] ? 1 : 0, spaceWidth);
                        item = null;
                    } else if (onlyLtrAppend) {
                        // Tests the reverse order, where the new run ends where the previous one
                        // starts; the new run absorbs the previous one and takes its slot in the
                        // list.
                        spaceDistance = (float)Math.sqrt((prev.getX0() - item.getX3())*(prev.getX0() - item.getX3()) + (prev.getY0() - item.getY3()) * (prev.getY0() - item.getY3()));
                        if (spaceDistance >= spaceWidth * spaceTolerance[0] && spaceDistance < spaceWidth * spaceTolerance[2]) {
                            item.merge(prev, spaceDistance > spaceWidth * spaceTolerance[1] ? 1 : 0, spaceWidth);
                            textItems.set(textItems.size()-1, item);
                            item = null;
                        }
                    }
                }
                if (item != null) textItems.add(item);
            }
        }
    }

    /*** Cut up the data into rows and columns, order them in columns then rows ***/

    private synchronized void extract() {
        while (true) {
            synchronized(this) {
                if (extractThread == null)
                    break;
            }
            // An interrupt is swallowed and the loop simply checks the claim again.
            try { wait(); } catch (InterruptedException e) {}
        }
        // Another thread may have completed extraction while this one waited.
        if (extracted)
            return;

        PDFPage page = getPage();
        page.flush();
        InputStream in = page.getContentStream();
        try {
            TransformFormatter filter = new TransformFormatter();
            filter.setContentResources(this.contentResources);
            // The claim is taken inside the try, after the formatter is set up, so this thread
            // becomes the owner that finish checks for.
            tryStart();
            filter.setPageExtractor(this);
            GraphicsState gs = new GraphicsState(null);
            // The initial clip covers the whole page, using the page's width and height.
            gs.setClip(0, 0, page.getWidth(), page.getHeight());
            filter.parse(in, gs);
        } catch (Exception e) {
            // A parse failure is only logged; finish still runs, so any text gathered before the
            // error is still arranged and returned.
            PDF.log.warning("PE2", "Error parsing stream",e);
        } finally {
            try { if (in != null) in.close(); } catch (Exception e) {}
        }
        finish();
    }

    /**
     * Does nothing unless called by the owning thread before extraction is marked done. With
     * RawText set, the grid is never built and rows stays empty, which is why the ordered
     * accessors refuse to run.
     */
    synchronized void finish() {
        if (!extracted && extractThread == Thread.currentThread()) {
            contentResources = null;
            if (! rawText) {
                // placeInGrid returns null when the item was placed, the item itself when it was
                // dropped, or an earlier item it replaced.
                for (int i = 0; i < textItems.size(); i++) {
                    TextItem item = (TextItem)textItems.get(i);
                    TextItem olditem = placeInGrid(item);
                    if (olditem == item)
                        textItems.remove(i--);
                    else if (olditem != null) {
                        // The replaced item was stored earlier, so it sits before i; removing it
                        // shifts the current item back one place, and i-- keeps the loop in step.
                        textItems.remove(olditem);
                        i--;
                    }
                }
                // mergeRows and computeLineOffsets read rows.get(0), which throws on an empty
                // list.
                if (rows.size() > 0) {
                    debug = PDF.isDebugEnabled("Extractor");
                    // Steps run in order: one-item columns are folded into their rows, lined-up
                    // rows are joined, and then indexes are assigned because they are positions in
                    // the final lists. Column widths depend on those indexes, and line offsets
                    // depend on the final rows.
                    joinColumnPairs();
                    mergeRows();
                    if (debug) {
                        for (int i = 0; i < columns.size(); i++)
                            PDF.log.debug("Extractor","-> COL["+i+"] = "+columns.get(i));
                        for (int i = 0; i < rows.size(); i++)
                            PDF.log.debug("Extractor","-> ROW["+i+"] = "+rows.get(i));
                    }
                    assignIndexes();
                    computeColumnWidths();
                    computeLineOffsets();
                }
            }
            extractThread = null;
            extracted = true;
            notifyAll();
        }
    }

    /**
     * Indicate whether this PageExtractor has completed extracting its text and
     * images yet.
     */
    public boolean isExtracted() {
        // Does not trigger or wait for extraction.
        return extracted;
    }

    /**
     * Set an option; "ignoreartifacts" and "rawtext" are recognised.
     */
    public void setOption(String aKey, String aValue) {
        // Keys are matched case-insensitively. The ignoreartifacts values "none", "all" and "true"
        // are matched case-sensitively, and any other value is compiled as a regular expression.
        // addText reads the pattern during parsing and finish reads rawText, so an option set
        // after extraction has no effect on results already built.
        if ("ignoreartifacts".equalsIgnoreCase(aKey)) {
            if ("none".equals(aValue)) {
                artifactPattern = null;
            } else if ("all".equals(aValue) || "true".equals(aValue)) {
                artifactPattern = Pattern.compile(".*");
            } else {
                artifactPattern = Pattern.compile(aValue);
            }
        } else if ("rawtext".equalsIgnoreCase(aKey)) {
            rawText = "true".equalsIgnoreCase(aValue);
        }
    }
    /*** Everything to do with placing text into the grid ***/

    private TextItem placeInGrid(TextItem item) {
        float left = item.getLeft();
        float right = item.getRight();
        float bottom = item.getBottom();
        float top = item.getTop();

        // Add the text to the appropriate row
        int rowNum = rows.find(bottom);
        if (rowNum >= 0) {
            RowList rowList = (RowList)rows.get(rowNum);
            int colnum = rowList.find(left);
            if (colnum >= 0) {      // Overlapping text
                TextItem olditem = (TextItem)rowList.get(colnum);
                // Ties go to the new item, because the test is a strict greater-than.
                if (olditem.getText().trim().length() > item.getText().trim().length()) {
                    return item;    // Keep the longer of the two overlapping items
                }
                // The replaced item must also be swapped in its column, which is found by its own
                // left edge.
                int prev = columns.find(olditem.getLeft());
                if (prev >= 0) {
                    rowList.replace(olditem, item);
                    ((ColumnList)columns.get(prev)).replace(olditem, item);
                    return olditem;
                } else {
                    // Shouldn't happen
                    PDF.log.warning("PE1","Impossible condition! " + item + " overlaps with " + olditem + " colnum=" + prev);
                    return item;
                }
            } else {
                // A negative find result is -(insertion point + 1), so this recovers the index
                // that keeps the row sorted by left edge.
                rowList.insert(-colnum-1, item);
                // The row's top grows to the highest top among its items, while its bottom stays
                // at the value of the first item placed in it.
                rowList.setTop(Math.max(rowList.getTop(), top));
            }
        } else {
            RowList rowList = new RowList(bottom, top);
            rows.insert(-rowNum-1, rowList);
            rowList.insert(0, item);
        }

        // Add the text to the appropriate column
        int colnum = columns.find(left);
        if (colnum >= 0) {
            ColumnList columnList = (ColumnList)columns.get(colnum);
            int lineNum = columnList.find(bottom);
            if (lineNum < 0)
                columnList.insert(-lineNum-1, item);
        } else {
            ColumnList columnList = new ColumnList(left);
            columns.insert(-colnum-1, columnList);
            columnList.insert(0, item);
        }
        return null;
    }

    // If two consecutive rows line up, merge them into one
    void mergeRows() {
        RowList last = (RowList)rows.get(0);
        float lastTop = last.getTop();
        float lastBottom = last.getBottom();
        for (int i = 1; i < rows.size(); i++) {
            RowList rowList = (RowList)rows.get(i);
            float rowTop = rowList.getTop();
            float rowBottom = rowList.getBottom();
            // rowTop > lastBottom means the lower row's top reaches above the upper row's bottom,
            // so the two bands overlap.
            if (rowTop > lastBottom) {
                float spandiff = rowList.getSpan() - last.getSpan();
                // The lower row is at least as wide and its top reaches the upper row's midpoint.
                // Example: upper row 700 to 712, lower row 696 to 707, lower span 200 against 50.
                // Then 707 > 700 and (712+700)/2 = 706 <= 707, so the rows are joined if overlap
                // is below 0.1.
                if (spandiff >= 0 && (lastTop + lastBottom) / 2 <= rowTop) {
                    if (rowList.overlap(last) < .1) {   // Allow for very minor overlaps
                        rowList.merge(last);
                        // The upper row is removed and i is stepped back, so rowList, now at index
                        // i, is compared with the following row next.
                        rows.remove(--i);
                    }
                } else if (spandiff < 0 && (rowTop + rowBottom)/2 >= lastBottom && rowList.overlap(last) < .1) {
                    last.merge(rowList);
                    rows.remove(i--);
                    rowList = last;
                }
            }
            last = rowList;
            lastTop = rowTop;
            lastBottom = rowBottom;
        }
    }

    // Eliminate one-row columns that look like mistakes, merging their
    // text into the previous item in the row where possible.
    void joinColumnPairs() {
        for (int i = 0; i < rows.size(); i++) {
            RowList rowList = (RowList)rows.get(i);
            TextItem last = (TextItem)rowList.get(0);
            for (int j = 1; j < rowList.size(); j++) {
                TextItem item = (TextItem)rowList.get(j);
                // When no column is found for the item, last is left unchanged.
                int colnum = columns.find(item.getLeft());
                if (colnum >= 0) {
                    ColumnList column = (ColumnList)columns.get(colnum);
                    if (column.size() == 1) {
                        // We found a one-row column that may be able to be merged
                        int numberSpaces = last.spacesBetween(item);
                        if (numberSpaces < 5 && numberSpaces >= 0) {
                            if (last.canMerge(item)) {
                                // last is not advanced after a merge, so further one-item columns
                                // in the row can join onto the same growing item.
                                last.merge(item, numberSpaces, item.getSpaceWidth());
                                textItems.remove(item);
                                rowList.remove(j--);
                            } else {
                                last = item;
                            }
                            if (column.size() == 1)
                                columns.remove(colnum);
                            else
                                throw new Error();
                        } else {
                            last = item;
                        }
                    } else {
                        last = item;
                    }
                }
            }
        }
    }

    // Go back through each row and column index each item
    void assignIndexes() {
        for (int i = 0; i < rows.size(); i++) {
            RowList rowList = (RowList)rows.get(i);
            for (int j = 0; j < rowList.size(); j++) {
                TextItem item = (TextItem)rowList.get(j);
                item.setRowIndex(i);
                item.setColumnIndex(-1);
            }
        }
        for (int i = 0; i < columns.size(); i++) {
            ColumnList colList = (ColumnList)columns.get(i);
            for (int j = 0; j < colList.size(); j++) {
                TextItem item = (TextItem)colList.get(j);
                item.setColumnIndex(i);
            }
        }
    }

    // Determine how wide each column should be
    void computeColumnWidths() {
        int numColumns = columns.size();
        int[][] dimensions = new int[numColumns+1][numColumns];
        /*
            dimensions[x][y] is the number of characters needed between the start
            of column y and the start of column x; the last entry stands for the
            end of the row.
        */
        float minx = Float.MAX_VALUE;
        float maxx = 0;
        for (int i = 0; i < rows.size(); i++) {
            RowList rowList = (RowList)rows.get(i);
            
            // total counts characters so far in this row, sectionStart is where the current
            // column's text began, and lastColNo is the current column.
            int sectionStart = 0, total = 0, lastColNo = -1;
            TextItem lastItem = null;
            for (int j = 0; j < rowList.size(); j++) {
                TextItem item = (TextItem)rowList.get(j);
                minx = Math.min(minx, item.getLeft());
                maxx = Math.max(maxx, item.getRight());
                int nextColNo = item.getColumnIndex();
                int numberChars = item.getText().length();
                // Items with column -1 add their characters to the current section but never start
                // a new one.
                if (nextColNo >= 0) {
                    // A wide gap of 5 spaces or more is reserved as 2 extra characters.
                    if (lastItem != null && lastItem.spacesBetween(item) >= 5) {
                        total += 2;
                    }
                    if (nextColNo != lastColNo) {
                        if (lastColNo != -1) {
                            // Example: "Name" in column 0, then "Value" in column 1 after a wide
                            // gap: total is 4 + 2 = 6, so dimensions[1][0] is at least 6.
                            dimensions[nextColNo][lastColNo] = Math.max(
                                dimensions[nextColNo][lastColNo],
                                total - sectionStart
                            );
                        }
                        lastColNo = nextColNo;
                        sectionStart = total;
                    }
                }
                total += numberChars;
                lastItem = item;
            }
            // The last column's text must fit before the row's end, which is stored in the extra
            // final entry; in the example, "Value" gives dimensions[2][1] = 11 - 6 = 5.
            if (lastColNo != -1) {
                dimensions[dimensions.length-1][lastColNo] = Math.max(
                    dimensions[dimensions.length-1][lastColNo],
                    total - sectionStart
                );
            }
        }
        // Compute cumulative total for each column, this is how wide the margins need to be
        int[] colPos = new int[numColumns+1];
        boolean changed;
        // Raises each colPos[x] to colPos[y] + dimensions[x][y] for every y before it, and repeats
        // until a pass changes nothing. In the example this gives colPos[1] = 6 and colPos[2] =
        // 11.
        do {
            changed = false;
            if (debug) debugGrid(dimensions, colPos, -1);
            for (int x = 0; x <= numColumns; x++)
                for (int y = 0; y < x; y++)
                    if (dimensions[x][y] != 0 && colPos[x] < colPos[y] + dimensions[x][y]) {
                        colPos[x] = colPos[y] + dimensions[x][y];
                        changed = true;
                    }
        } while (changed);
        // Move each column towards its proportional position on the page,
        // without pushing it into the columns that follow it
        for (int x = numColumns - 1; x > 0; x--) {
            // Proportional target. Example: column 1 at x = 300 on a page whose text spans 100 to
            // 500, with a total width of 11, gives 200 / 400 * 11 = 5.5, which rounds to 6.
            int wantedPos = Math.round((((ColumnList)columns.get(x)).getPosition() - minx) / (maxx-minx) * colPos[numColumns]);
            for (int y = x + 1; y <= numColumns; y++)
                if (dimensions[y][x] != 0)
                    wantedPos = Math.min(wantedPos, colPos[y] - dimensions[y][x]);
            // A column never moves left of the position the constraints gave it.
            colPos[x] = Math.max(colPos[x], wantedPos);
            if (debug) debugGrid(dimensions, colPos, x);
        }
        for (int i = 0; i < numColumns; i++)
            ((ColumnList)columns.get(i)).setWidth(colPos[i]);
    }

    // Debug method, logs the grid for one column, or all columns if colnum is -1
    static void debugGrid(int[][] dim, int[] pos, int colnum) {
        int min = colnum;
        int max = colnum + 1;
        if (colnum == -1) {
            min = 0;
            max = dim.length;
        }
        for (int i = min; i < max; i++) {
            StringBuffer buf = new StringBuffer();
            buf.append("COL["+(i)+"]=[");
            for (int j = 0; j < i; j++) {
                String s = Integer.toString(dim[i][j]);
                buf.append("  ".substring(0,3-s.length())+s+" ");
            }
            for (int j = i; j < dim[i].length; j++) {
                buf.append("  * ");
            }
            buf.append("] - s="+pos[i]);
            PDF.log.debug("Extractor",buf.toString());
        }
    }

    // Now go through the rows and work out the line number of each, from
    // the gap to the previous row measured in median line heights,
    // clamped to between 1 and 3 lines.
    void computeLineOffsets() {
        RowList prevrow = (RowList)rows.get(0);
        for (int i = 1; i < rows.size(); i++) {
            RowList row = (RowList)rows.get(i);
            float height = medianFontSize(row);
            // Example: the previous bottom is 700, this bottom is 676, and the median height is
            // 12, so 24 / 12 = 2 and the row is two lines down, which buildText shows as one blank
            // line.
            int numlines = Math.max(1, Math.min(3, Math.round((prevrow.getBottom() - row.getBottom()) / height)));
            row.setLineNumber(prevrow.getLineNumber() + numlines);
            prevrow = row;
        }
    }

    /**
     * Each font size is scaled by 1.2 to approximate a line height, and the entry at index
     * length/2 is taken, which is the upper middle for an even count. A row with no items would
     * throw here.
     */
    float medianFontSize(RowList row) {
        float[] sizes = new float[row.size()];
        for (int i = 0; i < row.size(); i++)
            sizes[i] = ((TextItem)row.get(i)).getFontSize() * 1.2f;
        Arrays.sort(sizes);
        return sizes[sizes.length>>1];
    }

    /**
     * Set the tolerances used to decide whether two consecutive pieces of
     * text are joined, as multiples of the width of a space. Text is joined
     * if the gap is at least <code>onchar</code> and less than <code>twospace</code>
     * space widths, and a space is inserted if the gap is more than <code>onspace</code>.
     */
    public void setSpaceTolerance(double onchar, double onspace, double twospace) {
        // The new values affect merging in addText only if set before extraction; buildText reads
        // the middle value whenever text is built.
        spaceTolerance = new float[] {(float)onchar, (float)onspace, (float)twospace};
    }

    /*** Access via methods ***/

    /**
     * Return an unmodifiable list of all the {@link Image} objects
     * on the page, in the order they were found in the page content.
     */
    public Collection getImages() { extract(); return Collections.unmodifiableList(images); }

    /**
     * Return an unmodifiable list of all the {@link Text} objects
     * on the page, in the order they were found in the page content.
     */
    public Collection getTextUnordered() { extract(); return Collections.unmodifiableList(textItems); }

    /**
     * Return the {@link Text} objects on the page row by row, and
     * from left to right within each row.
     */ 
    public Collection getTextInDisplayOrder() {
        if (rawText) throw new IllegalStateException("Cannot call this method with RawText option is set");
        extract(); 
        List ret = new ArrayList(textItems.size());
        for (int rowNum = 0; rowNum < rows.size(); rowNum++) {
            RowList rowList = (RowList)rows.get(rowNum);
            for (int i = 0; i < rowList.size(); i++) {
                ret.add(rowList.get(i));
            }
        }
        return ret;
    }

    /**
     * Returns a <code>List</code> of <code>Text</code> objects
     * for each place that <code>text</code> appears on this
     * page.
     */
    public Collection getMatchingText(String text) { 
        return getMatchingText(new String[] { text } );
    }

    /**
     * Returns a <code>List</code> of <code>Text</code> objects for each place
     * any of the <code>texts</code> appears on this page. Searching is case-sensitive.
     */
    public Collection getMatchingText(String[] texts) { 
        return getMatchingText(texts, false);
    }

    /**
     * Returns a <code>List</code> of <code>Text</code> objects for each place
     * any of the <code>texts</code> appears on this page, optionally ignoring case.
     */
    public Collection getMatchingText(String[] texts, boolean ignoreCase) {
        if (rawText) throw new IllegalStateException("Cannot call this method with RawText option is set");
        extract();
        // Convert array of String to array of lowercase strings if we're ignoring case.
        if (ignoreCase) {
            String[] tmp = new String[texts.length];
            for (int i = 0; i < tmp.length; i++)
                tmp[i] = ((String)texts[i]).toLowerCase();
            texts = tmp;
        }
        List ret = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            RowList row = (RowList)rows.get(i);
            for (int j = 0; j < row.size(); j++) {
                TextItem item = (TextItem)row.get(j);
                String s = item.getText();
                if (ignoreCase)
                    s = s.toLowerCase();
                int k = 0;
                for (int n = 0; n < texts.length; n++) {
                    String text = (String)texts[n];
                    if (text != null && text.length() > 0) {
                        // After each string's search, k is -1, and indexOf treats a negative start
                        // as 0, so the next string is searched from the beginning of the item.
                        while ((k = s.indexOf(text, k)) >= 0) {
                            ret.add(item.getSubText(k, text.length()));
                            k = k + text.length();
                        }
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Return a list of {@link Text} objects for each match of the pattern
     * within the text of a single {@link Text} object.
     */
     
    public Collection getMatchingText(Pattern pattern) {
        if (rawText) throw new IllegalStateException("Cannot call this method with RawText option is set");
        extract();
        List ret = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            RowList row = (RowList)rows.get(i);
            for (int j = 0; j < row.size(); j++) {
                TextItem item = (TextItem)row.get(j);
                Matcher m = pattern.matcher(item.getText());
                while (m.find()) {
                    int r = m.start();
                    ret.add(item.getSubText(r, m.end() - r));
                }
            }
        }
        return ret;
    }
    
    /**
     * Return the whole page as a StringBuffer.
     */
    public StringBuffer getTextAsStringBuffer() {
        if (rawText) throw new IllegalStateException("Cannot call this method with RawText option is set");
        extract();
        // The TreeSet orders items by row index and then left edge, which is the order buildText
        // needs.
        StringBuffer ret = buildText(new TreeSet(textItems), 0, -1);
        ret.append("\n");
        return ret;
    }

    /**
     * Return the text whose left and bottom edges fall within the given rectangle as a StringBuffer
     */
    public StringBuffer getTextAsStringBuffer(float left, float bottom, float right, float top) {
        extract();
        TreeSet items = new TreeSet();
        for (int i = 0; i < textItems.size(); i++) {
            TextItem item = (TextItem)textItems.get(i);
            if (item.getLeft() >= left && item.getLeft() <= right && item.getBottom() >= bottom && item.getBottom() <= top)
                items.add(item);
        }
        StringBuffer ret = buildText(items, 0, -1);
        ret.append("\n");
        return ret;
    }

    /**
     * Return all the text between two {@link Text} objects
     */
    public StringBuffer getText(Text from, int fromoff, Text to, int tooff, boolean includeAll) {
        if (rawText) throw new IllegalStateException("Cannot call this method with RawText option is set");
        if (from instanceof SubTextItem) {
            fromoff = fromoff + ((SubTextItem)from).start;
            from = ((SubTextItem)from).parent;
        }
        if (to instanceof SubTextItem) {
            tooff = tooff < 0 ? ((SubTextItem)to).start + ((SubTextItem)to).length : tooff + ((SubTextItem)to).start;
            to = ((SubTextItem)to).parent;
        }
        return getTextBetween((TextItem)from, fromoff, (TextItem)to, tooff, includeAll);
    }

    /**
     * Gathers the items from one item through the other and builds their text. With includeAll,
     * the walk follows display order, row by row; otherwise it follows content order in textItems.
     * The collected items are sorted by row and left edge before building.
     */
    private StringBuffer getTextBetween(TextItem from, int fromoff, TextItem to, int tooff, boolean includeAll) {
        if (from.getPageExtractor() != this || to.getPageExtractor() != this)
            throw new IllegalArgumentException("Text items must be from this PageExtractor");
        TreeSet items = new TreeSet();
        boolean go = false;
        if (from == to) {
            items.add(from);
        } else if (includeAll) {
            loop: for (int rowNum = 0; rowNum < rows.size(); rowNum++) {
                RowList row = (RowList)rows.get(rowNum);
                for (int i = 0; i < row.size(); i++) {
                    TextItem item = (TextItem)row.get(i);
                    if (item == from || item == to) {
                        // When to is met before from, fromoff and tooff are recomputed from the
                        // two items' text lengths before collecting continues.
                        if (items.size() == 0 && item == to) {
                            int tmp = fromoff;
                            fromoff = to.getText().length() - (tooff < 0 ? 0 : tooff);
                            tooff = from.getText().length() - tmp;
                        }
                        items.add(item);
                        // go flips on at the first endpoint and off at the second, so exactly the
                        // items in between are collected along with both endpoints.
                        go = !go;
                        if (!go) {
                            if (tooff < 0)
                                tooff = item.getText().length();
                            break loop;
                        }
                    } else if (go) {
                        items.add(item);
                    }
                }
            }
        } else {
            for (int i = 0; i < textItems.size(); i++) {
                TextItem item = (TextItem)textItems.get(i);
                if (item == from || item == to) {
                    if (items.size() == 0 && item == to) {
                        int tmp = fromoff;
                        fromoff = to.getText().length() - (tooff < 0 ? 0 : tooff);
                        tooff = from.getText().length() - tmp;
                    }
                    items.add(item);
                    go = !go;
                    if (!go) {
                        if (tooff < 0)
                            tooff = item.getText().length();
                        break;
                    }
                } else if (go) {
                    items.add(item);
                }
            }
        }
        return buildText(items, fromoff, tooff);
    }

    /**
     * Builds text from items already sorted by row and left edge. A single item yields the
     * substring from fromoffset to tooffset, with a negative tooffset meaning its end. With
     * several items, each row is indented to its first column's width minus the smallest column
     * width present. Rows are separated by as many newlines as their line numbers differ, and a
     * space is added between items in a row whose gap exceeds spaceTolerance[1] space widths.
     */
    private StringBuffer buildText(SortedSet items, int fromoffset, int tooffset) {
        StringBuffer ret = new StringBuffer();
        if (items.size() == 0) {
            return ret;
        } else if (items.size() == 1) {
            String text = ((TextItem)items.iterator().next()).getText();
            ret.append(text.substring(fromoffset, tooffset<0 ? text.length() : tooffset));
        } else {
            RowList prevrow = null;
            StringBuffer rowtext = new StringBuffer();
            int minrow = Integer.MAX_VALUE, maxrow = -1, mincol=Integer.MAX_VALUE;

            for (Iterator i = items.iterator(); i.hasNext(); ) {
                TextItem item = (TextItem)i.next();
                if (item.getColumnIndex() < mincol && item.getColumnIndex() >= 0)
                    mincol = item.getColumnIndex();
                if (item.getRowIndex() < minrow)
                    minrow = item.getRowIndex();
                if (item.getRowIndex() > maxrow)
                    maxrow = item.getRowIndex();
            }
            // Column widths are character starts from computeColumnWidths. If every item has
            // column -1, the base width is 0.
            int mincolwidth = mincol == Integer.MAX_VALUE ? 0 : ((ColumnList)columns.get(mincol)).getWidth();
            TextItem olditem = null;
            for (Iterator i = items.iterator(); i.hasNext(); ) {
                TextItem item = (TextItem)i.next();
                RowList row = (RowList)rows.get(item.getRowIndex());
                ColumnList col = item.getColumnIndex() < 0 ? null : (ColumnList)columns.get(item.getColumnIndex());
                int colwidth = col == null ? 0 : col.getWidth();
                if (prevrow == null) {
                    if (minrow != maxrow) {
                        // Example: a first item in a column starting at 10 with a base of 4 is
                        // padded with 6 spaces, then fromoffset more spaces so the cut text stays
                        // aligned.
                        while (colwidth - mincolwidth > rowtext.length())
                            rowtext.append(" ");
                        for (int l = 0; l < fromoffset; l++)
                            rowtext.append(" ");
                    }
                    rowtext.append(item.getText().substring(fromoffset));
                } else {
                    if (prevrow != row) {
                        ret.append(rowtext);
                        // Example: line numbers 3 and 5 give two newlines, leaving one blank line.
                        for (int l = prevrow.getLineNumber(); l < row.getLineNumber(); l++)
                            ret.append("\n");
                        rowtext = new StringBuffer();
                        olditem = null;
                    }
                    if (minrow != maxrow) {
                        while (rowtext.length() < colwidth - mincolwidth) {
                            rowtext.append(" ");
                        }
                    }
                    // No space is added if the row already ends in one, or if the row holds only
                    // one character so far.
                    if (olditem != null && rowtext.length()>1 && rowtext.charAt(rowtext.length()-1) != ' ') {
                        if (item.getX0() - olditem.getX3() > olditem.getSpaceWidth() * spaceTolerance[1])
                            rowtext.append(" ");
                    }
                    // Only the final item is cut at tooffset.
                    if (i.hasNext() || tooffset < 0)
                        rowtext.append(item.getText());
                    else
                        rowtext.append(item.getText().substring(0,tooffset));
                }
                prevrow = row;
                olditem = item;
            }
            ret.append(rowtext);
        }
        return ret;
    }

    /**
     * Return the {@link PDFPage} associated with this PageExtractor
     */
    public PDFPage getPage() {
        // The page is held only weakly, so it may already be gone.
        PDFPage ret = (PDFPage)pageRef.get();
        if (ret == null)
            throw new IllegalStateException("Page has been gc'd");
        return ret;
    }
         
    /**
     * Equal paints are always close. Two Colors with a positive colorDistance are close when the
     * straight-line distance between their CIEXYZ values is below colorDistance. Any other pair is
     * not close.
     */
    private boolean colorsClose(Paint a, Paint b) {
        if (a.equals(b))
            return true;
        if (a instanceof Color && b instanceof Color && colorDistance > 0) {
            float[] xyza = ((Color)a).getColorSpace().toCIEXYZ(((Color)a).getComponents(null));
            float[] xyzb = ((Color)b).getColorSpace().toCIEXYZ(((Color)b).getComponents(null));
            double dist = Math.sqrt((xyza[0]-xyzb[0])*(xyza[0]-xyzb[0])+(xyza[1]-xyzb[1])*(xyza[1]-xyzb[1])+(xyza[2]-xyzb[2])*(xyza[2]-xyzb[2]));
            return dist < colorDistance;
        }
        return false;
    }

    /**
     * Replaces every occurrence of the one-character ligature with its expansion and widens the
     * offsets array by result.length() - 1 for each occurrence. Each new character gets
     * offsets[pos] divided by the expansion's length. Example: replacing one ligature with "ffi"
     * in a 5-character run grows offsets from 5 to 7 entries.
     */
    private static float[] replaceLigatures(StringBuffer sb, float[] offsets, String ligature, String result) {
        String str = sb.toString();
        int pos;
        while ((pos = str.indexOf(ligature)) >= 0) {
            sb.replace(pos, pos + 1, result);
            str = sb.toString();
            float[] newoffsets = new float[offsets.length + result.length() - 1];
            System.arraycopy(offsets, 0, newoffsets, 0, pos);
            System.arraycopy(offsets, pos + 1, newoffsets, pos + result.length(), offsets.length - 1 - pos);
            for (int i = 0; i < result.length(); i++)
                newoffsets[pos+i] = offsets[pos] / result.length();
            offsets = newoffsets;
        }
        return offsets;
    }

    /**
     * Crop a collection of {@link Text} objects to the parts that lie within
     * a shape. Each item is kept whole, dropped, or split into the runs of
     * characters whose edges fall inside the shape.
     */

    public static Collection cropText(Collection textItems, Shape shape) {
        Collection ret = new ArrayList();
        for (Iterator i = textItems.iterator(); i.hasNext(); ) {
            Text item = (Text)i.next();
            float[] corners = item.getCorners();
            Shape gp = null;
            // The tests are y0 == y3, x0 == x1, x2 == x3 and y1 == y2: the bottom and top are
            // level and both sides are vertical.
            if (corners[1] == corners[7]
                    && corners[0] == corners[2]
                    && corners[4] == corners[6]
                    && corners[3] == corners[5]) {
                gp = new Rectangle2D.Float(Math.min(corners[0], corners[6]), Math.min(corners[1], corners[3]), Math.abs(corners[6] - corners[0]), Math.abs(corners[3] - corners[1]));
            } else {
                GeneralPath gpath = new GeneralPath();
                gpath.moveTo(corners[0], corners[1]);
                gpath.lineTo(corners[2], corners[3]);
                gpath.lineTo(corners[4], corners[5]);
                gpath.lineTo(corners[6], corners[7]);
                gpath.closePath();
                gp = gpath;
            }
            if (gp instanceof Rectangle2D && shape.contains((Rectangle2D)gp)) {
                ret.add(item);
            } else if (gp instanceof Rectangle2D && !shape.intersects((Rectangle2D)gp)) {   // Totally missed
            } else {
                BitSet bitset = new BitSet(item.getTextLength()+1);
                // Boundary i2 lies at fraction getOffset(i2) along the text. Both the point on the
                // x0–x3 edge and the point on the x1–x2 edge there must be inside the shape.
                for (int i2 = 0; i2 <= item.getTextLength(); i2++) {
                    float offset = item.getOffset(i2);
                    float topx = corners[0] + (corners[6]-corners[0]) * offset;
                    float topy = corners[1] + (corners[7]-corners[1]) * offset;
                    float bottomx = corners[2] + (corners[4]-corners[2]) * offset;
                    float bottomy = corners[3] + (corners[5]-corners[3]) * offset;
                    if (shape.contains(topx, topy) && shape.contains(bottomx, bottomy))
                        bitset.set(i2);
                }
                // All length+1 boundaries being inside means the whole item fits.
                if (bitset.cardinality() == item.getTextLength() + 1) {
                    ret.add(item);
                } else {
                    int off;
                    // A run of inside boundaries from on to off - 1 covers off - on - 1
                    // characters. Example: boundaries 1, 2 and 3 inside gives on = 1 and off = 4,
                    // so getSubText(1, 2) keeps characters 1 and 2, whose both edges fall inside.
                    for (int on = bitset.nextSetBit(0); on >= 0; on = bitset.nextSetBit(off)) {
                        off = bitset.nextClearBit(on);
                        if (off - on - 1 > 0)
                            ret.add(item.getSubText(on, off - on - 1));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Encapsulates an image drawn on a page
     */
    public class Image {
        private final PDFImage image;
        private final Color color;
        private final float x0,y0,x1,y1,x2,y2,x3,y3;
        private RenderedImage renderedImage;

        /**
         * The four corner pairs are rotated into page orientation: 0 keeps them, 90 swaps x and y
         * with y measured from the page height, 180 mirrors both axes, and any other value takes x
         * from the page width minus y and y from x.
         */
        Image(PDFImage image, Color color, float left, float bottom, float right, float top, float nexright, float nextop, float nextleft, float nextbottom) {
            x0 = pageOrientation == 0 ? left : pageOrientation == 90 ? bottom : pageOrientation == 180 ? pageWidth-left : pageWidth-bottom;
            x1 = pageOrientation == 0 ? right : pageOrientation == 90 ? top : pageOrientation == 180 ? pageWidth-right : pageWidth-top;
            x2 = pageOrientation == 0 ? nexright : pageOrientation == 90 ? nextop : pageOrientation == 180 ? pageWidth-nexright : pageWidth-nextop;
            x3 = pageOrientation == 0 ? nextleft : pageOrientation == 90 ? nextbottom : pageOrientation == 180 ? pageWidth-nextleft : pageWidth-nextbottom;
            y0 = pageOrientation == 0 ? bottom : pageOrientation == 90 ? pageHeight - left : pageOrientation == 180 ? pageHeight - bottom : left;
            y1 = pageOrientation == 0 ? top : pageOrientation == 90 ? pageHeight - right : pageOrientation == 180 ? pageHeight - top : right;
            y2 = pageOrientation == 0 ? nextop : pageOrientation == 90 ? pageHeight - nexright : pageOrientation == 180 ? pageHeight - nextop : nexright;
            y3 = pageOrientation == 0 ? nextbottom : pageOrientation == 90 ? pageHeight - nextleft : pageOrientation == 180 ? pageHeight - nextbottom : nextleft;
            this.image = image;
            this.color = color;
        }

        /**
         * Return the horizontal dots per inch scan resolution of the image
         */
        public float getDPIX() {
            // Pixel width divided by the drawn width in points, times 72. Example: 600 pixels
            // across 144 points gives 300. abs covers mirrored drawings.
            return (float) Math.abs(getImage().getWidth() / (x2 - x0) * 72);
        }

        /**
         * Return the vertical dots per inch scan resolution of the image
         */
        public float getDPIY() {
            return (float) Math.abs(getImage().getHeight() / (y2 - y0) * 72);
        }

        /**
         * Return the {@link PDFPage} that contains this Image
         */
        public PDFPage getPage() {
            return PageExtractor.this.getPage();
        }

        /**
         * Return the contents of the image as a RenderedImage 
         */
        public synchronized RenderedImage getImage() {
            // The rendered image is fetched once and cached; checked exceptions are rethrown as
            // runtime exceptions.
            if (renderedImage == null) {
                try {
                    renderedImage = image.getRenderedImage();
                } catch (Exception e) {
                    throw PDFObject.toRuntimeException(e);
                }
            }
            return renderedImage;
        }

        /**
         * Returns an int that identifies this image in the PDF, based on the
         * image object number and generation number where known.
         */
        public int getUniqueId() {
            PDF pdf = image.getPDF();
            ObjectTable.FontMatch match = (pdf == null ? null : pdf.getObjectTable().findMatch(image));
            // The object number occupies the low bits and the generation is shifted left 24.
            // Example: object 12, generation 1 gives 12 + 16777216 = 16777228. An image without a
            // match in the object table falls back to its identity hash.
            return match == null ? System.identityHashCode(image) : match.getObjectNumber() + (match.getGeneration() << 24);
        }

        /**
         * Return a reader to the metadata of the image stream
         */
        public Reader getMetaData() throws IOException {
            return image.getDict().getStream().getMetaData();
        }

        /**
         * Return the four corners of the Image as an array of four x,y pairs.
         */
        public float[] getCorners() {
            return new float[] { x0,y0, x1,y1, x2,y2, x3,y3 };
        }

        /**
         * Return the angle of the image in degrees
         */
        public float getAngle() {
            // The start-to-end direction of the bottom edge, shifted so that left-to-right is 0.
            // Example: y3 == y0 with x3 > x0 gives atan2(0, negative) = 180, then 180 + 180 = 360
            // % 360 = 0.
            return (float)(Math.atan2(y3 - y0, x0 - x3) / Math.PI * 180.0 + 180) % 360;
        }
    }

    /**
     * Encapsulates a piece of text drawn on the page.
     */
    public abstract class Text implements Comparable {
        /**
         * Corners run start-bottom (0), start-top (1), end-top (2) and end-bottom (3); left,
         * right, bottom and top below are read from them in that sense.
         */
        abstract float getX0();
        abstract float getY0();
        abstract float getX1();
        abstract float getY1();
        abstract float getX2();
        abstract float getY2();
        abstract float getX3();
        abstract float getY3();
        final float getLeft() { return getX0(); }
        final float getRight() { return getX3(); }
        final float getBottom() { return getY0(); }
        final float getTop() { return getY1(); }

        public float getLength() {
            return distance(getX0(), getY0(), getX3(), getY3());
        }

        /**
         * Level and vertical segments skip the square root.
         */
        final float distance(float x0, float y0, float x1, float y1) {
            if (y0 == y1)
                return x1 > x0 ? x1 - x0 : x0 - x1;
            if (x0 == x1)
                return y1 > y0 ? y1 - y0 : y0 - y1;
            return (float)Math.sqrt((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0));
        }

        public final float[] getCorners() {
            return new float[] { getX0(),getY0(), getX1(),getY1(), getX2(),getY2(), getX3(),getY3() };
        }

        public AnnotationMarkup createAnnotationMarkup(String subtype) {
            AnnotationMarkup annot = new AnnotationMarkup(subtype);
            float[] corners = getCorners();
            // The markup gets the bottom edge's two corners first, then the top edge's.
            annot.setCorners(getX0(), getY0(), getX3(), getY3(), getX1(), getY1(), getX2(), getY2());
            return annot;
        }

        /**
         * Return the angle of the text in degrees, 0 degrees being horizontal
         * text going left-to-right.
         */
        public final float getAngle() {
            return (float)(Math.atan2(getY3() - getY0(), getX0() - getX3()) / Math.PI * 180.0 + 180) % 360;
        }

        /**
         * Return the size of the text in points.
         */
        public abstract float getFontSize();
        
        /**
         * Return the baseline of this text item.
         */
        public abstract float getBaseline();

        /**
         * Return the position of the boundary before the specified character,
         * as a fraction of the length of the text.
         */
        public abstract float getOffset(int offset);
        
        /**
         * Return the PDFPage this text belongs to
         */
        public PDFPage getPage() {
            return PageExtractor.this.getPage();
        }

        /**
         * Return the PageExtractor this text belongs to
         */
        public PageExtractor getPageExtractor() {
            return PageExtractor.this;
        }

        /**
         * Return the Paint object used to draw the text.
         */
        public abstract Paint getColor();
        
        /**
         * Return the Font metadata
         */
        public abstract Reader getFontMetaData() throws IOException;

        /**
         * Return the base name of the Font used to draw the text, without
         * any subset prefix.
         **/
        public abstract String getFontName();
        
        /**
         * Return the text.
         */
        public abstract String getText();
        
        /**
         * Return the length of the text.
         */
        public abstract int getTextLength();
        
        /**
         * Compare to another text piece, ordering by row and then
         * by the lefthand edge.
         */
        public abstract int compareTo(Object obj);

        /**
         * Return the {@link Text} before this one in the same row, or null
         */
        public abstract Text getRowPrevious();
        
        /**
         * Return the {@link Text} after this one in the same row, or null
         */
        public abstract Text getRowNext();

        /**
         * start and len are character positions in this text; the result shares its parent's
         * geometry.
         */
        public abstract Text getSubText(int start, int len);

        /**
         * For a slice this is the whole run it came from; a whole run returns null.
         */
        public abstract Text getPrimaryText();

        public abstract int getPrimaryTextOffset();

        /**
         * The number of content bytes behind the text, which can differ from the character count.
         */
        public abstract int getByteLength();

        public abstract int getByteToCharOffset(int pos);

    }

	// A sorted list of Objects, found by a position key
    // within a certain tolerance
    private abstract static class ItemList {
        /**
         * items is a sorted array with its used length held in count; it starts with room for 20
         * entries.
         */
        private Object[] items;
        private int count;
        private final float tolerance;
        private final boolean descending;

        ItemList(float tolerance) {
            this(tolerance, false);
        }

        ItemList(float tolerance, boolean descending) {
            this.tolerance = tolerance;
            this.descending = descending;
            items = new Object[20];
        }

        abstract float getKey(Object item);

        public String toString() {
            String ret = "[";
            for (int i = 0; i < count; i++) {
                ret += items[i] + (i == count-1 ? "]" : " ");
            }
            return ret;
        }

        final int size() { return count; }

        /**
         * Later entries shift down one place; the slot beyond count keeps its old reference.
         */
        final void remove(int i) {
            if (i < 0 || i >= count)
                throw new ArrayIndexOutOfBoundsException(Integer.toString(i));
            System.arraycopy(items, i+1, items, i, count-i-1);
            count--;
        }
        
        final Object get(int i) {
            if (i < 0 || i >= count)
                throw new ArrayIndexOutOfBoundsException(Integer.toString(i));
            return items[i];
        }
        
        /**
         * When full, the array grows by half, for example from 20 to 30, copying around the
         * insertion point in the same pass.
         */
        final void insert(int at, Object item) {
            if (count == items.length) {
                Object[] tmpobj = new Object[count + (count>>1)];
                System.arraycopy(items, 0, tmpobj, 0, at);
                System.arraycopy(items, at, tmpobj, at+1, count - at);
                items = tmpobj;
            } else {
                System.arraycopy(items, at, items, at+1, count - at);
            }
            items[at] = item;
            count++;
        }
        
        /**
         * Matches by identity and replaces the first occurrence only.
         */
        final boolean replace(Object o, Object n) {
            for (int i = 0; i < size(); i++) {
                if (items[i] == o) {
                    items[i] = n;
                    return true;
                }
            }
            return false;
        }
        
        // Return the index if the number is within range of the specified number
        final int find(float num) {
            int low = 0;
            int high = count - 1;

            while (low <= high) {
                int mid = (low + high) >>> 1;
                float midVal = getKey(items[mid]);

                if (Math.abs(midVal - num) <= tolerance)
                    return mid; // key found

                // For a descending list the comparison is flipped, so larger keys stay toward the
                // front.
                if ((midVal < num) == !descending)
                    low = mid + 1;
                else
                    high = mid - 1;
            }
    
            return -(low + 1);  // key not found.
        }

        // Merge another ColumnList/RowList into this one
        final void merge(ItemList other) {
            // Only lists of the same concrete type can be merged, since keys are read with this
            // list's getKey.
            if (other.getClass() != getClass())
                throw new IllegalArgumentException("Merging different arrays");
            for (int j = 0; j < other.size(); j++) {
                Object obj = other.get(j);
                // An item whose key is within tolerance of an existing one is inserted before that
                // entry.
                int i = find(getKey(obj));
                if (i < 0)
                    i = -i-1;
                insert(i, obj);
            }
        }
    }

    // A column: the text items sharing a left position, ordered by
    // their bottom edge.
    private static final class ColumnList extends ItemList {
        final float position;
        /**
         * Character start of the column, set by computeColumnWidths and used by buildText for
         * indentation.
         */
        private int width;

        ColumnList(float position) {
            // Tolerance 0 means items in a column are matched by exact bottom.
            super(0);
            this.position = position;
        }

        float getKey(Object item) {
            return ((TextItem)item).getBottom();
        }

        float getPosition() {
            return position;
        }
        int getWidth() {
            return width;
        }
        void setWidth(int width) {
            this.width = width;
        }

        public String toString() {
            String supr = super.toString();
            return "[sc="+width+" l=" + position + " " + supr.substring(1);
        }
    }

    // A row: the text items sharing a bottom position, ordered by
    // their left edge
    private static final class RowList extends ItemList {
        private final float bottom;
        private float top;
        private int lineNumber;

        RowList(float bottom, float top) {
            // Items in a row are matched by left edge within 1 unit and kept in ascending order.
            super(1f);
            this.top = top;
            this.bottom = bottom;
        }

        float getKey(Object item) {
            return ((TextItem)item).getLeft();
        }
        
        float getBottom() {
            return bottom;
        }
        
        float getTop() {
            return top;
        }
        
        int getLineNumber() {
            return lineNumber;
        }
        
        void setTop(float top) {
            this.top = top;
        }
        
        void setLineNumber(int ln) {
            lineNumber = ln;
        }
        
        /**
         * Distance from the first item's left edge to the last item's right edge; 0 for an empty
         * row.
         */
        float getSpan() {
            return size() == 0 ? 0 : ((TextItem)get(size()-1)).getRight() - ((TextItem)get(0)).getLeft();
        }
        
        public String toString() {
            String supr = super.toString();
            return "[l=" + lineNumber + " b=" + bottom + " " + supr.substring(1);
        }
        
        /**
         * Walks both rows left to right like a merge, comparing only pairs where both items are
         * level. It returns the largest horizontal overlap as a fraction of the shorter item in
         * the pair. Example: 100–150 and 140–240 overlap by 10, which is 0.2 of the shorter item,
         * so mergeRows will not join those rows.
         */
        final float overlap(ItemList other) {
            float ret = 0;
            int m = 0, n = 0;
            TextItem mtext = (TextItem)get(m);
            TextItem ntext = (TextItem)other.get(n);
            while (m < size() && n < other.size()) {
                if (ntext.getY0() == ntext.getY3() && mtext.getY0() == mtext.getY3()) {
                    float cur = Math.min(mtext.getX3(), ntext.getX3()) - Math.max(mtext.getX0(), ntext.getX0());   // How much the x-coords overlap
                    if (cur > 0)
                        ret = Math.max(ret, Math.max(cur / mtext.getLength(),cur / ntext.getLength()));
                }
                // The item whose right end comes first is advanced, since it cannot overlap
                // anything further right in the other row.
                if (n == other.size() || mtext.getX3() < ntext.getX3()) {
                    m++;
                    if (m < size())
                        mtext = (TextItem)get(m);
                } else {
                    n++;
                    if (n < other.size())
                        ntext = (TextItem)other.get(n);
                }
            }
            return ret;
        }
    }
    
    /**
     * A slice of a TextItem, given by a character start and length. Its corners are interpolated
     * along the parent's edges, using the parent's offset fractions at the two ends.
     */
    private final class SubTextItem extends Text {
        private final TextItem parent;
        private final int start;
        private final int length;
        private final float startFraction;
        private final float endFraction;
        
        SubTextItem(TextItem parent, int start, int length) {
            this.parent = parent;
            this.start = start;
            this.length = length;
            this.startFraction = parent.getOffset(start);
            this.endFraction = parent.getOffset(start+length);
        }

        float getX0() {
            // The start corners sit at startFraction along the parent's bottom (x0 to x3) and top
            // (x1 to x2) edges; the end corners sit at endFraction.
            return parent.getX0() + startFraction * (parent.getX3() - parent.getX0());
        }
        float getX1() {
            return parent.getX1() + startFraction * (parent.getX2() - parent.getX1());
        }
        float getX2() {
            return parent.getX1() + endFraction * (parent.getX2() - parent.getX1());
        }
        float getX3() {
            return parent.getX0() + endFraction * (parent.getX3() - parent.getX0());
        }
        float getY0() {
            return parent.getY0() + startFraction * (parent.getY3() - parent.getY0());
        }
        float getY1() {
            return parent.getY1() + startFraction * (parent.getY2() - parent.getY1());
        }
        float getY2() {
            return parent.getY1() + endFraction * (parent.getY2() - parent.getY1());
        }
        float getY3() {
            return parent.getY0() + endFraction * (parent.getY3() - parent.getY0());
        }

        public float getFontSize() { return parent.getFontSize(); }
        public float getBaseline() { return parent.getBaseline(); }

        public String toString() {
            return "[SubText: \"" + getText() + "\" " + startFraction + "-" + endFraction + " of " + parent + "]";
        }

        public float getOffset(int offset) {
            if (offset < 0 || offset > length)
                throw new ArrayIndexOutOfBoundsException(offset+"");
            // Rescales the parent's fraction to this slice. Example: the slice spans 0.2 to 0.6 of
            // the parent, and the parent boundary is at 0.4, so (0.4 - 0.2) / 0.4 = 0.5.
            return (parent.getOffset(offset + start) - startFraction) / (endFraction - startFraction);
        }

        public Paint getColor() {
            return parent.getColor();
        }
        public Reader getFontMetaData() throws IOException {
            return parent.getFontMetaData();
        }
        public String getFontName() {
            return parent.getFontName();
        }
        public String getText() {
            return parent.getText().substring(start,start+length);
        }
        public int getTextLength() {
            return this.length;
        }
        /**
         * Slices of the same parent order by start; otherwise the parents' order decides.
         */
        public int compareTo(Object obj) {
            if (obj instanceof SubTextItem) {
                if (parent == ((SubTextItem)obj).parent)
                    return start - ((SubTextItem)obj).start;
                else
                    return parent.compareTo(((SubTextItem)obj).parent);
            } else {
                return parent.compareTo(obj);
            }
        }
        /**
         * Slices are equal when they share a parent object and have the same start and length.
         */
        public boolean equals(Object obj) {
            if (obj instanceof SubTextItem) {
                return ((SubTextItem)obj).parent == parent && ((SubTextItem)obj).start == start && ((SubTextItem)obj).length == length;
            } else {
                return obj == this;
            }
        }

        public Text getRowPrevious() {
            // The part of the parent before this slice comes first; a slice at the parent's start
            // defers to the parent's row neighbour.
            return start > 0 ? new SubTextItem(parent, 0, start) : parent.getRowPrevious();
        }
        public Text getRowNext() {
            return start + length < parent.getText().length() ? new SubTextItem(parent, start + length, parent.getText().length() - start - length) : parent.getRowNext();
        }

        /**
         * start is relative to this slice; asking for the whole slice returns it unchanged.
         */
        public Text getSubText(int start, int len) {
            if (start == 0 && len == this.length) {
                return this;
            } else if (start + len > this.length || start < 0 || len <= 0) {
                throw new IllegalArgumentException("Can't subtext " + this.length + " char text with off=" + start + " len=" + len);
            } else {
                return new SubTextItem(parent, this.start + start, len);
            }
        }

        public Text getPrimaryText() {
            return parent;
        }

        public int getPrimaryTextOffset() {
            return start;
        }

        /**
         * Sums the parent's per-character byte counts over this slice, or uses the character count
         * when none are stored.
         */
        public int getByteLength() {
            if (parent.byteCounts == null)
                return getTextLength();
            int total = 0;
            for (int i = 0; i < length; i++)
                total += parent.byteCounts[start + i];
            return total;
        }

        /**
         * Adds the bytes before the slice to the position, converts through the parent, and makes
         * the result relative to the slice's start.
         */
        public int getByteToCharOffset(int intextpos) {
            if (parent.byteCounts == null)
                return intextpos;
            int bytepos = 0;
            for (int i = 0; i < start; i++)
                bytepos += parent.byteCounts[i];
            return parent.getByteToCharOffset(intextpos + bytepos) - start;
        }
    }
    
    /**
     * One run of text with its four corners, font, paint, per-character offsets along its length,
     * optional per-character byte counts, and its row and column indexes in the grid.
     */
    private final class TextItem extends Text {
        private float x0, x1, x2, x3, y0, y1, y2, y3, fontSize;
        private float baseline;
        private String text;
        final String artifactType;
        private PDFFont font;
        /**
         * Fraction along the run's length at the end of each character, from 0 to 1.
         */
        private float[] offsets;
        /**
         * Bytes of content behind each character, or null when every character comes from one
         * byte.
         */
        private int[] byteCounts;
        private Paint color;
        private short rowIndex;
        private short columnIndex;
        
        TextItem(String text, float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3, float fontSize, PDFFont font, Paint color, float[] offsets, float baseline, int[] byteCounts, String artifactType) {
            if (fixEncoding) {
                text = text.replace('e','a');
            }
            this.text = text;
            this.artifactType = artifactType;
            // Once any character in U+FB00–U+FB04 is found, all five ligatures are expanded in one
            // pass and the scan stops.
            for (int i = 0; i < this.text.length(); i++) {
                char ch = this.text.charAt(i);
                if (ch >= '\uFB00' && ch <= '\uFB04') {
                   StringBuffer sb = new StringBuffer(this.text);
                   offsets = replaceLigatures(sb, offsets, "\uFB00", "ff");
                   offsets = replaceLigatures(sb, offsets, "\uFB01", "fi");
                   offsets = replaceLigatures(sb, offsets, "\uFB02", "fl");
                   offsets = replaceLigatures(sb, offsets, "\uFB03", "ffi");
                   offsets = replaceLigatures(sb, offsets, "\uFB04", "ffl");
                   this.text = sb.toString();
                   break;
                }
            }
            // Coordinates are rotated the same way as in the Image constructor, based on the page
            // orientation.
            this.x0 = pageOrientation == 0 ? x0 : pageOrientation == 90 ? y0 : pageOrientation == 180 ? pageWidth-x0 : pageWidth-y0;
            this.x1 = pageOrientation == 0 ? x1 : pageOrientation == 90 ? y1 : pageOrientation == 180 ? pageWidth-x1 : pageWidth-y1;
            this.x2 = pageOrientation == 0 ? x2 : pageOrientation == 90 ? y2 : pageOrientation == 180 ? pageWidth-x2 : pageWidth-y2;
            this.x3 = pageOrientation == 0 ? x3 : pageOrientation == 90 ? y3 : pageOrientation == 180 ? pageWidth-x3 : pageWidth-y3;
            this.y0 = pageOrientation == 0 ? y0 : pageOrientation == 90 ? pageHeight - x0 : pageOrientation == 180 ? pageHeight-y0 : x0;
            this.y1 = pageOrientation == 0 ? y1 : pageOrientation == 90 ? pageHeight - x1 : pageOrientation == 180 ? pageHeight-y1 : x1;
            this.y2 = pageOrientation == 0 ? y2 : pageOrientation == 90 ? pageHeight - x2 : pageOrientation == 180 ? pageHeight-y2 : x2;
            this.y3 = pageOrientation == 0 ? y3 : pageOrientation == 90 ? pageHeight - x3 : pageOrientation == 180 ? pageHeight-y3 : x3;
            this.baseline = baseline;
            this.fontSize = fontSize;
            this.font = font;
            this.color = color;
            this.offsets = offsets;
            this.byteCounts = byteCounts;
        }

        public String getText() {
            return text;
        }

        public int getTextLength() {
            return text.length();
        }

        public String getFontName() {
            String s = font.getBaseName();
            // A subset prefix is six capital letters and a '+'. Example: "ABCDEF+Helvetica"
            // becomes "Helvetica". Names of 8 characters or fewer are returned unchanged.
            boolean stripSubset = s != null && s.length() > 8 && s.charAt(6) == '+';
            if (stripSubset) {
                for (int i = 0; i < 6; i++) 
                    stripSubset &= (s.charAt(i) >= 'A' && s.charAt(i) <= 'Z');
            }
            if (stripSubset)
                s = s.substring(7);
            return s;
        }

        public float getBaseline() {
            return baseline;
        }

        public float getFontSize() {
            return fontSize;
        }

        public float getOffset(int offset) {
            // Boundary 0 is 0, boundary n reads offsets[n-1], and offsets.length + 1 gives 1.
            return offset == 0 ? 0 : offset == offsets.length + 1 ? 1 : offsets[offset-1];
        }

        public Paint getColor() {
            return color;
        }

        public Reader getFontMetaData() throws IOException {
            return font.getMetaData();
        }
        
        float getX0() {
            return x0;
        }
    
        float getX1() {
            return x1;
        }

        float getX2() {
            return x2;
        }

        float getX3() {
            return x3;
        }
    
        float getY0() {
            return y0;
        }

        float getY1() {
            return y1;
        }

        float getY2() {
            return y2;
        }

        float getY3() {
            return y3;
        }

        void setRowIndex(int rowIndex) {
            this.rowIndex = (short)rowIndex;
        }
        void setColumnIndex(int columnIndex) {
            this.columnIndex = (short)columnIndex;
        }
        int getRowIndex() {
            return rowIndex;
        }
        int getColumnIndex() {
            return columnIndex;
        }

        /**
         * The space glyph width is in thousandths of the font size, and 330 is used when the font
         * reports 0. Example: a width of 250 at 12 points gives 3.
         */
        float getSpaceWidth() {
            float ret = font.getCharWidth(' ');
            if (ret == 0)           // No width for a space in the font
                ret = 330;
            return ret * fontSize / 1000f;
        }

        // Number of space characters between this and item
        int spacesBetween(TextItem item) {
            // Gap from this run's end-bottom corner to the other's start-bottom corner, counted in
            // whole spaces of this run's font.
            float xmove = item.x0 - x3;
            float ymove = item.y0 - y3;
            return (int)Math.floor(Math.sqrt(xmove * xmove + ymove * ymove) / getSpaceWidth());
        }

        /**
         * Font size must match exactly, and the fonts must be the same object or share a stripped
         * base name, with colors close. A level run needs the other run on exactly the same y, and
         * a vertical run needs the same x. A slanted run is accepted when the x-to-y ratio from
         * this start to the other's end matches the ratio across the gap within 0.001.
         */
        boolean canMerge(TextItem item) {
            if (getFontSize() == item.getFontSize()
                    && (font == item.font || (getFontName() != null && getFontName().equals(item.getFontName())))
                    && colorsClose(getColor(), item.getColor())) {
                if (Math.abs(y0 - y3) < 0.001) {
                    return item.y0 == y0 && item.y3 == y0;
                } else if (Math.abs(x0 - x3) < 0.001) {
                    return item.x0 == x0 && item.x3 == x0;
                } else {        // Moved at a diagonal angle
                    double a = (item.x3 - x0);
                    double b = (item.y3 - y0);
                    double c = (item.x0 - x3);
                    double d = (item.y0 - y3);
                    // A zero y change would divide by zero, so such a slanted pair is refused.
                    if (b == 0.0 || d == 0.0)
                        return false;
                    return Math.abs(a / b - c / d) < 0.001;
                }
            }
            return false;
        }

        /**
         * Appends another run onto this one, with numspaces spaces spread evenly across the gap.
         * The offsets are rescaled to the combined length. Example: lengths 30 and 20 with a gap
         * of 3 give a total of 53. One space sits at 33/53 ≈ 0.623, and the other run's offset 0.5
         * becomes (33 + 10) / 53 ≈ 0.811.
         */
        void merge(TextItem other, int numspaces, float spacewidth) {
            if (numspaces < 0)
                throw new IllegalArgumentException("numspaces="+numspaces);
            float a_len = getLength(), b_len = other.getLength(), space_len = distance(getX3(),getY3(),other.getX0(),other.getY0());
            float total_len = a_len + b_len + space_len;
            float[] merged = new float[offsets.length + other.offsets.length + numspaces];
            if (numspaces > 0) {
                for (int i = 0; i < numspaces; i++) {
                    merged[offsets.length + i] = (a_len + space_len / numspaces * (i + 1)) / total_len;
                    text += " ";
                }
            }
            int origlen = offsets.length;
            for (int i = 0; i < offsets.length; i++)
                merged[i] = offsets[i] * a_len / total_len;
            float b_offset = a_len + space_len;
            for (int i = 0; i < other.offsets.length; i++) {
                merged[offsets.length + i + numspaces] = (b_offset + other.offsets[i] * b_len) / total_len;
            }
            this.offsets = merged;
            this.text += other.text;
            // The merged run ends where the other run ended.
            this.x2 = other.x2;
            this.y2 = other.y2;
            this.x3 = other.x3;
            this.y3 = other.y3;

            // When either side has byte counts, the side without them is given a count of 1 per
            // character, the other run's array included, and the two are joined.
            if (this.byteCounts != null || other.byteCounts != null) {
                if (this.byteCounts == null) {
                    this.byteCounts = new int[origlen];
                    for (int i = 0; i < origlen; i++)
                        this.byteCounts[i] = 1;
                }
                if (other.byteCounts == null) {
                    other.byteCounts = new int[other.offsets.length];
                    for (int i = 0; i < other.offsets.length; i++)
                        other.byteCounts[i] = 1;
                }
                int[] tmp = new int[this.byteCounts.length + other.byteCounts.length];
                System.arraycopy(this.byteCounts, 0, tmp, 0, this.byteCounts.length);
                System.arraycopy(other.byteCounts, 0, tmp, this.byteCounts.length, other.byteCounts.length);
                this.byteCounts = tmp;
            }
        }

        public int getByteLength() {
            if (byteCounts == null)
                return getTextLength();
            int ret = 0;
            for (int i = 0; i < byteCounts.length; i++)
                ret += byteCounts[i];
            return ret;
        }

        /**
         * Returns the first character whose cumulative bytes pass the position. Example: counts 1,
         * 2, 1 and byte 2 give cumulative 1 then 3 > 2, so character 1.
         */
        public int getByteToCharOffset(int intextpos) {
            if (byteCounts == null)
                return intextpos;
            int bytepos = 0;
            for (int i = 0; i < byteCounts.length; i++) {
                bytepos += byteCounts[i];
                if (bytepos > intextpos)
                    return i;
            }
            return byteCounts.length;
        }

        public String toString() {
            return new StringBuffer()
                .append("[\"").append(text).append("\"@")
                .append(Integer.toHexString(hashCode())).append(" ")
                .append((int)getX0()).append("-")
                .append((int)getX3())
                .append(" @ ")
                .append((int)getY0())
                .append(" ")
                .append(getFontName())
                .append(":").append(fontSize).append("pt")
                .append(getAngle() == 0f ? "" : getAngle()+"deg")
                .append("]")
                .toString();
        }            

        // Sort text items by row, then by left edge
        public int compareTo(Object obj2) {
            // Row index is compared first; within a row, the item further left sorts first.
            TextItem other = (TextItem)obj2;
            int ret = getRowIndex() - other.getRowIndex();
            if (ret == 0)
                ret = getLeft() < other.getLeft() ? -1 : 1;
            return ret;
        }

        /**
         * Items are equal only to themselves.
         */
        public boolean equals(Object obj) {
            return obj == this;
        }

        /**
         * The run is found in its row by its left edge; the first item in a row has no previous.
         */
        public Text getRowPrevious() {
            RowList rowList = (RowList)rows.get(rowIndex);
            int colnum = rowList.find(getLeft());
            return colnum == 0 ? null : (TextItem)rowList.get(colnum-1);
        }

        public Text getRowNext() {
            RowList rowList = (RowList)rows.get(rowIndex);
            int colnum = rowList.find(getLeft());
            return colnum == rowList.size() - 1 ? null : (TextItem)rowList.get(colnum+1);
        }

        /**
         * start is clamped at 0 and the length is cut to the text's end. The full text returns
         * this item, and a resulting length of 0 or less throws.
         */
        public Text getSubText(int start, int len) {
            int textlen = this.text.length();
            if (start < 0)
                start = 0;
            if (start + len > textlen)
                len = textlen - start;
            if (start == 0 && len == textlen) {
                return this;
            } else if (len <= 0) { 
                throw new IllegalArgumentException("Length is " + len);
            } else {
                return new SubTextItem(this, start, len);
            }
        }

        /**
         * A TextItem is itself the primary text, so there is no parent to return and its offset is
         * 0.
         */
        public Text getPrimaryText() {
            return null;
        }

        public int getPrimaryTextOffset() {
            return 0;
        }
    }
    /**
     * The checked ClassNotFoundException is turned into NoClassDefFoundError so that the
     * constructor's field initializer can call it.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
