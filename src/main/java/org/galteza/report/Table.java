package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A table: row groups (thead, tbody, tfoot) of rows of cells. Rows standing directly in
 * the table are put in a row group of their own. Columns are as wide as their content
 * asks, narrowed to fit when the table is too wide.
 */
class Table extends AbstractBlock {

    /** The left edge of each column, relative to the row, and the right edge of the last */
    private float[] colx = new float[1];

    Table(Map atts) throws SAXException {
        super(atts);
    }

    /** A row group: thead, tbody or tfoot */
    static final class Group extends Tgroup {
        Group(Map atts) throws SAXException {
            super(atts);
        }
    }

    void addKid(Node kid) throws SAXException {
        if (kid instanceof Tgroup) {
            super.addKid(kid);
        } else if (kid instanceof Tr) {
            Tgroup g = kids.isEmpty() ? null : (Tgroup) kids.get(kids.size() - 1);
            if (g == null || !"tbody".equals(g.getTag())) {
                Map m = new java.util.HashMap();
                m.put("__tag", "tbody");
                m.put("__document", document);
                m.put("__parent", this);
                g = new Group(m);
                super.addKid(g);
            }
            g.addKid(kid);
        } else {
            document.warning("<" + getTag() + "> kid is <" + kid.getTag() + ">: ignoring");
        }
    }

    /** Where a column starts, relative to the row */
    float getCellX(int column) {
        return colx[Math.min(Math.max(column, 0), colx.length - 1)];
    }

    float setWidth(float width) throws SAXException {
        setEdges(width);
        boolean fixed = hasAttribute(Atts.WIDTH);
        float cw = fixed ? getNumAttribute(Atts.WIDTH, width - edgew()) : width - edgew();
        List tds = new ArrayList();
        int ncols = 0;
        for (int i = 0; i < kids.size(); i++) {
            Tgroup g = (Tgroup) kids.get(i);
            g.container = this;
            CellMatrix cells = g.createCells();
            ncols = Math.max(ncols, cells.getWidth());
            for (int r = 0; r < g.kids.size(); r++) {
                Tr tr = (Tr) g.kids.get(r);
                tr.container = g;
                for (int c = 0; c < tr.kids.size(); c++) {
                    Td td = (Td) tr.kids.get(c);
                    td.container = tr;
                    tds.add(td);
                }
            }
        }
        float[] mcw = new float[ncols], ocw = new float[ncols];
        for (int i = 0; i < tds.size(); i++) {
            Td td = (Td) tds.get(i);
            if (td.colSpan == 1 && td.column < ncols) {
                mcw[td.column] = Math.max(mcw[td.column], td.getMCW(cw));
                ocw[td.column] = Math.max(ocw[td.column], td.getOCW(cw));
            }
        }
        // cells spanning columns widen the columns they span, evenly
        for (int i = 0; i < tds.size(); i++) {
            Td td = (Td) tds.get(i);
            if (td.colSpan > 1) {
                int end = Math.min(ncols, td.column + td.colSpan);
                float m = 0, o = 0;
                for (int c = td.column; c < end; c++) { m += mcw[c]; o += ocw[c]; }
                float needm = td.getMCW(cw) - m, needo = td.getOCW(cw) - o;
                for (int c = td.column; c < end; c++) {
                    if (needm > 0) mcw[c] += needm / (end - td.column);
                    if (needo > 0) ocw[c] += needo / (end - td.column);
                }
            }
        }
        float summ = 0, sumo = 0;
        for (int c = 0; c < ncols; c++) {
            ocw[c] = Math.max(ocw[c], mcw[c]);
            summ += mcw[c];
            sumo += ocw[c];
        }
        float[] colw = new float[ncols];
        for (int c = 0; c < ncols; c++) {
            if (sumo <= cw) {
                colw[c] = ocw[c] + (fixed && sumo > 0 ? (cw - sumo) * ocw[c] / sumo : 0);
            } else if (summ < cw && sumo > summ) {
                colw[c] = mcw[c] + (cw - summ) * (ocw[c] - mcw[c]) / (sumo - summ);
            } else {
                colw[c] = mcw[c];
            }
        }
        colx = new float[ncols + 1];
        for (int c = 0; c < ncols; c++)
            colx[c + 1] = colx[c] + colw[c];
        float tw = colx[ncols];
        for (int i = 0; i < tds.size(); i++) {
            Td td = (Td) tds.get(i);
            float tdw = getCellX(td.column + td.colSpan) - getCellX(td.column);
            td.setWidth(tdw);
            td.w = tdw;
        }
        for (int i = 0; i < kids.size(); i++) {
            Tgroup g = (Tgroup) kids.get(i);
            g.setEdges(tw);
            g.w = tw + g.edgew();
            for (int r = 0; r < g.kids.size(); r++) {
                Tr tr = (Tr) g.kids.get(r);
                tr.setEdges(tw);
                tr.w = tw;
            }
        }
        w = (fixed ? cw : tw) + edgew();
        return w;
    }

    float setHeight() throws SAXException {
        float ch = 0;
        for (int i = 0; i < kids.size(); i++) {
            Tgroup g = (Tgroup) kids.get(i);
            g.h = 0;
            ch += g.setHeight();
        }
        h = ch + edgeh();
        return h;
    }

    float getMCW(float width) throws SAXException {
        return setWidth(width);
    }

    /**
     * A table is split between the rows of its body (a thead or tfoot is never split): the row
     * groups that fit stay on this page, the rest of the table goes on the next.
     */
    AbstractBlock split(float height) throws SAXException {
        if (h <= height)
            return null;
        float used = mt + bt + pt;
        int i = 0;
        for (; i < kids.size() && used + ((Tgroup) kids.get(i)).h <= height; i++)
            used += ((Tgroup) kids.get(i)).h;
        if (i >= kids.size())
            return this;
        Tgroup g = (Tgroup) kids.get(i);
        AbstractBlock grest = g.split(height - used);
        List restkids = new ArrayList();
        if (grest != null && grest != g) {
            restkids.add(grest);
            i++;
        } else if (i == 0) {
            return this;
        }
        restkids.addAll(kids.subList(i, kids.size()));
        Table rest = (Table) clone();
        kids = new ArrayList(kids.subList(0, i));
        rest.kids = restkids;
        for (int j = 0; j < restkids.size(); j++)
            ((Node) restkids.get(j)).setParent(rest);
        setHeight();
        rest.setHeight();
        return rest;
    }
}
