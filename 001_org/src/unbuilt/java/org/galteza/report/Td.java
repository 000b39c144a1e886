/*
 * Models a table cell: it reads row and column spans from the attributes, takes its padding,
 * margin and border settings from the table's cell-level attributes, and places itself within its
 * row at the table's column offset. The Table is reached three levels up through the row in both
 * setEdges and setPos.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

final class Td extends AbstractBlock {

	/**
	 * Spans default to 1; a non-numeric rowspan or colspan makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	int rowSpan = 1;
	int colSpan = 1;

	/**
	 * setPos passes column to table.getCellX, so it must be set before positioning.
	 */
	int column = -1;
	int row = -1;

	/**
	 * Set once the table attributes are applied, so later setEdges calls go straight to the base
	 * class.
	 */
	private boolean edgesSet;
	
	public Td(Map atts) throws SAXException {
		super(atts);
		if (isAbsolute()) {
			document.error("<"+getTag()+"> cannot have position of \"absolute\"");
		}
		if (atts.containsKey("rowspan")) rowSpan = Integer.parseInt((String)atts.get("rowspan"));
		if (atts.containsKey("colspan")) colSpan = Integer.parseInt((String)atts.get("colspan"));
	}

	public float setEdges(float containerWidth) throws SAXException {
		if (edgesSet) return super.setEdges(containerWidth);
		if (debug) log("in Td.setEdges");
		Table table = (Table)getParent().getParent().getParent();
		// The two arrays are parallel: atts[i] is the table attribute feeding the cell's
		// bordercorner[i], e.g. CELLPADDING_LEFT feeds PADDING_LEFT.
		int[] bordercorner = new int[] { PADDING_LEFT, PADDING_RIGHT, PADDING_TOP, PADDING_BOTTOM, 
						               MARGIN_LEFT, MARGIN_RIGHT, MARGIN_TOP, MARGIN_BOTTOM, 
									   BORDER_LEFT_COLOR, BORDER_RIGHT_COLOR, BORDER_TOP_COLOR, BORDER_BOTTOM_COLOR,
									   BORDER_LEFT_STYLE, BORDER_RIGHT_STYLE, BORDER_TOP_STYLE, BORDER_BOTTOM_STYLE,
									   BORDER_LEFT_WIDTH, BORDER_RIGHT_WIDTH, BORDER_TOP_WIDTH, BORDER_BOTTOM_WIDTH
									 } ;
		int[] atts = new int [] { CELLPADDING_LEFT, CELLPADDING_RIGHT, CELLPADDING_TOP, CELLPADDING_BOTTOM, 
			                      CELLMARGIN_LEFT, CELLMARGIN_RIGHT, CELLMARGIN_TOP, CELLMARGIN_BOTTOM, 
								  CELLBORDER_LEFT_COLOR, CELLBORDER_RIGHT_COLOR, CELLBORDER_TOP_COLOR, CELLBORDER_BOTTOM_COLOR,
								  CELLBORDER_LEFT_STYLE, CELLBORDER_RIGHT_STYLE, CELLBORDER_TOP_STYLE, CELLBORDER_BOTTOM_STYLE,
								  CELLBORDER_LEFT_WIDTH, CELLBORDER_RIGHT_WIDTH, CELLBORDER_TOP_WIDTH, CELLBORDER_BOTTOM_WIDTH
		                        };

		// cell border colours fall back to the text colour when the table sets none
		for (int i=0; i<bordercorner.length; i++) {
            if (atts[i] == CELLBORDER_TOP_COLOR || atts[i] == CELLBORDER_LEFT_COLOR
                    || atts[i] == CELLBORDER_BOTTOM_COLOR || atts[i] == CELLBORDER_RIGHT_COLOR)
            {
                // atts is rebuilt on each call, so swapping in COLOR affects only this cell.
                if (! table.hasAttribute(atts[i])) atts[i] = COLOR;
            }
			setAttribute(bordercorner[i],table,atts[i]);
		}
		edgesSet = true;
		if (debug) log("out Td.setEdges: table="+table+" tbt="+table.getAttribute(CELLBORDER_TOP_WIDTH)+" tbtc="+getAttribute(CELLBORDER_TOP_COLOR)+" tbts="+table.getAttribute(BORDER_TOP_STYLE)+" bt="+getAttribute(BORDER_TOP_WIDTH)+" btc="+getAttribute(BORDER_TOP_COLOR)+" bts="+getAttribute(BORDER_TOP_STYLE));
		return super.setEdges(containerWidth);
	}
	
	protected void setPos() {
		Tr tr = (Tr)getParent();
		Table table = (Table)tr.getParent().getParent();
		if (debug) log("in Td.setPos "+thisrect());
		// Example: a row at x 50 with left margin 2, padding 3 and border 1, and a column offset
		// of 100, puts the cell at x 156.
		x = tr.x + tr.ml + tr.pl + tr.bl + table.getCellX(column);
		y = tr.y + tr.mt + tr.pt + tr.bt;
		if (debug) log("out Td.setPos "+thisrect());
	}

	public AbstractBlock split(float remaining) {
		return this; // Can never split cell
	}
}
