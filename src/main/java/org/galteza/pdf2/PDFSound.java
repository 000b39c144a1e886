/*
 * Wraps a PDF stream holding a raw sound file and labels it as a PDF sound object. Building from
 * an InputStream buffers the whole file, reads its header once to store the sample rate under the
 * dictionary key "R" and records the format. Wrapping an existing PDFStream leaves the format as a
 * sentinel, so getType sniffs it lazily from the decoded data. The RIFF, AU and AIFF/AIFC checks
 * appear twice, once in getType and once in readHeader, so both must change together.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.galteza.util.BackedInputStream;

/**
 * <p>A sound resource.
 * Since there is no default Sound encoding for PDF, a sound is always created from an
 * existing sound file, such as a WAV or an AU file.</p>
 * <p>PDFSound is a wrapping of {@link org.galteza.pdf2.PDFStream} which
 * validates the sound is a known type.</p>
 */
public final class PDFSound extends PDFStream {
    /**
     * Format label: "Unknown" means not yet sniffed, null means sniffed and not recognised.
     */
    private String type;

    /**
     * The rate is not read here, so getRate depends on an "R" entry already in the copied
     * dictionary.
     */
    PDFSound(PDFStream in) {
        copyFrom(in,false);
        type = "Unknown";
    }

    public PDFSound(InputStream in) throws IOException {
        getDict().put("Type", new PDFName("Sound"));
        byte[] data = BackedInputStream.getInstance(in,false).getByteBuffer().toByteArray();
        setData(data,0,data.length,null,0,0);
        // The header is parsed from the decoded form of the data just set, and the stream is
        // closed even if parsing throws.
        InputStream decoded = getDecodedStream();
        try {
            getDict().put("R",new PDFNumber(readHeader(decoded)));
        } finally {
            decoded.close();
        }
    }

    public int getRate() {
        return getDict().getNumber("R").getInt();
    }

    public String getType() {
        // Identity comparison against the sentinel literal, so sniffing runs at most once per
        // object.
        if (type=="Unknown") {
            byte[] bytes = new byte[20];
            // Cleared first so that a read failure or an unrecognised header leaves null and is
            // not retried.
            type=null;
            try {
                InputStream in = getStream();
                try {
                    in.read(bytes);
                } finally {
                    in.close();
                }
                if (bytes[0]==0x52 && bytes[1]==0x49 && bytes[2]==0x46 && bytes[3]==0x46 && bytes[8]==0x57 && bytes[9]==0x41 && bytes[10]==0x56 && bytes[11]==0x45) {
                    type="RIFF";
                } else if (bytes[0]==0x2e && bytes[1]==0x73 && bytes[2]==0x6e && bytes[3]==0x64) {
                    type="AU";
                } else if (bytes[0]==0x46 && bytes[1]==0x4f && bytes[2]==0x52 && bytes[3]==0x4D && bytes[8]==0x41 && bytes[9]==0x49 && bytes[10]==0x46 && (bytes[11]==0x46 || bytes[11]==0x43)) {
                    type=bytes[11]==0x46 ? "AIFF" : "AIFC";
                } else {
                    type=null;
                }
            } catch (IOException e) { throw PDFObject.wrapException(e); }
        }
        return type;
    }

     
    public InputStream getStream() {
        return getDecodedStream();
    }

    /**
     * Reads the first 12 bytes, sets the format as a side effect and returns the rate, or throws
     * IOException for any other header.
     */
    private int readHeader(InputStream in) throws IOException {
        byte[] bytes = new byte[12];
        in.read(bytes);
        int rate;
        if (bytes[0]==0x52 && bytes[1]==0x49 && bytes[2]==0x46 && bytes[3]==0x46 && bytes[8]==0x57 && bytes[9]==0x41 && bytes[10]==0x56 && bytes[11]==0x45) {
            type="RIFF";
            in.skip(12);
            in.read(bytes);
            // Little-endian rate from file offset 24: bytes 44 AC 00 00 give 0xAC44 = 44100.
            rate = ((bytes[3]&0xff)<<24)+((bytes[2]&0xff)<<16)+((bytes[1]&0xff)<<8)+(bytes[0]&0xff);
        } else if (bytes[0]==0x2e && bytes[1]==0x73 && bytes[2]==0x6e && bytes[3]==0x64) {
            in.skip(4);
            in.read(bytes);
            // Big-endian rate from file offset 16.
            rate = ((bytes[0]&0xff)<<24)+((bytes[1]&0xff)<<16)+((bytes[2]&0xff)<<8)+(bytes[3]&0xff);
            type="AU";
        } else if (bytes[0]==0x46 && bytes[1]==0x4f && bytes[2]==0x52 && bytes[3]==0x4D && bytes[8]==0x41 && bytes[9]==0x49 && bytes[10]==0x46 && (bytes[11]==0x46 || bytes[11]==0x43)) {
            type=bytes[11]==0x46 ? "AIFF" : "AIFC";
            int skip=0;
            byte[] bytes2 = new byte[8];
            String chunkname;
            // Walks 8-byte chunk headers, each holding a 4-byte name and a big-endian size,
            // skipping each chunk body until one named COMM is found.
            do {
                in.skip(skip);
                if (in.read(bytes2)!=8)
                    throw new IOException("Unexpected EOF in "+type+" file");
                chunkname = fromBytesRange(bytes2, 0, 4);
                skip = ((bytes2[4]&0xff)<<24)+((bytes2[5]&0xff)<<16)+((bytes2[6]&0xff)<<8)+(bytes2[7]&0xff);
            } while (!chunkname.equals("COMM"));
            // Skips the first 8 bytes of the COMM body to reach the 10-byte extended-precision
            // rate.
            in.skip(8);
            bytes2 = new byte[10];
            if (in.read(bytes2)!=10)
                throw new IOException("Unexpected EOF in "+type+" file");
            rate = (int)readIeeeExtended(bytes2);
        } else {
            throw new IOException("Can't parse sound file - not a WAV, AU, AIFF or AIFC file");
        }
        return rate;
    }

    private final static double readIeeeExtended(byte[] b) {
        // Convert an 80-bit IEEE extended value, as used in AIFF, to a double:
        // rebias the exponent and keep the top 52 fraction bits of the mantissa
        long sgn = b[0]>>7;
        // For 44100 the stored exponent is 16398, which becomes 15 + 1023; dropping the 11 low
        // bits and masking also drops the explicit leading one bit.
        long e = ((long)(b[0]&0xff)<<8) + (b[1]&0xff) - 16383L + 1023L;
        long m = 0;
        for (int i=2; i<=9; i++)
            m = (m << 8)+(b[i]&0xff);
        return Double.longBitsToDouble((sgn<<63) | (e<<52) | ((m>>>11) & 0xFFFFFFFFFFFFFL));
    }
        
    /**
     * Set the metadata of this sound
     */
    public void setMetaData(final String text) {
        getDict().setMetaData(text);
    }
    
    /**
     * Return the metadata of this sound
     */
    public Reader getMetaData() throws IOException {
        return getDict().getMetaData();
    }

    public String toString() {
        return "<sound type=\""+getType()+"\" rate=\""+getRate()+"\"/>";
    }

    public void close() {
        // Only a sound not attached to a document is frozen here.
        if (getDocument() == null)
            setImmutable();
    }
}
