package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * Inline container: the display is always forced to "inline", and kids must be visible inline
 * nodes.
 */
final class Span extends AbstractBlock {

   private float minContentWidth, maxLineWidth;
   private PDFStyle style;

   public Span(Map atts) throws SAXException {
      super(atts);
      setAttribute(Atts.DISPLAY, "inline");
   }

   /**
    * Rejected kids are reported through document.error and dropped, not thrown.
    */
   public void addKid(Node kid) throws SAXException {
      if (!(kid instanceof VisibleInlineNode)) {
         document.error("<"+getTag()+"> kid is <"+kid.getTag()+">, must be CDATA or inline block: ignored");
         return;
      }
      boolean addit = true;
      // Under small-caps a CData kid is converted first; if the conversion returns false the kid
      // is not added at all.
      if (kid instanceof CData && getAttribute(Atts.FONT_VARIANT)=="small-caps")
         addit = ((CData)kid).convertToSmallCaps();
      if (!addit)
         return;

      // Non-text kids, the first kid and every Break are always added as separate kids.
      if (!(kid instanceof CData) || kids.size()==0 || kid instanceof Break) {
         super.addKid(kid);
         return;
      }

      /*
       * If the last kid was CData which isn't voodoo, and the new kid
       * is CData too, combine the 2 kids together rather than adding in a new one.
       */
      Node last = (Node)kids.get(kids.size()-1);
      // Adjacent plain text is merged into one CData. Breaks and voodoo CData always stay separate
      // kids.
      if (last instanceof CData && !(last instanceof Break) && !((CData)kid).isVoodoo() && !((CData)last).isVoodoo())
         ((CData)last).append((CData)kid);
      else
         super.addKid(kid);
   }

   /**
    * Only nested Span kids are passed the width; other kids are untouched. The result is always 0.
    */
   public float setWidth(float width) throws SAXException {
      float x = width;
      setEdges(x);
      int kidCount = this.kids.size();
      for (int i=0;i<kidCount;i++) {
         Object kid = this.kids.get(i);
         if (kid instanceof Span)
            ((Span)kid).setWidth(x);
      }
      return 0;
   }

   public float setHeight() {
      return 0;
   }

   /**
    * Widest run of kids between Breaks. For kids 10, 20, Break, 25 the runs are 30 and 25, so the
    * result is 30. Zero means "not computed", so a zero result is recomputed on every call.
    */
   public float getOCW(float max) throws SAXException {
      // Resolves and caches the style before measuring; the return value is unused.
      getStyle();
      if (maxLineWidth==0) {
         float runwidth = 0;
         int kidCount = this.kids.size();
         for (int i=0;i<kidCount;i++) {
            VisibleInlineNode kid = (VisibleInlineNode)this.kids.get(i);
            if (kid instanceof Break) {
               if (runwidth > maxLineWidth)
                  maxLineWidth = runwidth;
               runwidth = 0;
            } else {
               float x = kid.getOCW(0);
               runwidth += x;
            }
         }
         if (runwidth > maxLineWidth)
            maxLineWidth = runwidth;
      }
      return maxLineWidth;
   }

   /**
    * Largest minimum width of any kid, cached like the line width.
    */
   public float getMCW(float max) throws SAXException {
      getStyle();
      if (minContentWidth == 0) {
         // A span that cannot wrap needs its whole widest line.
         if (getStringAttribute(Atts.WHITESPACE)=="nowrap")
            return minContentWidth = getOCW(0);
         int kidCount = this.kids.size();
         for (int i=0;i<kidCount;i++) {
            VisibleInlineNode kid = (VisibleInlineNode)this.kids.get(i);
            float x = kid.getMCW(0);
            if (x > minContentWidth)
               minContentWidth = x;
         }
      }
      return minContentWidth;
   }

   /**
    * Expects a Paragraph ancestor and caches the first style found.
    */
   public PDFStyle getStyle() throws SAXException {
      if (style==null) {
         Node n = getParent();
         while (!(n instanceof Paragraph)) n=n.getParent();
         style = super.getTextStyle(((Paragraph)n).paragraphStyle);
      }
      return style;
   }

   /**
    * Size all the content within a Span. If the Span runs across
    * several paragraphs, we need to split the Span into seperate
    * Span objects for each paragraph. So, that's what we do... split
    * it upwards and size items within it.
    */
   public LayoutBoxWrapper[] sizeAndSplitInlines() {
      if (debug) debugLog("in Span.sizeAndSplitInlines(): kids="+kids.size());
      for (int kidno=0;kidno<kids.size();kidno++) {
         VisibleInlineNode kid = (VisibleInlineNode)kids.get(kidno);
         LayoutBoxWrapper nbox[] = kid.sizeAndSplitInlines();
         if (debug) {
            debugLog("Kid "+kidno+"/"+kids.size()+": kid="+kid+" box="+layoutbox);
            for (int i=0;nbox != null && i<nbox.length;i++)
               debugLog("--> "+nbox[i]);
         }
         // Check to see if kid is broken
         int badbox=-1;
         // Stops at the first kid box that cannot be unioned with this span's box. Boxes before it
         // widen the span.
         for (int i=0;badbox<0 && i<nbox.length;i++) {
            LayoutBoxWrapper b = LayoutBoxWrapper.union(layoutbox, nbox[i]);
            if (debug) debugLog("  nbox["+i+"/"+nbox.length+"] = "+nbox[i]+": union="+b);
            if (b==null)
               badbox=i;
            else // so we know how wide it will be...
               layoutbox = b;
         }

         // If not, carry on
         if (badbox < 0)
            continue;

         /*
          * Dang, we've got to break... split the Span so
          * everything after (and including) the first broken item
          * is going to go in a different Span. Alternatively if we
          * have to split ourselves, we're going to be spanning more than
          * one virtual paragraph... so split for each line.
          */
         if (debug)
            debugLog("  badbox="+badbox+" layoutbox="+layoutbox);
         // Only "first box" versus "a later box" matters from here on.
         if (badbox > 0)
            badbox = 1;

         Span parent = this;
         Span span = null;
         List oldkids = kids;
         // The kid list is emptied before cloning, so the clones are not handed the full list.
         // Both halves below are subList views over oldkids.
         kids = new ArrayList(0);
         // A nested Span gets a single clone placed after this one. The broken kid moves to the
         // clone unless a box before the break fitted. For example, with kidno 2 and badbox 1,
         // this span keeps kids 0..2 and the clone gets kids 3 onward.
         if (kid instanceof Span) {
            span = (Span)clone();
            span.layoutbox = null;
            parent.addNodeAfter(span);
            span.kids = oldkids.subList(kidno + (badbox > 0 ? 1 : 0),oldkids.size());
            this.kids = oldkids.subList(0, kidno + (badbox > 0 ? 1 : 0));
         } else {
            // One clone per remaining box, each inserted after the previous. Later kids go to the
            // last clone.
            for (int j=badbox;j<nbox.length;j++) {
               span = (Span)clone();
               span.layoutbox = nbox[j];
               parent.addNodeAfter(span);
               parent = span;
            }
            span.kids = oldkids.subList(kidno + (nbox.length > 1 ? 1 : 0),oldkids.size());
            this.kids = oldkids.subList(0, kidno + (nbox.length > 1 ? 1 : 0));
         }
         // Only the first break is handled here; later kids now belong to the new Span.
         break;
      }

      LayoutBoxWrapper nbox[];
      // With no sized content the result is empty, but layoutbox is left non-null.
      if (layoutbox == null) {
         nbox = new LayoutBoxWrapper[0];
         layoutbox = new LayoutBoxWrapper();
      } else {
         nbox = new LayoutBoxWrapper[1];
         nbox[0] = layoutbox;
      }
      if (debug) debugLog("out Span.sizeAndSplitInlines(): nbox.length="+nbox.length+" nbox[0]="+(nbox.length==0 ? null : nbox[0]));
      return nbox;
   }

   /**
    * Returns true if the span has a background or left/right border, or if any kid reports true.
    */
   public boolean addToParagraph(Paragraph p) throws SAXException {

      boolean found = false;
      if (hasAttribute(Atts.BACKGROUND_COLOR) || hasAttribute(Atts.BORDER_LEFT_WIDTH) || hasAttribute(Atts.BORDER_RIGHT_WIDTH) || hasAttribute(Atts.BACKGROUND_IMAGE))
         found = true;
      this.paragraph = p;

      int kidCount = this.kids.size();
      // Left padding, border and margin are reserved before the kids and right ones after, so this
      // order must be kept.
      if (pl+bl+ml > 0)
         p.getLayout().addBoxInline(pl+bl+ml, 0f, 0);
      for (int i=0;i<kidCount;i++) {
         Node kid = (Node)this.kids.get(i);
         if (kid instanceof CData)
            found |= ((CData)kid).addToParagraph(p);
         else
            found |= ((VisibleInlineNode)kid).addToParagraph(p);
      }
      if (pr+br+mr > 0)
         p.getLayout().addBoxInline(pr+br+mr, 0f, 0);
      return found;
   }
}
