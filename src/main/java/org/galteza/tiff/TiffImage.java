/*
 * Holds one TIFF image directory as a sorted map of tags, together with either a BufferedImage
 * still to be encoded, already encoded strip bytes, or the Tiff it was parsed from. The
 * BufferedImage and stream constructors derive the tags, and writeFile encodes the pixels, then
 * writes the IFD and a single strip whose offsets it works out by writing the IFD once to a
 * scratch buffer. The package constructor parses an IFD from tiff.reader, after which getDecoder
 * picks a decompressor from the Compression tag and getImage or the stream getters decode the
 * pixels. getClipPath turns ClipPath or Photoshop path data into a string of m, l, c and h path
 * operators.
 */
package org.galteza.tiff;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.CCITTOutputStream;
import org.galteza.util.LZWOutputStream;
import org.galteza.util.RLEOutputStream;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * Stores the information for an image inside a TIF file.
 */

public final class TiffImage {

	/**
	 * Source file for a parsed image; null for images built in memory, which therefore cannot use
	 * the methods that read from tiff.reader.
	 */
	final Tiff tiff;
	/**
	 * Created on first use by getDecoder and then reused for every later stream.
	 */
	private TiffDecompressor decoder;
	/**
	 * Pixels still to be encoded; writeFile sets it to null on its non-threshold path once the
	 * raster buffer is taken.
	 */
	private BufferedImage image;
	/**
	 * Encoded strip bytes, written after the IFD by writeFile.
	 */
	private SeekableByteArrayOutputStream encodedData;
	/**
	 * Tag to value, where the value is an int[], double[], byte[], String or Rational[]; a
	 * TreeMap, so writeIfd emits entries in key order.
	 */
	private Map tags;
	/**
	 * Offset of the following IFD, read after the last entry; zero ends the chain.
	 */
	private int nextIfdOffset;
	/**
	 * Luminance cut-off for bilevel conversion, set through setTagInt(Tag.BlackThreshold, v) and
	 * never stored as a tag; only the BufferedImage constructor gives it the value 128.
	 */
	private int blackThreshold;
	
	/**
	 * Create a TiffImage from a {@link BufferedImage}. The BufferedImage
	 * should be in either {@link IndexColorModel} or {@link ComponentColorModel}.
	 */
	
	public TiffImage(BufferedImage image) {
		tiff = null;
		tags = new TreeMap();		
		this.image = image;
		this.encodedData = null;
		this.blackThreshold = 128;
		// Tags are taken from the colour model; the raster itself is read only when writeFile
		// encodes it.
		ColorModel model = image.getColorModel();
		ColorSpace space = model.getColorSpace();
		SampleModel sample = image.getSampleModel();
		setTagInt(Tag.ImageWidth, image.getWidth());
		setTagInt(Tag.ImageLength, image.getHeight());
		if (model instanceof IndexColorModel) {
			setTagInt(Tag.SamplesPerPixel, 1);
			// The map size becomes the ColorMap length: 256 entries give a 768-value array laid
			// out as all reds, then all greens, then all blues.
			int size = ((IndexColorModel) model).getMapSize();
			setTagInt(Tag.PhotometricInterpretation, 3); // RGBPalette
			int[] cmap = new int[size*3];
			for (int i=0;i<size;i++) {
				int c = ((IndexColorModel) model).getRGB(i);
				// Each 8-bit channel is widened to 16 bits by shifting, so a red of 0xFF is stored
				// as 0xFF00.
				cmap[i] = ((c>>16&0xFF)<<8);
				cmap[i+size] = ((c>>8&0xFF)<<8);
				cmap[i+size+size] = ((c&0xFF)<<8);
			}
			setTagIntArray(Tag.ColorMap, cmap);
		} else {
			// ExtraSamples is 1 for premultiplied alpha and 2 for unassociated alpha;
			// isTranslucent treats the tag's presence as meaning alpha.
			if (model.hasAlpha())
				setTagInt(Tag.ExtraSamples, model.isAlphaPremultiplied() ? 1 : 2);
			int ncomponents = space.getNumComponents();
			setTagInt(Tag.SamplesPerPixel, ncomponents+(model.hasAlpha() ? 1 : 0));
			// One component gives 1, three give 2 and any other count gives 5.
			setTagInt(Tag.PhotometricInterpretation,
				ncomponents==1 ? 1 : ncomponents==3 ? 2 : 5); // BlackIsZero, RGB or CMYK
		}
		// The pixel size is split evenly over the samples, so a 32-bit pixel with four samples
		// gives {8,8,8,8} and an 8-bit palette pixel gives {8}.
		int[] bitspersample = new int[getTagInt(Tag.SamplesPerPixel)];
		for (int i=0;i<bitspersample.length;i++) {
			bitspersample[i] = model.getPixelSize() / bitspersample.length;
		}
		setTagIntArray(Tag.BitsPerSample, bitspersample);
	}

	/**
	 * Create a TiffImage from the given InputStream, which should contain
	 * uncompressed image data scanlines.
	 */
	
	public TiffImage(InputStream in, int width, int height, int nbits, int photo, int[] bitspersample, boolean alpha) throws IOException {
		tiff = null;
		tags = new TreeMap();
		
		setTagInt(Tag.ImageWidth, width);
		setTagInt(Tag.ImageLength, height);
		if (alpha) setTagInt(Tag.ExtraSamples, 1);
		
		int[] npx = new int[bitspersample.length];
		// The caller's array is copied because setTagIntArray stores the array it is given.
		System.arraycopy(bitspersample, 0, npx, 0, npx.length);
		setTagIntArray(Tag.BitsPerSample, npx);
				
		setTagInt(Tag.PhotometricInterpretation, photo);     
		setTagInt(Tag.SamplesPerPixel, bitspersample.length);
		// The whole image is one strip, as writeFile expects.
		setTagIntArray(Tag.RowsPerStrip, new int[] { height });
		// available() only sizes the initial buffer; the loop below reads to end of stream.
		encodedData = new SeekableByteArrayOutputStream(in.available());
		byte[] b = new byte[8192];
		int r;
		while ((r=in.read(b))>=0)
			encodedData.write(b, 0, r);
		image = null;
	}

	/* Encode the image if necessary, then write its IFD followed by
	 * the strip data to out.
	 */
	
	void writeFile(boolean hasNextImage, boolean multiPage, TiffDataOutputStream out) throws IOException {
		// Only images built from a BufferedImage are encoded here; otherwise encodedData already
		// holds the strip bytes.
		if (image!=null) {
			ColorModel model = image.getColorModel();
			ColorSpace space = model.getColorSpace();
			SampleModel sample = image.getSampleModel();
			int ncomponents = model.getNumComponents();
			boolean asindexed = getTagInt(Tag.ExtraSamples)==1;
			
			int width = getWidth();
			int height = getHeight();
			int compression = getCompressionType();
			// Run-length coding of 1-bit data is replaced by compression 4.
			if (compression == 32773 && getTagInt(Tag.BitsPerSample)==1)
				compression = 4;
			// Compression 0 means the tag was never set: a two-entry palette gets 4, everything
			// else gets 5.
			if (compression == 0) {
				if (model instanceof IndexColorModel && ((IndexColorModel) model).getMapSize()==2)
					compression = 4;
				else
					compression = 5;
			}
			
			encodedData = new SeekableByteArrayOutputStream(32768);
			OutputStream osw = null;
			if (compression==4 
				&& (!(model instanceof IndexColorModel) || ((IndexColorModel) model).getMapSize()!=2)) {
				// Not bichrome: threshold each pixel to black or white
				removeTag(Tag.ExtraSamples);
				setTagInt(Tag.SamplesPerPixel, 1);
				setTagInt(Tag.BitsPerSample, 1);
				setTagInt(Tag.PhotometricInterpretation, 0); 
				// The false flag is paired with photometric 0 set just above.
				osw = new CCITTOutputStream(encodedData, width, false);
				// Pixels are packed eight to a byte, most significant bit first, and a set bit
				// means the pixel reached the threshold.
				int b = 0;
				for (int y=0;y<height;y++) {
					for (int x=0;x<width;) {
						int p = image.getRGB(x, y);
						// Weighted sum of red, green and blue: pure white gives 76 + 150 + 25 =
						// 251 and pure black gives 0, so 128 falls roughly mid-way.
						int avg = (p &0xFF0000)/218453 + (p&0xFF00)/434 + (p&0xFF)/10;
						if (avg >= blackThreshold)
							b |= 1<<(7-(x&7));
						x++;
						// A byte is flushed after every eighth pixel and at the end of each row,
						// so rows start on a byte boundary; a width of 10 gives two bytes per row.
						if ((x&7)==0 || x==width) {
							osw.write(b);
							b = 0;
						}
					}
				}
			} else {
				if (compression==8) {
					osw = new BufferedOutputStream(new DeflaterOutputStream(encodedData));
				} else if (compression==32773) {
					// The row width is passed to the encoder along with the stream.
					osw = new RLEOutputStream(encodedData, width);
				} else if (compression==5) {
					osw = new LZWOutputStream(encodedData);
				} else if (compression==4) {
					// Two-entry palette: the flag tells the encoder whether entry 0 has a higher
					// red value than entry 1, so the output keeps the palette's own black and
					// white.
					osw = new CCITTOutputStream(encodedData, width, ((IndexColorModel) model).getRed(0) > ((IndexColorModel) model).getRed(1)); 
					setTagInt(Tag.PhotometricInterpretation, 0); 
				} else if (compression == 1) {
					// Compression 1 writes straight into encodedData with no wrapping stream.
					osw = encodedData;
				} else {
					throw new IOException("Unsupported compression algorithm \""+Tag.getCompressionName(compression)+"\"");
				}
	
				// The buffer is read bank by bank, so the raster's own layout decides the byte
				// order of the samples.
				DataBuffer buf = image.getRaster().getDataBuffer();
				// Clearing the image makes a later writeFile call skip encoding and reuse
				// encodedData.
				image = null;
				if (buf.getDataType()==DataBuffer.TYPE_BYTE) {
					byte[][] bank = ((DataBufferByte) buf).getBankData();
					// Band offsets exist only for component sample models; packed or multi-pixel
					// models get null and take the plain bank copy below.
					int[] offs = sample instanceof ComponentSampleModel ? ((ComponentSampleModel) sample).getBandOffsets() : null;
					if (bank.length==1 && offs!=null && offs.length>1 && offs[0]>offs[offs.length-1]) {
						// Interleaved samples stored in reverse band order: write them in band order
						int ps = ((ComponentSampleModel) sample).getPixelStride();
						// The loop stops before a trailing partial pixel.
						for (int j=0;j+ps<=bank[0].length;j+=ps) {
							for (int k=0;k<offs.length;k++)
								osw.write(bank[0][j+offs[k]]);
						}
					} else {
						// Otherwise each bank array is written whole, one after another.
						for (int i=0;i<bank.length;i++) {
							osw.write(bank[i]);
						}
					}
				} else if (buf.getDataType()==DataBuffer.TYPE_USHORT) {
					short bank[][] = ((DataBufferUShort) buf).getBankData();
					for (int i=0;i<bank.length;i++) {
						for (int j=0;j<bank[i].length;j++) {
							// Each 16-bit sample is written high byte first.
							osw.write((bank[i][j] >> 8) & 0xFF);
							osw.write(bank[i][j] & 0xFF);
						}
					}
				} else if (buf.getDataType()==DataBuffer.TYPE_INT) {
					int bank[][] = ((DataBufferInt) buf).getBankData();
					for (int i=0;i<bank.length;i++) {
						for (int j=0;j<bank[i].length;j++) {
							// With four components, the packed pixel 0x80FF4020 is written as FF,
							// 40, 20, 80: bits 16 to 23 first and the top byte last.
							if (ncomponents > 2)
								osw.write((bank[i][j] >> 16) & 0xFF);
							if (ncomponents > 1)
								osw.write((bank[i][j] >> 8) & 0xFF);
							osw.write(bank[i][j] & 0xFF);
							if (ncomponents > 3)
								osw.write((bank[i][j] >> 24) & 0xFF);
						}
					}
				} else {
					throw new IllegalArgumentException("DataBuffer type "+buf.getDataType()+" not supported");
				}
			}
			// Closing flushes the encoder's final bytes into encodedData before its size is used
			// for StripByteCounts.
			osw.close();
			setTagInt(Tag.Compression, compression);
			// ColorMap is kept only for palette images, so it is dropped once thresholding has
			// changed the photometric value.
			if (getPhotoMetric()!=3)
				removeTag(Tag.ColorMap);
			// One strip spans the whole image height.
			setTagIntArray(Tag.RowsPerStrip, new int[] { height });
		}
		// Marks the directory as a page of a multi-page file.
		if (multiPage) 
			setTagInt(Tag.NewSubFileType, 2);
		setTagInt(Tag.FillOrder, 1);
		// The byte count comes from encodedData, which is complete at this point.
		setTagIntArray(Tag.StripByteCounts, new int[] { encodedData.size() });
		int[] stripoffsets = new int[] { 0 };
		setTagIntArray(Tag.StripOffsets, stripoffsets);

		// Measure the IFD to find where the strip data starts; the tag holds
		// this array, so the updated offset is what gets written below
		SeekableByteArrayOutputStream temp = new SeekableByteArrayOutputStream(1024);
		// The trial write passes trailer length 0; the next-IFD field is four bytes either way, so
		// the measured size matches the real write.
		writeIfd(new TiffDataOutputStream(temp), 0, tags);
		stripoffsets[0] = out.getOffset() + temp.size();
		SeekableByteArrayOutputStream jpegtemp = null;
		// When another image follows, its IFD is placed after this strip; a zero offset ends the
		// chain.
		writeIfd(out, hasNextImage ? encodedData.size() : 0, tags);

		encodedData.writeTo(out);
		// Padding to a four-byte boundary matches the rounding writeIfd uses when it predicts
		// where the next IFD starts.
		while ((out.getOffset()&3)!=0)
			out.write(0);
		out.flush();
	}

	private static void writeIfd(TiffDataOutputStream out, int trailerlen, Map tags) throws IOException {
		// Offsets are absolute positions in out, so start must be where this IFD begins in the
		// file.
		final int start = out.getOffset();
		out.putShort(tags.size());
		
		final int entryStart = out.getOffset();
		// Extended values start after the 2-byte count, the 12-byte entries and the 4-byte next
		// offset, rounded up to four: at start 8 with five tags, 10 + 60 + 4 = 74 rounds to 76.
		final int extendedTagsStart = (entryStart + (tags.size() * 12) + 4 + 3) & ~3;
		final SeekableByteArrayOutputStream extendedtags = new SeekableByteArrayOutputStream();
		final SeekableByteArrayOutputStream temp = new SeekableByteArrayOutputStream();
		for (Iterator i=tags.entrySet().iterator();i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Tag t = (Tag) e.getKey();
			int datatype = t.getType();
			// temp holds one tag's encoded value at a time, so the code can tell whether the value
			// fits inline.
			temp.reset();
			TiffDataOutputStream dtemp = new TiffDataOutputStream(temp);
			int size;
			// The count for ASCII values includes the terminating NUL, so "abc" has count 4.
			if (datatype==2) {
				String s = (String) e.getValue();
				size = s.length()+1;
				dtemp.putAscii(s);
			} else if (datatype==5) {
				Rational[] r = (Rational[]) e.getValue();
				size = r.length;
				for (int j=0;j<size;j++) {
					dtemp.putRational(r[j].numerator, r[j].denominator);
				}
			} else {
				Object n = e.getValue();
				// Any primitive array is accepted; Array.getInt widens byte and short elements.
				size = Array.getLength(n);
				for (int j=0;j<size;j++) {
					int k = Array.getInt(n, j);
					// Byte elements are masked so values 128 to 255 are not sign-extended.
					if (n.getClass().getComponentType()==Byte.TYPE)
						k &= 0xFF;
					// Types 1 and 7 are written as single bytes, 3 as two bytes and 4 as four
					// bytes; other types add no value bytes.
					if (datatype == 1)
						dtemp.write(k);
					else if (datatype == 3)
						dtemp.putShort(k);
					else if (datatype == 4)
						dtemp.putLong(k);
					else if (datatype == 7)
						dtemp.write(k);
				}
			}
			// Each entry is 12 bytes: id, type, count, then the value or an offset.
			out.putShort(t.getId());
			out.putShort(datatype);
			out.putLong(size);
			if (temp.size() < 5) { // values of up to four bytes are stored inline, padded to four
				while (temp.size()!=4)
					temp.write(0);
				temp.writeTo(out);
			} else {
				// The offset points at the value's place in extendedtags once that block is laid
				// out from extendedTagsStart.
				out.putLong(extendedTagsStart + extendedtags.size());
				temp.writeTo(extendedtags);
				// Each out-of-line value is padded to four bytes so the next one starts aligned.
				while ((extendedtags.tell()&3)!=0)
					extendedtags.write(0);
			}
		}
		// When a trailer follows, the next IFD sits at the end of this IFD plus the trailer, both
		// rounded up to four: an IFD ending at 100 with a 1001-byte trailer gives 1104.
		out.putLong(trailerlen==0 ? 0 : ((out.getOffset() + 4 + extendedtags.size() + 3) & ~3) + trailerlen + 3 & ~3);
		// The padding is taken relative to start; it agrees with extendedTagsStart only when start
		// is a multiple of four.
		while (((out.getOffset()-start)&3)!= 0)
			out.write(0);
		// Extended values follow the padded entry table, at the offsets written into the entries.
		extendedtags.writeTo(out);
	}
	
	/**
	 * Parses the IFD at offset in tiff.reader into tags and records the next IFD offset; an entry
	 * that cannot be read is logged and skipped.
	 */
	TiffImage(Tiff tiff, int offset) throws IOException {
		this.tiff = tiff;
		this.image = null;
		this.encodedData = null;
		tiff.reader.seek(offset);
		int ntags = tiff.reader.readUShort();
		tags = new TreeMap();
		boolean debug = false;
		for (int i=0;i<ntags;i++) {
			int tagid = tiff.reader.readUShort();
			int type = tiff.reader.readUShort();
			int count = tiff.reader.readInt();
			Tag tag = Tag.getTag(tagid, type);
			// XMP and Photoshop data are read as raw bytes whatever type the file declares.
			if (tag==Tag.XMPMetaData || tag==Tag.Photoshop)
				type = 7;	
			if (debug)
				System.err.print(i+"/"+ntags+": off="+(int) tiff.reader.position()+" TAG="+tag+": type="+type+" len="+count);
			// Position of the entry's 4-byte value field; each branch seeks to oset + 4
			// afterwards, so the next entry is read from the right place even after following an
			// offset.
			int oset = (int) tiff.reader.position();
			try {
				if (type==2) {
					// Strings of up to four bytes, terminator included, are stored inline in the
					// value field.
					if (count > 4) {
						int off = tiff.reader.readInt();
						tiff.reader.seek(off);
					}
					if (count < 1) {
						throw new IOException("Invalid count "+count);
					}
					// The capacity is capped at 8192 so a huge declared count does not allocate
					// that much up front.
					StringBuffer chars = new StringBuffer(Math.min(count-1, 8192));
					for (int j=0;j<count-1;j++) {
						// Each byte becomes one char, and the terminating byte is not read.
						chars.append((char) tiff.reader.readByte());
					}
					putTag(tag, chars.toString());
					if (debug)
						System.err.println(" val="+chars.toString());
					tiff.reader.seek(oset+4);
				} else if (type==7) {
					// Raw bytes are copied in chunks of at most 8192, so memory grows only with
					// bytes actually read.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(count, 8192));
					if (count > 4) {
						int off = tiff.reader.readInt();
						tiff.reader.seek(off);
					}
					byte[] chunk = new byte[Math.min(count, 8192)];
					for (int j=0;j<count;j+=chunk.length) {
						int n = Math.min(chunk.length, count-j);
						tiff.reader.readFully(chunk, 0, n);
						bytes.write(chunk, 0, n);
					}
					putTag(tag, bytes.toByteArray());
					if (debug)
						System.err.println("Read "+count+" bytes");
					tiff.reader.seek(oset+4);
				} else {
					// Values are at an offset when they exceed four bytes: more than four bytes,
					// more than two shorts, more than one 4-byte value, or any 8-byte rational or
					// double.
					if ((count > 4 && (type==1 || type==6 || type==5)) ||
						(count > 2 && (type==8 || type==3)) ||
						(count > 1 && (type!=1 && type!=6 && type!=5 && type!=8 && type!=3)) ||
						type==12 || type==10 || type==5) {
						int off = tiff.reader.readInt();
						tiff.reader.seek(off);
					}
					
					if (type==5 || type==11 || type==10 || type==12) {
						// Arrays start at no more than 1024 values and double as values are read,
						// so a corrupt count fails on reading rather than on allocation.
						double[] vals = new double[Math.min(count, 1024)];
						for (int i2=0;i2<count;i2++) {
							if (i2==vals.length) {
								double[] grown = new double[(int) Math.min((long) count, vals.length * 2L)];
								System.arraycopy(vals, 0, grown, 0, i2);
								vals = grown;
							}
							if (type==5)
								vals[i2] = tiff.reader.readRational();
							else if (type==10)
								vals[i2] = tiff.reader.readSignedRational();
							else if (type==11)
								vals[i2] = tiff.reader.readFloat();
							else if (type==12)
								vals[i2] = tiff.reader.readDouble();
						}
						putTag(tag, vals);
						if (debug)
							System.err.println(" val="+vals[0]);
					} else {
						int[] vals = new int[Math.min(count, 1024)];
						for (int i2=0;i2<count;i2++) {
							if (i2==vals.length) {
								int[] grown = new int[(int) Math.min((long) count, vals.length * 2L)];
								System.arraycopy(vals, 0, grown, 0, i2);
								vals = grown;
							}
							// Any type not listed leaves its slot at zero.
							if (type==1)
								vals[i2] = tiff.reader.readByte();
							else if (type==3)
								vals[i2] = tiff.reader.readUShort();
							else if (type==4)
								vals[i2] = tiff.reader.readInt();
							else if (type==6)
								vals[i2] = tiff.reader.readSignedByte();
							else if (type==8)
								vals[i2] = tiff.reader.readShort();
							else if (type==9)
								vals[i2] = tiff.reader.readInt();
						}
						putTag(tag, vals);
						if (debug)
							System.err.println(" val="+vals[0]);
					}
					tiff.reader.seek(oset+4);
				}
			} catch (Exception e) {
				// A failing entry is reported, then the reader moves to the next entry and the tag
				// is left out of the map.
				e.printStackTrace();
				System.err.println("WARNING: Skipping corrupt tag "+tag);
				tiff.reader.seek(oset+4);
				continue;
			}
		}
		// After the last entry the reader sits on the 4-byte next-IFD offset.
		this.nextIfdOffset = tiff.reader.readInt();
	}
	
	int getNextIfdOffset() {
		return nextIfdOffset;
	}
	
	/**
	 * Return a list of all the {@link Tag}s stored in the TiffImage
	 */	
	
	public Iterator getTags() {
		return tags.keySet().iterator();
	}
	
	/**
	 * Return a human-readable string representation of the tags
	 * in this TiffImage.
	 */
	
	public String toString() {
		// Produces {tag=value, ...} with entries separated by tabs.
		String s = "";
		for (Iterator i=tags.entrySet().iterator();i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Tag t = (Tag) e.getKey();
			int type = t.getType();
			Object val = e.getValue();
			// Long arrays are shortened: five values show the first four and "...", eight show the
			// first four, "..." and the last two.
			if (val.getClass().isArray()) {
				int len = Array.getLength(val);
				if (len==0) {
					val = "[]";
				} else if (len==1) {
					val = Array.get(val, 0);
				} else {
					String s2 = "";
					for (int j=0;j<Math.min(len, 4);j++)
						s2 += Array.get(val, j)+",";
					if (len > 4) {
						s2 += "...";
						if (len > 6) {
							s2 += Array.get(val, len-2)+",";
							s2 += Array.get(val, len-1);
						}
					} else {
						s2 = s2.substring(0, s2.length()-1);
					}
					val = "["+s2+"]";
				}
			} else if (val instanceof String) {
				val = "\""+val+"\"";
			}
			// Compression and photometric values are shown by name instead of number.
			if (t==Tag.Compression)
				val = Tag.getCompressionName(getTagInt(t));
			if (t==Tag.PhotometricInterpretation)
				val = Tag.getPhotometricName(getTagInt(t));
			s += t+"="+val+"\t";
		}
		// Drops the trailing tab before adding the braces.
		s = "{"+s.substring(0,s.length()-1)+"}";
		return s;
	}
	
	/**
	 * Remove a tag
	 */
	
	public void removeTag(Tag tag) {
		tags.remove(tag);
	}

	/**
	 * Check if a tag exists
	 */
	
	public boolean containsTag(Tag tag) {
		return tags.containsKey(tag);
	}
	

	/**
	 * Return the value of a {@link Tag} as an integer. If there are
	 * more than one values with this tag, return the first.
	 */
	
	public int getTagInt(Tag tag) {
		// The tag must hold an int[]; an absent or empty tag gives 0.
		int[] val = (int[]) tags.get(tag);
		return (val==null || val.length==0) ? 0 : val[0];
	}
		
	/**
	 * Return the value of a {@link Tag} as a double. If there are
	 * more than one values with this tag, return the first.
	 */
	
	public double getTagDouble(Tag tag) {
		// The tag must hold a double[], which is how the reader stores rational and floating
		// values.
		double[] val = (double[]) tags.get(tag);
		return (val==null || val.length==0) ? 0 : val[0];
	}
		
	/**
	 * Return the value of a {@link Tag} as a String.
	 */
	
	public String getTagString(Tag tag) {
		return (String) tags.get(tag);
	}
	
	/**
	 * Return the value of a {@link Tag} as a byte array.
	 */
	
	public byte[] getTagByteArray(Tag tag) {
		// Integer arrays are narrowed to their low eight bits; a stored byte[] is returned as it
		// is.
		Object o = tags.get(tag);
		if (o!=null && o.getClass().getComponentType()==Integer.TYPE) {
			int[] ints = (int[]) o;
			byte[] bytes = new byte[ints.length];
			for (int i=0;i<ints.length;i++) {
				bytes[i] = (byte) ints[i];
			}
			return bytes;
		} else {
			return (byte[]) o;
		}
	}
	
	/**
	 * Return the value of a byte {@link Tag} as a stream, or null if the tag is not set.
	 */

	public org.galteza.util.BackedInputStream getTagBackedInputStream(Tag tag) {
		// Null when the tag is absent, otherwise a stream over the tag's bytes.
		byte[] b = getTagByteArray(tag);
		return b==null ? null : org.galteza.util.BackedInputStream.getInstance(b);
	}

	/**
	 * Return the value of a {@link Tag} as an integer array.
	 */
	
	public int[] getTagIntArray(Tag tag) {
		return (int[]) tags.get(tag);
	}

	/**
	 * Return the value of a {@link Tag} as a double array.
	 */
	
	public double[] getTagDoubleArray(Tag tag) {
		return (double[]) tags.get(tag);
	}

	/**
	 * Set the value of a {@link Tag} to an integer. The BlackThreshold tag
	 * sets the threshold used when converting to black and white.
	 */
	
	public void setTagInt(Tag tag, int v) {
		// BlackThreshold is caught here and stored in blackThreshold, never in the tag map.
		if (tag==Tag.BlackThreshold) {
			blackThreshold = v;
		} else {
			setTagIntArray(tag, new int[] { v });
		}
	}

	/**
	 * Set the value of a {@link Tag} to an integer array. Must not be a string or rational tag.
	 */
	
	public void setTagIntArray(Tag tag, int[] v) {
		// String and rational tags are refused with ClassCastException.
		if (tag.getType()!=2 && tag.getType()!=5) {
			putTag(tag, v);
		} else {
			throw new ClassCastException();
		}
	}

	/**
	 * Set the value of a {@link Tag} to an byte array. Must be a byte tag.
	 */
	
	public void setTagByteArray(Tag tag, byte[] v) {
		if (tag.getType()==1) { 
			putTag(tag, v);
		} else {
			throw new ClassCastException();
		}
	}
	
	/**
	 * Set the value of a {@link Tag} to the integeral rational <tt>numerator/denominator</tt>. Must be a rational tag.
	 */
	public void setTagRational(Tag tag, int numerator, int denominator) {
		if (tag.getType()==5) { 
			putTag(tag, new Rational[] { new Rational(numerator, denominator) });
		} else {
			throw new ClassCastException();
		}
	}

	/**
	 * Set the value of a {@link Tag} to an String. Must be a string tag.
	 */
	
	public void setTagString(Tag tag, String v) {
		if (tag.getType()==2) { 
			putTag(tag, v);
		} else {
			throw new ClassCastException();
		}
	}
	
	/**
	 * The value is stored by reference, which writeFile relies on when it fills in StripOffsets
	 * after setting the tag.
	 */
	private void putTag(Tag tag, Object value) {
		tags.put(tag, value);
	}
	
	/**
	 * Set the X and Y resolution of this TIFF file.
	 */
	
	public void setResolution(int x, int y) {
		// Resolutions are stored as whole-number rationals over 1.
		setTagRational(Tag.XResolution, x, 1);
		setTagRational(Tag.YResolution, y, 1);
	}
	
	/**
	 * Get the compression type of the image.
	 */
	
	public int getCompressionType() {
		return getTagInt(Tag.Compression);
	}
		
	/**
	 * Get the X resolution of this TIFF file, converted to pixels per inch
	 * if stored per centimeter. 
	 */
	
	public double getXResolution() {
		// ResolutionUnit 3 marks centimetres: 118.11 per centimetre times 2.54 gives about 300 per
		// inch.
		return getTagDouble(Tag.XResolution) * (getTagInt(Tag.ResolutionUnit) == 3 ? 2.54 : 1);
	}

	/**
	 * Get the Y resolution of this TIFF file, converted to pixels per inch
	 * if stored per centimeter. 
	 */
	
	public double getYResolution() {
		return getTagDouble(Tag.YResolution) * (getTagInt(Tag.ResolutionUnit) == 3 ? 2.54 : 1);
	}

	/**
	 * Get the width of this TIFF file.
	 */
	
	public int getWidth() {
		return getTagInt(Tag.ImageWidth);
	}

	/**
	 * Get the height of this TIFF file.
	 */
	
	public int getHeight() {
		return getTagInt(Tag.ImageLength);
	}

	/**
	 * Get the number of samples per pixel of this TIFF file, or 1 if not set.
	 */
	
	public int getNumComponents() {
		int n = getTagInt(Tag.SamplesPerPixel);
		return n==0 ? 1 : n;
	}

	/**
	 * Get the number bits per component in the image, or 1 if not set.
	 */
	
	public int getBitsPerComponent() {
		// Only the first sample's bit count is returned.
		int n = getTagInt(Tag.BitsPerSample);
		return n==0 ? 1 : n;
	}

	/**
	 * Get the photometric encoding of this image
	 */
	
	public int getPhotoMetric() {
		return getTagInt(Tag.PhotometricInterpretation);
	}

	/**
	 * Returns true if this image contains alpha.
	 */
	
	public boolean isTranslucent() {
		// Alpha is assumed when ExtraSamples is present or when an RGB image has four samples.
		return containsTag(Tag.ExtraSamples) ||
			(getNumComponents()==4 && getPhotoMetric()==2);
	}
	
	/*
	 * Returns the colormap for the image as interleaved 8-bit RGB values, or null.
	 */
	
	public byte[] getColorMap() {
		// ColorMap holds 16-bit values as a red plane, a green plane and a blue plane; the result
		// interleaves the high bytes as R, G, B per entry.
		int[] ints = getTagIntArray(Tag.ColorMap);
		if (ints!=null && ints.length!=0) {
			byte[] cmap = new byte[ints.length];
			int len = cmap.length/3;
			for (int i=0;i<cmap.length;i++) {
				// For two entries (six values, len 2), indices 0 to 5 land at 0, 3, 1, 4, 2, 5,
				// giving R0 G0 B0 R1 G1 B1.
				cmap[i*3 % cmap.length + i/len] = (byte) (ints[i]>>8);
			}
			return cmap;
		}
		return null;
	}
	
	/**
	 * Null when the image has no XMP tag.
	 */
	public byte[] getXMPMetaData() {
		if (containsTag(Tag.XMPMetaData)) {
			return getTagByteArray(Tag.XMPMetaData);
		} else {
			return null;
		}		
	}
	
	/**
	 * Returns the {@link ICC_ColorSpace} for the image, or null.
	 */
	
	public ICC_ColorSpace getColorSpace() {
		if (containsTag(Tag.ICCProfile)) {
			byte[] b = getTagByteArray(Tag.ICCProfile);
			try {
				// A profile that cannot be parsed is logged and the method returns null.
				ICC_Profile profile = ICC_Profile.getInstance(b);
				return new ICC_ColorSpace(profile);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return null;
	}
		
	/**
	 * Returns true if this image is a JPEG encoded image with a JPEGInterchangeFormat and
	 * only one strip.
	 */
		
	public boolean isJFIF() {
		// Needs JPEGInterchangeFormat set, compression 6 or 7, and exactly one strip offset.
		return getTagInt(Tag.JPEGInterchangeFormat) != 0 &&
			(getTagInt(Tag.Compression) == 6 || getTagInt(Tag.Compression) == 7) &&
			getTagIntArray(Tag.StripOffsets).length==1;
	}
			
	/**
	 * Write the raw uncompressed samples to the OutputStream.
	 * @param includeColor if true, include the colour samples, with YCbCr converted to RGB
	 * @param includeAlpha if true, and translucent, include the alpha samples
	 */
	
	public void writeSamplesTo(OutputStream out, boolean includeColor, boolean includeAlpha) throws IOException {
		// With both flags false nothing is written.
		if (includeColor || includeAlpha) {
			InputStream in;
			// Colour output goes through the YCbCr stream, which converts only when the
			// photometric value is 6.
			if (includeColor) {
				in = getYCbCrToRGBImageInputStream(includeAlpha);
			} else {
				in = getImageInputStream(includeColor, includeAlpha);
			}
			int t = 0, r;
			byte[] b = new byte[8192];
			try {
				while ((r=in.read(b))>=0) {
					out.write(b, 0, r);
					t += r;
				}
			} finally {
				in.close();
			}
		}		
	}
	
	public void writeUncompressedSamplesTo(OutputStream out) throws IOException {
		byte[] b = new byte[8192];
		int r;
		// Copies the stored bytes of the strip or JPEG stream without decoding them.
		for (InputStream in = getUncompressedImageInputStream(); (r=in.read(b))>=0; out.write(b, 0, r));
	}
	
	/**
	 * Return an InputStream to the decoded image data.
	 * @param includeAlpha if true, and translucent, include the alpha samples
	 */
	
	public InputStream getImageInputStream(boolean includeColor, boolean includeAlpha) throws IOException {
		return getDecoder().openStream(includeColor, includeAlpha);
	}

	/**
	 * Return an InputStream containing the image data as stored in the file.
	 * This can only be called for JFIF images or images stored in a single strip.
	 */
	
	public InputStream getUncompressedImageInputStream() throws IOException {
		// For JFIF data, the stream begins at the interchange offset instead of the strip offset.
		if (isJFIF()) {
			int off = getTagInt(Tag.JPEGInterchangeFormat);
			int len = getTagInt(Tag.JPEGInterchangeFormatLength);
			// Without a length tag, the length runs to the end of the strip: strip offset 1000
			// with 5000 bytes and a JPEG offset of 1200 gives 4800.
			if (len == 0) {
				int so = getTagInt(Tag.StripOffsets);
				len = getTagInt(Tag.StripByteCounts) - (off - so);
			}
			return tiff.reader.getStream().createSubStream(off, len);
		} else {
			int[] soffs = getTagIntArray(Tag.StripOffsets);
			int[] slens = getTagIntArray(Tag.StripByteCounts);
			// Only images stored as one strip can be exposed as a single byte range.
			if (soffs==null || soffs.length!=1) {
				throw new IOException("Not a single stream - cannot call this method");
			}
			return tiff.reader.getStream().createSubStream(soffs[0], slens[0]);
		}
	}
	
	/**
	 * Set up a decoder for this Tiff if there isn't one already. 
	 */
	
	private TiffDecompressor getDecoder() throws IOException {
		// The decoder is built once and reused on every call.
		if (decoder==null) {
			int[] bitsPerSample = getTagIntArray(Tag.BitsPerSample);
			int n = bitsPerSample==null ? 1 : bitsPerSample[0];
			// All samples must share one bit count, and that count must be 1, 2, 4 or 8.
			for (int i=1;bitsPerSample!=null && i<bitsPerSample.length;i++) {
				if (bitsPerSample[i] != n) throw new IOException("Can't use variable number of bits/component");
			}
			if (n != 1 && n != 2 && n != 4 && n != 8) {
				throw new IOException("Can't handle "+n+"-bit images - must be 1, 2, 4 or 8");
			}
			int comp = getTagInt(Tag.Compression);
			switch (comp) {
				case 1:
					decoder = new UncompressedDecoder(this);
					break;
				case 2:
					decoder = new CCITTDecoder(this, true, false, false);
					break;
				case 3:
					// T4Options bit value 2 is refused; bit value 1 is passed to the decoder as a
					// flag.
					if ((getTagInt(Tag.T4Options) & 2) != 0)
						throw new IOException("Group 3/Uncompressed images not supported");
					decoder = new CCITTDecoder(this, false, (getTagInt(Tag.T4Options) & 1) != 0, false);
					break;
				case 4:
					if ((getTagInt(Tag.T6Options) & 2) != 0)
						throw new IOException("Group 4/Uncompressed images not supported");
					// T6Options bit value 2 is refused the same way.
					decoder = new CCITTDecoder(this, false, true, true);
					break;
				case 5:
					decoder = new LzwDecompressor(this);
					break;
				case 6:
					// Compression 6 is decoded only when the JPEG interchange tags are present.
					if (isJFIF()) {
						decoder = new JpegDecompressor(this);
					} else {
						throw new IOException("Old-style JPEG without JPEGInterchangeFormat tag not supported");
					}
					break;
			     case 7:
			     	decoder = new JpegDecompressor(this);
			     	break;
			     // Compression values 8 and 32946 share one decoder.
			     case 8:
			     case 32946:
			     	decoder = new DeflateDecoder(this);
			     	break;
			     case 32773:
			     	decoder = new RleDecoder(this);
			     	break;
				default:
					throw new IOException("Unsupported compression algorithm \""+Tag.getCompressionName(comp)+"\"");
			}
		}
		return decoder;
	}

	/**
	 * Return an AWT {@link BufferedImage} corresponding to the data in this TIFF. 
	 */
	
	public BufferedImage getImage(boolean isTranslucent) throws IOException {
		// Other bit depths only print a warning; decoding still goes ahead.
		if (getBitsPerComponent()!=1 && getBitsPerComponent()!=8) {
			System.out.println("Only 1 and 8 bit images supported by this method");
		}
		// Alpha is kept only when the caller asks for it and the image has it.
		boolean translucent = isTranslucent & isTranslucent();
		// An RGBA image read without alpha gives ncomp 3 and bands 3; read with alpha it gives
		// ncomp 4 and bands 3.
		int ncomp = getNumComponents() - (!translucent && isTranslucent() ? 1 : 0);
		int bands = ncomp - (translucent ? 1 : 0);
		int bits = getBitsPerComponent(); 
		int width = getWidth();
		int height = getHeight();
		int photo = getPhotoMetric();
		// Rows are rounded up to whole bytes: width 10 at one bit gives 2 bytes.
		int rowbytes = (int) Math.ceil(width * ncomp * bits / 8.0);
		ColorSpace cs = getColorSpace();
		byte[] cmap = getColorMap();
		ByteArrayOutputStream out = new ByteArrayOutputStream(rowbytes * height);
		// Decoded samples are read into memory with YCbCr converted to RGB; rowbytes times height
		// only sizes the buffer.
		writeSamplesTo(out, true, translucent);
		byte[] raw = out.toByteArray();
		
		if (photo == 0) {
			// WhiteIsZero: invert the samples and treat them as BlackIsZero
			for (int i=0;i<raw.length;i++) {
				// XOR with all ones inverts each byte, so 0x00 becomes 0xFF.
				raw[i] = (byte) (0xFFFFFFFF ^ raw[i]);
			}
			photo = 1;
		}
		
		if (translucent && cmap!=null) {
			// Replace palette entries with RGB so the alpha samples can be kept
			byte[] newraw = new byte[ (width * height * 4) ];
			for (int y=0; y<height; y++) {
				for (int x=0; x<width; x++) {
					// Each pixel arrives as index then alpha; index 5 with alpha 0x80 becomes the
					// RGB at cmap[15..17] followed by 0x80.
					int i=(raw[(y * width + x)*2] & 0xFF);
					newraw[(y * width + x)*4]   = cmap[i*3+0];
					newraw[(y * width + x)*4+1] = cmap[i*3+1];
					newraw[(y * width + x)*4+2] = cmap[i*3+2];
					newraw[(y * width + x)*4+3] = raw[(y*width + x)*2 + 1];
				}
			}
			// The image is now RGBA, so no palette model is built below.
			cmap = null;
			raw = newraw;
			photo = 2;
			ncomp = 4;
			rowbytes = ncomp*width;
			bands = 3;
		}
		// The embedded ICC profile takes priority; otherwise the colour space is chosen by band
		// count.
		if (cs==null) {
			if (bands==1) {
				cs = ColorSpace.getInstance(ColorSpace.CS_GRAY);
			} else if (bands==3) {
				if (photo==6) {
					// Color.red uses the default sRGB colour space.
					cs = Color.red.getColorSpace();
				} else {
					cs = Color.red.getColorSpace();
				}
			} else if (bands==4) {
				// Four colour bands are taken as CMYK; any other count throws below.
				cs = org.galteza.pdf2.CMYKColorSpace.getInstance();
			}
		}
		if (cs==null) {
			throw new IOException("Can't find "+bands+" component colorspace");
		}
		int[] cbits = new int[ncomp];
		for (int i=0;i<cbits.length;i++) cbits[i]=bits;
		ColorModel cmodel;
		if (bits==1) {
			// One-bit images use a two-entry palette where index 0 is black, matching the
			// WhiteIsZero inversion done above.
			byte[] whiteblack = new byte[] { 0, (byte) 255 };
			cmodel = new IndexColorModel(1, 2, whiteblack, whiteblack, whiteblack);
		} else {
			if (cmap!=null) {
				// An 8-bit palette with cmap.length / 3 entries and no alpha.
				cmodel = new IndexColorModel(8, cmap.length / 3, cmap, 0, false);
			} else {
				cmodel = new ComponentColorModel(cs, cbits, translucent, false, translucent ? Transparency.TRANSLUCENT : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
			}
		}
	
		// Describe the layout of the sample data
		SampleModel smodel;
		// Palette and one-bit images pack pixels into bytes with rows of rowbytes bytes.
		if (cmodel instanceof IndexColorModel) {
			smodel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, width, height, bits, rowbytes, 0);
		} else {
			// cbits is reused as band offsets 0 to ncomp-1, since the samples are interleaved in
			// band order.
			for (int i=0;i<cbits.length;i++) cbits[i]=i;
			smodel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, width, height, ncomp, rowbytes, cbits);
		}
		// The raster is built over raw directly.
		WritableRaster raster = Raster.createWritableRaster(smodel, new DataBufferByte(raw, raw.length), null);
		return new BufferedImage(cmodel, raster, false, new Hashtable());
	}
	
	/**
	 * Return an InputStream to the image data, with YCbCr image data converted to RGB.
	 */
	
	public InputStream getYCbCrToRGBImageInputStream(boolean translucent) throws IOException {
		if (getPhotoMetric() == 6) {
			// Without a YCbCrCoefficients tag, the luma weights 0.299, 0.587 and 0.114 are used.
			double[] coeffs = containsTag(Tag.YCbCrCoefficients) ? getTagDoubleArray(Tag.YCbCrCoefficients) : new double[] { 0.299, 0.587, 0.114 };
			return new YCbCrInputStream(getImageInputStream(true, translucent), translucent, coeffs);
		} else {
			return getImageInputStream(true, translucent);
		}
	}

	/**
	 * Return a string representation of the clip path contained in this
	 * TiffImage, or null if there is none.
	 */
	
	public String getClipPath() {
		try {
			// A ClipPath tag is used first; the Photoshop resource data is tried only when it is
			// absent.
			byte[] path = getTagByteArray(Tag.ClipPath);
			if (path!=null) {
				return parseClipPath(path);
			}
			byte[] ph = getTagByteArray(Tag.Photoshop);
			if (ph==null) {
				return null;
			} else {
				return parsePhotoshopClipPath(ph);
			}
		} catch (Exception e) {
			// Any parse failure is logged and treated as having no clip path.
			System.out.println("WARNING: Unable to extract clip path from TIFF - stack trace follows");
			e.printStackTrace();
			return null;
		}
	}		

	/**
	 * Converts ClipPath records to path operators, with each coordinate scaled by the clip path
	 * unit tags.
	 */
	private String parseClipPath(byte[] path) {
		double resx = getTagDouble(Tag.XClipPathUnits);
		double resy = getTagDouble(Tag.YClipPathUnits);
		StringBuffer pathOps = new StringBuffer();
		int i=0;
		while (i<path.length) {
			// Each record starts with a link byte, a length byte, one ignored byte and a knot
			// byte; links other than those handled add no operators.
			int link = path[i++] & 0xFF;
			int len = path[i++] & 0xFF;
			i++;
			int knots = path[i++] & 0xFF;
			switch (link) {
				case 0x02: {
					pathOps.append(" h ");
					break;
				}
				case 0x03: {
					// The length byte sets coordinate size: 6 reads one signed byte, 7 two bytes
					// high first, anything else four bytes; bytes FF 10 at length 7 give -240.
					int x = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					int y = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					pathOps.append(new Float(x * resx)+" "+new Float(y * resy) + " m ");
					break;
				}
				case 0x04: {
					int x = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					int y = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					pathOps.append(new Float(x * resx)+" "+new Float(y * resy) + " l ");
					break;
				}
				case 0x08: {
					int x = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					int y = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					int x2 = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					int y2 = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					int x3 = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					int y3 = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
					pathOps.append(new Float(x * resx)+" "+new Float(y * resy) + " "+new Float(x2 * resx)+" "+new Float(y2 * resy)+" "+new Float(x3 * resx)+" "+new Float(y3 * resy) + " c ");
					break;
				}
				case 0x09: {
					// knots counts bytes, not points: at length 6, knots 8 covers four points.
					int end = i + knots;
					while (i < end) {
						int x = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
						int y = (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
						pathOps.append(new Float(x * resx)+" "+new Float(y * resy) + " l ");
					}
					break;
				}
				case 0x0A: {
					// relative coordinates, accumulated from the origin
					int end = i + knots;
					int x=0,y=0;
					while (i < end) {
						// Each pair is added to the running position, and the running total is
						// what gets emitted.
						x += (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
						y += (len == 0x06 ? path[i++] : len == 0x07 ? ((path[i++]<<8) + (path[i++] & 0xFF)) : ((path[i++]<<24) + ((path[i++] & 0xFF)<<16) + ((path[i++] & 0xFF)<<8) + (path[i++]&0xFF)));
						pathOps.append(new Float(x * resx)+" "+new Float(y * resy) + " l ");
					}
					break;
				}
			}
		}
		return pathOps.toString();
	}	

	/**
	 * Walks Photoshop resource blocks and returns the clip path's string, or null when no path
	 * block was found.
	 */
	private String parsePhotoshopClipPath(byte[] ph) {
		try {
			Map namedPaths = new HashMap();
			String clipPathName = null;
			int i=0;
			while (i<ph.length) {
				// Every block must start with the 8BIM signature.
				if (ph[i] != 0x38 || ph[i+1] != 0x42 || ph[i+2] != 0x49 || ph[i+3] != 0x4D)
					throw new IllegalArgumentException("Not 8BIM at "+i);
				int tag = ((ph[i+4] & 0xFF) << 8) + (ph[i+5] & 0xFF);
				String name = new String(ph, i+7, ph[i+6] & 0xFF, "ISO-8859-1");
				// The name is a length-prefixed string padded to even length: starting at 0, an
				// empty name moves i to 8 and a 3-character name to 10.
				i = ((i+7+name.length())+1)&~1;
				// Data length is a signed 4-byte big-endian value.
				int dl = (ph[i] << 24) + ((ph[i+1] & 0xFF) << 16) + ((ph[i+2]&0xFF) << 8) + ((ph[i+3]&0xFF) << 0);
				i += 4;
				// IDs 2000 to 2998 hold paths; ID 2999 only names the clipping path through its
				// length-prefixed string.
				if (tag < 2000 || tag >= 2999) {
					if (tag == 2999)
						clipPathName = new String(ph, i+1, ph[i] & 0xFF, "ISO-8859-1");
				} else {
					boolean newPath = true;
					boolean isFilled = false;
					String previousControlPoint = "";
					byte[] b = new byte[26];
					float[] f = new float[6];
					StringBuffer path = new StringBuffer();
					DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
					df.applyPattern("#0.0000");
					// Path data is a series of 26-byte records: a 2-byte selector and six 4-byte
					// coordinates.
					for (int j=0;j<dl;j+=26) {
						System.arraycopy(ph,i+j,b,0,26);
						int linkrecordtype = ((b[0] & 0xFF) << 8) + (b[1] & 0xFF);
						for (int k=0;k<6;k++) {
							// Each coordinate has a signed integer byte and a 24-bit fraction:
							// bytes 00 80 00 00 give 0.5.
							f[k] = b[k*4+2] + (((b[k*4+3] & 0xFF)<<16) + ((b[k*4+4] & 0xFF)<<8) + (b[k*4+5] & 0xFF)) / (float) (0x1000000);
							// Even-indexed values are flipped as 1 - v and emitted second in each
							// pair, with the odd-indexed value first.
							if (k%2 == 0) f[k] = 1 - f[k];
						}
						// Selectors 1, 2, 4 and 5 are knots; any other record makes the next knot
						// start a new subpath.
						switch (linkrecordtype) {
							case 0x02:
							case 0x01:
							case 0x04:
							case 0x05: {
								// A new subpath begins with a move to its anchor; if the previous
								// subpath was closed, it is closed first.
								if (newPath) {
									if (isFilled) path.append("h ");
									String cbez2 = df.format(f[3]) + " " + df.format(f[2]) + " m ";
									path.append(cbez2);
									isFilled = linkrecordtype == 0x01 || linkrecordtype == 0x02;
								} else {
									// A curve runs from the previous knot's leaving control point
									// through this knot's entering control point to its anchor.
									path.append(previousControlPoint+df.format(f[1])+" "+df.format(f[0])+" "+df.format(f[3])+" "+df.format(f[2])+" c ");
								}
								newPath = false;
								// The leaving control point is kept for the curve to the next
								// knot.
								previousControlPoint = df.format(f[5]) + " " + df.format(f[4]) + " ";
								break;	
							}
							default:
								newPath = true;
						}
					}
					// The last subpath is always closed.
					path.append("h");
					namedPaths.put(name, path.toString());
					// Each path block replaces clipPathName, so a later path block wins over any
					// earlier choice, including one set by a block with ID 2999 read before it.
					clipPathName = name;
				}
				// Resource data is padded to even length.
				i = (i+dl+1)&~1;
			}
			return (String) namedPaths.get(clipPathName);
		} catch (IOException e) {
			// ISO-8859-1 is required on every Java platform, so this branch is not expected to
			// run.
			throw new Error("No ISO-8859-1 conversion");
		}
	}

	/**
	 * Numerator and denominator set by setTagRational, written by writeIfd as a rational pair.
	 */
	private static class Rational {
		int numerator;
		int denominator;
		Rational(int numerator, int denominator) {
			this.numerator = numerator;
			this.denominator = denominator;
		}
	}
}
