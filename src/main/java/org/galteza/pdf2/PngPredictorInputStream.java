package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;

/**
 * pdf2 - PNG Predictor filter input stream filter
 * <p>Implements the <a href="http://www.w3.org/TR/PNG-Filters.html">PNG Filter</a>
 * which is commonly used in PDF compression.</p>
 *
 */
class PngPredictorInputStream extends InputStream {

	private InputStream source;
	private int rowBytes;
	private int bytesPerPixel;
	private int predictor;
	private int column;
	private byte[] prevRow;
	private byte[] curRow;
	private byte[] leftPixels;
		
	/**
	 * Create an <code>PngPredictorInputStream</code> that may be used
	 * to read PNG filtered data.
	 * @param source the source <code>InputStream</code>
	 * @param colors not used
	 * @param columns number of columns per row
	 * @param bitsPerColor number of bits per color
	 */
	public PngPredictorInputStream(InputStream source, int colors, int columns, int bitsPerColor) {
		this.source = source;
		// Bytes per row round up to whole bytes: 10 columns at 1 bit give 2 bytes. colors is
		// ignored, so bitsPerColor must cover a whole pixel.
		this.rowBytes = (columns * bitsPerColor + 7) >> 3;
		// At least one byte per pixel: 1 bit gives 1, 24 bits give 3.
		this.bytesPerPixel = (bitsPerColor + 7) >> 3;
		this.prevRow = new byte[rowBytes];
		this.curRow = new byte[rowBytes];
		this.leftPixels = new byte[bytesPerPixel];
		this.column = rowBytes-1; // the first byte read is taken as a predictor
	}

	public int read() throws IOException {
		int datum = source.read();

		column++;
		// The first byte of each row is the PNG filter type. Swapping the buffers makes prevRow
		// the row just decoded. At end of stream no swap happens.
		if (column == rowBytes && datum >= 0) {
			predictor = datum;
			byte[] t = prevRow;
			prevRow = curRow;
			curRow = t;
			column = 0;
			datum = source.read();
		}

		if (datum >= 0) {
			switch (predictor) {
				case 0:
					break;
				case 1:
					// Sub: bytes with no pixel to their left add 0.
					datum += column < bytesPerPixel ? 0 : (curRow[column-bytesPerPixel] & 0xff);
					break;
				case 2:
					datum += prevRow[column] & 0xff;
					break;
				case 3:
					int left = column < bytesPerPixel ? 0 : (curRow[column-bytesPerPixel] & 0xff);
					// Average uses the floor of (left + up) / 2.
					datum += (left + (prevRow[column] & 0xff)) >> 1;
					break;
				case 4:
					left = column < bytesPerPixel ? 0 : (curRow[column-bytesPerPixel] & 0xff);
					int up = prevRow[column] & 0xff;
					int upleft = column < bytesPerPixel ? 0 : (prevRow[column-bytesPerPixel] & 0xff);
						
					// Paeth: ties go to left, then up, then upper-left.
					int a = left + up - upleft;
					int pa = a - left;
					if (pa < 0) pa = -pa;
					int pb = a - up;
					if (pb < 0) pb = -pb;
					a -= upleft;
					if (a < 0) a = -a;
					
					if (pa <= pb && pa <= a) {
						datum += left;
					} else if (pb <= a) {
						datum += up;
					} else { 
						datum += upleft;
					}
					break;
				default:
					throw new IOException("Unknown predictor: "+predictor);
			}
			datum &= 0xff;
			curRow[column] = (byte)datum;
			if (column >= bytesPerPixel)
				prevRow[column-bytesPerPixel] = leftPixels[column % bytesPerPixel];
			leftPixels[column % bytesPerPixel] = (byte)datum;
		}
		return datum;
	}

	public void close() throws IOException {
		source.close();
	}
}
