/*
 * Turns style sheet text into CSSEntry rules and declaration maps, and reads colour and length
 * values. parse strips comments, cuts the sheet into selector and body pairs at the braces, and
 * sorts each body's declarations into a normal map and an !important map through
 * parseDeclarations. Each comma-separated selector is built into a stack of keys and combinators
 * by parseSelector and parseKey, and one rule is added for each non-empty map. parseColor and
 * parseLength are standalone helpers. The only shared state is the named colour table, which is
 * filled once when the class loads.
 */
package org.galteza.report;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The CSS of a report: parses style sheets into {@link CSSEntry} rules and style
 * declarations into properties, and reads colours and lengths. The combinators stand
 * between the keys of a rule's selector.
 */
final class CSS {

    /**
     * parseSelector pushes these between the keys on its stack; DESCENDANT is used when two keys
     * are separated only by white space.
     */
    static final Object CHILD = ">", DESCENDANT = " ", NEXT_SIBLING = "~", PREV_SIBLING = "+";

    private static final Map NAMEDCOLORS = new HashMap();
    static {
        // Holds names and colours in alternating pairs, which the loop reads two at a time, so the
        // array length must stay even.
        Object[] c = { "black", Color.black, "white", Color.white, "red", Color.red, "green", new Color(0x008000),
            "lime", Color.green, "blue", Color.blue, "yellow", Color.yellow, "gray", Color.gray, "grey", Color.gray,
            "silver", Color.lightGray, "maroon", new Color(0x800000), "navy", new Color(0x000080), "olive", new Color(0x808000),
            "purple", new Color(0x800080), "teal", new Color(0x008080), "aqua", Color.cyan, "cyan", Color.cyan,
            "fuchsia", Color.magenta, "magenta", Color.magenta, "orange", Color.orange, "pink", Color.pink };
        for (int i = 0; i < c.length; i += 2)
            NAMEDCOLORS.put(c[i], c[i+1]);
    }

    private CSS() {
    }

    /**
     * Parse a style sheet into rules, in the order they stand.
     */
    static List parse(String sheet) {
        List rules = new ArrayList();
        sheet = sheet.replaceAll("(?s)/\\*.*?\\*/", "").replace("<!--", "").replace("-->", "");
        int pos = 0;
        while (true) {
            int open = sheet.indexOf('{', pos);
            if (open < 0)
                break;
            int close = sheet.indexOf('}', open);
            // With no closing brace, the rest of the sheet becomes the body.
            if (close < 0)
                close = sheet.length();
            String selectors = sheet.substring(pos, open).trim();
            String body = sheet.substring(open + 1, close);
            // Clamped so the next substring from pos never starts past the end.
            pos = Math.min(close + 1, sheet.length());
            // At-rules are skipped together with their body up to the first closing brace.
            if (selectors.startsWith("@"))
                continue;
            Map normal = new HashMap(), important = new HashMap();
            String[] decl = body.split(";");
            for (int i = 0; i < decl.length; i++) {
                // A declaration marked !important goes into the important map with the marker
                // removed.
                boolean imp = decl[i].indexOf("!important") >= 0;
                parseDeclarations(decl[i].replace("!important", ""), imp ? important : normal);
            }
            String[] sel = selectors.split(",");
            for (int i = 0; i < sel.length; i++) {
                Stack keys = parseSelector(sel[i].trim());
                // Only the unreadable selector is dropped; the other selectors in the list still
                // get the rule.
                if (keys == null)
                    continue;
                if (!normal.isEmpty())
                    rules.add(new CSSEntry(keys, 0, normal, 0));
                if (!important.isEmpty())
                    rules.add(new CSSEntry(keys, 0, important, 1));
            }
        }
        return rules;
    }

    // A selector as keys with combinators between, or null if it can't be read
    private static Stack parseSelector(String s) {
        if (s.length() == 0)
            return null;
        Stack keys = new Stack();
        // Spaces are placed around combinators before splitting, so "div>p" becomes [div, >, p]
        // and a stack of div, CHILD, p.
        String[] parts = s.replaceAll("\\s*([>+~])\\s*", " $1 ").trim().split("\\s+");
        Object comb = null;
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (p.equals(">") || p.equals("+") || p.equals("~")) {
                comb = p.equals(">") ? CHILD : p.equals("~") ? NEXT_SIBLING : PREV_SIBLING;
                continue;
            }
            CSSEntryKey key = parseKey(p);
            if (key == null)
                return null;
            // A combinator is pushed only between two keys, so a leading or trailing one is
            // dropped.
            if (!keys.isEmpty())
                keys.push(comb == null ? DESCENDANT : comb);
            keys.push(key);
            comb = null;
        }
        return keys;
    }

    private static CSSEntryKey parseKey(String p) {
        String tag = null, id = null, cls = null;
        List pseudo = new ArrayList();
        Map attrs = null;
        int i = 0;
        int n = p.length();
        int start = 0;
        // The tag prefix can contain letters, digits, '*', '-' and '_'.
        while (i < n && (Character.isLetterOrDigit(p.charAt(i)) || p.charAt(i) == '*' || p.charAt(i) == '-' || p.charAt(i) == '_'))
            i++;
        if (i > 0)
            tag = p.substring(0, i).toLowerCase().intern();
        while (i < n) {
            char c = p.charAt(i);
            start = ++i;
            if (c == '[') {
                int e = p.indexOf(']', i);
                if (e < 0)
                    return null;
                String a = p.substring(i, e);
                i = e + 1;
                int eq = a.indexOf('=');
                // The attribute name must be known to Atts.find; otherwise the whole key is
                // unreadable.
                int att = Atts.find(eq < 0 ? a.trim() : a.substring(0, eq).trim());
                if (att < 0)
                    return null;
                if (attrs == null)
                    attrs = new HashMap();
                // [title] stores a null value, so only presence is tested, and [lang="en"] stores
                // en without its quotes.
                attrs.put(new Integer(att), eq < 0 ? null : a.substring(eq + 1).trim().replaceAll("^[\"']|[\"']$", ""));
                continue;
            }
            // lang(...) is kept whole as a pseudo-class, up to and including its closing
            // parenthesis.
            if (c == ':' && p.startsWith("lang(", i)) {
                int e = p.indexOf(')', i);
                if (e < 0)
                    return null;
                pseudo.add(p.substring(i, e + 1));
                i = e + 1;
                continue;
            }
            // Other parts run up to the next '.', '#', ':' or '['; a later class replaces an
            // earlier one, so "p.a.b" keeps only b.
            while (i < n && ".#:[".indexOf(p.charAt(i)) < 0)
                i++;
            String v = p.substring(start, i).intern();
            if (c == '.') cls = v;
            else if (c == '#') id = v;
            else if (c == ':') pseudo.add(v);
            else return null;
        }
        // Without a tag the key matches any element, so ".note" gets the tag "*".
        return new CSSEntryKey(tag == null ? "*" : tag, id, cls, pseudo, attrs);
    }

    /**
     * Parse "name: value; name: value" into the map, splitting the shorthand properties
     * margin, padding, border, border-width, -color, -style and border-top (and the other
     * sides) into their parts.
     */
    static void parseDeclarations(String s, Map out) {
        String[] decl = s.split(";");
        for (int i = 0; i < decl.length; i++) {
            int c = decl[i].indexOf(':');
            if (c < 0)
                continue;
            String name = decl[i].substring(0, c).trim().toLowerCase();
            String value = decl[i].substring(c + 1).trim();
            if (name.length() == 0 || value.length() == 0)
                continue;
            // Splits on white space outside parentheses, so "1px solid rgb(0, 0, 0)" gives three
            // parts.
            String[] v = value.split("\\s+(?![^(]*\\))");
            if (name.equals("margin") || name.equals("padding")) {
                sides(out, name + "-", "", v);
            } else if (name.equals("border-width") || name.equals("border-color") || name.equals("border-style")) {
                // substring(6) of "border-width" is "-width", which yields keys such as
                // border-top-width.
                sides(out, "border-", name.substring(6), v);
            } else if (name.equals("border") || name.matches("border-(top|left|right|bottom)")) {
                String[] sides = name.equals("border") ? new String[] { "top", "right", "bottom", "left" } : new String[] { name.substring(7) };
                for (int j = 0; j < v.length; j++) {
                    // A part starting with a digit or '.', or one of thin, medium and thick, is a
                    // width; a style keyword is a style; anything else is a colour. For example,
                    // "border: 1px solid red" sets width, style and colour on all four sides.
                    String part = Character.isDigit(v[j].charAt(0)) || v[j].charAt(0) == '.' || v[j].matches("thin|medium|thick") ? "width"
                        : v[j].matches("none|hidden|dotted|dashed|solid|double|groove|ridge|inset|outset") ? "style" : "color";
                    String val = v[j].equals("thin") ? "1" : v[j].equals("medium") ? "2" : v[j].equals("thick") ? "4" : v[j];
                    for (int k = 0; k < sides.length; k++)
                        out.put("border-" + sides[k] + "-" + part, val);
                }
            } else {
                out.put(name, value);
            }
        }
    }

    private static void sides(Map out, String prefix, String suffix, String[] v) {
        // Follows the CSS rule for one to four values: "1 2" sets top and bottom to 1 and right
        // and left to 2, and with three values left copies right; v[0] exists because the value is
        // non-empty.
        String t = v[0], r = v.length > 1 ? v[1] : t, b = v.length > 2 ? v[2] : t, l = v.length > 3 ? v[3] : r;
        out.put(prefix + "top" + suffix, t);
        out.put(prefix + "right" + suffix, r);
        out.put(prefix + "bottom" + suffix, b);
        out.put(prefix + "left" + suffix, l);
    }

    /**
     * A colour: a name, #rgb, #rrggbb, rgb(r,g,b) or "transparent"/"none" (null).
     */
    static Paint parseColor(String s) {
        s = s.trim().toLowerCase();
        try {
            // Short hex digits are doubled, so "#abc" becomes aabbcc.
            if (s.startsWith("#") && s.length() == 4)
                return new Color(Integer.parseInt("" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3), 16));
            if (s.startsWith("#"))
                return new Color(Integer.parseInt(s.substring(1), 16));
            if (s.startsWith("rgb(") && s.endsWith(")")) {
                String[] p = s.substring(4, s.length() - 1).split(",");
                int[] c = new int[3];
                for (int i = 0; i < 3; i++) {
                    String x = p[i].trim();
                    // Percent channels are scaled by 2.55, so "50%" gives 128.
                    c[i] = x.endsWith("%") ? Math.round(Float.parseFloat(x.substring(0, x.length() - 1)) * 2.55f) : Integer.parseInt(x);
                }
                return new Color(c[0], c[1], c[2]);
            }
        } catch (RuntimeException e) {
            // Bad numbers or fewer than three rgb parts return null instead of throwing.
            return null;
        }
        // Unknown names, including "transparent" and "none", are not in the table and give null.
        return (Paint) NAMEDCOLORS.get(s);
    }

    /**
     * A length in points: a plain number, or with the unit pt, px, in, cm, mm, em or %.
     * @param ref what 100% is
     * @param em the font size
     * @throws NumberFormatException if it is no length
     */
    static float parseLength(String s, float ref, float em) {
        s = s.trim().toLowerCase();
        if (s.equals("auto") || s.equals("none") || s.equals("normal"))
            return 0;
        float mul = 1;
        String[] units = { "pt", "px", "in", "cm", "mm", "em", "%" };
        // px is 0.75 pt (96 per inch) and cm is about 28.35 pt; "%" scales ref, so "50%" with a
        // ref of 400 gives 200.
        float[] muls = { 1, 0.75f, 72, 72 / 2.54f, 72 / 25.4f, em, ref / 100 };
        for (int i = 0; i < units.length; i++) {
            if (s.endsWith(units[i])) {
                mul = muls[i];
                s = s.substring(0, s.length() - units[i].length()).trim();
                break;
            }
        }
        // Throws NumberFormatException if what is left after the unit is not a number.
        return Float.parseFloat(s) * mul;
    }
}
