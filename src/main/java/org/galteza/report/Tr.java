/*
 * Represents a single table row: construction zeroes horizontal margin, padding and border and
 * clears alignment, only Td children are accepted, and the row neither sizes itself nor splits.
 */
package org.galteza.report;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Handles TR within tables
 */
final class Tr extends AbstractBlock {

        /**
         * The height of the Tr as laid out from the Td's which span only one row.
         */
        float singleSpanHeight;
                
        public Tr(Map m) throws SAXException {
                super(m);
                // Absolute positioning is reported as a document error for rows.
                if (isAbsolute()) {
                        document.error("<" + getTag() + "> cannot have position of \"absolute\"");
                }
                // Horizontal box properties are set to zero after the inherited setup, so the row
                // adds nothing around its cells' widths.
                setAttribute(Atts.MARGIN_LEFT,0.0F);
                setAttribute(Atts.MARGIN_RIGHT,0.0F);
                setAttribute(Atts.PADDING_LEFT,0.0F);
                setAttribute(Atts.PADDING_RIGHT,0.0F);
                setAttribute(Atts.BORDER_LEFT_WIDTH,0.0F);
                setAttribute(Atts.BORDER_RIGHT_WIDTH,0.0F);
                setAttribute(Atts.BORDER_LEFT_STYLE,"none");
                setAttribute(Atts.BORDER_RIGHT_STYLE,"none");
                // Alignment settings are cleared on the row.
                setAttribute(Atts.ALIGN,null);
                setAttribute(Atts.VERTICAL_ALIGN,null);
        }
        
        public void addKid(Node kid) throws SAXException {
                // Non-Td children are warned about and dropped, so the Td casts in Tgroup hold.
                if (!(kid instanceof Td)) {
                        document.warning("<tr> kid is <" + kid.getTag() +"> not <td>: ignoring");
                } else {
                        super.addKid(kid);
                }
        }
        
        public float setWidth(float w) {
                // Row sizes come from Tgroup.setHeight, which writes tr.h directly; calling either
                // sizing method on a row is an internal error.
                throw new InternalError("No setWidth for Tr");
        }        

        public float setHeight() {
                throw new InternalError("No setHeight for Tr");
        }

        public AbstractBlock split(float h) {
                // Returns the row whole for any height, so a row is never divided across pages.
                return this;
        }        
}
