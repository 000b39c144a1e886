/*
 * process copies the page's content stream into data. A small tokenizer (nextToken and its
 * helpers, all advancing the shared pos) turns that data into tokens, which gather in operands
 * until an operator arrives. operator() then updates the tracked graphics and text state and
 * decides whether that operator's original bytes are copied, dropped or replaced, with showText
 * and meetsArea doing the geometry. The rewritten content is wrapped in q/Q, the output of fill()
 * is appended, and the result becomes the page's Contents before dropped XObjects are pruned from
 * its resources. setArea must be called before process; setColor is optional.
 */
package org.galteza.pdf2;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Rewrites the content of one page for a {@link Redactor}. The content stream is read
 * operator by operator, and every operator is copied unchanged except:
 * <ul>
 * <li>text showing operators, where each glyph whose box meets the redaction area is
 * replaced by a move of the same width, so the text around it keeps its place;</li>
 * <li>images and form XObjects drawn over any part of the area, which are dropped.</li>
 * </ul>
 * The area is then filled with the redaction color on top of the rewritten content.
 * Coordinates are those of the page's content stream.
 */
class RedactionProcessor {

    /**
     * The page whose Contents and Resources are read and then replaced by process.
     */
    private final PDFPage page;
    /**
     * Only a java.awt.Color is used; any other Paint, or none, fills with black.
     */
    private Paint color;
    /**
     * The redaction region in content-stream coordinates; every hit test and the final fill read
     * it.
     */
    private Area area;

    // Graphics and text state
    private AffineTransform ctm = new AffineTransform();
    /**
     * Each q pushes an Object[] holding a ctm copy, the font and the six text parameters in field
     * order, and Q restores them; the text matrices are not saved.
     */
    private final List stateStack = new ArrayList();
    /**
     * tm is where the next glyph goes and tlm the start of the current line; line operators move
     * tlm and reset tm to it, while showing text advances only tm.
     */
    private AffineTransform tm = new AffineTransform(), tlm = new AffineTransform();
    private PDFDictionary font;
    /**
     * scale holds Tz divided by 100, so the default 1 means 100 percent.
     */
    private float fontSize = 1, charSpacing, wordSpacing, scale = 1, leading, rise;

    // Parsing
    private byte[] data;
    /**
     * Read cursor into data, shared by every tokenizer method; process also uses it to find where
     * each operator's bytes end.
     */
    private int pos;
    /**
     * Tokens read since the last operator, in stream order, so index 0 is the first operand.
     */
    private final List operands = new ArrayList();
    /**
     * XObject resource names that Do drew inside or outside the area; a name drawn at several
     * places can land in both sets.
     */
    private final Set droppedXObjects = new HashSet(), keptXObjects = new HashSet();

    RedactionProcessor(PDFPage page) {
        this.page = page;
    }

    void setColor(Paint color) {
        this.color = color;
    }

    void setArea(Area area) {
        this.area = area;
    }

    /**
     * Rewrite the page content, removing what lies under the area, and fill the area.
     */
    void process() throws IOException {
        InputStream in = page.getContentStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            PDFObject.copyStream(in, buf);
        } finally {
            in.close();
        }
        data = buf.toByteArray();
        pos = 0;

        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 100);
        // The original content runs inside q ... Q so its cm, color and clipping changes cannot
        // affect the fill appended after it.
        out.write("q\n".getBytes("ISO-8859-1"));
        // start marks the first byte of the current operator's operands; whitespace and comments
        // before it are skipped and so are not copied.
        int start = skipSpace();
        Object token;
        while ((token = nextToken()) != null) {
            if (token instanceof Operator) {
                String op = ((Operator)token).name;
                // start is left at BI, so once nextToken has skipped the image data and returned
                // EI, the span from start covers BI, the image dictionary, ID, the data and EI,
                // and is copied or dropped as one unit.
                if (op.equals("BI")) {
                    // written, or dropped, with its data when EI is reached
                    operands.clear();
                    continue;
                }
                byte[] replacement = operator(op);
                if (replacement == null) {
                    // An unchanged operator keeps its exact bytes, operands included, from start
                    // to the end of the operator word.
                    out.write(data, start, pos - start);
                } else {
                    out.write(replacement);
                }
                out.write('\n');
                operands.clear();
                start = skipSpace();
            } else {
                operands.add(token);
            }
        }
        // Closes the q written first; operands left after the last operator are not written.
        out.write("\nQ\n".getBytes("ISO-8859-1"));
        // The fill follows the Q, so it is drawn on top in the page's initial coordinate space,
        // the space the area is given in.
        out.write(fill().getBytes("ISO-8859-1"));

        byte[] content = out.toByteArray();
        PDFStream stream = new PDFStream();
        stream.setData(content, 0, content.length, null, 0, 0);
        // Whatever Contents held before is replaced by this single stream.
        page.put("Contents", stream);
        // Called last because the XObject name sets are complete only once every Do has been seen.
        removeUnusedXObjects();
    }

    /**
     * Remove the XObjects that were dropped and are no longer drawn from the page's
     * resources, so they are not written with it. The resources may be shared with
     * other pages, so the page is given its own copy.
     */
    private void removeUnusedXObjects() {
        // A name drawn anywhere outside the area stays, so only XObjects dropped at every use are
        // removed.
        droppedXObjects.removeAll(keptXObjects);
        PDFDictionary resources = page.getDictionary("Resources");
        if (droppedXObjects.isEmpty() || resources == null || resources.getDictionary("XObject") == null) {
            return;
        }
        // New Resources and XObject dictionaries replace the old ones rather than editing them, so
        // other holders of the old dictionaries keep every XObject.
        PDFDictionary newresources = copy(resources);
        PDFDictionary xobjects = copy(resources.getDictionary("XObject"));
        for (Iterator i = droppedXObjects.iterator();i.hasNext();) {
            xobjects.remove((String)i.next());
        }
        newresources.put("XObject", xobjects);
        page.put("Resources", newresources);
    }

    /**
     * Puts each entry, as getRaw returns it, into a new dictionary; only the dictionary itself is
     * new.
     */
    private static PDFDictionary copy(PDFDictionary dict) {
        PDFDictionary copy = new PDFDictionary();
        for (Iterator i = dict.keys().iterator();i.hasNext();) {
            String key = (String)i.next();
            copy.put(key, dict.getRaw(key));
        }
        return copy;
    }

    /**
     * Handle one operator. Return null to copy it as it was, or the bytes to write instead
     * (empty to drop it).
     */
    private byte[] operator(String op) throws IOException {
        if (op.equals("q")) {
            // The ctm is copied because cm later changes it in place; the array order must match
            // the unpacking in the Q branch.
            stateStack.add(new Object[] { new AffineTransform(ctm), font, new float[] { fontSize, charSpacing, wordSpacing, scale, leading, rise } });
        } else if (op.equals("Q")) {
            // A Q with no matching q is ignored.
            if (!stateStack.isEmpty()) {
                Object[] s = (Object[])stateStack.remove(stateStack.size()-1);
                ctm = (AffineTransform)s[0];
                font = (PDFDictionary)s[1];
                float[] f = (float[])s[2];
                fontSize = f[0]; charSpacing = f[1]; wordSpacing = f[2]; scale = f[3]; leading = f[4]; rise = f[5];
            }
        } else if (op.equals("cm")) {
            // concatenate applies the cm matrix before the current ctm: with ctm translating x by
            // 100 and cm scaling by 2, point (1,0) maps to (2,0), then (102,0).
            ctm.concatenate(matrix());
        } else if (op.equals("BT")) {
            tm = new AffineTransform();
            tlm = new AffineTransform();
        } else if (op.equals("Tf")) {
            // The font is looked up by name in the page resources; if it is missing, font becomes
            // null and widths fall back to 500.
            PDFDictionary fonts = resources("Font");
            font = fonts == null ? null : fonts.getDictionary(name(0));
            fontSize = number(1);
        } else if (op.equals("Tc")) {
            charSpacing = number(0);
        } else if (op.equals("Tw")) {
            wordSpacing = number(0);
        } else if (op.equals("Tz")) {
            scale = number(0) / 100;
        } else if (op.equals("TL")) {
            leading = number(0);
        } else if (op.equals("Ts")) {
            rise = number(0);
        } else if (op.equals("Td") || op.equals("TD")) {
            if (op.equals("TD")) {
                // TD also sets the leading to minus its y operand, so 0 -12 TD makes leading 12.
                leading = -number(1);
            }
            // translate post-multiplies, so the offset is taken in the line matrix's own space,
            // from the start of the current line.
            tlm.translate(number(0), number(1));
            tm = new AffineTransform(tlm);
        } else if (op.equals("Tm")) {
            tlm = matrix();
            tm = new AffineTransform(tlm);
        } else if (op.equals("T*")) {
            nextLine();
        } else if (op.equals("Tj")) {
            return showText(new Object[] { operands.get(0) }, "");
        } else if (op.equals("TJ")) {
            return showText(((List)operands.get(0)).toArray(), "");
        } else if (op.equals("'")) {
            nextLine();
            // The line move is already applied to tlm and tm; the T* prefix repeats it in the
            // output because the replacing TJ does not move lines itself.
            return showText(new Object[] { operands.get(0) }, "T* ");
        } else if (op.equals("\"")) {
            // The operands of " are word spacing, character spacing and the string; the
            // replacement restates Tw and Tc because the dropped " set them.
            wordSpacing = number(0);
            charSpacing = number(1);
            nextLine();
            return showText(new Object[] { operands.get(2) }, format(wordSpacing)+" Tw "+format(charSpacing)+" Tc T* ");
        } else if (op.equals("Do")) {
            PDFDictionary xobjects = resources("XObject");
            PDFObject xobject = xobjects == null ? null : xobjects.get(name(0));
            // Only stream XObjects are tested; a missing name or any other object is copied
            // unchanged and recorded in neither set.
            if (xobject instanceof PDFStream) {
                PDFDictionary dict = ((PDFStream)xobject).getDict();
                // An image fills the unit square of user space, so that square mapped by the ctm
                // is where it lands.
                Shape shape = new Rectangle2D.Float(0, 0, 1, 1);
                PDFName subtype = dict.getName("Subtype");
                if (subtype != null && subtype.equals("Form")) {
                    float[] bbox = dict.getArray("BBox") == null ? null : dict.getArray("BBox").toFloats(null);
                    // A form without a BBox is copied unchanged.
                    if (bbox == null) {
                        return null;
                    }
                    // Normalizes the corners: BBox [10 20 0 0] becomes x 0, y 0, width 10, height
                    // 20.
                    shape = new Rectangle2D.Float(Math.min(bbox[0], bbox[2]), Math.min(bbox[1], bbox[3]), Math.abs(bbox[2]-bbox[0]), Math.abs(bbox[3]-bbox[1]));
                    if (dict.getArray("Matrix") != null) {
                        // Matrix entries a b c d e f fill AffineTransform's m00 m10 m01 m11 m02
                        // m12, the same order.
                        shape = new AffineTransform(dict.getArray("Matrix").toFloats(null)).createTransformedShape(shape);
                    }
                }
                // The whole transformed outline is tested, so an XObject that only partly overlaps
                // is removed entirely.
                if (meetsArea(ctm.createTransformedShape(shape))) {
                    droppedXObjects.add(name(0));
                    return new byte[0];
                }
                keptXObjects.add(name(0));
            }
        } else if (op.equals("EI")) {
            // An inline image covers the unit square
            if (meetsArea(ctm.createTransformedShape(new Rectangle2D.Float(0, 0, 1, 1)))) {
                // Returning an empty array drops the whole span kept since BI.
                return new byte[0];
            }
        }
        return null;
    }

    private void nextLine() {
        // With leading 12 the next line starts 12 units lower in line-matrix space.
        tlm.translate(0, -leading);
        tm = new AffineTransform(tlm);
    }

    /**
     * Show text, moving the text position past each glyph. If no glyph meets the area the
     * operator is kept (null is returned); otherwise a TJ is returned that shows the other
     * glyphs, with the removed ones replaced by a move of their width.
     */
    private byte[] showText(Object[] items, String prefix) throws IOException {
        // Codes are read as two big-endian bytes for Type0 fonts and one byte otherwise; no CMap
        // is consulted.
        boolean twoByte = font != null && font.getName("Subtype") != null && font.getName("Subtype").equals("Type0");
        StringBuffer sb = new StringBuffer(prefix);
        sb.append('[');
        boolean removed = false, open = false;
        float pending = 0;    // move still to write, in thousandths of text space
        for (int i=0;i<items.length;i++) {
            // A TJ number n moves the position left by n/1000 times font size times scale, and is
            // added to pending so that it is written back in place.
            if (items[i] instanceof Float) {
                float n = ((Float)items[i]).floatValue();
                tm.translate(-n / 1000 * fontSize * scale, 0);
                pending += n;
                continue;
            }
            if (!(items[i] instanceof byte[])) {
                continue;
            }
            byte[] s = (byte[])items[i];
            for (int j=0;j<s.length;j+=twoByte ? 2 : 1) {
                // An odd trailing byte in two-byte mode gets a zero low byte, so a lone 0x01 reads
                // as code 0x0100.
                int code = twoByte ? ((s[j]&0xff)<<8) | (j+1<s.length ? s[j+1]&0xff : 0) : s[j]&0xff;
                float w0 = width(code) / 1000;
                // Word spacing applies only to single-byte code 32; with width 500, size 10, Tc 1
                // and scale 1 the advance is 0.5*10+1 = 6.
                float advance = (w0 * fontSize + charSpacing + (!twoByte && code == 32 ? wordSpacing : 0)) * scale;
                // An approximate glyph box from a quarter of the size below the baseline (shifted
                // by rise), 1.15 times the size tall, so size 10 spans y -2.5 to 9; its width
                // leaves out character spacing.
                Shape box = new Rectangle2D.Float(0, rise - fontSize * 0.25f, w0 * fontSize * scale, fontSize * 1.15f);
                // Glyph box to content-stream space is tm followed by ctm; a fresh copy is needed
                // for each glyph because tm moves.
                AffineTransform trm = new AffineTransform(ctm);
                trm.concatenate(tm);
                if (meetsArea(trm.createTransformedShape(box))) {
                    removed = true;
                    // Turns the removed glyph's advance into TJ units: advance 6 at size 10 and
                    // scale 1 adds -600, which moves right by 6 when written.
                    pending -= advance * 1000 / (fontSize * scale);
                } else {
                    // Pending moves are flushed before the next kept glyph, closing any open hex
                    // string first, because a number cannot sit inside a string.
                    if (pending != 0) {
                        if (open) {
                            sb.append('>');
                            open = false;
                        }
                        sb.append(' ').append(format(pending)).append(' ');
                        pending = 0;
                    }
                    if (!open) {
                        sb.append('<');
                        open = true;
                    }
                    // the glyph's own spacing is applied by the viewer as it shows it
                    String hex = Integer.toHexString(code | (twoByte ? 0x10000 : 0x100)).substring(1);
                    sb.append(hex);
                }
                // tm advances for removed and kept glyphs alike, so later glyphs are tested where
                // they really are.
                tm.translate(advance, 0);
            }
        }
        if (!removed) {
            // With nothing removed the original bytes are kept; tm has still advanced, so the
            // state matches either way.
            return null;
        }
        if (open) {
            sb.append('>');
        }
        if (pending != 0) {
            // A trailing move is written so text after this operator starts where it did before.
            sb.append(' ').append(format(pending));
        }
        sb.append("] TJ");
        return sb.toString().getBytes("ISO-8859-1");
    }

    /**
     * The width of a glyph in thousandths of text space.
     */
    private float width(int code) {
        if (font instanceof PDFFont) {
            try {
                // A PDFFont answers directly; if it throws a RuntimeException, the dictionary
                // entries are tried instead.
                return ((PDFFont)font).getEncodedWidth(code);
            } catch (RuntimeException e) { }
        }
        if (font != null) {
            PDFArray widths = font.getArray("Widths");
            PDFNumber first = font.getNumber("FirstChar");
            if (widths != null && first != null) {
                // Simple fonts index Widths from FirstChar: with FirstChar 32, code 65 reads entry
                // 33.
                int i = code - first.getInt();
                if (i >= 0 && i < widths.size()) {
                    return widths.getNumber(i).getFloat();
                }
            }
            PDFArray descendants = font.getArray("DescendantFonts");
            if (descendants != null) {
                PDFDictionary cidfont = descendants.getDictionary(0);
                PDFArray w = cidfont.getArray("W");
                // W mixes the forms c [w1 w2 ...] and cfirst clast w: for W [10 [500 600] 20 30
                // 250], code 11 gives 600, code 25 gives 250, and anything else falls to DW or
                // 1000.
                for (int i=0;w!=null && i+1<w.size();) {
                    int c0 = w.getNumber(i).getInt();
                    if (w.get(i+1) instanceof PDFArray) {
                        PDFArray list = w.getArray(i+1);
                        if (code >= c0 && code < c0 + list.size()) {
                            return list.getNumber(code - c0).getFloat();
                        }
                        i += 2;
                    } else {
                        if (i+2 < w.size() && code >= c0 && code <= w.getNumber(i+1).getInt()) {
                            return w.getNumber(i+2).getFloat();
                        }
                        i += 3;
                    }
                }
                PDFNumber dw = cidfont.getNumber("DW");
                return dw == null ? 1000 : dw.getFloat();
            }
        }
        // With no font, or a simple font with no width for the code, 500 is used.
        return 500;
    }

    private boolean meetsArea(Shape shape) {
        Rectangle2D r = shape.getBounds2D();
        // Cheap rejection on the bounding box before the exact Area intersection.
        if (!area.intersects(r)) {
            return false;
        }
        Area a = new Area(shape);
        a.intersect(area);
        // A shape with zero width or height encloses nothing, so its Area is empty; for such a
        // shape, a bounding box that meets the area counts as a hit.
        return !a.isEmpty() || r.getWidth() == 0 || r.getHeight() == 0;
    }

    /**
     * The operators that fill the area with the redaction color, in default page space.
     */
    private String fill() {
        Color c = color instanceof Color ? (Color)color : Color.black;
        // Only red, green and blue are used; alpha is ignored.
        float[] rgb = c.getRGBColorComponents(null);
        StringBuffer sb = new StringBuffer("q ");
        sb.append(format(rgb[0])).append(' ').append(format(rgb[1])).append(' ').append(format(rgb[2])).append(" rg\n");
        float[] p = new float[6];
        // x and y track the current point, which the quadratic conversion needs.
        float x = 0, y = 0;
        for (PathIterator i = area.getPathIterator(null);!i.isDone();i.next()) {
            switch (i.currentSegment(p)) {
                case PathIterator.SEG_MOVETO: sb.append(format(p[0])+" "+format(p[1])+" m\n"); x = p[0]; y = p[1]; break;
                case PathIterator.SEG_LINETO: sb.append(format(p[0])+" "+format(p[1])+" l\n"); x = p[0]; y = p[1]; break;
                // A quadratic from P0 via Q to P2 becomes a cubic with controls P0+2/3(Q-P0) and
                // P2+2/3(Q-P2): from (0,0) via (3,3) to (6,0) the controls are (2,2) and (4,2).
                case PathIterator.SEG_QUADTO: sb.append(format(x+(p[0]-x)*2/3)+" "+format(y+(p[1]-y)*2/3)+" "+format(p[2]+(p[0]-p[2])*2/3)+" "+format(p[3]+(p[1]-p[3])*2/3)+" "+format(p[2])+" "+format(p[3])+" c\n"); x = p[2]; y = p[3]; break;
                case PathIterator.SEG_CUBICTO: sb.append(format(p[0])+" "+format(p[1])+" "+format(p[2])+" "+format(p[3])+" "+format(p[4])+" "+format(p[5])+" c\n"); x = p[4]; y = p[5]; break;
                case PathIterator.SEG_CLOSE: sb.append("h\n"); break;
            }
        }
        // The area's winding rule chooses between even-odd f* and nonzero f.
        sb.append(area.getPathIterator(null).getWindingRule() == PathIterator.WIND_EVEN_ODD ? "f*" : "f").append(" Q\n");
        return sb.toString();
    }

    private static String format(float f) {
        return PDFNumber.formatDouble(f);
    }

    private PDFDictionary resources(String type) {
        PDFDictionary resources = page.getDictionary("Resources");
        return resources == null ? null : resources.getDictionary(type);
    }

    private String name(int i) {
        Object o = operands.size() > i ? operands.get(i) : null;
        return o instanceof Name ? ((Name)o).name : null;
    }

    private float number(int i) {
        Object o = operands.size() > i ? operands.get(i) : null;
        // A missing or non-numeric operand reads as 0, so a short operand list yields zeros rather
        // than an error.
        return o instanceof Float ? ((Float)o).floatValue() : 0;
    }

    private AffineTransform matrix() {
        return new AffineTransform(number(0), number(1), number(2), number(3), number(4), number(5));
    }

    //-------------------------------------------------------------------------
    // Tokens: Float, byte[] (a string), Name, Operator, List (an array);
    // dictionaries are read and skipped (DICTIONARY in the operand list)

    private static final Object DICTIONARY = new Object();

    /**
     * A name token with its #xx escapes already decoded.
     */
    private static final class Name {
        final String name;
        Name(String name) { this.name = name; }
    }

    /**
     * An operator word, and also the closers nextToken returns as single tokens, such as ">>" that
     * ends a dictionary and "]" that ends an array.
     */
    private static final class Operator {
        final String name;
        Operator(String name) { this.name = name; }
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
    }

    private static boolean isDelimiter(int c) {
        return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']' || c == '{' || c == '}' || c == '/' || c == '%';
    }

    /**
     * Comments run to the end of their line; the returned pos lets process mark where the next
     * operator's bytes start.
     */
    private int skipSpace() {
        while (pos < data.length) {
            if (isSpace(data[pos])) {
                pos++;
            } else if (data[pos] == '%') {
                while (pos < data.length && data[pos] != '\n' && data[pos] != '\r') {
                    pos++;
                }
            } else {
                break;
            }
        }
        return pos;
    }

    private Object nextToken() throws IOException {
        skipSpace();
        if (pos >= data.length) {
            return null;
        }
        int c = data[pos];
        if (c == '/') {
            int s = ++pos;
            while (pos < data.length && !isSpace(data[pos]) && !isDelimiter(data[pos])) {
                pos++;
            }
            StringBuffer name = new StringBuffer();
            for (int i=s;i<pos;i++) {
                // Each #xx is two hex digits for one character: /A#20B reads as "A B".
                if (data[i] == '#' && i+2 < pos) {
                    name.append((char)Integer.parseInt(new String(data, i+1, 2, "ISO-8859-1"), 16));
                    i += 2;
                } else {
                    name.append((char)(data[i]&0xff));
                }
            }
            return new Name(name.toString());
        } else if (c == '(') {
            return literalString();
        } else if (c == '<' && pos+1 < data.length && data[pos+1] == '<') {
            pos += 2;
            // Entries are read and discarded, and nested dictionaries are consumed by the
            // recursive call, so the first >> met here closes this one; the bytes are still copied
            // through start.
            int depth = 1;
            while (pos < data.length && depth > 0) {
                Object t = nextToken();
                if (t instanceof Operator && ((Operator)t).name.equals(">>")) {
                    depth--;
                }
                if (t == null) {
                    break;
                }
            }
            return DICTIONARY;
        } else if (c == '>' && pos+1 < data.length && data[pos+1] == '>') {
            pos += 2;
            return new Operator(">>");
        } else if (c == '<') {
            return hexString();
        } else if (c == '[') {
            // Arrays nest through the recursion and end at "]" or at the end of the data.
            pos++;
            List list = new ArrayList();
            Object t;
            while ((t = nextToken()) != null && !(t instanceof Operator && ((Operator)t).name.equals("]"))) {
                list.add(t);
            }
            return list;
        } else if (c == ']' || c == '{' || c == '}' || c == ')' || c == '>') {
            pos++;
            return new Operator(String.valueOf((char)c));
        }
        int s = pos;
        while (pos < data.length && !isSpace(data[pos]) && !isDelimiter(data[pos])) {
            pos++;
        }
        String word = new String(data, s, pos-s, "ISO-8859-1");
        // A word that starts like a number is taken as a number; one that does not parse, such as
        // 1.2.3, becomes 0.
        if ((c >= '0' && c <= '9') || c == '-' || c == '+' || c == '.') {
            try {
                return Float.valueOf(word);
            } catch (NumberFormatException e) {
                return Float.valueOf(0);
            }
        }
        if (word.equals("ID")) {
            // Inline image data runs up to the EI operator
            pos++;
            while (pos+2 < data.length && !(isSpace(data[pos]) && data[pos+1] == 'E' && data[pos+2] == 'I' && (pos+3 == data.length || isSpace(data[pos+3]) || isDelimiter(data[pos+3])))) {
                pos++;
            }
            pos += 3;
            return new Operator("EI");
        }
        return new Operator(word);
    }

    private byte[] literalString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int depth = 0;
        pos++;
        while (pos < data.length) {
            int c = data[pos++] & 0xff;
            if (c == '(') {
                // Unescaped parentheses nest, so (a(b)c) reads as a(b)c; only the unbalanced )
                // ends the string.
                depth++;
            } else if (c == ')') {
                if (depth-- == 0) {
                    break;
                }
            } else if (c == '\\' && pos < data.length) {
                c = data[pos++] & 0xff;
                switch (c) {
                    case 'n': c = '\n'; break;
                    case 'r': c = '\r'; break;
                    case 't': c = '\t'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    // A backslash before a line end continues the line, and CR LF counts as one
                    // line end.
                    case '\r':
                        if (pos < data.length && data[pos] == '\n') {
                            pos++;
                        }
                        continue;
                    case '\n':
                        continue;
                    // Any other escaped character, such as \( or \\, stands for itself.
                    default:
                        // Up to three octal digits make one byte, kept to 8 bits: \101 is 65 and
                        // \777 is 255.
                        if (c >= '0' && c <= '7') {
                            int v = c - '0';
                            for (int k=0;k<2 && pos < data.length && data[pos] >= '0' && data[pos] <= '7';k++) {
                                v = v*8 + (data[pos++] - '0');
                            }
                            c = v & 0xff;
                        }
                }
            }
            out.write(c);
        }
        return out.toByteArray();
    }

    private byte[] hexString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pos++;
        int hi = -1;
        while (pos < data.length && data[pos] != '>') {
            // Characters that are not hex digits, such as whitespace, are ignored.
            int v = Character.digit((char)data[pos++], 16);
            if (v >= 0) {
                if (hi < 0) {
                    hi = v;
                } else {
                    out.write(hi*16 + v);
                    hi = -1;
                }
            }
        }
        pos++;
        // An odd final digit is padded with 0, so <901FA> gives the bytes 90 1F A0.
        if (hi >= 0) {
            out.write(hi*16);
        }
        return out.toByteArray();
    }
}
