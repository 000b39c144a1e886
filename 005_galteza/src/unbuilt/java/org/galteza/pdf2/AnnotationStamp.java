package org.galteza.pdf2;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.MissingResourceException;

/**
 * <p>An Annotation of type "Stamp", which is an image or text drawn
 * into the document. This is typically a border and the name of the
 * stamp, but could be anything - a company logo, a picture of Sean
 * Connery, or a year-by-year record of who last accessed the document.</p>
 *
 * <p>Predefined stamps such as "stamp.stencil.Draft" or "stamp.signhere.SignHere"
 * are loaded as resources, which requires the <code>bfopdf-stamp.jar</code>
 * file to be in the classpath.</p>
 */
public final class AnnotationStamp extends PDFAnnotation {

    private static final HashMap stampCache = new HashMap();
    private String[] stampNames = new String[]{ "stamp.stencil.Approved","Approved", "stamp.stencil.AsIs","AsIs", "stamp.stencil.Confidential","Confidential", "stamp.stencil.Departmental","Departmental", "stamp.stencil.Draft","Draft", "stamp.stencil.Experimental","Experimental", "stamp.stencil.Expired","Expired", "stamp.stencil.Final","Final", "stamp.stencil.ForComment","ForComment", "stamp.stencil.ForPublicRelease","ForPublicRelease", "stamp.stencil.NotApproved","NotApproved", "stamp.stencil.NotForPublicRelease","NotForPublicRelease", "stamp.stencil.Sold","Sold", "stamp.stencil.TopSecret","TopSecret", "stamp.standard.Approved","SBApproved", "stamp.standard.Completed","SBCompleted", "stamp.standard.Confidential","SBConfidential", "stamp.standard.Draft","SBDraft", "stamp.standard.Final","SBFinal", "stamp.standard.ForComment","SBForComment", "stamp.standard.ForPublicRelease","SBForPublicRelease", "stamp.standard.InformationOnly","SBInformationOnly", "stamp.standard.NotApproved","SBNotApproved", "stamp.standard.NotForPublicRelease","SBForPublicRelease", "stamp.standard.PreliminaryResults","SBPreliminaryResults", "stamp.standard.PreliminaryResults","SBPreliminaryResults", "stamp.standard.Void","SBVoid", "stamp.signhere.Accepted","SHAccepted", "stamp.signhere.Rejected","SBRejected", "stamp.signhere.InitialHere","SHInitialHere", "stamp.signhere.SignHere","SHSignHere", "stamp.signhere.Witness","SHWitness",  };

    AnnotationStamp(PDFDictionary base) {
        super(base);
    }

    /**
     * Create an empty stamp. You must set the type of stamp before
     * it can be added to a document - use either 
     * {@link #setCanvas}, or the {@link #AnnotationStamp(java.lang.String,float) main constructor} that
     * takes an image name.
     */
    public AnnotationStamp() {
        super("Stamp");
    }

    /**
     * Create a new Stamp Annotation based on one of the predefined stamps.
     * To use a custom Canvas instead, create a stamp 
     * using {@link #AnnotationStamp()}, and then use setCanvas to enter
     * the data.
     *
     * @param stamptype the type of stamp, eg "Draft" or "SignHere"
     * (case-sensitive)
     * @param opacity the opacity of the stamp.
     * @see #setOpacity(float)
     */
    public AnnotationStamp(String stamptype, float opacity) {
        this();
        setType(stamptype, opacity);
    }

    /**
     * <p>Create a new Stamp Annotation based on a user-defined canvas.</p>
     *
     * @param type the name of the new stamp
     * @param canvas the canvas to render in this annotation
     */
    public AnnotationStamp(String type, PDFCanvas canvas) {
        this();
        setCanvas(type, canvas);
    }

    /**
     * <p>Switch to a different stamp. See the documentation for the
     * {@link #AnnotationStamp(java.lang.String,float)} constructor for how the stamps work.</p>
     *
     * @param stamptype the type of stamp, eg "Draft" or "SignHere" (case-sensitive)
     * @param opacity the opacity of the stamp.
     * @see #setOpacity(float)
     */
    public void setType(String stamptype, float opacity) {
        applyStamp(stamptype, opacity, getRotate(), (PDFName)getAttribute("BlendMode"));
    }

    private synchronized void applyStamp(String stamptype, float opacity, int rotate, PDFName blendmode) {
        if (opacity > 2 && opacity <= 100) opacity /= 100;
        PDFStream custom = null;
        if (!stamptype.equals(getType()) || (custom=getCustomAppearance())==null) {
            PDFStream stamp = loadStamp(stamptype);
            PDFName seleName = (PDFName)stamp.getDict().get("stamp.name");
            if (seleName != null) {
                put("Name", seleName);
            } else {
                put("Name", new PDFName("#"+stamptype.substring(stamptype.lastIndexOf(".") + 1)));
            }
            custom = stamp;
        }
        if (opacity == 1) {
            remove("CA");
        } else {
            put("CA", PDFNumber.valueOf(Math.max(0, Math.min(1,opacity))));
        }
        rotate = rotate % 180;
        if (rotate == 0) {
            put("Rotate", PDFNumber.valueOf(rotate));
        } else {
            if (getName("Name").getName().startsWith("#")) throw new IllegalStateException("Can't rotate custom canvases");
            put("Rotate", PDFNumber.valueOf(rotate));
        }
        getOrCreateDictionary("AP").put("N", buildAppearance(custom, opacity, rotate, (PDFName)getAttribute("BlendMode")));
    }

    protected synchronized void rebuild() {
        // Don't bother
        setRebuildRequired(false);
    }

    /**
     * <p>Set a custom canvas as the appearance of this stamp, after which the
     * type of stamp will be set to "#<em>name</em>".</p>
     *
     * @param name the name of the stamp
     * @param canvas the canvas to render in this annotation
     */
    public void setCanvas(String name, PDFCanvas canvas) {
        put("Name", new PDFName("#"+name));
        setAttribute("Canvas", canvas);
        getOrCreateDictionary("AP").put("N", buildAppearance(canvas, getOpacity(), 0, (PDFName)getAttribute("BlendMode")));
    }

    private PDFCanvas buildAppearance(PDFStream custom, float opacity, int rotate, PDFName blendmode) {
        PDFArray bbox = custom.getDict().getArray("BBox");
        float pagewidth = bbox.getNumber(2).floatValue() - bbox.getNumber(0).floatValue();
        float pageheight = bbox.getNumber(3).floatValue() - bbox.getNumber(1).floatValue();
        PDFCanvas canvas = new PDFCanvas(pagewidth, pageheight);
        PDFDictionary merged = canvas.getDict();
        merged.put("BBox", new PDFArray(bbox.getNumber(0).floatValue(), bbox.getNumber(1).floatValue(), bbox.getNumber(2).floatValue(), bbox.getNumber(3).floatValue()));
        merged.put("Name", new PDFName("FRM"));
        if (rotate != 0) {
            float[] newbbox = merged.getArray("BBox").toFloats((float[])null);
            AffineTransform at = AffineTransform.getRotateInstance(rotate * Math.PI / 180, (newbbox[0]+newbbox[2])/2, (newbbox[1]+newbbox[3])/2);
            double[] m = new double[6];
            at.getMatrix(m);
            merged.put("Matrix", new PDFArray((float)m[0], (float)m[1], (float)m[2], (float)m[3], (float)m[4], (float)m[5]));
            float[] r = hasValue("Rect") ? getArray("Rect").toFloats((float[])null) : null;
            if (r != null) {
                Rectangle2D.Float d = new Rectangle2D.Float(r[0], r[1], r[2]-r[0], r[3]-r[1]);
                at = AffineTransform.getRotateInstance(rotate * Math.PI / 180, (r[0]+r[2])/2, (r[1]+r[3])/2);
                Rectangle2D bounds = at.createTransformedShape(d).getBounds2D();
                r[0] = (float)bounds.getMinX();
                r[1] = (float)bounds.getMinY();
                r[2] = (float)bounds.getMaxX();
                r[3] = (float)bounds.getMaxY();
                put("Rect", new PDFArray(r));
            }
        }

        merged.getDictionary("Resources").getOrCreateArray("ProcSet", 1).add(new PDFName("PDF"));
        merged.getOrCreateDictionary("Resources").getOrCreateDictionary("XObject").put("F", custom);
        if (opacity == 1 && blendmode == null) {
            canvas.appendRaw("/F Do");
        } else {
            PDFDictionary gs = new PDFDictionary("ExtGState");
            gs.put("AIS", PDFBoolean.TRUE);
            gs.put("CA", PDFNumber.valueOf(opacity));
            gs.put("ca", PDFNumber.valueOf(opacity));
            if (blendmode != null) {
                gs.put("BM", blendmode);
            }
            merged.getDictionary("Resources").getOrCreateDictionary("ExtGState").put("R0", gs);
            canvas.appendRaw("/R0 gs /F Do");
        }
        canvas.flush();
        return canvas;
    }

    /**
     * <p>Get the rotation.</p>
     */
    public int getRotate() {
        PDFNumber r = getNumber("Rotate");
        return r == null ? 0 : (r.intValue() + 360) % 360;
    }

    /**
     * <p>Set the rotation in degrees. Only the rotation modulo 180 is used,
     * and a stamp using a custom canvas cannot be rotated.</p>
     */
    public void setRotate(int r) {
        applyStamp(getType(), getOpacity(), r, (PDFName)getAttribute("BlendMode"));
    }

    private PDFStream getCustomAppearance() {
        if (hasValue("Name") && getName("Name").getName().startsWith("#")) {
            if (getAttribute("Canvas") == null) {
                PDFStream appearance = getDictionary("AP").getStream("N");
                PDFCanvas original = null;

                // The custom stream is the "F" XObject in the appearance's resources
                if (appearance.getDict().containsKey("Resources") && appearance.getDict().getDictionary("Resources").containsKey("XObject")) {
                    try {
                        setAttribute("Canvas", appearance.getDict().getDictionary("Resources").getDictionary("XObject").getStream("F"));
                    } catch (Exception e) {
                    }
                }
            }
            return (PDFStream)getAttribute("Canvas");
        }
        return null;
    }

    /**
     * <p>Get the type of stamp - eg "Draft" or "SignHere" - that this
     * Stamp Annotation represents. For a custom canvas this is the name
     * it was given, and if no name is set "Draft" is returned.</p>
     */
    public String getType() {
        if (hasValue("Name")) {
            String seleName = getName("Name").getName();
            if (seleName.startsWith("#")) {
                return seleName.substring(1);
            }
            for (int i=0;i<stampNames.length;i+=2) {
                if (stampNames[i+1].equals(seleName)) {
                    return stampNames[i];
                }
            }
            return seleName;
        }
        return "Draft";
    }

    /**
     * <p>Get the recommended width of the annotation, taken from its
     * appearance. If the annotation has no appearance, returns 1.</p>
     */
    public float getRecommendedWidth() {
        PDFCanvas c = getAppearanceCanvas();
        return (c == null) ? 1 : c.getWidth();
    }

    /**
     * <p>Get the recommended height of the annotation, taken from its
     * appearance. If the annotation has no appearance, returns 1.</p>
     */
    public float getRecommendedHeight() {
        PDFCanvas c = getAppearanceCanvas();
        return (c == null) ? 1 : c.getHeight();
    }

    /**
     * Set the blending mode of the annotation
     * @param blendmode the blend mode, eg "Normal"
     */
    public void setBlendMode(String blendmode) {
        if (blendmode == null || blendmode.equals("Normal")) {
            setAttribute("BlendMode", (PDFObject)null);
        } else {
            setAttribute("BlendMode", new PDFName(blendmode));
        }
        applyStamp(getType(), getOpacity(), getRotate(), (PDFName)getAttribute("BlendMode"));
    }

    private PDFCanvas getAppearanceCanvas() {
        return h_AP();
    }

    private PDFCanvas h_AP() {
        return hasValue("AP") ? (PDFCanvas)getDictionary("AP").getResolved("N") : null;
    }

    private static synchronized PDFCanvas loadStamp(String name) {
        PDFCanvas result = null;
        WeakReference ref = (WeakReference)stampCache.get(name);
        if (ref != null) {
            result = (PDFCanvas)ref.get();
        }
        if (result == null) {
            try {
                result = new PDFCanvas(name, 1);
            } catch (MissingResourceException e) {
                try {
                    result = new PDFCanvas("org.galteza.pdf2.resources.canvases."+name, 1);
                } catch (MissingResourceException e2) {
                    throw new IllegalArgumentException("Unknown stamp \""+name+"\": make sure the \"bfopdf-stamp.jar\" file is in the classpath");
                }
            }
            result.seal();
            stampCache.put(name, new WeakReference(result));
        }
        return result;
    }

    /**
     * Remove a multiple of 90 degrees of rotation due to the supplied values
     * in the bounding box
     */
    AffineTransform getPageTransform(PDFPage page) {
        AffineTransform at = super.getPageTransform(page);
        if (hasValue("AP") && getDictionary("AP").containsKey("N") && getDictionary("AP").getStream("N").getDict().containsKey("BBox")) {
            PDFStream appearance = getDictionary("AP").getStream("N");
            PDFArray bbox = appearance.getDict().getArray("BBox");
            float maxx = bbox.getNumber(2).floatValue();
            float maxy = bbox.getNumber(3).floatValue();

            if (at.getShearY() == 1) {
                // use transform ( 0 1 -1 0 <maxy> 0)
                appearance.getDict().put("Matrix", new PDFArray(0f, 1f, -1f, 0f, maxy, 0f));
            } else if (at.getShearY() == -1) {
                // use transform ( 0 -1 1 0 0 <maxx> )
                appearance.getDict().put("Matrix", new PDFArray(0f, -1f, 1f, 0f, 0f, maxx));
            } else if (at.getScaleX() == -1) {
                // 180 degrees - use transform ( -1 0 0 -1 <maxx> <maxy>)
                appearance.getDict().put("Matrix", new PDFArray(-1f, 0f, 0f, -1f, maxx, maxy));
            } else {
                appearance.getDict().remove("Matrix");
            }
        }
        return at;
    }
}
