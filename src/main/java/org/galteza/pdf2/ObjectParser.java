/*
 * Parses PDF objects from the tokens of a PdfTokenizer, choosing by each token's first character
 * whether to build a name, string, number, reference, array, dictionary or stream. readObjectAt
 * seeks to an offset, checks the "num gen obj" header and records the object and generation
 * numbers, which strings and streams pass on with the encryption handler. Arrays and dictionaries
 * recurse through parseObject. A stream whose Length is an indirect reference is resolved through
 * the xref table, possibly by reading from an object stream, with the tokenizer position saved and
 * restored around that.
 */
package org.galteza.pdf2;

import java.io.IOException;

import org.galteza.util.BackedInputStream;
import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableByteArrayOutputStream;

// Reads one object from a PDF file.
class ObjectParser {

    private final PdfTokenizer reader;
    private final EncryptionHandler encryption;
    /**
     * Set only by readObjectAt; a direct readObject call keeps whatever values an earlier
     * readObjectAt left, or zero.
     */
    private int objNum, generation; // Referred to - useful when reading encrypted streams
    private final XRefTable xref; // Necessary when reading references
    private final OutputProfile profile;

    /**
     * With no xref table, any "n g R" reference makes parseObject throw IllegalStateException.
     */
    ObjectParser(PdfTokenizer in) {
        this(in,null,null,null);
    }

    ObjectParser(PdfTokenizer reader, XRefTable xref, OutputProfile profile, EncryptionHandler encryption) {
        this.reader=reader;
        this.xref=xref;
        this.profile=profile;
        this.encryption=encryption;
    }

    PDFObject readObjectAt(int offset, int objNum, int generation) throws IOException {
        PDFObject value=null;
        reader.seek(offset);
        ByteBuffer buf=new ByteBuffer(reader.readNextToken());
        ByteBuffer buf2=new ByteBuffer(reader.readNextToken());
        ByteBuffer buf3=reader.readNextToken();
        // The header must read "objNum generation obj", so reading object 12 generation 0 needs
        // the offset of "12 0 obj"; the tokens found are quoted in the message only when short.
        if(!buf3.equals("obj") || buf.parseInt()!=objNum || buf2.parseInt()!=generation) {
            String s=""+buf+" "+buf2+" "+buf3;
            if(s.length()<30) {
                throw new IOException("Can't find "+objNum+"/"+generation+" - got '"+s+"' instead");
            } else {
                throw new IOException("Can't find "+objNum+"/"+generation);
            }
        } else {
            // Any failure while parsing the body, runtime exceptions included, becomes a warning
            // and a NULL result, and the profile is marked as damaged.
            try {
                this.objNum=objNum;
                this.generation=generation;
                value=readObject();
            } catch(Exception e) {
                PDF.reportWarning("RD4", "Can't read object "+objNum+"/"+generation+" (3): "+e);
                value=PDFObject.NULL;
                if(profile!=null)
                    profile.set(OutputProfile.Feature.FileIsDamaged);
            }
        }
        return value;
    }
    
    private void parseError(String s) throws IOException {
        throw new IOException("Parse error at "+reader.tell()+": "+s);
    }

    PDFObject readObject() throws IOException {
        return parseObject(reader.readNextToken());
    }

    private PDFObject parseObject(ByteBuffer buf) throws IOException {
        char ch=buf.charAt(0);
        PDFObject obj=null;
        if(ch=='/') {
            obj=readName(buf);
        } else if(ch=='(') {
            obj=readString(buf);
        } else if(ch=='[') {
            obj=readArray();
        } else if(ch=='<') {
            if(buf.charAt(1)=='<') { // Dictionary or Stream
                obj=readDictionaryOrStream();
            } else {                // String
                obj=readString(buf);
                ((PDFString)obj).setHex(true);
            }
        } else if(ch>='0' && ch<='9') {
            // Possible reference, 42 0 R or a number
            int after=reader.tell();
            ByteBuffer numbuf=new ByteBuffer(buf);
        
            // If the tokens aren't integers, fall back to reading a plain number
            try {
                // For "42 0 R" this reads 42, then 0, then finds R and builds a reference; in any
                // other case, or on a NumberFormatException, obj stays null.
                int objnum=numbuf.parseInt();
                ByteBuffer numbuf2=reader.readNextToken();
                char ch2=numbuf2.charAt(0);
                if(ch2>='0' && ch2<='9') {
                    int gen=numbuf2.parseInt();
                    ByteBuffer r=reader.readNextToken();
                    if (r.equals("R")) {
                        if(xref==null)
                            throw new IllegalStateException("XRef is null");
                        obj=new IndirectReference(objnum, gen, xref);
                    }
                }
            } catch(NumberFormatException e) {
            }
            // Rewinding makes the tokens read speculatively available again to the caller, and the
            // first token alone is parsed as a number.
            if (obj==null) {
                // We were speculative, it wasn't, so back up
                reader.seek(after);
                obj=readNumber(numbuf);
            }
        } else if(ch=='+' || ch=='-' || ch=='.') {                                // Numbers
            obj=readNumber(buf);
        } else if(buf.equals("null")) {
            obj=PDFObject.NULL;
        } else if(buf.equals("true")) {
            obj=PDFBoolean.TRUE;
        } else if(buf.equals("false")) {
            obj=PDFBoolean.FALSE;
        } else if(buf.equals("endobj")) { // Value missing: step back so "endobj" is read again
            obj=PDFObject.NULL;
            reader.seek(reader.tell()-7);
        } else {
            throw new IllegalArgumentException("Bad object \""+buf+"\" at "+reader.tell());
        }
        return obj;
    }

    /**
     * Reads name/value pairs until a token equals closer; readDictionaryOrStream passes ">>" once
     * "<<" has been consumed, and a non-name in key position raises an IOException through
     * parseError.
     */
    PDFDictionary readDictionary(String closer) throws IOException {
        String key;
        PDFObject value;
        PDFDictionary out=new PDFDictionary();
        ByteBuffer buf=reader.readNextToken();
        while(!buf.equals(closer)) {
            if(buf.charAt(0)!='/')
                parseError("Dictionary key not a Name - found \""+buf+"\" instead");
            key=PDFName.decode(buf.substring(1));
            value=parseObject(reader.readNextToken());
            if(key.length()>0 && value!=PDFObject.NULL) // Dump empty keys, and keys with null values.
                out.put(key, value);
            buf=reader.readNextToken();
        }
        return out;
    }

    private PDFObject readDictionaryOrStream() throws IOException {
        PDFDictionary out=readDictionary(">>");
        // Peeking rather than reading leaves the next token in place for the caller when the
        // dictionary is not followed by stream data.
        ByteBuffer buf=reader.peekToken();
        if(buf!=null && buf.equals("stream")) { // It's a stream
            // Copied now because resolving an indirect Length calls readObjectAt, which overwrites
            // objNum and generation.
            int num=objNum;
            int gen=generation;
            if(!out.containsKey("Length"))
                parseError("Stream doesn't contain Length field");
            PDFObject len=out.getRaw("Length");
            if(len instanceof IndirectReference) {
                // Resolving moves the tokenizer, so the position after the dictionary is saved and
                // restored.
                int pos2=reader.tell();
                len=resolveNumber((IndirectReference)len, xref);
                reader.seek(pos2);
            }
            if(len==null)
                parseError("Stream doesn't contain Length field");
            else
                out.put("Length", len);

            int length=out.getNumber("Length").getInt(); // Size of the data
            reader.readNextToken(); // Skip "stream"
            // Spaces after "stream" are skipped; after a CR the next byte is consumed if it is LF
            // and pushed back otherwise.
            int i=0;
            do {
                i=reader.read();
            } while(i==' ');
            if(i=='\r' && reader.read()!='\n')
                reader.unread();
            // The Length may be slightly wrong, so seek to just before where the
            // data should end and search for the endstream. If the data turns out
            // to be one or two bytes longer than Length, and those bytes are
            // \r or \n, Length is taken as correct.
            int pos=reader.tell();
            // A failed seek is ignored and the search starts from wherever the reader was left.
            try {
                reader.seek(pos+length-4); // Can't just seek(pos+length) - it may be off by ones.
            } catch(IOException e) { /* possible */ }
            reader.search(PDFObject.toBytes("endstream"));
            // l is the distance from the data start to the position where search leaves the
            // reader.
            int l=reader.tell()-pos;
            
            // When the end marker comes early, the shorter measured l is used as the data size.
            if (l < length) {
                PDF.reportWarning("RD6", "Stream "+num+"/"+gen+" is "+(length-l)+" bytes too long - PDF may be corrupt");
            } else if(l > length) {
                // One extra byte is always accepted, and two only if both are CR or LF; with
                // Length 100, l of 102 ending in CR LF becomes 100, while l of 103 warns "3 bytes
                // too short" and keeps 103.
                boolean tooshort=l!=length+1;
                if(l==length+2) {
                    reader.seek(reader.tell()-2);
                    int a=reader.read(), b=reader.read();
                    tooshort=((a!='\r' && a!='\n') || (b!='\r' && b!='\n'));
                }
                if (tooshort) {
                    PDF.reportWarning("RD6", "Stream "+num+"/"+gen+" is "+(l-length)+" bytes too short - PDF may be corrupt");
                } else {
                    l=length;
                }
            }
            PDFStream stream=new PDFStream();
            // The data is a substream of the source covering l bytes from pos, so the tokenizer's
            // source must be a BackedInputStream.
            stream.setData(((BackedInputStream)reader.getSource()).createSubStream(pos,l), encryption, num, gen);
            
            stream.setDict(out);
            // A null token here, meaning end of input, gives no warning.
            buf=reader.readNextToken();
            if(buf!=null && !buf.equals("endstream")) {
                PDF.reportWarning("RD6", "Missing 'endstream' at end of stream object "+num+"/"+gen+" (found '"+buf+"') - PDF may be corrupt");
                if(profile!=null)
                    profile.set(OutputProfile.Feature.FileIsDamaged);
            }
            return stream;
        }
        return out;
    }

    private PDFString readString(ByteBuffer buf) throws IOException {
        int i=0;
        if(buf.charAt(0)=='(') {
            // Only the surrounding parentheses are removed; the bytes between them are passed on
            // unchanged here.
            buf=buf.substring(1, buf.length()-1);
            return new PDFString(buf.toByteArray(), encryption, objNum, generation);
        } else if(buf.charAt(0)=='<') {
            String bufs=buf.toString();
            // The length includes both angle brackets, so an odd total means an odd digit count;
            // "<ABC>" becomes "<ABC0>".
            if(buf.length()%2==1) { // Support for non-compliant hexstrings with odd number of digits
                buf=new ByteBuffer(bufs.substring(0,buf.length()-1)+"0>");
            }
            int length=buf.length();
            // Two digits per byte, less the brackets: "<ABC0>" has length 6 and gives capacity 2.
            SeekableByteArrayOutputStream baos = new SeekableByteArrayOutputStream((length / 2) - 1);
            // Each pass takes the next two non-whitespace characters as one byte, so "<4142>"
            // yields 0x41 then 0x42.
            for(i=1;i<length-1;) {
                char a,b;
                do {
                    a=buf.charAt(i++);
                } while(a!='>' && Character.isWhitespace(a));
                do {
                    b=buf.charAt(i++);
                } while(b!='>' && Character.isWhitespace(b));
                int c=(PDFObject.hexDigitValue(a)<<4)+PDFObject.hexDigitValue(b);
                baos.write(c);
            }
            baos.close();
            return new PDFString(baos.getUnderlyingByteArray(), encryption, objNum, generation);
        } else {
            throw new IllegalArgumentException("Bad string \""+buf+"\"");
        }
    }

    private PDFNumber readNumber(ByteBuffer buf) throws IOException {
        // A token with a decimal point, such as "-.5", becomes a float; "3" becomes an int.
        if(buf.indexOf('.')>=0)
            return PDFNumber.valueOf(buf.parseFloat());
        else
            return PDFNumber.valueOf(buf.parseInt());
    }

    private PDFName readName(ByteBuffer buf) throws IOException{
        return new PDFName(buf.substring(1));
    }

    private PDFArray readArray() throws IOException {
        // Starts with room for ten items and is trimmed once the closing bracket is found.
        PDFArray out=new PDFArray(10);
        ByteBuffer buf=reader.readNextToken();
        while(buf!=null && !buf.equals("]")) {
            PDFObject obj=parseObject(buf);
            out.add(obj);
            buf=reader.readNextToken();
        }
        // A null token means input ended before "]".
        if(buf==null)
            parseError("Array opened but never closed");
        out.trimToSize();
        return out;
    }
    
    /**
     * Find an object in an XRefTable by object and generation
     * number, moving on to the previous XRefTable until the object
     * read is a number or null, and return it.
     * Used for when we're loading the "Length" of a stream that
     * is an IndirectReference.
     * @exception IOException if the object can't be read in some way
     */     
    private PDFNumber resolveNumber(IndirectReference ref, XRefTable xref) throws IOException {
        int num=ref.getObjectNumber();
        int gen=ref.getGeneration();
        PDFObject pobj;
        // Each pass looks the reference up in the current table and reads it either from an object
        // stream or at its file offset. It then moves on to the previous table while the result is
        // a non-null non-number; a failed readObjectAt yields NULL, so that also continues the
        // search.
        do {
            XRefTable.XRefEntry xrd=xref.findEntryByNum(num, gen);        
            // A positive number means the object is stored at the given index inside that object
            // stream.
            int streamnum=xrd.getObjectStreamNum();
            if (streamnum>0)
                pobj=readFromObjectStream(streamnum, xrd.getIndex());
            else
                pobj=readObjectAt(xrd.getOffset(), num, gen);
            xref=xref.getPrev();
        } while(pobj!=null && !(pobj instanceof PDFNumber));
        return (PDFNumber)pobj;
    }

    private PDFObject readFromObjectStream(int streamnum, int index) throws IOException {
        // The object stream itself is looked up as generation 0 in this parser's own xref field,
        // not in the table resolveNumber is walking.
        PDFStream stream=(PDFStream)readObjectAt(xref.findEntryByNum(streamnum,0).getOffset(), streamnum, 0);
        ObjectStream objstream=new ObjectStream(stream, xref, profile);
        PDFObject pobj=null;
        int objscount=objstream.getObjectCount();
        // Objects are read in order up to and including index, so index 2 reads three and returns
        // the third; an index at or past the count gives null.
        for(int i=0;i<=index;i++) {
            if(i>=objscount) {
                pobj=null;
                break;
            }
            pobj=objstream.readNext();
        }
        return pobj;
    }

}
