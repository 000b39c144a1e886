package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.galteza.util.BackedInputStream;
import org.galteza.util.CountingOutputStream;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * Handle the process of signing a document and storing the results in a signature dictionary.
 * <p>This class is responsible for knowing what is required to store and sign the information in
 * the signature dictionary, the messagedigest to use, and what the /Filter value should be. 
 * </p>
 * <p>
 * It also provides a degree of type-safe manipulation of signature dictionary entries.
 * </p>
 */
public abstract class SignatureHandler 
{
    void applyProfile(OutputProfile profile) {}
    
	private PDFDictionary signatureDictionary;
	private FormSignature formSignature;
    private int contentsSize;
	
	protected boolean containsKey(String key) {
		return lookupEntry(key) != null;
	}
	
	protected final byte[] getStringValue(String key) {
		PDFObject result = lookupEntry(key);
		return result == null ? null : ((PDFString)result).getBytes();
	}

	protected final String getTextStringValue(String key) {
		PDFObject result = lookupEntry(key);
		return result == null ? null : ((PDFString)result).getText(TextEncoding.UCS);
	}

	protected final String getNameValue(String key) {
		PDFObject result = lookupEntry(key);
		return result == null ? null : ((PDFName)result).getValue();
	}

	protected final float getNumericValue(String key) {
		PDFObject result = lookupEntry(key);
		return result == null ? Float.NaN : ((PDFNumber)result).floatValue();
	}
	
	protected final boolean getBooleanValue(String key) {
		PDFObject result = lookupEntry(key);
		return result == null ? false : ((PDFBoolean)result).booleanValue();
	}
	
	protected final int getArrayValueSize(String key) {
		PDFArray result = (PDFArray)lookupEntry(key);
		return result == null ? -1 : result.size();
	}
	
	protected final Set getDictionaryValueKeys(String key) {
		PDFDictionary result = (PDFDictionary)lookupEntry(key);
		return result == null ? null : result.keySet();
	}

	protected final InputStream getStreamValue(String key) {
		PDFStream result = (PDFStream)lookupEntry(key);
		return result == null ? null : result.getInputStream();
	}

	protected final void putStringValue(String key, byte[] value) {
		PDFObject result = null;
		if (value != null) {
			result = new PDFString(value);
			((PDFString)result).setBinary(true);
		}
		storeEntry(key, result);
	}

	protected final void putTextStringValue(String key, String value) {
		storeEntry(key, value==null ? null : new PDFString(value, TextEncoding.UCS));
	}

	protected final void putNumericValue(String key, float value) {
		storeEntry(key, value != value ? null  : (((int)value)==value) ? PDFNumber.valueOf((int)value) : PDFNumber.valueOf(value));
	}

	protected final void putNameValue(String key, String value) {
		storeEntry(key, value==null ? null : new PDFName(value));
	}
	
	protected final void putBooleanValue(String key, boolean value) {
		storeEntry(key, value ? PDFBoolean.TRUE : PDFBoolean.FALSE);
	}
	
	protected final void putArrayValue(String key) {
		storeEntry(key, new PDFArray(4));
	}
	
	protected final void putDictionaryValue(String key) {
		storeEntry(key, new PDFDictionary());
	}

	protected final void putStreamValue(String key, byte[] value) {
		if (value != null) {
			PDFStream result = new PDFStream();
			byte[] buf = new byte[value.length];
			System.arraycopy(value, 0, buf, 0, value.length);
			result.setData(buf, 0, buf.length, null, 0, 0);
			storeEntry(key, result);
		} else {
			storeEntry(key, null);
		}
	}
	
	/**
	 * Resolve a dot-separated path from the signature dictionary, or from the
	 * document if it starts with "#pdf."
	 */
	PDFObject lookupEntry(String key) {
		if (key == null || key.length() == 0)
			throw new IllegalArgumentException("Must have a name");
		PDFObject obj = signatureDictionary;
		if (key.startsWith("#pdf.")) {
			key = key.substring(5);
			obj = signatureDictionary.getDocumentRoot();
		}
		StringTokenizer st = new StringTokenizer(key, ".");
		try {
			while (st.hasMoreTokens()) {
				String subkey = st.nextToken();
				if (obj == null)
					return obj;
				if (obj instanceof PDFArray) {
					obj = ((PDFArray)obj).get(Integer.parseInt(subkey));
				} else if (obj instanceof PDFDictionary) {
					obj = ((PDFDictionary)obj).get(subkey);
				} else if (obj instanceof PDFStream) {
					PDFDictionary dict = ((PDFStream)obj).getDictionary();
					obj = dict.get(subkey);
				} else {
					throw new IllegalArgumentException("Constant found where Dictionary/Array expected in \""+key+"\"");
				}
			}
			return obj;
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("Array found where Dictionary expected in \""+key+"\"");
		}
	}
	
	void storeEntry(String key, PDFObject obj) {
		if (key == null || key.length() == 0)
			throw new IllegalArgumentException("Must have a name");
		String lastkey = key.substring(key.lastIndexOf(".") + 1);
		String prefix = key.substring(0, key.lastIndexOf(".") + 1);
		PDFObject parent = prefix.length() == 0 ? signatureDictionary : lookupEntry(prefix);
		try {
			if (parent == null)
				throw new IllegalArgumentException("No parent entry found for \""+key+"\"");
			if (parent instanceof PDFArray) {
				PDFArray array = (PDFArray)parent;
				int pos = Integer.parseInt(lastkey);
				if (pos > array.size())
					throw new ArrayIndexOutOfBoundsException(array.size());
				if (pos == array.size()) {
					array.add(obj);
				} else {
					if (obj == null)
						array.set(pos, PDFObject.NULL);
					else
						array.set(pos, obj);
				}
			} else {
				if (parent instanceof PDFStream) {
					parent = ((PDFStream)parent).getDictionary();
				}
				if (obj == null)
					((PDFDictionary)parent).remove(lastkey);
				else
					((PDFDictionary)parent).put(lastkey, obj);
			}
		} catch(ClassCastException e) {
			throw new IllegalArgumentException("Constant found where Dictionary expected in \""+key+"\"");
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("Array found where Dictionary expected in \""+key+"\"");
		}
	}
	
	void attach(PDFDictionary signatureDictionary, FormSignature formSignature) {
		this.signatureDictionary = signatureDictionary;
		this.formSignature = formSignature;
	}

	/**
	 * Set the /Name value of the signature
	 */
	final void setName(String name) {
    	if (name == null) {
        	signatureDictionary.remove("Name");
        } else {
        	signatureDictionary.put("Name", new PDFString(name, TextEncoding.UCS));
        }
	}

	/**
	 * Return the /Name value of the signature
	 */
	final String getSignerName() {
    	PDFString name = signatureDictionary.getString("Name");
    	return name == null ? null : name.getText(TextEncoding.UCS);
	}
	
	/**
	 * Return the /Reason value of the signature
	 */
	final String getReason() {
		PDFString reason = signatureDictionary.getString("Reason");
		return reason == null ? null : reason.getText(TextEncoding.UCS);
	}
	
	/**
	 * Set the /Reason value of the signature
	 */
	final void setReason(String reason) {
    	if (reason == null) {
        	signatureDictionary.remove("Reason");
        } else {
        	signatureDictionary.put("Reason", new PDFString(reason, TextEncoding.UCS));
        }
	}

	/**
	 * Return the /Location value of the signature
	 */
	final String getLocation() {
		PDFString location = signatureDictionary.getString("Location");
		return location == null ? null : location.getText(TextEncoding.UCS);
	}
	
	/**
	 * Set the /Location value of the signature
	 */
	final void setLocation(String location) {
    	if (location == null) {
        	signatureDictionary.remove("Location");
        } else {
        	signatureDictionary.put("Location", new PDFString(location, TextEncoding.UCS));
        }
	}

	/**
	 * Return the /ContactInfo value of the signature
	 */
	final String getContactInfo() {
    	PDFString contactInfo = signatureDictionary.getString("ContactInfo");
    	return contactInfo == null ? null : contactInfo.getText(TextEncoding.UCS);
	}
	
	/**
	 * Set the /ContactInfo value of the signature
	 */
	final void setContactInfo(String contactInfo) {
    	if (contactInfo == null) {
        	signatureDictionary.remove("ContactInfo");
        } else {
        	signatureDictionary.put("ContactInfo", new PDFString(contactInfo, TextEncoding.UCS));
        }
	}
	
	/**
	 * Return the signing date from the /M entry of the signature dictionary,
	 * or null if it is not set.
	 */
	Calendar getSignatureDate() {
		return parseDate();
	}
	
	Calendar parseDate() {
		if (signatureDictionary.containsKey("M")) 
			return PDFString.toCalendar(signatureDictionary.getString("M").getText(TextEncoding.PDF_2));
		else
			return null;
	}
	
	/**
	 * Set the signature date
	 */
	final void setSignatureDate(Calendar cal) {
    	signatureDictionary.put("M", new PDFString(cal));
    }

	void setContentsSize(int contentsSize) {
        this.contentsSize = contentsSize;
    }
    
    /**
     * Return the placeholder variables to be added to the signature dictionary: the /Contents
     * entry, sized to hold the hex-encoded signature, and the /ByteRange entry.
     */
    public Map getVariables() throws GeneralSecurityException
    {
        Map map = new HashMap();
        int size = contentsSize;
        if (size <= 0) {
            synchronized(this) {
                try {
                    this.getMessageDigest();
                    size = this.sign().length + (this instanceof PKCS7SignatureHandler ? 80 : 0);
                } catch(IOException e) {
                    throw PDFObject.wrapException(e);
                }
            }
        }
        map.put("Contents", new Placeholder(size*2+2));
        Placeholder ph = new Placeholder(80);
        ph.setDigestable(true);
        map.put("ByteRange", ph);
        return map;
    }
    
    /**
     * Return the final value of the /Filter key to be written in the signature dictionary
     */
    public abstract String getFilter();
    
    /**
     * Called before digesting with the total size of the file, to fill in the /ByteRange
     * placeholder so it covers everything except the non-digestable placeholders.
     */
    protected void preDigest(long size, Map variables) throws Exception
    {
        Placeholder ph;
        if ((ph = (Placeholder)variables.get("ByteRange")) != null) {
            byte[] buf = new byte[ph.getLength()];
            Arrays.fill(buf, (byte)' ');
            SeekableByteArrayOutputStream oos = new SeekableByteArrayOutputStream(buf);
            oos.write('[');
            long pos = 0;
            for (Placeholder p : (Collection<Placeholder>)variables.values()) {
                if (!p.isDigestable()) {
                   long po = p.getOffset();
                   PDFNumber.write(pos, oos);
                   oos.write(' ');
                   PDFNumber.write(po - pos, oos);
                   oos.write(' ');
                   pos = po + p.getLength();
                }
            }
            PDFNumber.write(pos, oos);
            oos.write(' ');
            PDFNumber.write(size - pos, oos);
            oos.write(']');
            ph.setContent(buf);
        }
    }

    /**
     * Called when all the content of the file is incorporated in the OutputStream, and all data required for
     * PDF signing (including all /ByteRange entries) is finalized
     */
    protected void postDigest(long size, Map variables) throws Exception
    {
        Placeholder signatureContent;
        if ((signatureContent = (Placeholder)variables.get("Contents")) != null) {
            byte[] signature = sign();
            byte[] contents = new byte[signatureContent.getLength()];
            Arrays.fill(contents, (byte)'0');
            contents[0] = '<';
            contents[contents.length-1] = '>';
            for (int i = 0; i < signature.length; i++) {
                contents[1+(i*2)] = PDFObject.hexDigit((signature[i] & 0xf0) >> 4);
                contents[2+(i*2)] = PDFObject.hexDigit(signature[i] & 0x0f);
            }
            signatureContent.setContent(contents);
        }
    }

    protected byte[] sign() throws GeneralSecurityException, IOException
    {
        return new byte[0];
    }

    /**
     * Return the message digest that will be used to verify this signature
     */
    protected abstract MessageDigest getMessageDigest();

    /**
     * Verify the signature, returning if verification succeeded.
     */
    protected abstract boolean verify(InputStream is) throws GeneralSecurityException, IOException;
    
    /**
     * Return an InputStream which starts from the beginning of the document, and visits the areas
     * described in the /ByteRange array in the signature dictionary. This can be used with {@link #verify(InputStream)}
     * to verify the document.
     */
    InputStream getByteRangeStream(BackedInputStream bis) throws IOException
    {
        bis.seek(0);
        PDFArray range = signatureDictionary.getArray("ByteRange");
        long[] positions = new long[range.size()];
        for (int i = 0; i < range.size(); i++)
            positions[i] = range.getNumber(i).longValue();
        return new ByteRangeInputStream(bis, positions);
    }
    
    /**
     * Called before signing with the KeyStore, alias and password which will be used to perform the signing.
     * <p>
     * The default implementation calls {@link #putBuildProperties()}
     * </p>
     */
    protected void prepareToSign(KeyStore keyStore, String alias, char[] password) throws GeneralSecurityException
    {
        putBuildProperties();
    }
    
    void putBuildProperties()
    {
        putNameValue("Filter", getFilter());
        putDictionaryValue("Prop_Build");
        putDictionaryValue("Prop_Build.Filter");
        putNameValue("Prop_Build.Filter.Name", "BigFacelessPDFLibrary");
        putNameValue("Prop_Build.Filter.REx", PDF.VERSION);
        putDictionaryValue("Prop_Build.App");
        putNameValue("Prop_Build.App.Name", "BigFacelessPDFLibrary."+PDF.VERSION);
        try {
            putNumericValue("Prop_Build.Filter.R", Float.parseFloat(PDF.VERSION));
        } catch(Throwable e) {}
        try {
            putTextStringValue("Prop_Build.Filter.OS", System.getProperty("java.vendor")+"-"+System.getProperty("java.version")+" on "+System.getProperty("os.name")+"/"+System.getProperty("os.arch")+"/"+System.getProperty("os.version"));
        } catch(Throwable e) {}
    }
    
    /**
     * Return the name of each layer this signature would like to display.
     */
    public abstract String[] getLayerNames();
    
    /**
     * Return a PDFCanvas for the specified layer.
     * @param name the name of the layer being requested, as reported by {@link #getLayerNames()}.
     * @param style the PDFStyle to use for the appearance
     */
    public abstract PDFCanvas getLayerAppearance(String name, PDFStyle style);
    
    /**
     * Return the appropriate name to use for the signer, by default returning {@code null} meaning
     * that no name will be specified in advance. Subclasses may override if appropriate.
     */
    public String getDefaultName() {
        return null;
    }
    
    /**
     * Return the form signature this handler is attached to.
     */
    public FormSignature getFormSignature() {
    	return formSignature;
    }
    
    public static class Placeholder extends PDFObject
    {
        private int length;
        private long offset;
        private byte[] content;
        private boolean digestable;
        private Cache.Entry entry;

        public Placeholder(int length)
        {
            this.length = length;
        }

        /**
         * Record the current offset and divert the placeholder's bytes into a cache entry
         */
        void beginCapture(ObjectTable t, OutputStream os, EncryptionHandler eh, int od, int level) throws IOException
        {
            CountingOutputStream cos = (CountingOutputStream)os;
            this.offset = cos.tell();
            entry = PDFStreamWriter.cache.newEntry(8192);
            cos.setOutputStream(entry.getOutputStream());
            cos.setMessageDigest(null);
            cos.incrementPosition(length); 
        }
        
        /**
         * Fill this placeholder with the supplied content
         */
        public void setContent(byte[] content)
        {
            this.content = content;
        }
        
        /**
         * Return the current contents of this placeholder, or null if it has not yet been filled
         */
        public byte[] getContent()
        {
            return content;
        }
        
        /**
         * Return the expected length of the placeholder
         */
        public int getLength()
        {
            return length;
        }
        
        /**
         * Set the expected length of the placeholder
         */
        public void setLength(int length)
        {
            this.length = length;
        }
        
        /**
         * Return the offset at which this placeholder was written
         */
        public long getOffset() { return offset; }
        
        boolean isDigestable()
        {
            return digestable;
        }
        
        /**
         * Set whether the placeholder contents are included in the digest
         */
        public void setDigestable(boolean digestable) { this.digestable = digestable; }
        
        InputStream openContent()
        {
            entry.close();
            return entry.getInputStream();
        }    
    }
}
