package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.StringTokenizer;

import org.galteza.util.IdentityMap;

/**
 * The abstract base class for an encryption handler. Classes subclassing EncryptionHandler
 * can be used to provide new methods of encrypting documents, or encrypting them using
 * parameters not supported by the <code>PDF</code> class.
 * 
 * <P>An EncryptionHandler can only be in use by one owner at a time - attempting to apply
 * it to a second one will throw an exception.
 */
public abstract class EncryptionHandler implements Cloneable {

    private byte[] fileid;
    private PDFDictionary encryptiondict = new PDFDictionary();
    private Object owner;

    /**
     * Create a new EncryptionHandler.
     */
    protected EncryptionHandler() {
        encryptiondict.makeReferenceable();
    }

    /**
     * Return the value of the <code>Filter</code> entry, as found under the <code>Encrypt</code> dictionary.
     */
    public abstract String getFilterName();

    /**
     * Return the value of the <code>SubFilter</code> entry, as found under the <code>Encrypt</code> dictionary.
     */
    public abstract String getSubFilterName();

    /**
     * Return an encrypting OutputStream based on this EncryptionHandler.
     *
     * @param out the OutputStream to encrypt
     * @param objectNumber the object number of the object this OutputStream belongs to
     * @param objectGeneration the object generation of the object this OutputStream belongs to.
     * @return the OutputStream to write raw data to if it is to be encrypted
     */
    public abstract OutputStream getEncryptionStream(OutputStream out,int objectNumber,int objectGeneration);

    /**
     * Return a decrypting InputStream based on this EncryptionHandler.
     *
     * @param in the InputStream to decrypt
     * @param objectNumber the object number of the object this InputStream belongs to
     * @param objectGeneration the object generation of the object this InputStream belongs to.
     * @return the InputStream to read raw data from if it is to be decrypted
     */
    public abstract InputStream getDecryptionStream(InputStream in,int objectNumber,int objectGeneration);

    /**
     * Return the given length modified to take into account an encryption algorithm. The
     * default implementation returns the length unchanged.
     */
    public int getEncryptedStreamLength(int len) {
        return len;
    }

    /**
     * Return the given length modified to take into account a decryption algorithm. The
     * default implementation returns the length unchanged.
     */
    public int getDecryptedStreamLength(int len) {
        return len;
    }

    /**
     * Called before a <code>PDF</code> is decrypted.
     */
    public abstract void prepareToDecrypt() throws IOException;

    /**
     * Called before a <code>PDF</code> is encrypted.
     */
    public abstract void prepareToEncrypt() throws IOException;

    /**
     * Called when decryption has finished.
     */
    public abstract void finishedDecrypt();

    /**
     * Called when encryption has finished.
     */
    public abstract void finishedEncrypt();

    /**
     * Returns true if this handler performs any encryption at all
     */
    public abstract boolean isRequired();

    /**
     * Return true if metadata is encrypted.
     */
    public boolean isMetadataEncrypted() {
        return true;
    }
    
    /**
     * Return true if strings are encrypted.
     */
    public boolean isStringEncrypted() {
        return true;
    }

    /**
     * Return true if streams are encrypted.
     */
    public boolean isStreamEncrypted() {
        return true;
    }
    
    /**
     * Return true if embedded files are encrypted.
     */
    public boolean isEmbeddedFileEncrypted() {
        return true;
    }
    
    // Throw IllegalStateException if we've been applied to a document we can't touch
    protected void markChanged() {
        // Only a PDF owner whose output profile has DigitallySigned set throws; a null owner or
        // any other owner type passes.
        if(owner instanceof PDF && ((PDF)owner).getBasicOutputProfile().isSet(OutputProfile.Feature.DigitallySigned))
            throw new IllegalStateException("Cannot alter EncryptionHandler when the document has Digital Signatures applied - must delete them first");
    }

    /**
     * Set the File ID used by this handler. A copy of the array is stored.
     * 
     * @param fileid the File ID, or <code>null</code>
     */
    public void setFileId(byte[] fileid) {
        // Null clears the ID; otherwise a copy is kept, so later changes to the caller's array
        // have no effect.
        if(fileid==null)
            this.fileid=null;
        else {
            this.fileid = new byte[fileid.length];
            System.arraycopy(fileid,0,this.fileid,0,fileid.length);
        }
    }
    
    /** 
     * Return true if the given Right is granted by this EncryptionHandler. The
     * default implementation of this method returns true for all but <code>OpenAnyway</code>
     */
    public boolean hasRight(String right) {
        if ("OpenAnyway".equals(right))
            return false;
        return true;
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    protected byte[] getFileId() {
        return fileid;
    }
    
    /**
     * The dictionary of this EncryptionHandler.
     */
    final PDFDictionary getDictionary() {
        return this.encryptiondict;
    }
    
    final void setOwner(Object owner) {
        // The same owner may be set again, and null always releases the handler. Only a switch
        // from one non-null owner to a different one throws.
        if(this.owner!=null && owner!=null && this.owner!=owner)
            throw new IllegalStateException("This EncryptionHandler already in use");
        this.owner=owner;
    }
    
    public Object clone() {
        EncryptionHandler eh = null;
        try {
            // Cannot throw, because this class implements Cloneable.
            eh = (EncryptionHandler)super.clone();
        } catch (CloneNotSupportedException e) {
            // won't happen
        }
        // The clone has no owner, so it can be applied to another document. Its dictionary and
        // file ID are copied, so edits to either do not reach the other. Subclass fields are
        // copied shallowly by Object.clone.
        eh.owner = null;
        if(this.encryptiondict!=null) {
            eh.encryptiondict = (PDFDictionary)this.encryptiondict.deepCopy(new IdentityMap());
        }
        if(this.fileid!=null) {
            eh.fileid = new byte[this.fileid.length];
            System.arraycopy(this.fileid,0,eh.fileid,0,this.fileid.length);
        }
        return eh;
    }

    /**
     * Entry names are dotted paths from the encryption dictionary. "A.B.0" reads key A, then key
     * B, then index 0 of the array found there.
     */
    protected boolean containsKey(String name) {
        return getEntry(name)!=null; 
    }
    
    protected byte[] getStringValue(String name) {
        PDFObject o = getEntry(name);
        // The getters cast without converting, so an entry of another type throws
        // ClassCastException. A missing entry gives null, NaN, false or -1.
        return o==null ? null : ((PDFString)o).copyBytes(); 
    }

    protected String getTextStringValue(String name) {
        PDFObject o = getEntry(name);
        return o==null ? null : ((PDFString)o).decode(TextEncoding.UCS); 
    }

    protected String getNameValue(String name) {
        PDFObject o = getEntry(name);
        return o==null ? null : ((PDFName)o).getName(); 
    }

    protected float getNumericValue(String name) {
        PDFObject o = getEntry(name);
        // NaN marks a missing entry so it is not confused with 0. putNumericValue treats NaN as a
        // removal, so the two round-trip.
        return o==null ? Float.NaN : ((PDFNumber)o).getFloat(); 
    }

    protected boolean getBooleanValue(String name) {
        PDFObject o = getEntry(name);
        // A missing entry reads as false, the same as an explicit false.
        return o==null ? false : ((PDFBoolean)o).getValue(); 
    }

    protected int getArrayValueSize(String name) {
        PDFArray a = (PDFArray)getEntry(name);
        // Gives -1 for a missing array, so it is told apart from an empty one (0).
        return a==null ? -1 : a.size();
    }

    protected Set getDictionaryValueKeys(String name) {
        PDFDictionary d = (PDFDictionary)getEntry(name);
        return d==null ? null : d.keys();
    }

    protected void putStringValue(String name, byte[] value) {
        PDFString s = null;
        if(value!=null) {
            s = new PDFString(value);
            // Byte strings are written in hex form.
            s.setHex(true);
        }
        setEntry(name,s);
    }

    protected void putTextStringValue(String name, String value) {
        setEntry(name, value==null ? null : new PDFString(value, TextEncoding.UCS));
    }

    protected void putNumericValue(String name, float value) { 
        PDFObject o;
        if (Float.isNaN(value)) {
            o = null;
        }
        else if ((int) value == value) {
            o = new PDFNumber((int) value);
        }
        else {
            o = new PDFNumber(value);
        }
        setEntry(name, o);
    }

    protected void putNameValue(String name, String value) {
        setEntry(name,value==null ? null : new PDFName(value));
    }

    protected void putBooleanValue(String name, boolean value) {
        // Always sets the entry; a boolean cannot be removed this way.
        setEntry(name,value ? PDFBoolean.TRUE : PDFBoolean.FALSE);
    }

    protected void putArrayValue(String name) {
        // Creates an empty array; elements are added by putting at the index equal to its size.
        setEntry(name, new PDFArray(4));
    }

    protected void putDictionaryValue(String name) {
        setEntry(name, new PDFDictionary());
    }

    private PDFObject getEntry(String name) {
        if(name==null || name.length()==0)
            throw new IllegalArgumentException("Must have a name");
        PDFObject root = encryptiondict;
        StringTokenizer st = new StringTokenizer(name,".");
        try {
            while(st.hasMoreTokens()) {
                String n = st.nextToken();
                // A missing entry part way along the path makes the whole lookup return null
                // rather than throw, so "A.B" with no "A" reads as absent.
                if(root==null)
                    return root;
                else if(root instanceof PDFArray)
                    root = ((PDFArray)root).get(Integer.parseInt(n));
                else if(root instanceof PDFDictionary)
                    root = ((PDFDictionary)root).get(n);
                else
                    throw new IllegalArgumentException("Constant found where Dictionary/Array expected in \""+name+"\"");
            }
        }
        catch(NumberFormatException e) {
            throw new IllegalArgumentException("Array found where Dictionary expected in \""+name+"\"");
        }
        return root;
    }

    private void setEntry(String name,PDFObject value) {
        if(name==null || name.length()==0)
            throw new IllegalArgumentException("Must have a name");
        // Splits a dotted path, e.g. "A.B.C" into parent "A.B." and key "C". With no dot,
        // lastIndexOf gives -1, so the parent is "" (the top dictionary) and the key is the whole
        // name. StringTokenizer ignores the trailing dot when the parent is looked up.
        String basename = name.substring(name.lastIndexOf(".")+1);
        String dirname = name.substring(0,name.lastIndexOf(".")+1);
        PDFObject root = dirname.length()==0 ? encryptiondict : getEntry(dirname);
        try {
            if(root==null)
                throw new IllegalArgumentException("No parent entry found for \""+name+"\"");
            else if(root instanceof PDFArray) {
                PDFArray arr = (PDFArray)root;
                int idx = Integer.parseInt(basename);
                // For an array parent, an index equal to the size appends and a larger one throws.
                // A null value is stored as a PDF null rather than removed, so later indices keep
                // their positions.
                if(idx>arr.size())
                    throw new ArrayIndexOutOfBoundsException(arr.size());
                else if(idx==arr.size())
                    arr.add(value);
                else if(value==null)
                    arr.set(idx,PDFObject.NULL);
                else
                    arr.set(idx,value);
            }
            else {
                // For a dictionary parent, a null value removes the key instead of storing a null.
                if(value==null)
                    ((PDFDictionary)root).remove(basename);
                else
                    ((PDFDictionary)root).put(basename,value);
            }
        }
        catch(ClassCastException e) {
            throw new IllegalArgumentException("Constant found where Dictionary expected in \""+name+"\"");
        }
        catch(NumberFormatException e) {
            throw new IllegalArgumentException("Array found where Dictionary expected in \""+name+"\"");
        }
    }
    
    void addEncryptionFeatures(OutputProfile output) {
        output.set(OutputProfile.Feature.Encryption);
        // Both features are marked for any handler of this type.
        output.set(OutputProfile.Feature.NonStandardEncryption);
    }
}
