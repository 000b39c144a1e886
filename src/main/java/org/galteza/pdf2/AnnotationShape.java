/*
 * Converts between Java2D shapes and a PDF shape annotation dictionary, keeps the annotation
 * rectangle in step with the geometry, and draws the annotation's appearance. setShape chooses a
 * subtype from the shape and writes its geometry into the dictionary in page space: L for a line,
 * Vertices for a polygon or polyline, InkList for ink, or Rect with RD for a square or circle. It
 * then sets Rect from getBoundsWithEndings; getShape reads the same keys back through the page
 * transform. getStyle and setStyle translate BS, BE, C and IC to and from a PDFStyle, and setStyle
 * calls setShape again because the border style changes RD and Rect. Line endings are kept in LE,
 * are used only by Line and PolyLine, and need setShape to have run first. updateAppearanceStreams
 * rebuilds the shape, its dots and its endings onto a PDFCanvas, which it stores as the normal
 * appearance.
 */
package org.galteza.pdf2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.util.ArrayList;

/**
 * <p>This class can represent square, circle, line, polygon, polyline or ink shapes.
 * The class represents a filled shape with an optional border.
 * <a name="stylehelp"></a>
 * Properties are held in the PDF Dictionary associated with the annotation,
 * but for convenience may be read or set through a 
 * {@link PDFStyle PDFStyle} object. The style object
 * can affect the following properties:</p>
 * <ul>
 * <li>All shapes: line weight, line color, fill color</li>
 * <li>Square, Circle, Polygon: border style</li>
 * <li>Line, PolyLine: end points</li>
 * </ul>
 */
public class AnnotationShape extends PDFAnnotation {

    /**
     * Chooses the PDF subtype from the Java class first and from the path segments second.
     * Ellipse2D must be tested before RectangularShape, because an ellipse is also a rectangular
     * shape; any other RectangularShape, such as a round rectangle or an arc, becomes "Square".
     * Example: a GeneralPath with two moveTo calls gives "Ink", and a single subpath that ends in
     * closePath gives "Polygon".
     */
    private static String subtypeOf(Shape s) {
        if (s instanceof Ellipse2D) {
            return "Circle";
        } else if (s instanceof RectangularShape) {
            return "Square";
        } else if (s instanceof Line2D) {
            return "Line";
        } else if (s instanceof Polygon) {
            return "Polygon";
        }

        // Figure out what sort of shape to use based on the segments
        // of the given shape.
        int lastseg = 0;
        int movetos = 0;
        // Flattening with flatness 1 turns curves into line segments, so only move, line and close
        // types appear here; the coordinates are ignored and only the segment types are counted.
        PathIterator pi = new FlatteningPathIterator(s.getPathIterator(null), 1);
        float a[] = new float[6];
        while (!pi.isDone()) {
            lastseg = pi.currentSegment(a);
            if (lastseg==PathIterator.SEG_MOVETO) {
                movetos ++;
            }
            pi.next();
        }
        // Only the number of subpaths and the type of the very last segment decide the result. A
        // path that closes its first subpath but leaves a later one open is still "Ink", because
        // it has two moveTo segments.
        if (movetos > 1) {
            return "Ink";
        } else if (lastseg==PathIterator.SEG_CLOSE) {
            return "Polygon";
        } else {
            return "PolyLine";
        }
    }

    /**
     * These names have their ending shape drawn with the fill color in updateAppearanceStreams;
     * every other ending is drawn with its fill cleared.
     */
    static boolean isFilledEnding(String s) {
        return ("ClosedArrow".equals(s) || "RClosedArrow".equals(s) || "Square".equals(s) || "Circle".equals(s) || "Diamond".equals(s));
    }
    
    /**
     * These are the ten ending names that setLineEnding accepts. Any other string, including one
     * that differs only in case, is rejected there.
     */
    static boolean isValidLineEnding(String s) {
        return ("Square".equals(s) || "Circle".equals(s) || "Diamond".equals(s) || "OpenArrow".equals(s) || "ClosedArrow".equals(s) || "None".equals(s) || "Butt".equals(s) || "ROpenArrow".equals(s) || "RClosedArrow".equals(s) || "Slash".equals(s));
    }

    /**
     * Wraps an existing annotation dictionary without touching its contents, so the geometry and
     * style keys are read as they already stand.
     */
    protected AnnotationShape(PDFDictionary attrs) {
        super(attrs);
    }

    /**
     * Create a new shape with no initial Shape defined.
     */
    public AnnotationShape() {
        // The placeholder subtype "UnknownShape" makes setStyle and the line ending setters throw
        // IllegalStateException until setShape has been called.
        super("UnknownShape");
    }

    /**
     * Create a new shape with an initial shape, no line endings.
     * The shape parameter should be an instance of the
     * {@link Ellipse2D}, {@link RectangularShape}, {@link Line2D},
     * {@link Polygon} classes, or else a 
     * {@link GeneralPath} object.
     * @see #setShape
     */
    public AnnotationShape(Shape shape) {
        this(shape, null, null);
    }

    /**
     * Create a new shape with an initial shape, and start and end line endings.
     * The shape parameter should be an instance of the
     * {@link Ellipse2D}, {@link RectangularShape}, {@link Line2D},
     * {@link Polygon} classes, or else a 
     * {@link GeneralPath} object.
     * Valid line endings are "Square", "Circle", "Diamond", "OpenArrow",
     * "ClosedArrow", "None", "Butt", "ROpenArrow", "RClosedArrow", "Slash".
     * @see #setShape
     */
    public AnnotationShape(Shape shape, String firstLineEnding, String lastLineEnding) {
        // The shape must be set first, because setLineEnding reads the Subtype that setShape
        // writes and then recomputes the rectangle to include the endings.
        super("UnknownShape");
        setShape(shape);
        // For any shape other than Line or PolyLine, these calls return without effect, even when
        // the ending is null.
        setFirstLineEnding(firstLineEnding);
        setLastLineEnding(lastLineEnding);
    }
    
    /**
     * Set the shape of this object. Valid shapes are defined by the
     * {@link Ellipse2D}, {@link RectangularShape}, {@link Line2D},
     * {@link Polygon} classes, which in turn will map to
     * "Circle", "Square", "Line", "Polygon" shapes in the
     * underlying PDF. Any other shape is flattened into straight lines:
     * a shape with more than one subpath becomes an "Ink" shape, a
     * closed shape becomes a "Polygon" and an open one a "PolyLine".
     * @exception NullPointerException if the shape is null
     */
    public synchronized void setShape(Shape shape) {
        if (shape==null) {
            throw new NullPointerException("shape is null");
        }
        // Every geometry key is removed before the new ones are written, so switching from a
        // Polygon to a Line, for example, leaves no stale Vertices behind.
        String subtype = subtypeOf(shape);
        put("Subtype", new PDFName(subtype));
        remove("L");
        remove("RD");
        remove("Vertices");
        remove("InkList");
        // Line endings apply only to Line and PolyLine, and the border effect BE is dropped for
        // those two, so each subtype keeps only the style keys it uses.
        if (!subtype.equals("Line") && !subtype.equals("PolyLine")) {
            remove("LE");
        } else {
            remove("BE");
        }
        
        // We store the path in user space, but we need it in page space
        if (getPage()!=null) {
            shape = toAffineTransform(getPage().getInverseTransform()).createTransformedShape(shape);
        }
        if (subtype.equals("Line")) {
            // L holds x1 y1 x2 y2. The first segment supplies the start point and the second
            // supplies the end point, which for a Line2D are its two end points.
            PDFArray a = new PDFArray(4);
            PathIterator pi = shape.getPathIterator(null);
            float[] q = new float[6];
            pi.currentSegment(q);
            a.add(PDFNumber.valueOf(q[0]));
            a.add(PDFNumber.valueOf(q[1]));
            pi.next();
            pi.currentSegment(q);
            a.add(PDFNumber.valueOf(q[0]));
            a.add(PDFNumber.valueOf(q[1]));
            put("L", a);
            // The rectangle is enlarged to cover the stroke and any line endings, as computed by
            // getBoundsWithEndings.
            setRectangle(getBoundsWithEndings(shape, getStyle()));
        } else if (subtype.equals("Polygon") || subtype.equals("PolyLine")) {
            // Vertices is a flat list x0 y0 x1 y1 and so on, appended in path order. For a
            // PolyLine, a close repeats the first point so the outline is still drawn closed; a
            // Polygon is closed by its subtype alone.
            PDFArray a = new PDFArray(10);
            float[] q = new float[6];
            PathIterator pi = new FlatteningPathIterator(shape.getPathIterator(null), 1d);
            while (!pi.isDone()) {
                switch (pi.currentSegment(q)) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        a.add(PDFNumber.valueOf(q[0]));
                        a.add(PDFNumber.valueOf(q[1]));
                        break;
                    case PathIterator.SEG_CLOSE:
                        // The size check skips the repeat when a close arrives before any point
                        // has been added.
                        if (subtype.equals("PolyLine") && a.size() > 1) {
                            a.add(a.get(0));
                            a.add(a.get(1));
                        }
                        break;
                }
                pi.next();
            }
            put("Vertices", a);
            setRectangle(getBoundsWithEndings(shape, getStyle()));
        } else if (subtype.equals("Ink")) {
            // InkList is an array of flat point lists, one list for each subpath.
            PDFArray outershape = new PDFArray(2);
            PDFArray innershape = null;
            float[] q = new float[6];
            PathIterator pi = new FlatteningPathIterator(shape.getPathIterator(null), 1d);
            while (!pi.isDone()) {
                switch (pi.currentSegment(q)) {
                    case PathIterator.SEG_MOVETO:
                        // The move case falls through on purpose: it opens a new inner list and
                        // then, like a line segment, adds its point to that list.
                        innershape = new PDFArray(10);
                        outershape.add(innershape);
                    case PathIterator.SEG_LINETO:
                        innershape.add(PDFNumber.valueOf(q[0]));
                        innershape.add(PDFNumber.valueOf(q[1]));
                        break;
                    case PathIterator.SEG_CLOSE:
                        // A closed subpath repeats its own first point, because ink lists have no
                        // close marker.
                        if (innershape != null && innershape.size() > 1) {
                            innershape.add(innershape.get(0));
                            innershape.add(innershape.get(1));
                        }
                        break;
                }
                pi.next();
            }
            put("InkList", outershape);
            setRectangle(getBoundsWithEndings(shape, getStyle()));
        } else {
            // For Square and Circle, Rect is the shape's bounds. With form style 8 or 9 the bounds
            // are enlarged, and the difference is kept in RD as left, bottom, right and top
            // insets, which getShape subtracts again. Example: bounds 10..110 by 10..60 and
            // enlarged bounds 2..118 by 2..68 give RD [8 8 8 8].
            Rectangle2D bounds = shape.getBounds2D();
            PDFStyle style = getStyle();
            if (style.getFormStyle()==8 || style.getFormStyle()==9) {
                Rectangle2D newbounds = getBoundsWithEndings(shape, getStyle());
                // RD is written only when the bounds actually grow; otherwise it stays removed
                // from the earlier step.
                if (!bounds.equals(newbounds)) {
                    float left = (float) (bounds.getMinX() - newbounds.getMinX());
                    float bottom = (float) (bounds.getMinY() - newbounds.getMinY());
                    float right = (float) (newbounds.getMaxX() - bounds.getMaxX());
                    float top = (float) (newbounds.getMaxY() - bounds.getMaxY());
                    put("RD", new PDFArray(left,bottom,right,top));
                }
                bounds = newbounds;
            }
            setRectangle(bounds);
        }
        // The appearance is marked for redrawing, and listeners receive the shape in the space in
        // which it was stored.
        setRebuildRequired(true);
        fireChange("shape", null, shape);
    }

    @Override
    synchronized PDFName getBlendMode() {
        // Returns the raw BlendMode entry, cast to a name, or null when the entry is absent.
        return (PDFName) get("BlendMode");
    }
    
    /**
     * Get a representation of the shape as defined by this object. The
     * method returns an instance of Ellipse2D, Rectangle2D, Line2D
     * or GeneralPath. If the shape cannot be determined (eg the subtype
     * is missing or unknown, or a Square or Circle has no rectangle)
     * this method returns null.
     */
    public synchronized Shape getShape() {
        if (!containsKey("Subtype")) {
            return null;
        }
        // The page transform maps the stored page-space values back into the user space that
        // setShape received, which is the reverse of the inverse transform used there.
        String subtype = getName("Subtype").getName();
        AffineTransform trans;
        if (getPage() != null) {
            trans = toAffineTransform(getPage().getTransform());
        } else {
            trans = new AffineTransform();
        }
        if (subtype.equals("Circle") || subtype.equals("Square")) {
            if (!containsKey("Rect")) {
                return null;
            }
            // Rect is read as x1 y1 x2 y2 and narrowed by the RD insets, so the enlarged border
            // rectangle does not widen the shape. Example: Rect [2 2 118 68] with RD [8 8 8 8]
            // gives [10 10 110 60].
            float[] nums = getArray("Rect").toFloats((float[])null);
            if (containsKey("RD")) {
                PDFArray rd = getArray("RD");
                nums[0] += rd.getNumber(0).floatValue();
                nums[1] += rd.getNumber(1).floatValue();
                nums[2] -= rd.getNumber(2).floatValue();
                nums[3] -= rd.getNumber(3).floatValue();
            }
            // The two corners are transformed as two points. normalizeRectangle runs afterwards
            // because a transform can swap which corner holds the smaller values.
            trans.transform(nums, 0, nums, 0, 2);
            nums = normalizeRectangle(nums);
            if (subtype.equals("Square")) {
                return new Rectangle2D.Float(nums[0], nums[1], nums[2] - nums[0], nums[3] - nums[1]);
            } else {
                return new Ellipse2D.Float(nums[0], nums[1], nums[2] - nums[0], nums[3] - nums[1]);
            }
        } else if (subtype.equals("Polygon") || subtype.equals("PolyLine")) {
            GeneralPath p = new GeneralPath();
            // Vertices is read as consecutive x y pairs; the first pair starts the path and each
            // later pair is joined to it by a straight line.
            float[] nums = getArray("Vertices").toFloats((float[]) null);
            trans.transform(nums, 0, nums, 0, nums.length / 2);
            for (int i = 0; i < nums.length; i+=2) {
                if (i == 0) {
                    p.moveTo(nums[i], nums[i + 1]);
                } else {
                    p.lineTo(nums[i], nums[i + 1]);
                }
            }
            // Only a Polygon is closed here. A PolyLine stays open, with any closing point kept as
            // an explicit last vertex.
            if (subtype.equals("Polygon")) {
                p.closePath();
            }
            return p;
        } else if (subtype.equals("Ink")) {
            GeneralPath p = new GeneralPath();
            PDFArray outer = getArray("InkList");
            // Each inner array becomes its own subpath starting with a moveTo, so disjoint strokes
            // stay disjoint.
            for (int j = 0; j < outer.size(); j++) {
                float[] nums = outer.getArray(j).toFloats((float[]) null);
                trans.transform(nums, 0, nums, 0, nums.length / 2);
                for (int i = 0; i < nums.length; i += 2) {
                    if (i == 0) {
                        p.moveTo(nums[i], nums[i + 1]);
                    } else {
                        p.lineTo(nums[i], nums[i + 1]);
                    }
                }
            }
            return p;
        } else if (subtype.equals("Line")) {
            // L is read as a start point and an end point and transformed as two points.
            float[] nums = getArray("L").toFloats((float[])null);
            trans.transform(nums, 0, nums, 0, 2);
            return new Line2D.Float(nums[0], nums[1], nums[2], nums[3]);
        }
        // Any other subtype, including "UnknownShape", gives null.
        return null;
    }

    /**
     * The index i selects the LE slot: 0 for the first ending and 1 for the last. A null ending is
     * treated as "None".
     */
    private synchronized void setLineEnding(String s, int i) {
        if (s == null) {
            s = "None";
        }
        // This check runs before the subtype test, so an annotation without a shape throws even
        // when the ending is null.
        String subtype = getName("Subtype").getName();
        if (subtype.equals("UnknownShape")) {
            throw new IllegalStateException("Shape not set");
        }
        if (subtype.equals("Line") || subtype.equals("PolyLine")) {
            // A missing LE array is created as None None, so either slot can be set on its own.
            PDFArray a = getArray("LE");
            if (a == null) {
                a = new PDFArray(2);
                a.add(new PDFName("None"));
                a.add(new PDFName("None"));
                put("LE", a);
            }
            String oldstyle = a.getName(i).getName();
            // The name is validated only for Line and PolyLine; other subtypes skip this whole
            // block without checking the argument.
            if (!isValidLineEnding(s)) {
                throw new IllegalArgumentException("Invalid ending \"" + s + "\"");
            }
            // An unchanged ending neither recomputes the rectangle nor fires an event.
            if (!oldstyle.equals(s)) {
                a.set(i, new PDFName(s));
                // Endings reach beyond the path, so the rectangle is rebuilt from the current
                // shape with the new ending in place.
                setRectangle(getBoundsWithEndings(getShape(), getStyle()));
                fireChange("lineEnding" + i , oldstyle, s);
            }
        }
    }

    /**
     * Returns "None" when there is no LE array at all. Indexes 0 and 1 match the slots used by
     * setLineEnding.
     */
    private synchronized String getLineEnding(int i) {
        String s;
        if (containsKey("LE")) {
            s = getArray("LE").getName(i).getName();
        } else {
            s = "None";
        }
        return s;
    }

    /**
     * Get the line ending that appears at the beginning of the line.
     */
    public String getFirstLineEnding() {
        return getLineEnding(0);
    }
    
    /**
     * Set the line ending that appears at the beginning of the line.
     *
     * @param s One of "<tt>Square</tt>","<tt>Circle</tt>"," <tt>Diamond</tt>","<tt>OpenArrow</tt>","<tt>ClosedArrow</tt>","<tt>None</tt>","<tt>Butt</tt>","<tt>ROpenArrow</tt>","<tt>RClosedArrow</tt>","<tt>Slash</tt>". 
     * @exception IllegalStateException this annotation has no shape set
     * @exception IllegalArgumentException the ending is not one of the valid values
     */
    public void setFirstLineEnding(String s) {
        setLineEnding(s, 0);
    }

    /**
     * Get the line ending that appears at the end of the line.
     */
    public String getLastLineEnding() {
        return getLineEnding(1);
    }
    
    /**
     * Set the line ending that appears at the end of the line.
     * @see #setFirstLineEnding
     */
    public void setLastLineEnding(String s) {
        setLineEnding(s, 1);
    }

    /**
     * Return a PDFStyle object representing the current appearance
     * of this annotation.
     * @see <a href="#stylehelp">Using PDFStyle objects to manage annotation properties</a>
     */
    public synchronized PDFStyle getStyle() {
        // A missing BS is treated as an empty dictionary, so every value read below falls back to
        // its default.
        PDFDictionary bs = getDictionary("BS");
        PDFDictionary be = getDictionary("BE");
        if (bs == null) {
            bs = new PDFDictionary();
        }
        PDFStyle style = new PDFStyle();

        // The line weight defaults to 1 when W is absent.
        PDFNumber w = bs.getNumber("W");
        if (w != null) {
            style.setLineWeighting(w.floatValue());
        } else {
            style.setLineWeighting(1f);
        }

        PDFName name = bs.getName("S");
        // Border style D maps to form style 6 with a dash array. Without a D array, a dash of 3 is
        // used, the same default that setStyle writes. Any other or missing style gives form style
        // 0.
        if (name != null && name.equals("D")) {
            style.setFormStyle(6);
            float[] d;
            if (bs.containsKey("D")) {
                PDFArray a = bs.getArray("D");
                d = a.toFloats(new float[a.size()]);
            } else {
                d = new float[] { 3f };
            }
            style.setLineDash(d, 0f);
        } else {
            style.setFormStyle(0);
        }
        // A BE with S equal to C overrides the form style: intensity 1 gives 8 and intensity 2
        // gives 9. Any other intensity keeps the value taken from BS.
        if (be != null && be.containsKey("S") && be.getName("S").equals("C")) {
            PDFNumber i = be.getNumber("I");
            if (i!=null) {
                if (i.intValue()==1) {
                    style.setFormStyle(8);
                } else if (i.intValue()==2) {
                    style.setFormStyle(9);
                }
            }
        }
        // The line color comes from the annotation color, and the fill color comes from IC, or is
        // none when IC is absent.
        style.setLineColor(getColor());
        style.setFillColor(null);
        if (containsKey("IC")) {
            style.setFillColor(getArray("IC").toColor());
        }
        return style;
    }

    /**
     * Set the style used to display the shape.
     * @exception IllegalStateException this annotation has no shape set, i.e.
     * its type is <tt>UnknownShape</tt>.
     */
    public synchronized void setStyle(PDFStyle style) {
        if (getName("Subtype").equals("UnknownShape")) {
            throw new IllegalStateException("Shape not set");
        }
        // bs and be are built fresh, so any value not set from the style is dropped rather than
        // merged with the old dictionaries.
        PDFDictionary bs = new PDFDictionary("Border");
        PDFDictionary be = new PDFDictionary();
        Shape shape = getShape(); // Calculate before the border changes
        float lineweight = style.getLineWeighting();
        // A weight of 1 is the default that getStyle reads back, so it is stored by leaving W out;
        // NaN is handled the same way.
        if (lineweight==1f || Float.isNaN(lineweight)) {
            bs.remove("W");
        } else {
            bs.put("W", PDFNumber.valueOf(lineweight));
        }
        int formStyle = style.getFormStyle();
        float[] ld = style.getLineDashPattern();
        // A dash pattern takes priority over every other form style: any non-null pattern, or form
        // style 6, writes border style D with that pattern or the default [3].
        if (formStyle==6 || ld != null) {
            if (ld == null) {
                ld = new float[] {3f};
            }
            bs.put("S", new PDFName("D"));
            bs.put("D", new PDFArray(ld));
        } else {
            bs.remove("D");
            // Form styles 8 and 9 are stored as a BE with S equal to C and intensity 1 or 2,
            // matching what getStyle reads back.
            if (formStyle==8) {
                bs.remove("S");
                be.put("S", new PDFName("C"));
                be.put("I", PDFNumber.valueOf(1));
            } else if (formStyle==9) {
                bs.remove("S");
                be.put("S", new PDFName("C"));
                be.put("I", PDFNumber.valueOf(2));
            } else {
                bs.put("S", new PDFName("S"));
            }
        }
        // Only java.awt.Color values are stored. Any other paint clears the line color, or removes
        // IC in the case of the fill.
        if (style.getLineColor() instanceof Color) {
            setColor((Color) style.getLineColor());
        } else {
            setColor(null);
        }
        if (style.getFillColor() instanceof Color) {
            put("IC", new PDFArray((Color) style.getFillColor()));
        } else {
            remove("IC");
        }
        // Empty dictionaries are removed rather than stored, so getStyle falls back to its
        // defaults.
        if (bs.isEmpty()) {
            remove("BS");
        } else {
            put("BS", bs);
        }
        if (be.isEmpty()) {
            remove("BE");
        } else {
            put("BE", be);
        }
        setShape(shape); // Do it again as the formstyle has changed now
        fireChange("style", null, style);
    }

    @Override
    AffineTransform getPageTransform(PDFPage page) {
        AffineTransform trans = super.getPageTransform(page);
        if (containsKey("Vertices")) {
            transformRectangle(getArray("Vertices"), trans);
        }
        if (containsKey("L")) {
            transformRectangle(getArray("L"), trans);
        }
        if (containsKey("InkList")) {
            PDFArray outer = getArray("InkList");
            for (int i=0;i<outer.size();i++) {
                transformRectangle(outer.getArray(i), trans);
            }
        }
        return trans;
    }
    
    // Builds the outline of the shape as a row of dots of size dashlen,
    // placed every dashlen along the flattened path.
    private Shape createDottedShape(Shape s, float width, float dashlen) {
        // A zero dash length returns the input shape unchanged.
        if (dashlen==0) {
            return s;
        }
        double[] coords = new double[6];
        double lastx = 0, lasty = 0;
        double startx = 0, starty=0;
        double surplus = 0;
        double dash = dashlen;
        // The result is the union of the filled input shape with every dot, built up as an Area;
        // the width argument is not read.
        Area a = new Area(s);
        GeneralPath p = new GeneralPath();
        PathIterator pi = new FlatteningPathIterator(s.getPathIterator(null), 2);
        while (!pi.isDone()) {
            int type = pi.currentSegment(coords);
            if (type == PathIterator.SEG_MOVETO) {
                lastx = startx = coords[0];
                lasty = starty = coords[1];
            }

            // A close is turned into a line back to the subpath start, so the dots continue around
            // the closing edge.
            if (type == PathIterator.SEG_CLOSE) {
                coords[0] = startx;
                coords[1] = starty;
                type = PathIterator.SEG_LINETO;
            }
            if (type == PathIterator.SEG_LINETO) {
                double x = coords[0], y = coords[1];
                double dx=x-lastx, dy=y-lasty;
                double length = Math.sqrt(dx*dx+dy*dy);
                // Segments shorter than 0.001 are skipped without moving lastx and lasty, so they
                // are measured as part of the next segment.
                if (length > 0.001) {
                    // surplus carries the distance already used past the end of the previous
                    // segment, which keeps the spacing even across corners. Example: a dash of 8
                    // on a segment of length 20 places dots at 0, 8 and 16; d ends at 24, so
                    // surplus is 4 and the next segment's first dot sits 4 units along it.
                    double d = surplus;
                    for (;d<length;d+=dash) {
                        if (d<0) {
                            throw new Error();
                        }
                        // Each dot is a circle of diameter dashlen, centred on the point that lies
                        // d units along the segment.
                        Ellipse2D.Double ellipse = new Ellipse2D.Double(lastx+d/length*dx-dashlen/2, lasty+d/length*dy-dashlen/2, dashlen, dashlen);
                        a.add(new Area(ellipse));
                    }
                    surplus = (d-length);
                    lastx = x;
                    lasty = y;
                }
            }
            pi.next();
        }
        p.append(a.getPathIterator(null), false);
        return p;
    }
    
    /**
     * Only shapes whose Java class maps to Square, Circle or Polygon receive dots: form style 8
     * uses dots of 8 units and form style 9 uses dots of 16. All other shapes and styles are
     * returned as given.
     */
    private Shape createOffsetShape(Shape s, PDFStyle style) {
        String subtype = subtypeOf(s);
        if (subtype.equals("Square") || subtype.equals("Circle") || subtype.equals("Polygon")) {
            // Cloud border styles are drawn as dotted shapes.
            int dots = 0;
            if (style.getFormStyle()==8) {
                dots = 1;
            } else if (style.getFormStyle()==9) {
                dots = 2;
            }
            if (dots!=0) {
                s = createDottedShape(s, style.getLineWeighting(), 8 * dots);
            }
        }
        return s;
    }

    /**
     * Computes the bounds used for Rect. It strokes the shape at the line weight with butt caps
     * and miter joins, after dotting it where createOffsetShape applies, unions in the stroked
     * endings, and adds 1 on every side. Example: a 0..100 by 0..50 rectangle with weight 2
     * strokes to -1..101 by -1..51, and the margin makes it -2..102 by -2..52.
     */
    private Rectangle2D getBoundsWithEndings(Shape s, PDFStyle style) {
        float lw = style.getLineWeighting();
        String ls = getFirstLineEnding();
        String le = getLastLineEnding();
        // For a "None" ending the points are null and createEndingShape matches no branch, so that
        // ending adds nothing to the bounds.
        float[] startpoints = getEndingPoints(ls, s, true);
        float[] endpoints = getEndingPoints(le, s, false);
        Shape start = createEndingShape(ls, lw, startpoints);
        Shape end = createEndingShape(le, lw, endpoints);
        BasicStroke stroke = new BasicStroke(lw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        float surround = 1;
        Rectangle2D rect = stroke.createStrokedShape(createOffsetShape(s, style)).getBounds2D();
        if (start != null) {
            rect = rect.createUnion(stroke.createStrokedShape(start).getBounds2D());
        }
        if (end!=null) {
            rect = rect.createUnion(stroke.createStrokedShape(end).getBounds2D());
        }
        if (surround != 0) {
            rect.setRect(rect.getMinX() - surround, rect.getMinY() - surround, rect.getWidth() + surround + surround, rect.getHeight() + surround + surround);
        }
        return rect;
    }
    
    /**
     * Stores rect as x1 y1 x2 y2. A rebuild is flagged only when there was no Rect or when the
     * width or height changes by more than 1, so a pure move, or a width change from 100 to 100.5,
     * does not set the flag here.
     */
    private void setRectangle(Rectangle2D rect) {
        float[] oldrect = null;
        if (containsKey("Rect")) {
            oldrect = getArray("Rect").toFloats((float[])null);
        }
        float[] newrect = new float[] { (float)rect.getMinX(), (float)rect.getMinY(), (float)rect.getMaxX(), (float)rect.getMaxY() };
        if ((oldrect==null || Math.abs( (oldrect[2]-oldrect[0]) - (newrect[2]-newrect[0])) > 1 || Math.abs( (oldrect[3]-oldrect[1]) - (newrect[3]-newrect[1])) > 1)) {
            setRebuildRequired(true);
        }
        put("Rect", new PDFArray(newrect));
        PDFPage page = getPage();
        if (page != null) {
            // Called for its effect on the stored point arrays; the returned transform is
            // discarded.
            getPageTransform(page);
        }
        // Listeners receive the old corners, or null when there was no Rect.
        fireChange("rectangle", oldrect, newrect);
    }
    
    @Override
    public synchronized void updateAppearanceStreams() {
        String subtype = getType();

        // Nothing is drawn without a page, without either a color (C) or a fill (IC), or for a
        // Line with no C; in those cases any existing AP is left as it is.
        if (getPage() == null) {
            return;
        }
        if (!containsKey("C") && !containsKey("IC")) {
            return;
        }
        if (subtype.equals("Line") && !containsKey("C")) {
            return;
        }
        // getShape returns null when the subtype is unknown or a Square or Circle has no Rect.
        Shape shape = getShape();
        if (shape == null) {
            return;
        }
        PDFStyle style = getStyle(); 
        float lw = style.getLineWeighting();
        
        // The shape from getShape is in user space. It is dotted if needed and then mapped back by
        // the inverse page transform, into the same space that setShape stores, so the ending
        // points below are taken in that space too.
        shape = toAffineTransform(getPage().getInverseTransform()).createTransformedShape(createOffsetShape(shape, style));
        String ls = getFirstLineEnding();
        String le = getLastLineEnding();
        float[] startpoints = getEndingPoints(ls, shape, true);
        float[] endpoints = getEndingPoints(le, shape, false);
        Shape start = createEndingShape(ls, lw, startpoints);
        Shape end = createEndingShape(le, lw, endpoints);
        PDFCanvas c = new PDFCanvas(0,0);

        // The dot size is chosen the same way as in createOffsetShape.
        int dots = 0;
        if (style.getFormStyle()==8) {
            dots = 1;
        } else if (style.getFormStyle()==9) {
            dots = 2;
        }
        
        // Dotted shapes, Squares and Circles are drawn from their bounds, inset by half the line
        // weight so the stroke stays inside. Example: a weight of 2 on bounds 0..100 draws from 1
        // to 99.
        if (dots!=0 || getType().equals("Square") || getType().equals("Circle")) {
            Rectangle2D rect = shape.getBounds2D();
            c.setStyle(style);
            float x1 = (float) rect.getMinX();
            float y1 = (float) rect.getMinY();
            float x2 = (float) rect.getMaxX();
            float y2 = (float) rect.getMaxY();
            x1 += lw / 2;
            y1 += lw / 2;
            x2 -= lw / 2;
            y2 -= lw / 2;
            if (subtype.equals("Square")) {
                c.drawRectangle(x1, y1, x2, y2);
            } else {
                c.drawEllipse(x1, y1, x2, y2);
            }
        } else {
            PDFStyle paintstyle = style;
            if (subtype.equals("PolyLine") || subtype.equals("Line") || subtype.equals("Ink")) {
                // Open lines are drawn without fill
                paintstyle = new PDFStyle(paintstyle);
                paintstyle.setFillColor(null);
            }
            // Ink strokes are replaced by spline curves drawn through their points.
            if (subtype.equals("Ink")) {
                shape = toSmoothPath(shape);
            }
            c.setStyle(paintstyle);
            c.drawShape(shape);
            // The dash is cleared after the main shape so the endings are drawn solid. style is a
            // fresh object returned by getStyle, so nothing stored changes.
            style.setLineDash(null, 0f);
            if (start != null) {
                PDFStyle startstyle = style;
                // Open endings are drawn with a copy that has no fill; see isFilledEnding.
                if (!isFilledEnding(ls)) {
                    startstyle = new PDFStyle(style);
                    startstyle.setFillColor(null);
                }
                c.setStyle(startstyle);
                c.drawShape(start);
            }
            if (end!=null) {
                PDFStyle endstyle = style;
                if (!isFilledEnding(le)) {
                    endstyle = new PDFStyle(style);
                    endstyle.setFillColor(null);
                }
                c.setStyle(endstyle);
                c.drawShape(end);
            }
        }
        c.flush();
        // The form's bounding box is the annotation's Rect, and the canvas becomes the normal
        // appearance N.
        c.getDict().put("BBox", getArray("Rect"));
        PDFDictionary ap = new PDFDictionary();
        ap.put("N", c);
        put("AP",ap);
        super.updateAppearanceStreams();
     }

    // Returns the first or last segment of the shape, with the point at
    // the line end stored at index 2 and 3.
    private static float[] getEndingPoints(String ending, Shape shape, boolean start) {
        // For the start, the first point goes to indexes 2 and 3 and the second point to indexes 0
        // and 1. For the end, the points are shifted through the whole path, so indexes 2 and 3
        // finish on the last point and indexes 0 and 1 on the one before it. Example: points
        // (0,0), (5,0), (10,5) give [5 0 0 0] for the start and [5 0 10 5] for the end. Only
        // coords[0] and coords[1] are read, which for a curve segment are its first control point.
        if (ending == null || ending.equals("None")) {
            return null;
        }
        float[] coords = new float[6];
        float[] line = new float[4];
        PathIterator pi = shape.getPathIterator(null);
        int i = start ? 2 : 0;
        int j = 2 - i;
        pi.currentSegment(coords);
        line[i+0] = coords[0];
        line[i+1] = coords[1];
        pi.next();
        pi.currentSegment(coords);
        line[j+0] = coords[0];
        line[j+1] = coords[1];
        pi.next();
        if (!start) {
            while (!pi.isDone()) {
                pi.currentSegment(coords);
                line[i+0] = line[j+0];
                line[i+1] = line[j+1];
                line[j+0] = coords[0];
                line[j+1] = coords[1];
                pi.next();
            }
        }
        return line;
    }

    /**
     * p[2],p[3] is the tip where the ending sits, and p[0],p[1] is the neighbouring point that
     * gives the direction. Returns null for a null, "None" or unrecognised name.
     */
    static Shape createEndingShape(String ending, float linewidth, float[] p) {
        if (ending == null) {
            return null;
        }
        if (ending.equals("Square")) {
            double angle = getAngle(p);
            // getAngle only spans -90 to 90 degrees, so the length is negated when the line runs
            // right to left, which turns the figure by 180 degrees. The square's corners lie at
            // 45, 135, 225 and 315 degrees from the line, at a distance of max(2.5, 2.5 × weight)
            // from the tip.
            double len = Math.max(2.5, (2.5 * linewidth)) * (p[2] - p[0] >= 0 ? 1 : -1);
            
            double agl1 = angle + Math.toRadians(45), borx = (float)(Math.cos(agl1) * len), bory=(float)(Math.sin(agl1) * len);
            double agl2 = angle + Math.toRadians(135), bolx = (float)(Math.cos(agl2) * len), boly=(float)(Math.sin(agl2) * len);
            double agl3 = angle + Math.toRadians(225), bulx = (float)(Math.cos(agl3) * len), buly=(float)(Math.sin(agl3) * len);
            double agl4 = angle + Math.toRadians(315), burx = (float)(Math.cos(agl4) * len), bury=(float)(Math.sin(agl4) * len);
            GeneralPath path = new GeneralPath();
            path.moveTo(p[2]-borx, p[3]-bory);
            path.lineTo(p[2]-bolx, p[3]-boly);
            path.lineTo(p[2]-bulx, p[3]-buly);
            path.lineTo(p[2]-burx, p[3]-bury);
            path.closePath();
            return path;
        } else if (ending.equals("Circle")) {
            // The circle is centred on the tip, with a radius of max(1, 2.5 × weight).
            float len = Math.max(1,2.5f * linewidth) ;
            return new Ellipse2D.Float(p[2] - len, p[3] - len, len * 2, len * 2);
        } else if (ending.equals("Diamond")) {
            double angle = getAngle(p);
            // The diamond's corners lie along and across the line, at 180, -90, 0 and +90 degrees
            // from it, at a distance of max(2.5, 2.5 × weight) from the tip, with the same sign
            // rule as the square.
            double len = Math.max(2.5, (2.5 * linewidth)) * (p[2] - p[0] >= 0 ? 1 : -1);
            
            double agl1 = angle - Math.toRadians(180), burx = (float)(Math.cos(agl1) * len), bury=(float)(Math.sin(agl1) * len);
            double agl2 = angle - Math.toRadians(90), boux = (float)(Math.cos(agl2) * len), bouy=(float)(Math.sin(agl2) * len);
            double agl3 = angle, bulx = (float)(Math.cos(agl3) * len), buly=(float)(Math.sin(agl3) * len);
            double agl4 = angle + Math.toRadians(90), bolx = (float)(Math.cos(agl4) * len), boly=(float)(Math.sin(agl4) * len);
            GeneralPath path = new GeneralPath();
            path.moveTo(p[2]-burx, p[3]-bury);
            path.lineTo(p[2]-boux, p[3]-bouy);
            path.lineTo(p[2]-bulx, p[3]-buly);
            path.lineTo(p[2]-bolx, p[3]-boly);
            path.closePath();
            return path;
        } else if (ending.equals("OpenArrow")) {
            // The open arrow has two arms of length 10 × weight, at 30 degrees either side of the
            // line, pointing back from the tip. Example: weight 1 and a line from (0,0) to (10,0)
            // give angle 0, and the arms end at about (1.34, 5) and (1.34, -5).
            double angle = getAngle(p);
            double angle1 = angle - Math.toRadians(30);
            double l = 10.0 * linewidth * (p[2] - p[0] >= 0 ? 1 : -1);
            float ix = (float)(Math.cos(angle1) * l), iy = (float)(Math.sin(angle1) * l);
            double angle2 = angle + Math.toRadians(30);
            float ux = (float)(Math.cos(angle2) * l), uy = (float)(Math.sin(angle2) * l);
            GeneralPath poly = new GeneralPath();
            poly.moveTo(p[2] - ix, p[3] - iy);
            poly.lineTo(p[2], p[3]);
            poly.lineTo(p[2] - ux, p[3] - uy);
            return poly;
        } else if (ending.equals("ClosedArrow")) {
            // Same arms as OpenArrow, closed into a triangle.
            double angle = getAngle(p);
            double angle1 = angle - Math.toRadians(30);
            double l = 10.0 * linewidth * (p[2] - p[0] >= 0 ? 1 : -1);
            float ix = (float)(Math.cos(angle1) * l), iy = (float)(Math.sin(angle1) * l);
            double angle2 = angle + Math.toRadians(30);
            float ux = (float)(Math.cos(angle2) * l), uy = (float)(Math.sin(angle2) * l);
            GeneralPath poly = new GeneralPath();
            poly.moveTo(p[2] - ix, p[3] - iy);
            poly.lineTo(p[2], p[3]);
            poly.lineTo(p[2] - ux, p[3] - uy);
            poly.closePath();
            return poly;
        } else if (ending.equals("Butt")) {
            // The butt is a segment of half length 2.5 × weight, perpendicular to the line and
            // centred on the tip.
            double angle = getAngle(p);
            double angle1 = angle - Math.toRadians(90);
            double l = 2.5 * linewidth * (p[2] - p[0] >= 0 ? 1 : -1);
            float ix = (float)(Math.cos(angle1) * l), iy = (float)(Math.sin(angle1) * l);
            GeneralPath poly = new GeneralPath();
            poly.moveTo(p[2] - ix, p[3] - iy);
            poly.lineTo(p[2] + ix, p[3] + iy);
            return poly;
        } else if (ending.equals("ROpenArrow")) {
            // The R arrows reverse the sign of l, so the arms point forward past the tip instead
            // of back along the line.
            double angle = getAngle(p);
            double angle1 = angle - Math.toRadians(30);
            double l = 10.0 * linewidth * (p[2] - p[0] >= 0 ? -1 : 1);
            float ix = (float)(Math.cos(angle1) * l), iy = (float)(Math.sin(angle1) * l);
            double angle2 = angle + Math.toRadians(30);
            float ux = (float)(Math.cos(angle2) * l), uy = (float)(Math.sin(angle2) * l);
            GeneralPath poly = new GeneralPath();
            poly.moveTo(p[2] - ix, p[3] - iy);
            poly.lineTo(p[2], p[3]);
            poly.lineTo(p[2] - ux, p[3] - uy);
            return poly;
        } else if (ending.equals("RClosedArrow")) {
            // Same arms as ROpenArrow, closed into a triangle.
            double angle = getAngle(p);
            double angle1 = angle - Math.toRadians(30);
            double l = 10.0 * linewidth * (p[2] - p[0] >= 0 ? -1 : 1);
            float ix = (float)(Math.cos(angle1) * l), iy = (float)(Math.sin(angle1) * l);
            double angle2 = angle + Math.toRadians(30);
            float ux = (float)(Math.cos(angle2) * l), uy = (float)(Math.sin(angle2) * l);
            GeneralPath poly = new GeneralPath();
            poly.moveTo(p[2] - ix, p[3] - iy);
            poly.lineTo(p[2], p[3]);
            poly.lineTo(p[2] - ux, p[3] - uy);
            poly.closePath();
            return poly;
        } else if (ending.equals("Slash")) {
            // The slash is a segment through the tip at 120 degrees off the line, with a half
            // length of 2.5 × weight.
            double angle = getAngle(p);
            double angle1 = angle - Math.toRadians(120);
            double l = 2.5 * linewidth * (p[2] - p[0] >= 0 ? 1 : -1);
            float ix = (float)(Math.cos(angle1) * l), iy = (float)(Math.sin(angle1) * l);
            GeneralPath poly = new GeneralPath();
            poly.moveTo(p[2] - ix, p[3] - iy);
            poly.lineTo(p[2] + ix, p[3] + iy);
            return poly;
        }
        return null;
    }

    /**
     * Returns the angle of the line's slope using atan, in the range -π/2 to π/2, so the direction
     * of travel is lost and callers apply the sign of dx themselves. A vertical line divides by a
     * float zero, and the infinite slope gives ±π/2.
     */
    private static double getAngle(float[] p) {
        float dx = p[2] - p[0];
        float dy = p[3] - p[1];
        return Math.atan(dy / dx);
    }
    
    /**
     * Splits the flattened path into subpaths at each move, turns each point list into a spline
     * with createSmoothCurve, and appends the splines without joining them.
     */
    private static GeneralPath toSmoothPath(Shape shape) {
        GeneralPath input = shape instanceof GeneralPath ? (GeneralPath)shape : new GeneralPath(shape);
        GeneralPath path = new GeneralPath();
        float[] coords = new float[6];
        ArrayList points = new ArrayList();
        PathIterator pi = new FlatteningPathIterator(input.getPathIterator(null), 1); // remove curves
        while (!pi.isDone()) {
            int type = pi.currentSegment(coords);
            // A close repeats the subpath's first point so the spline returns to its start.
            if (type==PathIterator.SEG_CLOSE && points.size() > 1) {
                points.add(points.get(0));
            } else {
                if (type==PathIterator.SEG_MOVETO) {
                    // At the first move the list is still empty, so createSmoothCurve returns null
                    // and nothing is appended.
                    if (points != null) {
                        Shape line = createSmoothCurve((Point2D.Float[])points.toArray(new Point2D.Float[points.size()]));
                        if (line != null) {
                            path.append(line, false);
                        }
                    }
                    points = new ArrayList();
                    points.add(new Point2D.Float(coords[0], coords[1]));
                } else if (type==PathIterator.SEG_LINETO) {
                    points.add(new Point2D.Float(coords[0], coords[1]));
                } else {
                    // After flattening, only move, line and close segments can occur, so any other
                    // type is treated as an error.
                    throw new IllegalStateException("Curve?"+type);
                }
            }
            pi.next();
        }
        // The last subpath has no move after it, so it is flushed here.
        if (points != null) {
            Shape line = createSmoothCurve((Point2D.Float[])points.toArray(new Point2D.Float[points.size()]));
            if (line != null) {
                path.append(line, false);
            }
        }
        return path;
    }

    // Fits a natural cubic spline through the knots and returns it
    // flattened into straight line segments.
    private static Shape createSmoothCurve(Point2D.Float knots[]) {
        // One knot yields nothing, and two knots yield a straight line.
        if (knots.length < 2) {
            return null;
        }
        if (knots.length == 2) {
            return new Line2D.Float(knots[0], knots[1]);
        }
        // Solves the tridiagonal system for the first derivative of a natural cubic spline at each
        // knot, separately for x and y, by forward elimination and back substitution. gamma holds
        // the reciprocal pivots: 0.5 for the first row, 1/(4−γ) for inner rows and 1/(2−γ) for the
        // last. Example: gamma runs 0.5, then 1/3.5 ≈ 0.286, then 1/(4−0.286) ≈ 0.269.
        int n = knots.length-1;
        double[] gamma = new double[n+1];
        double[] deltaX = new double[n+1];
        double[] deltaY = new double[n+1];
        double[] derivX = new double[n+1];
        double[] derivY = new double[n+1];

        // Decomposition and forward substitution.
        gamma[0] = 0.5;
        for (int i = 1; i < n; i++) {
            gamma[i] = 1.0 / (4.0 - gamma[i-1]);
        }
        gamma[n] = 1.0 / (2.0 - gamma[n-1]);
        deltaX[0] = 3.0 * (knots[1].getX() - knots[0].getX()) * gamma[0];
        deltaY[0] = 3.0 * (knots[1].getY() - knots[0].getY()) * gamma[0];
        for (int i = 1; i <= n; i++) {
            // For the last knot, next stays at n, so its right-hand side uses only knots n and
            // n−1, which is the natural end condition.
            int next = i == n ? i : i + 1;
            deltaX[i] = (3.0 * (knots[next].getX() - knots[i-1].getX()) - deltaX[i-1]) * gamma[i];
            deltaY[i] = (3.0 * (knots[next].getY() - knots[i-1].getY()) - deltaY[i-1]) * gamma[i];
        }

        // Back substitution gives the derivative at each knot.
        derivX[n] = deltaX[n];
        derivY[n] = deltaY[n];
        for (int i = n-1; i >= 0; i--) {
            derivX[i] = deltaX[i] - gamma[i] * derivX[i+1];
            derivY[i] = deltaY[i] - gamma[i] * derivY[i+1];
        }

        GeneralPath p = new GeneralPath();
        p.moveTo((float)knots[0].getX(), (float)knots[0].getY());
        // Each segment is a Hermite cubic a0 + a1·u + a2·u² + a3·u³, built from its two knots and
        // their derivatives and evaluated by Horner's rule.
        for (int i=0; i<n; i++) {
            double x0 = knots[i].getX();
            double x1 = derivX[i];
            double x2 = 3.0 * (knots[i+1].getX() - knots[i].getX()) - 2.0 * derivX[i] - derivX[i+1];
            double x3 = 2.0 * (knots[i].getX() - knots[i+1].getX()) + derivX[i] + derivX[i+1];
            double y0 = knots[i].getY();
            double y1 = derivY[i];
            double y2 = 3.0 * (knots[i+1].getY() - knots[i].getY()) - 2.0 * derivY[i] - derivY[i+1];
            double y3 = 2.0 * (knots[i].getY() - knots[i+1].getY()) + derivY[i] + derivY[i+1];
            // print the curve points that were calculated in 0.1 - graining
            for (double u = 0.0; u <= 1.0; u+= 0.1) {
                // u steps by 0.1 from 0, giving about eleven points per segment; the first point
                // of each segment repeats the end of the one before.
                p.lineTo((float)(((x3 * u + x2) * u + x1) * u + x0), (float)(((y3 * u + y2) * u + y1) * u + y0));
            }
        }
        return p;
    }
}
