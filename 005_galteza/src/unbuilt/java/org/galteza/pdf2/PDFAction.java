package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * An action in the PDF, used as the <tt>Action</tt> entry in other objects. Various static
 * methods are available to construct common forms of PDFAction.
 */
public final class PDFAction extends PDFDictionary {

    /**
     * HTTP POST Method when submitting forms
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_HTTP_POST = 4;

    /**
     * HTTP IMAGEMAP POST Method when submitting forms
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_HTTP_IMAGEMAP_POST = 4 | 16;

    /**
     * FDF Method when submitting forms
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_FDF = 0;

    /**
     * XML Method when submitting forms
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_XML = 32;

    /**
     * XML Method with all annotations when submitting forms
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_XML_WITH_ALL_ANNOTATIONS = 32 | 128;

    /**
     * FDF Method with all non-forms annotations when submitting forms
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 128;

    /**
     * FDF Method with all non-forms annotations owned by the form-filler
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = 128 | 1024;

    /**
     * PDF Method when submitting forms
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_PDF = 256;

    /**
     * One of the submit-flags for XML or FDF submit methods 
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_FLAG_CANONICALDATES = 512;

    /**
     * One of the submit-flags for XML or FDF submit methods 
     * @see #getFormSubmitMethod()
     */
    public static final int METHOD_FLAG_EMPTYFIELDS = 2;

    /**
     * Nothing. May be used to disable an action chain.
     */
    static final PDFAction nullAction = PDFAction.named("NullAction");

    PDFAction(PDFDictionary action) {
        super(action,"Action");
        // A dictionary without S is treated as a GoTo action, so describe always finds an S on
        // actions built here.
        if (!has("S")) {
            put("S",new PDFName("GoTo"));
        }
    }

    /** Construct a GoTo PDFAction directly from the destination array */
    PDFAction(PDFArray action) {
        // The array is stored unchanged as the D destination. parse only passes arrays that start
        // with a page.
        super("Action");
        put("S",new PDFName("GoTo"));
	put("D",action);
    }

    private PDFAction(String s) {
        super("Action");
        put("S",new PDFName(s));
    }

    /**
     * Return an action to display the specified page of the document at the given
     * zoom, horizontal and vertical positions (measured in points, with 0,0 equal
     * to the bottom-left of the page). Any of the last three parameters (zoom, x-
     * position and y-position) may be Float.NaN to indicate that the existing
     * viewing parameter should be retained.
     * @param page the page to open
     * @param x the horizontal position to set the top-left corner to
     * @param y the vertical position to set the top-left corner to
     * @param zoom the requested final zoom factor
     * @see #goToFit(org.galteza.pdf2.PDFPage)
     * @see #goToFitRectangle
     * @see #goToFitHeight(org.galteza.pdf2.PDFPage,float)
     * @see #goToFitWidth
     * @throws IllegalArgumentException if page is null
     */
    public static PDFAction goTo(PDFPage page, float x, float y, float zoom) {
        if (page==null)
            throw new IllegalArgumentException("Page is null");
        // Capacity 5 covers the page, XYZ, left, top and zoom.
        PDFArray o = new PDFArray(5);
        o.add(page);
        o.add(new PDFName("XYZ"));
	float[] pos = {x,y};
	// The single x,y point is converted from view space to PDF space. Afterwards a NaN coordinate
	// is written as null so the viewer keeps its current value. Zoom is not transformed.
	page.getViewToPDFTransform().transform(pos, 0,pos, 0,1);
	if (Float.isNaN(pos[0]))
	    o.add(PDFObject.NULL);
	else 
	    o.add(PDFNumber.valueOf(pos[0]));
	if (Float.isNaN(pos[1]))
	    o.add(PDFObject.NULL);
	else
	    o.add(PDFNumber.valueOf(pos[1]));
	if (Float.isNaN(zoom))
	    o.add(PDFObject.NULL);
	else
	    o.add(PDFNumber.valueOf(zoom));
        return new PDFAction(o);
    }

    /**
     * Return an action to display the specified page of the document, retaining the
     * existing zoom and position.
     * @param page the page to open
     * @see #goToFit(org.galteza.pdf2.PDFPage)
     * @see #goToFitRectangle
     * @see #goToFitHeight(org.galteza.pdf2.PDFPage,float)
     * @see #goToFitWidth
     * @throws IllegalArgumentException if page is null
     */
    public static PDFAction goTo(PDFPage page) {
	return goTo(page, Float.NaN, Float.NaN, Float.NaN);
    }

    /**
     * Return an action to display the specified page of the document in the current
     * viewer, with the exact meaning of what to fit ambiguous.
     * @param page the page to open
     * @see #goTo
     * @see #goToFitRectangle
     * @see #goToFitHeight(org.galteza.pdf2.PDFPage,float)
     * @see #goToFitWidth
     * @throws IllegalArgumentException if page is null
     */
    public static PDFAction goToFit(PDFPage page) {
        if (page==null)
            throw new IllegalArgumentException("Page is null");
        PDFArray o = new PDFArray(2);
        o.add(page);
        o.add(new PDFName("Fit"));
        return new PDFAction(o);
    }

    /**
     * Return an action to display the specified page of the document fitting its width,
     * and position at the specified height (measured from the bottom of the page). 
     * @param page the page to open
     * @param y the vertical position to set the top-left corner to
     * @see #goTo
     * @see #goToFit(org.galteza.pdf2.PDFPage)
     * @see #goToFitRectangle
     * @see #goToFitWidth
     * @throws IllegalArgumentException if page is null
     */
    public static PDFAction goToFitWidth(PDFPage page, float y) {
        if (page==null)
            throw new IllegalArgumentException("Page is null");
        PDFArray o = new PDFArray(3);
        o.add(page);
        o.add(new PDFName("FitH"));
        o.add(PDFNumber.valueOf(y));
        return new PDFAction(o);
    }

    /**
     * Return an action to display the specified page of the document fitting its height,
     * and position at the specified offset (measured from the left of the page). 
     * @param page the page to open
     * @param x the horizontal position to set the top-left corner to
     * @see #goTo
     * @see #goToFit(org.galteza.pdf2.PDFPage)
     * @see #goToFitRectangle
     * @see #goToFitWidth
     * @throws IllegalArgumentException if page is null
     */
    public static PDFAction goToFitHeight(PDFPage page, float x) {
        if (page==null)
            throw new IllegalArgumentException("Page is null");
        PDFArray o = new PDFArray(3);
        o.add(page);
        o.add(new PDFName("FitV"));
        o.add(PDFNumber.valueOf(x));
        return new PDFAction(o);
    }

    /**
     * Return an action to display the specified page of the document with the given
     * rectangle area filling the entire viewport (measured in points, with 0,0 equal
     * to the bottom-left of the page). 
     * @param page the page to open
     * @param x1 the horizontal position of one corner of the rectangle
     * @param y1 the vertical position of one corner of the rectangle
     * @param x2 the horizontal position of the opposite corner of the rectangle
     * @param y2 the vertical position of the opposite corner of the rectangle
     * @see #goTo
     * @see #goToFit(org.galteza.pdf2.PDFPage)
     * @see #goToFitWidth
     * @see #goToFitHeight(org.galteza.pdf2.PDFPage,float)
     * @throws IllegalArgumentException if page is null
     */
    public static PDFAction goToFitRectangle(PDFPage page, float x1, float y1, float x2, float y2) {
        if (page==null)
            throw new IllegalArgumentException("Page is null");
        PDFArray o = new PDFArray(6);
	float[] rect = {x1,y1,x2,y2};
	// Both corners are converted and then reordered by normalizeRectangle, so the stored rectangle
	// has a consistent corner order whichever pair of corners was passed.
	page.getViewToPDFTransform().transform(rect, 0,rect, 0,2);
	PDFArray.normalizeRectangle(rect);
        o.add(page);
        o.add(new PDFName("FitR"));
        o.add(PDFNumber.valueOf(rect[0]));
        o.add(PDFNumber.valueOf(rect[1]));
        o.add(PDFNumber.valueOf(rect[2]));
        o.add(PDFNumber.valueOf(rect[3]));
        return new PDFAction(o);
    }

    /**
     * Go to a URL in a web browser
     * @param url the URL to open
     * @throws IllegalArgumentException if the URL is null
     */
    public static PDFAction goToURL(URL url) {
        return PDFAction.goToURL(url,false);
    }

    /**
     * Go to a URL in a web browser
     * @param url the URL to open
     * @param ismap whether the URL is to be evaluated as if the user clicked at the position on the AnnotHotspot Annotation
     * @throws IllegalArgumentException if the URL is null
     */
    public static PDFAction goToURL(URL url, boolean ismap) {
        if (url==null)
            throw new IllegalArgumentException("URL is null");
	PDFAction action = new PDFAction("URI");
    	action.put("URI",new PDFString(url.toString(),TextEncoding.PDF_2));
	if (ismap)
	    action.put("IsMap",PDFBoolean.TRUE);
	return action;
    }
	
    /**
     * Go to a URL in a web browser
     * @param uri the URI to open
     * @param ismap whether the URL is to be evaluated as if the user clicked at the position on the hotspot
     * @throws IllegalArgumentException if the URI is null
     */
    public static PDFAction goToURL(URI uri, boolean ismap) {
        if (uri==null)
            throw new IllegalArgumentException("URI is null");
	PDFAction action = new PDFAction("URI");
    	action.put("URI",new PDFString(uri.toString(),TextEncoding.PDF_2));
	if (ismap)
	    action.put("IsMap",PDFBoolean.TRUE);
	return action;
    }

    /**
     * Return an action to open the specified remote PDF at the specified page number
     * @param file the remote filename to open (<em>not</em> a URL)
     * @param page the remote page to open
     * @param x the horizontal position to set the top-left corner to
     * @param y the vertical position to set the top-left corner to
     * @param zoom the requested final zoom factor
     * @see #goToFitRemoteRectangle
     * @throws IllegalArgumentException if page is &lt; 0 or the filename is null
     */
    public static PDFAction goToRemote(String file, int page, float x, float y, float zoom) {
	return goToRemote(file,page,x,y,zoom,null);
    }

    /**
     * Return an action to open the specified remote PDF at the specified page number
     * @param file the remote filename to open (<em>not</em> a URL)
     * @param page the remote page to open
     * @param window if "true" open in a new window, if "false" replace the current one. If null
     * use the default view preference
     * @param x the horizontal position to set the top-left corner to
     * @param y the vertical position to set the top-left corner to
     * @param zoom the requested final zoom factor
     * @see #goToFitRemoteRectangle
     * @throws IllegalArgumentException if page is &lt; 0 or the filename is null
     */
    public static PDFAction goToRemote(String file, int page, float x, float y, float zoom, String window) {
        if (file==null)
            throw new IllegalArgumentException("Filename is null");
	if (page<0)
	    throw new IllegalArgumentException("Pagenumber must be >= 0");
        PDFArray o = new PDFArray(5);
        // The page number is stored exactly as given, counting from 0, and getRemotePageNumber
        // adds 1 when reading it back, so page 0 reads as 1. No view transform is applied here, as
        // there is no page object for a remote page.
        o.add(PDFNumber.valueOf(page));
        o.add(new PDFName("XYZ"));
	if (Float.isNaN(x))
	    o.add(PDFObject.NULL);
	else 
	    o.add(PDFNumber.valueOf(x));
	if (Float.isNaN(y))
	    o.add(PDFObject.NULL);
	else
	    o.add(PDFNumber.valueOf(y));
	if (Float.isNaN(zoom))
	    o.add(PDFObject.NULL);
	else
	    o.add(PDFNumber.valueOf(zoom));
    	PDFAction action = new PDFAction("GoToR");
	action.put("D",o);
	action.put("F",new PDFString(file,TextEncoding.PDF_2));
	// A window value other than "true" or "false", null included, leaves NewWindow unset, so the
	// viewer preference applies.
	if ("true".equalsIgnoreCase(window))
	    action.put("NewWindow",PDFBoolean.TRUE);
	else if ("false".equalsIgnoreCase(window))
	    action.put("NewWindow",PDFBoolean.FALSE);
	    
        return action;
    }

    /**
     * Return an action to open the specified remote PDF, adjusting the view to fit the
     * specified rectangle.
     * @param file the remote filename to open (<em>not</em> a URL)
     * @param page the remote page to open, starting from 1
     * @param x the horizontal position to set the top-left corner to
     * @param y the vertical position to set the top-left corner to
     * @param w the width of the rectangle to display
     * @param h the height of the rectangle to display
     * @see #goToRemote
     * @throws IllegalArgumentException if page is &lt; 1
     */
    public static PDFAction goToFitRemoteRectangle(String file, int page, float x, float y, float w, float h) {
	if (page<1)
	    throw new IllegalArgumentException("Pagenumber must be >= 1");
        PDFArray o = new PDFArray(6);
        // This method counts pages from 1 and stores page-1, so page 1 is stored as 0.
        o.add(PDFNumber.valueOf(page-1));
        o.add(new PDFName("FitR"));
        o.add(PDFNumber.valueOf(x));
        o.add(PDFNumber.valueOf(y));
        // The far corner is derived from the size: x=10 and w=100 give 110.
        o.add(PDFNumber.valueOf(x+w));
        o.add(PDFNumber.valueOf(y+h));
    	PDFAction action = new PDFAction("GoToR");
	action.put("D",o);
	action.put("F",new PDFString(file,TextEncoding.PDF_2));
        return action;
    }

    /**
     * Return an action to launch an external application to open the specified file
     * @param file the remote filename to open (<em>not</em> a URL)
     * @param window if "true" open in a new window, if "false" replace the current one. If null
     * use the default view preference
     */
    public static PDFAction launch(String file, String window) {
    	PDFAction action = new PDFAction("Launch");
	action.put("F",new PDFString(file,TextEncoding.PDF_2));
	// As in goToRemote, any other window value, null included, leaves NewWindow unset.
	if ("true".equalsIgnoreCase(window))
	    action.put("NewWindow",PDFBoolean.TRUE);
	else if ("false".equalsIgnoreCase(window))
	    action.put("NewWindow",PDFBoolean.FALSE);
        return action;
    }

    /**
     * Returns an action to play a sound
     */
    public static PDFAction playSound(PDFSound sound) {
	return playSound(sound,100,false,false);
    }

    /**
     * Returns an action to play a sound
     */
    public static PDFAction playSound(PDFSound sound, int volume, boolean repeat, boolean mix) {
        PDFAction action = new PDFAction("Sound");
	action.put("Sound",sound);
        // Volume is clamped to 0..100 and then scaled to 0..1, so 150 gives 1.0, 50 gives 0.5 and
        // -5 gives 0.
        action.put("Volume",PDFNumber.valueOf(Math.max(Math.min(100,volume),0)/100f));
        if (repeat)
            action.put("Repeat",PDFBoolean.TRUE);
        if (mix)
            action.put("Mix",PDFBoolean.TRUE);
	return action;
    }

    /**
     * Return an action to perform a named action. The specific names included in a PDF are viewer
     * dependent, but some well-known names that we know about are (as strings) "PrevDoc", "NextDoc",
     * "Find", "GoBack", "GoHome", "NextPage", "PrevPage", "FirstPage" "LastPage", "GoForward" and
     * "GoBack".
     */
    public static PDFAction named(String action) {
        PDFAction a = new PDFAction("Named");
        a.put("N",new PDFName(action));
        return a;
    }

    /**
     * Return an action to show a field
     * @see #hideWidget
     */
    public static PDFAction showWidget(WidgetAnnotation widget) {
	return widgetVisibility(widget, true);
    }

    /**
     * Return an action to hide a field
     * @see #showWidget
     */
    public static PDFAction hideWidget(WidgetAnnotation widget) {
	return widgetVisibility(widget, false);
    }

    private static PDFAction widgetVisibility(WidgetAnnotation widget, boolean show) {
        PDFAction action = new PDFAction("Hide");
        action.put("T",widget);
        // H is the inverse of show: true hides the widget and false shows it.
        action.put("H",show?PDFBoolean.FALSE:PDFBoolean.TRUE);
        return action;
    }

    /**
     * Return an action to submit a form to the given URL
     */
    public static PDFAction formSubmit(String url, int submitFlags) {
    	PDFAction action = new PDFAction("SubmitForm");
    	PDFDictionary urld = new PDFDictionary("URL");
    	// The target is a URL file specification dictionary, not a plain string.
    	urld.put("FS",new PDFName("URL"));
    	urld.put("F",new PDFString(url,TextEncoding.PDF_2));
    	action.put("F",urld);
    	// Flags is stored unmasked. getFormSubmitMethod, getFormSubmitFields and
    	// getFormSubmitFlags all read bits from it.
    	action.put("Flags",PDFNumber.valueOf(submitFlags));
        return action;
    }

    /**
     * Return an action to reset a form
     */
    public static PDFAction formReset() {
        return new PDFAction("ResetForm");
    }

    /**
     * Return an action to import field data from the given URL
     */
    public static PDFAction formImportData(String url) {
 	PDFAction action = new PDFAction("ImportData");
    	PDFDictionary urld = new PDFDictionary("URL");
    	urld.put("FS",new PDFName("URL"));
    	urld.put("F",new PDFString(url,TextEncoding.PDF_2));
    	action.put("F",urld);
        return action;
    }

    /**
     * Return an action to execute the given script in the context of the form.
     * @param script the text of the script to execute (<em>not</em> enclosed in a function
     * block)
     */
    public static PDFAction formJavaScript(String script) {
 	PDFAction action = new PDFAction("JavaScript");
	// Scripts under 100 characters are stored inline as a string and longer ones in a stream. Both
	// hold the same UCS-encoded text, and getJavaScript reads either form.
	if (script.length()<100) {
	    action.put("JS",new PDFString(PDFObject.encodeText(script),TextEncoding.UCS));
	} else {
	    PDFStream stream = new PDFStream();
	    PDFStreamWriter sw = new PDFStreamWriter(stream);
	    try {
		TextEncoding.UCS.write(PDFObject.encodeText(script),sw.getOutputStream());
	    } catch (IOException e) {
		throw PDFObject.wrapException(e);
	    }
	    sw.finish();
	    action.put("JS",stream);
	}
        return action;
    }

    /** Set the next action in the chain */
    public void setNext(PDFAction action) {
        // Passing null removes the link, ending the chain at this action.
        if (action==null)
            remove("Next");
        else
            put("Next",action);
    }

    /** Return the next action in the chain */
    public PDFAction getNext() {
        return (PDFAction)getDictionary("Next");
    }

    /** 
     * Return a description of the basic type of this PDFAction. The value returned is one of:
     * <table>
     * <th>
     * <td>Description</td>
     * <tr><td>GoTo</td><td>Action is of type {@link PDFAction#goTo(PDFPage,float,float,float) goTo}</td></tr>
     * <tr><td>URL</td><td>Action is of type {@link PDFAction#goToURL(URL) goToURL}</td></tr>
     * <tr><td>GoToR</td><td>Action is of type {@link PDFAction#goToRemote(String,int,float,float,float) goToRemote}</td></tr>
     * <tr><td>FormSubmit</td><td>Action is of type {@link PDFAction#formSubmit(String, int) formSubmit}</td></tr>
     * <tr><td>FormReset</td><td>Action is of type {@link PDFAction#formReset()}</td></tr>
     * <tr><td>FormImportData</td><td>Action is of type {@link PDFAction#formImportData(String)}</td></tr>
     * <tr><td>FormJavaScript</td><td>Action is of type {@link PDFAction#formJavaScript(String)}</td></tr>
     * <tr><td>HideWidget</td><td>Action is of type {@link PDFAction#hideWidget(org.galteza.pdf2.WidgetAnnotation)}</td></tr>
     * <tr><td>ShowWidget</td><td>Action is of type {@link PDFAction#showWidget(org.galteza.pdf2.WidgetAnnotation)}</td></tr>
     * <tr><td>Named:<em>name</em></td><td>Action is of type {@link PDFAction#named(String)} with that name</td></tr>
     * <tr><td>GoToFit</td><td>View an entire page in the current viewer</td></tr>
     * <tr><td>GoToFitWidth</td><td>View the full width of a page at the specified vertical position</td></tr>
     * <tr><td>GoToFitHeight</td><td>View the full height of a page at the specified horizontal position</td></tr>
     * <tr><td>GoToFitRectangle</td><td>View a rectangle on a page</td></tr>
     * <tr><td>GoToE</td><td>View a page within embedded PDF file</td></tr>
     * <tr><td>GoToBadPage</td><td>Go-To action that doesn't refer to a valid page in the same PDF.</td></tr>
     * <tr><td>Movie</td><td>Control playback of a movie</td></tr>
     * <tr><td>Sound</td><td>Control playback of a sound</td></tr>
     * <tr><td>Launch</td><td>Launch an external application</td></tr>
     * <tr><td>SetOCGState</td><td>Set OptionalContentGroup state</td></tr>
     * <tr><td>Rendition</td><td>Control launching of a MediaRendition</td></tr>
     * <tr><td>Trans</td><td>Control screen transitions</td></tr>
     * <tr><td>GoTo3DView</td><td>View a 3D view</td></tr>
     * <tr><td><em>other</em></td><td>For any other action, the action type name from the PDF.</td></tr>
     * </table>
     */
    public String getType() {
	return describe(false);
    }
		
    String getSimpleType() {
	return describe(true);
    }
		
    private String describe(boolean simple) {
    	String s = getName("S").getName();
	// A GoTo action is reported by the fit name in its destination (XYZ, Fit, FitH and so on),
	// which the checks below turn into a type. A destination that is missing, has fewer than two
	// entries or doesn't start with a page object becomes "GoToBadPage".
	if ("GoTo".equals(s)) {
	    PDFArray d = getDestination();
	    if (d!=null && d.size()>1 && d.get(0) instanceof PDFPage)
		s = d.getName(1).getName();
	    else
		s = "GoToBadPage";
	}
	if ("XYZ".equals(s))
	    return "GoTo";
	if ("FitV".equals(s) || "FitBV".equals(s))
	    return "GoToFitHeight";
	if ("FitH".equals(s) || "FitBH".equals(s))
	    return "GoToFitWidth";
	if ("Fit".equals(s) || "FitB".equals(s))
	    return "GoToFit";
	if ("FitR".equals(s))
	    return "GoToFitRectangle";
	if ("URI".equals(s))
	    return "URL";
	if ("GoToE".equals(s))
	    return "GoToE";
	if ("ResetForm".equals(s))
	    return "FormReset";
	if ("ImportData".equals(s))
	    return "FormImportData";
	if ("SubmitForm".equals(s))
	    return "FormSubmit";
	if ("JavaScript".equals(s))
	    return "FormJavaScript";
	if ("Movie".equals(s))
	    return "Movie";
	if ("Sound".equals(s))
	    return "Sound";
	if ("Launch".equals(s))
	    return "Launch";
	if ("SetOCGState".equals(s))
	    return "SetOCGState";
	if ("Rendition".equals(s))
	    return "Rendition";
	if ("Trans".equals(s))
	    return "Trans";
	if ("GoTo3DView".equals(s))
	    return "GoTo3DView";
	if ("Hide".equals(s))
	    return (getBoolean("H")==PDFBoolean.FALSE) ? "ShowWidget" : "HideWidget";
	if ("Named".equals(s)) {
	    s = getName("N").getName();
	    // Simple mode keeps only the four page-navigation names. Any other name becomes
	    // "Named:Other", the value reportFeatures checks for.
	    if (simple && !s.equals("NextPage") && !s.equals("PrevPage") && !s.equals("FirstPage") && !s.equals("LastPage"))
		s = "Other";
	    return "Named:"+s;
	}
	if ("GoToBadPage".equals(s))
	    return "GoToBadPage";
	// Simple mode turns everything unmatched into "Unknown", including GoToR and a GoTo with an
	// unlisted fit name. getType returns the raw name instead.
	if (simple)
	    return "Unknown";
        return s;
    }
    
    /**
     * If this is a Go-To type action and the destination is a page within this document,
     * return that page
     * @see #getType
     * @see #getGoToCoordinates
     * @see #goTo
     */
    public PDFPage getPage() {
    	PDFArray a = getDestination();
    	if (a!=null && a.get(0) instanceof PDFPage)
    	    return (PDFPage)a.get(0);
    	return null;
    }

    synchronized void validate(ObjectTable is) {
	PDFArray a = getDestination();
	// A page belonging to another PDF is replaced with null before the superclass validates, so no
	// cross-document reference is written. From then on describe reports this action as
	// "GoToBadPage".
	if (a!=null && a.get(0) instanceof PDFPage && a.get(0).getDocument()!=getDocument()) {
	    PDF.logger.warning("AC3","Page referred to in action is from another PDF - removing");
	    a.set(0,PDFObject.NULL);
	}
	super.validate(is);
    }

    /**
     * Return the PDFSound object that should be used for "Sound" and "Rendition" type PDFActions.
     * @see #getType
     * @see #playSound
     */
    public PDFSound getSound() {
	return (PDFSound)get("Sound");
    }

    /**
     * Return the annotation this action refers to, if any.
     * This may be a WidgetAnnotation, one referred to indirectly, or a
     * WidgetAnnotation bound to a named field in the document. Names that
     * can't be resolved to a field in the document give null.
     */
    public WidgetAnnotation getAnnotation() {
	String type = getType();
	if (type.equals("HideWidget") || type.equals("ShowWidget")) {
	    // T may be the annotation itself, an array whose first entry is used, or a field name.
	    PDFObject obj = get("T");
	    if (obj instanceof PDFArray)
		obj = ((PDFArray)obj).get(0);
	    if (obj instanceof PDFString) {
		try {
		    // A name is resolved to the first annotation of that form field. Any failure, such as
		    // an unknown name, gives null.
		    obj = getDocument().getForm().getElement(((PDFString)obj).decode(TextEncoding.UCS)).getAnnotation(0);
		} catch (Exception e) {
		    obj = null;
		}
	    }
	    return (WidgetAnnotation)obj;
	}
	return null;
    }

    /**
     * Return the text of the JavaScript statements that this actions executes, or null
     * if it's not a "JavaScript" type.
     * @see #getType
     */
    public String getJavaScript() {
	PDFObject obj = get("JS");
	if (obj==null)
	    return null;
	if (obj instanceof PDFString || obj instanceof PDFStream) {
	    if (obj instanceof PDFStream) {
		try {
		    // The whole stream is read and wrapped in a PDFString so both storage forms go through
		    // the same UCS decoding below.
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    InputStream in = ((PDFStream)obj).getDecodedStream();
		    try { PDFObject.copy(in,baos); } finally { in.close(); }
		    obj = new PDFString(baos.toByteArray());
		} catch (IOException e) {
		    throw PDFObject.wrapExceptionWithMessage("IOException reading JavaScript",e);
		}
	    }
	    return PDFObject.decodeText(((PDFString)obj).decode(TextEncoding.UCS));
	}
	return null;
    }
    
    /**
     * Return the URL or filename this action refers to, resolved against the document's
     * base URI where possible, or null if there is none.
     * @see #getType
     */
    public String getURL() {
        String s = null;
	try {
	    // The URI entry is tried first. Any failure, including a missing entry, falls back to F,
	    // which is either a plain string or a file specification dictionary holding its own F. If
	    // neither can be read, s stays null.
	    s = getString("URI").decode(TextEncoding.PDF_2);
	} catch (Exception e) {
	    try {
		if (get("F") instanceof PDFString)
		    s = getString("F").decode(TextEncoding.PDF_2);
		else
		    s = getDictionary("F").getString("F").decode(TextEncoding.PDF_2);
	    } catch (Exception e2) {}
	}
	if (s!=null) {
	    try {
		// A relative value is resolved against the URI name in the catalog. If there is no such
		// base or it can't be parsed as a URL, the value is returned unresolved.
		s = new URL(new URL(getDocument().getTrailerDictionary("Root").getName("URI").getValue()),s).toString();
	    } catch (Exception ex) {}
	}
	return s;
    }

    /**
     * Return this action's submit method (one of FDF, XML or PDF, for a "FormSubmit" type action) or
     * -1 for any other type
     * @see #getType
     * @see #getFormSubmitFlags
     * @see #formSubmit
     * @see #METHOD_FDF
     * @see #METHOD_XML
     * @see #METHOD_PDF
     * @see #METHOD_HTTP_POST
     */
    public int getFormSubmitMethod() {
	int method = -1;
	if ("FormSubmit".equals(getType())) {
	    // Bits 1, 2 and 512 are dropped here, leaving the format bits. For example, Flags 6 (2|4)
	    // gives 4, which is METHOD_HTTP_POST, and Flags 544 (512|32) gives 32, which is
	    // METHOD_XML. A missing or unreadable Flags entry leaves -1.
	    try {
		// Keep only the flag bits that select the submit method
		method = getNumber("Flags").intValue() & 0x5bc;
	    } catch (Exception e) {}
	}
	return method;
    }

    /**
     * Return the collection of fields this action will submit
     * @see #getType
     * @see #getFormSubmitFlags
     * @see #formSubmit
     */
    public Collection getFormSubmitFields() {
	Collection fields = null;
	// Null is returned for any other action type, or when the action has no PDF.
	if (("FormSubmit".equals(getType()) || "FormReset".equals(getType())) && getDocument()!=null) {
	    PDFArray fieldrefs = getArray("Fields");
	    int flags = has("Flags") ? getNumber("Flags").intValue() : 0;
	    // With no Fields array, every element of the form is selected.
	    if (fieldrefs==null) {
		fields = new ArrayList(getDocument().getForm().getElements().values());
	    } else {
		Collection col = (getDocument().getForm().getElements().values());
		// Bit 1 of Flags turns the Fields list into an exclusion list.
		if ((flags & 1)!=0) {
		    // Let all the fields through, except those in the array
		    fields = new ArrayList(col);
		    for (int i=0;i<fieldrefs.size();i++) {
			PDFObject obj = fieldrefs.get(i);
			// An entry may be a field name, which is resolved through the form, or a field object,
			// which is compared directly.
			if (obj instanceof PDFString)
			    obj = getDocument().getForm().getElement(((PDFString)obj).decode(TextEncoding.UCS));
			fields.remove(obj);
		    }
		} else {
		    // Only valid fields in the array
		    fields = new ArrayList();
		    for (int i=0;i<fieldrefs.size();i++) {
			PDFObject obj = fieldrefs.get(i);
			if (obj instanceof PDFString)
			    obj = getDocument().getForm().getElement(((PDFString)obj).decode(TextEncoding.UCS));
			if (col.contains(obj))
			    fields.add(obj);
		    }
		}
	    }
	    // Only a submit filters the result further. A reset returns every selected field.
	    if ("FormSubmit".equals(getType())) {
		for (Iterator i=fields.iterator();i.hasNext();) {
		    FormElement fe = (FormElement)i.next();
		    if (!(fe.isSubmitted() && (fe.getValue()!=null || (flags & 2)!=0)))
			i.remove();
		}
	    }
	}
	return fields;
    }

    /**
     * Return this action's submit flags, or 0 if none or if not a submit type
     * @see #getType
     * @see #getFormSubmitMethod
     * @see #formSubmit
     */
    public int getFormSubmitFlags() {
	if ("FormSubmit".equals(getType())) {
	    try {
		return getNumber("Flags").intValue();
	    } catch (Exception e) {}
	}
	return 0;
    }

    /**
     * Return the coordinates that define the view. The number of coordinates can be 2,3
     * or 4 (depending on the method used to create the PDFAction) but will be in the 
     * following order:
     * </p>
     * <ul>
     * <li>for {@link #goTo}: {x,y,zoom}</li>
     * <li>for {@link #goToFitWidth}: {y}</li>
     * <li>for {@link #goToFitHeight}: {x}</li>
     * <li>for {@link #goToFitRectangle}: {x,y,x2,y2}</li>
     * <li>for everything else: {}</li>
     * </ul>
     * <p>
     * Units will be in points (1/72 inch) with the 0,0 origin at the bottom-left corner of the page as
     * seen in the default viewer.
     */
    public float[] getGoToCoordinates() {
	PDFArray a = getDestination();
	float[] r = new float[0];
	if (a!=null) {
	    r = new float[a.size()-2];
	    for (int i=2;i<a.size();i++) {
		if (a.get(i) instanceof PDFNumber)
		    r[i-2] = a.getNumber(i).floatValue();
		else
		    r[i-2] = Float.NaN;
	    }
	}
	// Values after the page and fit name are copied, and a null entry becomes NaN. For XYZ this
	// gives {x,y,zoom}.
	if (r.length==3 && Float.isNaN(r[2]) && !Float.isNaN(r[0])) {
	    // A missing zoom with a known position is reported as zero
	    r[2] = 0;
	}
	PDFPage page = getPage();
	if (page!=null) {
	    // r.length/2 points are converted. That is one point for XYZ, leaving the zoom in third
	    // place untouched, and two for FitR, whose corners are then reordered. Nothing is
	    // converted unless the destination is a page object.
	    page.getPDFToViewTransform().transform(r,0,r,0,r.length/2);
	    if (r.length==4)
		PDFArray.normalizeRectangle(r);
	}
	return r;
    }

    /**
     * If this is a "GoToR" type action, return the remote page offset (starting from
     * 1), or 0 for any other type
     * @see #getType
     * @see #goToRemote
     */
    public int getRemotePageNumber() {
	if (getType().equals("GoToR") && get("D") instanceof PDFArray)
	    return getArray("D").getNumber(0).intValue()+1;
	return 0;
    }

    /**
     * If this is a "GoToR" or "Launch" type action, return the remote filename.
     * @see #getType
     * @see #goToRemote
     */
    public String getRemoteFilename() {
	String type = getType();
	if ("GoToR".equals(type) || "Launch".equals(type)) {
	    PDFObject obj = get("F");
	    // F can be a plain string or a file specification dictionary holding its own F.
	    if (obj instanceof PDFString)
		return ((PDFString)obj).decode(TextEncoding.PDF_2);
	    if (obj instanceof PDFDictionary && ((PDFDictionary)obj).has("F"))
		return ((PDFDictionary)obj).getString("F").decode(TextEncoding.PDF_2);
	}
	return null;
    }

    private PDFArray getDestination() {
	PDFArray a = null;
	// GoToR destinations are skipped because their first entry is a remote page number, not a page
	// object in this document.
	if (!getName("S").equals("GoToR")) {
	    PDFObject o = get("D");
	    if (o instanceof PDFArray) {
		a = (PDFArray)o;
	    } else {
		String s = null;
		if (o instanceof PDFString)
		    s = ((PDFString)o).decode(TextEncoding.PDF_2);
		else if (o instanceof PDFName)
		    s = ((PDFName)o).getName();
		if (s!=null) {
		    PDFAction action = (PDFAction)getDocument().getNamedActions().get(s);
		    if (action!=null)
			a = action.getArray("D");
		    else
			PDF.logger.warning("AC2","No named action \""+s+"\"");
		}
	    }
	}
	return a;
    }

    static final PDFAction parse(PDFObject obj, PDF pdf) {
        PDFAction action = null;
        // Null and existing PDFActions are returned unchanged.
        if (obj==null || obj instanceof PDFAction) {
            action = (PDFAction)obj;
        } else if (obj instanceof PDFArray) {
	    // An array needs at least a page object and a fit name. Any other array gives null rather
	    // than an exception.
	    if (((PDFArray)obj).size()>=2 && ((PDFArray)obj).get(0) instanceof PDFPage)
		action = new PDFAction((PDFArray)obj);
        } else if (obj instanceof PDFDictionary && ((PDFDictionary)obj).has("S")) {
            action = new PDFAction((PDFDictionary)obj);
        } else if (obj instanceof PDFName) {
            // Names and strings are looked up in the named-action map, and an unknown one logs AC1
            // and returns null.
            Map nameds = pdf.getNamedActions();
            String s = ((PDFName)obj).getName();
            action = (PDFAction)nameds.get(s);
            if (action==null) {
                PDF.logger.warning("AC1","No named action \""+s+"\"");
            }
        } else if (obj instanceof PDFString) {
            Map nameds = pdf.getNamedActions();
            String s = ((PDFString)obj).decode(TextEncoding.UCS);
            action = (PDFAction)nameds.get(s);
            if (action==null) {
                PDF.logger.warning("AC1","No named action \""+s+"\"");
            }
        } else {
	    throw new IllegalArgumentException("Unable to parse action \""+obj+"\"");
        }
	return action;
    }

    void reportFeatures(OutputProfile profile) {
        // The simple type is used, so the four navigation named actions report no feature and
        // every other named action reports ActionNamedOther.
        String type = getSimpleType();
        if (type.equals("FormJavaScript"))
	    profile.set(OutputProfile.Feature.JavaScript);
        else if (type.equals("FormImportData"))
	    profile.set(OutputProfile.Feature.ActionImportData);
        else if (type.equals("FormReset"))
	    profile.set(OutputProfile.Feature.ActionResetForm);
        else if (type.equals("Launch"))
	    profile.set(OutputProfile.Feature.ActionLaunch);
        else if (type.equals("Sound"))
	    profile.set(OutputProfile.Feature.ActionSound);
        else if (type.equals("Movie"))
	    profile.set(OutputProfile.Feature.ActionMovie);
        else if (type.equals("Named:Other"))
	    profile.set(OutputProfile.Feature.ActionNamedOther);
        else if (type.equals("GoToBadPage"))
	    profile.set(OutputProfile.Feature.ActionGoToBadPage);
        else if (type.equals("Unknown"))
	    profile.set(OutputProfile.Feature.ActionUnknown);
    }
}
