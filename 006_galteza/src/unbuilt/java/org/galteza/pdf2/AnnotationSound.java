package org.galteza.pdf2;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A class representing an annotation which shows a PDFSound
 */
public final class AnnotationSound extends PDFAnnotation {

    AnnotationSound(PdfDictionary dict) {
        super(dict);
    }

    /**
     * Create a new <code>AnnotationSound</code>.
     */
    public AnnotationSound() {
        super("Sound");
        // Sound annotations are created non-printing.
        setPrintable(false);
    }
    
    /**
     * Set the way the icon for this Annotation will appear. Normally you would use "Speaker"
     */
    public synchronized void setType(String type, Color color) {
        // The icon comes from the same resource folder as file attachment icons. An unknown type
        // throws before anything is changed.
        InputStream in = getClass().getResourceAsStream("resources/patterns/notes/"+type+".properties");
        if (in==null)
            throw new IllegalArgumentException("'"+type+"' not a recognized type");
        Properties p = new Properties();
        try {
            p.load(in);
        } catch (IOException e) {
            throw PdfObject.wrapException(e);
        } finally {
            try {
                in.close();
            } catch (Exception e) { }
        }
        // A resource without width or height makes Float.parseFloat throw NullPointerException.
        PDFCanvas canvas = new PDFCanvas(Float.parseFloat(p.getProperty("width")), Float.parseFloat(p.getProperty("height")));
        PDFStyle style = new PDFStyle();
        style.setFillColor(color);
        canvas.setStyle(style);
        canvas.beginText();
        canvas.runAction(p.getProperty("action"));
        getSubDictionary("AP").put("N", canvas);
        canvas.flush();
        // "Speaker" is never written as Name. Any existing Name is removed and reported as the
        // old value.
        PdfObject nobj = type.equals("Speaker") ? getDirect("Name") : put("Name", new PDFName(type));
        if (type.equals("Speaker"))
            remove("Name");
        changes.firePropertyChange("type", nobj instanceof PDFName ? ((PDFName)nobj).getValue(): null, type);
        PdfObject cobj = put("C", new PDFArray(color));
        changes.firePropertyChange("color", cobj instanceof PDFArray ? ((PDFArray)cobj).toColor() : null, color);
    }
    
    /**
     * Set the attached resource of this annotation to the specified {@link PDFSound}.
     */
    public synchronized void setSound(PDFSound sound) {
        PdfObject obj = put("Sound", sound);
        // Setting a sound always resets the icon to a blue Speaker.
        setType("Speaker", Color.blue);
        changes.firePropertyChange("sound", obj instanceof PDFSound ? (PDFSound)obj : null, sound);
    }
    
    /**
     * Returns the {@link PDFSound} attached to this annotation.
     */
    public synchronized PDFSound getSound() {
        return (PDFSound)getEntry("Sound");
    }
}
