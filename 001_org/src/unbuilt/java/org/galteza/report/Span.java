/*
 * Lays out an inline run of text and nested inline nodes inside a paragraph. Kids are filtered and
 * merged as they are added, widths are measured over the kids and cached in fields, and the text
 * style comes from the nearest enclosing Paragraph. sizeAndSplitInlines grows the span's layout
 * box from each kid's boxes and, once a box no longer fits, splits the span into cloned sibling
 * spans. addToParagraph then emits the left edge, each kid and the right edge into the paragraph's
 * layout.
 */
package org.galteza.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

final class Span extends AbstractBlock {
    private PDFStyle style; // used to get cached style, only calculate once
	/**
	 * Widest run of kids between Break nodes, filled by getOCW; 0 means not yet computed, so a
	 * span whose width really is 0 is measured again on each call.
	 */
	private float maxLineWidth;
	/**
	 * Cached like maxLineWidth, by getMCW.
	 */
	private float minContentWidth;
    public Span(Map atts) throws SAXException {
        super(atts);
        setAttribute(DISPLAY,"inline");
    }

	public void addKid(Node node) throws SAXException {
		if (!(node instanceof VisibleInlineNode)) {
			document.error("<"+getTag()+"> kid is <"+node.getTag()+">, must be CDATA or inline block: ignored");
		} else {
			boolean safeToAdd = true;
			// With small-caps the text is converted first; if applySmallCaps returns false the
			// node is dropped without an error.
			if (node instanceof CData && getAttribute(FONT_VARIANT)=="small-caps") {
				safeToAdd = ((CData)node).applySmallCaps();
			}
			if (!safeToAdd) {
				// ignore the entire node
			} else {
				// The first CData and every Break become new kids, so text is never merged into or
				// out of a Break.
				if (node instanceof CData && (kids.size()==0 || (node instanceof Break))) {
					super.addKid(node);
				} else if (node instanceof CData) { // combine with last item in list if possible 
					Node last = (Node)kids.get(kids.size()-1);
					// Adjacent plain text is merged into one CData to keep fewer kids; voodoo
					// CData stays separate.
					if (last instanceof CData && !(last instanceof Break) && !((CData)node).isVoodoo() && !((CData)last).isVoodoo()) {
						((CData)last).append((CData)node);
					} else {
						super.addKid(node);
					} 
				} else {
					super.addKid(node);
			}
		}
	}
	}
	
    public float setWidth(float f) throws SAXException {
		setEdges(f);
		for (int i = 0, size = kids.size(); i < size; i++) {
			Object obj = kids.get(i);
            if (obj instanceof Span) { ((Span)obj).setWidth(f); }  // sub-Span elements are treated recursively
		}
		return 0.0f;
	}
	
    public float setHeight() {
		return 0.0f;
	}

	public float getOCW(float x) throws SAXException {
        getStyle();
		// Example: kids of width 10, 5, Break, 12 give runs of 15 and 12, so the result is 15.
		if (maxLineWidth==0.0f) {
			float total = 0.0f;
		    for (int i=0, size=kids.size(); i<size; i++) {
	            VisibleInlineNode node = (VisibleInlineNode)kids.get(i);
				if (node instanceof Break) {
					if (total>maxLineWidth) maxLineWidth = total;
					total = 0.0f;
				} else {
					total += node.getOCW(0.0f);
				}
			}
			if (total>maxLineWidth) maxLineWidth = total;
		}
		return maxLineWidth;
	}
	
	public float getMCW(float f) throws SAXException {
        getStyle();
		if (minContentWidth==0.0f) {
			// With nowrap the span can't break, so its minimum is its full one-line width;
			// otherwise it is the largest kid minimum.
			if (getStringAttribute(WHITESPACE)=="nowrap") {
				minContentWidth = getOCW(0.0f);
			} else {
			    for (int i=0, size=kids.size(); i<size; i++) {
		            float mcw = ((VisibleInlineNode)kids.get(i)).getMCW(0.0f);
					if (mcw>minContentWidth) minContentWidth = mcw;
				}
			}
		}
		return minContentWidth;
	}
	
	public PDFStyle getStyle() throws SAXException {
		if (style==null) {
			Node parent = getParent();
			while (!(parent instanceof Paragraph)) parent = parent.getParent();
			style = super.getTextStyle(((Paragraph)parent).w);
		}
		return style; 
	}

    public LayoutBoxWrapper[] sizeAndSplitInlines() {
        if (debug) log("in Span.sizeAndSplitInlines(): kids="+kids.size());
        for (int k=0; k<kids.size(); k++) {
            VisibleInlineNode kid = (VisibleInlineNode)kids.get(k);
            LayoutBoxWrapper[] nbox = kid.sizeAndSplitInlines();
            if (debug) {
                log("Kid "+k+"/"+kids.size()+": kid="+kid+" box="+layoutbox);
                for (int j=0; nbox!=null && j<nbox.length; j++) log("--> "+nbox[j]);
            }
            int splitindex = -1;
            // Each of the kid's boxes is merged into this span's box; the first one union can't
            // merge (null) marks the split point.
            for(int i=0; splitindex<0 && i<nbox.length; i++) {
                LayoutBoxWrapper union = LayoutBoxWrapper.union(layoutbox,nbox[i]);
                if (debug) log("  nbox["+i+"/"+nbox.length+"] = "+nbox[i]+": union="+union);
                if (union==null) { 
                    splitindex = i;
                } else {
                    layoutbox = union;
                }
            }
            if (splitindex<0) continue;
            if (debug) log("  badbox="+splitindex+" layoutbox="+layoutbox);

            if (splitindex>0) splitindex=1; // kid really needs to be split immediately after [splitindex], put the extra bit in a new treenode
            Span thisspan, nextspan = this;
            // The kid list is set aside and emptied before cloning; the tail goes to the last span
            // in the chain and the head stays here.
            List origkids = kids;
            kids = new ArrayList(0);
            if (kid instanceof Span) { 
                thisspan = nextspan;
                nextspan = (Span)clone();
                nextspan.layoutbox = null;
                thisspan.addNodeAfter(nextspan); 
            } else {
                // One span per unfitted box is chained after this one. Example: 3 boxes with box 1
                // failing make two spans holding boxes 1 and 2; splitindex ends at 1, so kids from
                // k+1 go to the last span and kid k stays here.
                int i = splitindex;
                while (i<nbox.length) {
                    thisspan = nextspan;               // add new "next" span with box[i] to span
                    nextspan = (Span)clone();          // tree..
                    nextspan.layoutbox = nbox[i];
                    thisspan.addNodeAfter(nextspan);
                    i++;
                }
                if (nbox.length>1) splitindex=1;   // we consumed at least 1 layoutbox.
            }    
            nextspan.kids = origkids.subList(k+splitindex,origkids.size()); // trim kids from origkids on either side of split
            kids = origkids.subList(0,k+splitindex);
            break;
        }
        LayoutBoxWrapper[] nbox;
        // A span that fitted nothing returns no boxes but is still given an empty box, so
        // layoutbox is not null afterwards.
        if (layoutbox==null) {
            nbox = new LayoutBoxWrapper[0];
            layoutbox = new LayoutBoxWrapper();
        } else {
            nbox = new LayoutBoxWrapper[]{layoutbox};
        }    
        if (debug) log("out Span.sizeAndSplitInlines(): nbox.length="+nbox.length+" nbox[0]="+(nbox.length==0?null:nbox[0]));
        return nbox;
    }

    /**
     * Adds the contents of this span to the paragraph, framed by its left
     * and right edges.
     */
	public boolean addToParagraph(Paragraph paragraph) throws SAXException {
		this.paragraph = paragraph;
		// The result is true when the span draws a background or side border, and otherwise true
		// only if some kid returned true.
		boolean pushTag = hasAttribute(BACKGROUND_COLOR) || hasAttribute(BORDER_LEFT_WIDTH) || hasAttribute(BORDER_RIGHT_WIDTH) || hasAttribute(BACKGROUND_IMAGE);
		boolean space = pushTag;
		int size = kids.size();
		// Left padding, border and margin are added as one blank inline box, as are the right ones
		// at the end, only when their sum is positive.
		if (pl+bl+ml>0) {  // This is the left edge
            paragraph.getLayout().addBoxInline(pl+bl+ml,0,0);
		}
		for (int i=0; i<size; i++) {
			Node node = (Node)kids.get(i);
			if (node instanceof CData) {
				space |= ((CData)node).addToParagraph(paragraph);
			} else {
				space |= ((VisibleInlineNode)node).addToParagraph(paragraph);
			}
		}
		if (pr+br+mr>0) {
            paragraph.getLayout().addBoxInline(pr+br+mr,0,0);
		}
		return space;
	}
}
