package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.StringTokenizer;

import org.galteza.util.IdentityMap;

/**
 * Abstract base class for PDF encryption handlers. Subclasses supply the
 * Filter and SubFilter names and the streams used to encrypt and decrypt
 * data, and may read and write values in the underlying encryption
 * dictionary using the protected get/put methods.
 * <p>
 * Subclasses should also override {@link #getEncryptedStreamLength} and
 * {@link #getDecryptedStreamLength} if the corresponding stream methods
 * alter the length of the data.
 */
public abstract class EncryptionHandler implements Cloneable {
    /**
     * fileId holds a private copy. owner is the single object this handler is attached to, or
     * null.
     */
    private byte[] fileId;
    private PDFDictionary dictionary;
    private Object owner;

    protected EncryptionHandler() {
        dictionary = new PDFDictionary();
        dictionary.init();
    }

    /** 
     * Get the Filter to use.
     */
    public abstract String getFilterName();

    /** 
     * Get the SubFilter to use.
     */
    public abstract String getSubFilterName();

    /**
     * Return an OutputStream using the write method to encrypt the data
     * @param out the output stream that the encrypted data is destined for
     * @param obj the object number of the object to encrypt
     * @param gen the generation number of the object to encrypt
     */
    public abstract OutputStream getEncryptionStream(OutputStream out, int obj, int gen);

    /**
     * Return an InputStream using the read method to decrypt the data
     * @param in the input stream to read the encrypted data from
     * @param obj the object number of the object to decrypt
     * @param gen the generation number of the object to decrypt
     */
    public abstract InputStream getDecryptionStream(InputStream in, int obj, int gen);

    /**
     * Return the length that an encrypted stream should be given a decrypted stream length,
     * in most cases this method can just return the same value.
     */
    public int getEncryptedStreamLength(int dataLength) {
        return dataLength;
    }

    /**
     * Return the length that a decrypted stream would have given the encrypted stream length,
     * in most cases this method can just return the same value.
     */
    public int getDecryptedStreamLength(int dataLength) {
        return dataLength;
    }

    /**
     * This method is called before decryption begins.
     */
    public abstract void prepareToDecrypt() throws IOException;

    /**
     * This method is called before encryption begins.
     */
    public abstract void prepareToEncrypt() throws IOException;

    /**
     * This method is called once decryption has been completed, and the
     * EncryptionHandler is no longer needed.
     */
    public abstract void finishedDecrypt();

    /**
     * This method is called once encryption has been completed, and the
     * EncryptionHandler is no longer needed.
     */
    public abstract void finishedEncrypt();
    
    /**
     * Return true if this encryption handler MUST be used.
     */
    public abstract boolean isRequired();

    /**
     * Return true if the metadata stream should be encrypted. By default returns true.
     */
    public boolean isMetadataEncrypted() {
        return true;
    }

    /**
     * Return true if strings should be encrypted. By default returns true.
     */
    public boolean isStringEncrypted() {
        return true;
    }

    /**
     * Return true if streams should be encrypted. By default returns true.
     */
    public boolean isStreamEncrypted() {
        return true;
    }

    /**
     * Return true if embedded files should be encrypted. By default returns true.
     */
    public boolean isEmbeddedFileEncrypted() {
        return true;
    }

    /**
     * Mark the encryption entry as changed. An {@link IllegalStateException}
     * is thrown if the owning PDF has Digital Signatures applied.
     */
    protected void markChanged() {
        // Only a PDF owner whose profile has DigitallySigned set blocks changes. With any other
        // owner, or none, this does nothing.
        if (owner instanceof PDF && ((PDF)owner).getBasicOutputProfile().isSet(OutputProfile.Feature.DigitallySigned))
            throw new IllegalStateException("Cannot alter EncryptionHandler when the document has Digital Signatures applied - must delete them first");
    }
    
    /**
     * Set the id of the PDF. A copy of the array is stored.
     */
    public void setFileId(byte[] fileId) {
        // The array is copied, so later changes to the caller's array do not affect the handler.
        if (fileId==null)
            this.fileId = null;
        else {
            this.fileId = new byte[fileId.length];
            System.arraycopy(fileId,0,this.fileId,0,fileId.length);
        }
    }

    /**
     * Return whether the right named by the key is granted.
     * By default the method returns true for all but the <code>OpenAnyway</code> key.
     */
    public boolean hasRight(String key) {
        if ("OpenAnyway".equals(key))
            return false;
        return true;
    }

    /**
     * Return the fileId of the document as set in {@link #setFileId}
     */
    protected byte[] getFileId() {
        // Returns the stored array itself, not a copy.
        return fileId;
    }

    /**
     * Return the live underlying dictionary
     */
    final PDFDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Set the object this {@link EncryptionHandler} is applied to.
     * An {@link EncryptionHandler} can only be in use by one object at a time.
     */
    final void setOwner(Object o) {
        // Re-setting the same owner, or passing null to release it, is allowed. Attaching to a
        // different non-null object while owned throws.
        if (owner != null && o != null && owner != o)
            throw new IllegalStateException("This EncryptionHandler already in use");
        owner = o;
    }

    /**
     * The clone starts unowned, so it can be attached elsewhere. The dictionary and fileId are
     * copied, so edits to the clone leave this handler unchanged. CloneNotSupportedException
     * cannot occur because this class implements Cloneable.
     */
    public Object clone() {
        EncryptionHandler clone = null;
        try {
            clone = (EncryptionHandler)super.clone();
        } catch(CloneNotSupportedException e) { }       
        clone.owner = null;
        if (dictionary != null)
            clone.dictionary = (PDFDictionary)dictionary.copy(new IdentityMap());
        if (fileId != null) {
            clone.fileId = new byte[fileId.length];
            System.arraycopy(fileId, 0, clone.fileId, 0, fileId.length);
        }
        return clone;
    }

    // *******************************************************************************************
    // * Protected methods to set/get the dictionary values
    // *******************************************************************************************

    /**
     * Determine if the dictionary contains a key
     */
    protected boolean containsKey(String pathName) {
        return getEntry(pathName) != null;
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") return it's value as
     * a byte array, or null if it doesn't exist
     */
    protected byte[] getStringValue(String pathName) { 
        PDFObject o = getEntry(pathName);
        // These getters cast without checking. An entry of another type throws ClassCastException
        // rather than returning null.
        return o == null ? null : ((PDFString)o).getBytes();
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") return it's value as
     * a PDFTextString, or null if it doesn't exist
     */
    protected String getTextStringValue(String pathName) {
        PDFObject o = getEntry(pathName);
        return o == null ? null : ((PDFString)o).decode(TextEncoding.UCS);
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") return it's value as
     * a PDFName, or null if it doesn't exist
     */
    protected String getNameValue(String pathName) {
        PDFObject o = getEntry(pathName);
        return o == null ? null : ((PDFName)o).getName();
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") return it's value as
     * a float, or NaN if it doesn't exist
     */
    protected float getNumericValue(String pathName) {
        PDFObject o = getEntry(pathName);
        return o == null ? Float.NaN : ((PDFNumber)o).floatValue();
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") return it's value as
     * a boolean, or false if it doesn't exist
     */
    protected boolean getBooleanValue(String pathName) {
        PDFObject o = getEntry(pathName);
        return o == null ? false : ((PDFBoolean)o).booleanValue();
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") return the number of entries of
     * the PDFObject at that location, or -1 if it doesn't exist
     */
    protected int getArrayValueSize(String pathName) {
        PDFArray a = (PDFArray)getEntry(pathName);
        return a == null ? -1 : a.size();
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") return a Set of keys
     * for the PDFDictionary at that location, or null if it doesn't exist
     */
    protected Set getDictionaryValueKeys(String pathName) {
        PDFDictionary o = (PDFDictionary)getEntry(pathName);
        return o == null ? null : o.keySet();
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") set it's value from
     * a byte array, removing the key if it's null
     */
    protected void putStringValue(String pathName, byte[] s) {
        PDFString o = null;
        if (s != null) {
            o = new PDFString(s);
            o.setBinary(true);
        }
        putEntry(pathName, o);
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") set it's value from
     * a PDFTextString, removing the key if it's null
     */
    protected void putTextStringValue(String pathName, String s) {
        putEntry(pathName, s == null ? null : new PDFString(s, TextEncoding.UCS));
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") set it's value from
     * a float, removing the key if it's NaN
     */
    protected void putNumericValue(String pathName, float f) {
        // f != f is true only for NaN, which removes the key. Whole values are stored as integers
        // and others as floats. For example, 128.0 becomes 128 and 0.5 stays 0.5. 3e9 is stored as
        // a float, because (int)3e9f clamps to Integer.MAX_VALUE and no longer equals f.
        PDFObject o = (f != f ? null : ((int)f == f) ? PDFNumber.valueOf((int)f) : PDFNumber.valueOf(f));
        putEntry(pathName, o);
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") set it's value from
     * a PDFName, removing the key if it's null
     */
    protected void putNameValue(String pathName, String s) {
        PDFName o = (s == null ? null : new PDFName(s));
        putEntry(pathName, o);
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") set it's value from
     * a boolean
     */
    protected void putBooleanValue(String pathName, boolean f) {
        putEntry(pathName, (f ? PDFBoolean.TRUE : PDFBoolean.FALSE));
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") create a PDFArray there
     */
    protected void putArrayValue(String pathName) {
        putEntry(pathName, new PDFArray(4));
    }

    /**
     * Given the pathname of a key (eg "CF.ABC.Foo") create a PDFDictionary there
     */
    protected void putDictionaryValue(String pathName) {
        putEntry(pathName, new PDFDictionary());
    }

    // Return value, or null if it does not exist
    private PDFObject getEntry(String path) {
        // Tokens are separated by '.'. A token applied to an array must be an integer index. A
        // missing step anywhere returns null. StringTokenizer skips empty tokens, so a trailing
        // dot is harmless and "CF..Foo" resolves like "CF.Foo".
        if (path == null || path.length() == 0)
            throw new IllegalArgumentException("Must have a name");
        PDFObject o = dictionary;
        StringTokenizer tt = new StringTokenizer(path, ".");
        try {
            while(tt.hasMoreTokens()) {
                String key = tt.nextToken();
                if (o == null)
                    return o;
                if (o instanceof PDFArray)
                    o = ((PDFArray)o).get(Integer.parseInt(key));
                else if (o instanceof PDFDictionary)
                    o = ((PDFDictionary)o).getObject(key);
                else throw new IllegalArgumentException("Constant found where Dictionary/Array expected in \""+path+"\"");
            }
        } catch(NumberFormatException e) {
            // A non-numeric token used against an array ends up here.
            throw new IllegalArgumentException("Array found where Dictionary expected in \""+path+"\"");
        }
        return o;
    }

    // Set value, removing it if null. Array entries set to null are replaced with a null object
    private void putEntry(String path, PDFObject value) {
        if (path == null || path.length() == 0)
            throw new IllegalArgumentException("Must have a name");
        // For "CF.ABC.Foo", key is "Foo" and path is "CF.ABC.". For "Foo" with no dot, lastIndexOf
        // gives -1, key is the whole string and path is empty, meaning the top dictionary.
        String key = path.substring(path.lastIndexOf(".")+1);
        path = path.substring(0,path.lastIndexOf(".")+1);
        // Parents are never created here. For example, putDictionaryValue("CF") must run before
        // anything is put under "CF.ABC".
        PDFObject o = path.length() == 0 ? dictionary : getEntry(path);
        try {
            if (o == null) 
                throw new IllegalArgumentException("No parent entry found for \""+path+key+"\"");
            else if (o instanceof PDFArray) {
                PDFArray array = (PDFArray)o;
                int pos = Integer.parseInt(key);
                // For an array of size 3, index 3 appends, indices 0 to 2 replace and index 4
                // throws. A null value becomes PDFObject.NULL so later entries keep their
                // positions.
                if (pos > array.size())
                    throw new ArrayIndexOutOfBoundsException(array.size());
                else if (pos == array.size())
                    array.add(value);
                else if (value == null)
                    array.set(pos, PDFObject.NULL);
                else array.set(pos, value);
            }
            else if (value == null)
                ((PDFDictionary)o).remove(key);
            else ((PDFDictionary)o).put(key, value);
        } catch(ClassCastException e) {
            // Reached when the parent is neither an array nor a dictionary.
            throw new IllegalArgumentException("Constant found where Dictionary expected in \""+path+key+"\"");
        } catch(NumberFormatException e) {
            throw new IllegalArgumentException("Array found where Dictionary expected in \""+path+key+"\"");
        }
    }

    // Update profile. Assume any EncryptionHandler is non-standard, subclasses can override
    void applyProfile(OutputProfile profile) {
        // Every handler marks the output as non-standard encryption unless a subclass overrides
        // this.
        profile.set(OutputProfile.Feature.Encryption);
        profile.set(OutputProfile.Feature.NonStandardEncryption);
    }
}
