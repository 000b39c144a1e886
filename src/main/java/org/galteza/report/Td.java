/*
 * Models a table cell whose layout borrows settings from its enclosing table. The constructor
 * reads rowspan and colspan. On the first setEdges call, the table's cell-level padding, margin
 * and border attributes are copied onto the cell's own edge attributes, and then the inherited
 * edge logic runs. setPos places the cell using its row's position and insets plus the table's
 * column offset.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * The equivalent of a TD element in HTML
 */ 
final class Td extends AbstractBlock {

   /**
    * Both spans default to 1, and Integer.parseInt throws on a non-numeric attribute value.
    */
   int rowSpan = 1, colSpan = 1;
   /**
    * Both stay -1 until set from outside this class; setPos passes column to table.getCellX.
    */
   int column = -1, row = -1;

   /**
    * Makes sure the table attributes are copied only once, however often setEdges is called.
    */
   private boolean edgesSet;

   public Td(Map atts) throws SAXException {
      super(atts);
      if (isAbsolute())
         document.error("<"+getTag()+"> cannot have position of \"absolute\"");
      if (atts.containsKey("rowspan"))
         rowSpan = Integer.parseInt((String)atts.get("rowspan"));
      if (atts.containsKey("colspan"))
         colSpan = Integer.parseInt((String)atts.get("colspan"));
   }
 
   /**
    * In addition to the overridden method, inject some styling from
    * the table I'm contained in.
    */
   public float setEdges(float ocw) throws SAXException {
      if (!edgesSet) {
         if (debug) debugLog("in Td.setEdges");
       
         // Expects the chain Td, then Tr, then one more node, then Table; any other shape throws
         // ClassCastException.
         Table t = (Table)getParent().getParent().getParent();
         // patts and catts are parallel arrays, so patts[i] takes its value from table attribute
         // catts[i] and the order must match.
         int patts[] = new int[] {
            Atts.PADDING_LEFT,Atts.PADDING_RIGHT,Atts.PADDING_TOP,Atts.PADDING_BOTTOM,
            Atts.MARGIN_LEFT,Atts.MARGIN_RIGHT,Atts.MARGIN_TOP,Atts.MARGIN_BOTTOM,
            Atts.BORDER_LEFT_COLOR,Atts.BORDER_RIGHT_COLOR,Atts.BORDER_TOP_COLOR,Atts.BORDER_BOTTOM_COLOR,
            Atts.BORDER_LEFT_STYLE,Atts.BORDER_RIGHT_STYLE,Atts.BORDER_TOP_STYLE,Atts.BORDER_BOTTOM_STYLE,
            Atts.BORDER_LEFT_WIDTH,Atts.BORDER_RIGHT_WIDTH,Atts.BORDER_TOP_WIDTH,Atts.BORDER_BOTTOM_WIDTH
         };
         int catts[] = new int[] {
            Atts.CELLPADDING_LEFT,Atts.CELLPADDING_RIGHT,Atts.CELLPADDING_TOP,Atts.CELLPADDING_BOTTOM,
            Atts.CELLMARGIN_LEFT,Atts.CELLMARGIN_RIGHT,Atts.CELLMARGIN_TOP,Atts.CELLMARGIN_BOTTOM,
            Atts.CELLBORDER_LEFT_COLOR,Atts.CELLBORDER_RIGHT_COLOR,Atts.CELLBORDER_TOP_COLOR,Atts.CELLBORDER_BOTTOM_COLOR,
            Atts.CELLBORDER_LEFT_STYLE,Atts.CELLBORDER_RIGHT_STYLE,Atts.CELLBORDER_TOP_STYLE,Atts.CELLBORDER_BOTTOM_STYLE,
            Atts.CELLBORDER_LEFT_WIDTH,Atts.CELLBORDER_RIGHT_WIDTH,Atts.CELLBORDER_TOP_WIDTH,Atts.CELLBORDER_BOTTOM_WIDTH
         };
         for (int i=0;i<patts.length;i++) {
            // When the table sets no cell border color for a side, the table's COLOR attribute is
            // used for that side.
            if (catts[i] == Atts.CELLBORDER_LEFT_COLOR || catts[i] == Atts.CELLBORDER_RIGHT_COLOR ||
                catts[i] == Atts.CELLBORDER_TOP_COLOR || catts[i] == Atts.CELLBORDER_BOTTOM_COLOR) {
               if (!t.hasAttribute(catts[i]))
                  catts[i] = Atts.COLOR;
            }
            setAttribute(patts[i], t, catts[i]);
         }
         edgesSet = true;
         if (debug) debugLog("out Td.setEdges: table="+t+" tbt="+t.getAttribute(Atts.CELLBORDER_TOP_WIDTH)+" tbtc="+getAttribute(Atts.CELLBORDER_TOP_COLOR)+" tbts="+t.getAttribute(Atts.BORDER_TOP_STYLE)+
                   " bt="+getAttribute(Atts.BORDER_TOP_WIDTH)+" btc="+getAttribute(Atts.BORDER_TOP_COLOR)+" bts="+getAttribute(Atts.BORDER_TOP_STYLE));
      }
      // Runs on every call, including after the one-time copy.
      return super.setEdges(ocw);
   }

   // The coords of a TD are relative to the TR, which in turn are relative
   // to the TABLE. No attempt to represent rowspan or colspan here.
   protected void setPos() {
      Tr t = (Tr)getParent();
      Table table = (Table)t.getParent().getParent();
      if (debug) debugLog("in Td.setPos "+thisrect());
      // Every cell in a row shares the row's inner left edge, and the column offset moves it
      // sideways.
      this.x = t.x + t.ml + t.pl + t.bl + table.getCellX(column);
      this.y = t.y + t.mt + t.pt + t.bt;
      if (debug) debugLog("out Td.setPos "+thisrect());
   }
  
   /**
    * A Td is never split; it returns itself.
    */
   public AbstractBlock split(float h) {
      return this;
   }
}
