package org.galteza.report;

import java.util.HashMap;
import java.util.Map;

/**
 * This object is a matrix of table cells, keyed on column and row. A cell
 * spanning several rows may be listed in each of those rows. During the
 * {@link #normalize} method, rows which only repeat the cells of the
 * following row are removed.
 */
final class CellMatrix {

    private Map cells;
    private int width;
    private int height = 0;
    private int skippedRowCount;
    /**
     * Logical row indexes removed by normalize, in non-decreasing order. getCell relies on this
     * order to stop early.
     */
    private int[] skippedRows;

    /**
     * Construct blank cell matrix
     */
    public CellMatrix() {
        super();
        cells = new HashMap();
        width = 0;
        skippedRows = new int[100];
    }

    /**
     * Packs y above 8 bits, so x must be 0 to 255 or keys collide: (256,0) and (0,1) both give
     * 256.
     */
    private int cellKey(int x, int y) {
        return (y << 8) + x;
    }

    /**
     * Place a {@link Td} object at the specified location. Will overwrite anything
     * previously there.
     *
     * @param x The x position
     * @param y The y position
     * @param td The {@link Td} object
     */
    public void setCell(int x, int y, Td td) {
        if (x >= width) {
            width = x + 1;
        }
        if (y >= height) {
            height = y + 1;
        }
        cells.put(new Integer(cellKey(x, y)), td);
    }

    /**
     * Return a {@link Td} object from the matrix
     *
     * @param x The x position
     * @param y The y position
     */
    public Td getCell(int x, int y) {
        // Each removed row at or before y pushes the physical row down one. Example: skippedRows
        // [0,0] maps row 0 to physical row 2.
        int off = y;
        for (int i=0;i<skippedRowCount;i++) {
            if (y >= skippedRows[i]) {
                off++;
            } else {
                break;
            }
        }
        return (Td)cells.get(new Integer(cellKey(x, off)));
    }

    private void skipRow(int y) {
        // Doubles the array once only one slot is left.
        if (skippedRowCount == skippedRows.length - 1) {
            int[] i = new int[skippedRows.length*2];
            System.arraycopy(skippedRows, 0, i, 0, skippedRows.length);
            skippedRows = i;
        }
        skippedRows[skippedRowCount++] = y;
        height--;
    }

    /**
     * Return the width of this matrix, as a number of columns
     */
    public int getWidth() {
        return width;
    }

    /**
     * Return the height of this matrix, as a number of rows
     */
    public int getHeight() {
        return height;
    }

    /**
     * Given a row position, find the next row which has an empty cell,
     * inclusive of parameter
     */
    public int nextCellRow(int y) {
        int width = getWidth();
        if (width == 0) {
            return y;
        } 
        // Always ends, because rows past the last stored one have no cells and return null.
        while (true) {
            for (int x=0;x<width;x++) {
                if (getCell(x, y) == null) {
                    return y;
                }
            } 
            y++;
        } 
    }

    /**
     * Normalise the matrix so that rows which consist solely of the same
     * cells as the following row are wiped. Row indexes will still
     * need to be corrected for, but the object will return cells appropriate
     * to them.
     */
    public void normalize() {
        int width = getWidth();
        int height = getHeight();
        Td[][] tds = new Td[width][height];
        for (int y=0;y<height-1;y++) {
            boolean skip = true;
            for (int x=0;skip&&x<width;x++) {
                skip = (getCell(x, y) == getCell(x, y+1));
            }
            if (skip) {
                for (int x=0;x<width;x++) {
                    Td td = getCell(x, y);
                    if (td != null) {
                        // The cell loses one row of span for each removed row, but never goes
                        // below 1.
                        td.rowSpan--;
                        if (td.rowSpan <= 0) {
                            td.rowSpan = 1;
                        }
                    }
                }
                skipRow(y);
                // Keeps the local loop bound in step with the field lowered by skipRow.
                height--;
                // Checks the same logical index again, which now reads the next physical row.
                y--;
            }
        }
    }

    /**
     * Append another CellMatrix to the bottom of this one. No tests of
     * any kind as to whether cell positions overlap or any are left sparse
     */
    public void append(CellMatrix cm) {
        int y = getHeight();
        int height = cm.getHeight();
        int width = cm.getWidth();
        for (int x=0;x<width;x++) {
            for (int i=0;i<height;i++) {
                // cm is read through getCell, so its removed rows are left out.
                setCell(x, y + i, cm.getCell(x, i));
            }
        }
    }
}
