/*
 * Lays out a table row group, such as a header or footer. Only Tr children are kept. createCells
 * places each Td into a CellMatrix grid, skipping slots already filled by cells that span down
 * from earlier rows, and stores each Td's column and row. setHeight then uses those positions to
 * size rows and cells in passes: rows from single-row cells, rows bulged for taller spanning
 * cells, then every cell stretched to its rows. Because setHeight reads td.row and td.rowSpan,
 * createCells must run first.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Superclass for table row group tags such as THEAD and TFOOT
 */
abstract class Tgroup extends AbstractBlock {        
                
                /**
                 * Grid filled by createCells; every slot covered by a spanning Td refers to that
                 * same Td.
                 */
                private CellMatrix cells;
        
        public Tgroup(Map m) throws SAXException {
                super(m);
        }

        public void addKid(Node kid) throws SAXException {
                // Non-Tr children are warned about and dropped, so kids holds only Tr, which the
                // casts in draw, createCells and setHeight rely on.
                if (!(kid instanceof Tr)) {
                        document.warning("<" + getTag() + "> kid is <" + kid.getTag() +"> not <tr>: ignoring");
                } else {
                        super.addKid(kid);
                }
        }

        protected void draw() throws SAXException {
                if (debug) debugLog("in Tgroup.draw: rect=" + thisrect());
                // All row backgrounds are painted before any cell, so no row background is drawn
                // over a cell from an earlier row.
                if (drawBackground()) {
                        for (Tr tr : (List<Tr>)kids)
                                        tr.drawBackground();
                        for (Tr tr : (List<Tr>)kids) {
                                for (Td td : (List<Td>)tr.kids)
                                                td.draw();
                        }
                }
                // Runs whether or not the background pass ran.
                postDrawBackground();
                if (debug) debugLog("out Tgroup.draw");
        }
        
        /**
         * Build the grid of Td's contained in this Tgroup to avoid collisions, and return it.
         */
        CellMatrix createCells() throws SAXException {
                if (debug) debugLog("in Tgroup.createCells");
                cells = new CellMatrix();
                
                int yi=0;
                for (int row=0;row<kids.size();row++) {
                        Tr tr = (Tr)kids.get(row);
                        // Asks the matrix which row index this Tr starts at, given the current
                        // one.
                        yi = cells.nextCellRow(yi);
                        int xi=0;
                        while (cells.getCell(xi, yi)!=null) xi++;
                        for (int col = 0; col < tr.kids.size(); col++) {
                                Td td = (Td)tr.kids.get(col);
                                if (td.rowSpan > 1) {
                                        // Keep the rows covered by this cell on the same page
                                        Tr sr = tr;
                                        // Marks this Tr and the following rows, rowSpan-1 rows in
                                        // all, to avoid a page break after them, and stops early
                                        // if the group runs out of rows. For rowSpan 3 the current
                                        // and next rows are marked, so all three rows stay
                                        // together.
                                        for (int s = td.rowSpan ; sr != null && s > 1; sr = (Tr)sr.getNextSibling(), s--) {
                                                sr.setAttribute(Atts.PAGE_BREAK_AFTER,"avoid");
                                        }
                                }
                                // Slides xi right until colSpan free slots lie side by side,
                                // restarting from the rightmost slot after each collision.
                                // Example: colSpan 2, xi 0, slot 1 taken: slot 1 fails so xi
                                // becomes 1; slot 2 is free but slot 1 fails again so xi becomes
                                // 2; slots 3 and 2 are free, so the cell lands at 2.
                                freeColumn: for (int cx = td.colSpan-1; cx >= 0; ) {
                                        if (cells.getCell(xi+cx, yi)==null) {
                                                cx--;
                                        } else {
                                                xi++;
                                                cx = td.colSpan-1;
                                        }
                                }
                                // Claims the whole colSpan by rowSpan block so later rows and
                                // cells skip it.
                                for (int cx = td.colSpan-1; cx >= 0; cx--) {
                                        for (int cy = td.rowSpan-1; cy >= 0; cy--) {
                                                if (debug) debugLog("--> Setting cell y=" + yi + "+" + cy + " x=" + xi + "+" + cx + " to " + td.getId() + " span=" + td.colSpan + "/" + td.rowSpan );
                                                cells.setCell(xi+cx, yi+cy, td);
                                        }
                                }
                                // The top-left slot is stored on the Td for setHeight.
                                td.column = xi;
                                td.row = yi;
                                // The next cell in this row is searched from just past this one.
                                xi += td.colSpan;
                        }
                        yi++;
                }
                cells.normalize();
                
                if (debug) {
                    for (int i=0;i<cells.getHeight();i++) {
                        String s = "Row " + i + "/" + cells.getHeight() + ": { ";
                        for (int j=0;j<cells.getWidth();j++) {
                            Td td = cells.getCell(j,i);
                            s += (td==null ? "null" : td.getId()) + " ";
                        }
                        debugLog(s+"}");
                    }
                }
                if (debug) debugLog("out Tgroup.createCells");
                return cells;
        }
        
        public float setWidth(float w) {
                // Widths are not assigned through a Tgroup; any call is treated as an internal
                // error.
                throw new InternalError("Can't setWidth a Tgroup");
        }

        public float setHeight() throws SAXException {
                if (debug) debugLog("in Tgroup.setHeight");
                
                List multitds = new ArrayList();
                
                // Lay out TDs which span only a single row
                int nrows = kids.size();
                for (int row=0;row<nrows;row++) {
                        Tr tr = (Tr)kids.get(row);
                        // Starts from the HEIGHT attribute, resolved against the container height,
                        // minus the row's own vertical edges, so it compares with inner cell
                        // heights.
                        tr.h = tr.getNumAttribute(Atts.HEIGHT, container.getHeight()) - tr.edgeh();
                        int ncells = tr.kids.size();
                        for (int col = 0; col < ncells; col++) {
                                Td td = (Td)tr.kids.get(col);
                                td.setHeight();
                                // Clamps spans that run past the last row: with 3 rows, a Td at
                                // row 2 with rowSpan 3 becomes rowSpan 1 and is treated as a
                                // single-row cell.
                                if (td.row+td.rowSpan > nrows)
                                    td.rowSpan = nrows-td.row;
                                if (td.rowSpan==1) {
                                        if (td.h > tr.h) 
                                                tr.h = td.h;
                                } else {
                                        multitds.add(td);
                                }
                        }
                        // Edges are added back once the tallest single-row cell is known.
                        tr.h += tr.edgeh();
                        tr.singleSpanHeight = tr.h;
                        if (debug) debugLog("SINGLESPANS: tr " + row + ": h=" + tr.h);
                }
                // Lay out TDs which span multiple rows. If the island of TRs doesn't
                // "fit", the Trs are bulged equally
                {
                        for (int k=0;k<multitds.size();k++) {
                                Td td = (Td)multitds.get(k);
                                float mh=0.0f, h;
                                for (int row=td.row;row<td.row+td.rowSpan;row++)
                                        mh += ((Tr)kids.get(row)).h;
                                // A spanning cell taller than its rows together spreads the
                                // shortfall evenly: td.h 90 over two rows of 30 adds 15 each,
                                // giving 45 and 45. The first row then records the cell's height
                                // as its singleSpanHeight.
                                if (td.h > mh) {
                                    h = (td.h - mh)/td.rowSpan;
                                    for (int row=td.row;row<td.row+td.rowSpan;row++)
                                            ((Tr)kids.get(row)).h += h;
                                    ((Tr)kids.get(td.row)).singleSpanHeight = td.h;
                                }
                        }
                        
                        // Runs only after all bulging, so each spanning Td takes the final total
                        // of its rows, which can exceed its own height if other spans bulged them.
                        for (int k=0;k<multitds.size();k++) {
                                Td td = (Td)multitds.get(k);
                                float mh=0;
                                for (int row=td.row;row<td.row+td.rowSpan;row++)
                                        mh += ((Tr)kids.get(row)).h;
                                td.h = mh;
                                if (debug) debugLog("MULTISPANS: td at " + td.column + "," + td.row + ": h=" + td.h);
                        }
                }
                
                // Adjust Tds spanning a single row to fill the height of the enclosing Tr
                for (int row=0;row<kids.size();row++) {
                        Tr tr = (Tr)kids.get(row);
                        for (int col=0;col<tr.kids.size();col++) {
                                Td td = (Td)tr.kids.get(col);
                                // Single-row cells are stretched to the row's inner height.
                                if (td.rowSpan == 1)
                                        td.h = tr.h - tr.edgeh();
                        }
                }                
                // Adds the final row heights to this group's h.
                for (int i=0;i<kids.size();i++)
                        h += ((Tr)kids.get(i)).h;
                
                // Adds the group's own vertical edges.
                this.h += edgeh();
                if (debug) debugLog("out Tgroup.setHeight: h=" + h);
                return h;
        }
                
        public AbstractBlock split(float h) throws SAXException {
                // Header and footer groups are returned whole whatever the height; other groups
                // use the inherited split.
                if (getTag().equals("thead") || getTag().equals("tfoot")) {
                        return this;
                } else {
                        return super.split(h);
                }
        }        
}
