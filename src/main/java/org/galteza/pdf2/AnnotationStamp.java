package org.galteza.pdf2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.MissingResourceException;

/**
 * A stamp, as shown by the Acrobat "Stamp" feature.
 * Similar to a watermark, this is a well-known icon drawn in the background
 * which is supposed to indicate its purpose at a glance.
 * This is an extension of {@link PDFAnnotation}
 */
public final class AnnotationStamp extends PDFAnnotation {

    // Cache of stamp canvases, keyed on name and scale
    private static final HashMap stampCache = new HashMap(); 
  
    AnnotationStamp(PDFDictionary dict) {
        super(dict);
    }
    
    /**
     * Create a new annotation with the given stamp
     * @param name the name of the stamp, or the loadable name of the pattern file you wish to use in this stamp
     * @param scale the scaling to apply to the stamp
     */
    public AnnotationStamp(String name, float scale) {
        super("Stamp");
        PDFCanvas canvas = null;
        // The cache key is the name plus the scale, for example "Draft 1.0". Weak references let
        // unused canvases be collected.
        WeakReference ref;
        synchronized (stampCache) {
            ref = (WeakReference)stampCache.get(name + " " + scale);
        }
        if (ref != null) {
            canvas = (PDFCanvas)ref.get();
        }
        if (canvas == null) {
            try {
                canvas = new PDFCanvas(name, scale);
            } catch (MissingResourceException e) {
                // If the name does not load as given, it is retried inside the bundled stamp
                // canvases package.
                try {
                    canvas = new PDFCanvas("org.galteza.pdf2.resources.canvases." + name, scale);
                } catch (MissingResourceException e2) {
                    throw new IllegalArgumentException("Unknown stamp \""+name+"\": make sure the \"bfopdf-stamp.jar\" file is in the classpath");
                }
            }
            // The canvas is locked before being cached because one canvas may be shared by many
            // stamps.
            canvas.setImmutable();
            WeakReference ref2 = null;
            synchronized (stampCache) {
                ref2 = (WeakReference)stampCache.get(name + " " + scale);
                // If another thread cached a live canvas first, that entry is kept. This stamp
                // still uses its own canvas.
                if (ref2 == null || ref2.get() == null) {
                    stampCache.put(name + " " + scale, new WeakReference(canvas));
                } 
            }
        }
        if (canvas.getProperties().containsKey("name")) {
            put("Name", new PDFName((String)canvas.getProperties().get("name")));
        } else {
            // Without a "name" property, the text after the last dot is used. A name with no dot
            // is used whole.
            put("Name", new PDFName(name.substring(name.lastIndexOf(".")+1)));
        }
        getOrCreateDictionary("AP").put("N", canvas);
        setRebuildRequired(true);
    }
    
    /**
     * Create a new annotaion which uses a custom drawing as a stamp.
     * @param name the name of this custom stamp
     * @param canvas the drawing for the stamp
     */
    public AnnotationStamp(String name, PDFCanvas canvas) {
        super("Stamp");
        put("Name", new PDFName(name));
        getOrCreateDictionary("AP").put("N", canvas);
        setRebuildRequired(true);
    }

    /**
     * Get the name of the stamp in this annotation. 
     * Default is "Draft"
     */
    public String getType() {
        return containsKey("Name") ? getName("Name").getName() : "Draft";
    }

    /**
     * Get the height of the stamp's appearance.
     */
    public float getRecommendedHeight() {
        return ((PDFCanvas)getDictionary("AP").get("N")).getHeight();
    }
    
    /**
     * Get the width of the stamp's appearance.
     */
    public float getRecommendedWidth() {
        return ((PDFCanvas)getDictionary("AP").get("N")).getWidth();
    }
}
