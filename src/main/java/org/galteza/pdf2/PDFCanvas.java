package org.galteza.pdf2;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

import org.galteza.util.BackedInputStream;
import org.galteza.util.IdentityMap;

/**
 * A canvas for drawing vector graphics on.
 * <p>
 * To use a <code>PDFCanvas</code>, first create one at your own specified width and height, draw the
 * content you want to use using the API methods documented here, then call
 * {@link PDFPage#drawCanvas PDFPage.drawCanvas} to make it appear on a page.
 * Content previously drawn on a page can also be drawn in a <code>PDFCanvas</code> by using
 * the {@link #PDFCanvas(PDFPage) constructor}, then making your own modifications,
 * then finally calling <code>drawCanvas</code>. The bounds of the
 * <code>PDFCanvas</code> (ie, from (0,0) to (<code>width,height</code>)) will map to
 * the bounds passed to <code>drawCanvas</code>.
 * </p><p>
 * As with {@link PDFPage} you can set the styling for the canvas
 * with {@link #setStyle}.
 * </p>
 */
public class PDFCanvas extends PDFStream {

    private PDFStyle style, pageStyle;
    private boolean pathOpen;
    private int resourceCounter;
    private ArrayList saveStack;
    private float pathX, pathY;
    private float width, height;
    private final float alpha;
    private OutputProfile outputProfile;
    private Map properties;
    private PDFStreamWriter contentWriter;

    PDFCanvas(float width,float height,PDFDictionary resources, boolean asForm) {
        this(width,height,1,resources,asForm);
    }

    PDFCanvas(float width,float height,float alpha,PDFDictionary resources,boolean asForm) {
        this.width = width;
        this.height = height;
        resourceCounter = -1;
        pageStyle = new PDFStyle();
        style = new PDFStyle();

        contentWriter  = new PDFStreamWriter(this);
        if (resources == null)
            resources = new PDFDictionary();
        // The resources live in an extra entry that all resource lookups use. They are also
        // written as the real /Resources key only when the canvas is a Form XObject.
        getDict().putExtra("Resources", resources);
        PDFArray procSet = resources.getOrCreateArray("ProcSet",4);
        if (procSet.size()==0)
            procSet.add(new PDFName("PDF"));
        if (asForm) {
            // Make it a Form XObject.
            getDict().put("Type",new PDFName("XObject"));
            getDict().put("Subtype",new PDFName("Form"));
            getDict().put("Resources",getDict().getExtra("Resources"));
            getDict().put("BBox",new PDFArray(0,0,this.width,this.height));
        }
        // Alpha is clamped to the range 0 to 1. Any value below 1 turns the form into a
        // transparency group.
        this.alpha = Math.max(Math.min(1,alpha),0);
        if (this.alpha != 1) {
            PDFDictionary groupdict = getDict().getOrCreateDictionary("Group");
            groupdict.put("S",new PDFName("Transparency"));
        }
    }

    void onAttach(XRefTable ev) {
        // Attaching the canvas closes its stream first.
        flush();
    }

    float getAlpha() {
        return alpha;
    }

    /**
     * Create a new PDFCanvas which can be used with {@link PDFPage#drawCanvas}, as if it were a Form XObject.
     * The style may be changed with {@link #setStyle}.
     * The position (0,0) on the PDFCanvas corresponds to the bottom left in
     * the page, and (<code>width</code>,<code>height</code>) is the top right.
     * @param width the width of the Canvas
     * @param height the height of the Canvas
     */
    public PDFCanvas(float width,float height) {
        this(width,height,1);
    }

    /**
     * Create a new PDFCanvas with some initial transparency
     */
    public PDFCanvas(float width,float height,float alpha) {
        this(width,height,alpha,null,true);
    }

    /**
     * Create a new PDFCanvas from the contents of an existing page. 
     * This canvas can be modified and {@link PDFPage#drawCanvas drawn} on another
     * page or on another canvas.
     */
    public PDFCanvas(PDFPage page) {
        this(0,0,1,null,true);
        // Use the CropBox if one is set, otherwise the MediaBox
        PDFArray box = null;
        // CropBox and MediaBox may be inherited from parent page-tree nodes, so each search walks
        // the Parent chain. The CropBox search runs to completion first, so an inherited CropBox
        // wins over a MediaBox set on the page itself.
        for (PDFDictionary dict = page ; box==null && dict!=null ; dict = dict.getDictionary("Parent"))
            box = dict.getArray("CropBox");
        for (PDFDictionary dict = page ; box==null && dict!=null ; dict = dict.getDictionary("Parent"))
            box = dict.getArray("MediaBox");
        if (box==null)
            throw new IllegalArgumentException("No MediaBox set on page");
        // Box entries are llx lly urx ury, so for example 0 0 612 792 gives a size of 612 x 792.
        this.width = box.getNumber(2).getFloat() - box.getNumber(0).getFloat();
        this.height = box.getNumber(3).getFloat() - box.getNumber(1).getFloat();
        // The matrix is written before the page content is copied in, so it applies to all of that
        // content. For 90 and 270 the width and height are swapped, so the canvas is upright.
        int rotate = page.getPageOrientation();
        if (rotate==0) {
            // Shift the box's lower-left corner to the canvas origin.
            transform(1,0,0,1,-box.getNumber(0).getFloat(),-box.getNumber(1).getFloat());
        } else if (rotate==270) {
            float t = width;
            this.width = height;
            this.height = t;
            // Swap width and height, then map the page content into the swapped canvas using the
            // 270 degree matrix with x offset equal to the new width.
            transform(0,1,-1,0,this.width,0);
        } else if (rotate==180) {
            // Turn the content half a turn and shift it by the full width and height so it lands
            // back inside the canvas.
            transform(-1,0,0,-1,this.width,this.height);
        } else if (rotate==90) {
            float t = width;
            this.width = height;
            this.height = t;
            // Swap width and height, then map the page content into the swapped canvas using the
            // 90 degree matrix with y offset equal to the new height.
            transform(0,-1,1,0,0,this.height);
        }
        try {
            InputStream in = page.getContentStream();
            // The page's decoded content becomes the start of this canvas's stream. Later drawing
            // calls are appended after it.
            PDFObject.copyStream(in,contentWriter.getOutputStream());
            in.close();
        }
        catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
        // Reset so the next resourceName call rescans the copied resources, and new names then
        // follow the highest existing "R" number.
        resourceCounter = -1;
        PDFDictionary resources;
        resources = page.getDictionary("Resources");
        // Resources are deep-copied so that adding resources here never changes the source page's
        // dictionary.
        if (resources!=null)
            resources = (PDFDictionary)resources.deepCopy(new IdentityMap());
        else
            resources = new PDFDictionary();
        getDict().putExtra("Resources", resources);
        getDict().put("Resources",resources);
        // Rewrite the BBox, because the delegated constructor wrote it with a 0 x 0 size.
        getDict().put("BBox",new PDFArray(0,0,this.width,this.height));
    }

    /**
     * Create a PDFCanvas and copy the content and style from another.
     * The cloned canvas may now be changed independantly of the original.
     * Note that this constructor will throw an IllegalStateException if the
     * original canvas has not been {@link #flush flushed}.
     */
    public PDFCanvas(PDFCanvas source) {
        // A clone copies the finished stream, so content still held in an open writer would be
        // lost.
        if (!source.isFlushed())
            throw new IllegalStateException("Can't clone an open PDFCanvas - call flush first");
        copyFrom(source,true);
        this.pageStyle = new PDFStyle(source.pageStyle);
        style = new PDFStyle(source.style);
        pathOpen = source.pathOpen;
        resourceCounter = source.resourceCounter;
        pathX = source.pathX;
        pathY = source.pathY;
        width = source.width;
        height = source.height;
        // Styles, profile and resources are copied so the clone can change independently. The
        // properties map is shared rather than copied.
        outputProfile = new OutputProfile(source.getOutputProfile(),null);
        properties = source.properties;
        alpha = source.alpha;
        PDFObject resources = (PDFDictionary)source.getDict().getExtra("Resources");
        resources = resources.deepCopy(new IdentityMap());
        getDict().put("Type",new PDFName("XObject"));
        getDict().put("Subtype",new PDFName("Form"));
        getDict().put("Resources",resources);
        getDict().putExtra("Resources",resources);
        getDict().put("BBox",new PDFArray(0,0,source.getWidth(),source.getHeight()));
    }

    boolean isFlushed() {
        return contentWriter==null;
    }

    PDFStreamWriter getContentWriter() {
        return contentWriter;
    }

    /**
     * Create a PDFCanvas from a resource bundle, loaded from a properties file
     * in the resources/canvases folder or, failing that, as a ResourceBundle of
     * the given name. The "width" and "height" keys give the size, the "action"
     * key is written as the content, any resource.* keys are parsed into the
     * resources dictionary and any other keys are kept as properties.
     */
    public PDFCanvas(String canvas, float alpha) throws MissingResourceException {
        // A dotted canvas name maps to a path, so "a.b" loads resources/canvases/a/b.properties.
        // If no such file exists, the name is looked up as a ResourceBundle.
        InputStream in = getClass().getResourceAsStream("resources/canvases/"+canvas.replace('.','/')+".properties");
        ResourceBundle bundle;
        if (in!=null) {
            try {
                bundle = new PropertyResourceBundle(in);
                in.close();
            } catch (IOException e) { throw PDFObject.wrapException(e); }
        }
        else {
            bundle = ResourceBundle.getBundle(canvas);
        }
        this.width = Float.parseFloat(bundle.getString("width"));
        this.height = Float.parseFloat(bundle.getString("height"));
        resourceCounter = -1;
        this.pageStyle = new PDFStyle();
        style = new PDFStyle();
        getDict().put("Type",new PDFName("XObject"));
        getDict().put("Subtype",new PDFName("Form"));
        getDict().put("BBox",new PDFArray(0,0,width,height));
        PDFDictionary resources = new PDFDictionary();
        getDict().putExtra("Resources",resources);
        getDict().put("Resources",resources);
        // The content is wrapped in q/Q so that the alpha graphics states set below do not leak
        // past the end of this canvas.
        writeString("q\n");
        if (alpha < 1) {
            // Alpha picks a prebuilt state by alpha*255, so for example 0.5 selects entry 127.
            // Alpha of 1 or more writes nothing.
            writeObject(PDFStyle.fillAlphaStates[(int)(alpha*0xFF)]);
            writeString("gs\n");
            writeObject(PDFStyle.strokeAlphaStates[(int)(alpha*0xFF)]);
            writeString("gs\n");
        }
        writeString(bundle.getString("action"));
        writeString("\nQ\n");

        properties = new HashMap();
        for (Enumeration e = bundle.getKeys() ; e.hasMoreElements() ; ) {
            String key = (String)e.nextElement();
            // Dotted keys build nested dictionaries, so "resource.Font.F1" stores the parsed value
            // under /Font /F1 in the resources.
            if (key.startsWith("resource.")) {
                PDFDictionary dict = resources;
                String value = bundle.getString(key);
                key = key.substring(key.indexOf('.')+1);
                int dot;
                while ((dot = key.indexOf('.'))>0) {
                    dict = dict.getOrCreateDictionary(key.substring(0,dot));
                    key = key.substring(dot+1);
                }
                try {
                    PdfTokenizer in2 = new PdfTokenizer(BackedInputStream.getInstance(PDFObject.toBytes(value)));
                    dict.put(key,new ObjectParser(in2).readObject());
                    in2.close();
                } catch (IOException ex) { throw PDFObject.wrapException(ex); }
            }
            else if (!key.equals("width") && !key.equals("height") && !key.equals("action")) {
                properties.put(key,bundle.getString(key));
            }
        }
        properties = Collections.unmodifiableMap(properties);
        // Alpha has already been written into the content, so the canvas reports 1 and drawForm
        // does not apply it a second time.
        this.alpha = 1;
        // The stream is closed here, so the canvas can be cloned straight away.
        flush();
    }

    /**
     * Close off the current content stream and write it to the PDF. Writing
     * more content afterwards reopens the stream.
    */
    public void flush() {
        // Closing the stream inside a save or in mid-path would leave an unbalanced q or an
        // unfinished path in the written content.
        if (saveStack!=null && saveStack.size()>0)
            throw new IllegalStateException("Can't flush a canvas between a save/restore");
        if (pathOpen)
            throw new IllegalStateException("Can't flush a canvas with an open path");
        if (contentWriter != null)
            contentWriter.finish();
        contentWriter = null;
    }

    private void beginContent() {
        try {
            contentWriter = new PDFStreamWriter(this);
            // Reopening a flushed canvas copies the decoded existing content into the new writer,
            // so later writes append to it rather than replacing it.
            if (!isEmpty()) {
                InputStream in;
                in = getDecodedStream();
                PDFObject.copyStream(in,contentWriter.getOutputStream());
                in.close();
            }
        }
        catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    PDFObject shallowCopy() {
        PDFCanvas can =  (PDFCanvas)super.shallowCopy();
        // When shallowCopy yields another instance, it gets its own copies of the styles and
        // profile rather than sharing the mutable ones.
        if (can != this) {
            if (style != null)
                can.style = new PDFStyle(style);
            if (pageStyle != null)
                can.pageStyle = new PDFStyle(pageStyle);
            if (outputProfile != null)
                can.outputProfile = new OutputProfile(outputProfile, null);
        }
        return can;
    }

    Map getProperties() {
        return properties;
    }

    OutputProfile getOutputProfile() {
        // A canvas not yet in a document keeps its own default profile. Once it is attached, the
        // document's profile is used.
        if (getDocument() == null) {
            if (outputProfile == null)
                outputProfile = new OutputProfile(OutputProfile.Default, null);
            return outputProfile;
        }
        return getDocument().getBasicOutputProfile();
    }

    /**
     * Write raw PDF operators straight into the canvas - this is not normally needed
     */
    public void rawWrite(String op) {
        applyStyle();
        op = op.trim();
        writeString("% rawWrite begin\n"+op+"\n% rawWrite end\n");
    }

    /**
     * Get the width
     */
    public float getWidth() {
        return width;
    }

    /**
     * Get the height
     */
    public float getHeight() {
        return height;
    }

    void writeBytes(byte[] b) {
        // Unlike the other write methods, this does not reopen a flushed stream. It is only valid
        // after another write has opened one.
        contentWriter.writeBytes(b);
    }

    void writeFloat(float f) {
        try {
            if (contentWriter==null)
                beginContent();
            PDFNumber.writeFloat(f,contentWriter.getOutputStream());
        }
        catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    void writeInt(int i) {
        try {
            if (contentWriter==null)
                beginContent();
            PDFNumber.writeInt(i,contentWriter.getOutputStream());
        }
        catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    void writeString(String s) {
        try {
            if (contentWriter==null)
                beginContent();
            int sl = s.length();
            for (int pp=0;pp<sl;pp++) {
                char c = s.charAt(pp);
                // Content is written one byte per character. Characters above 0xFF become '?'.
                contentWriter.getOutputStream().write((c > 0xff) ? '?' : (byte)c);
            }
        }
        catch (IOException e) {
            throw PDFObject.wrapException(e);
        }
    }

    void writeObject(PDFObject obj) {
        if (obj != null) {
            try {
                if (contentWriter==null)
                    beginContent();
                // Dictionaries, streams and colour spaces are written by resource name, for
                // example "/R3". Other objects are written inline. Either way a trailing space
                // separates the object from the next operator.
                if ((obj instanceof PDFDictionary) || (obj instanceof PDFStream) || (obj instanceof PDFColorSpace)) {
                    contentWriter.getOutputStream().write('/');
                    PDFName.encode(resourceName(obj)).writeTo(contentWriter.getOutputStream());
                }
                else {
                    obj.writeObject(null,contentWriter.getOutputStream(),null,0,0);
                }
                contentWriter.writeByte((byte)' ');
            }
            catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
    }

    void writeSpace() {
        // Like writeBytes, this relies on an earlier write having opened the stream.
        contentWriter.writeByte((byte)' ');
    }

    /*
     * If a PDFObject is part of a Canvas Resource Dictionary, return the
     * name it's under, else register it for use on the page with
     * newResourceName()
     */
    String resourceName(PDFObject obj) {
        String type = null;
        // The order of these tests matters: fonts, colour spaces, images and patterns are matched
        // before the generic stream test, which goes by the /Type and /Subtype names.
        if (obj instanceof PDFFont) {
            type = "Font";
        }
        else if (obj instanceof PDFColorSpace) {
            type = "ColorSpace";
        }
        else if (obj instanceof PDFImage) {
            type = "XObject";
        }
        else if (obj instanceof GradientPattern) {
            type = "Pattern";
        }
        else if (obj instanceof PDFDictionary && ((PDFDictionary)obj).containsKey("Type") && ((PDFDictionary)obj).getName("Type").equals("ExtGState")) {
            type = "ExtGState";
        }
        else if (obj instanceof PDFCanvas || obj instanceof PDFStream) {
            PDFDictionary oobj = ((PDFStream)obj).getDict();
            PDFName typename = oobj.getName("Type"), subtypename = oobj.getName("Subtype");
            if (typename!=null && typename.equals("Pattern")) {
                type = "Pattern";
            }
            else if ((subtypename!=null && subtypename.equals("Form")) || (typename!=null && typename.equals("XObject"))) {
                type = "XObject";
            }
        }
        if (type==null) {
            throw new IllegalArgumentException("Unidentified resource: "+obj.getClass()+" "+obj);
        }
        PDFDictionary resources = (PDFDictionary)getDict().getExtra("Resources");
        // On first use, numbering continues after the highest "Rn" name found in any resource
        // subdictionary. For example, existing R2 and R7 make the next name R8. Names like "Rx"
        // that are not numeric count as 0.
        if (resourceCounter==-1) {
            // Continue numbering after the highest existing "R" name
            resourceCounter = 0;
            for (Iterator i = resources.childIterator() ; i.hasNext() ; ) {
                PDFObject value = (PDFObject)i.next();
                if (value instanceof PDFDictionary) {
                    for (String key : (Set<String>)((PDFDictionary)value).keys()) {
                        if (key.charAt(0)=='R') {
                            int n = 0;
                            try { n = Integer.parseInt(key.substring(1)); }
                            catch (NumberFormatException e) { }
                            if (n > resourceCounter)
                                resourceCounter = n;
                        }
                    }
                }
            }
        }
        // Create the ProcSet array if it is missing, starting with /PDF.
        PDFArray procset  = resources.getArray("ProcSet");
        if (procset==null) {
            procset = new PDFArray(4);
            resources.put("ProcSet",procset);
            procset.add(new PDFName("PDF"));
        }
        PDFDictionary resdict = resources.getOrCreateDictionary(type);
        // Reuse the existing name when an equal object is already registered, so drawing the same
        // object twice adds only one resource entry.
        for (PDFDictionary.EntryCursor it = resdict.cursor() ; it.next() ; ) {
            if (it.getObject().equals(obj))
                return it.getKey();
        }
        String key = newResourceName(obj);
        resdict.put(key,obj);

        OutputProfile profile = getOutputProfile();
        // Record which output features this resource needs, for example transparency when the
        // graphics state sets CA.
        if(type.equals("ExtGState")) {
            PDFDictionary dict  = (PDFDictionary)obj;
            if (dict.containsKey("CA"))
                profile.set(OutputProfile.Feature.Transparency);
        }
        else if (type.equals("Pattern")) {
            profile.set(OutputProfile.Feature.ColorSpacePattern);
        }
        else if (obj instanceof PDFColorSpace) {
            if (profile != null)
                ((PDFColorSpace)obj).addFeatures(profile); 
        }
        else if (obj instanceof PDFFont) {
            ((PDFFont)obj).checkProfile(profile);
        }
        else if (obj instanceof GradientPattern) {
            profile.set(OutputProfile.Feature.ShadingPattern);
        }
        else if (obj instanceof PDFImage) {
            ((PDFImage)obj).addOutputFeatures(profile);
        }
        else if (obj instanceof PDFCanvas) {
            profile.set(OutputProfile.Feature.StreamContainsFormXObject);
        }
        if (obj instanceof PDFStream && ((PDFStream)obj).getDict().containsKey("Filter")) {
            PDFObject filter = ((PDFStream)obj).getDict().get("Filter");
            // /Filter may be a single name or an array. A lone name is wrapped in an array so both
            // cases are read the same way.
            if (filter instanceof PDFName)
                filter = new PDFArray(filter);
            for (int offset= 0; offset < ((PDFArray)filter).size(); offset++) {
                PDFName filtername = ((PDFArray)filter).getName(offset);
                if(filtername.equals("JPXDecode")) {
                    getOutputProfile().set(OutputProfile.Feature.FilterJPX);
                }
                else if (filtername.equals("DCTDecode")) {
                    getOutputProfile().set(OutputProfile.Feature.FilterDCT);
                }
                else if (filtername.equals("LZWDecode")) {
                    getOutputProfile().set(OutputProfile.Feature.FilterLZW);
                }
                else if (filtername.equals("FlateDecode")) {
                    getOutputProfile().set(OutputProfile.Feature.FilterFlate);
                }
                else if (filtername.equals("JBIG2Decode")) {
                    getOutputProfile().set(OutputProfile.Feature.FilterJBIG2);
                }
                else if (filtername.equals("CCITTFaxDecode")) {
                    getOutputProfile().set(OutputProfile.Feature.FilterCCITT);
                }
                else if (filtername.equals("RunLengthDecode")) {
                    getOutputProfile().set(OutputProfile.Feature.FilterRLE);
                }
            }
            // This flag is set by setWatermarkOrBackground.
            if (((PDFStream)obj).getDict().hasExtra("OCG")) {
                getOutputProfile().set(OutputProfile.Feature.OptionalContent);
            }
        }
        // Add the ProcSet entry that matches the resource kind, without duplicates: /ImageI for
        // indexed images, /ImageB for one-component images, /ImageC for others, and /Text for
        // fonts.
        if (obj instanceof PDFCanvas) {
            PDFName procSetName = new PDFName("XObject");
            if (!procset.contains(procSetName)) {
                procset.add(procSetName);
            }
        }
        else if (obj instanceof PDFImage) {
            PDFImage image = (PDFImage)obj;
            PDFColorSpace cs = image.getImageColorSpace();
            if(cs != null) {
                PDFName procsetname;
                if(cs.getColorSpaceName().equals("Indexed"))
                    procsetname = new PDFName("ImageI");
                else if(cs.getComponents() == 1)
                    procsetname = new PDFName("ImageB");
                else
                    procsetname = new PDFName("ImageC");
                if(!procset.contains(procsetname))
                    procset.add(procsetname);
            }
        }
        else if (obj instanceof PDFFont) {
            PDFName procsetname = new PDFName("Text");
            if(!procset.contains(procsetname))
                procset.add(procsetname);
        }
        return key;
    }

    /**
     * Generate a new resource name: R1, R2, R3 and so on.
     * @param obj this is ignored
     */
    String newResourceName(PDFObject obj) {
        // Pre-increment, so a counter of 0 yields "R1".
        return "R"+(++resourceCounter);
    }

    PDFStyle getStyle() {
        return style;
    }

    /**
     * Set the current draw styling for a PDFCanvas.
     * From this point forwards, all graphics will be drawn using the supplied
     * style, which is stored rather than copied.
     * If the style has no font, the font and size of the current style are set on it.
     * @param style the drawing style to use
     */
    public void setStyle(PDFStyle style) {
        // The style is kept by reference, so later changes to it affect drawing. A style with no
        // font takes the current font and size. A null style is ignored.
        if (style != null) {
            if (style.getFont() == null && this.style != null)
                style.setFont(this.style.getFont(), this.style.getFontSize());
            this.style = style;
        }
    }

    void registerFont(PDFFont font) {
        if (font instanceof StandardFont) {
            String ff = font.getBaseName();
            PDFDictionary fontlist = (PDFDictionary)getDict().getExtra("Fonts");
            if (fontlist==null) {
                fontlist = new PDFDictionary();
                getDict().putExtra("Fonts",fontlist);
            }
            StandardFont font2 = (StandardFont)fontlist.get(ff);
            // Replace the cached standard font with a fresh instance of the same font code.
            // drawLayoutBox uses this to retry after a FontException.
            fontlist.put(ff,new StandardFont(font2.getType())); // Always override whatever was there before
        }
    }

    PDFFont addFont(PDFFont font) {
        if (font instanceof StandardFont) {
            String ff = font.getBaseName();
            PDFDictionary fontlist = (PDFDictionary)getDict().getExtra("Fonts");
            if (fontlist==null) {
                fontlist = new PDFDictionary();
                getDict().putExtra("Fonts",fontlist);
            }
            // Standard fonts are shared by base name, so the first instance added is the one every
            // later caller gets back.
            PDFFont font2 = (PDFFont)fontlist.getDictionary(ff);
            if (font2==null)
                fontlist.put(ff,font);
            else if (font!=font2)
                font = font2;
        }
        return font;
    }

    void applyStyle() {
        if (style==null)
            throw new IllegalStateException("Style must be set first");
        style.writeChanges(pageStyle,this);
    }

    /**
     * Draw a line in graphics
     */
    public void drawLine(float x1,float y1, float x2, float y2) {
        if (x1!=x2 || y1!=y2) {
            // The fill is cleared so that pathPaint strokes only, writing "S". The fill is then
            // restored. A zero-length line draws nothing.
            Paint oldfillcolor = style.getFillColor();
            style.setFillColor(null);
            pathMove(x1,y1);
            pathLine(x2,y2);
            pathPaint();
            style.setFillColor(oldfillcolor);
        }
    }

    /**
     * Draw a rectangle in PDF graphics
     */
    public void drawRectangle(float x1,float y1, float x2, float y2) {
        // When nothing is drawable, any path that was already open is discarded, so it cannot leak
        // into the next operation.
        if (pathRectangle(x1,y1,x2,y2))
            pathPaint();
        else if (pathOpen)
            pathCancel();
    }

    /**
     * Draw a rectangle with rounded corners in PDF graphics
     */
    public void drawRoundedRectangle(float x1,float y1,float x2,float y2,float curve) {
        if (pathRoundedRectangle(x1,y1,x2,y2,curve))
            pathPaint();
        else if (pathOpen)
            pathCancel();
    }

    /**
     * Draw a straight-lined polygon in PDF graphics. The polygon does not
     * need to be closed (the first and last points joined).
     */
    public void drawPolygon(float[] xPoints,float[] yPoints) {
        if (pathPolygon(xPoints,yPoints))
            pathPaint();
        else if (pathOpen)
            pathCancel();
    }

    /**
     * Draw a circle
     */
    public void drawCircle(float x,float y,float radius) {
        drawEllipseArc(x - radius,y - radius,x + radius,y + radius,0,360);
    }

    /**
     * Draw an ellipse
     */
    public void drawEllipse(float x1,float y1, float x2, float y2) {
        drawEllipseArc(x1,y1,x2,y2,0,360);
    }

    /**
     * Draw an arc of the ellipse fitted into the given rectangle
     */
    public void drawEllipseArc(float x1,float y1, float x2, float y2, float start, float end) {
        if (start != end) {
            if (x1>x2) { float t = x1; x1 = x2; x2 = t; }
            if (y1>y2) { float t = y1; y1 = y2; y2 = t; }
            float w = (x2-x1)/2, h = (y2-y1)/2;
            // Move to the point at angle "start" on the ellipse centred at (x1+w, y1+h), using the
            // same angle convention as pathArc, which derives the centre from this point.
            pathMove((float)(x1+w+w*Math.sin(start*Math.PI/180)),(float)(y1+h+h*Math.cos(start*Math.PI/180)));
            // Bring start to or below end so the arc is swept in the increasing, clockwise
            // direction. For example, 270 to 90 becomes -90 to 90, passing through the top.
            while(start > end)
                start -= 360;
            if (pathArc(w*2,h*2,start,end))
                pathPaint();
            // Clear the path flag so the next drawing call starts a fresh path and reapplies the
            // style.
            pathOpen = false;
        }
    }

    /**
     * Draw an arc of a circle
     */
    public void drawCircleArc(float x,float y,float radius, float start, float end) {
        drawEllipseArc(x - radius,y - radius,x + radius,y + radius,start,end);
    }

    /**
     * Draw an arbitrary outline on the canvas
     */
    public void drawShape(Shape shape) {
        if (pathShape(shape))
            pathPaint();
    }

    /**
     * Intersect the canvas clipping region with a rectangle.
     */
    public void clipRectangle(float x1,float y1, float x2, float y2) {
        // Clipping needs a style for applyStyle, so one is built from the current page state if
        // none is set.
        if (style == null)
            setStyle(new PDFStyle(pageStyle));
        if (pathRectangle(x1,y1,x2,y2))
            pathClip();
        else if (pathOpen)
            pathCancel();
    }

    /**
     * Intersect the canvas clipping region with a rectangle with curved corners.
     */
    public void clipRoundedRectangle(float x1,float y1,float x2,float y2,float curve) {
        if (style == null)
            setStyle(new PDFStyle(pageStyle));
        if (pathRoundedRectangle(x1,y1,x2,y2,curve))
            pathClip();
        else if (pathOpen)
            pathCancel();
    }

    /**
     * Intersect the canvas clipping region with a polygon. Like drawPolygon's polygon,
     * this needn't be closed.
     */
    public void clipPolygon(float[] xPoints,float[] yPoints) {
        if (style == null)
            setStyle(new PDFStyle(pageStyle));
        if (pathPolygon(xPoints,yPoints))
            pathClip();
        else if (pathOpen)
            pathCancel();
    }

    /**
     * Intersect the canvas clipping region with an ellipse.
     */
    public void clipEllipse(float x1,float y1, float x2, float y2) {
        if (style == null)
            setStyle(new PDFStyle(pageStyle));
        if (x1>x2) { float t = x1; x1 = x2; x2 = t; }
        if (y1>y2) { float t = y1; y1 = y2; y2 = t; }
        float w = (x2-x1)/2, h = (y2-y1)/2;
        // Start at the top of the ellipse, which is angle 0 in pathArc's convention, so a 0-360
        // sweep closes back on this point.
        pathMove(x1+w,y1+h+h);
        pathArc(w*2,h*2,0,360);
        pathClip();
    }

    /**
     * Intersect the canvas clipping region with a circle.
     */
    public void clipCircle(float x,float y,float radius) {
        clipEllipse(x-radius,y-radius,x+radius,y+radius);
    }

    /**
     * Begin a line path at the set position. All line segments must begin with a move
     * and finish with either a paint or a cancel
     */
    public void pathMove(float x,float y) {
        // Style operators are written only before a path starts, since graphics-state operators
        // cannot appear inside path construction.
        if (!pathOpen)
            applyStyle();
        // A move to the point the open path is already at is skipped.
        if (!pathOpen || x != pathX || y != pathY) {
            pathOpen = true;
            writeFloat(x);
            writeSpace();
            writeFloat(y);
            writeString(" m\n");
            pathX = x;
            pathY = y;
        }
    }

    /**
     * Add a straight line segment in a pathway to x,y.
     * @param x,y the position of the end of the path line.
     */
    public boolean pathLine(float x,float y) {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathLine without pathMove first");
        // A zero-length segment writes nothing and returns false.
        if (x == pathX && y == pathY)
            return false;
        writeFloat(x);
        writeSpace();
        writeFloat(y);
        writeString(" l\n");
        pathX = x;
        pathY = y;
        return true;
    }

    /**
     * Add a curved line segment in a pathway by means of Bezier
     * control points x1,y1 , x2,y2, and target path position x3,y3 
     */
    public boolean pathBezier(float x1,float y1, float x2, float y2, float x3, float y3) {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathBezier without pathMove first");
        writeFloat(x1);
        writeSpace();
        writeFloat(y1);
        writeSpace();
        writeFloat(x2);
        writeSpace();
        writeFloat(y2);
        writeSpace();
        writeFloat(x3);
        writeSpace();
        writeFloat(y3);
        writeString(" c\n");
        pathX = x3;
        pathY = y3;
        return true;
    }

    private boolean pathPolygon(float[] xPoints,float[] yPoints) {
        boolean drawable = false;
        // Only the shorter array's length is used. The polygon is drawable only if some
        // consecutive pair of points differs, so fewer than two points, or all points identical,
        // gives false.
        int numPoints = xPoints.length < yPoints.length ? xPoints.length : yPoints.length;
        for (int pp=1;!drawable && pp<numPoints;pp++)
            drawable = (xPoints[pp] != xPoints[pp-1] || yPoints[pp] != yPoints[pp-1]);
        if (drawable) {
            pathMove(xPoints[0],yPoints[0]);
            for (int pp=1;pp<numPoints;pp++)
                pathLine(xPoints[pp],yPoints[pp]);
        }
        return drawable;
    }

    /**
     * Add a rectilinear rectangle to the pathway
     */
    boolean pathRectangle(float x1,float y1, float x2, float y2) {
        // Only a degenerate point is rejected. A zero-width or zero-height rectangle is still
        // written. "re" takes x, y, width and height, and the width and height may be negative.
        if (x1 == x2 && y1 == y2)
            return false;
        if (!pathOpen)
            applyStyle();
        pathOpen = true;
        writeFloat(x1);
        writeSpace();
        writeFloat(y1);
        writeSpace();
        writeFloat(x2-x1);
        writeSpace();
        writeFloat(y2-y1);
        writeString(" re\n");
        pathX = x1;
        pathY = y1;
        return true;
    }

    /**
     * Add a rounded rectilinear rectangle to the pathway
     */
    private boolean pathRoundedRectangle(float x1,float y1, float x2, float y2, float bend) {
        if (bend==0)
            return pathRectangle(x1,y1,x2,y2);
        if (x1 == x2 && y1 == y2)
            return false;
        if (x1>x2) { float t = x1; x1 = x2; x2 = t; }
        if (y1>y2) { float t = y1; y1 = y2; y2 = t; }

        // Start on the bottom edge, one bend in from the left. Each corner is a quarter arc of
        // radius "bend", and each arc ends where the next straight side begins. 180→270 runs from
        // bottom to left, -90→0 from left to top, 0→90 from top to right, and 90→180 from right to
        // bottom.
        pathMove(x1+bend,y1);
        pathArc(bend*2,bend*2,180,270);
        pathLine(x1,y2-bend);
        pathArc(bend*2,bend*2,-90,0);
        pathLine(x2-bend,y2);
        pathArc(bend*2,bend*2,0,90);
        pathLine(x2,y1+bend);
        pathArc(bend*2,bend*2,90,180);
        pathClose();
        return true;
    }

    /**
     * Add an arc of an ellipse to the path, starting at the current point.
     * The arc is approximated by one {@link #pathBezier Bezier curve} for
     * each 90 degrees or part thereof.
     * @param width the width of the ellipse or circle.
     * @param height the height of the ellipse or circle.
     * @param start the start angle of the arc, positive or negative degrees.
     * @param end the end angle of the arc, positive or negative degrees.
     * @return false if start and end are the same, otherwise true
     */
    public boolean pathArc(float width,float height,float start,float end) {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathArc without pathMove first");
        if(start == end)
            return false;
        float a = width/2, b = height/2;
        float next;
        for (; start != end; start = next) {
            // Each segment sweeps at most 90 degrees, so the Bezier stays close to the true
            // ellipse. For example, 0 to 200 is drawn as 0-90, 90-180 and 180-200. Going backwards
            // steps by -90 in the same way.
            next = start<end ? Math.min(start+90,end) : Math.max(start-90,end);
            double from = start*Math.PI/180;
            double to = next*Math.PI/180;
            // This is the control-point distance for one Bezier segment, as a fraction of the
            // radius: 4/3*(1-cos(θ/2))/sin(θ/2), where θ is the sweep. For a 90 degree sweep it
            // gives 4/3*(1-0.7071)/0.7071, about 0.5523.
            float k = (float)(4.0/3*(1-Math.cos((to-from)/2))/Math.sin((to-from)/2));
            // Angle 0 is the top of the ellipse and angles grow clockwise, since x uses sin and y
            // uses cos. The centre is recovered from the current point, so the current point must
            // already lie on the ellipse at angle "start", or the whole arc is shifted.
            float ofsx = pathX - a*(float)Math.sin(from);
            float ofsy = pathY - b*(float)Math.cos(from);
            float x1 = (float)(ofsx + a*(Math.sin(from)+k*Math.cos(from)));
            float y1 = (float)(ofsy + b*(Math.cos(from)-k*Math.sin(from)));
            float x2 = (float)(ofsx + a*(Math.sin(to)-k*Math.cos(to)));
            float y2 = (float)(ofsy + b*(Math.cos(to)+k*Math.sin(to)));
            float x3 = (float)(ofsx + a*Math.sin(to));
            float y3 = (float)(ofsy + b*Math.cos(to));
            pathBezier(x1,y1,x2,y2,x3,y3);
        }
        return true;
    }

    /**
     * Add the outline of a Shape to the path, and return true if it holds any segment
     * that draws (a shape of moves and closes alone is neither painted nor clipped).
     */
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
                    pathBezier((px+2*coords[0])/3, (py+2*coords[1])/3, (2*coords[0]+coords[2])/3, (2*coords[1]+coords[3])/3, coords[2], coords[3]);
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
                    // Closing returns the current point to the subpath start.
                    px=startx;
                    py=starty;
                    break;
            }
            path.next();
        }
        return drawn;
    }

    /**
     * Close the current path. Move to the starting point again, ready to start painting or
     * clipping it
     */
    public void pathClose() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathClose without pathMove first");
        writeString("h\n");
    }

    /**
     * Close the current path and discard any unsaved information about it. Normally,
     * calling this is not needed, because both {@link #pathPaint()} and
     * {@link #pathClip()} close the path automatically.
     */
    public void pathCancel() {
        if (pathOpen) {
            pathOpen = false;
            writeString("n\n");
        }
    }

    /**
     * Paint the current path, filling it with the fill colour and stroking
     * it with the line colour. At least one of these must be set.
     */
    public void pathPaint() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathPaint without pathMove first");
        // With both fill and line set, the operator is "B", fill alone gives "f", and line alone
        // gives "S". The fill rule suffix of "B" and "f" comes from the page style.
        if (style.getFillColor()!=null && style.getLineColor()!=null) {
            writeString("B"+pageStyle.getPaintMethodMarker()+"\n");
        }
        else if (style.getFillColor()!=null) {
            writeString("f"+pageStyle.getPaintMethodMarker()+"\n");
        }
        else if (style.getLineColor()!=null) {
            writeString("S\n");
        }
        else {
            throw new IllegalStateException("Can't paint path without Line or Fill Color");
        }
        getOutputProfile().set(OutputProfile.Feature.StreamContainsPathOperators);
        pathOpen = false;
    }

    /**
     * Fill the current path with the non-zero winding rule, writing no colour or style
     * operators, as the content of a Type 3 glyph set with d1 requires.
     */
    void pathFill() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathFill without pathMove first");
        writeString("f\n");
        getOutputProfile().set(OutputProfile.Feature.StreamContainsPathOperators);
        pathOpen = false;
    }

    /**
     * Paint the current path and then clips anything outside it from
     * the current drawing area.
     */
    public void pathClipAndPaint() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathClipAndPaint without pathMove first");
        // The clip operator must come before the painting operator so it takes effect when the
        // path is painted.
        writeString("W"+pageStyle.getPaintMethodMarker()+" ");
        pathPaint();
    }

    /**
     * Clips the current path and then discard any information about it.
     * Anything outside the current path is clipped from
     * the current drawing area. Calling this isn't needed often - prefer instead to use 
     * {@link #pathClipAndPaint}, or one of the {@link #clipRectangle} family of methods
     */
    public void pathClip() {
        if (!pathOpen)
            throw new IllegalStateException("Can't pathClip without pathMove first");
        // "W" followed by "n" clips without painting anything.
        writeString("W"+pageStyle.getPaintMethodMarker()+" ");
        pathCancel();
    }

    /**
     * Save the current drawing state, so that it can easily be returned to later. States
     * can be nested to a maximum of 25. 
     */
    public void save() {
        if (saveStack==null)
            saveStack = new ArrayList(8);
        // At most 25 saved states may be held at once.
        if (saveStack.size()>=25)
            throw new IllegalStateException("Can't nest calls to save() more than 26 deep");
        // "q" is not allowed inside path construction.
        if (pathOpen)
            throw new IllegalStateException("Can't save() in the middle of a path");
        // Both styles are cloned, so later changes do not alter the saved copies.
        SavedState ss = new SavedState(style, pageStyle);
        saveStack.add(ss);
        writeString("q\n");
    }

    /**
     * Restore the drawing state back to what is was when {@link #save} was called
     */
    public void restore() {
        if (saveStack==null || saveStack.size()==0)
            throw new IllegalStateException("Can't restore without saving first");
        SavedState ss = (SavedState)saveStack.remove(saveStack.size()-1);
        style = ss.style;
        // pageStyle has to follow what "Q" reinstates. Otherwise applyStyle would skip operators
        // it wrongly takes to be already in effect.
        pageStyle = ss.pagestyle;
        writeString("Q\n");
    }

    /**
     * Rotate clockwise by a specified number of degrees (which can be positive, negative
     * or even out the range -360 to 360).
     * @param originx,originy the origin of the rotation
     * @param angle the angle of rotation in degrees clockwise - of course negative values
     *  will rotate counterclockwise
     */
    public void rotate(float originx,float originy, double angle) {
        if (angle==0)
            return;
        // The constant is π/180.
        angle = angle*0.017453292519943295;   // degrees to radians
        double magic1 = -Math.sin(angle);
        double magic2 = Math.cos(angle);
        double magic3 = Math.sin(angle);
        double magic4 = Math.cos(angle);
        // Translation chosen so the rotation origin maps onto itself. For 90 degrees the matrix is
        // 0 -1 1 0, and (ox,oy) goes to (oy + ox - oy, -ox + oy + ox) = (ox,oy). With origin 0,0
        // the point (1,0) goes to (0,-1), which is clockwise.
        double ofsx = originx - originx*magic2 - originy*magic3;
        double ofsy = originy - originx*magic1 - originy*magic4;
        transform(magic2,magic1,magic3,magic4,ofsx,ofsy);
    }

    /**
     * Scale the drawing region larger or smaller. If both of the scalers are
     * 1 nothing is written.
     * @param x scale on the x axis, for example 2 is twice as big, 0.5 is half the size
     * @param y scale on the y axis, for example 2 is twice as big, 0.5 is half the size
     */
    void scale(float x, float y) {
        // The identity scale writes nothing.
        if(x==1 && y ==1)
            return;
        transform(x,0,0,y,0,0);
    }


    /**
     * Transform the drawing matrix by the six arguments supplied, so that
     * any point x,y becomes x*x1 + y*x2 + xo , x*y1 + y*y2 + yo.
     * <p>
     * The matrix must not be singular: if <code>x1*y2 == x2*y1</code>, or
     * if the arguments sum to NaN, this method will throw an IllegalArgumentException.
     * </p>
     * @param x1 ordinate x value of the first point
     * @param y1 ordinate y value of the first point
     * @param x2 ordinate x value of the second point
     * @param y2 ordinate y value of the second point
     * @param xo ordinate x value of the translation point
     * @param yo ordinate y value of the translation point
     *
     * @see #rotate
     * @see #scale
     */
    public void transform(double x1, double y1, double x2, double y2, double xo, double yo) {
        // The first test rejects a matrix whose determinant x1*y2 - x2*y1 is zero, for example
        // scale(0,1), which would flatten everything onto a line. The second test is true only for
        // NaN, since NaN never equals itself, so a NaN in any of the six arguments is also
        // rejected.
        if ((x1*y2) == (x2*y1) || (x1+y1+x2+y2+xo+yo)!=(x1+y1+x2+y2+xo+yo))
            throw new IllegalArgumentException("Transform results in degenerate matrix");
        writeFloat((float)x1);
        writeSpace();
        writeFloat((float)y1);
        writeSpace();
        writeFloat((float)x2);
        writeSpace();
        writeFloat((float)y2);
        writeSpace();
        writeFloat((float)xo);
        writeSpace();
        writeFloat((float)yo);
        writeString(" cm\n");
    }

    /**
     * Draw an image on the page. The full image will be drawn stretched to fit in the
     * rectangle with corners x1,y1 and x2,y2.
     */
    public void drawImage(PDFImage image, float x1, float y1, float x2, float y2) {
        drawForm(image, x1, y1, x2, y2);
    }

    /**
     * Draw a canvas on the page. The full canvas will be drawn stretched to fit in the
     * rectangle with corners x1,y1 and x2,y2.
     */
    public void drawCanvas(PDFCanvas canvas,float x1,float y1, float x2, float y2) {
        if (canvas == this)
            throw new IllegalArgumentException("Can't draw canvas on itself!");
        PDFDictionary dict = canvas.getDict();
        // Only canvases carrying /Type /XObject can be drawn. A page's own canvas must be cloned
        // first.
        if (!dict.containsKey("Type") || !dict.getName("Type").equals("XObject"))
            throw new IllegalArgumentException("Can't draw another pages canvas directly - clone it first");
        drawForm(canvas, x1, y1, x2, y2);
    }

    void drawForm(PDFStream form, float x1,float y1, float x2, float y2) {
        if (x1>x2) { float t = x1; x1 = x2; x2 = t; }
        if (y1>y2) { float t = y1; y1 = y2; y2 = t; }
        // A DCT image covering the whole canvas exactly is recorded as a full-page image.
        if (form.getDict().containsKey("Filter") && form.getDict().get("Filter").equals("DCTDecode") && x1==0 && y1==0 && x2==getWidth() && y2==getHeight()) {
            getOutputProfile().set(OutputProfile.Feature.FullPageImage);
        }
        float formwidth = 1;
        float formheight = 1;
        float width = x2-x1;
        float height = y2-y1;
        PDFArray bbox = form.getDict().getArray("BBox");
        if (bbox!=null) {
            PDFArray matrix = form.getDict().getArray("Matrix");
            if (matrix!=null) {
                // With a /Matrix, the transformed BBox gives the drawn size, and x1 and y1 are
                // shifted so the box's lowest corner lands on the requested corner.
                float[] res = PDFArray.concatenate(bbox,matrix);
                formwidth = Math.abs(res[2]-res[0]);
                formheight = Math.abs(res[3]-res[1]);
                x1 -= Math.min(res[0],res[2])*(width/formwidth);
                y1 -= Math.min(res[1],res[3])*(height/formheight);
            }
            else {
                // Scale from the BBox size to the target size. For example, a BBox of 0 0 200 100
                // drawn into 400 x 100 gives a scale of 2 x 1. Without a BBox, as for images, the
                // unit square is scaled.
                formwidth = bbox.getNumber(2).getFloat() - bbox.getNumber(0).getFloat();
                formheight = bbox.getNumber(3).getFloat() - bbox.getNumber(1).getFloat();
                x1 -= bbox.getNumber(0).getFloat()*(width/formwidth);
                y1 -= bbox.getNumber(1).getFloat()*(height/formheight);
            }
        }
        // save and restore confine the matrix, clip and reset state below to this single Do.
        save();
        if (!(form instanceof PDFImage)) {
            // A form inherits the graphics state in effect at Do, so text and line parameters are
            // reset to their defaults first. Images are unaffected by these and skip the reset.
            writeString("0 Tc 0 Tw 100 Tz 0 TL 0 Tr 0 Ts 0 g 1 w 0 j 0 J [] 0 d\n");
            // A canvas's alpha is applied here as a fill graphics state when it is drawn.
            float alpha = (form instanceof PDFCanvas) ? ((PDFCanvas)form).getAlpha() : 1;
            if (alpha != 1) {
                writeObject(PDFStyle.fillAlphaStates[(int)(alpha*0xFF)]);
                writeString("gs\n");
            }
        }
        transform(width/formwidth, 0, 0, height/formheight, x1, y1);
        String clip = (form instanceof PDFImage) ? ((PDFImage)form).getClipPath() : null;
        // The image's clip path is applied in the scaled space, before Do.
        if (clip != null)
            writeString(clip+" W n\n");
        writeObject(form);
        writeString("Do\n");
        restore();
    }

    /**
     * Draw a layout box, offset by the specified x and y position.
     * @param box a {@link LayoutBox LayoutBox} to draw on the canvas
     * @param x the x offset on the page
     * @param y the y offset on the page
     */
    public void drawLayoutBox(LayoutBox box,float x,float y) {
        if (box.isEmpty())
            return;
        if (!box.isFlushed())
            box.flush();
        if (pathOpen)
            throw new IllegalStateException("Can't draw a layout box with an open path");
        float wordspacing = 0, letterspacing = 0;
        float fx = Float.NaN, fy = Float.NaN; // Final x&y position
        PDFStyle oldstyle = style;
        setStyle(box.getStyle());   // Set Initial Style
        LayoutBox.Box[] boxes = box.getBoxes();
        if(boxes.length==0)
            return;
        float[] underline = null, strikeout = null;
        List boxlist = new ArrayList();
        List objlist = new ArrayList();
        PDFStyle oldstyle2 = null;
        Object curobj = null;
        getOutputProfile().set(OutputProfile.Feature.StreamContainsText);
        // Text is positioned with Tm for the first line and Td for later lines, relative to the
        // previous line. For example, lines at (72,700) then (72,686) give "1 0 0 1 72 700 Tm"
        // then "0 -14 Td".
        writeString("BT\n");
        for (int boxIndex =0 ; boxIndex<boxes.length ; boxIndex++) {
            // Non-text boxes are collected and their images drawn after ET, because XObjects
            // cannot be placed inside a text object.
            if (!(boxes[boxIndex] instanceof LayoutBox.Text)) {
                boxlist.add(boxes[boxIndex]);
                continue;
            }
            LayoutBox.Text text = (LayoutBox.Text)boxes[boxIndex];
            float oldspacing = letterspacing;
            float oldwordspacing = wordspacing;

            letterspacing = text.getLetterSpacing();
            wordspacing = text.getWordSpacing();

            // Letter and word spacing are written only when they change. Both are reset to 0
            // before ET.
            if (oldspacing != letterspacing) {
                writeFloat(letterspacing);
                writeString(" Tc ");
            }
            if (oldwordspacing != wordspacing) {
                writeFloat(wordspacing);
                writeString(" Tw ");
            }
            float px = text.getLeft() + x;      // X position
            float py = text.getBaseline() + y;  // Y position
            if (Float.isNaN(fx)) {
                writeString("1 0 0 1 ");
                writeFloat(px);
                writeSpace();
                writeFloat(py);
                writeString(" Tm");
            }
            else {
                writeFloat(px - fx);
                writeSpace();
                writeFloat(py - fy);
                writeString(" Td");
            }
            fx = px; // Final X Position
            fy = py; // Final Y position
            boolean spanset = false;
            Locale troveLocale = null, oldLocale = getDocument() == null ? null : getDocument().getLocale();
            text.resetRun();
            while (text.splitRun()) {
                writeString("\n");
                troveLocale = (oldLocale!=null) ? text.getLocale() : null;
                // Mark runs in a different language than the document
                if (troveLocale!=oldLocale && troveLocale!=null && !troveLocale.getLanguage().equals(oldLocale.getLanguage())) {
                    if (spanset)
                        writeString("EMC\n");
                    spanset = true;
                    writeString("/Span<</Lang("+troveLocale.getLanguage()+")>>BDC\n");
                    oldLocale = troveLocale;
                }
                PDFStyle style1 = text.getRunStyle();
                // Style operators are written only when the run style changes.
                if(style1!=oldstyle2) {
                    setStyle(style1);
                    applyStyle();
                    oldstyle2 = style1;
                }
                try {
                    text.writeRun(pageStyle.getFont(),contentWriter.getOutputStream());
                }
                catch (FontException e) {
                    // On a font failure, a fresh standard font is registered, the style reapplied,
                    // and the run written once more.
                    registerFont(pageStyle.getFont());
                    setStyle(style1);
                    applyStyle();
                    try {
                        text.writeRun(pageStyle.getFont(),contentWriter.getOutputStream());
                    }
                    catch (FontException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            if (spanset) {
                writeString("\nEMC");
            }
            writeString("\n");
            if (style.isUnderline()) {
                if(objlist.size() == 0)
                    objlist.add(style);
                PDFStyle style2 = style;

                float y2 = text.getBaseline() + y;
                float x2 = boxes[boxIndex].getLeft() + x;
                // Underline and strikeout rectangles are deferred until after ET, since path
                // operators are not allowed in a text object. The rectangle bottom is baseline +
                // size*(position - thickness/2). For example, size 10, position -0.1 and thickness
                // 0.05 give baseline-1.25, with height 0.5.
                y2 += style2.getFontSize() * (style2.getFont().getUnderlinePosition() -
                                              style2.getFont().getUnderlineThickness()/2);
                float w = boxes[boxIndex].getWidth();
                float h = style2.getFontSize() * style2.getFont().getUnderlineThickness();
                // Extend the previous underline if this one continues it
                if (underline != null && !(Math.abs(y2 - underline[1]) > 0.001
                                           || Math.abs(underline[0] + underline[2] - x2) > 0.001
                                           || Math.abs(underline[3] - h) > 0.001
                                           || style2.getFillColor() != ((PDFStyle)objlist.get(objlist.size() - 1)).getFillColor()))
                    underline[2] += w;
                else {
                    if(underline !=null)    {
                        objlist.add(new StringBuffer().append(new PDFNumber(underline[0])).append(" ").
                            append(new PDFNumber(underline[1])).append(" ").append(new PDFNumber(underline[2])).append(" ").
                              append(new PDFNumber(underline[3])).append(" re f\n").toString());
                        objlist.add(style);
                    }
                    else
                        underline = new float[4];
                    underline[2] = w;
                    underline[0] = x2;
                    underline[1] = y2;
                    underline[3] = h;
                }
            }
            if(style.isStrikeOut()) {
                if (objlist.size() == 0)
                    objlist.add(style);
                PDFStyle style2 = style;
                float y2 = text.getBaseline() + y;
                float x2 = boxes[boxIndex].getLeft() + x;
                y2 += style2.getFontSize() * (style2.getFont().getStrikeoutPosition() -
                                              style2.getFont().getUnderlineThickness()/2);
                float w = boxes[boxIndex].getWidth();
                float h = style2.getFontSize() * style2.getFont().getUnderlineThickness();
                if (strikeout != null && !(Math.abs(y2 - strikeout[1]) > 0.001
                                           || Math.abs(strikeout[0] + strikeout[2] - x2) > 0.001
                                           || Math.abs(strikeout[3] - h) > 0.001
                                           || style2.getFillColor() != ((PDFStyle)objlist.get(objlist.size() - 1)).getFillColor()))
                    strikeout[2] += w;
                else {
                    if(strikeout !=null)    {
                        objlist.add(new StringBuffer().append(new PDFNumber(strikeout[0])).append(" ").append(new PDFNumber(strikeout[1])).append(" ").append(new PDFNumber(strikeout[2])).append(" ").append(new PDFNumber(strikeout[3])).append(" re f\n").toString());
                        objlist.add(style2);
                    }
                    else
                        strikeout = new float[4];
                    strikeout[2] = w;
                    strikeout[0] = x2;
                    strikeout[1] = y2;
                    strikeout[3] = h;
                }
            }
        }
        if (letterspacing != 0)
            writeString("0 Tc ");
        if (wordspacing != 0)
            writeString("0 Tw ");
        writeString("ET\n");
        if(underline != null)
            objlist.add(new StringBuffer().append(new PDFNumber(underline[0])).append(" ").append(new PDFNumber(underline[1])).append(" ").append(new PDFNumber(underline[2])).append(" ").append(new PDFNumber(underline[3])).append(" re f\n").toString());
        if(strikeout != null)
            objlist.add(new StringBuffer().append(new PDFNumber(strikeout[0])).append(" ").append(new PDFNumber(strikeout[1])).append(" ").append(new PDFNumber(strikeout[2])).append(" ").append(new PDFNumber(strikeout[3])).append(" re f\n").toString());

        // objlist alternates styles with "re f" strings, so each rectangle is filled in the colour
        // of the text it belongs to.
        for(int i = 0; i < objlist.size(); i++) {
            if(objlist.get(i) instanceof PDFStyle) {
                setStyle((PDFStyle)objlist.get(i));
                applyStyle();
            }
            else {
                writeString((String)objlist.get(i));
            }
        }
        for (int boxIndex = 0; boxIndex<boxlist.size() ; boxIndex++) {
            LayoutBox.Box nonTextBox = (LayoutBox.Box)boxlist.get(boxIndex);
            PDFImage image = nonTextBox.getImage();
            if (image!=null)
                drawImage(image,nonTextBox.getLeft()+x,nonTextBox.getBottom()+y,nonTextBox.getRight()+x,nonTextBox.getTop()+y);
        }
        // The caller's style is put back.
        style = oldstyle;    // Restore Old Style
    }

    /**
     * Set the XMP metadata of this canvas, or remove it if xml is null.
     */
    public void setMetaData(String xml) {
        getDict().setMetaData(xml);
    }

    /**
     * Mark this canvas as a watermark, a background, or both.
     * @param w true if this is a watermark
     * @param b true if this is a background
     */
    public void setWatermarkOrBackground(boolean w, boolean b) {
        // Stored as bit flags: 1 for watermark, 2 for background, 3 for both, and 0 for neither.
        getDict().putExtra("OCG", new PDFNumber((w?1:0)+(b?2:0)));
    }

    private static final class SavedState {
        public final PDFStyle style, pagestyle;
        public SavedState(PDFStyle style, PDFStyle pageStyle) {
            this.style = (style==null ? null : (PDFStyle)style.clone());
            this.pagestyle = (PDFStyle)pageStyle.clone();
        }
    }
}
