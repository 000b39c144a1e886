package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * Class to convert a bitmap to BGR order instead of RGB.
 * The bitmap must be RGB, and either indexed or 8 bits per component.
 */
public class BgrStream extends FilterStream {

    private final int[] channelBuffer;
    private int channelIndex;

    public static BitmapStream toBgr(BitmapStream a) {
        // Only RGB data that is either indexed or 8 bits per component can be reordered byte by
        // byte.
        if (a.getColorSpace().getType() != ColorSpace.TYPE_RGB || (!a.isIndexed() && a.getBitsPerComponent() != 8)) {
            throw new IllegalArgumentException("Can't convert "+a+" to BGR");
        } else {
            return new BgrStream(a);
        }
    }
                
    private BgrStream(BitmapStream a) {
        super(a);
        // Indexed data is a single index per pixel, so its bytes pass through unchanged.
        if (a.isIndexed()) {
            channelBuffer = null;
        } else {
            channelBuffer = new int[3];
            // Starting at 3 makes the first read() load a pixel.
            channelIndex = 3;
        }
    }

    @Override
    protected boolean hasChannelMapping() {
        return !isIndexed();
    }

    @Override
    public int read() throws IOException {
        if (channelBuffer == null) {
            return super.read();
        }
        if (channelIndex == 3) {
            // Reads one whole pixel (three bytes) and hands them back in reverse order on the next
            // three calls.
            channelBuffer[0] = source.read();
            channelBuffer[1] = source.read();
            channelBuffer[2] = source.read();
            channelIndex = 0;
        }
        switch(channelIndex++) {
            case 0:
                return channelBuffer[2];
            case 1:
                return channelBuffer[1];
            case 2:
                return channelBuffer[0];
            default:
                throw new Error();
        }
    }
    
    /**
     * Return a sample pixel from the input.
     * 
     * @param pixelNo The number of the pixel, in the range <code>0..((getWidth()*getHeight())-1)</code>
     * @param channelNo The number of the colour component.
     */
    @Override
    public int getSample(int pixelNo, int channelNo) {
        // Channels 0 and 2 swap and channel 1 stays, matching the byte order from read().
        return super.getSample(pixelNo, 2-channelNo);
    }

    @Override
    public String toString() {
        return "[BGR("+source.toString()+")="+super.toString()+"]";
    }
}
