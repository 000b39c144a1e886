package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An <code>FDF</code> object holds form data. It can be created from a PDF, or loaded
 * from an <code>InputStream</code> containing FDF or its XML equivalent.
 */
public final class FDF {

    private final PDFDictionary dictionary;
    private final PDF pdf;
    private boolean ignoreerrors;

    /**
     * Load an FDF object from the given <code>InputStream</code>.
     */
    public FDF(InputStream in) throws IOException {
        // Two bytes of pushback let the start be inspected and then returned, so both parsers see
        // the whole stream.
        PushbackInputStream pb = new PushbackInputStream(in,2);
        int c1 = pb.read();
        int c2 = pb.read();
        pb.unread(c2);
        pb.unread(c1);
        pdf = null;
        // A leading '<' is taken as the XML form. Anything else is parsed as FDF with the
        // "%FDF-1.2" header.
        if (c1 == '<') {
            dictionary = new XfdfParser().parse(pb);
        }
        else {
            PDFReader r = new PDFReader(pb,null,"%FDF-1.2",false,null);
            XRefTable xr = r.getXRef();
            dictionary = xr.getTrailer().getDictionary("Root").getDictionary("FDF");
            // Once the FDF dictionary has been taken, the stream is closed and resolveReferences is called on
            // every object in the table.
            r.closeStream();
            for(Iterator i = xr.entryIterator();i.hasNext();)
                ((XRefTable.XRefEntry)i.next()).getObject().resolveReferences();
        }
    }

    /**
     * Create an FDF object for the given PDF, copying its ID. After creation, this
     * object has no fields until {@link #setFields} is called.
     */
    public FDF(PDF myPdf) {
        // The PDF must have an ID array with at least two strings. Both are copied in the same
        // order.
        pdf = myPdf;
        dictionary = new PDFDictionary();
        dictionary.put("ID",new PDFArray(2));
        dictionary.getArray("ID").add(pdf.getArray("ID").getString(0));
        dictionary.getArray("ID").add(pdf.getArray("ID").getString(1));
    }

    PDFDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Add the given list of Form Fields to this FDF. The given <code>Collection</code> should
     * be of type <code>FormElement</code> objects.
     */
    public void setFields(Collection formdata) {
        if(pdf==null)
            throw new IllegalStateException("Can't run this method on an imported FDF");
        PDFArray fields = new PDFArray(pdf.getForm().getElements().size());
        for(Iterator i = formdata.iterator();i.hasNext();) {
            FormElement field = (FormElement)i.next();
            // Every field must belong to the PDF this FDF was created from.
            if(field.getDocument()!=pdf)
                throw new IllegalStateException("Field is from a different PDF");
            PDFDictionary dict = new PDFDictionary();
            dict.put("T",new PDFString(pdf.getForm().getName(field), TextEncoding.UCS));

            PDFObject obj = field.get("V");
            // Fields without a value get an empty one of the matching type
            if(obj==null) {
                if(field instanceof FormButton2)
                    obj = new PDFName("Off");
                else
                    obj = new PDFString(new byte[0]);
            }
            dict.put("V",obj); 
            fields.add(dict);
        }
        // Replaces any earlier field list rather than adding to it.
        dictionary.put("Fields",fields);
    }

    /**
     * Return a Map of all the fields in this FDF and their values
     */
    public Map getFields() {
        HashMap fields = new HashMap();
        PDFArray arr = dictionary.getArray("Fields");
        if(arr!=null)
            addFieldValues(fields,arr,"");
        // Returns a read-only view of a map built on every call.
        return Collections.unmodifiableMap(fields);
    }
    
    private void addFieldValues(Map m, PDFArray farr, String prefix) {
        for(int i=0;i<farr.size();i++) {
            PDFDictionary fld = farr.getDictionary(i); 
            // Names are joined with dots down the Kids tree, so parent "a" with kid "b" gives
            // "a.b". Only leaf fields get entries.
            String name = prefix + fld.getString("T").decode(TextEncoding.PDF_2);
            PDFArray kids = fld.getArray("Kids");
            if(kids!=null) {
                addFieldValues(m, kids, name+".");
            }
            else {
                PDFObject v = fld.get("V");
                if(v instanceof PDFString) {
                    m.put(name, ((PDFString)v).decode(TextEncoding.UCS));
                }
                else if(v instanceof PDFName) {
                    m.put(name, ((PDFName)v).getName());
                }
                else {
                    // Values that are neither strings nor names, or are missing, map to null.
                    m.put(name, null);
                }
            }
        }
    }
    
    /**
     * Return the file this FDF refers to, or <code>null</code> if none is specified.
     */
    public String getFile() {
        PDFObject f = dictionary.get("F");
        if (f instanceof PDFDictionary) {
            // F may be a file specification dictionary whose own F entry holds the name.
            f = ((PDFDictionary)f).get("F");
        }
        if(f instanceof PDFString)
            return ((PDFString)f).decode(TextEncoding.PDF_2);
        return null;
    }

    /**
     * Return the ID of the document this FDF was created from, as a hex string
     *
     * @param original true to return the original ID, false to return the ID of the latest version.
     */
    public String getDocumentID(boolean original) {
        try {
            String hex = "";
            byte[] id = dictionary.getArray("ID").getString(original ? 0 : 1).copyBytes();
            for(int i=0;i<id.length;i++) {
                // Two lower-case hex digits per byte, e.g. {0x0A,0xFF} gives "0aff". Any failure,
                // such as a missing ID or a short array, returns null.
                if ((id[i]&0xff) < 16)
                    hex += "0"+Integer.toHexString(id[i]&0xff);
                else
                    hex += Integer.toHexString(id[i]&0xff);
            }
            return hex;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Set whether to ignore errors. By default, errors are not ignored.
     */
    public void setIgnoreErrors(boolean ig) {
        ignoreerrors = ig;
    }
    
    boolean isIgnoreErrors() { 
        return ignoreerrors;
    }

    /**
     * Write this FDF to the given OutputStream.
     */
    public void render(OutputStream out) throws IOException {
        XRefTable xrtab = new XRefTable();
        PDFDictionary trailer = new PDFDictionary();
        trailer.makeReferenceable();
        trailer.put("FDF",dictionary);
        // The catalog is the first object, the "1 0 R" the trailer points at
        xrtab.addNewEntry(trailer);
        // Every entry is marked modified before writing.
        for(Iterator i=xrtab.entryIterator();i.hasNext();) {
            XRefTable.XRefEntry xr = (XRefTable.XRefEntry)i.next();
            xr.setModified(true);
        }
        xrtab.writeFdf(trailer,out);
    }

}
