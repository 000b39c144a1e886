/*
 * Defines the known TIFF tags as shared constants and keeps a map from id to tag, so each id
 * resolves to one Tag object. Every constructor call with a non-negative id registers the new tag
 * in that map. As a result, getTag creates a tag for an unknown id only once, and later lookups
 * return that tag with the type given first. Two static helpers turn Compression and
 * PhotometricInterpretation values into readable names.
 */
package org.galteza.tiff;

import java.util.HashMap;
import java.util.Map;

/**
 * A TIFF tag: its numeric id, its data type (1=BYTE, 2=ASCII, 3=SHORT, 4=LONG,
 * 5=RATIONAL, 7=UNDEFINED) and its name. Tags order by id, the order in which
 * they are written to an IFD.
 */

public final class Tag implements Comparable {

	/**
	 * Must stay above the constants: static fields initialise in text order, and each constant's
	 * constructor puts itself here, so the map would still be null if declared below them.
	 */
	private static final Map byid = new HashMap();

	public static final Tag NewSubFileType = new Tag("NewSubFileType", 254, 4);
	public static final Tag ImageWidth = new Tag("ImageWidth", 256, 4);
	public static final Tag ImageLength = new Tag("ImageLength", 257, 4);
	public static final Tag BitsPerSample = new Tag("BitsPerSample", 258, 3);
	public static final Tag Compression = new Tag("Compression", 259, 3);
	public static final Tag PhotometricInterpretation = new Tag("PhotometricInterpretation", 262, 3);
	public static final Tag FillOrder = new Tag("FillOrder", 266, 3);
	public static final Tag ImageDescription = new Tag("ImageDescription", 270, 2);
	public static final Tag StripOffsets = new Tag("StripOffsets", 273, 4);
	public static final Tag SamplesPerPixel = new Tag("SamplesPerPixel", 277, 3);
	public static final Tag RowsPerStrip = new Tag("RowsPerStrip", 278, 4);
	public static final Tag StripByteCounts = new Tag("StripByteCounts", 279, 4);
	public static final Tag XResolution = new Tag("XResolution", 282, 5);
	public static final Tag YResolution = new Tag("YResolution", 283, 5);
	public static final Tag PlanarConfiguration = new Tag("PlanarConfiguration", 284, 3);
	public static final Tag T4Options = new Tag("T4Options", 292, 4);
	public static final Tag T6Options = new Tag("T6Options", 293, 4);
	public static final Tag ResolutionUnit = new Tag("ResolutionUnit", 296, 3);
	public static final Tag PageNumber = new Tag("PageNumber", 297, 3);
	public static final Tag Software = new Tag("Software", 305, 2);
	public static final Tag DateTime = new Tag("DateTime", 306, 2);
	public static final Tag Artist = new Tag("Artist", 315, 2);
	public static final Tag Predictor = new Tag("Predictor", 317, 3);
	public static final Tag ColorMap = new Tag("ColorMap", 320, 3);
	public static final Tag TileWidth = new Tag("TileWidth", 322, 4);
	public static final Tag TileLength = new Tag("TileLength", 323, 4);
	public static final Tag TileOffsets = new Tag("TileOffsets", 324, 4);
	public static final Tag TileByteCounts = new Tag("TileByteCounts", 325, 4);
	public static final Tag ExtraSamples = new Tag("ExtraSamples", 338, 3);
	public static final Tag ClipPath = new Tag("ClipPath", 343, 1);
	public static final Tag XClipPathUnits = new Tag("XClipPathUnits", 344, 4);
	public static final Tag YClipPathUnits = new Tag("YClipPathUnits", 345, 4);
	public static final Tag JPEGTables = new Tag("JPEGTables", 347, 7);
	public static final Tag JPEGInterchangeFormat = new Tag("JPEGInterchangeFormat", 513, 4);
	public static final Tag JPEGInterchangeFormatLength = new Tag("JPEGInterchangeFormatLength", 514, 4);
	public static final Tag YCbCrCoefficients = new Tag("YCbCrCoefficients", 529, 5);
	public static final Tag YCbCrSubSampling = new Tag("YCbCrSubSampling", 530, 3);
	public static final Tag XMPMetaData = new Tag("XMPMetaData", 700, 1);
	public static final Tag Photoshop = new Tag("Photoshop", 34377, 1);
	public static final Tag ICCProfile = new Tag("ICCProfile", 34675, 7);

	/**
	 * Not stored in the file: the grey level (0..255) at or above which a pixel
	 * becomes white when a colour image is written as a black and white one.
	 */
	public static final Tag BlackThreshold = new Tag("BlackThreshold", -1, 3);

	private final String name;
	private final int id, type;

	private Tag(String name, int id, int type) {
		this.name = name;
		this.id = id;
		this.type = type;
		// Negative ids are kept out of the map, so getTag(-1, 3) returns a fresh tag named Tag-1
		// rather than BlackThreshold.
		if (id >= 0)
			byid.put(Integer.valueOf(id), this);
	}

	/**
	 * Return the tag with the given id, or a new tag of the given type if the
	 * id is not one of the tags listed here.
	 */
	public static Tag getTag(int id, int type) {
		// The lock covers both the lookup and the constructor's put. For example, getTag(999, 3)
		// first returns a new tag named Tag999, and a later getTag(999, 4) returns that same tag,
		// still of type 3.
		synchronized(byid) {
			Tag tag = (Tag) byid.get(Integer.valueOf(id));
			if (tag == null)
				tag = new Tag("Tag"+id, id, type);
			return tag;
		}
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String toString() {
		return name;
	}

	/**
	 * Compares instead of subtracting, because ids passed to getTag can be any int and a
	 * difference such as 2147483647 - (-1) would overflow and flip the sign; BlackThreshold, at
	 * -1, sorts first.
	 */
	public int compareTo(Object o) {
		int oid = ((Tag) o).id;
		return id < oid ? -1 : id == oid ? 0 : 1;
	}

	/**
	 * 8 and 32946 both give Deflate; an unlisted value gives Unknown with the number, so 9 gives
	 * "Unknown (9)".
	 */
	public static String getCompressionName(int c) {
		switch (c) {
			case 1: return "None";
			case 2: return "CCITT RLE";
			case 3: return "CCITT Group 3";
			case 4: return "CCITT Group 4";
			case 5: return "LZW";
			case 6: return "JPEG (old-style)";
			case 7: return "JPEG";
			case 8: case 32946: return "Deflate";
			case 32773: return "PackBits";
			default: return "Unknown ("+c+")";
		}
	}

	/**
	 * Values not listed, including 7, come back as Unknown with the number.
	 */
	public static String getPhotometricName(int p) {
		switch (p) {
			case 0: return "WhiteIsZero";
			case 1: return "BlackIsZero";
			case 2: return "RGB";
			case 3: return "RGBPalette";
			case 4: return "TransparencyMask";
			case 5: return "CMYK";
			case 6: return "YCbCr";
			case 8: return "CIELab";
			default: return "Unknown ("+p+")";
		}
	}
}
