package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFStyle;
import org.xml.sax.SAXException;

/**
 * An ordered (ol) or unordered (ul) list. Each list element, once drawn, has its marker
 * drawn in the padding to its left: a bullet, or its number in the list style type
 * (decimal, lower-alpha, upper-alpha, lower-roman, upper-roman; disc, circle, square,
 * none).
 */
class HtmlList extends AbstractBlock {

    private int count;

    HtmlList(Map atts) throws SAXException {
        super(atts);
        if (getAttribute(Atts.PADDING_LEFT) == null)
            setAttribute(Atts.PADDING_LEFT, 24f);
    }

    /**
     * Draw the marker of the next element of the list.
     */
    void addElement(ListElement e) throws SAXException {
        count++;
        String type = e.getStringAttribute(Atts.LIST_STYLE_TYPE);
        if (type == null)
            type = getTag().equals("ol") ? "decimal" : "disc";
        String marker = marker(type, count);
        if (marker == null || e.page == null)
            return;
        PDFStyle style = e.getTextStyle(0);
        style.setTextAlign(PDFStyle.TEXTALIGN_LEFT);
        e.page.setStyle(style);
        float width = style.getTextLength(marker);
        float top = e.y + e.mt + e.bt + e.pt;
        e.page.drawText(marker, e.x - width - style.getFontSize() / 2, top + style.getFontSize() * 0.8f);
    }

    private static String marker(String type, int n) {
        if (type.equals("none"))
            return null;
        if (type.equals("decimal"))
            return n + ".";
        if (type.equals("lower-alpha") || type.equals("lower-latin"))
            return alpha(n) + ".";
        if (type.equals("upper-alpha") || type.equals("upper-latin"))
            return alpha(n).toUpperCase() + ".";
        if (type.equals("lower-roman"))
            return roman(n).toLowerCase() + ".";
        if (type.equals("upper-roman"))
            return roman(n) + ".";
        if (type.equals("circle"))
            return "o";
        if (type.equals("square"))
            return "\u25aa";
        return "\u2022";
    }

    private static String alpha(int n) {
        String s = "";
        for (; n > 0; n = (n - 1) / 26)
            s = (char) ('a' + (n - 1) % 26) + s;
        return s;
    }

    private static String roman(int n) {
        int[] v = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] r = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.length; i++)
            for (; n >= v[i]; n -= v[i])
                sb.append(r[i]);
        return sb.toString();
    }
}
