package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galteza.util.DateParser;
import org.galteza.util.Queue;
import org.w3c.dom.Document;

/**
 * <p>This class is used to import or export data to a PDF Form Document File (FDF). 
 * The format uses the same basic syntax as a PDF file, though it is generally much
 * smaller as it contains only form data, not PDF Objects. In addition to field
 * values it can also contain annotations - PDFAnnotation objects and their child
 * objects will be copied into the FDF.
 * <p>An FDF can be read from either the PDF-based syntax or from XFDF, and can be
 * written in either form with {@link #render} or {@link #getXFDF}.
 *
 * @see PDF
 */
public final class FDF {

    /**
     * Exactly one of fdfDict and pdf is non-null. fdfDict is set for an imported FDF, and pdf for
     * one built for export.
     */
    private final PDFDictionary2 fdfDict;
    private final PDF pdf;
    private final Collection<FormElement> fields;
    private final Collection<PDFAnnotation> annotations;
    private PDFDictionary2 javaScriptDict;
    private String file;
    private boolean ignoreErrors,includeEmptyFields,canonicalDates,includeUniqueID; 

    /**
     * Construct a new FDF object from an <tt>InputStream</tt>.
     * @param in an <tt>InputStream</tt> containing the FDF. FDF documents may be
     * either in PDF or XFDF format.
     */
    public FDF(InputStream in) throws IOException {
        // A pushback buffer of two lets both peeked bytes be returned to the stream. They are
        // unread in reverse so ch1 is read first again.
        PushbackInputStream pin = new PushbackInputStream(in, 2);
        int ch1 = pin.read();
        int ch2 = pin.read();
        pin.unread(ch2);
        pin.unread(ch1);
        pdf = null;
        // An imported FDF has no source PDF, fields or annotations. Methods needing them check pdf
        // == null and throw.
        fields = annotations = null;
        // Only the first byte is tested: '<' is taken as XFDF (XML), and anything else is parsed
        // as PDF-syntax FDF.
        if (ch1 == '<') {
            fdfDict = XFDFConverter.parse(pin); // XFDF
            return;
        }
        PDFReader reader = new PDFReader("%FDF-1.2", pin);
        ObjectCache cache;
        try {
            cache = reader.read();
            fdfDict = cache.getTrailer().getDictionary("Root").getDictionary("FDF");
        } finally {
            reader.close();
        }
        for (Iterator<ObjectCache.CacheEntry> i = cache.iterator(); i.hasNext(); )
            i.next().getObject().finish();
    }

    public FDF(PDF pdf) {
        this.pdf = pdf;
        fdfDict = null;
        fields   = new HashSet<FormElement>();
        annotations = new HashSet<PDFAnnotation>();
    }

    PDFDictionary2 getFdfDict() {
        return fdfDict;
    }

    /**
     * Set the form fields that will be changed by this FDF when <code>render()</code>
     * is called. The list of fields passed in is copied, so any future changes to the
     * supplied list will not be added to the FDF, though future changes to the
     * fields themselves will.
     * @param fields a collection of {@link FormElement} objects for the FDF to change.
     * @throws IllegalStateException if this FDF was imported from an existing FDF,
     * or if any of the fields is not part of the same PDF as this FDF.
     */
    public void setFields(Collection<FormElement> fields) {
        if (pdf == null)
            throw new IllegalStateException("Can't run this method on an imported FDF");
        // The existing set is cleared before checking, so an exception partway leaves only the
        // fields added before the failing one.
        this.fields.clear();
        if (fields != null) {
            for (FormElement fe : fields) {
                if (fe.getPDF() != pdf)
                    throw new IllegalStateException("Field is from a different PDF");
                this.fields.add(fe);
            }
        }
    }
     
    /**
     * Set the annotations that will be added to this FDF when <code>render()</code>
     * is called. The list of annotations passed in is copied, so any future changes to the
     * supplied list will not be added to the FDF, though future changes to the
     * annotations themselves will.
     * @param annotations a collection of {@link PDFAnnotation} objects for the FDF to update.
     * @throws IllegalStateException if this FDF was imported from an existing FDF,
     * or if any of the annotations is not part of the same PDF as this FDF.
     */
    public void setAnnotations(Collection<PDFAnnotation> annotations) {
        if (pdf == null)
            throw new IllegalStateException("Can't run this method on an imported FDF");
        // As with setFields, an exception partway leaves a partially filled set.
        this.annotations.clear();
        // Compared by identity, so only the ALLANNOTATIONS constant triggers collecting every
        // page's annotations. Any other empty collection adds nothing.
        if (annotations == ALLANNOTATIONS) {
            annotations = new ArrayList<PDFAnnotation>();
            for (PDFPage page: pdf.getPages()) {
                annotations.addAll(page.getAnnotations());
            }
        }
        if (annotations != null) {
            for (PDFAnnotation a : annotations) {
                if (a.getPDF() != pdf)
                    throw new IllegalStateException("Annotation is from a different PDF");
                String s = a.getEntry("Subtype").getName();
                // Annotations of these subtypes are dropped silently rather than rejected.
                if (s.equals("Link") || s.equals("Movie") || s.equals("Widget") || s.equals("PrinterMark") || s.equals("Screen") || s.equals("TrapNet")) {
                    // Ignore these
                } else {
                    this.annotations.add(a);
                }
            }
        }
    }
    
    /**
     * <p>Return a map of fully qualified field names in this form to their
     * values. If no value is set for the field, the value is stored as null in
     * this <tt>Map</tt>. The keys of the returned map are fully qualified
     * field names, and the values field values, as <tt>String</tt> objects.
     * @throws IllegalStateException if this FDF was not constructed with {@link #FDF(InputStream)}
     */
    public Map<String,String> getFields() {
        if (fdfDict == null)
            throw new IllegalStateException("Can't call this method on a new FDF");
        Map<String,String> map = new HashMap<String,String>();
        PDFArray arr = fdfDict.getArray("Fields");
        if (arr != null)
            addFieldValues(map, arr, "");
        // Returned read-only, and rebuilt from the dictionary on every call.
        return Collections.unmodifiableMap(map);
    }

    private void addFieldValues(Map<String,String> map, PDFArray arr, String prefix) {
        for (int i=0;i<arr.size();i++) {
            PDFDictionary2 dict = arr.getStream(i);
            // Child names are joined to the parent with a dot. For example, "addr" with kid "zip"
            // gives "addr.zip". A node with Kids contributes no value of its own.
            String k = prefix + dict.getString("T").getText(TextEncoding.PDF_2);
            PDFArray kids = dict.getArray("Kids");
            if (kids != null) {
                addFieldValues(map, kids, k + '.');
            } else {
                PDFObject v = dict.get("V");
                // String values are decoded as UCS and names are used as they are. Any other type,
                // or no V, maps to null.
                if (v instanceof PDFString) {
                    map.put(k, ((PDFString)v).getText(TextEncoding.UCS));
                } else if (v instanceof PDFName) {
                    map.put(k, ((PDFName)v).getName());
                } else {
                    map.put(k, null);
                }
            }
        }
    }

    /**
     * Set the file as stored in the <code>F</code> entry of the FDF file. 
     * @throws IllegalStateException if this FDF was created by importing an existing FDF file
     */
    public void setFile(String file) {
        if (pdf == null)
            throw new IllegalStateException("Can't call this method on an imported FDF");
        this.file = file;
    }
    
    /**
     * Return the file as stored in the <code>F</code> entry of the FDF file.
     * @return the filename as an absolute or relative URL, if there is one.
     */
    public String getFile() {
        if (fdfDict == null)
            return file;
        PDFObject o = fdfDict.get("F");
        // F may be a plain string or a file specification dictionary, in which case its own F
        // entry is used.
        if (o instanceof PDFDictionary2)
            o = ((PDFDictionary2)o).get("F");
        if (o instanceof PDFString)
            return ((PDFString)o).getText(TextEncoding.PDF_2);
        return null;
    }

    /**
     * Return the document ID stored in this FDF as an upper-case hex string - the
     * first (permanent) part of the ID if <code>permanent</code> is true, otherwise
     * the second part. Returns null if the ID can't be read.
     * @throws IllegalStateException if this FDF was not constructed with {@link #FDF(InputStream)}
     */
    public String getDocumentID(boolean permanent) {
        if (fdfDict == null)
            throw new IllegalStateException("Can't call this method on a new FDF");
        try {
            StringBuilder sb = new StringBuilder();
            // Entry 0 of ID is the permanent part and entry 1 the changing part. A missing or
            // short ID array ends up in the catch and returns null.
            byte[] b = fdfDict.getArray("ID").getString(permanent ? 0 : 1).toBytes();
            for (int i=0;i<b.length;i++) {
                // Pads each byte to two hex digits. For example, 0x0A becomes "0a", then "0A"
                // after upper-casing.
                if ((b[i] & 0xff) < 16)
                    sb.append('0');
                sb.append(Integer.toHexString(b[i] & 0xff));
            }
            return sb.toString().toUpperCase();
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Set whether inconsistencies found in the FDF should be ignored.
     */
    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }
    
    /**
     * Call <tt>setIncludeEmptyFields(true)</tt> if you want Form Fields which have no data 
     * to be exported into the FDF file. Buttons without a value are exported with a
     * value of "<tt>Off</tt>", other fields with "".
     */
    public void setIncludeEmptyFields(boolean includeEmptyFields) {
        this.includeEmptyFields = includeEmptyFields;
    }

    /**
     * Call <tt>setCanonicalDates(true)</tt> to force Text Fields that are marked as Dates
     * (using the <tt>AFDate_FormatEx</tt> JavaScript in a <tt>Format</tt> action) to render as 
     * proper PDF Dates (ie in the format <tt>D:YYYYMMDDHHmmss</tt>)
     */
    public void setCanonicalDates(boolean canonicalDates) {
        this.canonicalDates = canonicalDates;
    }

    /**
     * Call <tt>setIncludeUniqueID(true)</tt> to include a unique ID when
     * exporting to XFDF.
     */
    public void setIncludeUniqueID(boolean uniqueID) {
        includeUniqueID = uniqueID;
    }

    /**
     * Returns true if errors found in the FDF should be ignored.
     */
    boolean isIgnoreErrors() {
        return ignoreErrors;
    }
    
    /**
     * Render this <tt>FDF</tt> to an <tt>OutputStream</tt>, usually so it can be saved into a file.
     * @throws IllegalStateException if this FDF was created by importing an existing FDF file
     */
    public void render(OutputStream out) throws IOException {
        if (pdf == null)
            throw new IllegalStateException("Can't call this method on an imported FDF");
        ObjectCache cache = new ObjectCache();
        PDFDictionary2 trailer = new PDFDictionary2();
        // The FDF dictionary is wrapped in a Root entry. This is why the reader looks up Root,
        // then FDF, in the trailer.
        trailer.setDirect();
        cache.add(trailer);
    
        PDFDictionary2 fdf = new PDFDictionary2();
        trailer.setEntry("FDF", fdf);

        if (javaScriptDict != null) {
            fdf.setEntry("JavaScript", javaScriptDict);
            // The scripts are consumed here, so a second render omits them unless setJavaScript is
            // called again.
            javaScriptDict = null;
        }

        // Both parts of the source PDF's ID are copied only when it has one.
        if (pdf.getDocumentID(true) != null) {
            fdf.setEntry("ID", new PDFArray(2));
            fdf.getArray("ID").add(pdf.getArray("ID").getString(0));
            fdf.getArray("ID").add(pdf.getArray("ID").getString(1));
        }

        String f = getFile();
        if (f != null)
            fdf.setEntry("F", new PDFString(getFile(), TextEncoding.UCS));

        Form form = pdf.getForm();

        PDFArray fa = new PDFArray(fields.size());
        for (FormElement fe : fields) {
            String value = fe.getValue();
            if (value == null && includeEmptyFields)
                value = (fe instanceof FormButton) ? "Off" : "";
            // getCanonicalDate replaces a null value with "Off" or "". With canonicalDates set,
            // empty submitted fields are therefore written even when includeEmptyFields is false.
            if (canonicalDates)
                value = getCanonicalDate(fe);
            // Fields with no value, or not marked as submitted, are left out.
            if (value != null && fe.isSubmitted()) {
                String name = form.getName(fe);

                // Build the nested "Kids" hierarchy for each part of the qualified name
                PDFArray na = fa;   
                int n;
                // Splits the qualified name at each dot, reusing an existing node with the same T
                // at that level so siblings share one parent. For example, "a.b.c" gives nodes "a"
                // then "b", then a leaf "c". The test "> 0" means a leading dot is not split.
                while ((n=name.indexOf('.')) > 0) {
                    String s = name.substring(0,n);
                    name = name.substring(n+1);
                    PDFDictionary2 d = null;
                    for (int i=0;i<na.size();i++) {
                        PDFDictionary2 dd = na.getStream(i);
                        if (dd.getString("T").getText(TextEncoding.UCS).equals(s)) {
                            d = dd;
                            break;
                        }
                    }
                    if (d == null) {
                        d = new PDFDictionary2();
                        d.setEntry("T", new PDFString(s, TextEncoding.UCS));
                        na.add(d);
                        na = new PDFArray(1);
                        d.setEntry("Kids", na);
                    } else
                        na = d.getArray("Kids");
                }
                PDFDictionary2 d = new PDFDictionary2();
                d.setEntry("T", new PDFString(name, TextEncoding.UCS));
                // Button values are written as names, and all other values as strings. This
                // matches how addFieldValues reads them back.
                if (fe instanceof FormButton)
                    d.setEntry("V", PDFName.ofName(value));
                else
                    d.setEntry("V", new PDFString(value, TextEncoding.UCS));
                na.add(d);
            }
        }
        if (fa.size() > 0)
            fdf.setEntry("Fields", fa);
    
        PDFArray anns = new PDFArray(annotations.size());
        // Pages are pre-mapped to NULL so that references from annotations to their pages become
        // null in the copies, and no page objects are pulled into the FDF.
        Map<Object,PDFObject> pageMap = new IdentityHashMap<Object,PDFObject>();
        List<PDFPage> plist = pdf.getPages();
        for (int i=0;i<plist.size();i++)
            pageMap.put(plist.get(i), PDFObject.NULL);
        Queue<PDFObject> queue = new Queue<PDFObject>();
        for (PDFAnnotation a: annotations) {
            // copyWithMap is expected to record each original annotation against its copy in
            // pageMap. The page lookup below depends on that, matching the copy to find the
            // original's page.
            PDFDictionary2 oa = (PDFDictionary2)a.copyWithMap(pageMap);
            queue.push(oa);
            anns.add(oa);
        }
        Set<PDFObject> set = new HashSet<PDFObject>();
        // Walks everything reachable from the copied annotations so that every indirect object
        // gets an object number in the cache. The set stops cycles such as annotation and popup
        // referring to each other.
        while (!queue.isEmpty()) {
            PDFObject o = queue.pop();
            if (set.contains(o))
                continue;
            set.add(o);
            if (o.isIndirect() && cache.lookup(o)==null)
                cache.add(o);
            if (o instanceof PDFAnnotation) {
                // Find the original annotation this copy was made from, to record its page
                for (Map.Entry<Object,PDFObject> p: pageMap.entrySet()) {
                    if (p.getValue() == o) {
                        PDFPage page = ((PDFAnnotation)p.getKey()).getPage();
                        if (page != null) {
                            int pno = page.getPageNumber();
                            // The FDF Page entry is zero-based, while getPageNumber is one-based
                            // and uses 0 for a page not in a document. For example, page 3 is
                            // written as Page 2.
                            if (pno != 0)
                                ((PDFAnnotation)o).setEntry("Page", PdfNumber.ofInt(pno - 1));
                        }
                    }
                }
            }
            for (Iterator<PDFObject> i=o.iterator(); i.hasNext(); ) {
                queue.push(i.next());
            }
        }
        if (anns.size() > 0)
            fdf.setEntry("Annots", anns);

        // The high-bit bytes in the comment line mark the file as containing binary data,
        // following the PDF header convention.
        PDFObject.writeString("%FDF-1.2\n%\u00ff\u00ff\u00ff\u00fe\n", out);
        for (Iterator<ObjectCache.CacheEntry> i=cache.iterator(); i.hasNext(); ) {
            ObjectCache.CacheEntry entry = i.next();
            int ono = entry.getObjectNumber();
            int gno = entry.getGeneration();
            PDFObject.writeString(ono+" "+gno+" obj\n", out);
            entry.getObject().write(cache, out);
            PDFObject.writeString("\nendobj\n", out);
        }
        // The Root reference is fixed at object 1 0, so the FDF dictionary wrapper must stay the
        // first object added to the cache in this method.
        PDFObject.writeString("trailer\n<</Root 1 0 R>>\n%%EOF", out);
    }

    /**
     * Return the data in this FDF as an XFDF. 
     * @throws IllegalStateException if this FDF was created by importing an existing FDF file
     */
    public Document getXFDF() {
        if (pdf == null)
            throw new IllegalStateException("Can't call this method on an imported FDF");
        try {
            return XFDFConverter.toXFDF(getFile(), fields, annotations, pdf, includeEmptyFields, includeUniqueID, canonicalDates);
        } catch (Exception e) {
            throw PDFObject.wrapException(e);
        }
    }

    /**
     * Return a "canonical" version of the data - ie one in the form
     * it will be exported to the FDF, taking account any formatting actions on form fields
     */
    public static String getCanonicalDate(FormElement fe) {
        String value = fe.getValue();
        if (value == null)
            value = (fe instanceof FormButton) ? "Off" : "";
        if (fe instanceof FormText && value != null) {
            PDFAction a = fe.getAction(Event.FORMAT);
            if (a != null) {
                String s = a.getJavaScript();
                if (s != null && s.matches("AFDate_FormatEx\\([\'\"][^\'\"]*[\'\"]\\)")) {
                    // Index 17 skips "AFDate_FormatEx(" and the opening quote, and the last two
                    // characters are the closing quote and bracket. For example,
                    // AFDate_FormatEx("mm/dd/yyyy") yields mm/dd/yyyy.
                    s = JSCoreMethods.convertFormat(s.substring(17, s.length() - 2));
                    Date d = DateParser.parse(value, s);
                    String shortFormat = "yyyy";
                    // Output precision follows the finest component in the converted pattern,
                    // where 'm' is minutes and 'M' is months. A pattern with neither seconds,
                    // minutes, days nor months keeps only the year.
                    if (s.indexOf('s') >= 0)
                        shortFormat = "yyyyMMddHHmmss";
                    else if (s.indexOf('m') >= 0)
                        shortFormat = "yyyyMMddHHmm";
                    else if (s.indexOf('d') >= 0)
                        shortFormat = "yyyyMMdd";
                    else if (s.indexOf('M') >= 0)
                        shortFormat = "yyyyMM";
                    // SimpleDateFormat uses the JVM default time zone, and no offset is appended
                    // to the "D:" string.
                    SimpleDateFormat sdf = new SimpleDateFormat(shortFormat);
                    value = "D:" + sdf.format(d);
                }
            }
        }
        return value;
    }

    /**
     * Returns true if there is some JavaScript in this FDF that will automatically
     * be executed when it's opened
     */
    public boolean willExecuteJavaScript() {
        // Only these three locations run automatically, so document-level "Doc" scripts are not
        // counted.
        return getJavaScript("Before")!=null || getJavaScript("After")!=null || getJavaScript("AfterPermsReady")!=null;
    }

    /**
     * Get the JavaScript for the given location - one of:
     * <ul>
     * <li><tt>Before</tt>
     * <li><tt>After</tt>
     * <li><tt>AfterPermsReady</tt>
     * <li><tt>Doc</tt> - returns every document level script, concatenated
     * <li><tt>Doc.n</tt> - returns document level script number <tt>n</tt>
     * </ul>
     * This method returns null if no such JavaScript is present.
     */
    public String getJavaScript(String location) {
        // A new FDF keeps its scripts in javaScriptDict, while an imported one reads those stored
        // in the file.
        PDFDictionary2 scripts = (fdfDict==null) ? javaScriptDict : fdfDict.getDictionary("JavaScript");
        if (scripts != null) {
            PDFObject o;
            String prefix = "";
            // n is the index of the name slot in the Doc array, which alternates name and script.
            // The script is at n+1, so the second script is "Doc.2", not "Doc.1".
            if (location.startsWith("Doc.")) {
                int idx = Integer.parseInt(location.substring(4));
                prefix = "////// BEGIN JAVASCRIPT BLOCK: "+scripts.getArray("Doc").getName(idx).getName()+"\n";
                o = scripts.getArray("Doc").getObject(idx+1);
            } else {
               o = scripts.get(location);
            }
            if (o instanceof PDFString || o instanceof PDFStream) {
                PDFDictionary2 d = new PDFDictionary2("Action");
                d.setEntry("S", PDFName.ofName("JavaScript"));
                d.setEntry("JS", o);
                PDFAction a = PDFAction.fromObject(d, null);
                return prefix + a.getJavaScript();
            }
            else if (o instanceof PDFArray && location.equals("Doc")) {
                PDFArray doc = (PDFArray)o;
                StringBuilder sb = new StringBuilder();
                // Steps by 2 so that i always lands on a name slot, matching the index form
                // expected by "Doc.n".
                for (int i=0;i<doc.size();i+=2) {
                    sb.append(getJavaScript("Doc."+i)).append("\n");
                }
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Set the JavaScript for the given location - one of <tt>Before</tt>, <tt>After</tt>,
     * <tt>AfterPermsReady</tt> to set a single script for each location, or <tt>Doc</tt>
     * for document-level scripts. If a document-level script starts with:
     * <blockquote><tt>////// BEGIN JAVASCRIPT BLOCK: </tt><i>name</i><tt>\n</tt></blockquote>
     * then that (and any successive block separated by the same sort of header, on a new line) 
     * is stored as a separate named script; otherwise it is stored under the name <tt>all</tt>.
     * If <code>javascript</code> is null, the JavaScript for that location is removed. 
     */
    public void setJavaScript(String location, String javascript) {
        PDFDictionary2 scripts = (fdfDict==null) ? javaScriptDict : fdfDict.getDictionary("JavaScript");
        if (scripts == null) {
            javaScriptDict = scripts = new PDFDictionary2();
            if (fdfDict != null)
                fdfDict.setEntry("JavaScript", scripts);
        }
        // Locations other than these four are ignored.
        if (location.equals("Before") || location.equals("After") || location.equals("AfterPermsReady")) {
            if (javascript == null) {
                scripts.removeEntry(location);
            } else {
                PDFAction action = PDFAction.formJavaScript(javascript);
                scripts.setEntry(location, action.get("JS"));
            }
        } else if (location.equals("Doc")) {
            if (javascript == null) {
                scripts.removeEntry(location);
            } else {
                PDFArray doc = new PDFArray(4);
                String hdr = "////// BEGIN JAVASCRIPT BLOCK: ";
                if (javascript.startsWith(hdr)) {
                    do {
                        // The search for the next header starts after the current one, and np is
                        // moved past the newline so the newline stays with the current block. For
                        // example, "HDR a\nx()\nHDR b\ny()" gives "a" = "x()\n" and "b" = "y()".
                        int np = javascript.indexOf("\n"+hdr, hdr.length());
                        if (np < 0)
                            np = javascript.length();
                        else
                            np++;
                        // The first newline ends the block name, so a header must be followed by a
                        // newline.
                        int nn = javascript.indexOf('\n');
                        String name = javascript.substring(hdr.length(), nn);
                        String js = javascript.substring(nn+1, np);
                        doc.add(PDFName.ofName(name));
                        doc.add(PDFAction.formJavaScript(js).get("JS"));
                        javascript = javascript.substring(np);
                    } while (javascript.length() > 0);
                } else {
                    doc.add(PDFName.ofName("all"));
                    doc.add(PDFAction.formJavaScript(javascript).get("JS"));
                }
                scripts.setEntry("Doc", doc);
            }
        }
    }

    /**
     * A Constant Collection for use in the <tt>setAnnotations</tt> method - 
     * passing this in causes all annotations in the source PDF to be output
     * in the FDF (except those whose Subtype is <tt>Link</tt>,
     * <tt>Widget</tt>, <tt>PrinterMark</tt>, <tt>Screen</tt>,
     * <tt>Movie</tt>, or <tt>TrapNet</tt>)
     * @see #setAnnotations
     */
    public static final Collection<PDFAnnotation> ALLANNOTATIONS = Collections.unmodifiableCollection(new HashSet<PDFAnnotation>());

}
