package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.galteza.util.IdentityMap;
import org.galteza.util.Queue;
import org.galteza.util.SimpleAffineTransform;

/**
 * A page in a PDF File. These can be created stand-alone or obtained from
 * an existing PDF File.
 */
public final class PDFPage extends PDFDictionary {

    /** A Constant representing the size of Inches when using {@link #setUnits setUnits}. */
    public static final float UNITS_INCHES=72.0f;
    /** A Constant representing the size of Centimeters when using {@link #setUnits setUnits}. */
    public static final float UNITS_CM=28.346457f;
    /** A Constant representing the size of Millimeters when using {@link #setUnits setUnits}. */
    public static final float UNITS_MM=2.8346457f;
    /** A Constant representing the size of Picas when using {@link #setUnits setUnits}. */
    public static final float UNITS_PICAS=12.0f;
    /** A Constant representing the size of Percent when using {@link #setUnits setUnits}. */
    public static final float UNITS_PERCENT=0.0f;
    /** A Constant representing the size of Points when using {@link #setUnits setUnits}. */
    public static final float UNITS_POINTS=1.0f;

    /** Constants to be combined with {@link #setUnits setUnits} to position the origin at the bottom of the page */
    public static final int ORIGIN_PAGEBOTTOM = 0; 
    /** Constants to be combined with {@link #setUnits setUnits} to position the origin at the top of the page */
    public static final int ORIGIN_PAGETOP = 1; 
    /** Constants to be combined with {@link #setUnits setUnits} to position the origin at the left of the page */
    public static final int ORIGIN_PAGELEFT = 0; 
    /** Constants to be combined with {@link #setUnits setUnits} to position the origin at the right of the page */
    public static final int ORIGIN_PAGERIGHT = 2; 

    /**
     * transform maps stored MediaBox coordinates to the rotated view, and inverseTransform maps
     * the view back.
     */
    private SimpleAffineTransform transform, inverseTransform;
    /**
     * Maps the caller's units and origin to rotated page coordinates. It is reset by
     * setPageOrientation.
     */
    private SimpleAffineTransform userTransform;
    /**
     * True between seekStart and seekEnd, while drawing goes to the first content stream.
     */
    private boolean seeking;
    /**
     * Cached wrapper around /Annots. It is set to null wherever /Annots may have been replaced.
     */
    private List annotationList;

    /* For continueText */
    private LayoutBox textBox; // Current Text Box, if any
    private PDFAction linkAction; // The current link action we're decorating (altered by begin/endTextLink)
    private PDFStyle linkStyle;
    /**
     * The text block in page space; textTop is its upper edge.
     */
    private float textWidth,textHeight,textLeft,textTop;
    /**
     * Link annotations for the current block, keyed by action. They are added to the page only
     * when the block is drawn.
     */
    private HashMap linksByAction;
    /**
     * Holds style and string pairs that didn't fit, for continueText to replay.
     */
    private Queue pendingText;

    /**
     * Wraps an existing page dictionary. The transforms aren't set here.
     */
    PDFPage(PDFDictionary dict) {
        super(dict, "Page");
    }

    /**
     * Create a new empty page of the specified size. The size of the page
     * is in points. 72 points = 1 inch;
     *
     * @param width the width of the page in points 
     * @param height the height of the page in points
     */
    public PDFPage(int width, int height) {
        super("Page");
        makeReferenceable();
       /*
        * Default size
        */
        PDFArray a = new PDFArray(0,0,width,height);
        // Setting the MediaBox also runs setPageOrientation, which sets transform,
        // inverseTransform and userTransform. Later steps here rely on them.
        setBox("MediaBox",0,0,width,height);

       /*
        * Resources
        */
        PDFDictionary rs = new PDFDictionary();
        put("Resources",rs);

        // Unless the NoDeviceRGB property is set, DeviceRGB in the page resources is mapped to a
        // calibrated RGB space.
        if (PDF.getPropertyManager().getProperty("NoDeviceRGB") == null) { 
            rs.getOrCreateDictionary("ColorSpace").put("DeviceRGB", PDFColorSpace.forColorSpace(PDFColorSpace.CAL_RGB));
        }

       /*
        * Drawing canvas
        */
        PDFArray contents = new PDFArray(1);
        // The canvas shares the page's Resources dictionary, so resources it registers end up on
        // the page.
        contents.add(new PDFCanvas(width, height, rs,false));
        put("Contents",contents);
    }

    /**
     * Create a new empty page, defined in a standard page size. The following
     * string values are supported :
     * <dl>
     * <dt>a0,a1,a2,..a10</dd><dt>b0,b1,b2,..b10</dd><dt>c0,c1,c2,..c10</dd><dd>ISO page sizes</dd>
     * <dt>jb0,jb1,jb2,..jb10</dd><dd>JIS page sizes</dd>
     * <dt>letter,legal,ledger,tabloid,executive</dd><dd>US Common Page Sizes</dd>
     * <dt>dl,e4</dd><dd>ISO envelope sizes</dd>
     * </dl>
     * The units in this case can be specified by adding "pt", "mm", "cm" or "in" to the 
     * dimensions, for instance "5mmx5in". An "x" should be included between the width and
     * height but may be replaced by a space. If units aren't specifed for one dimension, they're copied
     * from the other. If units aren't specified at all, they're treated as points. Dimensions
     * given in units other than points are rounded to the nearest point.
     *
     * @see #PDFPage(int,int)
     */
    public PDFPage(String size) {
        super("Page");
        makeReferenceable();
      /*
       * Handle a size string
       */
        float width, height;
        String s=size.toLowerCase();
        try {
            float uw=0, uh=0;
            s=normalizeSize(s);
            String ws="", hs="";
            int xi = s.indexOf('x');
            // Width and height are separated by 'x' or a space. If there is neither, xi is -1, the
            // substring throws, and the catch below turns that into IllegalArgumentException.
            if (xi<0)
                xi = s.indexOf(' ');
            ws = s.substring(0,xi);
            hs = s.substring(xi+1);
            if (ws.endsWith("pt")) {
                uw=1f;
                ws = ws.substring(0,ws.length()-2);
            }
            if (ws.endsWith("mm")) {
                uw=UNITS_MM;
                ws = ws.substring(0,ws.length()-2);
            }
            if (ws.endsWith("in")) {
                uw=UNITS_INCHES;
                ws = ws.substring(0,ws.length()-2);
            }
            if (ws.endsWith("cm")) {
                uw=UNITS_CM;
                ws = ws.substring(0,ws.length()-2);
            }
            if (hs.endsWith("pt")) {
                uh=1f;
                hs = hs.substring(0,hs.length()-2);
            }
            if (hs.endsWith("mm")) {
                uh=UNITS_MM;
                hs = hs.substring(0,hs.length()-2);
            }
            if (hs.endsWith("in")) {
                uh=UNITS_INCHES;
                hs = hs.substring(0,hs.length()-2);
            }
            if (hs.endsWith("cm")) {
                uh=UNITS_CM;
                hs = hs.substring(0,hs.length()-2);
            }
            // A unit of 0 means none was given. One unit given is copied to the other dimension,
            // and none at all means points. For example, "letter" becomes "8.5 11in", which gives
            // 612 by 792.
            if (uw == 0f && uh == 0f) {
                uw=uh=1f;
            } else if (uw == 0f) {
                uw = uh;
            } else if (uh == 0f) {
                uh = uw;
            }
            width = Float.parseFloat(ws)*uw;
            height = Float.parseFloat(hs)*uh;
            // Only non-point sizes are rounded: 297mm is 841.89 and becomes 842, while "100.5pt"
            // stays 100.5.
            if (uw != 1f) {
                width = (float)Math.round(width);
            }
            if (uh != 1f) {
                height = (float)Math.round(height);
            }
        } catch (Exception e) {
            // Any parse failure, including a bad number, ends up here. The message shows the
            // lowercased, normalized string.
            throw new IllegalArgumentException("Invalid page size \""+s+"\"");
        }

        setBox("MediaBox",0,0,width,height);

       /*
        * Resources
        */
        PDFDictionary rs = new PDFDictionary();
        put("Resources",rs);

        if (PDF.getPropertyManager().getProperty("NoDeviceRGB") == null) {
            rs.getOrCreateDictionary("ColorSpace").put("DeviceRGB", PDFColorSpace.forColorSpace(PDFColorSpace.CAL_RGB));
        }

       /*
        * Drawing canvas
        */
        PDFArray contents = new PDFArray(1);
        contents.add(new PDFCanvas(width, height, rs,false));
        put("Contents",contents);
    }


   /**
    * Create a new PDFPage by "cloning" another, ie by deep copying it.
    */
    public PDFPage(PDFPage page) {
        super("Page");
        makeReferenceable();

        // For each form widget, a throwaway widget is added to the field's annotations and then
        // removed. The list ends as it began; only the side effects of the add and remove calls
        // remain.
        if (page.containsKey("Annots")) { // Sort out any form fields first
            List annots = page.getAnnotations();
            for (int i=0;i<annots.size();i++) {
                if (annots.get(i) instanceof FormFieldWidget) {
                    FormElement field = ((FormFieldWidget)annots.get(i)).getField();
                    WidgetAnnotation widget = new WidgetAnnotation();
                    widget.setField(field);
                    field.getAnnotations().add(widget);
                    field.getAnnotations().remove(widget);
                }
            }
        }
        // Pending canvas output is written out first so it is part of what gets copied.
        page.flush();
        // The source's cached list is dropped, so its next getAnnotations call builds a fresh
        // list.
        page.annotationList = null; // Clear the cached annotation list

        this.transform = page.transform;
        this.inverseTransform = page.inverseTransform;
        this.userTransform = page.userTransform;

        // Objects mapped to themselves are shared, not copied: the parent, the other pages and the
        // form fields. The source page maps to this page, so references back to it, such as an
        // annotation's /P, point at the copy.
        IdentityMap map = new IdentityMap(); // Stop it copying the whole PDF
        map.put(page, this);
        if (page.containsKey("Parent")) {
            map.put(page.getDictionary("Parent"),page.getDictionary("Parent"));
        }
        if (page.getDocument() != null) { // ...or the other pages
            for (int i=0;i<page.getDocument().getPages().size();i++) {
                PDFPage p = page.getDocument().getPage(i);
                if (p != page)
                    map.put(p,p);
            }
            if (page.getDocument().getDictionary("Root").containsKey("AcroForm")) { // Also form fields
                for(Iterator it=page.getDocument().getForm().getElements().values().iterator();it.hasNext();) {
                    FormElement form = (FormElement)it.next();
                    map.put(form,form);
                }
            }
        }
        Map entries = new HashMap();
        for (PDFDictionary.EntryCursor it = page.cursor();it.next();) {
            entries.put(it.getKey(), it.getObject().deepCopy(map));
        }
        for (Iterator it = entries.entrySet().iterator();it.hasNext();) {
            Map.Entry me = (Map.Entry)it.next();
            put((String)me.getKey(), (PDFObject)me.getValue());
        }

        // If we are a template that's being instantiated, set the /Type and /TemplateInstantiated values
        if (page.getName("Type").equals("Template")) {
            put("Type",new PDFName("Page"));
            PDFName name = (PDFName)page.getExtra("Name");
            if (name != null)
                put("TemplateInstantiated", name);
        }

        // Every copied annotation is pointed at this page. Widgets share the original field,
        // because fields were mapped to themselves, so they are put back on that field's list.
        List annots = this.getAnnotations();
        for (int i=0;i<annots.size();i++) {
            PDFAnnotation annot = (PDFAnnotation)annots.get(i);
            annot.put("P", this);

            // If it's a Widget, add it back on the form
            if (annot instanceof WidgetAnnotation)
                ((WidgetAnnotation)annot).getField().getAnnotations().add(annot);
        }
    }

    private static final String normalizeSize(String s) {
        s = s.toLowerCase();
        int landscape = 0;
        // Explicit sizes longer than three characters that start with a digit come back unchanged,
        // for example "100x200mm". Strings ending in 'e' carry on, so "…landscape" suffixes are
        // still handled, and short names like "4a0" still reach the table.
        if (s.length() > 3 && Character.isDigit(s.charAt(0)) && s.charAt(s.length()-1) != 'e') // Leave simple sizes alone
            return s;
        if (s.endsWith("-landscape") || s.endsWith(" landscape") || s.endsWith("_landscape")) {
            // 10 and 9 are the lengths of "-landscape" and "-portrait". Table sizes are portrait,
            // so a portrait suffix is only stripped.
            s = s.substring(0, s.length()-10);
            landscape = 1;
        }
        if (s.endsWith("-portrait") || s.endsWith(" portrait") || s.endsWith("_portrait")) {
            s = s.substring(0, s.length()-9);
        }
        if (s.equals("4a0")) {
            s="1682x2378mm";
        } else if (s.equals("2a0")) {
            s="1189x1682mm";
        } else if (s.equals("a0")) {
            s="841x1189mm";
        } else if (s.equals("a1")) {
            s="594x841mm";
        } else if (s.equals("a2")) {
            s="420x594mm";
        } else if (s.equals("a3")) {
            s="297x420mm";
        } else if (s.equals("a4")) {
            s="210x297mm";
        } else if (s.equals("a5")) {
            s="148x210mm";
        } else if (s.equals("a6")) {
            s="105x148mm";
        } else if (s.equals("a7")) {
            s="74x105mm";
        } else if (s.equals("a8")) {
            s="52x74mm";
        } else if (s.equals("a9")) {
            s="37x52mm";
        } else if (s.equals("a10")) {
            s="26x37mm";
        } else if (s.equals("b0")) {
            s="1000x1414mm";
        } else if (s.equals("b1")) {
            s="707x1000mm";
        } else if (s.equals("b2")) {
            s="500x707mm";
        } else if (s.equals("b3")) {
            s="353x500mm";
        } else if (s.equals("b4")) {
            s="250x353mm";
        } else if (s.equals("b5")) {
            s="176x250mm";
        } else if (s.equals("b6")) {
            s="125x176mm";
        } else if (s.equals("b7")) {
            s="88x125mm";
        } else if (s.equals("b8")) {
            s="62x88mm";
        } else if (s.equals("b9")) {
            s="44x62mm";
        } else if (s.equals("b10")) {
            s="31x44mm";
        } else if (s.equals("c0")) {
            s="917x1297mm";
        } else if (s.equals("c1")) {
            s="648x917mm";
        } else if (s.equals("c2")) {
            s="458x648mm";
        } else if (s.equals("c3")) {
            s="324x458mm";
        } else if (s.equals("c4")) {
            s="229x324mm";
        } else if (s.equals("c5")) {
            s="162x229mm";
        } else if (s.equals("c6")) {
            s="114x162mm";
        } else if (s.equals("c7")) {
            s="81x114mm";
        } else if (s.equals("c8")) {
            s="57x81mm";
        } else if (s.equals("c9")) {
            s="40x57mm";
        } else if (s.equals("c10")) {
            s="28x40mm";
        } else if (s.equals("jb0")) {
            s="1030x1456mm";
        } else if (s.equals("jb1")) {
            s="728x1030mm";
        } else if (s.equals("jb2")) {
            s="515x728mm";
        } else if (s.equals("jb3")) {
            s="364x515mm";
        } else if (s.equals("jb4")) {
            s="257x364mm";
        } else if (s.equals("jb5")) {
            s="182x257mm";
        } else if (s.equals("jb6")) {
            s="128x182mm";
        } else if (s.equals("jb7")) {
            s="91x128mm";
        } else if (s.equals("jb8")) {
            s="64x91mm";
        } else if (s.equals("jb9")) {
            s="45x64mm";
        } else if (s.equals("jb10")) {
            s="32x45mm";
        } else if (s.equals("dl")) {
            s="110x220mm";
        } else if (s.equals("e4")) {
            s="280x400mm";
        } else if (s.equals("ra0")) {
            s="860x1220mm";
        } else if (s.equals("ra1")) {
            s="610x860mm";
        } else if (s.equals("ra2")) {
            s="430x610mm";
        } else if (s.equals("ra3")) {
            s="305x430mm";
        } else if (s.equals("ra4")) {
            s="215x305mm";
        } else if (s.equals("sra0")) {
            s="900x1280mm";
        } else if (s.equals("sra1")) {
            s="640x900mm";
        } else if (s.equals("sra2")) {
            s="450x640mm";
        } else if (s.equals("sra3")) {
            s="320x450mm";
        } else if (s.equals("sra4")) {
            s="225x320mm";
        } else if (s.equals("letter")) {
            s="8.5x11in";
        } else if (s.equals("legal")) {
            s="8.5x14in";
        } else if (s.equals("ledger")) {
            s="11x17in";
        } else if (s.equals("tabloid")) {
            s="11x17in";
        } else if (s.equals("executive")) {
            s="7.5x10in";
        } else if (s.equals("check")) {
            s="3.625x8.625in";
        } else if (s.equals("monarch")) {
            s="3.875x7.5in";
        } else if (s.equals("chou3")) {
            s="120x235mm";
        } else if (s.equals("chou4")) {
            s="90x205mm";
        } else if (s.equals("kaku8")) {
            s="119x197mm";
        } else if (s.equals("kaku5")) {
            s="190x240mm";
        } else if (s.equals("kaku2")) {
            s="240x332mm";
        } else if (s.equals("kaku8")) {
            s="119x197mm";
        } else if (s.equals("ohp-a")) {
            s="250x250mm";
        } else if (s.equals("ohp-b")) {
            s="285x285mm";
        } else if (s.equals("id-1")) {
            s="3.37x2.125in";
        } else if (s.equals("id-2")) {
            s="105x74mm";
        } else if (s.equals("id-3")) {
            s="125x88mm";
        }
        // Names not in the table and strings without an 'x' come back as they are, and the
        // constructor parses them.
        if (s.indexOf('x') < 0)
            return s;
        String s1 = s.replace('x',' ');
        // Landscape swaps the two halves, carrying the unit with it. For example, "a4-landscape"
        // becomes "210 297mm" and then "297mm 210". The constructor copies mm to the bare height,
        // giving 842 by 595 points.
        if (landscape != 0) {
            int i = s1.indexOf(' ');
            s1 = s1.substring(i+1) + " " + s1.substring(0,i);
        }
        return s1;
    }

    /**
     * Set the orientation of the page, as a multiple of 90
     * degrees. This is simply a case of setting the /Rotate
     * property in a properly formed way, and recalculating
     * the page transform.
     *
     * @param degrees the orientation of the page
     * @throws IllegalArgumentException if orientation isn't valid
     */
    public void setPageOrientation(int degrees) {
        // Brings any multiple of 90 into the range 0 to 270: -90 gives 270, and 450 gives 90.
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees != 0 && degrees != 90 && degrees  != 180 && degrees != 270)
            throw new IllegalArgumentException("degrees must be 0, 90, 180 or 270");
        PDFNumber n = getNumber("Rotate");
        // A page with no /Rotate doesn't get one for 0, and an unchanged value isn't rewritten.
        if (degrees != 0 || n != null) {
            if (n==null || n.getInt() != degrees)
                put("Rotate", new PDFNumber(degrees));
        }
    
       /*
        * Recalculate the rotate matrix
        */ 
        SimpleAffineTransform t;
        PDFArray bb = getArray("MediaBox");
        float minx = bb.getNumber(0).getFloat();
        float miny = bb.getNumber(1).getFloat();
        float maxx = bb.getNumber(2).getFloat();
        float maxy = bb.getNumber(3).getFloat();
        if (degrees == 90) {
            t = new SimpleAffineTransform(0f, -1f, 1f, 0f, 0f, maxx-minx); 
        } else if (degrees == 180) {
            t = new SimpleAffineTransform(-1f, 0f, 0f, -1f, maxx-minx, maxy-miny);
        } else if (degrees == 270) {
            t = new SimpleAffineTransform(0f, 1f, -1f, 0f, maxy-miny, 0f); 
        } else {
            t = new SimpleAffineTransform(1f, 0f, 0f, 1f, 0f, 0f); 
        }
        // The MediaBox corner is moved to the origin, so boxes that don't start at (0,0) map the
        // same way as those that do.
        t.concatenate(new SimpleAffineTransform(1,0,0,1,-minx,-miny)); // Compensate for (0,0) not always being origin
        transform = t;
        inverseTransform = t.getInverse();
        // Units and origin set with setUnits are discarded here, which happens whenever the
        // MediaBox is set.
        userTransform = new SimpleAffineTransform();
    }

    /**
     * Get the orientation of the page. The result will always be 
     * a multiple of 90 degrees - this returns the value of the /Rotate
     * entry after it has been normalized.
     *
     * @see #setPageOrientation
     */
    public int getPageOrientation() {
        PDFNumber n = getNumber("Rotate");
        if (n == null)
            return 0;
        int degrees = ((n.getInt() % 360) + 360) % 360;
        // Values that aren't a multiple of 90 are reported as 0 but left as they are in the
        // dictionary.
        if (degrees != 0 && degrees != 90 && degrees  != 180 && degrees != 270) // invalid - ignore
            degrees = 0;
        return degrees;
    }
    
    public PDF getPDF() {
        return getDocument();
    }
    
   /**
    * Flush any drawing operations or state to the screen immediately.
    */
    public void flush() {
        // Text in an open block isn't drawn until endText, so flushing in the middle of a block is
        // refused.
        if (textBox != null)
            throw new IllegalStateException("Can't flush a page between calls to beginText/endText");
        PDFObject obj = get("Contents");
        if (obj instanceof PDFArray) { 
            PDFArray contents = (PDFArray)obj;
            for (int i=0;i<contents.size();i++) {
                PDFObject content = contents.get(i);
                if (content instanceof PDFCanvas)
                    ((PDFCanvas)content).flush();
            }
        }
    }
    
   /**
    * Ensure this page is in a fit state to get included in a PDF.
    */
    void finish() {
        PDFNumber rotate=null;
        PDFDictionary resources=null;
        PDFArray bb=null;

       /*
        * Iterate through the page and any parents, picking up anything 
        * (like Resources, MediaBox, Rotate) that may be inherited.
        */
        for (PDFDictionary obj=this;obj!=null;obj = obj.getDictionary("Parent")) {
            // Walks from the page up through /Parent. The nearest value wins and is then stored on
            // the page itself, so the page no longer depends on inheritance.
            if (rotate==null)
                rotate = obj.getNumber("Rotate");
            if (resources==null)
                resources = obj.getDictionary("Resources");
            if (bb == null)
                bb = obj.getArray("MediaBox");
        }
        // Only shifts negative values up, without reducing them to 0-359. For example, -90 becomes
        // 3510, which equals 270 modulo 360, and getPageOrientation normalizes it.
        int r = (rotate == null ? 0 : (rotate.getInt()+3600)%3600);
        if (r!=0)
            put("Rotate",new PDFNumber(r));
        // With no MediaBox anywhere in the chain, en_US, en_CA and fr_CA get Letter (612x792) and
        // every other default locale gets A4 (595x842), with a warning.
        if (bb == null) {
            String locale = Locale.getDefault().toString();
            if ("en_US".equals(locale) || "en_CA".equals(locale) || "fr_CA".equals(locale)) {
                bb = new PDFArray(0f,0f,612f,792f);
                PDF.reportWarning("PG2", "Page has no size specified - assuming Letter");
            } else {
                bb = new PDFArray(0f,0f,595f,842f);
                PDF.reportWarning("PG2", "Page has no size specified - assuming A4");
            }
        }
        setBox("MediaBox",
            bb.getNumber(0).getFloat(),
            bb.getNumber(1).getFloat(),
            bb.getNumber(2).getFloat(),
            bb.getNumber(3).getFloat());
        // /Resources is always written onto the page, as an empty dictionary when none is
        // inherited.
        put("Resources",(resources == null ? new PDFDictionary() : resources));
    }
    
    /**
     * Get the canvas that drawing operations on this page are written to,
     * creating a new one at the start or end of the page contents as needed.
     */
    PDFCanvas getCanvas() {
        ensureContentsArray();
        PDFArray array = getArray("Contents");
        PDFCanvas canvas = null;
        if (seeking) {
            // While seeking, entry 0 is the canvas that seekStart inserted, so drawing lands
            // before the existing content.
            canvas = (PDFCanvas)array.getStream(0);
        } else {
            // If the last content entry isn't a PDFCanvas, the existing content gets bracketed. A
            // "q" stream is put at the front, and the new canvas opens with "Q", so state left
            // behind by the old content doesn't reach new drawing. The inverse transform then lets
            // new drawing use rotated page coordinates.
            if (!(array.get(array.size()-1) instanceof PDFCanvas)) {
                PDFStream stream = new PDFStream();
                // The length of 2 matches the two bytes of "q\n".
                stream.setData(PDFObject.toBytes("q\n"), 0, 2, null, 0, 0);
                array.insert(0, stream);
                canvas = new PDFCanvas(getWidth(),getHeight(),getDictionary("Resources"),false);
                canvas.writeString("Q\n");
                if (!inverseTransform.isIdentity())
                    canvas.writeString(inverseTransform.toString()+" cm\n");
                array.add(canvas);
            }
            canvas = (PDFCanvas)array.getStream(array.size()-1);
            // A flushed canvas isn't written to again. A new canvas is appended that starts from
            // the same style, so drawing carries on as if nothing changed.
            if (canvas.isFlushed()) { // Start a new canvas with the same style
                PDFStyle style = canvas.getStyle();
                canvas = new PDFCanvas(canvas.getWidth(),canvas.getHeight(),getDictionary("Resources"),false);
                canvas.setStyle(style);
                array.add(canvas);
            }
        }
        return canvas;
    }

    /**
     * Ensure /Contents is an array that contains at least one stream
     */
    private void ensureContentsArray() {
        // A missing /Contents or an empty array gets a fresh canvas, and a single stream is
        // wrapped in an array. Any other array is left alone.
        if (!containsKey("Contents") || (get("Contents") instanceof PDFArray && getArray("Contents").size() == 0)) {
            PDFArray a = new PDFArray(1);
            a.add(new PDFCanvas(getWidth(),getHeight(),getDictionary("Resources"),false));
            put("Contents",a);
        } else if (get("Contents") instanceof PDFStream) {
            PDFArray a = new PDFArray(3);
            a.add(getStream("Contents"));
            put("Contents",a);
        }
    }

    /**
     * Initialise a page so that content can be drawn in a bit which
     * is drawn before the rest of the page content. You should
     * call {@link #seekEnd} when done.
     */
	public void seekStart() {
        ensureContentsArray();
        PDFArray array = getArray("Contents");

       /*
        * Put back the state that was later restored
        */
        PDFStream stream = new PDFStream();
        stream.setData(new byte[] { 'Q' }, 0, 1, null, 0, 0);
        array.insert(0, stream);

        PDFCanvas rest = new PDFCanvas(getWidth(),getHeight(), getDictionary("Resources"),false);
        rest.writeString("q\n");
        if (!inverseTransform.isIdentity())
            rest.writeString(inverseTransform.toString()+" cm\n");
        // The Q stream was inserted first and this canvas goes in front of it, so the order
        // becomes: new canvas, Q, old content. Anything drawn while seeking sits between q and Q,
        // and its state changes end before the existing content runs.
        array.insert(0, rest);

        seeking=true;
    }

    /**
     * Return to drawing at the end of the page content after a call to {@link #seekStart}.
     */
    public void seekEnd() {
        // Only clears the flag. The streams added by seekStart stay, and drawing returns to the
        // last canvas.
        seeking=false;
    }
    
   /**
    * Return the content of this page as a single stream
    */ 
    InputStream getContentStream() {
        InputStream in;
        if (!containsKey("Contents")) {
            in = new ByteArrayInputStream(new byte[0]);
        } else {
            PDFArray cs = null;
            if (get("Contents") instanceof PDFStream) {
                in = getStream("Contents").getDecodedStream();
            } else {
                cs = getArray("Contents");
                List streams = new ArrayList();
                for (int i=0;i<cs.size();i++) {
                    // A newline goes between streams so the last token of one stream and the first
                    // token of the next aren't read as one token.
                    if (i!=0) {
                        // separator between streams
                        streams.add(new InputStream() {
                            private boolean done;
                            public int read() {
                                if (done)
                                    return -1;
                                done = true;
                                return '\n';
                            }
                        });
                    }
                    PDFStream stream = cs.getStream(i);
                    streams.add(stream);
                }
                in = new ConcatenatedStreams(streams.iterator());
            }
        }
        return in;
    }


    /**
     * Postprocessing for new Contents
     */
    void onAttach(XRefTable e) {
        PDFArray contents = null;
        if (get("Contents") instanceof PDFArray) {
            contents = getArray("Contents");
            // The canvases are flushed first, as a canvas still being written counts as empty.
            flush();
            // Empty streams are dropped. The i-- keeps the loop on the entry that shifted into the
            // removed slot.
            for (int i=0;i<contents.size();i++) {
                if (contents.getStream(i).isEmpty()) {
                    if (PDF.isDebugEnabled("perf")) 
                        PDF.logger.debug("perf", "Removing empty contents stream from "+this);
                    contents.remove(i--);
                }
            }
            // One empty stream is kept so /Contents is never an empty array.
            if (contents.size() == 0) {
                PDFStream empty = new PDFStream();
                empty.setData(new byte[0], 0, 0, null, 0, 0);
                contents.add(empty);
            }
        }

       /*
        * Iterate through annotations and strip out any widgets whose
        * fields aren't part of this document.
        */ 
        if (containsKey("Annots")) {
            Collection fields = null;
            List annots = getAnnotations();

            for (int i=0;i<annots.size();i++) {
                if (annots.get(i) instanceof PDFAnnotation) {
                    PDFAnnotation annot = (PDFAnnotation)annots.get(i);
                    if (annot instanceof WidgetAnnotation) {
                        if (fields == null) {
                            fields = getDocument().getForm().getElements().values();
                        }
                        FormElement field = ((WidgetAnnotation)annot).getField();
                        // Widgets whose field isn't in this document's form are dropped. The
                        // warning is only given when there is no form, or when the field belongs
                        // to a different form.
                        if (!fields.contains(field)) {
                            if (fields == Collections.EMPTY_SET || field.getForm() != getDocument().getForm()) {
                                PDF.reportWarning("PG1", "Annotation "+(i+1)+"/"+annots.size()+" on page "+getPageNumber()+" is part of another PDF's form - removing");
                            }
                            annots.remove(i--);
                        }
                    } else { // Check for popups
                        PDFAnnotation popup = (PDFAnnotation)annot.getDictionary("Popup");
                        // A popup is added to the page's list. The list ignores annotations it
                        // already holds, so a popup that is already present isn't duplicated.
                        if (popup != null && popup instanceof PopupAnnotation) {
                            annots.add(popup);
                        }
                    }
                }
            }
            // An empty /Annots is removed and the cached list cleared, so the next getAnnotations
            // call builds both afresh.
            if (annots.size() == 0) {
                remove("Annots"); // Remove empty array
                this.annotationList = null;
            }
        }
    }

   /**
    * Draw a watermark on the document
    */
    void drawDemoWatermark(PDFStyle style, PDFFont font) {
        float[] b = getBox("ViewBox");
        float pageWidth = b[2]-b[0];
        float pageHeight= b[3]-b[1];

        // When standard fonts are denied, the mark is drawn as a vector path, so no font is
        // needed.
        if (getDocument().getBasicOutputProfile().isDenied(OutputProfile.Feature.FontStandard14)) {
            String path = "-513 -135 m -513 137 l -426 137 l -387 137 -363 128 -363 128 c -339 119 -321 98 -321 98 c -293 63 -293 7 -293 7 c -293 -60 -328 -97 -328 -97 c -362 -135 -425 -135 -425 -135 c -513 -135 l h -475 -105 m -428 -105 l -377 -105 -356 -77 -356 -77 c -333 -47 -333 4 -333 4 c -333 52 -355 79 -355 79 c -369 96 -388 102 -388 102 c -407 108 -445 108 -445 108 c -475 108 l -475 -105 l h -241 -135 m -241 137 l -95 137 l -95 108 l -204 108 l -204 21 l -112 21 l -112 -7 l -204 -7 l -204 -105 l -87 -105 l -87 -135 l -241 -135 l h -45 -135 m -45 137 l 6 137 l 78 -73 l 153 137 l 199 137 l 199 -135 l 165 -135 l 165 86 l 92 -116 l 56 -116 l -13 87 l -13 -135 l -45 -135 l h 372 -141 m 318 -141 285 -102 285 -102 c 251 -63 251 1 251 1 c 251 66 285 105 285 105 c 318 144 374 144 374 144 c 429 144 463 105 463 105 c 496 66 496 1 496 1 c 496 -64 463 -103 463 -103 c 429 -141 372 -141 372 -141 c h 373 -112 m 413 -112 435 -82 435 -82 c 457 -52 457 2 457 2 c 457 55 435 85 435 85 c 413 115 374 115 374 115 c 335 115 313 85 313 85 c 291 55 291 1 291 1 c 291 -51 313 -82 313 -82 c 334 -112 373 -112 373 -112 c h";
            // The path is about 1000 units wide, so this scale fits it to a quarter of the height
            // or half the width. For A4 (595x842) that is min(210.5, 297.5)/1000 = 0.2105.
            String scale = new PDFNumber(Math.min(pageHeight/4, pageWidth/2)/1000).toString();
            // Drawing happens at the end of the contents, so it appears over the existing content.
            seekEnd();
            String color;
            // CMYK is preferred. RGB is used only if CMYK is denied and RGB isn't, and CMYK is
            // used again if both are denied.
            if (!getDocument().getBasicOutputProfile().isDenied(OutputProfile.Feature.ColorSpaceDeviceCMYK)) {
                color = "0 1 1 0 K";
            } else if (!getDocument().getBasicOutputProfile().isDenied(OutputProfile.Feature.ColorSpaceDeviceRGB)) {
                color = "1 0 0 RG"; // Forced to choose RGB
            } else {
                color = "0 1 1 0 K"; // Forced to choose CMYK
            }
            getCanvas().rawWrite("q 10 w "+color+" " + scale + " 0 0 " + scale + " "+new PDFNumber(pageWidth/2)+" "+new PDFNumber(pageHeight/2)+" cm "+path+" S Q\n");
        } else {
            // Text size is the smaller of a quarter of the height and an eighth of the width:
            // 74.375 for A4.
            style.setFont(font, Math.min(pageHeight/4, pageWidth/8));
            LayoutBox box = new LayoutBox(pageWidth);
            char[] line1 = new char[] {'O','M','E','D'};
            String line = new StringBuffer(new String(line1)).reverse().toString(); 
            box.addText(line, style, null);
            float x = b[0];
            // Places the baseline half a font size below the vertical middle of the box.
            float y = (b[1]+b[3]+style.getFontSize())/2;
            seekEnd();
            save();
            getCanvas().drawLayoutBox(box, x, y);
            restore();
        }
        flush();
    }

    /**
     * Set a size page box entry. Possible values for name are
     * Media, Crop, Art, Trim, Bleed (although "Box" will be appended
     * to it if needed). Passing 0 for all the coordinates removes the box.
     *
     * @param name the name of the page box - must be one of Media, Crop, Art, Trim or Bleed
     * @param x1 the lower-left X coordinate
     * @param y1 the lower-left Y coordinate
     * @param x2 the top-right X coordinate
     * @param y2 the top-right Y coordinate
     */
    public void setBox(String name, float x1, float y1, float x2, float y2) {
        if (!name.endsWith("Box"))
            name += "Box";
        if (name.equals("MediaBox") || name.equals("CropBox") || name.equals("ArtBox") || 
            name.equals("BleedBox") || name.equals("TrimBox")) {
            if (x1==0.0f && x2==0.0f && y1==0.0f && y2==0.0f) {
                if (name.equals("MediaBox"))
                    throw new IllegalArgumentException("Can't remove MediaBox");
                remove(name);
                // Removing one of TrimBox or ArtBox when the other is absent marks the profile as
                // missing both.
                if (name.equals("TrimBox") && !containsKey("ArtBox") || name.equals("ArtBox") && !containsKey("TrimBox"))
                    getOutputProfile().set(OutputProfile.Feature.MissingTrimAndArtBox);
            } else {
                // Box coordinates are given in rotated page space and stored unrotated. Before the
                // first MediaBox sets a transform, they are stored as given.
                float tx1 = inverseTransform==null ? x1 : inverseTransform.cx(x1,y1);
                float ty1 = inverseTransform==null ? y1 : inverseTransform.cy(x1,y1);
                float tx2 = inverseTransform==null ? x2 : inverseTransform.cx(x2,y2);
                float ty2 = inverseTransform==null ? y2 : inverseTransform.cy(x2,y2);
                // Corners are reordered so the stored array is always lower-left then upper-right.
                if (tx1>tx2) {
                    float t=tx1; tx1=tx2; tx2=t;
                }
                if (ty1>ty2) {
                    float t=ty1; ty1=ty2; ty2=t;
                }
                PDFArray old = getArray(name);
                if (old == null || old.getNumber(0).getFloat()!=tx1 || old.getNumber(1).getFloat()!=ty1 || old.getNumber(2).getFloat()!=tx2 || old.getNumber(3).getFloat()!=ty2)
                    put(name, new PDFArray(tx1,ty1,tx2,ty2));
                if (name.equals("TrimBox") && containsKey("ArtBox") || name.equals("ArtBox") && containsKey("TrimBox"))
                    getOutputProfile().set(OutputProfile.Feature.BothTrimAndArtBox);
                // The rotation transform depends on the MediaBox size, so it is recomputed
                // whenever the MediaBox changes.
                if (name.equals("MediaBox"))
                    setPageOrientation(getPageOrientation());
            }
        } else {
            throw new IllegalArgumentException("Box must be one of Media, Crop, Art, Trim or Bleed");
        }
    }

    /**
     * Get the current value of a page box entry, after all appropriate inheriting
     * has been done. The name can be any of "Media", "Crop", "Trim", "Bleed", "Art"
     * (the "Box" may be omitted). As well as these, the values "View" and "Print"
     * may be passed, which return the intersection of the Media box with the box
     * named by the "view.area" or "print.area" option of the PDF (the Crop box if
     * not set).
     *
     * @see #setBox
     * @param name the name of the page box
     */
    public float[] getBox(String name) {
        if (!name.endsWith("Box"))
                name += "Box";
        if (name.equals("ViewBox") || name.equals("PrintBox")) {
            // A View or Print box is the named box (CropBox by default) clipped to the MediaBox.
            // If either box is missing, the other is returned.
            String printare = (String)getPDF().getOption(name.equals("ViewBox") ? "view.area" : "print.area");
            float[] crop = getBox(printare != null ? printare : "CropBox");
            float[] media = getBox("MediaBox");
            if (crop == null)
                return media;
            if (media == null)
                return crop;
            crop[0] = Math.max(crop[0],media[0]);
            crop[1] = Math.max(crop[1],media[1]);
            crop[2] = Math.min(crop[2],media[2]);
            crop[3] = Math.min(crop[3],media[3]);
            return crop;
        } else {
            PDFArray p = null;
            PDFDictionary obj = this; // follow /Parent references for inherited boxes
            // The first box found up the /Parent chain is used. If none is found, the result is
            // null.
            while (p==null && obj != null) {
                p = obj.getArray(name);
                obj = obj.getDictionary("Parent");
            }
            if (p == null)
                return null;
            float[] pp = p.toFloats(null);
            float x1 = transform.cx(pp[0],pp[1]);
            float y1 = transform.cy(pp[0],pp[1]);
            float x2 = transform.cx(pp[2],pp[3]);
            float y2 = transform.cy(pp[2],pp[3]);
            // After rotation the corners may be reversed, so they are reordered to min then max.
            if (x2<x1) {
                float f=x1; x1=x2; x2=f;
            }
            if (y2<y1) {
                float f=y1; y1=y2; y2=f;
            }
            pp[0]=x1; pp[1]=y1; pp[2]=x2; pp[3]=y2;
            return pp;
        }
    }

    /**
     * Remove any popup annotations whose parent annotation is also
     * in the annotation list of this page.
     */
    void reset() {
        if (containsKey("Annots")) {
            List annots = getAnnotations();
            for (int i=0;i<annots.size();i++) {
                if (annots.get(i) instanceof PDFAnnotation) {
                    PDFAnnotation annot = (PDFAnnotation)annots.get(i);
                    // Popups whose parent annotation is also on this page are removed. The i--
                    // keeps the index on the shifted entry.
                    if (annot instanceof PopupAnnotation && annots.contains(annot.getDictionary("Parent"))) 
                        annots.remove(i--);
                }
            }
        }
    }

    /**
     * Returns the 1-based page number of this page, or 0 if the page doesn't
     * yet belong to a PDF.
     */
    public int getPageNumber() {
        if (getDocument() == null) {
            return 0;
        } else {
            List pages = getDocument().getPages();
            // Compares by identity in a linear scan, and returns 0 if the page isn't in its
            // document's list.
            for (int i=0;i<pages.size();i++) {
                if (pages.get(i) == this) {
                    return i+1;
                }
            }
            return 0;
        }
    }
    
    /**
     * Change the units and origin used by the drawing methods on this page.
     *
     * @param units the number of points in a unit, or 0 to use 1/100th of the page width and height
     * @param origin a combination of <code>ORIGIN_PAGETOP</code> or <code>ORIGIN_PAGEBOTTOM</code>, and <code>ORIGIN_PAGELEFT</code> or <code>ORIGIN_PAGERIGHT</code>.
     */
    public void setUnits(float units, int origin) {
        float xs=units, ys=units;
        float x=0, y=0;

      /*
       * Work out the actual scaling factors.
       */
        if (xs == 0f)
            xs = getWidth()/100f;
        if (ys == 0f)
            ys = getHeight()/100f;

      /*
       * Need a left/right origin
       */
        if ((origin & ORIGIN_PAGERIGHT) == ORIGIN_PAGERIGHT) {
            xs=-xs;
            x=getWidth();
        }

      /*
       * Or a top/bottom
       */
        if ((origin & ORIGIN_PAGETOP) == ORIGIN_PAGETOP) {
            // For example, with UNITS_MM and ORIGIN_PAGETOP on an A4 page 842 points tall, y=10
            // maps to 842 - 28.35 = 813.65. The new transform replaces any earlier one instead of
            // combining with it.
            ys=-ys;
            y=getHeight();
        }

      /*
       * Set it up
       */
        userTransform = new SimpleAffineTransform(xs,0f,0f,ys,x,y); 
    }


    private float transformX(float x, float y) {
        return userTransform.cx(x,y);
    }

    private float transformY(float x, float y) {
        return userTransform.cy(x,y);
    }

    private float transformWidth(float n) {
        // Lengths use the absolute scale, so flipped axes still give positive sizes. For example,
        // a 5mm radius becomes 14.17 points.
        return Math.abs(n * (userTransform.getScaleX() + userTransform.getShearX()));
    }

    private float transformHeight(float n) {
        return Math.abs(n*(userTransform.getScaleY() + userTransform.getShearY()));
    }

    SimpleAffineTransform getInverseTransform() {
        return inverseTransform;
    }

    SimpleAffineTransform getTransform() {
        return transform;
    }

    public void setMetaData(String m) {
        super.setMetaData(m);
    }

    public Reader getMetaData() throws IOException {
        return super.getMetaData();
    }

   /**
    * Set the page action for a given {@link Event Event}
    *
    * @param event one of the {@link Event Event} constants
    * @param action the action to set, or <code>null</code> to remove an action previously set
    * @see PDFAction
    * @throws IllegalArgumentException if the event isn't valid
    */
    public void setAction(Event event, PDFAction action) {
        // An invalid event is only rejected when setting. A removal goes straight through keyOf.
        if (!Event.isPageEvent(event) && action != null)
            throw new IllegalArgumentException("Unknown Page Action "+event);
        if (action == null) {
            getOrCreateDictionary("AA").remove(Event.getPageActionKey(event));
        } else {
            getOrCreateDictionary("AA").put(Event.getPageActionKey(event), action);
            PDFObject content = get("Contents");
            if (content instanceof PDFArray)
                content = ((PDFArray)content).get(0);
            // Features are recorded on the first content canvas's profile when there is one, and
            // otherwise on the document's profile.
            OutputProfile p;
            if (content instanceof PDFCanvas) {
                p = ((PDFCanvas)content).getOutputProfile();
            } else {
                p = getDocument().getBasicOutputProfile();
            }
            action.getType();
            p.set(OutputProfile.Feature.Actions);
            p.set(OutputProfile.Feature.AdditionalActions);
            p.set(OutputProfile.Feature.ActionsOnPages);
            action.addRequiredFeatures(p);
        }
    }

    /**
     * Returns the action registered for the given {@link Event event}, or
     * <code>null</code> if none exists or the event isn't valid.
     * @param event one of {@link Event}
     * @see #setAction
     */
    public PDFAction getAction(Event event) {
        if (!Event.isPageEvent(event))
            return null;
        return getDictionary("AA") == null ? null : getDictionary("AA").getAction(Event.getPageActionKey(event));
    }
   
    /**
     * Write raw content directly into the page's content stream. Everything
     * written must be valid PDF content, and any operators that change the
     * graphics state will affect later drawing on the page.
     */
    public void rawWrite(String s) {
        getCanvas().rawWrite(s);
    }
    
    /**
     * Get the width of the page in points.
     */
    public int getWidth() {
        float[] mb = getBox("MediaBox");
        // The width is truncated to whole points, so 595.28 gives 595. It is measured in rotated
        // space, so at 90 or 270 degrees the width and height are swapped.
        return (int)(mb[2]-mb[0]);
    }

    /**
     * Get the height of the page in points.
     */
    public int getHeight() {
        float[] mb = getBox("MediaBox");
        return (int)(mb[3]-mb[1]);
    }
    
    /**
     * Set the style for future operations on the page. If the style has
     * no text alignment set, its language is set from the document locale.
     */
    public void setStyle(PDFStyle style) {
        // Only applies when the style has no text alignment. The passed style object itself is
        // changed, using "en" when there is no document and the JVM default when the document has
        // no locale.
        if (style.getTextAlign() == 0) {
            if (getDocument() == null) {
                style.alignForLanguage("en");
            } else {
                Locale locale = getDocument().getLocale();
                if (locale == null)
                    locale = Locale.getDefault();
                style.alignForLanguage(locale.getLanguage());
            }
        }
        getCanvas().setStyle(style);
    }

    /**
     * Get the current style of the page.
     */
    public PDFStyle getStyle() {
        return getCanvas().getStyle();
    }

    /**
     * Draw a line on the page
     */
    public void drawLine(float x1,float y1,float x2,float y2) {
        getCanvas().drawLine(transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2));
    }

    /**
     * Draw a rounded rectangle on the page with circular vertices. 
     */
    public void drawRoundedRectangle(float x1,float y1,float x2,float y2, float radius) {
        getCanvas().drawRoundedRectangle(transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2),transformWidth(radius));
    }

    /**
     * Draw a rectangle on the page
     */
    public void drawRectangle(float x1,float y1,float x2,float y2) {
        getCanvas().drawRectangle(transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2));
    }

    /**
     * Draw a polygon on the page
     */
    public void drawPolygon(float[] x,float[] y) {
        float[] xt = new float[x.length];
        float[] yt = new float[y.length];
        for (int i=0;i<xt.length;i++)
            xt[i] = transformX(x[i],y[i]);
        for (int i=0;i<yt.length;i++)
            yt[i] = transformY(x[i],y[i]);
        getCanvas().drawPolygon(xt,yt);
    }

    /**
     * Draw a circle on the page
     */
    public void drawCircle(float x,float y,float r) {
        getCanvas().drawCircle(transformX(x,y),transformY(x,y),transformWidth(r));
    }

    /**
     * Draw an ellipse on the page
     */
    public void drawEllipse(float x1,float y1,float x2,float y2) {
        getCanvas().drawEllipse(transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2));
    }

    /**
     * Draw a part of an ellipse on the page
     */
    public void drawEllipseArc(float x1,float y1,float x2,float y2,float sa,float ea) {
        getCanvas().drawEllipseArc(transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2),sa,ea);
    }

    /**
     * Draw a circular arc on the page
     */
    public void drawCircleArc(float x,float y,float r, float startAngle, float endAngle) {
        getCanvas().drawCircleArc(transformX(x,y),transformY(x,y),transformWidth(r),startAngle,endAngle);
    }

    /**
     * Begin new path at specified point.
     */
    public void pathMove(float x,float y) {
        getCanvas().pathMove(transformX(x,y),transformY(x,y));
    }

    /** Add line to path */
    public void pathLine(float x,float y) {
        getCanvas().pathLine(transformX(x,y),transformY(x,y));
    }

    /** Add Bezier curve to path. */
    public void pathBezier(float x1,float y1,float x2,float y2,float x3,float y3) {
        getCanvas().pathBezier(transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2),transformX(x3,y3),transformY(x3,y3));
    }
    
    /** Add an elliptical arc to the path */
    public void pathArc(float width, float height, float startAngle, float endAngle) {
        getCanvas().pathArc(transformWidth(width),transformHeight(height),startAngle,endAngle);
    }

    /** Close the path, drawing straight line back to previous point */
    public void pathClose() {
        getCanvas().pathClose();
    }

    /** Cancel the current path without drawing it */
    public void pathCancel() {
        getCanvas().pathCancel();
    }

    /** Create a clipping path. The current path is discarded. */
    public void pathClip() {
        getCanvas().pathClip();
    }

   /**
    * Fill and Stroke the current path using the colours and styles set
    * with {@link #setStyle} and then discard the path.
    */
    public void pathPaint() {
        getCanvas().pathPaint();
    }

    /** Create a clipping path from the current path and paint it. */
    public void pathClipAndPaint() { 
        getCanvas().pathClipAndPaint();
    }

    /**
     * Sets a Clipping path which restricts any drawing to the drawn shape. 
     * It is often prudent to save the state with {@link #save} before calling this,
     * and restore with {@link #restore} when you'd finished.
     */
    public void clipRoundedRectangle(float x1,float y1,float x2,float y2, float radius) {
        getCanvas().clipRoundedRectangle(transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2),transformWidth(radius));
    }

    /**
     * Sets a Clipping path which restricts any drawing to the drawn shape. 
     * It is often prudent to save the state with {@link #save} before calling this,
     * and restore with {@link #restore} when you'd finished.
     */
    public void clipPolygon(float[] x,float[] y) {
        float[] xt = new float[x.length];
        float[] yt = new float[y.length];
        for (int i=0;i<xt.length;i++)
            xt[i] = transformX(x[i],y[i]);
        for (int i=0;i<yt.length;i++)
            yt[i] = transformY(y[i],y[i]);
        getCanvas().clipPolygon(xt,yt);
    }

    /**
     * Sets a Clipping path which restricts any drawing to the drawn shape. 
     * It is often prudent to save the state with {@link #save} before calling this,
     * and restore with {@link #restore} when you'd finished.
     */
    public void clipRectangle(float x1,float y1,float x2,float y2) {
        getCanvas().clipRectangle(transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2));
    }

    /**
     * Sets a Clipping path which restricts any drawing to the drawn shape. 
     * It is often prudent to save the state with {@link #save} before calling this,
     * and restore with {@link #restore} when you'd finished.
     */
    public void clipEllipse(float x1,float y1,float x2,float y2) {
        getCanvas().clipEllipse(transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2));
    }

    /**
     * Sets a Clipping path which restricts any drawing to the drawn shape. 
     * It is often prudent to save the state with {@link #save} before calling this,
     * and restore with {@link #restore} when you'd finished.
     */
    public void clipCircle(float x,float y,float r) {
        getCanvas().clipCircle(transformX(x,y),transformY(x,y),transformWidth(r));
    }

    /** 
     * Draw a LayoutBox on the page, with its top left corner at the
     * specified position.
     */
    public void drawLayoutBox(LayoutBox box, float x, float y) {
        getCanvas().drawLayoutBox(box,transformX(x,y),transformY(x,y));
    }

    /**
     * Draw a PDF Image onto the page, scaled and rotated so that the 
     * two specified points correspond to opposing corners of the image.
     */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
        getCanvas().drawImage(image,transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2));
    }

    /**
     * Draw a PDF Canvas onto the page, scaled and rotated so that the 
     * two specified points correspond to opposing corners of the image.
     */
    public void drawCanvas(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        getCanvas().drawCanvas(canvas,transformX(x1,y1),transformY(x1,y1),transformX(x2,y2),transformY(x2,y2));
        if (canvas.getDict().hasExtra("OCG")) {
            // Records whether the canvas was drawn while seeking, that is, before the existing
            // page content.
            canvas.getDict().put("OCGBackground", seeking ? PDFBoolean.TRUE : PDFBoolean.FALSE);
        }
    }

    /** Saves the current drawing state. */
    public void save() {
        getCanvas().save();
    }

    /** Restores a drawing state. */
    public void restore() {
        getCanvas().restore();
    }

    /**
     * Rotate the page about the given origin, which is specified
     * in the current page coordinate system.
     *
     * @param x x-origin to rotate about
     * @param y y-origin to rotate about
     * @param angle angle to rotate by, in degrees
     */
    public void rotate(float x,float y,double angle) {
        getCanvas().rotate(transformX(x,y),transformY(x,y),angle);
    }

    /**
     * Manipulate the annotations for this page as if it were an array. When the
     * array is manipulated then the PDF itself is changed. Values are
     * {@link PDFAnnotation PDFAnnotation} instances only - anything else is invalid.
     *
     * @return the annotations attached to this page
     */
    public synchronized List getAnnotations() {
        if (annotationList == null) {
            PDFArray annots = getArray("Annots");
            // Asking for the list creates an empty /Annots if the page has none. onAttach later
            // removes it if it stays empty.
            if (annots == null) {
                synchronized (getPDF() != null ? getPDF() : this) {
                    annots = new PDFArray(4);
                    annots.makeReferenceable();
                    put("Annots", annots);
                }
            }
            annotationList = new PdfArrayList(this, annots) {
                public Object set(int i, Object o) {
                    // Adding or setting an annotation already in the list is silently ignored, and
                    // set returns null. Anything that isn't a PDFAnnotation throws
                    // ClassCastException.
                    if (isInvalid(o))
                        return null;
                    // A form widget is stored in the array as its field, so the field is what the
                    // array holds for that widget.
                    if (o instanceof FormFieldWidget)
                        o = ((FormFieldWidget)o).getField();
                    Object old = super.set(i,o);
                    attachToPage(o);
                    if (old instanceof IndirectReference)
                        old = ((IndirectReference)old).resolve();
                    if (old instanceof FormElement)
                        old = ((FormElement)old).getAnnotation(0);
                    return old;
                }
                public void add(int i, Object o) {
                    if (isInvalid(o))
                        return;
                    PDFPage.this.getOutputProfile().set(OutputProfile.Feature.Annotations);
                    // A link's action is checked against this page's PDF before the link joins it
                    if (o instanceof AnnotationLink && ((AnnotationLink)o).get("A") instanceof PDFAction)
                        ((PDFAction)((AnnotationLink)o).get("A")).validate(getPDF());
                    if (o instanceof FormFieldWidget) {
                        super.add(i,((FormFieldWidget)o).getField());
                    } else {
                        super.add(i,o);
                    }
                    attachToPage(o);
                }
                public Object get(int i) {
                    Object o = super.get(i);
                    if (o instanceof IndirectReference)
                        o = ((IndirectReference)o).resolve();
                    // Entries are resolved, and a field is read back as its first annotation. A
                    // field with no annotations throws.
                    if (o instanceof FormElement) {
                        List annots = ((FormElement)o).getAnnotations();
                        if (annots.size() == 0)
                            throw new IllegalStateException("No annotation for "+o);
                        o = annots.get(0);
                    }
                    return o;
                }
                public Object remove(int i) { 
                    PDFObject r = (PDFObject)super.remove(i);
                    if (r instanceof IndirectReference)
                        r = ((IndirectReference)r).resolve();
                    if (r instanceof FormElement)
                        r = ((FormElement)r).getAnnotation(0);
                    if (r instanceof PDFAnnotation) {
                        PDFAnnotation annot = (PDFAnnotation)r;
                        // The same applies on removal: /P is dropped, then the rectangle is set
                        // again without a page.
                        float[] rect = annot.getRectangle();
                        annot.remove("P");
                        if (rect != null) // Set the rectangle again now the page has changed
                            annot.setRectangle(rect[0],rect[1],rect[2],rect[3]);
                    }
                    return r;
                }
                // Returns true if the annotation is already in the list
                private boolean isInvalid(Object o) {
                    if (o instanceof PDFAnnotation) {
                        if (peer.contains((PDFObject)o) || (o instanceof FormFieldWidget && peer.contains(((FormFieldWidget)o).getField())))
                            return true;
                        else
                            return false;
                    }
                    throw new ClassCastException("Must be a PDFAnnotation");
                }
                private void attachToPage(Object o) {
                    PDFAnnotation annot = (PDFAnnotation)o;
                    // The rectangle is read before /P changes and applied again afterwards,
                    // because it is interpreted relative to the page it belongs to.
                    float[] rect = annot.getRectangle();
                    annot.put("P", (PDFObject)owner);
                    if (rect != null) // Set the rectangle again now the page has changed
                        annot.setRectangle(rect[0],rect[1],rect[2],rect[3]);
                    annot.reportFeatures(PDFPage.this.getOutputProfile());
                }
            };
        }
        return annotationList;
    }

    /**
     * Set the page transition. The following values are supported :
     * <dl>
     * <dt>null or None</dt><dd>No transition</dd>
     * <dt>Dissolve</dt><dd>Dissolve in the page</dd>
     * <dt>Blinds(Horiz|Vert)</dt><dd>Blinds in the given direction</dd>
     * <dt>Box(In|Out)</dt><dd>Open or close a box</dd>
     * <dt>Split(Horiz|Vert)(In|Out)</dt><dd>Split the page in the given direction</dd>
     * <dt>Replace</dt><dd>Replace the page</dd>
     * <dt>Wipe(LeftToRight|RightToLeft|TopToBottom|BottomToTop)</dt><dd>Wipes
     * onto the screen in the given direction.</dd>
     * <dt>Glitter(LeftToRight|TopToBottom|Diagonal)</dt><dd>Like Wipe, except
     * the screen changes in a glittering manner</dd>
     * </dl>
     *
     * @param style the type of transition
     * @param duration the duration of the transition in seconds, or 0 to leave it unset
     * @param dimension the /D value of the transition, which is left unset if 1
     * @throws IllegalArgumentException if the style is unknown
     */
    public void setTransition(String style, float duration, float dimension) {
        if (style == null || style.equals("None")) {
            remove("Trans");
            remove("Dur");
        } else {
            // A duration of 0 removes /Dur instead of storing 0.
            if (duration == 0f) {
                remove("Dur");
            } else {
                put("Dur", new PDFNumber(duration));
            }
            PDFDictionary trans = new PDFDictionary("Trans");
            put("Trans", trans);
            // A /D of 1 is left out of the dictionary.
            if (dimension != 1f)
                trans.put("D",new PDFNumber(dimension));
            if (style.equals("Dissolve")) {
                trans.put("S", new PDFName("Dissolve"));
            } else if (style.equals("BlindsHoriz")) {
                trans.put("S",new PDFName("Blinds"));
                trans.put("Dm", new PDFName("H"));
            } else if (style.equals("BlindsVert")) {
                trans.put("S",new PDFName("Blinds"));
                trans.put("Dm",new PDFName("V"));
            } else if (style.equals("BoxOut")) {
                trans.put("S",new PDFName("Box"));
                trans.put("M",new PDFName("O"));
            } else if (style.equals("BoxIn")) {
                trans.put("S",new PDFName("Box"));
                trans.put("M",new PDFName("I"));
            } else if (style.equals("WipeLeftToRight")) {
                trans.put("S",new PDFName("Wipe"));
                // /Di is an angle: 0 is left to right, 90 bottom to top, 180 right to left, 270
                // top to bottom, and 315 diagonal.
                trans.put("Di",new PDFNumber(0));
            } else if (style.equals("WipeRightToLeft")) {
                trans.put("S",new PDFName("Wipe"));
                trans.put("Di",new PDFNumber(180));
            } else if (style.equals("WipeTopToBottom")) {
                trans.put("S",new PDFName("Wipe"));
                trans.put("Di",new PDFNumber(270));
            } else if (style.equals("WipeBottomToTop")) {
                trans.put("S",new PDFName("Wipe"));
                trans.put("Di",new PDFNumber(90));
            } else if (style.equals("WipeBottomToTop")) {
                trans.put("S",new PDFName("Wipe"));
                trans.put("Di",new PDFNumber(90));
            } else if (style.equals("GlitterLeftToRight")) {
                trans.put("S",new PDFName("Glitter"));
                trans.put("Di",new PDFNumber(0));
            } else if (style.equals("GlitterTopToBottom")) {
                trans.put("S",new PDFName("Glitter"));
                trans.put("Di",new PDFNumber(270));
            } else if (style.equals("GlitterDiagonal")) {
                trans.put("S",new PDFName("Glitter"));
                trans.put("Di",new PDFNumber(315));
            } else if (style.equals("SplitHorizOut")) {
                trans.put("S",new PDFName("Split"));
                trans.put("Dm",new PDFName("H"));
                trans.put("M",new PDFName("O"));
            } else if (style.equals("SplitHorizIn")) {
                trans.put("S",new PDFName("Split"));
                trans.put("Dm",new PDFName("H"));
                trans.put("M",new PDFName("I"));
            } else if (style.equals("SplitVertIn")) {
                trans.put("S",new PDFName("Split"));
                trans.put("Dm",new PDFName("V"));
                trans.put("M",new PDFName("I"));
            } else if (style.equals("SplitVertOut")) {
                trans.put("S",new PDFName("Split"));
                trans.put("Dm",new PDFName("V"));
                trans.put("M",new PDFName("O"));
            } else if (style.equals("Replace")) {
            // Default
            } else {
                throw new IllegalArgumentException("Unknown transition style \""+style+"\"");
            }
        }
    }

    /**
     * Draws a text string on the page, starting at
     * a specified position and treating that as the baseline. For drawing a lot of 
     * text on a page, see {@link #beginText beginText()} and {@link #endText endText()} 
     *
     * @param s the string to draw
     * @param x the x position to start drawing, in page co-ordinates
     * @param y the y position to start drawing, in page co-ordinates
     */
    public void drawText(String s, float x, float y) {
        drawTextLink(s, x, y, null);
    }

    /**
     * Draw a line of text and, if an action is given, create a link
     * annotation over the same rectangle.
     *
     * @param text string to be drawn
     * @param x the x co-ordinate of the text baseline
     * @param y the y co-ordinate of the text baseline
     * @param action the action to attach to the text, or <code>null</code> to just draw it
     */
    public void drawTextLink(String text, float x, float y, PDFAction action) {
        PDFStyle style = getCanvas().getStyle();
        if (text.indexOf('\n')>= 0) { // slow case
            // Text containing line breaks goes through beginText and endText with a very large
            // box, instead of the single-line layout below.
            beginText(x, y, x+userTransform.getScaleX()*10000f, y-userTransform.getScaleY()*10000f);
            if (action != null)
                beginTextLink(action, null);
            drawText(text);
            if (action != null) 
                endTextLink();
            endText(false);
        } else {  // = fast case
            int just = style.getTextAlign();
            LayoutBox box = new LayoutBox(10000);
            LayoutBox.Text t = box.addTextNoBreak(text, style, getDocument() == null ? null : getDocument().getLocale());
            box.flush();
            // The baseline offset is added so that y is the baseline rather than the top of the
            // box.
            y = transformY(x,y) + box.getBaseline(); // adjust for baseline
            x = transformX(x,y);

            // Adjust for justification (centre and right)
            if (just == 4) {
                x = x-5000;
            } else if (just == 2) {
                x = x-10000;
            }
            if (action != null) {
                AnnotationLink link = new AnnotationLink();
                link.setAction(action);
                // The link rectangle covers the text's own bounds, offset by the box position.
                link.setRectangle(x+t.getLeft(),y+t.getBottom(), x+t.getRight(),y+t.getTop());
                link.setPage(this);
                getAnnotations().add(link);
            }
            getCanvas().drawLayoutBox(box, x,y);
        }
    }

    /**
     * Begin a block of text in the given rectangle. Text is then drawn with
     * {@link #drawText(String) drawText()}, and the block must be finished with
     * {@link #endText endText()} or {@link #discardText discardText()}, or continued
     * on another page with {@link #continueText continueText()}.
     *
     * @param x1 the x co-ordinate of one corner of the box
     * @param y1 the y co-ordinate of one corner of the box
     * @param x2 the x co-ordinate of the opposite corner of the box
     * @param y2 the y co-ordinate of the opposite corner of the box
     * @throws IllegalStateException if called again before the block is finished
     * @see #drawText
     * @see #continueText
     * @see #endText
     * @see #discardText
     */
    public void beginText(float x1,float y1,float x2,float y2) {
        // Called first so /Contents and the current canvas exist before the block starts.
        getCanvas();
        if (textBox != null) 
            throw new IllegalStateException("Can't nest calls to beginText");
        float xt1 = transformX(x1,y1);
        float xt2 = transformX(x2,y2);
        float yt1 = transformY(x1,y1);
        float yt2 = transformY(x2,y2);
        // The block is stored in page space as its top-left corner plus size. For example, (10,10)
        // to (110,60) in points gives left 10, top 60, width 100 and height 50.
        textLeft = (xt1<xt2 ? xt1 : xt2);
        textTop = (yt1>yt2 ? yt1 : yt2);
        textWidth = Math.abs(xt1-xt2);
        textHeight = Math.abs(yt1-yt2);
        linkAction = null;
        textBox = new LayoutBox(textWidth);
        linksByAction = new HashMap();
        pendingText = new Queue();
    }
        
    /**
     * Finish the block of text begun on <code>page</code> by drawing the part that fits
     * there, and continue the rest of it on this page in the given rectangle.
     * If <code>page</code> is <code>null</code> or has no block of text, this just begins
     * a new block of text on this page.
     *
     * @param x1 The upper-left x position to start printing at
     * @param y1 The upper-left y position to start printing at
     * @param x2 The bottom-right x position
     * @param y2 The bottom-right y position
     * @param page The page the text is continued from, or <code>null</code>
     * @return the height of the text carried over onto this page
     * @see #drawText
     * @see #beginText
     * @see #endText
     * @see #discardText
     */
    public float continueText(float x1,float y1,float x2,float y2,PDFPage page) {
        // Delegates to continueOnPage, which finishes the block on the given page and begins one
        // here with the remainder.
        boolean endnow = Math.abs(transformY(x1,textTop)-textHeight-Math.max(transformY(x1,y1),transformY(x2,y2)))>5;
        return continueOnPage(x1, y1, x2, y2, page, endnow);
    }

    private float continueOnPage(float x1,float y1,float x2,float y2,PDFPage page, boolean endnow) {
        if (page == null || page.textBox == null) {
            // No text to carry over
            beginText(x1, y1, x2, y2);
            return 0;
        }
        page.textBox.getHeight();
        Queue q = page.pendingText;

        // The split point is the previous block's height plus the first line's ascent. For
        // example, a height of 100 and an ascent of 9.6 give a baseline of -109.6, and
        // splitAt(109.6). Lines below that point move to this page.
        float baseline = -page.textHeight - page.textBox.getFirstLineAscent();
        // If the box is shorter than its first line, the split is moved half a point below that
        // line's bottom, so the first line isn't the one split off.
        if (baseline>page.textBox.getFirstLineBottom()) 
            baseline = page.textBox.getFirstLineBottom()-0.5f; // In case the box height isn't enough - can happen when very large line heights are used
        LayoutBox next = page.textBox.splitAt(-baseline);
        // The part that fits is drawn on the earlier page. Clearing its textBox ends that block,
        // so that page can be flushed again.
        page.getCanvas().drawLayoutBox(page.textBox,page.textLeft,page.textTop+page.textBox.getBaseline());
        page.textBox = null;

        float pwidth = page.textWidth;
        beginText(x1, y1, x2, y2);

        // When the widths differ, the carried-over runs are re-added one by one with their own
        // styles, so they wrap to the new width. This also changes the current style on this page.
        if (textWidth != pwidth) {
            LayoutBox.Box[] cpc = next.getBoxes();
            for (int i=0;i<cpc.length;i++) {
                if (cpc[i] instanceof LayoutBox.Text) {
                    LayoutBox.Text text = (LayoutBox.Text)cpc[i];
                    setStyle(text.getStyle());
                    drawText(text.getText());
                }
            }
        } else if (next != null) {
            // Same width - move the LayoutBox object across intact
            textBox = next;
        }
        // Strings that drawText refused with -1 are replayed here. This relies on the queue
        // returning items in push order: a style, then its string.
        while (!q.isEmpty()) { // Draw pending text
            PDFStyle style = (PDFStyle)q.pop();
            String s = (String)q.pop();
            setStyle(style);
            drawText(s);
        }
        return textBox.getHeight();
    }       

    /**
     * Finish the block of text started by {@link #beginText beginText()}, drawing it on the page.
     * @return the height taken up by the text, or 0 if some of it didn't fit into the box
     * @param discard whether to discard lines that don't fit (not used by this method)
     * @see #beginText
     */
    public float endText(boolean discard) {
        return finishText(discard, true);
    }
    
    private float finishText(boolean discard, boolean flush) {
        if (textBox == null)
            throw new IllegalStateException("Can't call endText without calling beginText first.");

        // Measured before the flush so the return value covers only what flushing added.
        float initialHeight = textBox.getHeight();

        textBox.flush();
        float height = textBox.getHeight();

        LayoutBox next = null;

        // With textHeight 0 the block is never split.
        if (height > textHeight && textHeight != 0) {
            float baseline = -textHeight - textBox.getFirstLineAscent();
            if (baseline>textBox.getFirstLineBottom())  
                baseline = textBox.getFirstLineBottom()-0.5f; // In case the box height isn't enough - can happen when very large line heights are used
            next = textBox.splitAt(-baseline);
        }
        // Links are only added to the page when the block is drawn, so discardText drops them
        // along with the text.
        if (flush) {
            getCanvas().drawLayoutBox(textBox,textLeft,textTop+textBox.getBaseline());
            Iterator it = linksByAction.keySet().iterator();
            while (it.hasNext()) {
                Object action = it.next();
                ArrayList list = (ArrayList)linksByAction.get(action);
                for (int i=0; i<list.size();i++) {
                    PDFAnnotation annot = (PDFAnnotation)list.get(i);
                    float[] rect = annot.getRectangle();
                    if (rect != null) {
                        // Link rectangles were laid out before the block's baseline offset was
                        // known. They are shifted by the same offset used to draw the box, then
                        // added to the page.
                        rect[1] += textBox.getBaseline();
                        rect[3] += textBox.getBaseline();
                        annot.setRectangle(rect[0],rect[1],rect[2],rect[3]);
                        getAnnotations().add(annot);
                    }
                }
                // Each action is removed once its annotations are placed, which leaves the map
                // empty.
                it.remove();
            }
        }
        // All block state is cleared even when discarding, so beginText can be called again
        // afterwards.
        linksByAction = null;
        textBox = null;
        pendingText = null;
        linkAction = null;
        linkStyle = null;
        // Returns 0 when part of the text overflowed. Otherwise it returns the height that
        // flushing added.
        if (next != null && next.getHeight()>0)
            return 0;
        return height-initialHeight;
    }

    /**
     * Finish the block of text started by {@link #beginText beginText()} without
     * drawing it on the page.
     * @see #beginText
     */
    public float discardText() {
        return finishText(false, false);
    }

    /** 
     * Add a string to the block of text started by {@link #beginText beginText()}.
     *
     * @param s the string to print.
     * @return the height added by the string, or -1 if the string doesn't fit into the
     * box (in which case {@link #continueText continueText} should be called)
     * @throws IllegalStateException if beginText hasn't been called or no font or font size is set
     */ 
    public float drawText(String s) {
        PDFStyle style = getCanvas().getStyle();
        if (textBox == null)
            throw new IllegalStateException("Can't draw text without calling beginText first");
        if (style.getFont() == null)
            throw new IllegalStateException("Must set a font before drawing text");
        if (style.getFontSize() == 0f)
            throw new IllegalStateException("Must set a font size before drawing text");
        if (s == null)
            throw new NullPointerException("Null string passed to PDFPage.drawText()");
        // An empty string adds nothing and returns 0 without being checked against the box height.
        if (s.length()==0)
            return 0;

        // Predicts the height if this string is added. A font size is counted for the new line
        // unless the box is flushed and the string doesn't start with a newline. When the
        // prediction exceeds the box, the style and string are queued for continueText, and
        // nothing is added to the box.
        float ft = textBox.getHeight() + ((textBox.isFlushed() && s.charAt(0) != '\n') ? 0 : style.getFontSize());
        if (ft>textHeight) {
            pendingText.push(style);
            pendingText.push(s);
            return -1;
        }

        float height;
        if (textBox.isEmpty())
            textBox.setStyle(style);
        StringTokenizer st = new StringTokenizer(s, "\n", true);
        float oheight = textBox.getHeight();
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("\n")) {
                textBox.addLineBreak(style);
                continue;
            }
            LayoutBox.Text text = textBox.addText(token, style, getDocument() == null ? null : getDocument().getLocale());
            if (linkAction!=null) {
                ArrayList list = (ArrayList)linksByAction.get(linkAction);
                if (list == null) { 
                    list = new ArrayList(5);
                    linksByAction.put(linkAction, list);
                }
                // Always creates at least one annotation, then one more for each twin reached
                // through getNextTwin. Each fragment of the linked text gets its own rectangle.
                do {
                    AnnotationLink annot = new AnnotationLink();
                    annot.setAction(linkAction);
                    annot.setLayoutBox(text,textLeft,textTop);
                    annot.setPage(this);
                    list.add(annot);
                    text = text == null ? null : text.getNextTwin();
                } while (text != null);
            }
        }
        height = textBox.getHeight();

       /* 
        * Allow for the font ascender, and if the string ends with "\n" allow
        * room for the next line.
        */
        float ph = style.getFontLeading() - style.getFont().getAscender() *  style.getFontSize() - (height == 0 ? 0 : textBox.getContentHeight());
        // A trailing newline reserves a further line of leading for the text that follows.
        if (s.endsWith("\n")) {
            ph -= style.getFontLeading();
        }
        // A textHeight of 0 means no height limit in this check.
        if (height > textHeight + ph && textHeight !=0) { 
            return -1;
        } else {
            return height-oheight;
        }
    }

    /**
     * Start a hyperlink which will encapsulate all text drawn up to a call to {@link #endTextLink}.
     * Pass <code>null</code> as the style to keep the current style, or a PDFStyle to use
     * for the link text. The previous style is restored by {@link #endTextLink}.
     */
    public void beginTextLink(PDFAction action, PDFStyle style) {
        if (linkAction != null)
            throw new IllegalStateException("Can't nest calls to beginTextLink");
        linkAction = action;
        // The current style is remembered so endTextLink can put it back.
        linkStyle = getCanvas().getStyle();
        if (style != null)
            setStyle(style);
    }

    /**
     * End the hyperlink started by {@link #beginTextLink}, restoring the previous style.
     * @return the annotations created from the link
     */
    public PDFAnnotation[] endTextLink() {
        if (linkAction == null)
            throw new IllegalStateException("Can't endTextLink without beginning it first");
        if (linkStyle != null) {
            setStyle(linkStyle);
            linkStyle = null;
        }
        // Returns every annotation collected for this action in the current block. They only reach
        // the page when the block is ended with endText.
        ArrayList alist = (ArrayList)linksByAction.get(linkAction);
        linkAction = null;
        PDFAnnotation[] result = new PDFAnnotation[0]; 
        if (alist != null)
        	result = (PDFAnnotation[])alist.toArray(result);
        return result;
    }

    PDFObject shallowCopy() {
        flush();
        // Pending drawing is written before the page is copied. A copy gets no cached annotation
        // list, because the cached one is bound to the original.
        PDFPage newpage = (PDFPage)super.shallowCopy();
        if (newpage != this) 
            newpage.annotationList = null;
        return newpage;
    }

    OutputProfile getOutputProfile() {
        // Without a document, the canvas's profile is used, which may create page content through
        // getCanvas.
        return getDocument()!=null ? getDocument().getBasicOutputProfile() : getCanvas().getOutputProfile();
    }
}
