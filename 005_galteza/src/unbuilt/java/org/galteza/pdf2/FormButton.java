/*
 * Builds a push-button form field and redraws the appearance of each of its widgets. For each
 * widget, rebuild always tries a normal ("N") appearance, and a down ("D") and rollover ("R")
 * appearance only when a caption or icon exists for them. drawAppearance places the icon and the
 * caption inside the widget's inner rectangle using a layout code. getLayoutMode derives that code
 * from whether text and an icon are used and from the style's text alignment. rebuild then stores
 * the code under "TP" in the widget's characteristics dictionary.
 */
package org.galteza.pdf2;

import java.util.List;

/**
 * A push button form field in a PDF file.
 */
public final class FormButton extends FormElement {
    /**
     * Wraps a field dictionary that already exists; unlike the public constructors it sets no
     * field type or flags.
     */
    FormButton(PDFDictionary dd) {
        super(dd);
    }

    /**
     * Create a new, blank FormButton. Call {@link #addAnnotation}
     * to create one or more widgets for the button.
     */    
    public FormButton() {
        // A "Btn" field type with the push-button flag set makes this a push button rather than
        // another kind of button field.
        put("FT",new PDFName("Btn"));
        setFlag(pushButtonBit,true);
    }

    /**
     * Create a new FormButton with a single annotation
     */
    public FormButton(PDFPage page, float x1, float y1, float x2, float y2) {
        this();
        addAnnotation(page,x1,y1,x2,y2);
    }

    /**
     * Add a single annotation of this FormButton.
     */
    public WidgetAnnotation addAnnotation(PDFPage page, float x1, float y1, float x2, float y2) {    
        // The widget is added to this field's annotation list, which is what makes rebuild draw an
        // appearance for it.
        WidgetAnnotation aa = new WidgetAnnotation();
        aa.setRectangle(x1,y1,x2,y2);
        aa.setPage(page);
        getAnnotations().add(aa);
        return aa;
    }

    /**
     * Always returns null.
     */
    public String getValue() { return null; }

    // *************************************************************************

    // Rebuild the appearance of the button
    public synchronized void rebuild() {
        super.rebuild();
        List annots = getAnnotations();
        for (int i=0;i<annots.size();i++) {
            WidgetAnnotation aa = (WidgetAnnotation)annots.get(i); 
            // The widget is locked while its characteristics and appearance streams are rewritten.
            synchronized(aa) {
                PDFDictionary mk = aa.getCharacteristics();
                // The same style object is passed to all three drawAppearance calls, so a font
                // size chosen by auto-sizing for the normal appearance carries over to the down
                // and rollover ones.
                PDFStyle style = new PDFStyle(aa.getTextStyle());
                FontEncoding encoding = null;
                // The encoding stays null without a font; it is only used to decode the AC and RC
                // captions.
                if (style.getFont() != null)
                    encoding = style.getFont().getEncoding();

                float[] iar = aa.getInnerRectangle();
                int tp = 0;
                String caption = null;
                PDFStream bi = null, ri = null;

                boolean usesIcon = false, usesText=false;

                ////////////////////////////////
                // Draw the up appearance
                ////////////////////////////////
                caption = aa.getValue();
                bi = mk.getStream("I");
                PDFCanvas canvas = aa.createAppearance("N", (String)null);
                if (canvas != null) {
                    drawAppearance(canvas, style, iar, mk, bi, caption);
                    usesIcon |= (bi != null);
                    usesText |= (caption != null);
                    canvas.flush();
                }

                ////////////////////////////////
                // Draw the down appearance, if present
                ////////////////////////////////
                if (mk.containsKey("AC"))
                    caption = mk.getString("AC").decode(encoding);
                if (mk.containsKey("IX"))
                    bi = mk.getStream("IX");
                // The down appearance keeps the normal caption and icon unless AC or IX replace
                // them, so it is drawn whenever the normal one had either.
                if (caption != null || bi != null) { 
                    canvas = aa.createAppearance("D", (String)null);
                    if (canvas != null) {
                        // The inner rectangle is shifted 1 unit right and 1 unit down for a
                        // pressed look, e.g. [10,10,50,30] becomes [11,9,51,29].
                        drawAppearance(canvas, style, new float[]{iar[0]+1, iar[1]-1, iar[2]+1, iar[3]-1}, mk, bi, caption);
                        usesIcon |= (bi != null);
                        usesText |= (caption != null);
                        canvas.flush();
                    }
                }

                ////////////////////////////////
                // Draw the rollover appearance, if present
                ////////////////////////////////
                caption = mk.containsKey("RC") ? mk.getString("RC").decode(encoding) : null;
                ri = mk.containsKey("RI") ? mk.getStream("RI") : null;
                if (caption != null || ri != null) {
                    canvas = aa.createAppearance("R", (String)null);
                    if (canvas != null) {
                        drawAppearance(canvas, style, iar, mk, ri, caption);
                        usesIcon |= (ri != null);
                        usesText |= (caption != null);
                        canvas.flush();
                    }
                }

                ////////////////////////////////
                // Update layout
                ////////////////////////////////
                tp = getLayoutMode(usesText, usesIcon, style);
                // The layout code reflects whether any of the drawn appearances used text or an
                // icon.
                if (tp == 0)
                    mk.remove("TP");
                else mk.put("TP", PDFNumber.valueOf(tp));
            }
        }
    }

    // Draw the icon and caption into an appearance stream
    private void drawAppearance(PDFCanvas canvas, PDFStyle style, float[] iar, PDFDictionary mk, PDFStream istream, String caption) {
        float aw = iar[2]-iar[0];
        float ah = iar[3]-iar[1];
        float textwidth = 0;

        float fontsize = style.getFontSize();
        if (caption != null) {
            // A font size of zero means auto-size: start at 0.865 of the inner height, then scale
            // down if the text is too wide; e.g. ah=20 gives 17.3, and if that text measures 120
            // against aw=60 the size drops to 8.65.
            if (style.getFontSize() == 0) {
                style.setFont(style.getFont(), ah * 0.865f);
                textwidth = style.getTextLength(caption);
                if (textwidth > aw) {
                    style.setFont(style.getFont(), style.getFontSize()*aw / textwidth);
                    textwidth = aw;
                }
                fontsize = style.getFontSize();
            } else {
                textwidth = style.getTextLength(caption);
            }
        }

        int tp = getLayoutMode(caption != null, istream != null, style);

        // Clipping to the inner rectangle is paired with the restore at the end, under the same
        // condition.
        if (caption != null || istream != null) {
            canvas.save();
            canvas.clipRectangle(iar[0], iar[1], iar[2], iar[3]);
        }

        // ///////////////////////
        // Draw icon, if present
        // ///////////////////////
        if (tp != 0) {
            // A nonzero layout code only arises when an icon is used, so istream is non-null in
            // this branch.
            float iaw = aw;
            float iah = ah;
            float iax = iar[0];
            float iay = iar[1];
            float siw;
            float sih;
            // The icon's natural size comes from Width/Height when present, otherwise from its
            // BBox, transformed by Matrix if there is one.
            if (istream.getDictionary().containsKey("Width")) {
                siw = istream.getDictionary().getNumber("Width").floatValue();
                sih = istream.getDictionary().getNumber("Height").floatValue();
            } else {
                PDFArray a = istream.getDictionary().getArray("BBox");
                PDFArray m = istream.getDictionary().getArray("Matrix");
                if (m != null) {
                    float[] iwa = PDFArray.transform(a, m);
                    siw = Math.abs(iwa[2] - iwa[0]);
                    sih = Math.abs(iwa[3] - iwa[1]);
                } else {
                    siw = a.getNumber(2).floatValue() - a.getNumber(0).floatValue();
                    sih = a.getNumber(3).floatValue() - a.getNumber(1).floatValue();
                }
            }
            // Room is taken from the icon area for the caption: mode 5 moves the left edge past
            // the text width, 4 trims it from the right, 2 raises the bottom by the font size and
            // 3 trims it from the top.
            if (tp == 5) {
                iaw -= textwidth;
                iax += textwidth;
            } else if (tp == 4)
                iaw -= textwidth;
            else if (tp == 2) {
                iah -= fontsize;
                iay += fontsize;
            } else if (tp == 3)
                iah -= fontsize;
            float sx = iaw / siw;
            float sy = iah / sih;
            // dx and dy are the fraction of leftover space placed left of and below the icon; 0.5
            // centres it.
            float dx = 0.5f;
            float dy = 0.5f;

            // Defaults are SW "A" and S "P"; a malformed A array is ignored, which keeps the icon
            // centred.
            String sw = "A", s = "P";
            if (mk.containsKey("IF")) {
                PDFDictionary iff = mk.getDictionary("IF");
                if (iff.getObject("SW") instanceof PDFName)
                    sw = iff.getName("SW").getName();
                if (iff.getObject("S") instanceof PDFName)
                    s = iff.getName("S").getName();
                if (iff.containsKey("A")) {
                    try {
                        PDFArray a = iff.getArray("A");
                        dx = a.getNumber(0).floatValue();
                        dy = a.getNumber(1).floatValue();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            if (s.equals("P"))// proportional
                sx = sy = Math.min(sx, sy);

            if (sw.equals("N")) {// don't scale
                sx = sy = 1;
            } else if (sw.equals("B")) {// scale if too big
                sx = Math.min(1, sx);
                sy = Math.min(1, sy);
            } else if (sw.equals("S")) {// scale if too small
                sx = Math.max(1, sx);
                sy = Math.max(1, sy);
            }

            // Example: iaw=100, siw=40, sx=1 and dx=0.5 give x1 = iax + 30.
            float x1 = iax + (iaw - (siw * sx)) * dx;
            float y1 = iay + (iah - (sih * sy)) * dy;
            canvas.drawXObject(istream, x1, y1, x1 + siw * sx, y1 + sih * sy);
        }

        // ///////////////////////
        // Draw caption, if present
        // ///////////////////////
        if (tp != 1) {
            if (tp == 0 || tp == 6)
                style.setTextAlign(36);
            canvas.setStyle(style);
            LayoutBox box = new LayoutBox(aw + 1);
            // With no caption an empty box is still laid out, so modes 0 and 6 still set the
            // canvas style.
            char[] cc = caption == null ? new char[] {} : caption.toCharArray();
            box.addTextNoBreak(cc, 0, cc.length, style, null);
            box.flush();
            int ta = (style.getTextAlign() & 0x70);
            // Bits 0x70 of the alignment set the vertical offset from the top edge: 64 uses the
            // whole gap, 32 half and anything else none; e.g. ah=20, box height 12, ta=32 puts the
            // top at iar[3]-4.
            float basey = iar[3], heightgap = ah - box.getHeight();
            canvas.drawLayoutBox(box, iar[0], basey - (heightgap * (ta == 64 ? 1f : (ta == 32 ? 0.5f : 0))));
        }
        if (caption != null || istream != null)
            canvas.restore();
    }

    /**
     * Returns 1 for an icon alone, 0 for no icon, and for text with an icon either 2–5 for four
     * exact alignment values or 6 otherwise; rebuild writes this value under "TP", removing the
     * entry when it is 0.
     */
    private static int getLayoutMode(boolean usesText, boolean usesIcon, PDFStyle style) {
        if (usesText && usesIcon) {
            int ta = style.getTextAlign();
            if (ta == 0x21)
                return 5;
            if (ta == 0x22)
                return 4;
            if (ta == 0x14)
                return 3;
            if (ta == 0x44)
                return 2;
            return 6;
        }
        if (usesIcon)
            return 1;
        return 0;
    }
}
