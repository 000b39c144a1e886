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

import org.galteza.util.SimpleAffineTransform;

/**
    This class represents an action that is performed when initiated
    by an {@link AnnotationLink} or {@link PDFBookmark}.
    <p>
    The {@link #getType} method returns a {@link String} that may be one
    of:
    <ul>
      <li>"GoTo": go to a page in this PDF
      <li>"GoToFit": go to a page, showing the whole page
      <li>"GoToFitWidth": go to a page, showing the entire width
      <li>"GoToFitHeight": go to a page, showing the entire height
      <li>"GoToFitRectangle": go to a page showing a specified rectangle
      <li>"GoToR": go to a page in an external PDF
      <li>"URL": open the specified URL in a web browser
      <li>"Launch": launch an external application
      <li>"Sound": play a sound
      <li>"FormReset": reset all form fields in the document
      <li>"FormImportData": import form data from a file
      <li>"FormSubmit": submit form data to a URL
      <li>"FormJavaScript": run a JavaScript script
      <li>"ShowWidget": show a "hidden" {@link WidgetAnnotation}
      <li>"HideWidget": hide a "shown" {@link WidgetAnnotation}
      <li>"Named:<i>name</i>": a named action, such as "Named:NextPage",
          "Named:PrevPage", "Named:FirstPage" or "Named:LastPage"
    </ul>
    Any other action type is returned as its name in the PDF.
    <p>
    A single PDFAction can contain multiple actions, which are run in order.
    Each action refers to the action that follows it, which is returned by
    {@link #getNext}.
*/
public final class PDFAction extends PDFDictionary {

    /**
     * Flag values can share bits. 20 is 16 plus the 4 of METHOD_HTTP_POST, and 1152 is 1024 plus
     * the 128 of METHOD_FDF_WITH_ALL_ANNOTATIONS.
     */
    public static final int METHOD_HTTP_POST = 4;
    public static final int METHOD_HTTP_IMAGEMAP_POST = 20;
    public static final int METHOD_FDF = 0;
    public static final int METHOD_XML = 32;
    public static final int METHOD_FDF_WITH_ALL_ANNOTATIONS = 128;
    public static final int METHOD_FDF_WITH_MY_ANNOTATIONS = 1152;
    public static final int METHOD_PDF = 256;
    
    PDFAction(PDFDictionary dict) {
        super(dict, "Action");
        // A dictionary without S is treated as a GoTo action.
        if (!containsKey("S")) {
            put("S", new PDFName("GoTo"));
        }
    }

    /**
     * Wraps a bare destination array as a GoTo action, with the array as D.
     */
    PDFAction(PDFArray dest) {
        super("Action");
        put("S", new PDFName("GoTo"));
        put("D", dest);
    }

    private PDFAction(String type) {
        super("Action");
        put("S", new PDFName(type));
    }

    /**
       Return an action to go to this page
    */
    public static PDFAction goTo(PDFPage page) {
        return goTo(page, Float.NaN, Float.NaN, Float.NaN);
    }
    
    /**
       Return an action to go to a specific location on this page. Any parameter that
       is {@link Float#NaN Float.NaN} is left unset in the action
    */
    public static PDFAction goTo(PDFPage page, float x, float y, float zoom) {
        if (page == null) {
            throw new IllegalArgumentException("Page is null");
        }
        PDFArray dest = new PDFArray(5);
        dest.add(page);
        dest.add(new PDFName("XYZ"));
        // Coordinates are converted with the page's inverse transform before storing. A NaN result
        // is written as NULL, which leaves that part of the current view unchanged.
        float cx = page.getInverseTransform().cx(x, y);
        float cy = page.getInverseTransform().cy(x, y);
        if (Float.isNaN(cx))
            dest.add(PDFObject.NULL);
        else
            dest.add(new PDFNumber(cx));
        if (Float.isNaN(cy))
            dest.add(PDFObject.NULL);
        else
            dest.add(new PDFNumber(cy));
        if (Float.isNaN(zoom))
            dest.add(PDFObject.NULL);
        else
            dest.add(new PDFNumber(zoom));
        return new PDFAction(dest);
    }

    /**
       Return an action to go to this page, scaled to the current window size
    */
    public static PDFAction goToFit(PDFPage page) {
        if (page == null) {
            throw new IllegalArgumentException("Page is null");
        }
        PDFArray dest = new PDFArray(2);
        dest.add(page);
        dest.add(new PDFName("Fit"));
        return new PDFAction(dest);
    }    

    /**
       Return an action to go to this page, fitting the entire width in a window,
       with the given top coordinate
    */
    public static PDFAction goToFitWidth(PDFPage page, float top) {
        if (page == null) {
            throw new IllegalArgumentException("Page is null");
        }
        PDFArray dest = new PDFArray(3);
        dest.add(page);
        dest.add(new PDFName("FitH"));
        dest.add(new PDFNumber(top));
        return new PDFAction(dest);
    }    
    
    /**
       Return an action to go to this page, fitting the entire height in a window,
       with the given left coordinate
     */
    public static PDFAction goToFitHeight(PDFPage page, float left) {
        if (page == null) {
            throw new IllegalArgumentException("Page is null");
        }
        PDFArray dest = new PDFArray(3);
        dest.add(page);
        dest.add(new PDFName("FitV"));
        dest.add(new PDFNumber(left));
        return new PDFAction(dest);
    }    

    /**
       Return an action to go to this page, scaling it so that the given
       rectangle just fits the window.
     */
    public static PDFAction goToFitRectangle(PDFPage page, float x1, float y1, float x2, float y2) {
        if (page == null) {
            throw new IllegalArgumentException("Page is null");
        }
        PDFArray dest = new PDFArray(6);
        float cx = page.getInverseTransform().cx(x1, y1);
        float cy = page.getInverseTransform().cy(x1, y1);
        float cx1 = page.getInverseTransform().cx(x2, y2);
        float cy1 = page.getInverseTransform().cy(x2, y2);
        // The corners are reordered after conversion, so the stored FitR rectangle has cx <= cx1
        // and cy <= cy1 whatever order the caller gave.
        if (cx1 < cx) {
            float tmp = cx; cx = cx1; cx1 = tmp;
        }
        if (cy1 < cy) {
            float tmp = cy; cy = cy1; cy1 = tmp;
        }
        dest.add(page);
        dest.add(new PDFName("FitR"));
        dest.add(new PDFNumber(cx));
        dest.add(new PDFNumber(cy));
        dest.add(new PDFNumber(cx1));
        dest.add(new PDFNumber(cy1));
        return new PDFAction(dest);
    }    

    /** 
       Open the given URL in a web browser
    */
    public static PDFAction goToURL(URL url) {
        return goToURL(url, false);
    }

    /** Open the given URL in a web browser, setting the "IsMap" flag
        if isMap is true.
    */
    public static PDFAction goToURL(URL url, boolean isMap) {
        if (url == null) {
            throw new IllegalArgumentException("URL is null");
        }
        PDFAction action = new PDFAction("URI");
        action.put("URI", new PDFString(url.toString(), TextEncoding.PDF_2));
        if (isMap)
            action.put("IsMap", PDFBoolean.TRUE);
        return action;
    }

    /**
       Open the given URI in a web browser
    */
    public static PDFAction goToURL(URI uri, boolean isMap) {
        if (uri == null) {
            throw new IllegalArgumentException("URI is null");
        }
        PDFAction action = new PDFAction("URI");
        action.put("URI", new PDFString(uri.toString(), TextEncoding.PDF_2));
        if (isMap)
            action.put("IsMap", PDFBoolean.TRUE);
        return action;
    }

    /**
       Go to the specified location in an external PDF document
    */    
    public static PDFAction goToRemote(String filename, int pageNumber, float left, float top, float zoom) {
        return goToRemote(filename, pageNumber, left, top, zoom, null);
    }

    /**
       Go to the specified location in an external PDF document
    */
    public static PDFAction goToRemote(String filename, int pageNumber, float left, float top, float zoom, String newWindow) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename is null");
        } else if (pageNumber<0) {
            throw new IllegalArgumentException("Pagenumber must be >= 0");
        }
        // The remote page number is stored exactly as given, so it must be zero or more.
        // Coordinates are stored without any page transform, because the external page is not
        // available.
        PDFArray dest = new PDFArray(5);
        dest.add(new PDFNumber(pageNumber));
        dest.add(new PDFName("XYZ"));
        if (Float.isNaN(left))
            dest.add(PDFObject.NULL);
        else
            dest.add(new PDFNumber(left));
        if (Float.isNaN(top))
            dest.add(PDFObject.NULL);
        else
            dest.add(new PDFNumber(top));
        if (Float.isNaN(zoom))
            dest.add(PDFObject.NULL);
        else
            dest.add(new PDFNumber(zoom));

        PDFAction action = new PDFAction("GoToR");
        action.put("D", dest);
        action.put("F", new PDFString(filename, TextEncoding.PDF_2));
        // newWindow is three-way. "true" or "false", in any case, sets the flag; null or any other
        // text leaves NewWindow unset.
        if ("true".equalsIgnoreCase(newWindow))
            action.put("NewWindow", PDFBoolean.TRUE);
        else if ("false".equalsIgnoreCase(newWindow))
            action.put("NewWindow", PDFBoolean.FALSE);
        return action;
    }
    
    /**
       Go to the specified location in another PDF document
    */    
    public static PDFAction goToFitRemoteRectangle(String filename, int pageNumber, float x, float y, float width, float height) {
        // pageNumber counts from 1 and is stored counting from 0. For example, page 1 is written
        // as 0. x + width and y + height give the opposite corner.
        if (pageNumber<1) {
            throw new IllegalArgumentException("Pagenumber must be >= 1");
        }
        PDFArray dest = new PDFArray(6);
        dest.add(new PDFNumber(pageNumber - 1));
        dest.add(new PDFName("FitR"));
        dest.add(new PDFNumber(x));
        dest.add(new PDFNumber(y));
        dest.add(new PDFNumber(x + width));
        dest.add(new PDFNumber(y + height));

        PDFAction action = new PDFAction("GoToR");
        action.put("D", dest);
        action.put("F", new PDFString(filename, TextEncoding.PDF_2));
        return action;
    }
    
    /**
       Run an application
    */
    public static PDFAction launch(String filename, String newWindow) {
        PDFAction action = new PDFAction("Launch");
        action.put("F", new PDFString(filename, TextEncoding.PDF_2));
        // Same three-way handling of newWindow as in goToRemote.
        if ("true".equalsIgnoreCase(newWindow))
            action.put("NewWindow", PDFBoolean.TRUE);
        else if ("false".equalsIgnoreCase(newWindow))
            action.put("NewWindow", PDFBoolean.FALSE);
        return action;
    }

    /**
       Play a sound
    */
    public static PDFAction playSound(PDFSound sound) {
        return playSound(sound, 100, false, false);
    }

    /**
       Play a sound
    */
    public static PDFAction playSound(PDFSound sound, int volume, boolean repeat, boolean mix) {
        PDFAction action = new PDFAction("Sound");
        action.put("Sound", sound);
        // Volume is clamped to 0..100 and stored as a fraction. For example, 150 gives 1.0, 50
        // gives 0.5 and -5 gives 0.0.
        volume = Math.max(Math.min(100, volume), 0);
        action.put("Volume", new PDFNumber(volume / 100f));
        if (repeat)
            action.put("Repeat", PDFBoolean.TRUE);
        if (mix)
            action.put("Mix", PDFBoolean.TRUE);
        return action;
    }   

    /**
       Perform a named action
    */
    public static PDFAction named(String name) {
        PDFAction action = new PDFAction("Named");
        action.put("N", new PDFName(name));
        return action;
    }

    /**
       Show a "hidden" {@link WidgetAnnotation}.
    */
    public static PDFAction showWidget(WidgetAnnotation annotation) {
        return setWidgetVisibility(annotation, true);
    }
    
    /**
       Hide a "shown" {@link WidgetAnnotation}.
    */
    public static PDFAction hideWidget(WidgetAnnotation annotation) {
        return setWidgetVisibility(annotation, false);
    }

    private static PDFAction setWidgetVisibility(WidgetAnnotation annotation, boolean visible) {
        PDFAction action = new PDFAction("Hide");
        action.put("T", annotation);
        // H means "hide", so making the widget visible stores false.
        action.put("H", visible? PDFBoolean.FALSE : PDFBoolean.TRUE);
        return action;
    }

    /**
       Return an action to submit the fields in an enclosing {@link Form} to
       a URL, using the given flags, such as one of the <tt>METHOD_*</tt> values.
    */
    public static PDFAction formSubmit(String url, int flags) {
        PDFAction action = new PDFAction("SubmitForm");
        // The suffix is added only when flags equals one of these values exactly; combined flags
        // never get it. For METHOD_FDF_WITH_MY_ANNOTATIONS it is skipped if the URL already ends
        // with "#FDF".
        if ((flags == METHOD_FDF || flags == METHOD_FDF_WITH_ALL_ANNOTATIONS ||
             (flags == METHOD_FDF_WITH_MY_ANNOTATIONS && !url.endsWith("#FDF")))) {
            url = url + "#FDF";
        }
        PDFDictionary fileSpec = new PDFDictionary("URL");
        fileSpec.put("FS", new PDFName("URL"));
        fileSpec.put("F", new PDFString(url, TextEncoding.PDF_2));
        action.put("F", fileSpec);
        action.put("Flags", new PDFNumber(flags));
        return action;
    }

    /**
       Return an action to reset any {@link Form} values to their defaults
    */
    public static PDFAction formReset() {
        return new PDFAction("ResetForm");
    }

    /**
       Return an action to import form data (like FDF) from
       another URL into the current document
    */
    public static PDFAction formImportData(String url) {
        PDFAction action = new PDFAction("ImportData");
        PDFDictionary fileSpec = new PDFDictionary("URL");
        fileSpec.put("FS", new PDFName("URL"));
        fileSpec.put("F", new PDFString(url, TextEncoding.PDF_2));
        action.put("F", fileSpec);
        return action;
    }

    /**
       Return an action to run a bit of JavaScript in the PDF.
    */
    public static PDFAction formJavaScript(String js) {
        PDFAction action = new PDFAction("JavaScript");
        // Newlines are stored as carriage returns. getJavaScript turns them back into newlines.
        // Scripts of 100 or more characters go into a stream instead of a string.
        if (js.length() < 100) {
            action.put("JS", new PDFString(js.replace('\n', '\r'), TextEncoding.UCS));
        } else {
            // Longer scripts are stored in a stream
            PDFStream s = new PDFStream();
            PDFStreamWriter writer = new PDFStreamWriter(s);
            try {
                TextEncoding.UCS.write(js.replace('\n', '\r'), writer.getOutputStream());
            } catch (IOException e) {
                throw PDFObject.wrapException(e);
            }
            writer.finish();
            action.put("JS", s);
        }
        return action;
    }

    /**
       Set the next action to perform when finished with this one (this
       is how multiple actions are chained together).
    */
    public void setNext(PDFAction action) {
        // Passing null ends the chain by removing Next.
        if (action == null)
            remove("Next");
        else
            put("Next", action);
    }

    /**
       Return the next action to perform once finished with this one. A PDF
       may contain multiple actions to perform, and they are "chained" together
       as a "Next" object on the action.
    */
    public PDFAction getNext() {
        return (PDFAction)getDictionary("Next");
    }
    
    /**
       The type this action represents, as documented in 
       {@link PDFAction}.
    */
    public String getType() {
        // The first call on a "GoTo" action with no resolvable destination rewrites it to the
        // named action "InvalidActionHolder" but still returns "GoTo". Later calls return
        // "Named:InvalidActionHolder". Calling this can therefore change the dictionary.
        PDFName type = getName("S");
        if (type.equals("GoTo")) {
            if (getDestination() != null) {
                type = getDestination().getName(1);
            } else {
                put("S", new PDFName("Named"));
                put("N", new PDFName("InvalidActionHolder"));
            }
        }
        if (type.equals("XYZ"))
            return "GoTo";
        else if (type.equals("FitV")|| type.equals("FitBV"))
            return "GoToFitHeight";
        else if (type.equals("FitH") || type.equals("FitBH"))
            return "GoToFitWidth";
        else if (type.equals("Fit") || type.equals("FitB"))
            return "GoToFit";
        else if (type.equals("FitR"))
            return "GoToFitRectangle";
        else if (type.equals("URI"))
            return "URL";
        else if (type.equals("ResetForm"))
            return "FormReset";
        else if (type.equals("ImportData"))
            return "FormImportData";
        else if (type.equals("SubmitForm"))
            return "FormSubmit";
        else if (type.equals("JavaScript"))
            return "FormJavaScript";
        else if (type.equals("Hide")) {
            // A missing or non-false H counts as hiding. Only an explicit false reports
            // "ShowWidget".
            return getBoolean("H") == PDFBoolean.FALSE ? "ShowWidget" : "HideWidget";
        } else if (type.equals("Named")) {
            // The result is interned, so it is the same String instance as an equal literal.
            return ("Named:" + getName("N").getName()).intern();
        } else {
            return type.getName().intern();
        }
    }

    /**
       Return the {@link PDFPage} that this action refers to, if any.
       Only returns a result for actions of type "GoTo", "GoToFit", "GoToFitHeight",
       "GoToFitWidth" and "GoToFitRectangle" (all within this document). Returns <tt>null</tt>
       otherwise.
    */
    public PDFPage getPage() {
        PDFArray dest = getDestination();
        // Slot 0 may hold NULL after onAttach, and then null is returned.
        if (dest != null && dest.get(0) instanceof PDFPage) {
            return (PDFPage) dest.getDictionary(0);
        } else {
            return null;
        }
    }
    
    void onAttach(XRefTable xref) {
        validate(getDocument());
        super.onAttach(xref);
    }

    void validate(PDF pdf) {
        PDFArray dest = getDestination();
        // A page from a PDF other than pdf cannot stay in this destination. It is replaced with
        // NULL before super.onAttach runs, so the attach that follows sees NULL in slot 0. getPage
        // then returns null. With no pdf yet, or a page in no PDF yet, nothing is known and the
        // page stays.
        PDF from = dest != null && dest.get(0) instanceof PDFPage ? dest.getDictionary(0).getDocument() : null;
        if (pdf != null && from != null && from != pdf) {
            PDF.reportWarning("AC3", "Page referred to in action is from another PDF - removing");
            dest.set(0, PDFObject.NULL);
        }
    }


    /**
       Return the sound object if this is a sound action
    */
    public PDFSound getSound() {
        return (PDFSound) getStream("Sound");
    }
    
    /**
       Return the field being hidden or shown (for "HideWidget" or
       "ShowWidget" actions) as parsed from the "T" value
    */
    public WidgetAnnotation getAnnotation() {
        String type = getType();
        if (type.equals("HideWidget") || type.equals("ShowWidget")) {
            PDFObject t = get("T");
            // T may be an array, in which case only its first entry is used. A string T is a field
            // name: the first annotation of that form field is returned, or null if the lookup
            // fails for any reason.
            if (t instanceof PDFArray)
                t = ((PDFArray)t).get(0);
            if (t instanceof PDFString) {
                try {
                    t = getDocument().getForm().getElement(((PDFString)t).decode(TextEncoding.UCS)).getAnnotation(0);
                } catch (Exception e) {
                    t = null; // no such field in the form
                }
            }
            return (WidgetAnnotation) t;
        }
        return null;
    }

    /**
       Return the JavaScript being run, as a {@link String}, if this is a
       JavaScript action
    */
    public String getJavaScript() {
        // Stream content is decoded and wrapped in a PDFString, so both forms share the same UCS
        // decoding and newline conversion below.
        PDFObject js = get("JS");
        if (js != null && (js instanceof PDFStream || js instanceof PDFString)) {
            if (js instanceof PDFStream) { 
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    InputStream is = ((PDFStream)js).getDecodedStream();
                    try {
                        PDFObject.copyStream(is, bos);
                    } finally {
                        is.close();
                    }
                    js = new PDFString(bos.toByteArray());
                } catch (IOException e) {
                    throw PDFObject.wrapExceptionWithMessage("IOException reading JavaScript", e);
                }
            }
            return ((PDFString)js).decode(TextEncoding.UCS).replace('\r','\n');
        } else {
            return null;
        }
    }

    /**
       Return the URL referred to in this action (of type "URL", "FormSubmit" or "FormImportData")
    */
    public String getURL() {
        String url = null;
        // The URI key of a URL action is tried first. If it fails, F is read either as a plain
        // string or as the F entry of a file specification dictionary. If none is present, the
        // result is null.
        try {
            url = getString("URI").decode(TextEncoding.PDF_2);
        } catch (Exception e) {
            try {
                if (get("F") instanceof PDFString) {
                    url = getString("F").decode(TextEncoding.PDF_2);
                } else {
                    url = getDictionary("F").getString("F").decode(TextEncoding.PDF_2);
                }
            } catch (Exception e2) {
                // No URL in this action
            }
        }
        // A URL found here is resolved against the name under URI in the document Root. If that is
        // absent or either URL fails to parse, the URL is returned as read.
        if (url != null) {
            try {
                url = new URL(new URL(getDocument().getDictionary("Root").getName("URI").getName()), url).toString();
            } catch (Exception e) {
                // Ignore error, leave URL unchanged
            }
        }
        return url;
    }
    
    /**
       Get the method used to transmit a form, one of the <tt>METHOD_*</tt> values,
       or -1 if this is not a form submission action
    */
    public int getFormSubmitMethod() {
        int method = -1;
        if ("FormSubmit".equals(getType())) {
            try {
                // keep only the bits that select the submission method
                method = getNumber("Flags").getInt() & 0x5bc;
            } catch (Exception e) {
            }
        }
        return method;
    }
    
    /**
       If this is a form submission (or reset) action, return the {@link FormElement}s
       that will be submitted (or reset). Does not include fields that will not be submitted
       because the field's {@link FormElement#isSubmitted} method returns false. If this
       action is not a form submission, returns <tt>null</tt> 
    */
    public Collection getFormSubmitFields() {
        Collection ret = null;
        // Returns null unless this is a FormSubmit action attached to a document.
        if (("FormSubmit".equals(getType()) || "FormReset".equals(getType())) && getDocument() != null) {
            PDFArray fields = getArray("Fields");
            int flags = containsKey("Flags") ? getNumber("Flags").getInt() : 0;
            // With no Fields array, every form element is a candidate. With bit 1 set in Flags,
            // the listed fields are excluded from all elements. Otherwise only listed fields that
            // belong to the form are kept.
            if (fields == null) {
                ret = new ArrayList(getDocument().getForm().getElements().values());
            } else {
                Collection elements = getDocument().getForm().getElements().values();
                if ((flags & 1) != 0) {
                    ret = new ArrayList(elements);
                    for (int i=0;i<fields.size();i++) {
                        ret.remove(fields.get(i));
                    }
                } else {
                    ret = new ArrayList();
                    for (int i=0;i<fields.size();i++) {
                        if (elements.contains(fields.get(i)))
                            ret.add(fields.get(i));
                    }
                }
            }
            // Fields whose isSubmitted is false are dropped in every case. For a submit with bit 2
            // of Flags clear, fields with a null value are dropped as well.
            for (Iterator i=ret.iterator();i.hasNext();) {
                FormElement fe = (FormElement) i.next();
                if (!fe.isSubmitted() || (fe.getValue() == null && (flags & 2) == 0 && "FormSubmit".equals(getType())))
                    i.remove();
            }
        }
        return ret;
    }
    
    /**
       Return the flags, if this is a form submission action.
       Returns 0 otherwise
    */
    public int getFormSubmitFlags() {
        // A missing or unreadable Flags entry gives 0, the same as a non-submission action.
        if ("FormSubmit".equals(getType())) {
            try {
                return getNumber("Flags").getInt();
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    } 
    
    /**
       If this is a GoTo action, return the coordinates that follow the page
       and the destination type, converted with the page transform. Values
       that are not set are returned as <tt>NaN</tt>. If four coordinates are
       returned they describe a rectangle, ordered so that x1 &lt;= x2 and y1 &lt;= y2.
    */
    public float[] getGoToCoordinates() {
        // A destination is [page, type, values...], so the result holds size() - 2 values. Remote
        // or missing destinations give an empty array.
        PDFArray dest = getDestination();
        float ar[] = new float[0];
        if (dest != null) {
            ar = new float[dest.size() - 2];
            for (int i=2;i<dest.size();i++) {
                if (dest.get(i) instanceof PDFNumber) {
                    ar[i-2] = dest.getNumber(i).getFloat();
                } else {
                    // If an element is null, then the default value 
                    // for it is the value of the corresponding element 
                    // of the current view. We do not know this value here.
                    // Set the value to NaN.
                    ar[i-2] = Float.NaN;
                }
            }
        }
        // If a position is given but the zoom is missing, set the zoom to 0
        if (ar.length == 3 && Float.isNaN(ar[2]) && !Float.isNaN(ar[0]))
            ar[2] = 0;
        PDFPage page = getPage();
        // Without a page, an identity transform is used, so the values come back unconverted.
        SimpleAffineTransform tx = (page == null) ? new SimpleAffineTransform() : page.getTransform();
        // Four values are two corners, converted and then reordered. Lengths 2 and 4 are
        // converted, as is the position of a three-value destination; any other length is
        // returned as read.
        if (ar.length == 4) {
            float x1 = tx.cx(ar[0], ar[1]);
            float y1 = tx.cy(ar[0], ar[1]);
            float x2 = tx.cx(ar[2], ar[3]);
            float y2 = tx.cy(ar[2], ar[3]);
            if (x2 < x1) {
                float temp = x1; x1 = x2; x2 = temp;
            }
            if (y2 < y1) {
                float temp = y1; y1 = y2; y2 = temp;
            }
            ar[0] = x1;
            ar[1] = y1;
            ar[2] = x2;
            ar[3] = y2;
        } else if (ar.length == 2 || ar.length == 3) {
            float xa = tx.cx(ar[0], ar[1]);
            float ya = tx.cy(ar[0], ar[1]);
            ar[0] = xa;
            ar[1] = ya;
        }
        return ar;
    }

    /**
       If this is a "GoToR" action with a destination, return the page number
       (starting at 1) in the external document. Returns 0 otherwise.
    */
    public int getRemotePageNumber() {
        if (getType().equals("GoToR") && get("D") instanceof PDFArray) {
            // The stored page index counts from 0, so one is added. For example, a stored 0
            // returns 1.
            return getArray("D").getNumber(0).getInt() + 1;
        }
        return 0;
    }

    /**
       If this is a "GoToR" action, return the external document filename
    */
    public String getRemoteFilename() {
        // This checks the raw S entry rather than calling getType, so no rewrite of the action can
        // happen here.
        if (getName("S").equals("GoToR") && get("F") instanceof PDFString) {
            return getString("F").decode(TextEncoding.PDF_2);
        } else if (getName("S").equals("GoToR") && get("F") instanceof PDFDictionary) {
            return getDictionary("F").getString("F").decode(TextEncoding.PDF_2);
        } else {
            return null;
        }
    }

    /**
       Return the destination, if any.
    */
    private PDFArray getDestination() {
        PDFArray dest = null;
        // A GoToR destination points into the external file, so it is never resolved against this
        // document.
        if (!getName("S").equals("GoToR")) {
            PDFObject o = get("D");
            if (o instanceof PDFArray) {
                dest = (PDFArray) o;
            } else {
                // A D given as a string or name is looked up in this document's named actions, and
                // that action's own D array is used. An unknown name logs "AC2" and yields null.
                String name = null;
                if (o instanceof PDFString) {
                    name = ((PDFString)o).decode(TextEncoding.PDF_2);
                } else if (o instanceof PDFName) {
                    name = ((PDFName)o).getName();
                }
                if (name != null) {
                    PDFAction nd = (PDFAction) getDocument().getNamedActions().get(name);
                    if (nd != null) {
                        dest = nd.getArray("D");
                    } else {
                        PDF.reportWarning("AC2", "No named action \"" + name + "\"");
                    }
                }
            }
        }
        return dest;
    }

    final static PDFAction nullAction = named("NullAction"); // used as a "null" placeholder

    static final PDFAction fromObject(PDFObject o, PDF pdf) {
        PDFAction npa = null;
        // null input returns null. An existing PDFAction is returned as is.
        if (o == null || o instanceof PDFAction) {
            npa = (PDFAction) o;
        } else if (o instanceof PDFArray) {
            // An array becomes an action only if it has at least two entries and starts with a
            // page. Otherwise null is returned without a warning.
            if (((PDFArray)o).size() >= 2 && ((PDFArray)o).get(0) instanceof PDFPage) {
                npa = new PDFAction((PDFArray)o);
            }
        } else if (o instanceof PDFDictionary && ((PDFDictionary)o).containsKey("S")) {
            npa = new PDFAction((PDFDictionary)o);
        } else if (o instanceof PDFName) {
            // Named actions may be referred to by a PDFName or by a PDFString
            Map nameds = pdf.getNamedActions();
            String name = ((PDFName)o).getName();
            npa = (PDFAction) nameds.get(name);
            if (npa == null) {
                PDF.reportWarning("AC1", "No named action \"" + name + "\"");
            }
        } else if (o instanceof PDFString) {
            Map nameds = pdf.getNamedActions();
            String name = ((PDFString)o).decode(TextEncoding.UCS);
            npa = (PDFAction) nameds.get(name);
            if (npa == null) {
                PDF.reportWarning("AC1", "No named action \"" + name + "\"");
            }
        } else {
            // Any other object type is rejected with an exception.
            throw new IllegalArgumentException("Unable to parse action \"" + o + "\"");
        }
        return npa;
    }

    void addRequiredFeatures(OutputProfile profile) {
        String type = getType();
        // Named actions other than the four page-navigation ones are all reported as the single
        // feature "Named:Other".
        if (type.startsWith("Named") && !type.equals("Named:NextPage") && !type.equals("Named:PrevPage") && !type.equals("Named:FirstPage") && !type.equals("Named:LastPage"))
            type = "Named:Other";
        if (type.equals("FormJavaScript"))
            profile.set(OutputProfile.Feature.JavaScript);
        if (type.equals("FormImportData"))
            profile.set(OutputProfile.Feature.ActionImportData);
        if (type.equals("FormReset"))
            profile.set(OutputProfile.Feature.ActionResetForm);
        if (type.equals("Launch"))
            profile.set(OutputProfile.Feature.ActionLaunch);
        if (type.equals("Sound"))
            profile.set(OutputProfile.Feature.ActionSound);
        if (type.equals("Movie"))
            profile.set(OutputProfile.Feature.ActionMovie);
        if (type.equals("Named:Other"))
            profile.set(OutputProfile.Feature.ActionNamedOther);
    }
}
