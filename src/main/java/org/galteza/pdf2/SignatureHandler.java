package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * SignatureHandler is used to generate cryptographic signatures that sign a PDF.
 * <p>
 * Values in the signature dictionary are read and written through the
 * <code>getXXXValue</code> and <code>putXXXValue</code> methods, using dotted paths
 * such as <code>Prop_Build.Filter.Name</code>. The variables returned by
 * {@link #getVariables()} are inserted before the digest is calculated, and
 * {@link #getVariable(String)} may be used to supply values afterwards.
 * <p>
 * All variables except <code>Contents</code> are encrypted by default, as decided by
 * {@link #isVariableEncrypted(String)}.
 * <p>
 * A SignatureHandler may also be used to verify whether a signature is valid, using the
 * <code>verify(InputStream)</code> method.
 * <p>
 * The <code>Filter</code> entry and <code>Prop_Build</code> dictionary are added to the
 * signature dictionary by {@link #prepareToSign}.
 *
 * @see FormSignature
 */

public abstract class SignatureHandler {
    
    private PDFDictionary dictionary;
    private int reservedSize;
    
    /**
     * Check if the Signature Dictionary contains the given variable
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected boolean containsKey(String variable) { return lookupValue(variable) != null; }

    /**
     * Return the value of the given Signature Dictionary Variable, as a byte array.
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final byte[] getStringValue(String variable) {
        PDFObject obj = lookupValue(variable);
        if (obj != null && !isVariableEncrypted(variable)) {
            ((PDFString)obj).clearEncryption();
        }
        return obj == null ? null : ((PDFString)obj).copyBytes();
    }

    /**
     * Return the value of the given Signature Dictionary Variable, as a unicode String. This assumes the value
     * is actually a text string.
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final String getTextStringValue(String variable) {
        PDFObject obj = lookupValue(variable);
        return obj == null ? null : ((PDFString)obj).decode(TextEncoding.UCS);
    }

    /**
     * Return the value of the given Signature Dictionary Variable, as a PDFName.
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final String getNameValue(String variable) {
        PDFObject obj = lookupValue(variable);
        return obj == null ? null : ((PDFName)obj).getName();
    }

    /**
     * Return the value of the given Signature Dictionary Variable, as a numeric value.
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final float getNumericValue(String variable) {
        PDFObject obj = lookupValue(variable);
        return obj == null ? Float.NaN : ((PDFNumber)obj).getFloat();
    }

    /**
     * Return the value of the given Signature Dictionary Variable, as a boolean value.
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final boolean getBooleanValue(String variable) {
        PDFObject obj = lookupValue(variable);
        return obj == null ? false : ((PDFBoolean)obj).getValue();
    }

    /**
     * If the Signature Dictionary Variable is an array, return the number of elements in that array.
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final int getArrayValueSize(String variable) {
        PDFArray array = (PDFArray)lookupValue(variable);
        return array == null ? -1 : array.size();
    }

    /**
     * If the named Variable is a dictionary, return a list of all its keys.
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final Set getDictionaryValueKeys(String variable) {
        PDFDictionary dict = (PDFDictionary)lookupValue(variable);
        return dict == null ? null : dict.keys();
    }

    /**
     * Return the value of the given Signature Dictionary Variable, as an InputStream.
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final InputStream getStreamValue(String variable) {
        PDFStream obj = (PDFStream)lookupValue(variable);
        return obj == null ? null : obj.getDecodedStream();
    }

    /**
     * Set a variable to a byte array being the value of the Signature Dictionary Variable
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     * @param value the byte array, or <code>null</code> to remove the variable
     */
    protected final void putStringValue(String variable, byte[] value) {
        PDFString obj = null;
        if (value == null) {
            obj = null;
        } else {
            obj = new PDFString(value);
            obj.setHex(true);
        }
        setValueAtPath(variable, obj);
    }

    /**
     * Set a variable to a unicode String being the value of the Signature Dictionary Variable
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     * @param value the String, or <code>null</code> to remove the variable
     */
    protected final void putTextStringValue(String variable, String value) {
        setValueAtPath(variable, value == null ? null : new PDFString(value, TextEncoding.UCS));
    }

    /**
     * Set a variable to a Numeric value in  the Signature Dictionary
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     * @param value the numeric value, or <code>Float.NaN</code> to remove the variable
     */
    protected final void putNumericValue(String variable, float value) {
        PDFNumber obj;
        if (value != value) {
            obj = null;
        } else if ((int)value == value) {
            obj = new PDFNumber((int)value);
        } else {
            obj = new PDFNumber(value);
        }
        setValueAtPath(variable, obj);
    }

    /**
     * Set a variable to a PDFName value in the Signature Dictionary
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     * @param value the PDF Name value, or <code>null</code> to remove the variable
     */
    protected final void putNameValue(String variable, String value) {
        setValueAtPath(variable, value == null ? null : new PDFName(value));
    }

    /**
     * Set a variable to a boolean value in the Signature Dictionary
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     * @param value the boolean value
     */
    protected final void putBooleanValue(String variable, boolean value) {
        setValueAtPath(variable, value ? PDFBoolean.TRUE : PDFBoolean.FALSE);
    }

    /**
     * Set a variable to be a new empty Array variable type in the Signature Dictionary
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final void putArrayValue(String variable) {
        setValueAtPath(variable, new PDFArray(4));
    }

    /**
     * Set a variable to be a new empty Dictionary variable type in the Signature Dictionary
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     */
    protected final void putDictionaryValue(String variable) {
        setValueAtPath(variable, new PDFDictionary());
    }

    /**
     * Set a variable to be a new Stream variable type in the Signature Dictionary, with the given value.
     * Note that the array of data is copied so there's no danger of it becoming modified later.
     * @param variable the variable to check in Signature Dictionary format, eg "Contents"
     * @param value the value of the stream, or <code>null</code> to remove
     */
    protected final void putStreamValue(String variable, byte[] value) {
        if (value != null) {
            PDFStream obj = new PDFStream();
            byte[] tmp = new byte[value.length];
            System.arraycopy(value, 0, tmp, 0, value.length);
            obj.setData(tmp, 0, tmp.length, null, 0, 0);
            setValueAtPath(variable, obj);
        } else {
            setValueAtPath(variable, null);
        }
    }

    /**
     * Return the named PDFObject in the Signature Dictionary
     * @param path The path of the value to looked up, eg "Prop_Build.Filter.REx"
     * @exception IllegalArgumentException if the supplied path was not valid
     */
    PDFObject lookupValue(String path) {
        if (path == null || path.length() == 0)
            throw new IllegalArgumentException("Must have a name");
        PDFObject obj = dictionary;
        StringTokenizer st = new StringTokenizer(path, ".");
        try {
            while (st.hasMoreTokens()) {
                String str = st.nextToken();
                if (obj == null) {
                    break;
                } else if (obj instanceof PDFArray) {
                    obj = ((PDFArray)obj).get(Integer.parseInt(str));
                } else if (obj instanceof PDFDictionary) {
                    obj = ((PDFDictionary)obj).get(str);
                } else if (obj instanceof PDFStream) {
                    obj = ((PDFStream)obj).getDict().get(str);
                } else {
                    throw new IllegalArgumentException("Constant found where Dictionary/Array expected in \"" + path + "\"");
                }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Array found where Dictionary expected in \"" + path + "\"");
        }
        return obj;
    }

    /** Set or remove a value in the Signature Dictionary  */
    void setValueAtPath(String path, PDFObject value) {
        if (path == null || path.length() == 0)
            throw new IllegalArgumentException("Must have a name");
        String name = path.substring(path.lastIndexOf(".")+1);
        path = path.substring(0, path.lastIndexOf(".")+1);
        PDFObject obj = path.length() == 0 ? dictionary : lookupValue(path);
        try {
            if (obj == null) {
                throw new IllegalArgumentException("No parent entry found for \"" + path + name + "\"");
            } else if (obj instanceof PDFArray) {
                PDFArray array = (PDFArray)obj;
                int index = Integer.parseInt(name);
                if (index > array.size())
                    throw new ArrayIndexOutOfBoundsException(array.size());
                if (index == array.size()) {
                    array.add(value);
                } else if (value == null) {
                    array.set(index, PDFObject.NULL);
                } else {
                    array.set(index, value);
                }
            } else {
                if (obj instanceof PDFStream) {
                    obj = ((PDFStream)obj).getDict();
                }
                if (value == null) {
                    ((PDFDictionary)obj).remove(name);
                } else {
                    ((PDFDictionary)obj).put(name, value);
                }
            }
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Constant found where Dictionary expected in \"" + path + name + "\"");
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Array found where Dictionary expected in \"" + path + name + "\"");
        }
    }

    /*
     * Set the PDF Dictionary this Signature object reads and writes.
     * @param dictionary The Signature Dictionary
     * @param form The Form field this item applies to, if any; not used here
     */
    void attachDictionary(PDFDictionary dictionary, FormSignature form) {
        this.dictionary = dictionary;
    }

    final void setName(String name) {
        if (name == null)
            dictionary.remove("Name");
        else
            dictionary.put("Name", new PDFString(name, TextEncoding.UCS));
    }

    final String getName() {
        PDFString str = dictionary.getString("Name");
        return str == null ? null : str.decode(TextEncoding.UCS);
    }
    
    final String getReason() {
        PDFString str = dictionary.getString("Reason");
        return str == null ? null : str.decode(TextEncoding.UCS);
    }
    
    final void setReason(String reason) {
        if (reason == null)
            dictionary.remove("Reason");
        else
            dictionary.put("Reason", new PDFString(reason, TextEncoding.UCS));
    }
    
    final String getLocation() {
        PDFString str = dictionary.getString("Location");
        return str == null ? null : str.decode(TextEncoding.UCS);
    }
    
    final void setLocation(String loc) {
        if (loc == null)
            dictionary.remove("Location");
        else
            dictionary.put("Location", new PDFString(loc, TextEncoding.UCS));
    }
    
    final String getContactInfo() {
        PDFString str = dictionary.getString("ContactInfo");
        return str == null ? null : str.decode(TextEncoding.UCS);
    }
    
    final void setContactInfo(String info) {
        if (info == null)
            dictionary.remove("ContactInfo");
        else
            dictionary.put("ContactInfo", new PDFString(info, TextEncoding.UCS));
    }
    
    Calendar getSignatureDate() {
        PDFString str = dictionary.getString("M");
        return str == null ? null : PDFString.parseDate(str.decode(TextEncoding.PDF_2));
    }
    
    final void setSignatureDate(Calendar date) {
        dictionary.put("M", new PDFString(date));
    }

    void setReservedSize(int size) { reservedSize = size; }

    /**
     * Get the variables to be inserted into the document before the digest is calculated.
     * By default this is a single <code>Contents</code> entry filled with spaces, large enough
     * to hold the hex-encoded signature. If no size has been reserved, the size is measured
     * by calling {@link #sign()}.
     */
    public Map getVariables() throws GeneralSecurityException {
        Map out = new HashMap();
        int size = reservedSize;
        if (size <= 0) {
            try {
                getMessageDigest();
                size = sign().length + (this instanceof PKCS7SignatureHandler ? 80 : 0);
            } catch (java.io.IOException e) {
                throw PDFObject.wrapException(e);
            }
        }
        byte[] placeHolder = new byte[size*2+2];
        for (int j=0;j<placeHolder.length;j++)
            placeHolder[j] = 32;
        out.put("Contents", placeHolder);
        return out;
    }

    /**
     * Get the named variable before it is output in the PDF file. Used in case there are some
     * values which depend on the digest of the file itself. Returns null by default.
     */
    public byte[] getVariable(String key) throws GeneralSecurityException { return null; }

    /**
     * Return whether the variable should remain encrypted in the PDF.
     * By default all variables are encrypted unless they are <code>Contents</code>.
     */
    public boolean isVariableEncrypted(String key) { return !key.equals("Contents"); }

    /**
     * Return the filter in the PDF specification this SignatureHandler handles, 
     * for instance <code>Adobe.PPKLite</code>.
     */
    public abstract String getFilter();
    
    /**
     * Return the data that goes into the Contents data.
     */
    public abstract byte[] sign() throws GeneralSecurityException, IOException;
    
    /**
     * Return the MessageDigest object to use for this operation.
     */
    public abstract MessageDigest getMessageDigest();
    
    /**
     * Return whether the signature is valid or not.
     * @param in The value of all the bytes in the file except the Contents key. 
     * The in Stream <em>must</em> correspond to the ranges supplied in the ByteRange key.
     * @return Whether the signature is valid or not
     */
    public abstract boolean verify(InputStream in) throws GeneralSecurityException, IOException;

    /**
     * Called immediately before signing takes place, to revise the Signature Dictionary if necessary.
     * Subclasses should call <code>super.prepareToSign</code> as required.
     * @param ks The KeyStore item
     * @param alias The Alias of the item to sign with
     * @param password The password of the item, or of the store
     */
    protected void prepareToSign(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
        addBuildProperties();
    }
    
    /**
     * Add the <code>Prop_Build</code> dictionary and <code>Filter</code> variable 
     * to the Signature dictionary, populated with the library and platform details
     */
    void addBuildProperties() {
        putNameValue("Filter", getFilter());
        putDictionaryValue("Prop_Build");
        putDictionaryValue("Prop_Build.Filter");
        putNameValue("Prop_Build.Filter.Name", "BigFacelessPDFLibrary");
        putNameValue("Prop_Build.Filter.REx", PDF.VERSION);
        putDictionaryValue("Prop_Build.App");
        putNameValue("Prop_Build.App.Name", "BigFacelessPDFLibrary."+PDF.VERSION);
        try {
            putNumericValue("Prop_Build.Filter.R", Float.parseFloat(PDF.VERSION));
        } catch (Throwable t) { }
        try {
            putTextStringValue("Prop_Build.Filter.OS", System.getProperty("java.vendor")+"-"+System.getProperty("java.version")+" on "+System.getProperty("os.name")+"/"+System.getProperty("os.arch")+"/"+System.getProperty("os.version"));
        } catch (Throwable t) { }
    }

    /**
     * Return the names of the layers available for display, each of which is drawn
     * when <code>getLayerAppearance()</code> is called.
     * @return The layers available
     */
    public abstract String[] getLayerNames();

    /**
     * Return a PDFCanvas with the visual representation of the given layer of the signature.
     * The style attributes in effect when the signature is created, if any, are passed in.
     * @param layer The layer that should be drawn
     * @param style The Style in effect at the position of the widget at the destination
     * @return The visual style, or null if none is returned
     */
    public abstract PDFCanvas getLayerAppearance(String layer, PDFStyle style);

    /** Apply the given output profile if necessary; does nothing by default */
    void applyOutputProfile(OutputProfile prof) { }

    /**
     * Get the "Default Name" of this object.
     * @return The default name, or null if none
     */
    public String getDefaultName() { return null; }
}
