package org.galteza.pdf2;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.galteza.util.BackedInputStream;
import org.galteza.util.IdentityMap;

/**
 * <p>A <code>PDFCanvas</code> represents an area of a PDF document which you can draw on. A 
 * canvas can be either an XObject which can be drawn onto other canvases, or the content of a page.
 * 
 * <p>Drawing on a <code>PDFCanvas</code> is done using the PDFCanvas methods
 * themselves, such as {@link #drawLine}. Raw PDF content operators can also be written
 * with {@link #rawWrite}.
 */

public class PDFCanvas extends PDFStream {

    private final Tagger tagger;

    /**
     * pageStyle follows the state last written to the stream; style is what the next drawing will
     * use.
     */
    private PDFStyle pageStyle, style;
    private ArrayList savedStates;
    private float currentX, currentY, width, height;
    /**
     * -1 until addResource first scans the Resources for existing R keys.
     */
    private int resourceCounter;
    private boolean pathOpen;
    private boolean hasTransparency;

    private final float opacity; 

    private OutputProfile outputProfile;

    private PDFStreamWriter contentWriter;
    
    PDFCanvas(float width, float height, PDFDictionary resources, boolean isxobject) {
        this(width, height, 1, resources, isxobject);
    }
    
    PDFCanvas(float width, float height, float opacity, PDFDictionary resources, boolean isxobject) {
        this.width = width;
        this.height = height;
        resourceCounter = -1;
        pageStyle = new PDFStyle();
        style = new PDFStyle();
        contentWriter = new PDFStreamWriter(this);
        if (resources == null)
            resources = new PDFDictionary();
        // addResource reads the internal Resources entry, and the public entry is what gets
        // written for XObjects. Every constructor sets both to the same dictionary.
        getStreamDictionary().putInternal("Resources",resources);
        PDFArray procset;
        try {
            // An existing ProcSet that is not an array makes getOrCreateArray throw
            // ClassCastException, and it is replaced with a new array.
            procset = resources.getOrCreateArray("ProcSet",4);
        } catch (ClassCastException e) {
            procset = new PDFArray(2);
            resources.put("ProcSet",procset);
        }
        if (procset.size()==0)
            procset.add(new PDFName("PDF"));
        if (isxobject) {
            getStreamDictionary().put("Type",new PDFName("XObject"));
            getStreamDictionary().put("Subtype",new PDFName("Form"));
            getStreamDictionary().put("Resources",getStreamDictionary().getInternal("Resources"));
            getStreamDictionary().put("BBox",new PDFArray(0,0,this.width,this.height));
        }
        // Clamped to [0,1]; for example, 1.5 becomes 1 and -0.2 becomes 0.
        this.opacity = Math.max(Math.min(1,opacity),0);
        // Any partial opacity makes this a transparency group and marks the canvas transparent.
        if (this.opacity != 1) {
            getStreamDictionary().getOrCreateDictionary("Group").put("S",new PDFName("Transparency"));
            markTransparent();
        }
        if (isxobject)
            tagger = Tagger.forXObject(this);
        else
            tagger = Tagger.forPage(this);
    }

    void onDocumentFlush(ObjectTable ot) {
        // Throws if saves are outstanding or a path is open when the document is flushed.
        flush();
    }
    
    float getOpacity() {
        return opacity;
    }
    
    /**
     * <p>Create a new, empty canvas (as an XObject) with the specified width and height measured in points.
     * @param width        the width of the canvas, in points (1/72nd of an Inch)
     * @param height       the height of the canvas, in points (1/72nd of an Inch)
     */
    public PDFCanvas(float width, float height) {
        this(width,height,1);
    }

    /**
     * <p>Create a new, empty canvas (as an XObject) with the specified width and height measured in points,
     * drawn with the given overall opacity.
     * 
     * @param width        the width of the canvas, in points (1/72nd of an Inch)
     * @param height       the height of the canvas, in points (1/72nd of an Inch)
     * @param opacity      the opacity of the whole canvas, from 0 (completely transparent) to 1 (completely opaque)
     */
    public PDFCanvas(float width, float height, float opacity) {
        this(width,height,opacity,null,true);
    }

    /**
     * Create a PDFCanvas from page <code>page</code>, containing the content of the page
     * @param page the page to create the PDFCanvas from
     */
    public PDFCanvas(PDFPage page) {
        this(0,0,1,null, true);
        
        // Get content
        PDFArray box = null;
        // CropBox is searched up the Parent chain first, then MediaBox, because page boxes can be
        // inherited.
        for (PDFDictionary dict = page;box==null && dict != null;dict=dict.getDictionary("Parent"))
            box = dict.getArray("CropBox");
        for (PDFDictionary dict = page;box==null && dict != null;dict=dict.getDictionary("Parent"))
            box = dict.getArray("MediaBox");
        if (box==null)
            throw new IllegalArgumentException("No MediaBox set on page");
        float boxx = box.getNumber(0).floatValue();
        float boxy = box.getNumber(1).floatValue();
        // Canvas size is the box extent. For example, [10 20 622 812] gives 612 x 792, and
        // orientation 0 writes a translation of -10 -20.
        width = box.getNumber(2).floatValue()-box.getNumber(0).floatValue();
        height = box.getNumber(3).floatValue()-box.getNumber(1).floatValue();

        // If the page is rotated, rotate the new canvas
        int orientation = page.getPageOrientation();
        // Maps the page box onto (0,0)-(width,height) for the page's rotation. For 90 and 270,
        // width and height are swapped first, so e and f use the rotated size. Any other
        // orientation writes no transform.
        if (orientation==0) {
            transform(1,0,0,1,-boxx,-boxy);
        } else if (orientation==270) {
            float z = width;
            width=height;
            height=z;
            transform(0,1,-1,0,width+boxy,-boxx);
        } else if (orientation==180) {
            transform(-1,0,0,-1,width+boxx,height+boxy);
        } else if (orientation==90) {
            float z = width;
            width=height;
            height=z;
            transform(0,-1, 1,0,-boxy,height+boxx);
        }
        
        // The page content is copied after the cm, so it is drawn in the new coordinate system.
        try {
            InputStream in = page.getContentStream();
            PDFObject.copyStream(in,contentWriter.getOutputStream());
            in.close();
        } catch (IOException e) {
            throw PDFObject.wrapIOException(e);
        }
        
        // The Resources dictionary is replaced below, so the next addResource must rescan it for
        // existing R keys.
        resourceCounter = -1;
        PDFDictionary dict = null;
        for (PDFDictionary p = page;dict==null && p != null;p=p.getDictionary("Parent"))
            dict = p.getDictionary("Resources");
        if (dict != null)
            dict = (PDFDictionary)dict.deepCopy(new IdentityMap());
        else
            dict = new PDFDictionary();
        getStreamDictionary().putInternal("Resources",dict);
        getStreamDictionary().put("Resources",dict);
        // Replaces the 0x0 BBox written by this(0,0,...) with the measured size.
        getStreamDictionary().put("BBox",new PDFArray(0,0,width,height));
    }
    
    /**
     * <p>Create an editable clone of a given canvas.
     * <p>You must flush the source <code>PDFCanvas</code> before cloning it, with {@link #flush}
     * @param source the PDFCanvas to copy
     */
    public PDFCanvas(PDFCanvas source) {
        // The clone starts with no content writer, so it counts as flushed. Its first write
        // reopens the copied content through openContent.
        if (!source.isFlushed())
            throw new IllegalStateException("Can't clone an open PDFCanvas - call flush first");
        copyFrom(source,true);
        pageStyle = new PDFStyle(source.pageStyle);
        style = new PDFStyle(source.style);
        pathOpen = source.pathOpen;
        resourceCounter = source.resourceCounter;
        currentX=source.currentX; 
        currentY=source.currentY; 
        width=source.width; 
        height=source.height; 
        outputProfile = new OutputProfile(source.getOutputProfile(), null);
        opacity = source.opacity;
        PDFObject res = ((PDFDictionary)source.getStreamDictionary().getInternal("Resources")).deepCopy(new IdentityMap());
        getStreamDictionary().put("Type",new PDFName("XObject"));
        getStreamDictionary().put("Subtype",new PDFName("Form"));
        getStreamDictionary().put("Resources",res);
        getStreamDictionary().putInternal("Resources",res);
        // Every clone is a Form XObject, even when the source was a page canvas, so it can be
        // passed to drawCanvas.
        getStreamDictionary().put("BBox",new PDFArray(0,0,source.getWidth(),source.getHeight()));
        tagger = Tagger.forXObject(this);
    }

    /**
     * Return <code>true</code> if the object has been {@link #flush flushed}, otherwise <code>false</code>
     */
    boolean isFlushed() {
        // A null writer means flushed; any write except writeBytes or writeSpace reopens it.
        return contentWriter == null;
    }
    
    PDFStreamWriter getContentWriter() {
        return contentWriter;
    }
    
    /**
     * Create a PDFCanvas from the named resource.
     * <p>The resource is loaded as a Properties file from <code>resources/canvases/</code> relative
     * to this class, or if that doesn't exist, as a <code>ResourceBundle</code> of the given name.
     * <p>The Properties file must contain the key <code>width</code> representing the width in points
     * of the form, and the key <code>height</code>, representing the height in points of the form.
     * <p>Optionally the file can contain the keys <code>x</code> and <code>y</code>, giving the
     * bottom-left corner of the form (both default to "0").
     * <p>The file must also have an <code>action</code> key, which should contain the PDF content operators
     * required to draw the stamp.
     * <p>Any key in the file starting with <code>resource.</code> is read as an object in
     * <i>PostScript notation</i> and added to the resources of the canvas, where it can be referenced
     * from the <code>action</code> key.
     * <p>Any other key is stored on the canvas as a name, under the key prefixed with <code>stamp.</code>
     * 
     * @param resourceAsName  the name of the properties file, in the format specified above.
     * @param opacity  the overall opacity of the canvas
     * @throws MissingResourceException if the resource couldn't be found, or a required key is missing.
     */
    public PDFCanvas(String resourceAsName, float opacity) throws MissingResourceException {
        // Dots in the name become path separators: "a.b" is looked up as
        // resources/canvases/a/b.properties. If that is absent, ResourceBundle.getBundle throws
        // MissingResourceException when nothing matches either.
        InputStream in = getClass().getResourceAsStream("resources/canvases/"+resourceAsName.replace('.','/')+".properties");
        ResourceBundle res = null;
        if (in != null) {
            try {
                res = new PropertyResourceBundle(in);
            } catch (IOException e) {
                throw PDFObject.wrapIOException(e);
            } finally {
                try {
                    in.close();
                } catch (Exception e) { }
            }
        } else {
            res = ResourceBundle.getBundle(resourceAsName);
        }
        // x and y are optional; a missing or unparsable value leaves them at 0.
        try {
            currentX = Float.parseFloat(res.getString("x"));
        } catch (Exception e) { }
        try {
            currentY = Float.parseFloat(res.getString("y"));
        } catch (Exception e) { }
        // Required: a missing key throws MissingResourceException, and a non-number throws
        // NumberFormatException.
        width = Float.parseFloat(res.getString("width"));
        height = Float.parseFloat(res.getString("height"));
        resourceCounter = -1;
        pageStyle = new PDFStyle();
        style = new PDFStyle();
        getStreamDictionary().put("Type",new PDFName("XObject"));
        getStreamDictionary().put("Subtype",new PDFName("Form"));
        // The BBox is offset by x and y, so the action's coordinates are those of the properties
        // file.
        getStreamDictionary().put("BBox",new PDFArray(currentX,currentY,currentX+width,currentY+height));
        PDFDictionary resdict = new PDFDictionary();
        getStreamDictionary().putInternal("Resources",resdict);
        getStreamDictionary().put("Resources",resdict);
        writeOperator("q\n");
        if (opacity<1) {
            // Opacity is baked into the content as graphics states indexed by (int)(opacity·255);
            // for example, 0.5 selects entry 127.
            writeOperand(PDFStyle.OPACITY_STATES[(int)(opacity*255f)]);
            writeOperator("gs\n");
            writeOperand(PDFStyle.EXTRA_OPACITY_STATES[(int)(opacity*255f)]);
            writeOperator("gs\n");
        }
        writeOperator(res.getString("action"));
        writeOperator("\nQ\n");
        // Load the remaining keys
        Enumeration keys = res.getKeys();
        while (keys.hasMoreElements()) {
            String name = (String)keys.nextElement();

            if (!name.startsWith("resource.")) {
                if (name.equals("width") || name.equals("height") || name.equals("action") || name.equals("x") || name.equals("y"))
                    continue;
                getStreamDictionary().putInternal("stamp."+name,new PDFName(res.getString(name)));
                continue;
            }
            PDFDictionary part = resdict;
            String value = res.getString(name);
            // "resource.A.B.C" stores the parsed value under key C of sub-dictionary A/B of
            // Resources. A dot at position 0 stops the splitting.
            name = name.substring(name.indexOf('.')+1);
            for (;;) {
                int pos = name.indexOf('.');
                if (pos<=0)
                    break;
                part = part.getOrCreateDictionary(name.substring(0,pos));
                name = name.substring(pos+1);
            }
            try {
                PSTokenReader ptr = new PSTokenReader(BackedInputStream.getInstance(PDFObject.toBytes(value)));
                PSObjectReader por = new PSObjectReader(ptr);
                PDFObject po = por.readObject();
                po = ObjectResolver.resolve(po,new HashSet());
                part.put(name, po);
                ptr.close();
            } catch (IOException e) {
                throw PDFObject.wrapIOException(e);
            }
        }
        // Opacity is already written into the content above, so it is reset to 1 and drawXObject
        // does not apply it a second time.
        this.opacity = 1;
        flush();

        tagger = Tagger.forXObject(this);
    }

    /**
     * Flush this Canvas, which means freezing its content (ie. it can't be
     * edited afterwards).
     * @throws IllegalStateException if called between a save and restore, or with an open path
     */
    public void flush() {
        // Refused while saves are outstanding or a path is open, so the frozen content always has
        // balanced q/Q and no unpainted path.
        if (savedStates != null && savedStates.size()>0) {
            throw new IllegalStateException("Can't flush a canvas between a save/restore");
        }
        if (pathOpen) {
            throw new IllegalStateException("Can't flush a canvas with an open path");
        }
        if (contentWriter != null)
            contentWriter.close();
        contentWriter = null;
    }
    
    /**
     * Replays the stream already written into a new writer, so writes after flush append to the
     * existing content rather than replacing it.
     */
    private void openContent() {
        try {
            contentWriter = new PDFStreamWriter(this);
            if (!isStreamEmpty()) {
                InputStream in = getInputStream();
                PDFObject.copyStream(in,contentWriter.getOutputStream());
                in.close();
            }
        } catch (IOException e) {
            throw PDFObject.wrapIOException(e);
        }
    }
    
    PDFObject duplicate() {
        PDFCanvas output = (PDFCanvas)super.duplicate();
        // The styles and profile are mutable, so a distinct duplicate gets its own copies.
        if (output != this) {
            if (style != null)
                output.style = new PDFStyle(style);
            if (pageStyle != null)
                output.pageStyle = new PDFStyle(pageStyle);
            if (outputProfile!=null)
                output.outputProfile = new OutputProfile(outputProfile, null);
        }
        return output;
    }
    
    OutputProfile getOutputProfile() {
        // Until the canvas belongs to a document, features are recorded on a private default
        // profile; after that, the document's profile is used.
        if (getPDF()==null) {
            if (outputProfile==null)
                outputProfile = new OutputProfile(OutputProfile.Default, null);
            return outputProfile;
        }
        return getPDF().getBasicOutputProfile();
    }
    
    /**
     * Write raw PDF page content operators directly to the canvas, after applying
     * the current style. The content is trimmed and surrounded by
     * <code>% rawWrite begin</code> and <code>% rawWrite end</code> comments.
     *
     * <p>You should only use this method if you absolutely have to, as you
     * have to understand how PDF works to avoid clobbering state that the
     * other methods of this class rely on.
     */
    public void rawWrite(String content) {
        // The current style is applied first, so the raw operators follow any style changes they
        // depend on.
        applyStyle();
        content = content.trim();
        writeOperator("% rawWrite begin\n"+content+"\n% rawWrite end\n");
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
    
    void writeBytes(byte[] data) {
        // Like writeSpace, this does not reopen a flushed writer.
        contentWriter.write(data);
    }

    void writeFloat(float value) {
        try {
            if (contentWriter == null)
                openContent();
            PDFNumber.writeFloat(value,contentWriter.getOutputStream());
        } catch (IOException e) {
            throw PDFObject.wrapIOException(e);
        }
    }

    void writeInt(int value) {
        try {
            if (contentWriter == null)
                openContent();
            PDFNumber.writeInt(value,contentWriter.getOutputStream());
        } catch (IOException e) {
            throw PDFObject.wrapIOException(e);
        }
    }

    void writeOperator(String name) {
        try {
            if (contentWriter == null)
                openContent();
            int max = name.length();
            for (int ix = 0;ix<max;ix++) {
                char c = name.charAt(ix);
                // Characters above 255 become '?'; all others are written as their low byte.
                contentWriter.getOutputStream().write(c > 255 ? '?' : (byte)c);
            }
        } catch (IOException e) {
            throw PDFObject.wrapIOException(e);
        }
    }

    void writeOperand(PDFObject obj) {
        if (obj == null) 
            return;
        try { 
            if (contentWriter == null)
                openContent();
            // Dictionaries, streams and colour spaces are written as /name references to a
            // resource, not inline. A null operand writes nothing.
            if (obj instanceof PDFDictionary || obj instanceof PDFStream || obj instanceof PDFColorSpace) {
                contentWriter.getOutputStream().write('/');
                PDFName.writeName(addResource(obj),contentWriter.getOutputStream());
            } else {
                obj.write(null,contentWriter.getOutputStream(),null,0,0);
            }
            contentWriter.writeByte((byte)' ');
        } catch (IOException e) {
            throw PDFObject.wrapIOException(e);
        }
    }

    void writeSpace() {
        // Assumes the writer is open; callers always write a float or operator first, which opens
        // it.
        contentWriter.writeByte((byte)' ');
    }

    String addResource(PDFObject obj) {
        String name = null;
        // Checked in this order and the first match wins. Generic streams are classified by their
        // Type and Subtype entries, and anything unmatched is rejected.
        if (obj instanceof PDFFont)
            name="Font";
        else if (obj instanceof PDFColorSpace)
            name="ColorSpace";
        else if (obj instanceof PDFImage)
            name="XObject";
        else if (obj instanceof ShadingPattern)
            name="Pattern";
        else if (obj instanceof PDFDictionary && ((PDFDictionary)obj).containsKey("Type") && ((PDFDictionary)obj).getName("Type").matches("ExtGState"))
            name="ExtGState";
        else if (obj instanceof PDFCanvas || obj instanceof PDFStream) {
            PDFDictionary dict = ((PDFStream)obj).getStreamDictionary();
            PDFName type = dict.getName("Type");
            PDFName subtype = dict.getName("Subtype");
            if (type != null && type.matches("Pattern"))
                name = "Pattern";
            else if ((subtype != null && subtype.matches("Form")) || (type != null && type.matches("XObject")))
                name = "XObject";
        }
        if (name == null) {
            throw new IllegalArgumentException("Unidentified resource: "+obj.getClass()+" "+obj);
        }
        
        PDFDictionary foo = (PDFDictionary)getStreamDictionary().getInternal("Resources");
        // -1 means the existing resources have not been scanned yet. The scan covers every
        // category, so a new key never clashes with an "R<n>" key already present, such as those
        // copied from a page. For example, existing R3 and R12 make the next key R13. Keys like
        // "Rx" that fail to parse are ignored.
        if (resourceCounter==-1) {
            // Continue numbering after the highest existing "R" key
            resourceCounter = 0;
            for (Iterator it = foo.valueIterator();it.hasNext();) {
                PDFObject ob = (PDFObject)it.next();
                if (ob instanceof PDFDictionary) {
                    Iterator it2 = ((PDFDictionary)ob).keySet().iterator();
                    while (it2.hasNext()) {
                        String key = ((String)it2.next());
                        if (key.charAt(0)=='R') {
                            int n = 0;
                            try { 
                                n = Integer.parseInt(key.substring(1));
                            } catch (NumberFormatException e) { }
                            if (n>resourceCounter) 
                                resourceCounter = n;
                            
                        }
                    } 
                }
            }
        }

        PDFArray procset = foo.getArray("ProcSet");
        if (procset == null) {
            procset = new PDFArray(4);
            foo.put("ProcSet",procset);
            procset.add(new PDFName("PDF"));
        }
        foo = foo.getOrCreateDictionary(name);

        // See if this resource already exists
        for (PDFDictionary.DictionaryIterator it = foo.entries();it.next();) {
            // A resource that is already registered (by equals) reuses its key, so drawing the
            // same font or image twice adds one entry.
            if (it.getObject().equals(obj))
                return it.getKey();
        }

        // Add the resource as a new key
        String key = nextResourceKey(obj);
        foo.put(key,obj);
        
        OutputProfile profile = getOutputProfile();
        // Features are recorded only when a resource is first added, because a reused key returns
        // above.
        if (profile != null) { // the document's profile may be null
            if (name.equals("ExtGState")) {
                if (((PDFDictionary)obj).containsKey("CA"))
                    profile.set(OutputProfile.Feature.Transparency);
            } else if (name.equals("Pattern")) {
                profile.set(OutputProfile.Feature.ColorSpacePattern);
            } else if (obj instanceof PDFColorSpace) {
                ((PDFColorSpace)obj).registerFeatures(profile);
            } else if (obj instanceof PDFFont) {
                ((PDFFont)obj).registerFeatures(profile);
            } else if (obj instanceof ShadingPattern) {
                profile.set(OutputProfile.Feature.ShadingPattern);
            } else if (obj instanceof PDFImage) {
                ((PDFImage)obj).registerFeatures(profile);
                PDFColorSpace ics = ((PDFImage)obj).getColorSpace();
                if (ics != null)
                    ics.registerFeatures(profile);
            } else if (obj instanceof PDFCanvas) {
                profile.set(OutputProfile.Feature.StreamContainsFormXObject);
            }
            if (obj instanceof PDFStream && ((PDFStream)obj).getStreamDictionary().containsKey("Filter")) {
                PDFObject filter = ((PDFStream)obj).getStreamDictionary().get("Filter");
                // Filter may be one name or an array of names; a single name is wrapped so both
                // forms go through the same loop.
                if (filter instanceof PDFName)
                    filter = new PDFArray(filter);
                for (int i=0;i<((PDFArray)filter).size();i++) {
                    PDFName filt = ((PDFArray)filter).getName(i); 
                    if (filt.matches("JPXDecode"))
                        getOutputProfile().set(OutputProfile.Feature.FilterJPX);
                    else if (filt.matches("DCTDecode"))
                        getOutputProfile().set(OutputProfile.Feature.FilterDCT);
                    else if (filt.matches("LZWDecode"))
                        getOutputProfile().set(OutputProfile.Feature.FilterLZW);
                    else if (filt.matches("FlateDecode"))
                        getOutputProfile().set(OutputProfile.Feature.FilterFlate);
                    else if (filt.matches("JBIG2Decode"))
                        getOutputProfile().set(OutputProfile.Feature.FilterJBIG2);
                    else if (filt.matches("CCITTFaxDecode"))
                        getOutputProfile().set(OutputProfile.Feature.FilterCCITT);
                    else if (filt.matches("RunLengthDecode"))
                        getOutputProfile().set(OutputProfile.Feature.FilterRLE);
                }
                // The OCG internal key is the one set by setWatermarkOrBackground.
                if (((PDFStream)obj).getStreamDictionary().containsInternalKey("OCG"))
                    profile.set(OutputProfile.Feature.OptionalContent);
            }
        }
        // Add PROCSET key to stream
        if (obj instanceof PDFCanvas) {
            PDFName type = new PDFName("XObject");
            if (!procset.contains(type))
                procset.add(type);
        } else if (obj instanceof PDFImage) {
            PDFColorSpace cs = ((PDFImage)obj).getColorSpace();
            if (cs != null) {
                PDFName type;
                // ProcSet image entry: Indexed colour spaces give ImageI, one-component spaces
                // give ImageB, and all others give ImageC. Entries are only added when not already
                // present.
                if (cs.getFamily().equals("Indexed")) {
                    type = new PDFName("ImageI");
                } else {
                    if (cs.getNumComponents()==1)
                        type = new PDFName("ImageB");
                    else
                        type = new PDFName("ImageC");
                }
                if (!procset.contains(type))
                    procset.add(type);
            }
        } else if (obj instanceof PDFFont) {
            PDFName type = new PDFName("Text");
            if (!procset.contains(type))
                procset.add(type);
        }
        return key;
    }

    String nextResourceKey(PDFObject obj) {
        // Pre-increment, so after an empty scan the first key is R1.
        return "R" + (++resourceCounter);
    }

    PDFStyle getStyle() {
        return style;
    }

    void markTransparent() {
        hasTransparency = true;
    }

    boolean hasTransparency() {
        return hasTransparency;
    }

    /**
     * Set the style to use for any subsequent drawing. If the new style has no font,
     * the font of the current style is copied to it. A <code>null</code> style is ignored.
     * @see PDFStyle
     */
    public void setStyle(PDFStyle newstyle) {
        if (newstyle != null) {
            // The caller's style object is modified and stored by reference, not copied.
            if (newstyle.getFont()==null && this.style!=null)
                newstyle.setFont(this.style.getFont(),this.style.getFontSize());
            style = newstyle;
        }
    }

    /*
     * Replace a registered standard font with a fresh instance of the same font.
     */
    void registerStandardFont(PDFFont font) {
        if (font instanceof StandardFont) {
            String name = font.getBaseName();
            PDFDictionary f = (PDFDictionary)getStreamDictionary().getInternal("Fonts");
            if (f==null) {
                f = new PDFDictionary();
                getStreamDictionary().putInternal("Fonts",f);
            }
            StandardFont oldFont = (StandardFont)f.get(name);
            // Swaps in a fresh StandardFont with the same font code; drawLayoutBox uses this after
            // the font's table fills.
            f.put(name,new StandardFont(oldFont.getFontCode()));
        }
    }

    /*
     * Return the standard font already registered under the same base name as the given font,
     * registering the given font if there is none.
     */
    PDFFont addFont(PDFFont font) {
        if (font instanceof StandardFont) {
            String name = font.getBaseName();
            // See if there is an existing standard-font we can replace this with
            PDFDictionary f = (PDFDictionary)getStreamDictionary().getInternal("Fonts");
            if (f==null) {
                f = new PDFDictionary();
                getStreamDictionary().putInternal("Fonts",f);
            }
            // Standard fonts are shared by base name, and the first one registered is returned for
            // later requests.
            PDFFont oldFont = (PDFFont)f.getDictionary(name);
            if (oldFont==null)
                f.put(name,font);
            else if (font != oldFont)
                font = oldFont;
        }
        return font;
    }

    void applyStyle() {
        if (style == null)
            throw new IllegalStateException("Style must be set first");
        style.apply(pageStyle,this);
    }

    /**
     * Draw a simple line on the canvas between the co-ordinates represented by the parameters
     * (x1,y1) to (x2,y2), using the line-width and color specified in the current style.
     */
    public void drawLine(float x1, float y1, float x2, float y2) {
        // A zero-length line is skipped, and no style is applied.
        if (x1==x2 && y1==y2) // Not visible anyway
            return;
        Paint oldFill = style.getFillColor();
        // Fill is cleared so pathPaint strokes the line only, and it is restored afterwards.
        style.setFillColor(null);
        pathMove(x1, y1);
        pathLine(x2, y2);
        pathPaint();
        style.setFillColor(oldFill);
    }

    /**
     * Draw a rectangle on the canvas between the co-ordinates (x1, y1) and (x2, y2),
     * using the current style.
     * @see #setStyle
     */
    public void drawRectangle(float x1, float y1, float x2, float y2) {
        // If nothing was appended but a path was already open, that path is discarded with n.
        if (appendRectangle(x1, y1, x2, y2))
            pathPaint();
        else if (pathOpen)
            pathCancel();
    }
    
    /**
     * Draw a rectangle with rounded corners of the given radius on the canvas between the
     * co-ordinates (x1, y1) and (x2, y2). If the radius is zero, the result is identical
     * to {@link #drawRectangle}.
     * @see #setStyle
     */
    public void drawRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
        if (appendRoundedRectangle(x1, y1, x2, y2, radius))
            pathPaint();
        else if (pathOpen)
            pathCancel();
    }
    
    /**
     * Draw a polygon with vertices at the given arrays of <code>x,y</code> co-ordinates onto the canvas.
     */
    public void drawPolygon(float[] x, float[] y) {
        if (appendPolygon(x,y))
            pathPaint();
        else if (pathOpen)
            pathCancel();
    }
    
    /**
     * Draw a circle centered at <code>(centerx,centery)</code> on the canvas with the given radius
     */
    public void drawCircle(float centerx, float centery, float radius) {
        drawEllipseArc(centerx-radius, centery-radius, centerx+radius, centery+radius, 0, 360);
    }
    
    /**
     * Draw an ellipse inside the rectangle from (x1, y1) to (x2, y2)
     */
    public void drawEllipse(float x1, float y1, float x2, float y2) {
        drawEllipseArc(x1, y1, x2, y2, 0, 360);
    }
    
    /**
     * Draw an arc of the ellipse inside the rectangle from (x1, y1) to (x2, y2)
     * between <code>starta</code> degrees and <code>enda</code> degrees.
     * Angles are measured clockwise from the top of the ellipse.
     */
    public void drawEllipseArc(float x1, float y1, float x2, float y2, float starta, float enda) {
        if (starta == enda) 
            return;
        if (x1>x2) { float z = x1; x1=x2; x2=z; }
        if (y1>y2) { float z = y1; y1=y2; y2=z; }
        float width=(x2-x1)/2;
        float height=(y2-y1)/2;
        pathMove((float)(x1+width+width*Math.sin(starta*Math.PI/180)),(float)(y1+height+height*Math.cos(starta*Math.PI/180)));
        // Shifts the start back by whole turns so the arc always runs increasing, that is
        // clockwise. For example, 270→90 becomes -90→90, passing through the left, top and right.
        while (starta>enda)
            starta-=360;
        if (pathArc(width*2,height*2,starta,enda))
            pathPaint();
        pathOpen = false;
    }
    
    /**
     * Draw an arc of a circle centered at <code>centerx,centery</code> and with the given <code>radius</code>
     * between <code>starta</code> degrees and <code>enda</code> degrees.
     * Angles are measured clockwise from the top of the circle.
     */
    public void drawCircleArc(float centerx, float centery, float radius, float starta, float enda) {
        drawEllipseArc(centerx-radius, centery-radius, centerx+radius, centery+radius, starta, enda);
    }
    
    /**
     * Draw an arbitrary outline on the canvas
     */
    public void drawShape(Shape shape) {
        if (pathShape(shape))
            pathPaint();
    }
    
    /**
     * Set the clipping path to the rectangle from (x1, y1) to (x2, y2).
     * You can restore the original clipping path using {@link #restore}.
     */
    public void clipRectangle(float x1, float y1, float x2, float y2) {
        // The path methods call applyStyle, which throws when style is null, so a copy of
        // pageStyle is used instead.
        if (style == null)
            setStyle(new PDFStyle(pageStyle));
        if (appendRectangle(x1, y1, x2, y2))
            pathClip();
        else if (pathOpen)
            pathCancel();
    }
    
    /**
     * Set the clipping path to the rounded rectangle from (x1, y1) to (x2, y2).
     * You can restore the original clipping path using {@link #restore}.
     */
    public void clipRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
        if (style == null)
            setStyle(new PDFStyle(pageStyle));
        if (appendRoundedRectangle(x1, y1, x2, y2, radius))
            pathClip();
        else if (pathOpen)
            pathCancel();
    }
    
    /**
     * Set the clipping path to the polygon with vertices at the given arrays of
     * <code>x,y</code> co-ordinates.
     * You can restore the original clipping path using {@link #restore}.
     */
    public void clipPolygon(float[] x, float[] y) {
        if (style == null)
            setStyle(new PDFStyle(pageStyle));
        if (appendPolygon(x,y))
            pathClip();
        else if (pathOpen)
            pathCancel();
    }
    
    /**
     * Set the clipping path to the ellipse inside the rectangle from (x1, y1) to (x2, y2).
     * <p>This method installs the new clipping path. You can restore the original clipping path
     * using {@link #restore}.
     */
    public void clipEllipse(float x1, float y1, float x2, float y2) {
        if (style == null)
            setStyle(new PDFStyle(pageStyle));
        if (x1>x2) { float z = x1; x1=x2; x2=z; }
        if (y1>y2) { float z = y1; y1=y2; y2=z; }
        float width=(x2-x1)/2;
        float height=(y2-y1)/2;
        // Starts at the top centre, angle 0, and arcs through a full turn.
        pathMove(x1+width,y1+height+height);
        pathArc(width*2,height*2,0,360);
        pathClip();
    }

    /**
     * Set the clipping path to a circle centered at <code>(centerx,centery)</code> with the given <code>radius</code>.
     * <p>This method installs the new clipping path. You can restore the original clipping path
     * using {@link #restore}.
     */
    public void clipCircle(float centerx, float centery, float radius) {
        clipEllipse(centerx-radius, centery-radius, centerx+radius, centery+radius);
    }
    
    /**
     * Set the clipping path to an arbitrary outline on the canvas
     * <p>This method installs the new clipping path. You can restore the original clipping path
     * using {@link #restore}.
     */
    public void clipShape(Shape shape) {
        if (pathShape(shape))
            pathClip();
    }
    
    /**
     * Move the current point to the given absolute co-ordinates, writing the
     * <code>x y m</code> PDF content operator.
     * <p>If there is not already an open path, the current style is applied first.
     * If there is already an open path and the point is unchanged, nothing is written.
     */
    public void pathMove(float xpos, float ypos) {
        if (!pathOpen)
            applyStyle();
        // With a path open, moving to the current point writes nothing.
        if (pathOpen && xpos==currentX && ypos==currentY)
            return;
        pathOpen=true;
        writeFloat(xpos);
        writeSpace();
        writeFloat(ypos);
        writeOperator(" m\n");
        currentX = xpos;
        currentY = ypos;
    }
    
    /**
     *  Draws a line from the current point to the given point.
     *  There must be a current point, set using {@link #pathMove} before calling this
     *  function.
     */
    public boolean pathLine(float xpos, float ypos) {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathLine without pathMove first");
        // A zero-length segment writes nothing and returns false.
        if (xpos == currentX && ypos==currentY)
            return false;
        writeFloat(xpos);
        writeSpace();
        writeFloat(ypos);
        writeOperator(" l\n");
        currentX = xpos;
        currentY = ypos;
        return true;
    }

    /**
     * Draws a Bezier curve from the current point to the given point, with control points
     * at the two points given as the first four arguments.
     * <p>There must be a current point, set using {@link #pathMove} before calling this
     * function.
     */
    public boolean pathBezier(float a1x, float a1y, float a2x, float a2y, float x, float y) {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathBezier without pathMove first");
        writeFloat(a1x);
        writeSpace();
        writeFloat(a1y);
        writeSpace();
        writeFloat(a2x);
        writeSpace();
        writeFloat(a2y);
        writeSpace();
        writeFloat(x);
        writeSpace();
        writeFloat(y);
        writeOperator(" c\n");
        currentX = x;
        currentY = y;
        return true;
    }
    
    private boolean appendPolygon(float[] x, float[] y) {
        boolean added = false;
        int max = x.length<y.length?x.length:y.length;
        // The polygon is drawn only if some consecutive pair of vertices differs. Only the shorter
        // array's length is used, and an empty or one-point polygon appends nothing.
        for (int i=1;!added && i<max;i++)
            added = x[i]!=x[i-1] || y[i]!=y[i-1]; 
        if (added) {
            pathMove(x[0],y[0]);
            for (int i=1;i<max;i++)
                pathLine(x[i],y[i]);
        }
        return added;
    }
    
    boolean appendRectangle(float x1, float y1, float x2, float y2) {
        // Only a single point is skipped. A zero-width or zero-height rectangle is still drawn,
        // and a negative width or height is written as is.
        if (x1 == x2 && y1==y2)
            return false;
        if (!pathOpen)
            applyStyle();
        pathOpen = true;
        writeFloat(x1);
        writeSpace();
        writeFloat(y1);
        writeSpace();
        writeFloat(x2 - x1);
        writeSpace();
        writeFloat(y2 - y1);
        writeOperator(" re\n");
        // re starts a subpath at (x1,y1), so that becomes the current point.
        currentX = x1; 
        currentY = y1;
        return true;
    }
    
    private boolean appendRoundedRectangle(float x1, float y1, float x2, float y2, float radius) {
        if (radius==0)
            return appendRectangle(x1, y1, x2, y2);
        if (x1 == x2 && y1==y2)
            return false;
        if (x1>x2) { float z = x1; x1=x2; x2=z; }
        if (y1>y2) { float z = y1; y1=y2; y2=z; }
        // Starts at the bottom of the lower-left corner. Each arc begins where the previous line
        // ended, because pathArc derives the centre from the current point. The angle ranges go in
        // the order left, top, right, bottom.
        pathMove(x1+radius,y1);
        pathArc(radius*2,radius*2,180,270);
        pathLine(x1,y2-radius);
        pathArc(radius*2,radius*2,-90,0);
        pathLine(x2-radius,y2);
        pathArc(radius*2,radius*2,0,90);
        pathLine(x2,y1+radius);
        pathArc(radius*2,radius*2,90,180);
        pathClose();
        return true;
    }
    
    /**
     * Draw an elliptical arc starting at the current point, as a series of Bezier curves.
     * Returns <code>false</code> and draws nothing if the start and end angles are equal.
     * @param width  the width of the ellipse
     * @param height the height of the ellipse
     * @param starta the starting angle of the arc in degrees
     * @param enda the ending angle of the arc in degrees
     */
    public boolean pathArc(float width, float height, float starta, float enda) {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathArc without pathMove first");
        if (starta==enda)
            return false;

        width /= 2;
        height /= 2;

        // Split arcs into at most 90 degree segments
        // Assume start point is the current point
        while (starta!=enda) {
            // Steps at most 90 degrees towards enda in either direction. For example, 0 to 360
            // gives four segments and 90 to -30 gives 90→0→-30.
            float enda2 = (starta<enda)?Math.min(starta+90,enda):Math.max(starta-90,enda);
            double a0 = starta * Math.PI / 180.0;
            double a1 = enda2 * Math.PI / 180.0;
            // Control-point distance for a Bezier approximating an arc of (a1-a0) radians; it
            // equals 4/3·tan(θ/4). For a 90 degree segment k ≈ 0.5523 of the radius.
            float k = (float)((4.0/3.0)*(1.0-Math.cos((a1-a0)/2.0d))/Math.sin((a1-a0)/2));
            // Treats the current point as lying on the ellipse at angle starta and works back to
            // the centre. Points sit at centre + (w·sin a, h·cos a), so 0 is the top and 90 the
            // right, going clockwise.
            float x0 = currentX - (width * (float)Math.sin(a0));
            float y0 = currentY - (height * (float)Math.cos(a0));
            pathBezier(
                (float)(x0+width*(Math.sin(a0)+k*Math.cos(a0))),
                (float)(y0+height*(Math.cos(a0)-k*Math.sin(a0))),
                (float)(x0+width*(Math.sin(a1)-k*Math.cos(a1))),
                (float)(y0+height*(Math.cos(a1)+k*Math.sin(a1))),
                (float)(x0+width*Math.sin(a1)),
                (float)(y0+height*Math.cos(a1)));
            starta = enda2;
        }
        return true;
    }
    
    public boolean pathShape(Shape shape) {
        boolean drawn = false;
        float[] coords = new float[6];
        float startx=0,starty=0,px=0,py=0;
        PathIterator path = shape.getPathIterator(null);
        while (!path.isDone()) {
            switch (path.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    pathMove(coords[0],coords[1]);
                    startx=px=coords[0];
                    starty=py=coords[1];
                    break;
                case PathIterator.SEG_LINETO:
                    pathLine(coords[0],coords[1]);
                    px=coords[0];
                    py=coords[1];
                    drawn=true;
                    break;
                case PathIterator.SEG_QUADTO:
                    // Convert quadratic to cubic
                    pathBezier(
                            (px+2*coords[0])/3,
                            (py+2*coords[1])/3,
                            (2*coords[0]+coords[2])/3,
                            (2*coords[1]+coords[3])/3,
                            coords[2],coords[3]);
                    px=coords[2];
                    py=coords[3];
                    drawn=true;
                    break;
                case PathIterator.SEG_CUBICTO:
                    pathBezier(coords[0],coords[1],coords[2],coords[3],coords[4],coords[5]);
                    px=coords[4];
                    py=coords[5];
                    drawn=true;
                    break;
                case PathIterator.SEG_CLOSE:
                    pathClose();
                    // Closing returns the current point to the subpath start, so the next
                    // quadratic segment uses that point as P0.
                    px=startx;
                    py=starty;
                    break;
            }
            path.next();
        }
        // Only drawing segments count; a shape made of moves and closes alone is neither painted
        // nor clipped.
        return drawn;
    }
    
    /**
     * Close the current path, meaning that a <code>pathLine</code> to the start-point
     * of the path will be drawn.
     */
    public void pathClose() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathClose without pathMove first");
        writeOperator("h\n");
    }
    
    /**
     * Cancel the current path, if one is open.
     */
    public void pathCancel() {
        if (pathOpen) {
            pathOpen = false;
            writeOperator("n\n");
        }
    }

    /**
     * Paint the current path with the current <i>line color</i>, <i>fill color</i> or both.
     * <p>If neither color is set, an <code>IllegalStateException</code> will be thrown.
     */
    public void pathPaint() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathPaint without pathMove first");

        if (style.getFillColor() != null && style.getLineColor() != null) {
            // B fills and strokes, f fills only, and S strokes only. The suffix comes from
            // pageStyle, the style last applied to the stream.
            writeOperator("B"+pageStyle.getFillRuleSuffix()+"\n");
        } else if (style.getFillColor() != null) {
            writeOperator("f"+pageStyle.getFillRuleSuffix()+"\n");
        } else if (style.getLineColor() != null) {
            writeOperator("S\n");
        } else {
            throw new IllegalStateException("Can't paint path without Line or Fill Color");
        }
        getOutputProfile().set(OutputProfile.Feature.StreamContainsPathOperators);
        pathOpen = false;
    }
    
    /**
     * Sets the current path as the clipping path and then paints it as in {@link #pathPaint}.
     * <p>This method installs the new clipping path. You can restore the original clipping path
     * using {@link #restore}.
     */
    public void pathClipAndPaint() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathClipAndPaint without pathMove first");
        // W marks the path for clipping; the painting operator written by pathPaint then ends the
        // path and applies the clip.
        writeOperator("W"+pageStyle.getFillRuleSuffix()+" ");
        pathPaint();
    }
    
    /**
     * Sets the current path as the clipping path without painting the path itself.
     * <p>This method installs the new clipping path. You can restore the original clipping path
     * using {@link #restore}.
     */
    public void pathClip() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathClip without pathMove first");
        // W needs a path-ending operator to take effect; pathCancel supplies n.
        writeOperator("W"+pageStyle.getFillRuleSuffix()+" ");
        pathCancel();
    }
    
    /**
     * Save the current style and graphics state on a last-in-first-out stack, to be
     * restored with {@link #restore}.
     * @throws IllegalStateException if saves are nested too deeply or a path is open
     * @see PDFStyle
     */
    public void save() {
        if (savedStates==null)
            savedStates = new ArrayList(8);
        // At most 25 states can be held at once; the 26th save throws.
        if (savedStates.size()>=25)
            throw new IllegalStateException("Can't nest calls to save() more than 26 deep");
        if (pathOpen)
            throw new IllegalStateException("Can't save() in the middle of a path");
        // The states are cloned, so changes to the live styles after save do not alter what
        // restore brings back.
        SavedState s = new SavedState(style, pageStyle);
        savedStates.add(s);
        writeOperator("q\n");
    }
    
    /**
     * Restore the style and graphics state saved by the corresponding <i>last call</i> to {@link #save}.
     * @throws IllegalStateException if <code>restore</code> is called without a corresponding call to <code>save</code>.
     */
    public void restore() {
        if (savedStates==null || savedStates.size()==0)
            throw new IllegalStateException("Can't restore without saving first");
        SavedState s = (SavedState)savedStates.remove(savedStates.size()-1);
        style = s.style;
        // pageStyle is restored together with Q, so it stays paired with the graphics state the
        // stream is back in.
        pageStyle = s.pagestyle;
        writeOperator("Q\n");
    }

    /**
    * Rotate the co-ordinate system about the point (x, y) by the specified number of degrees.
    * Positive values rotate the co-ordinate system clockwise.
    *
    * <p>This method alters the coordinate system of the canvas. This means that <i>all</i>
    * subsequent drawing operations will be relative to the new coordinate system.
    * You can restore the original coordinate system using {@link #restore}.
    */
    public void rotate(float x, float y, double rotd) {
        if (rotd==0)
            return;
        // Degrees to radians (π/180).
        rotd = rotd*0.017453292519943295;
        // Rotates about (x,y): the e and f terms put (x,y) back at itself. For 90 degrees the
        // matrix is 0 -1 1 0 with e=x-y and f=x+y, so the point (x,y) maps to (x,y).
        transform(Math.cos(rotd), -Math.sin(rotd), Math.sin(rotd), Math.cos(rotd),
            x - (x * Math.cos(rotd)) - (y * Math.sin(rotd)),
            y - (x * -Math.sin(rotd)) - (y * Math.cos(rotd)));
    }

    /**
     * Scale the current transformation matrix by <code>xs</code> in the horizontal
     * direction, and <code>ys</code> in the vertical direction.
     * @see #rotate
     * @see #transform
     */
    void scale(float xs, float ys) {
        if (xs==1.0f && ys==1.0f)
            return;
        transform(xs,0,0,ys,0,0);
    }
    
    /**
     * Alters the coordinate system of the <code>PDFCanvas</code> using the indicated <code>AffineTransform</code>. 
     * <p>This method alters the coordinate system of the canvas. This means that <i>all</i>
     * subsequent drawing operations will be relative to the new coordinate system.
     * You can restore the original coordinate system using {@link #restore}.
     * @param at the AffineTransform to use
     * @see #rotate
     */
    public void transform(AffineTransform at) {
        double[] m = new double[6];
        at.getMatrix(m);
        // getMatrix order (m00 m10 m01 m11 m02 m12) matches the PDF a b c d e f order.
        transform((float)m[0],(float)m[1],(float)m[2],(float)m[3],(float)m[4],(float)m[5]);
    }

    
    /**
     * Alters the coordinate system of the <code>PDFCanvas</code> using the indicated transform.
     * The values of <code>[a b c d e f]</code> represent a 3x3 matrix (with the final column
     * always <code>0 0 1</code>) ie. the transform matrix looks like:
     *
     * <pre class="example">
     * [ a b 0 ]
     * [ c d 0 ]
     * [ e f 1 ]
     * </pre>
     *
     * <p>This method alters the coordinate system of the canvas. This means that <i>all</i>
     * subsequent drawing operations will be relative to the new coordinate system.
     * You can restore the original coordinate system using {@link #restore}.
     * @throws IllegalArgumentException if the matrix is degenerate or contains non-finite values
     * @see #rotate
     */
    public void transform(double a, double b, double c, double d, double e, double f) {
        // Rejects a zero determinant (a*d equal to c*b), which cannot be inverted. The second test
        // is true only when the sum is NaN, which happens when any entry is NaN or when infinities
        // of opposite sign are present.
        if (a*d==c*b || a+b+c+d+e+f!=a+b+c+d+e+f)
            throw new IllegalArgumentException("Transform results in degenerate matrix");
        writeFloat((float)a);
        writeSpace();
        writeFloat((float)b);
        writeSpace();
        writeFloat((float)c);
        writeSpace();
        writeFloat((float)d);
        writeSpace();
        writeFloat((float)e);
        writeSpace();
        writeFloat((float)f);
        writeOperator(" cm\n");
    }

    /**
     * Draw an image onto the canvas between co-ordinates (x1, y1) and (x2, y2).
     * @see PDFImage
     */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
        drawXObject(image,x1,y1,x2,y2);
    }

    /**
     * Draw a canvas onto this canvas between co-ordinates (x1, y1) and (x2, y2).
     * The canvas will be stretched or shrunk as necessary so that its
     * dimensions match the co-ordinates given.
     * @throws IllegalArgumentException if the canvas is this canvas or is not an XObject
     * @see PDFCanvas
     */
    public void drawCanvas(PDFCanvas canvas, float x1, float y1, float x2, float y2) {
        if (canvas == this)
            throw new IllegalArgumentException("Can't draw canvas on itself!");
        // Only canvases typed as XObject can be drawn; page canvases have to be cloned with the
        // copy constructor first.
        if (!(canvas.getStreamDictionary().containsKey("Type") && canvas.getStreamDictionary().getName("Type").matches("XObject")))
            throw new IllegalArgumentException("Can't draw another pages canvas directly - clone it first");
        drawXObject(canvas,x1,y1,x2,y2);
        // Transparency in a drawn canvas makes this canvas transparent too.
        if (canvas.hasTransparency())
            markTransparent();
    }
    
    void drawXObject(PDFStream image, float x1, float y1, float x2, float y2) {
        if (x1>x2) { float z = x1; x1 = x2; x2 = z; }
        if (y1>y2) { float z = y1; y1 = y2; y2 = z; }
        PDFObject filter = image.getStreamDictionary().get("Filter");
        // A DCT image covering exactly the whole canvas is recorded as a full-page image.
        if (filter instanceof PDFName && ((PDFName)filter).matches("DCTDecode")) {
            if (x1==0 && y1==0 && x2==getWidth() && y2==getHeight())
                getOutputProfile().set(OutputProfile.Feature.FullPageImage);
        }
        // Without a BBox (an image) the object occupies the unit square, so a range of 1 makes the
        // scale equal to the target size. For example, BBox [0 0 200 100] drawn into
        // (10,20)-(110,70) gives 0.5 0 0 0.5 10 20 cm.
        float xrange = 1;
        float yrange = 1;
        float xwidth = x2-x1;
        float yheight = y2-y1;
        PDFArray bbox = image.getStreamDictionary().getArray("BBox");
        if (bbox != null) {
            PDFArray matrix = image.getStreamDictionary().getArray("Matrix");
            if (matrix != null) {
                float[] bounds = PDFArray.transformBox(bbox,matrix);
                xrange = Math.abs(bounds[2]-bounds[0]);
                yrange = Math.abs(bounds[3]-bounds[1]);
                // With a Matrix, the transformed BBox is measured and the origin is shifted so the
                // box's lower-left corner lands at (x1,y1) after scaling.
                x1 -= Math.min(bounds[0],bounds[2]) * (xwidth/xrange);
                y1 -= Math.min(bounds[1],bounds[3]) * (yheight/yrange);
            } else {
                xrange = bbox.getNumber(2).floatValue() - bbox.getNumber(0).floatValue(); 
                yrange = bbox.getNumber(3).floatValue() - bbox.getNumber(1).floatValue(); 
                x1 -= bbox.getNumber(0).floatValue() * (xwidth/xrange);
                y1 -= bbox.getNumber(1).floatValue() * (yheight/yrange);
            }
        }
        // Bracketed by save/restore so the cm, clip and opacity apply only to this object. save()
        // throws if a path is open.
        save();
        if (!(image instanceof PDFImage)) { // reset the text and graphics state for anything but an image
            // Form content starts from default text and graphics parameters, so settings left by
            // this canvas do not leak into it. Images do not use these operators and skip the
            // reset.
            writeOperator("0 Tc 0 Tw 100 Tz 0 TL 0 Tr 0 Ts 0 g 1 w 0 j 0 J [] 0 d\n");
            float opacity = (image instanceof PDFCanvas) ? ((PDFCanvas)image).getOpacity() : 1;
            if (opacity != 1) {
                writeOperand(PDFStyle.OPACITY_STATES[(int)((float)opacity*255f)]);
                writeOperator("gs\n");
            }
        }
        transform(xwidth/xrange, 0, 0, yheight/yrange, x1, y1);
        String clip = (image instanceof PDFImage) ? ((PDFImage)image).getClipPath() : null;
        // The image's clip path is installed with W n before Do, so it limits only this image.
        if (clip != null)
            writeOperator(clip + " W n\n");
        writeOperand(image);
        writeOperator("Do\n");
        restore();
    }

    /**
     * Return the tagger for this PDFCanvas
     * @see Tagger
     */
    final Tagger getTagger() {
        return tagger;
    }
    
    /**
     * Begin a Tag on this canvas with the specified <code>name</code> and optional attributes.
     * Call {@link #endTag} once the content ends to close it.
     * @param name the name of the tag
     * @param attributes the optional attributes of the tag
     */
    public void beginTag(String name, Map attributes) {
        tagger.beginTag(name, attributes);
    }
    
    /**
     * Close the most recent tag.
     */
    public void endTag() {
        tagger.endTag();
    }
    
    /**
     * <p>Draw the contents of the given Box onto the canvas, offset by (x, y).
     * @throws IllegalStateException if a path is open
     */
    public void drawLayoutBox(LayoutBox box, float x, float y) {
        if (box.isEmpty())
            return;

        // The box must be flushed before it can be drawn
        if (!box.isFlushed())
            box.flush();

        if (pathOpen)
            throw new IllegalStateException("Can't draw a layout box with an open path");

        // Avoid rewriting the character spacing, word spacing and style
        // when they haven't changed, and position text relative to the previous box


        float letterspace = 0;
        float wordspace = 0;
        float cx = Float.NaN;
        float cy = Float.NaN;
        PDFStyle oldstyle = style;
        setStyle(box.getStyle());
        LayoutBox.Box[] boxes = box.getBoxes();
        if (boxes.length == 0)
            return;

        // Text is drawn first; underlines, strikeouts and images are drawn afterwards
        List images = new ArrayList();
        ArrayList drawagain = new ArrayList();
        PDFStyle tempStyle = null;
        Locale locale = null;

        // Set the flag before any text is added to the page
        getOutputProfile().set(OutputProfile.Feature.StreamContainsText);
        writeOperator("BT\n");

        for (int i=0;i<boxes.length;i++) {
            List v = boxes[i].getTags();
            if (v != null) {
                for (int j=0;j<v.size();j++) {
                    Object tag[] = (Object[])v.get(j);
                    if (tag[0].equals("tag"))
                        tagger.beginTag(((String)tag[1]), (Map)tag[2]);
                    else if (tag[0].equals("endtag"))
                        tagger.endTag();
                    else // language
                        tagger.beginLanguage(((String)tag[1]),(Locale)tag[2]);
                }
            }

            if (boxes[i] instanceof LayoutBox.Text) {
                LayoutBox.Text textbox = (LayoutBox.Text)boxes[i];

                float olw = letterspace;
                float oww = wordspace;
                letterspace = textbox.getCharSpacing();
                wordspace = textbox.getWordSpacing();
                // Tc and Tw are written only when they change from the previous box, starting from
                // the text-state default of 0.
                if (olw != letterspace) {
                    writeFloat(letterspace);
                    writeOperator(" Tc ");
                }
                if (oww != wordspace) {
                    writeFloat(wordspace);
                    writeOperator(" Tw ");
                }
                float cx2 = textbox.getLeft() + x;
                float cy2 = textbox.getBaseline() + y;
                // NaN marks that no text position has been set in this BT block. The first box is
                // placed absolutely with Tm, and later ones with Td relative to the previous box.
                // For example, (72,700) and then (72,686) write "1 0 0 1 72 700 Tm" and then "0
                // -14 Td".
                if (Float.isNaN(cx)) {
                    writeOperator("1 0 0 1 ");
                    writeFloat(cx2);
                    writeSpace();
                    writeFloat(cy2);
                    writeOperator(" Tm");
                } else {
                    writeFloat(cx2-cx);
                    writeSpace();
                    writeFloat(cy2-cy);
                    writeOperator(" Td");
                }
                cx = cx2;
                cy = cy2;
                boolean atag = false;
                locale = ((getPDF()==null) ? null : getPDF().getLocale());
                textbox.rewind();
                while (textbox.nextRun()) {
                    writeOperator("\n");
                    Locale loc2 = (locale==null) ? null : textbox.getRunLocale();
                    // Opens a language span only when the run's language differs from the current
                    // one; the previous span is closed first. No spans are written when the canvas
                    // has no document, because locale is then null.
                    if (loc2 != locale && loc2 != null && !(loc2.getLanguage().equals(locale.getLanguage()))) {
                        if (atag)
                            writeOperator("EMC\n");
                        atag = true;
                        locale = loc2;
                        writeOperator("/Span<</Lang("+locale.getLanguage()+")>>BDC\n");
                    } 
                    PDFStyle boxstyle = textbox.getRunStyle();
                    // Style is compared by identity, so consecutive runs sharing a style object
                    // are applied once.
                    if (boxstyle != tempStyle) {
                        setStyle(boxstyle);
                        applyStyle();
                        tempStyle = boxstyle;
                    }

                    // On a PDFException the standard font is replaced with a fresh instance and
                    // the run is retried once. A second failure is logged and that run is skipped.
                    try {
                        textbox.writeRun(pageStyle.getFont(), contentWriter.getOutputStream());
                    } catch (PDFException e) {
                        // Replace the font with a fresh instance and try once more
                        registerStandardFont(pageStyle.getFont());
                        setStyle(boxstyle);
                        applyStyle();
                        try {
                            textbox.writeRun(pageStyle.getFont(), contentWriter.getOutputStream());
                        } catch (PDFException e2) {
                            PDF.LOGGER.warning("CV1","Font table full", e2);
                        }
                    }
                }
                if (atag)
                    writeOperator("\nEMC");
                writeOperator("\n");

                if (style.getUnderlineType() != 0) {
                    // Underline bar: top at baseline + size·(position − thickness/2), height
                    // size·thickness. For example, size 12, position -0.1 and thickness 0.05 put
                    // it 1.5 below the baseline, 0.6 high.
                    float ucy = textbox.getBaseline() + y + (style.getFontSize() * (style.getFont().getUnderlinePosition()-style.getFont().getUnderlineThickness()/2));
                    float ucx = boxes[i].getLeft() + x;
                    float ucw = boxes[i].getContentWidth();
                    float uch = style.getFontSize() * style.getFont().getUnderlineThickness();
                    // drawagain holds a style followed by the one or two rectangles drawn with it.
                    // They are replayed after ET because rectangle and fill operators are not
                    // allowed inside a text object.
                    drawagain.add(style);
                    drawagain.add(new float[] {ucx,ucy,ucw,uch});
                    // Type 2 is a double underline: the second bar sits 2.25 bar-heights below the
                    // first.
                    if (style.getUnderlineType()==2) {
                        ucy -= (uch*2.25);
                        drawagain.add(new float[] {ucx,ucy,ucw,uch});
                    }
                }
                if (style.isStrikeout()) {
                    float ucy = textbox.getBaseline() + y + (style.getFontSize() * (style.getFont().getStrikeoutPosition()-style.getFont().getUnderlineThickness()/2));
                    float ucx = boxes[i].getLeft() + x;
                    float ucw = boxes[i].getContentWidth();
                    float uch = style.getFontSize() * style.getFont().getUnderlineThickness();
                    drawagain.add(style);
                    drawagain.add(new float[] {ucx,ucy,ucw,uch});
                }
            } else {
                images.add(boxes[i]);
            }
        }
        
        // Resets spacing so text drawn later in this stream does not inherit it.
        if (letterspace != 0)
            writeOperator("0 Tc ");
        if (wordspace != 0)
            writeOperator("0 Tw ");

        List l = box.getTrailingTags();
        if (l != null) {
            for (int i=0;i<l.size();i++) {
                Object tag[] = (Object[])l.get(i);
                if (tag[0].equals("tag"))
                    tagger.beginTag(((String)tag[1]), (Map)tag[2]);
                else if (tag[0].equals("endtag"))
                    tagger.endTag();
            }
        }

        writeOperator("ET\n");

        // Draw underlines and strikeouts
        for (int i=0;i<drawagain.size();i++) {
            if (drawagain.get(i) instanceof PDFStyle) {
                setStyle((PDFStyle)drawagain.get(i));
                applyStyle();
            } else {
                float[] f = (float[])drawagain.get(i);
                writeFloat(f[0]);
                writeSpace();
                writeFloat(f[1]);
                writeSpace();
                writeFloat(f[2]);
                writeSpace();
                writeFloat(f[3]);
                writeOperator(" re f\n");
            }
        }

        // Images are drawn after ET because drawImage uses cm and Do, which are not allowed inside
        // BT/ET.
        for (int i=0;i<images.size();i++) {
            LayoutBox.Box c = (LayoutBox.Box)images.get(i);
            PDFImage img = c.getImage();
            if (img != null) {
                float xx = c.getLeft() + x;
                float yy = c.getBottom() + y;
                float xx2 = c.getRight() + x;
                float yy2 = c.getTop() + y;
                drawImage(img, xx,yy,xx2,yy2);
            }
        }

        // Restores the caller's style object; pageStyle stays as last applied by the text runs.
        style = oldstyle;
    }

    /**
     * Mark the content of this canvas as a watermark, a background, or both.
     * @param watermark if true, mark this content as a watermark
     * @param background if true, mark this content as a background
     */
    public void setWatermarkOrBackground(boolean watermark, boolean background) {
        // 1 marks a watermark, 2 a background, 3 both, and 0 neither.
        getStreamDictionary().putInternal("OCG", PDFNumber.valueOf((watermark?1:0) + (background?2:0)));
    }

    private static final class SavedState {
        public final PDFStyle style;
        public final PDFStyle pagestyle;

        public SavedState(PDFStyle style, PDFStyle pagestyle) {
            // The style may be null here, but pageStyle never is, since every constructor sets it.
            this.style = (style==null)?null:(PDFStyle)style.clone();
            this.pagestyle = (PDFStyle)pagestyle.clone();
        }
    }
}
