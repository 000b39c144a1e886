/*
 * Builds a push-button form field and regenerates the appearance streams of its widget
 * annotations. The constructors mark the field as a button with the pushbutton flag, and
 * addAnnotation places widgets on pages. rebuild draws the normal, down and rollover states of
 * each widget through drawContent, then records the combined layout in the widget's
 * appearance-characteristics dictionary under TP. Both rebuild and drawContent rely on
 * chooseLayout to turn caption and icon presence plus text alignment into a layout number from 0
 * to 6.
 */
package org.galteza.pdf2;

import java.util.List;

/**
 * A pushbutton form element.
 */
public final class FormButton extends FormElement {

    FormButton(PDFDictionary dict) {
        super(dict);
    }
    
    /**
     * Create a new <code>FormButton</code> object.
     */
    public FormButton() {
        super();
        put("FT",new PDFName("Btn"));
        // 1<<16 is 65536, bit position 17 of the PDF field flags, which marks a button field as a
        // pushbutton rather than a checkbox or radio button.
        put("Ff",new PDFNumber(1<<16));
    }
    
    /**
     * Create an instance of this form element and attach this to the given location on the specified page
     */
    public FormButton(PDFPage page,float left,float bottom,float right,float top) {
        this();
        addAnnotation(page,left,bottom,right,top);
    }

    /**
     * The widget gets its rectangle and page before being appended to this field's annotation
     * list; it is returned so the caller can style it further.
     */
    public WidgetAnnotation addAnnotation(PDFPage page, float left,float bottom,float right, float top) {
        WidgetAnnotation widget = new WidgetAnnotation();
        widget.setRectangle(left,bottom,right,top);
        widget.setPage(page);
        getAnnotations().add(widget);
        return widget;
    }

    /**
     * A pushbutton holds no field value, so this always returns null.
     */
    public String getValue() {
        return null;
    }

    /**
     * Rebuild the appearances of each annotation of this button
     */
    public synchronized void rebuild() {
        super.rebuild();
        List annotations = getAnnotations();
        for (int i=0,l=annotations.size();i<l;i++) {
            WidgetAnnotation widget = (WidgetAnnotation)annotations.get(i);
            PDFDictionary mk =  widget.getAppearanceCharacteristics();
            // drawContent may change this style's font size and alignment, and the same object is
            // passed to all three states, so an auto-sized font chosen for the normal state is
            // reused for the down and rollover states.
            PDFStyle style = new PDFStyle(widget.getTextStyle());
            TextEncoding encoding = getEncoding();

            Object caption = null, icon = null;
            float[] bbox = widget.getInnerRectangle();
            // These flags collect results across every state drawn, so TP reflects an icon or
            // caption shown in any state.
            boolean hasicon =  false;
            boolean hascaption = false;

            String normalCaption = widget.getValue();
            PDFStream normalIcon = mk.getStream("I");

            // A null canvas skips the state entirely, leaving the flags unchanged.
            PDFCanvas normalCanvas = widget.generateAppearance("N", (String)null);
            if(normalCanvas!=null) {
                drawContent(normalCanvas, style, bbox, mk, normalIcon, normalCaption);
                hasicon |= normalIcon!=null;
                hascaption |= normalCaption!=null;
                normalCanvas.flush();
            }

            // For down, use the explicit down caption and icon if present,
            // otherwise the normal ones, offset by one point
            String downCaption = normalCaption;
            PDFStream downIcon = normalIcon;
            if(mk.containsKey("AC"))
                downCaption = mk.getString("AC").decode(encoding);
            if(mk.containsKey("IX"))
                downIcon = mk.getStream("IX");

            if(downCaption!=null || downIcon!=null) {
                PDFCanvas downCanvas = widget.generateAppearance("D", (String)null);
                if(downCanvas!=null) {
                    // Both corners shift right 1 and down 1, so {2,2,50,20} becomes {3,1,51,19}
                    // and the down state looks pressed.
                    float[] downBbox = new float[] {bbox[0]+1, bbox[1]-1, bbox[2]+1, bbox[3]-1 };
                    drawContent(downCanvas, style, downBbox, mk, downIcon, downCaption);
                    hasicon |= downIcon!=null;
                    hascaption |= downCaption!=null;
                    downCanvas.flush();
                }
            }

            // Rollover is drawn only when RC or RI is set; unlike the down state it never falls
            // back to the normal caption or icon.
            String rolloverCaption = mk.containsKey("RC") ? mk.getString("RC").decode(encoding) : null;
            PDFStream rolloverIcon = mk.containsKey("RI") ? mk.getStream("RI") : null;
            if(rolloverCaption!=null || rolloverIcon!=null) {
                PDFCanvas rolloverCanvas = widget.generateAppearance("R", (String)null);
                if(rolloverCanvas!=null) {
                    drawContent(rolloverCanvas, style, bbox, mk, rolloverIcon, rolloverCaption);
                    hasicon |= rolloverIcon!=null;
                    hascaption |= rolloverCaption!=null;
                    rolloverCanvas.flush();
                }
            }

            int layout = chooseLayout(hascaption, hasicon, style);
            // A text-only layout removes TP instead of writing 0.
            if(layout==0) {
                mk.remove("TP");
            }
            else {
                mk.put("TP",PDFNumber.valueOf(layout));
            }
        }
    }
    
    private void drawContent(PDFCanvas canvas, PDFStyle style, float[] bbox, PDFDictionary mk, PDFStream icon, String caption) {
        float x1 = bbox[0];
        float y1 = bbox[1];
        float dx = bbox[2] - bbox[0];
        float dy = bbox[3] - bbox[1];

        float captionwidth = 0;
        float captionheight = style.getFontSize();
        if(caption!=null) {
            // A font size of 0 means auto-size: dy 20 gives 17.3, and if that caption measures 120
            // in a box 100 wide, the size becomes 17.3*100/120, about 14.42, with the width capped
            // at dx.
            if(style.getFontSize()==0) {
                // Auto-size the caption to the box height, shrinking it if it is too wide
                style.setFont(style.getFont(), dy*0.865f); 
                captionwidth = style.getTextLength(caption);
                if(captionwidth>dx) {
                    style.setFont(style.getFont(), style.getFontSize()*dx/captionwidth); 
                    captionwidth = dx;
                }
                captionheight = style.getFontSize();
            }
            else {
                captionwidth = style.getTextLength(caption);
            }
        }
        
        // The layout is recomputed from this state's own caption and icon, so it can differ from
        // the TP that rebuild records.
        int layout = chooseLayout((caption!=null), icon!=null, style);
        
        // Saving and clipping happen only when something is drawn, matching the restore at the
        // end.
        if(caption!=null || icon!=null) {
            canvas.save();
            canvas.clipRectangle(bbox[0], bbox[1], bbox[2], bbox[3]);
        }
        // Every nonzero layout requires an icon, so icon is non-null inside this block.
        if(layout!=0) {
            float cdx = dx;
            float cdy = dy;
            float cx = x1;
            float cy = y1;

            float idx, idy;
            // Size comes from Width and Height when present, otherwise from BBox, transformed by
            // Matrix when one is given.
            if(icon.getDict().containsKey("Width")) {
                idx = icon.getDict().getNumber("Width").getFloat();
                idy = icon.getDict().getNumber("Height").getFloat();
            }
            else {
                PDFArray b = icon.getDict().getArray("BBox");
                PDFArray m = icon.getDict().getArray("Matrix");
                if(m!=null) {
                    float[] tb = PDFArray.concatenate(b, m);
                    idx = Math.abs( tb[2] - tb[0] );
                    idy = Math.abs( tb[3] - tb[1] );
                }
                else {
                    idx = b.getNumber(2).getFloat() - b.getNumber(0).getFloat();
                    idy = b.getNumber(3).getFloat() - b.getNumber(1).getFloat();
                }
            }
            
            // The caption takes a strip from the icon area: layout 5 shifts the icon right of it,
            // 4 only narrows, 2 raises the icon above it, 3 only shortens; layout 6 keeps the
            // whole box.
            if(layout==5) {
                cx = x1 + captionwidth;
                cdx = dx-captionwidth;
            }
            else if(layout==4) {
                cdx = dx-captionwidth;
            }
            else if(layout==2) {
                cy = y1 + captionheight;
                cdy = dy-captionheight;
            }
            else if(layout==3) {
                cdy = dy-captionheight;
            }
            float scalex = cdx/idx;
            float scaley = cdy/idy;
            // Defaults mean always scale (A), proportionally (P), anchored at the centre.
            Object sw = "A";
            Object st = "P";
            float xpos = 0.5f, ypos = 0.5f;
            if(mk.containsKey("IF")) {
                PDFDictionary iff = mk.getDictionary("IF");
                if(iff.containsKey("SW"))
                    sw = iff.get("SW");
                if(iff.containsKey("S"))
                    st = iff.get("S");
                if(iff.containsKey("A")) {
                    try {
                        PDFArray anchor = iff.getArray("A");
                        xpos = anchor.getNumber(0).getFloat();
                        ypos = anchor.getNumber(1).getFloat();
                    } catch(Exception e) {}
                }
            }
            // Proportional scaling uses the smaller factor so the icon fits both ways.
            if(st.equals("P")) {
                scalex = scaley = Math.min(scalex, scaley);
            }
            // N disables scaling, B only shrinks, S only enlarges.
            if(sw.equals("N")) {
                scaley = 1f;
                scalex = 1f;
            }
            else if(sw.equals("B")) {
                scalex = Math.min(1f, scalex);
                scaley = Math.min(1f, scaley);
            }
            else if(sw.equals("S")) {
                scalex = Math.max(1f, scalex);
                scaley = Math.max(1f, scaley);
            }
            
            // Leftover space is split by the anchor: cdx 60, idx 20 and scale 2 leave 20, so
            // anchor 0.5 offsets the icon by 10.
            float px = cx + (cdx-idx*scalex) * xpos;
            float py = cy + (cdy-idy*scaley) * ypos;
            canvas.drawForm(icon, px, py, px + idx*scalex, py + idy*scaley);
        }
        // Every layout except icon-only draws the caption; for text-only and overlapping layouts
        // it is centred on both axes.
        if(layout!=1) {
            if(layout==0 || layout==6) {
                style.setTextAlign(PDFStyle.TEXTALIGN_CENTER | PDFStyle.TEXTALIGN_MIDDLE);
            }
            canvas.setStyle(style);
            // The caption is laid out as one unbroken line in a box one unit wider than the
            // drawing area.
            LayoutBox box = new LayoutBox(dx + 1);
            char[] text = caption==null ? new char[0] : caption.toCharArray();
            box.addTextNoBreak(text, 0, text.length, style, null);
            box.flush();
            // Masking with 0x70 keeps only the vertical alignment bits.
            int valign = style.getTextAlign() & 0x70;
            float sy = bbox[3];
            float sx = x1;
            // h is the space below the text, e.g. dy 20 and box height 12 give 8. Aligned middle the
            // text moves down 4, aligned bottom all 8, otherwise not at all.
            float h = dy - box.getHeight();
            if (valign == PDFStyle.TEXTALIGN_BOTTOM) {
            }
            else if (valign == PDFStyle.TEXTALIGN_MIDDLE) {
                h /= 2;
            }
            else {
                h = 0.0f;
            }
            sy -= h;
        
			canvas.drawLayoutBox(box,sx,sy);
        }
        if(caption!=null || icon!=null) {
            canvas.restore();
        }
    }

    /**
     * Only the four exact alignment combinations select 2 to 5; any other alignment with both a
     * caption and an icon yields overlap, 6.
     */
    private static int chooseLayout(boolean caption, boolean icon, PDFStyle style) {
        int layout;
        if(caption && icon) {
            int align = style.getTextAlign();
            if(align==(PDFStyle.TEXTALIGN_LEFT | PDFStyle.TEXTALIGN_MIDDLE))
                layout = 5; // text to left of icon
            else if(align==(PDFStyle.TEXTALIGN_RIGHT | PDFStyle.TEXTALIGN_MIDDLE))
                layout = 4; // text to right of icon
            else if(align==(PDFStyle.TEXTALIGN_CENTER | PDFStyle.TEXTALIGN_TOP))
                layout = 3; // text above icon
            else if(align==(PDFStyle.TEXTALIGN_CENTER | PDFStyle.TEXTALIGN_BOTTOM))
                layout = 2; // text below icon
            else
                layout = 6; // text and icon overlapping
        } 
        else if(icon) {
            layout = 1; // icon only
        } 
        else {
            layout = 0; // text only
        }
        return layout;
    }
}
